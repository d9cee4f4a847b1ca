/*
 * Exposes user-account operations over RPC: creating, deleting, reading and editing users and the
 * admin links between them. Each request checks the calling user (this.user) against a target user
 * (this.targetUser), a field that most methods fill first and that requireAdmin then reads, so the
 * target must be loaded before the check. Edits follow one path: load the target, check rights,
 * validate input, change the User, then save it through storeUser. Admin relations are
 * UserUserPermissions rows that link a user to an admin. Failures surface as ServerException, with
 * text taken from the errorMessages table.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class UserApi extends BaseApi {
	/**
	 * Message table of 29 entries, filled once in the static block and read by fixed index
	 * throughout the class.
	 */
	private static final String[] errorMessages;
	/**
	 * Used only by deleteUser to log a failure before rethrowing it.
	 */
	private static Logger logger = Logger.getLogger(UserApi.class.getName());
	static {
		// Builds the message table; each entry is XOR-decoded with a five-value rotating key
		String temp[] = new String[29];
		for (int currentStringIndex = 0; currentStringIndex < temp.length; currentStringIndex++) {
			char[] chars = "".toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				// The key repeats every five characters; for example, i = 7 gives 7 % 5 = 2 and so
				// key 118.
				switch (i % 5) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 97;
					break;
				default:
					key = 15;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			// Interning lets entries with equal text share one instance.
			temp[currentStringIndex] = new String(chars).intern();
		}
		errorMessages = temp;
	}

	/**
	 * A caller that is not a superuser may grant canChangePassword, canAddHost or canAddUser only
	 * when it holds that flag itself, and may never create a superuser. isEnabled and
	 * mustChangePassword are not restricted. Returns the new user's ID as a string.
	 */
	public String addUser(String username, String emailAddress, String password, boolean isEnabled, boolean isSuperUser,
			boolean canChangePassword, boolean mustChangePassword,
			boolean canAddUser, boolean canAddHost) throws ServerException {
		requireCanAddUser();
		// Passing true makes the duplicate-username lookup run as well as the length check.
		validateUsername(username, true);
		validatePassword(password);
		if (!this.user.isSuperUser()) {
			if (isSuperUser) {
				throw new ServerException(this.user.getUsername()+errorMessages[10]);
			}
			if (canChangePassword) {
				if (!this.user.getCanChangePassword()) {
					throw new ServerException(this.user.getUsername()+errorMessages[11]);
				}
			}
			if (canAddHost) {
				if (!this.user.getCanAddHost()) {
					throw new ServerException(this.user.getUsername()+errorMessages[16]);
				}
			}
			if (canAddUser) {
				if (!this.user.getCanAddUser()) {
					throw new ServerException(this.user.getUsername()+errorMessages[17]);
				}
			}
		}
		this.targetUser = new User(username, password, emailAddress, isEnabled,
				isSuperUser, canChangePassword, mustChangePassword, canAddUser, canAddHost);
		storeUser(this.targetUser);
		// Records the caller as admin of the new user; when the caller is a superuser,
		// addUserUserPermissions writes no row.
		addUserUserPermissions(this.targetUser, this.user);
		return this.targetUser.getUserID().toString();
	}
	
	public String addSuperUser(String username, String emailAddress, String password) throws ServerException {
		// A new SuperUser has everything
		return addUser(username, emailAddress, password, true, true, true, true, true, true);
	}
	
	/**
	 * The new user is also enabled and is flagged to change its password.
	 */
	public String addBasicUser(String username, String emailAddress, String password) throws ServerException {
		// A basic user may change its password but may not add users or hosts
		return addUser(username, emailAddress, password, true, false, true, true, false, false);
	}

	/**
	 * The rights check sits outside the try, so its failure propagates unchanged. Any
	 * ServerException raised inside the try, including the last-superuser refusal, is logged and
	 * rethrown with the errorMessages[13] prefix.
	 */
	public String deleteUser(String userid) throws ServerException {
		loadTargetUser(userid);

		requireAdmin();
		try {
			if (this.targetUser.isSuperUser()) {
				try {
					Records users = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByFlags(2, 0, 1);
					// One or fewer available records stops the deletion. A not-found result from
					// the query is swallowed, so deletion goes on.
					if (users.getTotalRecordsAvailable() <= 1) {
						// No way to delete last super user
						throw new ServerException(errorMessages[12]);
					}
				}catch(OMException e) {
					throw new ServerException(errorMessages[14], e);
				}catch(OMNotFoundException e) {}
			}
			// Permission rows on the user, host and volume sides are cleared before the user
			// record itself is deleted.
			removeAllUserUserPermissions(this.targetUser);
			removeAllUserHostPermissions(this.targetUser);
			removeAllUserVolumePermissions(this.targetUser);
			PeerClientFactory.getPeerClientFactory().getUserPeerClient().doDelete(this.targetUser);
			return userid;
		} catch (ServerException e) {
			logger.error(errorMessages[15], e);
			throw new ServerException(errorMessages[13] + getMessage(e), e);
		}
	}

	/**
	 * Saves a link with the loaded user as target and the user found by userIDToBeAdmin as admin.
	 * No row is added if that admin is a superuser or the link already exists. Returns 1 in every
	 * successful case.
	 */
	public int addAdmin(String ID, String userIDToBeAdmin) throws ServerException {
		loadTargetUser(ID);
		requireAdmin();
		this.addUserUserPermissions(this.targetUser, getUserByID(userIDToBeAdmin));

		return 1;
	}

	/**
	 * Deletes the link whose target is userToBeAdmin and whose admin is otherUser. A missing link
	 * is ignored, and 1 is still returned.
	 */
	public int removeAdmin(String userToBeAdmin, String otherUser) throws ServerException {
		loadTargetUser(userToBeAdmin);
		requireAdmin();

		removeUserUserPermissions(this.targetUser, getUserByID(otherUser));
		return 1;
	}

	public int removeAllUserAdminPriveleges(String id) throws ServerException {
		loadTargetUser(id);
		requireAdmin();
		// Returns the number of link rows deleted where this user is the admin, as reported by the
		// peer client.
		return removeAllAdminPermissions(this.targetUser);
	}

	public String getMyId() {
		return this.user.getUserID().toString();
	}

	/**
	 * Gives the same result as getMyId.
	 */
	public String getMe() {
		return this.user.getUserID().toString();
	}

	/**
	 * Superusers get every user ordered by username; other callers get only the users returned by
	 * doGetAllUsersByAdmin for their own ID. The range 0 to Integer.MAX_VALUE fetches all rows.
	 */
	@SuppressWarnings("unchecked")
	public String[] getUserIds() throws ServerException, OMNotFoundException {
		Records users = null;
		try {
			if (this.user.isSuperUser()) {
				users = PeerClientFactory.getPeerClientFactory()
						.getUserPeerClient()
						.doGetAllOrderByUserName(0, Integer.MAX_VALUE);
			} else {
				users = PeerClientFactory.getPeerClientFactory()
						.getUserPeerClient()
						.doGetAllUsersByAdmin(this.user.getUserID(), 0,
								Integer.MAX_VALUE);
			}
			// The array is sized from users.size(), and the loop fills it in iteration order.
			String[] userIDs = new String[users.size()];
			int index = 0;
			Iterator iterator = users.iterator();
			while (iterator.hasNext()) {
				User listedUser = (User) iterator.next();
				userIDs[index++] = listedUser.getUserID().toString();
			}
			return userIDs;
		} catch (OMException e) {
			throw new ServerException(errorMessages[27] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(errorMessages[28], e);
		}
	}

	public Object[] getUser(String id) throws ServerException {
		loadTargetUser(id);
		// Reading one's own record skips the admin check.
		if (!this.user.equals(this.targetUser)) {
			requireAdmin();
		}
		return targetUser.toArray();
	}

	public Object[] getUserByUsername(String username) throws ServerException {
		try {
			// Sets targetUser directly by username, since loadTargetUser takes an ID, so
			// requireAdmin below checks against this user.
			this.targetUser = PeerClientFactory.getPeerClientFactory()
					.getUserPeerClient().doGetByUsername(username);
		} catch (OMException e) {
			throw new ServerException(errorMessages[3] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(errorMessages[2], e);
		}
		if (!this.user.equals(this.targetUser)) {
			requireAdmin();
		}
		return targetUser.toArray();
	}

	public String setUsername(String ID, String newUsername) throws ServerException {
		loadTargetUser(ID);
		requireAdmin();
		String ov = this.targetUser.getUsername();
		// The duplicate check runs only when the name actually changes, so resubmitting the
		// current name passes while the 2-to-50 length rule still applies. Returns the old name.
		validateUsername(newUsername, !ov.equals(newUsername));
		this.targetUser.setUsername(newUsername);
		storeUser(this.targetUser);
		return ov;
	}

	public String setPassword(String ID, String newPassword) throws ServerException {
		loadTargetUser(ID);

		// Changing another user's password needs admin rights only; changing one's own needs
		// canChangePassword.
		if (!this.user.equals(this.targetUser)) requireAdmin();
		else if (!this.user.getCanChangePassword()) throw new ServerException(this.user.getUsername()+errorMessages[11]);
		validatePassword(newPassword);

		this.targetUser.setPassword(newPassword);
		storeUser(this.targetUser);
		// Returns the new password, not the previous one.
		return newPassword;
	}

	public String setEmailAddress(String ID, String newEmailAddress) throws ServerException {

		loadTargetUser(ID);
		if (!this.user.equals(this.targetUser)) {
			requireAdmin();
		}
		// A blank address is accepted; see validateEmailAddress.
		validateEmailAddress(newEmailAddress);
		String ov = this.targetUser.getEmailAddress();
		this.targetUser.setEmailAddress(newEmailAddress);
		storeUser(this.targetUser);
		return ov;
	}

	public boolean setEnabled(String ID, boolean newEnabled) throws ServerException {

		loadTargetUser(ID);

		requireAdmin();
		boolean ov = this.targetUser.isEnabled();
		this.targetUser.setEnabled(newEnabled);
		storeUser(this.targetUser);
		return ov;
	}

	/**
	 * Needs both admin rights over the target and a caller who is a superuser. Returns the
	 * previous value.
	 */
	public boolean setIsSuperUser(String ID, boolean newIsSuperUser) throws ServerException {
		loadTargetUser(ID);
		requireAdmin();
		if (!this.user.isSuperUser()) {
			throw new ServerException(this.user.getUsername()+errorMessages[10]);
		}
		boolean ov = this.targetUser.isSuperUser();
		this.targetUser.setIsSuperUser(newIsSuperUser);
		storeUser(this.targetUser);
		return ov;
	}

	/**
	 * The caller must itself hold canChangePassword to set the flag either way. Returns the
	 * previous value.
	 */
	public boolean setCanChangePassword(String ID, boolean newCanChangePassword) throws ServerException {
		loadTargetUser(ID);
		requireAdmin();
		if (!this.user.getCanChangePassword()) {
			throw new ServerException(this.user.getUsername()+errorMessages[11]);
		}
		boolean ov = this.targetUser.getCanChangePassword();
		this.targetUser.setCanChangePassword(newCanChangePassword);
		storeUser(this.targetUser);
		return ov;
	}

	/**
	 * Unlike the other flag setters, this one needs no caller flag beyond admin rights.
	 */
	public boolean setMustChangePassword(String ID, boolean newMustChangePassword) throws ServerException {
		loadTargetUser(ID);
		requireAdmin();
		boolean ov = this.targetUser.getMustChangePassword();
		this.targetUser.setMustChangePassword(newMustChangePassword);
		storeUser(this.targetUser);
		return ov;
	}

	/**
	 * The caller must hold canAddUser to grant or revoke it. Returns the previous value.
	 */
	public boolean setCanAddUser(String ID, boolean newCanAddUser) throws ServerException {
		loadTargetUser(ID);
		requireAdmin();
		if (!this.user.getCanAddUser()) {
			throw new ServerException(this.user.getUsername()+errorMessages[17]);
		}
		boolean ov = this.targetUser.getCanAddUser();
		this.targetUser.setCanAddUser(newCanAddUser);
		storeUser(this.targetUser);
		return ov;
	}

	/**
	 * The caller must hold canAddHost to grant or revoke it. Returns the previous value.
	 */
	public boolean setCanAddHost(String ID, boolean newCanAddHost) throws ServerException {
		loadTargetUser(ID);
		requireAdmin();
		if (!this.user.getCanAddHost()) {
			throw new ServerException(this.user.getUsername()+errorMessages[16]);
		}
		boolean ov = this.targetUser.getCanAddHost();
		this.targetUser.setCanAddHost(newCanAddHost);
		storeUser(this.targetUser);
		return ov;
	}


	/**
	 * Turns an OMException from save into a ServerException that keeps the cause.
	 */
	protected void storeUser(User user) throws ServerException {
		try {
			user.save();
		} catch (OMException e) {
			throw new ServerException(errorMessages[26] + getMessage(e), e);
		}
	}

	/**
	 * Looks the link up by its key pair: if found, nothing changes; if not found, a new row is
	 * saved. A superuser admin gets no row at all.
	 */
	protected void addUserUserPermissions(User userToBeAdmin, User admin) throws ServerException {
		if(admin.isSuperUser())
			return;
		try {
			PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient()
				.doGetByPK(userToBeAdmin.getUserID(), admin.getUserID());
		} catch(OMException e) {
			throw new ServerException(errorMessages[20] + admin.getUsername() + errorMessages[19] + 
					userToBeAdmin.getUsername() + errorMessages[0] + getMessage(e), e);
		} catch(OMNotFoundException e) {
			(new UserUserPermissions(userToBeAdmin, admin)).save();	
		}
	}

	protected void removeUserUserPermissions(User userToBeAdmin, User admin) throws ServerException {
		try {
			UserUserPermissions amup = PeerClientFactory
				.getPeerClientFactory()
				.getUserUserPermissionsPeerClient()
				.doGetByPK(userToBeAdmin.getUserID(), admin.getUserID());
			PeerClientFactory.getPeerClientFactory()
				.getUserUserPermissionsPeerClient()
				.doDelete(amup);
		} catch (OMException e) {
			throw new ServerException(errorMessages[5] + admin.getUsername() + errorMessages[6] +
					userToBeAdmin.getUsername() + errorMessages[0] + getMessage(e), e);
		} catch (OMNotFoundException e) {}
	}

	protected int removeAllAdminPermissions(User user) throws ServerException {
		try {			
			return PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doDeleteAllByAdmin(user.getUserID());
		} catch (OMException e) {
			throw new ServerException(errorMessages[1] + user.getUsername() + errorMessages[0] + getMessage(e), e);
		}
	}

	protected int removeAllUserUserPermissions(User user) throws ServerException {
		try {
			// Deletes the rows where the user is either the target or the admin, so none refer to
			// a deleted user.
			return PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doDeleteAllByUserOrAdmin(user.getUserID());
		} catch (OMException e) {
			throw new ServerException(errorMessages[4] + user.getUsername() + errorMessages[0] + getMessage(e), e);
		}
	}

	protected int removeAllUserHostPermissions(User user) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDeleteAllByUser(user.getUserID());
		} catch (OMException e) {
			throw new ServerException(errorMessages[9] + user.getUsername() + errorMessages[0] + getMessage(e), e);
		}
	}

	protected int removeAllUserVolumePermissions(User user) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDeleteAllByUser(user.getUserID());
		} catch (OMException e) {
			throw new ServerException(errorMessages[21] + user.getUsername() + errorMessages[0] + getMessage(e), e);
		}
	}

	/**
	 * Length must be 2 to 50 inclusive: "a" (1) fails and a 50-character name passes. A null
	 * username throws NullPointerException from length().
	 */
	protected void validateUsername(String username, boolean check) throws ServerException {
		if (username.length() < 2 || username.length() > 50) {
			throw new ServerException(errorMessages[25]);
		}
		if (check && isDuplicateUsername(username)) {
			throw new ServerException(errorMessages[24]);
		}
	}

	protected boolean isDuplicateUsername(String username) throws ServerException {
		try {
			// Any record found means the name is taken; only OMNotFoundException counts as free.
			PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
			return true;
		} catch (OMException e) {
			throw new ServerException(errorMessages[8] + getMessage(e));
		} catch (OMNotFoundException e) {
			return false;
		}
	}

	protected void validatePassword(String password) throws ServerException {
		// Passwords must be 6 to 50 characters inclusive; for example, 5 characters fails.
		if (password.length() < 6 || password.length() > 50)
			throw new ServerException(errorMessages[18]);
	}

	protected void validateEmailAddress(String emailAddress) throws ServerException {
		// Empty or whitespace-only input returns early and is stored as given.
		if (emailAddress.trim().length() == 0) {
			return;
		}
		// The length is measured on the untrimmed string, so " a " counts as 3 and passes.
		if (emailAddress.length() < 3 || emailAddress.length() > 255) {
			throw new ServerException(errorMessages[7]);
		}
	}


	protected void requireAdmin() throws ServerException {
		// Reads targetUser, so the target must already be loaded or set.
		if (!(this.user.canAdminUser(this.targetUser))) {
			throw new ServerException(this.user.getUsername() + errorMessages[22] +
					this.targetUser.getUsername() + "");
		}
	}
	protected void requireCanAddUser() throws ServerException {
		// Checks only the caller's own flag; no target is involved.
		if (!this.user.getCanAddUser()) {
			throw new ServerException(this.user.getUsername() + errorMessages[23]);
		}
	}
}
