/*
 * Represents a backup-server account and answers login and permission questions about it.
 * authorize sets the authOK flag, and isAuthorized combines that flag with the enabled state,
 * login state, pending required server properties and license activation. Most host, volume and
 * user checks share one order: a disabled account is refused, a superuser is allowed, and anything
 * else depends on a permission record fetched through the PeerClientFactory clients. A failed or
 * empty lookup counts as no permission. Debug texts come from the static messages table.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.LicenseKeyStore;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebUser;
import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.Parameters;

import org.apache.log4j.Logger;

public class User extends BaseUser implements WebUser, Option
{

	/**
	 * Length bounds for usernames, email addresses and passwords; this class does not check them
	 * itself.
	 */
	private static final long serialVersionUID = 1L;
	private static Logger logger;
	public static final int USER_NAME_MAX_LENGTH = 50;
	public static final int USER_NAME_MIN_LENGTH = 2;
	public static final int EMAIL_ADDRESS_MAX_LENGTH = 255;
	public static final int EMAIL_ADDRESS_MIN_LENGTH = 3;
	public static final int PASSWORD_MAX_LENGTH = 50;
	public static final int PASSWORD_MIN_LENGTH = 6;
	/**
	 * Transient, so it is null after deserialization; getSessionParams rebuilds it when first
	 * asked.
	 */
	private transient Parameters sessionParams;
	/**
	 * Set only by authorize or setAuthOK; isAuthorized requires it along with the other login
	 * conditions.
	 */
	protected boolean authOK;
	/**
	 * Written by isValidUser, so it describes only the most recent check.
	 */
	protected transient String invalidUserMessage;
	/**
	 * Indexes 0 to 15 of this table are used by the debug logging in the methods below.
	 */
	private static final String[] messages;

	static
	{
		// log and error messages, kept encoded in the class file
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			// Each entry is transformed on its own, so indexes stay aligned with the source array.
			decoded[i] = decode(encoded[i]);
		}
		messages = decoded;
		// The logger is assigned in this block, after the message table is built.
		logger = Logger.getLogger(User.class.getName());
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, so the key cycle repeats
	 * every five characters, then interns the resulting string.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 127;
					break;
				case 1:
					key = 95;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 13;
					break;
				default:
					key = 1;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal message texts share one string instance.
		return new String(chars).intern();
	}

	protected User(UUID userID)
	{
		super(userID);
		init();
	}

	public User(String username, String password, String emailAddress, int userFlags)
	{
		super(username, password, emailAddress, userFlags);
		init();
	}

	public User(String username, String password, String emailAddress, boolean isEnabled, boolean isSuperUser, boolean canChangePassword, boolean mustChangePassword, boolean canAddUser, boolean canAddHost)
	{
		super(username, password, emailAddress, isEnabled, isSuperUser, canChangePassword, mustChangePassword, canAddUser, canAddHost);
		init();
	}

	/**
	 * Called by every constructor, so each new instance starts unauthorized with an empty
	 * parameter set.
	 */
	private void init()
	{
		authOK = false;
		sessionParams = new Parameters();
	}

	/**
	 * A disabled account returns false before any password check, and authOK is left at its
	 * previous value in that case.
	 */
	@Override
	public boolean authorize(String incomingPassword) throws ServerException
	{
		if (!isEnabled())
		{
			return false;
		}
		if (passwordsMatch(password, incomingPassword))
		{
			authOK = true;
		}
		else
		{
			authOK = false;
		}
		return authOK;
	}

	/**
	 * Compares every character of expected instead of stopping at the first difference, and folds
	 * the length difference into diff. For example, "abc" against "ab" gives diff = 3 ^ 2 = 1, and
	 * the loop then compares c with a, because index 2 wraps to 0, so the result is false.
	 */
	private static boolean passwordsMatch(String expected, String actual)
	{
		int expectedLength = expected.length();
		if (actual == null)
		{
			return false;
		}
		int actualLength = actual.length();
		int diff = expectedLength ^ actualLength;
		for (int i = 0; i < expectedLength; i++)
		{
			// When actual is empty, 0 is used for every position, so only an empty expected string
			// can match.
			char other = (actualLength > 0) ? actual.charAt(i % actualLength) : 0;
			diff |= expected.charAt(i) ^ other;
		}
		return diff == 0;
	}

	@Override
	public boolean isAuthorized()
	{
		// All five conditions must hold. The last two call the control server and the license
		// store, so this check is not purely local.
		return authOK && isValidUser() && getHasLoggedIn() && (!mustSetRequiredProperties()) && (!mustActivateLicense());
	}

	@Override
	public synchronized Parameters getSessionParams()
	{
		if (sessionParams == null)
			sessionParams = new Parameters();
		return sessionParams;
	}

	@Override
	public void setSessionParams(Parameters sessionParams)
	{
		this.sessionParams = sessionParams;
	}

	/**
	 * The same rule applies to all three capability getters: disabled accounts are always refused,
	 * superusers always allowed, and only other accounts use the stored flag.
	 */
	@Override
	public boolean getCanAddHost()
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
			return true;
		return super.getCanAddHost();
	}

	@Override
	public boolean getCanAddUser()
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
			return true;
		return super.getCanAddUser();
	}

	@Override
	public boolean getCanChangePassword()
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
			return true;
		return super.getCanChangePassword();
	}

	/**
	 * Returns true without saving when the user can already use the volume, which includes
	 * superusers. A failed save returns false.
	 */
	public boolean addPermissionsOnVolume(Volume volume)
	{
		if (volume != null)
		{
			if (canUseVolume(volume))
				return true;
			UserVolumePermissions perm = new UserVolumePermissions(this, volume);
			try
			{
				perm.save();
				return true;
			}
			catch (OMException e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns true when no permission record exists, so removing a missing grant counts as
	 * success.
	 */
	public boolean removePermissionsOnVolume(Volume volume)
	{
		if (volume != null)
		{
			if (getPermissionsOnVolume(volume) == null)
				return true;
			try
			{
				PeerClientFactory.getPeerClientFactory().getPeerClient()
						.doDelete(new UserVolumePermissions(this, volume));
				return true;
			}
			catch (OMException e)
			{
				if (logger.isDebugEnabled())
					logger.debug(messages[8]);
			}
		}
		return false;
	}

	public boolean canUseVolume(Volume volume)
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
			return true;
		// Access depends only on whether a user-volume permission record exists.
		return (getPermissionsOnVolume(volume) != null) ? true : false;
	}

	/**
	 * Returns null both when the record is not found and when the lookup fails; the two cases are
	 * told apart only in the debug log.
	 */
	public UserVolumePermissions getPermissionsOnVolume(Volume volume)
	{
		UserVolumePermissions perm = null;
		try
		{
			perm = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient()
					.doGetByUserVolume(this, volume);
		}
		catch (OMException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[5]);
		}
		catch (OMNotFoundException e)
		{
			perm = null;
		}
		return perm;
	}

	public UserUserPermissions getPermissionsOnUser(User user)
	{
		return getPermissionsOnUser(user.getUserID());
	}

	public UserUserPermissions getPermissionsOnUser(UUID id)
	{
		UserUserPermissions perm = null;
		try
		{
			// The key is passed as the target user's ID, then this user's ID as the administrator.
			perm = PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient()
					.doGetByPK(id, this.getUserID());
			if (logger.isDebugEnabled())
				logger.debug(messages[11] + perm.toString());
		}
		catch (OMException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[12]);
		}
		catch (OMNotFoundException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[10]);
			perm = null;
		}
		return perm;
	}

	public boolean canAdminUser(User user)
	{
		return canAdminUser(user.getUserID());
	}

	/**
	 * Administering yourself is refused before the superuser check, so even a superuser cannot
	 * administer their own account here.
	 */
	public boolean canAdminUser(UUID userID)
	{
		if (!isEnabled())
			return false;
		if (this.userID.equals(userID))
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[6]);
			return false;
		}
		if (isSuperUser())
			return true;
		if (logger.isDebugEnabled())
			logger.debug(messages[7]);
		UserUserPermissions perm = getPermissionsOnUser(userID);
		if (perm == null)
		{
			return false;
		}
		else if (perm.getUser().isSuperUser() && !perm.getAdmin().isSuperUser())
		{
			return false;
		}
		return true;
	}

	public UserHostPermissions getPermissionsOnHost(Host host)
	{
		return getPermissionsOnHost(host.getHostID());
	}

	public UserHostPermissions getPermissionsOnHost(UUID hostID)
	{
		UserHostPermissions perm = null;
		try
		{
			perm = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient()
					.doGetByPK(this.getUserID(), hostID);
		}
		catch (OMException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[5], e);
		}
		catch (OMNotFoundException e)
		{
		}
		return perm;
	}

	public boolean hasPermissionsOnHost(Host host, int permissionCode)
	{
		return hasPermissionsOnHost(host.getHostID(), permissionCode);
	}

	/**
	 * A permission code of 0 is granted before any check, even for a disabled account. Superusers
	 * are granted without a lookup. Otherwise the result comes from Util.getBits applied to the
	 * stored permissions and the requested code.
	 */
	public boolean hasPermissionsOnHost(UUID hostID, int permissionCode)
	{
		if (0 == permissionCode)
			return true;
		if (isSuperUser())
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[2]);
			return true;
		}
		UserHostPermissions perm = getPermissionsOnHost(hostID);
		if (null == perm)
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[1]);
			return false;
		}
		if (logger.isDebugEnabled())
		{
			String msg = messages[3] + Integer.toBinaryString(perm.getPermissions()) + messages[0] + Integer.toBinaryString(permissionCode) + messages[4];
			logger.debug(msg);
		}
		return Util.getBits(perm.getPermissions(), permissionCode);
	}

	public boolean hasAnyOfThesePermissionsOnHost(Host host, int[] permissions)
	{
		return hasAnyOfThesePermissionsOnHost(host.getHostID(), permissions);
	}

	/**
	 * A null array is treated as no requirement and grants access, but an empty array gives false
	 * for non-superusers. Each code is checked in turn until one is granted.
	 */
	public boolean hasAnyOfThesePermissionsOnHost(UUID hostID, int[] permissions)
	{
		if (permissions == null)
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[15]);
			return true;
		}
		if (isSuperUser())
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[2]);
			return true;
		}
		for (int i = 0; i < permissions.length; i++)
		{
			if (hasPermissionsOnHost(hostID, permissions[i]))
				return true;
		}
		return false;
	}

	public boolean hasAnyPermissionsOnHost(Host host)
	{
		return hasAnyPermissionsOnHost(host.getHostID());
	}

	/**
	 * When no record is found, perm is null, and the NullPointerException caught below turns that
	 * into false.
	 */
	public boolean hasAnyPermissionsOnHost(UUID hostID)
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
		{
			return true;
		}
		else
		{
			UserHostPermissions perm = getPermissionsOnHost(hostID);
			try
			{
				return perm.hasPermissions();
			}
			catch (NullPointerException e)
			{
				return false;
			}
		}
	}

	public boolean canBrowseHost(Host host)
	{
		return canBrowseHost(host.getHostID());
	}

	/**
	 * Any permission record at all allows browsing, whatever its flags hold.
	 */
	public boolean canBrowseHost(UUID hostID)
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
		{
			return true;
		}
		else
		{
			UserHostPermissions perm = getPermissionsOnHost(hostID);
			try
			{
				return perm != null;
			}
			catch (NullPointerException e)
			{
				return false;
			}
		}
	}

	public boolean canAdminHost(Host host)
	{
		return canAdminHost(host.getHostID());
	}

	public boolean canAdminHost(UUID hostID)
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
		{
			return true;
		}
		else
		{
			UserHostPermissions perm = getPermissionsOnHost(hostID);
			try
			{
				// Admin alone, or restore and backup together, is enough to administer a host.
				return perm.getAdmin() || (perm.getRestore() && perm.getBackup());
			}
			catch (NullPointerException e)
			{
				return false;
			}
		}
	}

	public boolean canRestoreHost(Host host)
	{
		return canRestoreHost(host.getHostID());
	}

	public boolean canRestoreHost(UUID hostID)
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
		{
			return true;
		}
		else
		{
			UserHostPermissions perm = getPermissionsOnHost(hostID);
			try
			{
				return perm.getRestore() || perm.getAdmin();
			}
			catch (NullPointerException e)
			{
				return false;
			}
		}
	}

	public boolean canRestoreHostFiles(Host host)
	{
		return canRestoreHostFiles(host.getHostID());
	}

	/**
	 * Restoring files follows exactly the same rule as restoring the host.
	 */
	public boolean canRestoreHostFiles(UUID hostID)
	{
		return canRestoreHost(hostID);
	}

	public boolean canBackupHost(Host host)
	{
		return canBackupHost(host.getHostID());
	}

	public boolean canBackupHost(UUID hostID)
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
		{
			return true;
		}
		else
		{
			UserHostPermissions perm = getPermissionsOnHost(hostID);
			try
			{
				return perm.getBackup() || perm.getAdmin();
			}
			catch (NullPointerException e)
			{
				return false;
			}
		}
	}

	public boolean canChangeQuotaOnHost(Host host)
	{
		return canChangeQuotaOnHost(host.getHostID());
	}

	public boolean canChangeQuotaOnHost(UUID hostID)
	{
		if (!isEnabled())
			return false;
		if (isSuperUser())
			return true;
		else
		{
			UserHostPermissions perm = getPermissionsOnHost(hostID);
			try
			{
				// Requires either the quota flag or full control on the host's permission record.
				return perm.getCanChangeQuota() || perm.getFullControl();
			}
			catch (NullPointerException e)
			{
				return false;
			}
		}
	}

	/**
	 * Users are equal when their IDs are equal, or when both IDs are null. hashCode uses the same
	 * ID, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean equal = false;
		if (obj == null)
			equal = false;
		else if (obj instanceof User == false)
			equal = false;
		else
		{
			User temp = (User) obj;
			if (getUserID() == null)
			{
				if (temp.getUserID() == null)
					equal = true;
				else
					equal = false;
			}
			else if (getUserID().equals(temp.getUserID()))
				equal = true;
		}
		if (logger.isDebugEnabled())
		{
			logger.debug(messages[14] + obj + messages[0] + this + messages[4] + equal);
		}

		return equal;
	}

	@Override
	public int hashCode()
	{
		if (userID == null)
			return 0;
		return userID.hashCode();
	}

	/**
	 * Used as the option value, so the user ID must be set before this is called.
	 */
	@Override
	public String getValue()
	{
		return userID.toString();
	}

	@Override
	public String getLabel()
	{
		return username;
	}

	public boolean isCPUser()
	{
		return false;
	}

	/**
	 * Clears the previous message first, so a stale reason is never returned after a later check
	 * passes.
	 */
	public boolean isValidUser()
	{
		invalidUserMessage = null;
		if (!isEnabled())
		{
			invalidUserMessage = messages[9];
			return false;
		}
		return true;
	}

	public String getInvalidUserMessage()
	{
		return invalidUserMessage;
	}

	/**
	 * Applies only to superusers. If the control server call fails, the result stays true, so
	 * login waits until the properties can be confirmed.
	 */
	public boolean mustSetRequiredProperties()
	{
		if (!isSuperUser())
			return false;
		boolean result = true;
		try
		{
			result = ControlServerClientFactory.getControlServerClient().requiredPropertiesMustBeSet();
		}
		catch (ServerException e)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Applies only to superusers. Their login is blocked until the license key store reports
	 * activation.
	 */
	public boolean mustActivateLicense()
	{
		if (!isSuperUser())
			return false;
		boolean result = true;
		LicenseKeyStore store = LicenseKeyStore.getInstance();
		if (store.isActivated())
			result = false;

		return result;
	}

	public boolean isAuthOK()
	{
		return authOK;
	}

	public void setAuthOK(boolean authOK)
	{
		this.authOK = authOK;
	}

	/**
	 * Writes the flag mask 1 << 7 (128) on the server first. The local value changes only if that
	 * call succeeds, and a missing user is reported as an OMException.
	 */
	public void updateTaskHistoryRefreshEnabledField(boolean value) throws OMException
	{
		try
		{
			PeerClientFactory.getPeerClientFactory().getUserPeerClient()
					.doSetUserFlags(this.getUserID(), (1 << 7), value);
		}
		catch (OMNotFoundException e)
		{
			throw new OMException(messages[13]);
		}
		setTaskHistoryRefreshEnabled(value);
	}

	/**
	 * The nine entries come in a fixed order: ID, username, email ("" when null), enabled,
	 * superuser, and then four permission flags. The flags are read through the overriding
	 * getters, so a superuser shows true for the three capabilities, and a disabled account shows
	 * false for them.
	 */
	public Object[] toArray()
	{
		Object[] array = new Object[9];
		array[0] = getUserID().toString();
		array[1] = getUsername();
		array[2] = (getEmailAddress() != null) ? getEmailAddress() : "";
		array[3] = new Boolean(isEnabled());
		array[4] = new Boolean(isSuperUser());
		array[5] = new Boolean(getCanChangePassword());
		array[6] = new Boolean(getMustChangePassword());
		array[7] = new Boolean(getCanAddUser());
		array[8] = new Boolean(getCanAddHost());
		return array;
	}

	/**
	 * Option validation reuses the user check, so the reason given is the same one isValidUser
	 * stores.
	 */
	@Override
	public boolean isValid()
	{
		return isValidUser();
	}

	@Override
	public String getInvalidMessage()
	{
		return getInvalidUserMessage();
	}
}
