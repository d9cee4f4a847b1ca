/*
 * Builds and sends one MySQL backup for a host, driven by an XML job description. doWork fetches
 * the incremental record, parses the XML, writes the instance's connection settings and
 * directories into it, and walks its database and table elements to collect pairs of paths. Each
 * target path is resolved in a FileSystemSession and turned into a file item; directories are
 * opened one level deep. Last, the edited XML is added as a buffer and every item goes to a
 * FileSendWorker. The steps share host, mysqlIncremental, config and workItems, so they must run
 * in that order.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.xml.XmlDocumentWrapper;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance serves one run: the constructor stores the lookup key and XML text, and doWork does
 * the rest.
 */
public class MysqlBackupWorker extends TaskWorker {

	protected static Logger logger;
	public static String pathSeparator;
	public static String fileSuffix;
	public static String dataFileSuffix;
	public static String indexFileSuffix;
	public static String binlogSuffix;
	public static String emptyPrefix;
	/**
	 * These keys are passed to the resolve methods, which test them as root attributes of the XML.
	 * They read the static table, which the static block fills when the class loads, before any
	 * instance exists.
	 */
	public String dataPathKey = strings[27],
			baseDirKey = strings[28];
	public static String innoDataFilePrefix;
	public static String innoLogFilePrefix;
	public static String outputName;
	public static String configXmlName;

	protected Host host;
	protected MYSQLIncremental mysqlIncremental;
	protected XmlDocumentWrapper config;

	/**
	 * The first four values and backupName form the key that loadIncremental sends to the peer
	 * client.
	 */
	private long mysqlId, instanceId, startTime, endTime;
	private String backupName, xmlConfig;
	/**
	 * Passed as the last argument of the FileSystemSession built in doWork. It stays null unless
	 * setRestoreDir is called first.
	 */
	protected String restoreDir;
	protected boolean hasFiles;
	/**
	 * Holds the items for FileSendWorker: file items from doWork, then one buffer item for the
	 * XML.
	 */
	protected Vector workItems;
	/**
	 * Has 41 entries, indices 0 to 40, set in order by the static block at the end of the class.
	 */
	private static final String[] strings;

	public void setRestoreDir(String restoreDir) {
		this.restoreDir = restoreDir;
	}

	public MysqlBackupWorker(TaskSignal signal, TaskRun taskRun, long mysqlId,
			long instanceId, long startTime, long endTime, String backupName,
			String xmlConfig) {
		super(signal, taskRun);
		this.mysqlId = mysqlId;
		this.instanceId = instanceId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.backupName = backupName;
		this.xmlConfig = xmlConfig;
		this.hasFiles = false;
		this.workItems = new Vector();
	}

	// inner classes
	public class FileEntry {
		/**
		 * createEntry fills both paths. doWork resolves targetPath in the file system session and
		 * uses sourcePath as the name of the item it sends.
		 */
		private String sourcePath, targetPath;

		public FileEntry() {
		}

		public FileEntry(String sourcePath, String targetPath) {
			this.sourcePath = sourcePath;
			this.targetPath = targetPath;
		}

		public String getSourcePath() {
			return sourcePath;
		}

		public String getTargetPath() {
			return targetPath;
		}

		public void setSourcePath(String sourcePath) {
			this.sourcePath = sourcePath;
		}

		public void setTargetPath(String targetPath) {
			this.targetPath = targetPath;
		}
	}

	/**
	 * Holds one DOM element and the element passed as its parent; collectFiles always passes the
	 * document root. The selected flag decides whether the remove methods of the subclasses act.
	 */
	public class XmlNodeWrapper {
		protected Element element, parentElement;
		protected boolean selected;
		private static final String[] strings;
		static {
			// Fills this class's text table when the class loads. Each character is XORed with a
			// key chosen by its index modulo 5, and the result is interned.
			String[] starray = new String[3];
			String[] encoded = { "", "", "" };
			for (int s = 0; s < encoded.length; s++) {
				char[] chars = encoded[s].toCharArray();
				int i = 0;
				if (chars.length > 0) do {
					int key;
					switch (i % 5) {
					case 0:
						key = 110;
						break;
					case 1:
						key = 43;
						break;
					case 2:
						key = 46;
						break;
					case 3:
						key = 75;
						break;
					default:
						key = 114;
						break;
					}
					chars[i] = (char) (chars[i] ^ key);
					i++;
				} while (i < chars.length);
				starray[s] = new String(chars).intern();
			}
			strings = starray;
		}

