package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

/**
 * The fields of a user as UserPeer stores them. The boolean settings are bits of flags, the bits
 * UsersFilter searches by.
 */
public class BaseUser extends BaseObject {

	private static final long serialVersionUID = 1L;

	private static final int ENABLED = 1;
	private static final int SUPER_USER = 2;
	private static final int CAN_CHANGE_PASSWORD = 4;
	private static final int MUST_CHANGE_PASSWORD = 8;
	private static final int CAN_ADD_USER = 16;
	private static final int CAN_ADD_HOST = 32;
	private static final int HAS_LOGGED_IN = 64;
	private static final int TASK_HISTORY_REFRESH_ENABLED = 128;

	public UserPeer peer;

	protected UUID userID;
	protected String username;
	protected String emailAddress;
	protected String password;
	protected int flags;

	protected BaseUser(UUID userID) {
		init();
		this.userID = (userID != null) ? userID : new UUIDGenerator().generate();
	}

	public BaseUser(String username, String password, String emailAddress, int flags) {
		this((UUID) null);
		this.username = username;
		this.password = password;
		this.emailAddress = emailAddress;
		this.flags = flags;
	}

	public BaseUser(String username, String password, String emailAddress, boolean isEnabled, boolean isSuperUser, boolean canChangePassword, boolean mustChangePassword, boolean canAddUser, boolean canAddHost) {
		this(username, password, emailAddress, 0);
		setEnabled(isEnabled);
		setCanChangePassword(canChangePassword);
		setMustChangePassword(mustChangePassword);
		setIsSuperUser(isSuperUser);
		setCanAddUser(canAddUser);
		setCanAddHost(canAddHost);
	}

	private void init() {
		peer = new UserPeer();
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	/**
	 * Reloads the stored fields of this user.
	 */
	public void refresh() throws OMException, OMNotFoundException {
		BaseUser stored = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByPK(userID);
		username = stored.username;
		emailAddress = stored.emailAddress;
		password = stored.password;
		flags = stored.flags;
		setNew(false);
		setModified(false);
	}

	@Override
	public String toString() {
		return username;
	}

	public UUID getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		setModified(true);
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
		setModified(true);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	private void setFlag(int bit, boolean on) {
		setFlags(Util.setBits(flags, on, bit));
	}

	public boolean isEnabled() {
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean enabled) {
		setFlag(ENABLED, enabled);
	}

	public boolean isSuperUser() {
		return Util.getBits(flags, SUPER_USER);
	}

	public void setIsSuperUser(boolean superUser) {
		setFlag(SUPER_USER, superUser);
	}

	public boolean getCanChangePassword() {
		return Util.getBits(flags, CAN_CHANGE_PASSWORD);
	}

	public void setCanChangePassword(boolean canChangePassword) {
		setFlag(CAN_CHANGE_PASSWORD, canChangePassword);
	}

	public boolean getMustChangePassword() {
		return Util.getBits(flags, MUST_CHANGE_PASSWORD);
	}

	public void setMustChangePassword(boolean mustChangePassword) {
		setFlag(MUST_CHANGE_PASSWORD, mustChangePassword);
	}

	public boolean getCanAddUser() {
		return Util.getBits(flags, CAN_ADD_USER);
	}

	public void setCanAddUser(boolean canAddUser) {
		setFlag(CAN_ADD_USER, canAddUser);
	}

	public boolean getCanAddHost() {
		return Util.getBits(flags, CAN_ADD_HOST);
	}

	public void setCanAddHost(boolean canAddHost) {
		setFlag(CAN_ADD_HOST, canAddHost);
	}

	public boolean getHasLoggedIn() {
		return Util.getBits(flags, HAS_LOGGED_IN);
	}

	public void setHasLoggedIn(boolean hasLoggedIn) {
		setFlag(HAS_LOGGED_IN, hasLoggedIn);
	}

	public boolean getTaskHistoryRefreshEnabled() {
		return Util.getBits(flags, TASK_HISTORY_REFRESH_ENABLED);
	}

	public void setTaskHistoryRefreshEnabled(boolean enabled) {
		setFlag(TASK_HISTORY_REFRESH_ENABLED, enabled);
	}
}
