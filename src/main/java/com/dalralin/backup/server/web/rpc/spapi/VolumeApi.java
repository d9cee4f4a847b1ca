/*
 * Serves remote calls that create, delete, list, look up and change backup volumes, and that grant
 * or remove users' access to them. Most calls first check rights through requireSuperUser, or
 * requireCanUseVolume for reads, and load the target through loadVolume or loadStoragePool. They
 * then change the inherited volume field, persist it through storeVolume and return the previous
 * value. Instance state comes from BaseApi: user is the caller, and volume and storagePool hold
 * what was last loaded, so the load must come before any check or setter that reads them. Storage
 * failures are wrapped in ServerException with texts from the messages table.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class VolumeApi extends BaseApi
{
	/**
	 * Texts built once in the static initializer, one per index from 0 to 32; error and log calls
	 * pick them by index.
	 */
	private static final String[] messages;
	private static Logger logger = Logger.getLogger(VolumeApi.class.getName());

	public String addVolume(String volumeName, String storagePoolID, int maxLinuxTypeHosts, int maxWindowsTypeHosts, double quota) throws ServerException {
		// is user allowed to add Volumes
		requireSuperUser();

		// validate volume name
		validateVolumeName(volumeName, true);

		// validate quota value
		validateQuota(quota);

		// load storage pool
		if( storagePoolID == null || storagePoolID.trim().length() == 0 ) {
			// A blank or null pool ID leaves the new volume without a storage pool instead of
			// failing the lookup.
			storagePool = null;
		} else {
			loadStoragePool(storagePoolID);
		}

		// The cast truncates toward zero, so 10.9 becomes a quota of 10; -1.0, which validateQuota
		// lets through, stays -1.
		volume = new Volume(storagePool, volumeName, new Quota(new Long((long) quota).longValue()));

		volume.setMaxLinuxTypeHosts(normalizeMaxHosts(maxLinuxTypeHosts));
		volume.setMaxWindowsTypeHosts(normalizeMaxHosts(maxWindowsTypeHosts));

		// store Volume
		storeVolume(volume);

		// The ID is read after storeVolume, so the caller gets the identifier of the saved record.
		return volume.getVolumeID().toString();
	}

	public String deleteVolume(String volumeID) throws ServerException {
		requireSuperUser();

		// load volume
		loadVolume(volumeID);

		// Refuses to delete while any host still counts against the volume. User permission rows
		// are removed before the volume row so none are left pointing at a deleted volume.
		try {
			// does this volume contain any hosts?
			int hostCount = PeerClientFactory.getPeerClientFactory().getHostPeerClient()
					.doCountHostsByVolume(volume);

			// cant delete a volume with hosts!
			if (hostCount > 0) {
				throw new ServerException(messages[22]);
			}

			// delete the volume permissions for users
			removeAllUserVolumePermissions(volume);

			// delete volume
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doDelete(volume);
		} catch (OMException e1) {
			// A storage failure during the count or either delete ends the call with an error that
			// names the volume.
			throw new ServerException(messages[23] + volume.getVolumeName() + messages[11]);
		} catch (OMNotFoundException e2) {
			//ignore
		}
		// Also reached when a not-found error was ignored, so the caller gets back the requested
		// ID either way.
		return volumeID;
	}

	public int addUser(String volumeID, String userID) throws ServerException {
		requireSuperUser();

		// load volume
		loadVolume(volumeID);

		// get user
		User u = getUserByID(userID);

		// add permissions for user on volume
		addUserVolumePermissions(u, volume);

		// Always returns 1; failures surface only as exceptions.
		return 1;
	}

	public int removeUser(String volumeID, String userID) throws ServerException {
		requireSuperUser();

		// load volume
		loadVolume(volumeID);

		// get user
		User u = getUserByID(userID);

		// remove permissions for user on volume
		removeUserVolumePermissions(u, volume);

		return 1;
	}

	public String[] getVolumeIds()
			throws ServerException, OMNotFoundException {
		// Superusers get every volume in name order; other users get only the volumes linked to
		// them.
		Records nv = null;
		try {
			if (user.isSuperUser()) {
				// admins get all volumes
				nv = PeerClientFactory.getPeerClientFactory().getVolumePeerClient()
						.doGetAllOrderByName(0, 2147483647);
			} else {
				nv = PeerClientFactory.getPeerClientFactory().getVolumePeerClient()
						.doGetAllByUser(user, 0, 2147483647);
			}
		} catch (OMException e1) {
			throw new ServerException(messages[2] + getMessage(e1), e1);
		} catch (OMNotFoundException e2) {
			throw new OMNotFoundException(messages[3], e2);
		}

		// Copies each record's ID as a string, in the order the records came back.
		String[] array = new String[nv.size()];
		int i = 0;
		for (Iterator iterator = nv.iterator(); iterator.hasNext();) {
			Volume v1 = (Volume) iterator.next();
			array[(i++)] = v1.getVolumeID().toString();
		}

		return array;
	}

	/**
	 * The load must come first because requireCanUseVolume reads the volume field it fills.
	 */
	public Object[] getVolume(String volumeID) throws ServerException {
		// load volume
		loadVolume(volumeID);

		// check permissions
		requireCanUseVolume();

		// return volume
		return volume.toArray();
	}

	public Object[] getVolumeByName(String volumeName) throws ServerException {
		try {
			// Unlike the ID-based calls, this sets the volume field straight from a name lookup
			// and needs only use rights, not superuser rights.
			volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient()
					.doGetByVolumeName(volumeName);
		} catch (OMException e1) {
			throw new ServerException(messages[30] + getMessage(e1), e1);
		} catch (OMNotFoundException e2) {
			throw new OMNotFoundException(messages[29], e2);
		}

		// check permissions
		requireCanUseVolume();

		// return volume
		return volume.toArray();
	}

	public String setVolumeName(String volumeID, String newVolumeName) throws ServerException {
		if (logger.isDebugEnabled()) {
			logger.debug(messages[7] + volumeID + messages[8] + newVolumeName + messages[6]);
		}
		// is user allowed to modify volumes
		requireSuperUser();

		// load volume
		loadVolume(volumeID);

		// The duplicate check runs only when the name really changes; otherwise the volume's own
		// record would be reported as a duplicate.
		String previousVolumeName = volume.getVolumeName();

		// validate volume name
		validateVolumeName(newVolumeName, !previousVolumeName.equals(newVolumeName));

		// set volume name
		volume.setVolumeName(newVolumeName);

		// save volume
		storeVolume(volume);

		if (logger.isDebugEnabled()) {
			logger.debug(messages[9] + volume.getVolumeName() + messages[6]);
		}

		// Returns the name held before the change, not the new one.
		return previousVolumeName;
	}

	public int setMaxLinuxHosts(String volumeID, int value) throws ServerException {
		// Must be an administrative user to set maxHosts
		requireSuperUser();

		// load volume
		loadVolume(volumeID);

		requireSuperUser();

		// get existing maximum
		int oldQuota = volume.getMaxLinuxTypeHosts();

		// normalize max Linux Hosts
		value = normalizeMaxHosts(value);

		// set new maximum
		volume.setMaxLinuxTypeHosts(value);

		// save the volume
		storeVolume(volume);

		// Returns the limit held before the change.
		return oldQuota;
	}

	public int setMaxWindowsHosts(String volumeID, int value) throws ServerException {
		// Must be an administrative user to set maxHosts
		requireSuperUser();

		// load volume
		loadVolume(volumeID);

		// get existing maximum
		int oldQuota = volume.getMaxWindowsTypeHosts();

		// normalize max Windows Hosts
		value = normalizeMaxHosts(value);

		// set new maximum
		volume.setMaxWindowsTypeHosts(value);

		// save the volume
		storeVolume(volume);
		return oldQuota;
	}

	public int setMaxCdpForMySqlAddons(String volumeID, int value) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);

		requireSuperUser();

		// Uses the same negative-to--1 rule as the host limits; for example, -7 is stored as -1.
		int oldMax = volume.getMaxCdpForMySqlAddons();

		value = normalizeMaxHosts(value);

		volume.setMaxCdpForMySqlAddons(value);

		storeVolume(volume);
		return oldMax;
	}

	public boolean setControlPanelModuleEnabled(String volumeID, boolean enabled) throws ServerException {
		loadVolume(volumeID);

		// Runs before any change, so a caller who is not a superuser leaves the volume untouched.
		requireSuperUser();

		// validate key
		if (enabled) {
			try {
				if (!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)) {
					throw new ServerException(messages[5]);
				}
			} catch (KeyException e) {
				throw new ServerException(messages[4]);
			}
		}
		boolean oldValue = volume.isControlPanelModuleEnabled();

		volume.setControlPanelModuleEnabled(enabled);

		storeVolume(volume);

		return oldValue;
	}

	public Object[] setAllowedScheduleFrequencies(String volumeID) throws ServerException {
		loadVolume(volumeID);

		requireSuperUser();

		// Read-only form: loads and checks rights, then returns the current frequencies without
		// saving anything.
		return TypeUtil.toObjectArray(volume.getAllowedScheduleFrequenciesAsArray());
	}

	public Object[] setAllowedScheduleFrequencies(String volumeID, boolean allowMinutely, boolean allowHourly, boolean allowDaily, boolean allowWeekly, boolean allowMonthly) throws ServerException
	{
		loadVolume(volumeID);

		requireSuperUser();

		// Taken before the five setters run, so the return value shows the state before this call.
		int[] previousAllowedScheduleFrequencies = volume.getAllowedScheduleFrequenciesAsArray();

		volume.setAllowMinutelyFrequency(allowMinutely);
		volume.setAllowHourlyFrequency(allowHourly);
		volume.setAllowDailyFrequency(allowDaily);
		volume.setAllowWeeklyFrequency(allowWeekly);
		volume.setAllowMonthlyFrequency(allowMonthly);

		storeVolume(volume);

		return TypeUtil.toObjectArray(previousAllowedScheduleFrequencies);
	}

	public long setQuota(String volumeID, double value) throws ServerException {
		requireSuperUser();

		// validate quota value
		validateQuota(value);

		// load volume
		loadVolume(volumeID);

		// Validation runs before the load, so a bad quota is rejected without touching storage.
		long oldValue = volume.getQuota().getQuota();

		volume.setQuota(new Quota(new Long((long) value).longValue()));

		storeVolume(volume);

		return oldValue;
	}

	public String setStoragePool(String volumeID, String storagePoolID) throws ServerException {
		requireSuperUser();

		// next - load volume
		loadVolume(volumeID);

		// get storage pool
		loadStoragePool(storagePoolID);

		StoragePool oldStoragePool = volume.getStoragePool();

		// The host check runs only when the pool really changes and BUServer does not allow pool
		// changes. Re-assigning the same pool is always accepted.
		if (!storagePool.equals(oldStoragePool)) {
			// detect if volume has hosts
			if (!BUServer.isStoragePoolChangeAllowed()) {
				try {
					if (PeerClientFactory.getPeerClientFactory().getHostPeerClient()
							.doCountHostsByVolume(volume) > 0) {
						throw new ServerException(messages[19]);
					}
				} catch (OMException e) {
					throw new ServerException(messages[18], e);
				} catch (OMNotFoundException e2) {
					//ignore
				}
			}
		}

		// next - set volumes storage pool
		volume.setStoragePool(storagePool);

		// next - store the volume
		storeVolume(volume);

		// A volume created without a pool has no old ID to report, so an empty string stands for
		// none.
		if (oldStoragePool == null) {
			return "";
		}

		return oldStoragePool.getStoragePoolID().toString();
	}

	protected int normalizeMaxHosts(int value) {
		if (value < 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[32]);
			}
			value = -1;
		}
		return value;
	}

	protected void storeVolume(Volume volume) throws ServerException {
		try {
			volume.save();
		} catch (OMException e) {
			throw new ServerException(messages[28] + getMessage(e), e);
		}
	}

	protected void addUserVolumePermissions(User user, Volume volume) throws ServerException {
		// Superusers get no permission row, because requireCanUseVolume and getVolumeIds treat
		// them through other paths.
		if (user.isSuperUser()) {
			return;
		}
		try
		{
			UserVolumePermissions permissions = null;
			// Reuses an existing row if there is one, or builds a new one, so adding the same user
			// twice saves one row again instead of failing.
			try {
				permissions = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient()
						.doGetByPK(user.getUserID(), volume.getVolumeID());
			}
			catch (OMNotFoundException ex) {
				permissions = new UserVolumePermissions(user, volume);
			}

			permissions.save();
		} catch (OMException ex) {
			throw new ServerException(messages[21] + user.getUsername() + messages[20] + volume.getVolumeName() + messages[0] + getMessage(ex), ex);
		}
	}

	protected void removeUserVolumePermissions(User user, Volume volume) throws ServerException {
		try
		{
			// A missing permission row is ignored, so removing a user who had no access succeeds.
			UserVolumePermissions permissions = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient()
					.doGetByPK(user.getUserID(), volume.getVolumeID());

			PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDelete(permissions);
		} catch (OMException e1) {
			throw new ServerException(messages[27] + user.getUsername() + messages[26] + volume.getVolumeName() + messages[0] + getMessage(e1), e1);
		} catch (OMNotFoundException e2) {
			//ignore
		}
	}

	protected int removeAllUserVolumePermissions(Volume volume) throws ServerException {
		try {
			// Returns whatever count the delete-by-volume call reports; deleteVolume ignores it.
			return PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient()
					.doDeleteAllByVolume(volume.getVolumeID());
		} catch (OMException ex) {
			throw new ServerException(messages[1] + volume.getVolumeName() + messages[0] + getMessage(ex), ex);
		}
	}

	protected void validateVolumeName(String volumeName, boolean checkForDuplicate) throws ServerException {
		// A name made only of whitespace counts as empty and is rejected.
		if (volumeName.trim().length() == 0) {
			throw new ServerException(messages[24]);
		}
		if (checkForDuplicate) {
			// detect duplicate volume names
			if (isDuplicateVolumeName(volumeName))
				throw new ServerException(messages[25]);
		}
	}

	protected void validateQuota(double quota) throws ServerException
	{
		// Accepts zero, positive values and exactly -1; for example, -0.5 fails. NaN fails both
		// comparisons and passes.
		if ((quota < 0.0D) && (quota != -1.0D))
			throw new ServerException(messages[31]);
	}

	protected boolean isDuplicateVolumeName(String volumeName) throws ServerException {
		boolean flag = false;
		try {
			// A lookup that returns means the name is taken; only OMNotFoundException leaves the
			// flag false.
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient()
					.doGetByVolumeName(volumeName);
			flag = true;
		} catch (OMException e1) {
			throw new ServerException(messages[12] + getMessage(e1));
		} catch (OMNotFoundException e2) {
			// ignore
		}
		return flag;
	}

	protected void requireSuperUser() throws ServerException {
		// The error text starts with the caller's username.
		if (!user.isSuperUser())
			throw new ServerException(user.getUsername() + messages[17]);
	}

	protected void requireCanUseVolume() throws ServerException
	{
		if (!user.canUseVolume(volume)) {
			throw new ServerException(user.getUsername() + messages[10] + volume.getVolumeName() + messages[11]);
		}
	}

	@Override
	protected void loadStoragePool(String storagePoolID) throws ServerException
	{
		// Stores the result in the inherited storagePool field that the addVolume and
		// setStoragePool paths read.
		storagePool = getStoragePoolByID(storagePoolID);
	}

	protected StoragePool getStoragePoolByID(String storagePoolID) throws ServerException
	{
		StoragePool sp = null;
		try {
			// A malformed ID, an unknown pool, a null result and a storage error each map to a
			// different message index.
			UUID uuid = new UUID(storagePoolID);

			sp = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByPK(uuid);

			if (sp == null) {
				throw new ServerException(messages[16]);
			}
		} catch (UUIDFormatException e1) {
			throw new ServerException(messages[13]);
		} catch (OMNotFoundException e2) {
			throw new ServerException(messages[14]);
		} catch (OMException e3) {
			throw new ServerException(messages[15], e3);
		}

		return sp;
	}

	// decodes a message text with a repeating five-value XOR key
	private static String decodeMessage(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			// The key repeats every five characters; for example, position 7 gives 7 % 5 = 2 and
			// uses 81.
			switch (pos % 5) {
				case 0:
					key = 121;
					break;
				case 1:
					key = 95;
					break;
				case 2:
					key = 81;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 1;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		// Interning returns the canonical instance of each text.
		return new String(chars).intern();
	}

	static
	{
		// Fills 33 slots to match the highest message index used, 32. Each slot is passed through
		// decodeMessage before messages is assigned.
		String[] encoded = new String[33];
		for (int index = 0; index < encoded.length; index++) {
			encoded[index] = "";
		}

		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decodeMessage(encoded[index]);
		}
		messages = decoded;
	}
}