		public XmlNodeWrapper(Element parentElement, Node node)
				throws ServerException {
			// Type 1 is Node.ELEMENT_NODE in the DOM, so any non-element node is rejected before
			// the cast below.
			if (node.getNodeType() != 1)
				throw new ServerException(strings[2]);
			else {
				this.parentElement = parentElement;
				element = (Element) node;
				selected = false;
				return;
			}
		}

		/**
		 * Returns false when the element has no parent, so calling it again on a detached element
		 * does nothing.
		 */
		protected boolean removeElement() {
			Node parentNode = element.getParentNode();
			if (parentNode == null)
				return false;
			parentNode.removeChild(element);
			return true;
		}

		/**
		 * Reads the text of the first child of the first matching descendant. If no such
		 * descendant exists, item(0) returns null and the chained call throws
		 * NullPointerException; loadConfigDocument normalizes the document, which merges adjacent
		 * text into that single child.
		 */
		public String getValue() {
			return element.getElementsByTagName(strings[1]).item(0)
					.getChildNodes().item(0).getNodeValue();
		}

		/**
		 * DOM getAttribute returns an empty string for a missing attribute, so a missing attribute
		 * and an empty one both count.
		 */
		public boolean isEmptyName() {
			return element.getAttribute(strings[0]).equals("");
		}

		public boolean isEmptyType() {
			return element.getAttribute(strings[0]).equals("");
		}

