/*
 * Represents a control-panel user tied to one Host, whose credentials are checked by the control
 * server rather than locally. authorize copies the outcome, uid, gid and user directories from the
 * server's reply onto this object; isValidUser, canUseDevice and canRestoreHostFiles then rely on
 * that host and those directories. Nothing is written back: save does nothing and refresh reloads
 * only the host.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

public class CPUser extends User {
	private static Logger logger = Logger.getLogger(CPUser.class.getName());
	private static final long serialVersionUID = 1L;
	private Host host;
	private long uid;
	private long gid;
	private CPUserDir[] userDirs = null;
	public CPUser(Host host, String userName) {
		super(userName, null, null, 193 );
		this.host = host;
	}

	@Override
	public boolean authorize(String password) throws ServerException {
		
		// The reply is a separate CPUser; its fields are copied over one by one, and the password
		// is kept on this instance.
		CPUser cpUser = ControlServerClientFactory.getControlServerClient().authorizeCPUser(this, password);
		setAuthOK( cpUser.authOK);
		setUid( cpUser.getUid() );
		setGid( cpUser.getGid() );
		setUserDirs( cpUser.getUserDirs() );
		this.password = password;
		return authOK;
	}
	private static final String[] cpUserMessages;

	// strings are stored XOR-encoded with a five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 120;
				break;
			case 1:
				key = 38;
				break;
			case 2:
				key = 87;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 67;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		String[] messages = new String[2];
		messages[0] = decode("");
		messages[1] = decode("");
		cpUserMessages = messages;
	}
	
	@Override
	public boolean isValidUser(){
		boolean ret = super.isValidUser();
		try {
			// Starts from the inherited verdict and can only turn it to false: a host without the
			// control panel module yields a message prefixed by the host name, and a KeyException
			// yields the second fixed message.
			if( host.getAdjustedValueForControlPanelModuleEnabled() == false ){
				ret = false;
				this.invalidUserMessage = host.getHostName()+cpUserMessages[0];
			}
		} catch (KeyException e) {
			ret = false;
			this.invalidUserMessage = cpUserMessages[1];
		}
		
		return ret;
	}
	
	@Override
	public void refresh() throws OMException, OMNotFoundException {
		host.refresh();
	}
	
	@Override
	public synchronized void save() throws OMException {
		// do nothing we do not want to persist information here
	}
	
	public Host getHost(){
		return host;
	}
	
	@Override
	public UserHostPermissions getPermissionsOnHost(UUID hostID) {
		// The host, user and volume permission lookups all return null for this user type.
		return null;
	}
	
	@Override
	public UserUserPermissions getPermissionsOnUser(UUID userID) {
		return null;
	}
	@Override
	public UserVolumePermissions getPermissionsOnVolume(Volume volume) {
		return null;
	}

	@Override
	public boolean isCPUser() {
		return true;
	}
	
	@Override
	public boolean canRestoreHostFiles(UUID hostID) {
		// Only files of the user's own host qualify; any other host ID gives false.
		return host.getHostID().equals(hostID);
	}
	
	@Override
	public void updateTaskHistoryRefreshEnabledField(boolean b) throws OMException {
		setTaskHistoryRefreshEnabled(b);
	}

	public long getGid() {
		return gid;
	}

	public void setGid(long gid) {
		this.gid = gid;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	public CPUserDir[] getUserDirs() {
		return userDirs;
	}

	public void setUserDirs(CPUserDir[] userDirs) {
		this.userDirs = userDirs;
	}
	
	public boolean canUseDevice(BaseDevice dev){
		// Non-partition devices are refused at once; a partition passes when any user directory's
		// device equals its device path. The loop reads userDirs.length, so the directories must
		// have been filled first, as authorize does.
		if (!dev.isPartition())
			return false;
		
		for( int i = 0; i < userDirs.length ; i++){
			if( userDirs[i].getDevice().equals( dev.getDevicePath()) ){
				return true;
			}
		}
		return false;
	}
}
