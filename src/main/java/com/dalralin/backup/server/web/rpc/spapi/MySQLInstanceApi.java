/*
 * Serves remote API calls that add, list, read, edit and delete the MySQL instance records
 * attached to a host. Each public method first checks the licence module with checkKeyEnabled. It
 * then sets the inherited host field, either by loading the host by ID or from the stored
 * instance, and only then calls checkPermissions, which reads that field together with the user
 * field. Inputs are trimmed and validated before they are applied. Adding an instance or changing
 * a data or log directory runs a discovery task before the record is saved, and every setter
 * returns the value it replaced.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class MySQLInstanceApi extends BaseApi {
	private static Logger logger = Logger.getLogger(MySQLInstanceApi.class.getName());

	/**
	 * Error messages are looked up by index, and each entry is built at class load by passing its
	 * text through xorChars and then decode.
	 */
	private static final String[] strings = {
			decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")),
			decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")),
			decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")),
			decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")),
			decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")) };

	public static String HANDLER_NAME = decode(xorChars(""));


	public String addLocalMySQLInstance(String sourceHostID,
			String mysqlDataDir,
			String mysqlUser,
			String mysqlPass,
			String description) throws ServerException  {

		// Make sure we have access to this feature.
		checkKeyEnabled();

		// Make sure we have access to this host.
		this.loadHost(sourceHostID);
		// checkPermissions reads this.host, so loadHost has to run first, or the check would use
		// whatever host an earlier call left behind.
		checkPermissions();

		description = description.trim();
		this.validateDescription(description);

		mysqlUser = mysqlUser.trim();
		this.validateMySQLUser(mysqlUser);
		mysqlPass = mysqlPass.trim();
		this.validateMySQLPass(mysqlPass);

		// Socket type 1 is a local socket file, so no port is used.
		MYSQLInstance mysqlInstance = new MYSQLInstance(this.host,
				mysqlDataDir,
				1,
				-1,
				mysqlUser,
				mysqlPass,
				description);

		// Discovery runs before the save, so if discovery throws, nothing is stored and no ID is
		// returned.
		doMySQLDiscovery(mysqlInstance);
		saveMySQLInstance(mysqlInstance);

		return mysqlInstance.getMysqlInstanceID().toString();
	}

	public String addRemoteMySQLInstance(String sourceHostID,
			String remoteMysqlHost,
			Integer remoteMysqlPort,
			String mysqlUser,
			String mysqlPass,
			String description) throws ServerException {

		// Make sure we have access to this feature.
		checkKeyEnabled();

		// Make sure we have access to this host.
		this.loadHost(sourceHostID);
		checkPermissions();

		description = description.trim();
		this.validateDescription(description);

		remoteMysqlHost = remoteMysqlHost.trim();
		this.validateMySQLHost(remoteMysqlHost);
		// Only ports 1 to 65534 pass: 3306 is accepted, while 0 and 65535 both throw.
		this.validatePortNumber(remoteMysqlPort);
		mysqlUser = mysqlUser.trim();
		this.validateMySQLUser(mysqlUser);
		mysqlPass = mysqlPass.trim();
		this.validateMySQLPass(mysqlPass);

		// Socket type 2 is a remote host and port.
		MYSQLInstance mysqlInstance = new MYSQLInstance(this.host,
				remoteMysqlHost,
				2,
				remoteMysqlPort,
				mysqlUser,
				mysqlPass,
				description);

		doMySQLDiscovery(mysqlInstance);
		saveMySQLInstance(mysqlInstance);

		return mysqlInstance.getMysqlInstanceID().toString();
	}

	public Object[] getMySQLInstanceIds(String sourceHostID) throws ServerException {
		checkKeyEnabled();

		// Make sure we have access to this host.
		this.loadHost(sourceHostID);
		checkPermissions();

		List mysqlInstanceIDs = new ArrayList();


		try {
			// Only the ID of each instance found for this host is kept, as a string, so a host
			// with no instances gives an empty array.
			Iterator mysqlInstances = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHost(this.host, 0, Integer.MAX_VALUE).iterator();
			while (mysqlInstances.hasNext()) {
				mysqlInstanceIDs.add(((MYSQLInstance) mysqlInstances.next()).getMysqlInstanceID().toString());
			}
		} catch (OMException e) {
			// Store errors append the text from getMessage to a fixed message, while a not-found
			// result gets a fixed message with no detail.
			throw new ServerException(strings[12] + this.getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[11], e);
		}
		
		return mysqlInstanceIDs.toArray();
	}
	
	public int deleteMySQLInstance(String mysqlInstanceID) throws ServerException {
		checkKeyEnabled();

		MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceID);
		// Make sure we have access to this host.
		this.host = mysqlInstance.getHost();
		checkPermissions();
		
		// The int returned by doDelete is passed back to the caller unchanged.
		return PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doDelete(mysqlInstance);
	}

	public String setCustomMySQLDataDirectory(String mysqlInstanceID, String mysqlDataDir) throws ServerException {
		checkKeyEnabled();

		MYSQLInstance mysqlInstance = loadMySQLInstance(mysqlInstanceID);
		this.host = mysqlInstance.getHost();
		checkPermissions();

		mysqlDataDir = mysqlDataDir.trim();
		String oldDataDir = mysqlInstance.getMysqlDataDir();
		mysqlInstance.setMysqlDataDir(mysqlDataDir);
		// An empty path after trimming clears the override flag, and any other value sets it;
		// discovery then runs with the new value.
		mysqlInstance.setUserOverrideMySQLDataDir(mysqlDataDir.length() > 0);
		doMySQLDiscovery(mysqlInstance);
		saveMySQLInstance(mysqlInstance);
		// The directory read before the change is returned, so the caller can see or restore it.
		return oldDataDir;
	}

	public String setCustomInnoDBDataDirectory(String mysqlInstanceID, String innoDataDir) throws ServerException {
		checkKeyEnabled();

		MYSQLInstance mysqlInstance = loadMySQLInstance(mysqlInstanceID);
		this.host = mysqlInstance.getHost();
		checkPermissions();

		innoDataDir = innoDataDir.trim();
		String oldDataDir = mysqlInstance.getInnoDataDir();
		mysqlInstance.setInnoDataDir(innoDataDir);
		mysqlInstance.setUserOverrideInnoDBDataDir(innoDataDir.length() > 0);
		doMySQLDiscovery(mysqlInstance);
		saveMySQLInstance(mysqlInstance);
		return oldDataDir;
	}

	public String setCustomInnoDBLogDirectory(String mysqlInstanceID, String innoLogDir) throws ServerException {
		checkKeyEnabled();

		MYSQLInstance mysqlInstance = loadMySQLInstance(mysqlInstanceID);
		this.host = mysqlInstance.getHost();
		checkPermissions();

		innoLogDir = innoLogDir.trim();
		String oldLogDir = mysqlInstance.getInnoLogDir();
		mysqlInstance.setInnoLogDir(innoLogDir);
		mysqlInstance.setUserOverrideInnoDBLogDir(innoLogDir.length() > 0);
		// The log directory is stored on the instance before discovery runs, so discovery works
		// with the new value.
		doMySQLDiscovery(mysqlInstance);

		saveMySQLInstance(mysqlInstance);
		return oldLogDir;
	}

	public String setDescription(String mysqlInstanceID, String newDescription) throws ServerException {
		checkKeyEnabled();
		
		MYSQLInstance mysqlInstance = loadMySQLInstance(mysqlInstanceID);
		this.host = mysqlInstance.getHost();
		checkPermissions();

		newDescription = newDescription.trim();
		this.validateDescription(newDescription);
		
		String oldDescription = mysqlInstance.getDescription();
		
		// No discovery runs for a description change; the record is only validated and saved.
		mysqlInstance.setDescription(newDescription);
		
		saveMySQLInstance(mysqlInstance);
		return oldDescription;
	}


	public String setMySQLHost(String mysqlInstanceID, String newMySQLHost)  throws ServerException {
		checkKeyEnabled();

		MYSQLInstance mysqlInstance = loadMySQLInstance(mysqlInstanceID);
		this.host = mysqlInstance.getHost();
		checkPermissions();

		// A host name can only be changed on socket type 2, the remote host-and-port type.
		if (mysqlInstance.getSocketType() != 2) {
			throw new ServerException(strings[20]);
		}

		newMySQLHost = newMySQLHost.trim();
		this.validateMySQLHost(newMySQLHost);
		// The mysqlSocket field holds the host name for type 2; setMySQLSocketPath stores a socket
		// file path in the same field for type 1.
		String oldMySQLHost = mysqlInstance.getMysqlSocket();

		mysqlInstance.setMysqlSocket(newMySQLHost);
		saveMySQLInstance(mysqlInstance);
		return oldMySQLHost;
	}

	public String setMySQLPass(String mysqlInstanceID, String newMySQLPass) throws ServerException {
		checkKeyEnabled();

		MYSQLInstance mysqlInstance = loadMySQLInstance(mysqlInstanceID);
		this.host = mysqlInstance.getHost();
		checkPermissions();
		
		newMySQLPass = newMySQLPass.trim();
		// An empty password passes validation; only a length over 255 is rejected.
		this.validateMySQLPass(newMySQLPass);

		mysqlInstance.setMysqlPass(newMySQLPass);
		saveMySQLInstance(mysqlInstance);
		// We are not returning the plain text, so return a blank string.
		return "";
	}

	public int setMySQLPort(String mysqlInstanceID, Integer newMySQLPort) throws ServerException {
		checkKeyEnabled();

		MYSQLInstance mysqlInstance = loadMySQLInstance(mysqlInstanceID);
		this.host = mysqlInstance.getHost();
		checkPermissions();

		// Type 1 instances use a socket file, so a port change is refused for them.
		if (mysqlInstance.getSocketType() != 2) {
			throw new ServerException(strings[13]);
		}

		this.validatePortNumber(newMySQLPort);
		// The old port is read before the new one is set so that it can be returned.
		int oldPort = mysqlInstance.getMysqlPort();
		mysqlInstance.setMysqlPort(newMySQLPort);
		saveMySQLInstance(mysqlInstance);
		return oldPort;
	}
	
	public String setMySQLSocketPath(String mysqlInstanceID, String newMySQLSocketPath) throws ServerException {
		checkKeyEnabled();

		MYSQLInstance mysqlInstance = loadMySQLInstance(mysqlInstanceID);
		this.host = mysqlInstance.getHost();
		checkPermissions();
		
		// Socket paths apply only to type 1 instances.
		if(mysqlInstance.getSocketType() != 1){
			throw new ServerException(strings[21]);
		}
		
		newMySQLSocketPath = newMySQLSocketPath.trim();
		this.validateSocketFilePath(newMySQLSocketPath);
		String oldMySQLSocketPath = mysqlInstance.getMysqlSocket();
		
		mysqlInstance.setMysqlSocket(newMySQLSocketPath);
		
		this.saveMySQLInstance(mysqlInstance);
		return oldMySQLSocketPath;
	}
	

	public String setMySQLUser(String mysqlInstanceID, String newMySQLUser) throws ServerException {
		checkKeyEnabled();

		MYSQLInstance mysqlInstance = loadMySQLInstance(mysqlInstanceID);
		this.host = mysqlInstance.getHost();
		checkPermissions();

		// The user name is validated and stored exactly as given, with no trimming here.
		this.validateMySQLUser(newMySQLUser);
		String oldMySQLUser = mysqlInstance.getMysqlUser();

		mysqlInstance.setMysqlUser(newMySQLUser);
		this.saveMySQLInstance(mysqlInstance);
		return oldMySQLUser;
	}

	public Object[] getMySQLInstance(String mysqlInstanceID) throws ServerException {
		checkKeyEnabled();
		
		MYSQLInstance mySQLInstance = this.loadMySQLInstance(mysqlInstanceID);
		// Make sure we have access to this host.
		this.host = mySQLInstance.getHost();
		
		checkPermissions();
		// The record is returned in the array form built by MYSQLInstance.toArray.
		return mySQLInstance.toArray();
	}

	protected void checkKeyEnabled() throws ServerException {
		try {
			// Id of the licence key module that this API needs.
			boolean isEnabled = KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L);
			if (!isEnabled) {
				// A disabled module and a failed key lookup lead to two different messages,
				// strings[3] and strings[2].
				throw new ServerException(strings[3]);
			}
		} catch (KeyException e) {
			throw new ServerException(strings[2]);
		}
	}

	protected void checkPermissions() throws ServerException {
		// The host-level module flag is checked before the user's browse rights, so a host with
		// the module switched off is refused whatever the user's rights.
		if (!this.host.isMySQLBackupModuleEnabled()) {
			throw new ServerException(strings[5]);
		}

		if (!this.user.canBrowseHost(this.host)) {
			// The message begins with the user name, followed by a fixed suffix.
			throw new ServerException(new StringBuilder().append(this.user.getUsername()).append(strings[4]).toString());
		}
	}

	protected void doMySQLDiscovery(MYSQLInstance mysqlInstance) throws ServerException {
		TaskRun task = null;
		try {
			// The call gives back a TaskRun, which is examined right below for an error or
			// cancelled state.
			task = ControlServerClientFactory.getControlServerClient().MYSQLDiscovery(this.user, this.host, mysqlInstance);
		} catch (ServerException e) {
			// The full exception is logged with the host ID, but the caller gets a new exception
			// that carries only the message text.
			logger.error(new StringBuilder().append(strings[9]).append(this.host.getHostID()).append(strings[7]).toString(), e);
			throw new ServerException(new StringBuilder().append(strings[8]).append(e.getMessage()).toString());
		}

		// An error or cancelled task becomes a ServerException, which stops the callers before
		// they save.
		if ((task.isError()) || (task.isCancelled())) {
			throw new ServerException(strings[10]);
		}
	}

	protected MYSQLInstance loadMySQLInstance(String mysqlInstanceID) throws ServerException {
		UUID mysqlInstanceID_UUID;
		mysqlInstanceID_UUID = new UUID(mysqlInstanceID);
		MYSQLInstance mysqlInstance = null;
		try {
			 mysqlInstance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(mysqlInstanceID_UUID);
		} catch (OMException e) {
			throw new ServerException(strings[18], e);
		}catch (OMNotFoundException e){
			// The message wraps the ID exactly as the caller supplied it.
			throw new ServerException(strings[16]+ mysqlInstanceID + strings[17]);
		}
		return mysqlInstance;
	}

	protected void saveMySQLInstance(MYSQLInstance mysqlInstance) throws ServerException {
		try {
			PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doSave(mysqlInstance);	
		} catch (OMException e) {
			throw new ServerException(strings[24],e);
		}
	}
	
	protected void validateDescription(String description) throws ServerException {
		// The caller trims first, so a description must be 1 to 255 characters after trimming.
		if (description.isEmpty()) {
			throw new ServerException(strings[22]);
		}

		if (description.length() > 255) {
			throw new ServerException(strings[23]);
		}
	}

	protected void validateMySQLUser(String mysqlUsername) throws ServerException {
		if (mysqlUsername.isEmpty()) {
			throw new ServerException(strings[0]);
		}

		if (mysqlUsername.length() > 255) {
			throw new ServerException(strings[1]);
		}
	}

	protected void validateMySQLPass(String mysqlPass) throws ServerException {
		if (mysqlPass.length() > 255) {
			throw new ServerException(strings[19]);
		}
	}

	protected void validatePortNumber(Integer port) throws ServerException {
		// The bounds give 1 to 65534 inclusive, and the Integer is unboxed for the comparison.
		if (port >= 65535 || port < 1) {
			throw new ServerException(strings[6]);
		}
	}

	protected void validateMySQLHost(String host) throws ServerException {
		// Only emptiness is checked, so any non-empty host name passes.
		if (host.isEmpty()) {
			throw new ServerException(strings[15]);
		}
	}

	protected void validateSocketFilePath(String path) throws ServerException {
		if (path.isEmpty()) {
			throw new ServerException(strings[14]);
		}
	}

	// First step of the string decoding: a single character gets its own mask.
	private static char[] xorChars(String stringToDecode) {
		char[] arr = stringToDecode.toCharArray();
		// Only a one-character input gets this extra mask; longer and empty inputs come back
		// unchanged.
		if (arr.length == 1) {
			arr[0] ^= 0x3F;
		}
		return arr;
	}

	// Second step of the string decoding: every character is masked with a repeating five-value key.
	private static String decode(char[] cc) {
		for (int i = 0; i < cc.length; i++) {
			int key;
			// The key depends on the position: index 7 gives 7 % 5 = 2, so that character is
			// masked with 35.
			switch (i % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 87;
					break;
				case 2:
					key = 35;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 63;
					break;
			}
			// The array is changed in place, and the same array becomes the result string.
			cc[i] = (char) (cc[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(cc).intern();
	}
}