		/**
		 * Reads the attribute from the parent element, which in collectFiles is the root element,
		 * not the enclosing database.
		 */
		public boolean isEmptyParent() {
			return parentElement.getAttribute(strings[0]).equals("");
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	public class DatabaseNode extends XmlNodeWrapper {
		private static final String childTag;
		static {
			// Builds childTag once when the class loads, with the same five-key, position-based
			// XOR scheme as the outer class's table.
			char ac[] = "".toCharArray();
			int k = 0;
			if (ac.length > 0) do {
				int k1;
				switch (k % 5) {
				case 0:
					k1 = 120;
					break;
				case 1:
					k1 = 92;
					break;
				case 2:
					k1 = 74;
					break;
				case 3:
					k1 = 29;
					break;
				default:
					k1 = 29;
					break;
				}
				ac[k] = (char) (ac[k] ^ k1);
				k++;
			} while (k < ac.length);
			childTag = (new String(ac)).intern();
		}

		/**
		 * getElementsByTagName searches all descendants, not only direct children, and the DOM
		 * returns a live list, so removing a node changes the list's length.
		 */
		public NodeList findChildren(String s) {
			return element.getElementsByTagName(childTag);
		}

		public boolean isRemovable() {
			return isEmptyType() || isEmptyName() || isEmptyParent();
		}

		/**
		 * Removes the element only while it is still selected and none of the three attribute
		 * checks is empty. collectFiles deselects a database once any of its tables adds files, so
		 * such databases stay in the document.
		 */
		public boolean removeIfUnused() {
			return selected && !isRemovable() ? removeElement() : false;
		}

		public DatabaseNode(Element parentElement, Node node)
				throws ServerException {
			super(parentElement, node);
		}

	}

	public class TableNode extends XmlNodeWrapper {
		private static final String[] strings;
		DatabaseNode parentDatabase;
		static {
			// Fills the table class's text table when it loads. Entry 0 is the tag read by
			// getTagValue; entries 1 and 2 are the values isPartial and isFull compare against.
			String[] as = new String[3];
			String[] encoded = { "", "", "" };
			for (int l = 0; l < encoded.length; l++) {
				char ac[] = encoded[l].toCharArray();
				int k = 0;
				if (ac.length > 0) do {
					int j;
					switch (k % 5) {
					case 0:
						j = 10;
						break;
					case 1:
						j = 55;
						break;
					case 2:
						j = 21;
						break;
					case 3:
						j = 47;
						break;
					default:
						j = 86;
						break;
					}
					ac[k] = (char) (ac[k] ^ j);
					k++;
				} while (k < ac.length);
				as[l] = (new String(ac)).intern();
			}
			strings = as;
		}

		public String getTagValue() {

			return element.getElementsByTagName(strings[0]).item(0)
					.getChildNodes().item(0).getNodeValue();
		}

		public boolean isFull() {
			return getTagValue().equals(strings[2]);
		}

		public boolean isPartial() {
			return getTagValue().equals(strings[1]);
		}

		/**
		 * Reads three attributes: the root's, the owning database's and this table's.
		 */
		public boolean isNotNeeded() {
			return isEmptyParent() || parentDatabase.isEmptyName() || isEmptyName();
		}

		/**
		 * collectFiles deselects every table for which isNotNeeded is true. So the tables that
		 * added files are kept, and any table still selected is removed from the XML that is sent.
		 */
		public boolean removeIfNotNeeded() {
			return selected && !isNotNeeded() ? removeElement() : false;
		}
		public TableNode(Element parentElement, DatabaseNode parentDatabase, Node node)
				throws ServerException {
			super(parentElement, node);
			this.parentDatabase = parentDatabase;
		}
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		FileSystemSession sess = null;
		// The stop flag is read once here. A change made after doWork starts does not affect the
		// loops below.
		int interrupted = TaskWorker.stopFlag;
		try {
			// loadIncremental reads host, so it has to be set first.
			host = run.getHost();
			this.mysqlIncremental = loadIncremental();
			this.config = loadConfigDocument();
			// The settings and directories must be in config before collectFiles, because the
			// resolve methods and addMysqlFiles read them back from config.
			applyMysqlSettings();
			Vector vector = collectFiles();
			sess = new FileSystemSession(host, mysqlIncremental
					.getIncremental().getSet(), mysqlIncremental
					.getMysqlInstance().getPartition(), mysqlIncremental
					.getIncremental(), restoreDir);
			// The session stays open for every resolve and lookup below. The finally block closes
			// it on both the normal and the exception path.
			sess.open();
			for (FileEntry f : (Vector<FileEntry>) vector) {
				FileSystemSession.Entry entry = null;
				InodePointer iNodePointer = sess.resolve(f.getTargetPath());
				if (iNodePointer == null) {
					// A missing binlog target is skipped only when the stop flag was clear. Any
					// other missing target logs the paths it has and aborts the run.
					if (f.getSourcePath().endsWith(this.binlogSuffix)
							&& interrupted == 0)
						continue;
					if (f.getSourcePath() != null)
						logger.info(strings[33] + f.getSourcePath());
					if (f.getTargetPath() != null)
						logger.info(strings[31] + f.getTargetPath());
					if (f.getSourcePath() == null && f.getTargetPath() == null)
						logger.info(strings[30]);
					throw new ServerException(
							strings[29]
									+ f.getSourcePath() + strings[35]);
				}
				Inode inode = sess.toHandle(iNodePointer);
				// 16384 is the directory file type
				if (FileModes.extractType(inode) != 16384) {
					// Only a non-directory target reaches this lookup. When the stop flag is
					// clear, the continue below keeps files out of the directory listing.
					entry = sess.lookup(f.getTargetPath());
					if (entry == null)
						throw new ServerException(strings[29]
								+ f.getSourcePath() + strings[35]);
					workItems.add(new TaskStreams.FileTarget(entry, f
							.getSourcePath()));
					if (interrupted == 0)
						continue;
				}
				// Lists the directory one level deep. Files inside become items named with the
				// parent path plus the entry name; subdirectories are not followed.
				Map map = sess.getDirectory(inode).getEntries();
				for (String s1 : (Set<String>) map.keySet()) {
					// && binds tighter than ||, so an empty name is always skipped, and the
					// strings[36] entry is skipped only when the stop flag is clear.
					if (s1.equals("") || s1.equals(strings[36]) && interrupted == 0)
						continue;
					iNodePointer = (InodePointer) map.get(s1);
					inode = sess.toHandle(iNodePointer);
					if (FileModes.extractType(inode) != 16384) {
						entry = sess.lookup(f.getTargetPath()
								+ this.pathSeparator + s1);
						workItems.add(new TaskStreams.FileTarget(
								entry, f.getSourcePath() + this.pathSeparator
										+ s1));
					}
					// With the stop flag set, only the first entry of the first directory is
					// handled before both loops end.
					if (interrupted != 0)
						break;
				}
				if (interrupted != 0)
					break;
			}

			try {
				// config is serialized only after collectFiles and addMysqlFiles have edited it,
				// so the buffer holds the pruned document with every upsert.
				workItems.add(new TaskStreams.BufferTarget(config.toBytes(),
						configXmlName));
			} catch (TransformerException ex) {
				throw new ServerException(strings[32]);
			} catch (UnsupportedEncodingException ex) {
				throw new ServerException(strings[34]);
			}
			FileSendWorker fileSendWorker = new FileSendWorker(signal, run,
					outputName, 0, workItems, Long.valueOf(65549L));
			// The send runs in this thread, so the session is still open while the items are
			// streamed and closes only afterwards.
			fileSendWorker.doWork();

		} finally {
			if (sess != null) {
				sess.close();
			}
		}
	}

	/**
	 * The host UUID is split into two longs for the key. Both lookup failures become
	 * ServerException with the cause kept, but with different messages.
	 */
	protected MYSQLIncremental loadIncremental() throws ServerException {

		try {
			MYSQLIncremental m = PeerClientFactory.getPeerClientFactory()
					.getMYSQLIncrementalPeerClient()
					.doGetByPK(mysqlId, instanceId,
							host.getHostID().getMostSignificantBits(),
							host.getHostID().getLeastSignificantBits(),
							backupName, endTime, startTime);

			return m;
		} catch (OMException e) {
			throw new ServerException(strings[3], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[2], e);
		}

	}

	/**
	 * Parses the stored XML text from bytes in the charset named by strings[21], with external
	 * entities and entity expansion turned off.
	 */
	protected XmlDocumentWrapper loadConfigDocument() throws ServerException {
		XmlDocumentWrapper xXmlDocumentWrapper = null;
		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream(xmlConfig.getBytes(strings[21]));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// external entities are not resolved
			dbFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			// normalize merges adjacent text nodes, which lets getValue and getTagValue read only
			// the first child.
			doc.getDocumentElement().normalize();
			xXmlDocumentWrapper = new XmlDocumentWrapper(doc);
		} catch (ParserConfigurationException e) {

		} catch (SAXException e) {
			throw new ServerException(strings[20]);
		} catch (IOException e) {
			throw new ServerException(strings[23]);
		} finally {
			try {

				if (is != null) {
					is.close();
				}
			} catch (Throwable t) {
				// a failed close is only logged
				logger.error(strings[22]);
			}
		}
		return xXmlDocumentWrapper;
	}

