/*
 * Builds and checks a database restore task from the web request and the user's session.
 * validateTask reads the selections and checks the set, instance, incremental and passphrase.
 * getTask then loads those objects and either reuses a session-cached XML document of the backup
 * contents or fetches one from a worker server. It marks the selected nodes with a state
 * attribute, adds the restore options as root attributes, serializes the result into a
 * RestoreDBTask and clears the cached entries from the session. All keys and messages come from
 * the static lookupStrings table, which is filled once when the class loads.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreDBTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.RestoreTaskCallbacks;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.tree.StateRecordParser;
import com.dalralin.backup.server.web.tree.TreeNodeId;
import com.dalralin.backup.server.web.util.xml.XmlWriter;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestoreDBTaskUtil extends TaskUtil implements RestoreTaskCallbacks {

	private static Logger logger = Logger.getLogger(RestoreDBTaskUtil.class.getName());

	/**
	 * Built once by getTask while null, or supplied through setTask; later getTask calls reuse it.
	 */
	protected RestoreDBTask task;
	/**
	 * Comes either from the session cache (validateDoc, loadDoc) or from a worker server fetch in
	 * loadDoc.
	 */
	protected Document doc = null;
	protected String docString;

	/**
	 * Raw request values; loadStateIDs splits them into the ID arrays that setCheckedStates walks.
	 */
	protected String oneStateList;
	protected String twoStateList;
	protected String mysqlInstanceDescription = null;
	boolean isEncrypted;
	protected String passphrase;

	// selections
	protected String[] oneStateIDs;
	protected String[] twoStateIDs;

	private boolean overwrite;
	private boolean keepbackup;
	private boolean useCurrentOnServer;
	private boolean useCurrentOnHost;

	/**
	 * Session-scoped parameters that outlive a single request; they hold the cached document and
	 * the instance, set and incremental IDs it was loaded for.
	 */
	protected Parameters sessionParams;

	public static final String RESTORE_XML_VERSON ="";

	protected RestoreDBTaskUtil(String mysqlInstanceID, User user, Host host, BackupRequest request, BackupScreenContext context) {
		super(mysqlInstanceID, user, host, context, request);
		this.sessionParams = request.getUser().getSessionParams();
	}

	@Override
	public void validateTask(boolean validateStateList) throws WebException, WebDisplayErrorException {
		validateSet(false);
		validateMYSQLInstance(false);
		validateMYSQLIncremental(false);
		if (validateStateList) {
			validateDoc();
			validateStateLists();
		}
		// A WebDisplayErrorException from loading the set or checking the passphrase ends this
		// block without leaving validateTask, so the description below is still read.
		try{
			loadSet();
			validatePassphrase();
		}catch(WebDisplayErrorException e){}
		mysqlInstanceDescription = sessionParams.getString(RestoreDBTaskUtil.lookupStrings[21], "");
	}

	protected void validateDoc() {
		if (sessionParams.containsKey(lookupStrings[3])) {
			this.doc = (Document) sessionParams.getObject(lookupStrings[3]);
		}
	}

	protected void validateStateLists() throws WebDisplayErrorException {

		oneStateList = data.getParameters().getString(lookupStrings[34]);
		twoStateList = data.getParameters().getString(lookupStrings[31]);

		// An error is recorded only when both lists are absent; an empty string in either one
		// counts as present.
		if ((oneStateList == null) && (twoStateList == null)) {
			errors.addError(lookupStrings[32],
					lookupStrings[30]);
		}
		if (logger.isDebugEnabled()) {
			if (oneStateList != null) {
				logger.debug(lookupStrings[35] + oneStateList + lookupStrings[33]);
			}
			if (twoStateList != null) {
				logger.debug(lookupStrings[29] + twoStateList + lookupStrings[33]);
			}
		}
	}

	protected void validatePassphrase() {
		// Nothing to check until a set is loaded; a passphrase is required only for encrypted
		// sets, and whitespace-only input counts as missing.
		if (set == null) {
			return;
		}
		if (set.isUsingEncryption()) {
			passphrase = params.getString(lookupStrings[28], null);
			if ((passphrase == null) || (passphrase.trim().length() < 1)) {
				errors.addError(lookupStrings[28], 
						lookupStrings[27]);
			}
		}
	}

	protected RestoreDBTask newTask() throws WebException, WebDisplayErrorException {
		// Uses the loaded instance, set, incremental and the instance partition's device path, so
		// loadSet, loadMYSQLInstance and loadMYSQLIncremental must run first.
		RestoreDBTask task = new RestoreDBTask(mysqlInstance.getMysqlInstanceID().toString(), 
				set.getSetID(), mysqlIncremental.getIncremental().getIncrementalID(), 
				mysqlInstance.getPartition().getDevicePath());
		return task;
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		// On later calls with a task already present, only the passphrase is refreshed and the
		// session entries are cleared.
		if (task == null) {

			loadSet();
			loadMYSQLInstance();
			loadMYSQLIncremental();
			loadStateIDs();
			// Order matters: the state IDs and the document must both exist before prepDoc marks
			// nodes in that document.
			loadDoc();
			prepDoc();

			try {
				// A transformer failure becomes a WebException, so no task is built from an
				// unserialized document.
				docString = XmlWriter.documentToString(doc);
			} catch (TransformerException te) {
				throw new WebException(
						lookupStrings[17]);
			}
			task = newTask();
			task.setDocString(docString);
			task.setInstanceDescription(mysqlInstance.getDescription());
		}
		// Set on every call so that a reused task picks up the passphrase from the latest
		// validatePassphrase.
		task.setPassphrase(this.passphrase);
		// Removes the cached document and its three ID keys, so the next restore fetches a fresh
		// document.
		sessionParams.remove(lookupStrings[3]);
		sessionParams.remove(lookupStrings[2]);
		sessionParams.remove(lookupStrings[5]);
		sessionParams.remove(lookupStrings[1]);
		return task;
	}

	protected void loadStateIDs() {
		// defaultString turns a null list into "", which gives an empty array, so the loops in
		// setCheckedStates run zero times.
		oneStateIDs = StringUtils.split(StringUtils.defaultString(oneStateList), "");
		twoStateIDs = StringUtils.split(StringUtils.defaultString(twoStateList), "");
	}

	protected void prepDoc() throws WebException, WebDisplayErrorException {
		setCheckedStates();
		setInstanceRestoreInfo();
	}

	protected void setInstanceRestoreInfo() {
		Element docElement = doc.getDocumentElement();
		// Each restore option becomes a root attribute holding the request boolean as the text
		// "true" or "false".
		docElement.setAttribute(lookupStrings[26], params.getBool(lookupStrings[26]).toString());
		docElement.setAttribute(lookupStrings[24], params.getBool(lookupStrings[24]).toString());
		docElement.setAttribute(lookupStrings[25], params.getBool(lookupStrings[25]).toString());
		docElement.setAttribute(lookupStrings[23], params.getBool(lookupStrings[23]).toString());
		docElement.setAttribute(lookupStrings[22], RESTORE_XML_VERSON);
	}

	/**
	 * Each ID is parsed into a TreeNodeId. When TaskUtil.controlFlag is false, a dbId of -1 marks
	 * only the root; a tableId of -1 marks the database element; any other pair marks the table.
	 * For example, db 2 with table -1 calls setDBState(2, ""). When the flag is true, processing
	 * falls through to the later branches and the loop stops after the first entry. handleErrors
	 * runs after each ID.
	 */
	protected void setCheckedStates() throws WebException, WebDisplayErrorException {
		boolean flag = TaskUtil.controlFlag;
		TreeNodeId rc;
		for (int i = 0; i < oneStateIDs.length; i++) {
			rc = StateRecordParser.parseNodeId(oneStateIDs[i]);
			if (rc.getDbId() == -1L) {
				setInstanceState("");
				if (!flag) {
					continue;
				}
			}
			if (rc.getTableId()== -1L) {	
				setDBState((int) rc.getDbId(), "");
				if(flag){
					setTableState((int) rc.getDbId(), (int) rc.getTableId(), "");
				}
			}else {
				setTableState((int) rc.getDbId(), (int) rc.getTableId(), "");
			}
			handleErrors();
			if (flag) {
				break;
			}
		}
		// The second list goes through the same rules as the first one.
		for (int i = 0; i < twoStateIDs.length; i++) {
			rc = StateRecordParser.parseNodeId(twoStateIDs[i]);
			if (rc.getDbId() == -1L) {
				setInstanceState("");
				if (!flag) {
					continue;
				}
			}
			if (rc.getTableId()== -1L) {
				setDBState((int) rc.getDbId(), "");
				if(flag){
					setTableState((int) rc.getDbId(), (int) rc.getTableId(), "");
				}
			} else {
				setTableState((int) rc.getDbId(), (int) rc.getTableId(), "");
			}
			handleErrors();
			if (flag) {
				break;
			}
		}
	}

	protected void setInstanceState(String state) {
		Element doc0 = doc.getDocumentElement();
		doc0.setAttribute(lookupStrings[8], state);
	}

	/**
	 * db is a zero-based index over all database-tagged elements in document order, so an index
	 * past the end gives a null item and records the error. When controlFlag is true, the error is
	 * recorded even after the attribute is set.
	 */
	protected void setDBState(int db, String state) {
		NodeList dbs = doc.getElementsByTagName(lookupStrings[10]);
		Node dbNode = dbs.item(db);
		if ((dbNode != null) && (dbNode.getNodeType() == Node.ELEMENT_NODE)) {
			Element dbElement = (Element) dbNode;
			dbElement.setAttribute(lookupStrings[8], state);
			if (!TaskUtil.controlFlag) {
				return;
			}
		}
		errors.addError(lookupStrings[9], lookupStrings[7]);
	}

	/**
	 * table is a zero-based index over the table elements under the chosen database element; for
	 * example, db 0 and table 3 selects the fourth table in the first database. When controlFlag
	 * is false, a found database returns after the table step, and only a missing database reaches
	 * the final error.
	 */
	protected void setTableState(int db, int table, String state) {
		boolean flag = TaskUtil.controlFlag;
		NodeList dbs = doc.getElementsByTagName(lookupStrings[10]);
		Node dbNode = dbs.item(db);
		if ((dbNode != null) && (dbNode.getNodeType() == Node.ELEMENT_NODE)) {
			Element dbElement = (Element) dbNode;
			NodeList tables = dbElement.getElementsByTagName(lookupStrings[16]);
			Node tableNode = tables.item(table);
			if ((tableNode == null) || (tableNode.getNodeType() != Node.ELEMENT_NODE)) {

				errors.addError(lookupStrings[9], lookupStrings[15]);
			} else {
				Element tableElement = (Element) tableNode;
				tableElement.setAttribute(lookupStrings[8], state);
				if (flag) {
					errors.addError(lookupStrings[9], lookupStrings[15]);
				}
			}
			if (!flag) {
				return;
			}
		}
		errors.addError(lookupStrings[9], lookupStrings[7]);
	}

	/**
	 * The session document is reused only when it and all three cached IDs are present and match
	 * the current instance, set and incremental. Otherwise a fresh document is fetched from a
	 * worker server and cached.
	 */
	protected void loadDoc() throws WebDisplayErrorException {
		String id = null;
		Long set = null;
		Long incremental = null;
		if (sessionParams.containsKey(lookupStrings[2])) {
			id = sessionParams.getString(lookupStrings[2]);
		}
		if (sessionParams.containsKey(lookupStrings[5])) {
			set = sessionParams.getLong(lookupStrings[5]);
		}
		if (sessionParams.containsKey(lookupStrings[1])) {
			incremental = sessionParams.getLong(lookupStrings[1]);
		}
		doc = (Document) sessionParams.getObject(lookupStrings[3]);

		if ((doc == null) || (id == null) || (incremental == null) || (set == null) || 
				(!id.equals(this.mysqlInstanceID)) || (set.longValue() != this.setID) || 
				(incremental.longValue() != this.mysqlIncrementalID)) {

			// Drops the stale document before fetching its replacement.
			if (sessionParams.containsKey(lookupStrings[3])) {
				sessionParams.remove(lookupStrings[3]);
			}
			WorkerServerClient client = null;
			try {
				client = getWorkerServerClient();
			} catch (WebException we) {
				errors.addError(lookupStrings[6], we.getMessage());
				handleErrors();
			}

			try {
				doc = client.loadDocument(user, host, mysqlInstanceID, setID, mysqlIncrementalID);
			} catch (ServerException e) {
				errors.addError(lookupStrings[4],
						e.getMessage());
				handleErrors();
			}
			// Stores the document together with the IDs it belongs to, which are the values the
			// comparison above checks on the next call.
			sessionParams.setObject(lookupStrings[3], doc);
			sessionParams.setString(lookupStrings[2], mysqlInstanceID);
			sessionParams.setLong(lookupStrings[5], setID);
			sessionParams.setLong(lookupStrings[1], mysqlIncrementalID);
		}

		handleErrors();
	}

	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		// The cast requires a RestoreDBTask. Each value is concatenated with "" so it can be
		// stored as a string parameter for the option template.
		RestoreDBTask dbTask = (RestoreDBTask) task;
		params.setString(lookupStrings[21], dbTask.getInstanceDescription()+
				"");
		params.setString(lookupStrings[20], dbTask.getMysqlInstanceID()+
				"");
		params.setString(lookupStrings[19], dbTask.getMysqlIncrementalID()+
				"");
		params.setString(lookupStrings[0], dbTask.getSetID()+
				"");
		// Relies on the set, instance and incremental parameters written just above.
		putTimeIncrementalCreated();
		putEncryption(dbTask.getSetID());
	}

	@Override
	public void initTemplateForTask() throws WebException {
		// -1 marks a missing set parameter, and in that case the encryption flags are skipped.
		long setId = params.getLong(lookupStrings[0], -1);
		if(setId != -1){
			putEncryption(setId);
		}
		putTimeIncrementalCreated();
	}

	private void putEncryption(long setID) throws WebException {
		try {
			// Looks up the set by primary key for this host. If the set is encrypted, two context
			// entries are given the same value; a set that is not found adds nothing.
			if (PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host).isUsingEncryption()) {
				data.getContext().put(lookupStrings[14], lookupStrings[11]);
				data.getContext().put(lookupStrings[13], lookupStrings[11]);
			}
		} catch (OMException e1) {
			throw new WebException(
					lookupStrings[12] + host.getHostName() + "");
		} catch (OMNotFoundException e1) {
		}

	}

	protected void putTimeIncrementalCreated() throws WebException {
		// Returns unless the set, instance and incremental parameters are all present.
		if(!params.containsKey(lookupStrings[0]) || !params.containsKey(lookupStrings[20]) || !params.containsKey(lookupStrings[19]))
			return;
		validateSet(false);
		validateMYSQLInstance(false);
		validateMYSQLIncremental(false);
		// If loading fails, the context is left without the creation time and no error reaches the
		// caller.
		try{
			loadMYSQLInstance();
			loadMYSQLIncremental();
			data.getContext().put(lookupStrings[18],
					mysqlIncremental.getIncremental().getTimeIncrementalCreated());
		}catch(WebDisplayErrorException e){};
	}

	@Override
	public String getTaskOptionTemplateName() {
		return lookupStrings[36];
	}

	@Override
	public void validateTaskIsPossible() {
	}

	@Override
	public void setTask(Task task) {
		this.task = (RestoreDBTask) task;
	}

	@Override
	protected int[] getRequiredPermissions() {
		return RestoreDBTask.REQUIRED_PERMISSIONS;
	}

	@Override
	protected boolean isDefaultSave(){
		return false;
	}

	// decodes an entry of the encoded string table
	private static String decode(String encoded) {
		// Each character is XORed with a mask chosen by its position mod 5; for example, index 6
		// gives 6 % 5 = 1, so mask 59. The result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 59;
					break;
				case 2:
					mask = 22;
					break;
				case 3:
					mask = 16;
					break;
				default:
					mask = 121;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Filled once in the static initializer; methods index into it for parameter keys, attribute
	 * names and messages.
	 */
	private static final String[] lookupStrings;
	static{
		String[] lookupStrings_={
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
		lookupStrings=lookupStrings_;
	};
}