	/**
	 * Writes user, password, port, socket type, socket path and three resolved directories into
	 * config. Later reads of config, and the copy that is sent, see these values.
	 */
	protected void applyMysqlSettings() {
		config.upsertElement(XmlDocumentWrapper.ELEMENT_NAME, strings[10],
				mysqlIncremental.getMysqlInstance().getMysqlUser());
		config.upsertElement(XmlDocumentWrapper.ELEMENT_NAME, strings[4],
				mysqlIncremental.getMysqlInstance().getMysqlPass());
		config.upsertElement(XmlDocumentWrapper.ELEMENT_NAME, strings[6], ""
				+ mysqlIncremental.getMysqlInstance().getMysqlPort());
		config.upsertElement(XmlDocumentWrapper.ELEMENT_NAME, strings[7], ""
				+ mysqlIncremental.getMysqlInstance().getSocketType());
		config.upsertElement(XmlDocumentWrapper.ELEMENT_NAME, strings[8],
				mysqlIncremental.getMysqlInstance().getMysqlSocket());
		config.upsertElement(XmlDocumentWrapper.ELEMENT_NAME, strings[5],
				resolveMysqlDataDir(baseDirKey));
		config.upsertElement(XmlDocumentWrapper.ELEMENT_NAME, strings[9],
				resolveInnoDataDir(baseDirKey));
		config.upsertElement(XmlDocumentWrapper.ELEMENT_NAME, strings[0],
				resolveInnoLogDir(baseDirKey));
	}

	protected boolean hasOption(String s) {
		return config.isRootAttributeTrue(s);
	}

	/**
	 * Returns the part of fullString after a required prefix. For example, fullString "/mnt/a/db/"
	 * with prefix "/mnt/a" gives "/db/". A mismatch, or a string shorter than the prefix
	 * (substring throws), each raises ServerException with a different closing message.
	 */
	protected static String stripPrefix(String fullString, String prefix)
			throws ServerException {
		try {
			String head = fullString.substring(0, prefix.length());
			if (prefix.equals(head))
				return fullString
						.substring(prefix.length(), fullString.length());
			else
				throw new ServerException(strings[14] + fullString
						+ strings[11] + prefix + strings[13]);
		} catch (StringIndexOutOfBoundsException e) {
			throw new ServerException(strings[14] + fullString
					+ strings[11] + prefix + strings[12]);
		}
	}

	/**
	 * Chooses the data directory in this order. When option s is set, the instance's own value
	 * wins. Otherwise the root element's text is used, then the instance value if that is empty.
	 * If the result is still empty, the attribute-level element strings[39] is used. The result
	 * always gets a trailing separator.
	 */
	protected String resolveMysqlDataDir(String s) {
		String s1;
		if (hasOption(s))
			s1 = mysqlIncremental.getMysqlInstance().getMysqlDataDir();
		else {
			s1 = config.getElementText(XmlDocumentWrapper.ROOT_NAME, strings[38]);
			if (s1.isEmpty())
				s1 = mysqlIncremental.getMysqlInstance().getMysqlDataDir();
		}
		if (s1.isEmpty())
			s1 = config.getElementText(XmlDocumentWrapper.ATTRIBUTE_NAME, strings[39]);
		return withTrailingSeparator(s1);
	}

	/**
	 * Uses the same order as resolveMysqlDataDir, with the InnoDB data-directory value and the
	 * strings[9] and strings[37] elements.
	 */
	protected String resolveInnoDataDir(String s) {
		String s1;
		if (hasOption(s))
			s1 = mysqlIncremental.getMysqlInstance().getInnoDataDir();
		else {
			s1 = config.getElementText(XmlDocumentWrapper.ROOT_NAME, strings[9]);
			if (s1.isEmpty())
				s1 = mysqlIncremental.getMysqlInstance().getInnoDataDir();
		}
		if (s1.isEmpty())
			s1 = config.getElementText(XmlDocumentWrapper.ATTRIBUTE_NAME, strings[37]);
		if (!s1.startsWith(""))
			s1 = normalizePath(resolveMysqlDataDir(s)) + this.pathSeparator + normalizePath(s1);
		s1 = withTrailingSeparator(s1);

		return s1;
	}

	/**
	 * Uses the same order for the InnoDB log directory, with the strings[0] and strings[1]
	 * elements.
	 */
	protected String resolveInnoLogDir(String s) {
		String s1;
		if (hasOption(s))
			s1 = mysqlIncremental.getMysqlInstance().getInnoLogDir();
		else {
			s1 = config.getElementText(XmlDocumentWrapper.ROOT_NAME, strings[0]);
			if (s1.isEmpty())
				s1 = mysqlIncremental.getMysqlInstance().getInnoLogDir();
		}
		if (s1.isEmpty())
			s1 = config.getElementText(XmlDocumentWrapper.ATTRIBUTE_NAME, strings[1]);
		if (!s1.startsWith(""))
			s1 = normalizePath(resolveMysqlDataDir(s)) + this.pathSeparator + normalizePath(s1);

		return withTrailingSeparator(s1);
	}

	/**
	 * Returns FileEntry pairs. Sources sit under the data directory; targets sit under the same
	 * directory made relative to the partition's mount point. It also prunes the XML as it goes.
	 */
	protected Vector collectFiles() throws ServerException {
		int flag = TaskWorker.stopFlag;
		Vector files = new Vector();
		boolean flag1 = false;
		String mysql_datafile_root = normalizePath(mysqlIncremental
				.getMysqlInstance().getPartition().getDeviceMountPoint());

		String s1 = normalizePath(resolveMysqlDataDir(dataPathKey));
		// Targets are resolved inside the partition session, so they must be relative to its mount
		// point; stripPrefix fails if the data directory is not under that mount.
		String mysqlDataDirectory = stripPrefix(s1, normalizePath(mysql_datafile_root));

		// When this value equals strings[15], partial tables also add a binlog-suffixed file.
		String s2 = config.getElementText(XmlDocumentWrapper.ATTRIBUTE_NAME, strings[18]);
		Element rootElement = config.getRootElement();
		NodeList items = config.getElementsByTagName(strings[19]);

		for (int i2 = 0; i2 < items.getLength(); i2++) {
			DatabaseNode database = new DatabaseNode(rootElement, items.item(i2));
			database.setSelected(true);

			NodeList items2 = database.findChildren(strings[16]);

			for (int i3 = 0; i3 < items2.getLength(); i3++) {
				TableNode table = new TableNode(rootElement, database, items2.item(i3));
				table.setSelected(true);

				// A table that matches adds its base file, plus data and index files if it is
				// full, or the optional binlog file if it is partial. It is deselected so it
				// survives pruning, and so is its database.
				if (table.isNotNeeded()) {
					table.setSelected(false);
					database.setSelected(false);

					// add table files
					files.add(createEntry(resolveMysqlDataDir(baseDirKey), mysqlDataDirectory,
									normalizePath(database.getValue()) + this.pathSeparator
											+ normalizePath(table.getValue()) + this.fileSuffix));

					if (table.isFull()) {
						// if full add the rest of the files
						files.add(createEntry(resolveMysqlDataDir(baseDirKey), mysqlDataDirectory,
										normalizePath(database.getValue()) + this.pathSeparator
												+ normalizePath(table.getValue())
												+ this.dataFileSuffix));

						files.add(createEntry(resolveMysqlDataDir(baseDirKey), mysqlDataDirectory,
										normalizePath(database.getValue()) + this.pathSeparator
												+ normalizePath(table.getValue())
												+ this.indexFileSuffix));
					}

					if (table.isPartial()) {
						if (s2.compareTo(strings[15]) == 0) {
							files.add(createEntry(resolveMysqlDataDir(baseDirKey),
											mysqlDataDirectory,
											normalizePath(database.getValue())
													+ this.pathSeparator
													+ normalizePath(table.getValue())
													+ this.binlogSuffix));
						}
						// Any partial table makes flag1 true, which adds the InnoDB files and one
						// more entry after the loops.
						flag1 = true;
					}
				}

				// a removed node shifts the following ones down by one
				if (table.removeIfNotNeeded() && i3 >= 0) {
					i3--;
				}
				if (flag != 0)
					break;
			}
			// The live database list shifts in the same way when a database is removed, so the
			// index is stepped back.
			if (database.removeIfUnused() && i2 >= 0) {
				i2--;
			}
			if (flag != 0)
				break;
		}

		// The InnoDB files and the strings[17] entry are added at most once per run, however many
		// tables are partial.
		if (flag1) {
			addMysqlFiles(files);
			files.add(createEntry(resolveMysqlDataDir(baseDirKey), mysqlDataDirectory,
							strings[17]));
		}
		return files;
	}

	/**
	 * Adds the InnoDB data and log files to vector, with targets relative to the mount point. It
	 * also upserts an element into config for each file, valued with the data directory.
	 */
	protected void addMysqlFiles(Vector vector) throws ServerException {

		int flag = TaskWorker.stopFlag;
		String innoDataDirectory = null;
		String innoLogDirectory = null;
		String dataFileList = null;
		long txLogFileCount = 0L;

		String mysql_datafile_root = normalizePath(mysqlIncremental
				.getMysqlInstance().getPartition().getDeviceMountPoint());

		String s1 = normalizePath(resolveInnoDataDir(dataPathKey));
		innoDataDirectory = stripPrefix(s1, mysql_datafile_root);

		String s3 = normalizePath(resolveInnoLogDir(dataPathKey));
		innoLogDirectory = stripPrefix(s3, mysql_datafile_root);

		dataFileList = config.getElementText(
				XmlDocumentWrapper.ATTRIBUTE_NAME, strings[25]);

		txLogFileCount = config.getElementLong(
				XmlDocumentWrapper.ATTRIBUTE_NAME, strings[26]);

		// Each part of the list gives its first segment as a file name. The stop flag ends the
		// loop after the first name.
		String as[] = dataFileList.split("");

		for (String dataName : as) {
			String as2[] = dataName.split("");
			String s4 = as2[0];

			vector.add(createEntry(resolveMysqlDataDir(baseDirKey),
							innoDataDirectory, s4));

			config.upsertElement(innoLogFilePrefix, s4, emptyPrefix
					+ normalizePath(resolveMysqlDataDir(baseDirKey)));

			if (flag != 0)
				break;
		}

		// Log names are strings[24] plus an index counted from zero. For example, a count of 2
		// adds strings[24]+"0" and strings[24]+"1".
		for (int i1 = 0; i1 < txLogFileCount; i1++) {
			String innoLogName = strings[24] + i1;
			vector.add(createEntry(resolveMysqlDataDir(baseDirKey),
							innoLogDirectory, innoLogName));
			config.upsertElement(innoDataFilePrefix, innoLogName, emptyPrefix
					+ normalizePath(resolveMysqlDataDir(baseDirKey)));
			if (flag != 0)
				break;
		}
	}

	/**
	 * The same file name is joined to both roots, so source and target differ only in their
	 * directory. In collectFiles, sourcepath is the resolved data directory and targetpath is the
	 * mount-relative one.
	 */
	protected FileEntry createEntry(String sourcepath, String targetpath, String s2) {
		FileEntry entry = new FileEntry();
		entry.setTargetPath(emptyPrefix + normalizePath(targetpath)
				+ this.pathSeparator + s2);
		entry.setSourcePath(emptyPrefix + normalizePath(sourcepath)
				+ this.pathSeparator + s2);
		return entry;
	}

	/**
	 * A null input comes back as null. Otherwise the path is normalized, and pathSeparator is
	 * appended only if the path does not already end with it.
	 */
	protected String withTrailingSeparator(String s) {
		if (s == null) {
			return null;
		}
		String s1 = normalizePath(s);
		if (!s1.endsWith(this.pathSeparator)) {
			return s1 + this.pathSeparator;
		} else {
			return s1;
		}
	}

	protected String normalizePath(String s) {
		// replaceAll reads its first argument as a regular expression, so characters in
		// pathSeparator and strings[40] follow regex syntax. Every match is removed, and a null
		// path throws NullPointerException.
		return s.replaceAll("" + this.pathSeparator + strings[40], "");
	}

	// first decoding step: single-character constants get a fixed mask
	private static char[] decryptChars(String s) {
		char ac[] = s.toCharArray();
		if (ac.length == 1) {
			ac[0] = (char) (ac[0] ^ 'c');
		}
		return ac;
	}

	// second decoding step: a repeating five-value XOR mask
	private static String decryptString(char ac[]) {
		if (ac.length == 0) return "";
		int j = 0;
		do {
			int i;
			switch (j % 5) {
			case 0:
				i = 17;
				break;
			case 1:
				i = 90;
				break;
			case 2:
				i = 92;
				break;
			case 3:
				i = 69;
				break;
			default:
				i = 99;
				break;
			}
			ac[j] = (char) (ac[j] ^ i);
			j++;
		} while (j < ac.length);
		return (new String(ac)).intern();
	}

	static {
		// Runs once when the class loads. It fills the table entry by entry with a running index,
		// so the position of each line fixes its index, and every use of strings[n] in this class
		// depends on that order.
		String as[];
		int i = 0;

		as = new String[41];
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		i++;
		as[i] = decryptString(decryptChars("".intern())).intern();
		strings = as;

		// The logger and path constants are set after the table. Instance methods read them as
		// statics, so they are ready before any worker runs.
		logger = Logger.getLogger(MysqlBackupWorker.class.getName());
		pathSeparator = "";
		// The four suffixes are appended to database/table names in collectFiles. binlogSuffix
		// also decides which missing targets doWork skips.
		fileSuffix = decryptString(decryptChars("".intern()))
				.intern();

		dataFileSuffix = decryptString(decryptChars("".intern()))
				.intern();

		indexFileSuffix = decryptString(decryptChars("".intern()))
				.intern();

		binlogSuffix = decryptString(decryptChars("".intern()))
				.intern();

		emptyPrefix = "";

		// Both are used by addMysqlFiles as element names for the per-file upserts into config.
		innoDataFilePrefix = decryptString(
				decryptChars("".intern())).intern();

		innoLogFilePrefix = decryptString(
				decryptChars("".intern())).intern();

		// outputName is passed to FileSendWorker, and configXmlName names the buffer item that
		// holds the serialized XML.
		outputName = decryptString(decryptChars("".intern()))
				.intern();

		configXmlName = decryptString(decryptChars("".intern()))
				.intern();

	}

}
