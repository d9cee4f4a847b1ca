/*
 * Exposes host management calls: creating hosts of a given type on a volume, deleting them,
 * reading and changing their settings, and granting or removing per-user host permissions. Most
 * calls first run loadHost or loadVolume, then check the caller's rights and act on the inherited
 * host, volume and user fields. Every change goes through storeHost, which runs the volume-slot,
 * CDP-for-MySQL and key-check license checks. Error texts and map keys come from the messages
 * table, which the static initializer fills.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.keycheck.client.LicenseFeatureExceededException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.web.download.DiscoveryTaskFactory;
import com.dalralin.backup.server.web.screens.common.ScreenState;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class HostApi extends BaseApi {
	/**
	 * Filled once by the static initializer; indexes into it supply error texts, the log-cleanup
	 * task name and the keys of getHostAsMap.
	 */
	private static final String[] messages;
	private static Logger logger;

	public HostApi() {
	}

	/**
	 * Order matters: the add-host right is checked first, then name, type, description and quota,
	 * then the volume is loaded and its use checked, and only then is the host built and run
	 * through storeHost with both slot checks on. The caller always gets every permission on the
	 * new host. If the optional weekly log-cleanup task fails to save, that is only logged, and
	 * the host ID is still returned.
	 */
	public String addHostWithDescription(String hostname, String description, int hostType, String volumeName, boolean createDefaultBackupPlan, double quota) throws ServerException {
		requireCanAddHost();

		validateHostName(hostname, true);
		validateHostType(hostType);
		validateDescription(description);
		validateQuota(quota);

		loadVolume(volumeName);

		if(!user.canUseVolume(volume)) {
			throw new ServerException("" + user.getUsername() + messages[17] + volume.getVolumeName() + messages[20]);
		}

		// The quota is truncated to a long, so 10.9 becomes 10; the allowed -1.0 passes through as
		// -1.
		host = new Host(volume, hostname, hostType, new Quota(new Long((long) quota).longValue()), description);
		storeHost(host, true, true);

		addUserHostPermissions(
				user,
				host,
				true,
				true,
				true,
				true,
				true
		);

		// The task runs under the current user's name, both as creator and as last editor.
		if(HostLogCleanupTask.getCreateLogCleanupTaskForNewHosts()) {
			ScheduledTask task = new ScheduledTask(messages[18], host, new HostLogCleanupTask(), ScheduledTask.createDefaultWeeklyRecurrence(), true);
			task.setCreatedBy(user.getUsername());
			task.setLastEditedBy(user.getUsername());
			try {
				task.save();
			}catch(OMException e) {
				logger.error(messages[19] + host.getHostName() + messages[20]);
			}
		}

		return host.getHostID().toString();
	}

	/**
	 * Uses the hostname as the description, so the description duplicate check runs on the
	 * hostname as well.
	 */
	public String addHost(String hostname, int hostType, String volumeName, boolean createDefaultBackupPlan, double quota) throws ServerException {
		return addHostWithDescription(hostname, hostname, hostType, volumeName, createDefaultBackupPlan, quota);
	}

	public String addLinuxHost(String hostname, String volumeName, boolean createDefaultBackupPlan, double quota) throws ServerException {
		// Type 0 is the value the Linux variants pass; the Windows variants pass 1 and the unknown
		// variants pass -1.
		return addHost(hostname, 0, volumeName, createDefaultBackupPlan, quota);
	}

	public String addLinuxHostWithDescription(String hostname, String description, String volumeName, boolean creatingDefaultBackupPlan, double quota) throws ServerException {
		return addHostWithDescription(hostname, description, 0, volumeName, creatingDefaultBackupPlan, quota);
	}

	public String addWindowsHost(String hostname, String volumeName, boolean createDefaultBackupPlan, double quota) throws ServerException {
		return addHost(hostname, 1, volumeName, createDefaultBackupPlan, quota);
	}

	public String addWindowsHostWithDescription(String hostname, String description, String volumeName, boolean createDefaultBackupPlan, double quota) throws ServerException {
		return addHostWithDescription(hostname, description, 1, volumeName, createDefaultBackupPlan, quota);
	}

	public String addUnknownHost(String hostname, String volumeName, boolean createDefaultBackupPlan, double quota) throws ServerException {
		return addHost(hostname, -1, volumeName, createDefaultBackupPlan, quota);
	}

	public String addUnknownHostWithDescription(String hostname, String description, String volumeName, boolean createDefaultBackupPlan, double quota) throws ServerException {
		return addHostWithDescription(hostname, description, -1, volumeName, createDefaultBackupPlan, quota);
	}

	/**
	 * Needs admin rights on the loaded host. The deleted flag is saved before the DeleteHostTask
	 * is scheduled, so a CronException at scheduling leaves the flag set. Returns the ID that the
	 * crontab client gives the new task.
	 */
	public long deleteHost(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		host.setDeleted(true);
		try {
			host.save();
		}catch(OMException e) {
			throw new ServerException(messages[21], e);
		}
		DeleteHostTask task = new DeleteHostTask(host);

		try {
			return CrontabClientFactory.getCrontabClient().newTask(null, task, null, user.getUsername(), null);
		}catch(CronException e) {
			throw new ServerException(messages[22], e);
		}
	}

	/**
	 * The flags are passed as given; addUserHostPermissions widens and recomputes them, and it
	 * does nothing when the target user is a superuser. Always returns 1.
	 */
	public int addUser(String hostId, String userId, boolean fullControl, boolean admin, boolean restore, boolean backup, boolean quota) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		addUserHostPermissions(
				getUserByID(userId),
				host,
				fullControl,
				admin,
				restore,
				backup,
				quota
		);
		return 1;
	}

	public int addFullControlUser(String hostId, String userId) throws ServerException {
		return addUser(hostId, userId, true, true, true, true, true);
	}

	public int addAdmin(String hostId, String userId) throws ServerException {
		return addUser(hostId, userId, false, true, true, true, true);
	}

	public int addRestoreUser(String hostId, String userId) throws ServerException {
		return addUser(hostId, userId, false, false, true, false, false);
	}

	public int addBackupUser(String hostId, String userId) throws ServerException {
		return addUser(hostId, userId, false, false, false, true, false);
	}

	/**
	 * Returns 1 even when the user had no permission record on the host, because that case is
	 * ignored in removeUserHostPermissions.
	 */
	public int removeUser(String hostId, String userId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		removeUserHostPermissions(getUserByID(userId), host);
		return 1;
	}

	/**
	 * Superusers get every host ordered by hostname; other users get only the hosts tied to their
	 * user ID. The array is sized from the result and filled in iteration order. OMException
	 * becomes a ServerException, and a not-found result is rethrown with its own message.
	 */
	public String[] getHostIds() throws ServerException, OMNotFoundException {
		int flag = BaseApi.controlFlag;
		Records hosts = null;
		try {
			if(user.isSuperUser()) {
				hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, Integer.MAX_VALUE);
				if(flag != 0) {
					hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(user.getUserID(), 0, Integer.MAX_VALUE);
				}
			}else {
				hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(user.getUserID(), 0, Integer.MAX_VALUE);
			}
			String[] hostIds = new String[hosts.size()];
			int i = 0;
			Iterator iter = hosts.iterator();
			do {
				if(!iter.hasNext()) {
					break;
				}

				Host host = (Host) iter.next();
				hostIds[i++] = host.getHostID().toString();
			}while(flag == 0);

			return hostIds;
		}catch(OMException e) {
			throw new ServerException(messages[1] + getMessage(e), e);
		}catch(OMNotFoundException e) {
			throw new OMNotFoundException(messages[0], e);
		}
	}

	/**
	 * Lists every host on the loaded volume and keeps only those on which the caller has any
	 * permission, so the array can be shorter than the volume's host list.
	 */
	public String[] getHostIdsByVolume(String volumeId) throws ServerException, OMNotFoundException {
		int flag = BaseApi.controlFlag;
		List<String> theList = new ArrayList<String>();

		loadVolume(volumeId);
		try {
			for(Host host : (Iterable<Host>) PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByVolume(volume, 0, Integer.MAX_VALUE)) {
				if(user.hasAnyPermissionsOnHost(host)) {
					theList.add(host.getHostID().toString());
				}
				if(flag != 0) {
					break;
				}
			}

			String[] hostIds = new String[theList.size()];
			int i = 0;
			Iterator iter = theList.iterator();
			do {
				if(!iter.hasNext()) {
					return hostIds;
				}
				String hostId = (String) iter.next();
				hostIds[i++] = hostId;
			}while(flag == 0);
			return hostIds;
		}catch(OMException e) {
			throw new ServerException(messages[1] + getMessage(e), e);
		}catch(OMNotFoundException e) {
			throw new OMNotFoundException(messages[0], e);
		}
	}

	public Object[] getHost(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();

		return host.toArray();
	}

	/**
	 * An empty string stands in for the last backup finish time when the host has none; every
	 * other value is copied straight from the host.
	 */
	public Hashtable getHostAsMap(String hostId) throws ServerException {
		int flag = BaseApi.controlFlag;
		loadHost(hostId);
		requireAdmin();

		String taskCompletionTime = "";
		if(host.getLastBackupTaskFinishTime() != null) {
			taskCompletionTime = DateFormats.getDateFormat().format(host.getLastBackupTaskFinishTime());
		}

		Hashtable<String, Object> values = new Hashtable<String, Object>();
		values.put(messages[51], host.getHostName());
		values.put(messages[52], host.getHostID().toString());
		values.put(messages[44], host.getHostType());
		values.put(messages[46], host.getDescription());
		values.put(messages[43], host.getQuota().getQuota());
		values.put(messages[42], host.getRemotePort());
		values.put(messages[53], host.getTimeout());
		values.put(messages[54], host.getDiskUsage());
		values.put(messages[40], taskCompletionTime);
		values.put(messages[41], host.getLastBackupTaskFinishState());
		values.put(messages[45], host.getLastBackupTaskTaskRunID());
		values.put(messages[48], host.getVolume().getVolumeID().toString());
		values.put(messages[39], host.isControlPanelModuleEnabled());
		values.put(messages[50], host.isMySQLBackupModuleEnabled());
		values.put(messages[47], host.isEnabled());
		values.put(messages[49], host.isHostInitDone());

		if(flag != 0) {
			int i = ScreenState.counter + 1;
			ScreenState.counter = i;
		}
		return values;
	}

	/**
	 * The lookup replaces the inherited host field, and the admin check runs afterwards because
	 * requireAdmin reads that field.
	 */
	public Object[] getHostByHostname(String fqdn) throws ServerException {
		try {
			host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(fqdn);
		}catch(OMException e) {
			throw new ServerException(messages[5] + getMessage(e), e);
		}catch(OMNotFoundException e) {
			throw new OMNotFoundException(messages[6], e);
		}
		requireAdmin();
		return host.toArray();
	}

	/**
	 * Same flow as getHostByHostname, but matching on the description.
	 */
	public Object[] getHostByDescription(String description) throws ServerException {
		try {
			host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescription(description);
		}catch(OMException e) {
			throw new ServerException(messages[5] + getMessage(e), e);
		}catch(OMNotFoundException e) {
			throw new OMNotFoundException(messages[6], e);
		}
		requireAdmin();
		return host.toArray();
	}

	public String getHostname(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getHostName();
	}

	/**
	 * The duplicate check runs only when the name actually changes, so setting a host's current
	 * name again is accepted. Returns the previous name.
	 */
	public String setHostname(String hostId, String hostname) throws ServerException {
		loadHost(hostId);
		requireAdmin();

		String prevHostName = host.getHostName();

		// A blank name is still rejected even when it is unchanged.
		validateHostName(hostname, !prevHostName.equals(hostname));
		host.setHostName(hostname);
		// Neither slot check is needed here: the name does not affect agent or add-on counts.
		storeHost(host, false, false);
		return prevHostName;
	}

	public String getDescription(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getDescription();
	}

	/**
	 * Unlike setHostname, the duplicate check always runs; the lookup excludes the current host,
	 * so keeping the same description passes.
	 */
	public String setDescription(String hostId, String description) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		validateDescription(description);
		String oldDescription = host.getDescription();
		host.setDescription(description);
		storeHost(host, false, false);
		return oldDescription;
	}

	public boolean isEnabled(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.isEnabled();
	}

	public boolean setEnabled(String hostId, boolean enabled) throws ServerException {
		loadHost(hostId);
		requireAdmin();

		boolean wasEnabled = host.isEnabled();
		host.setEnabled(enabled);
		storeHost(host, false, false);

		return wasEnabled;
	}

	public boolean isControlPanelModuleEnabled(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.isControlPanelModuleEnabled();
	}

	/**
	 * Only enabling is checked: the host must be of type 0, the module must be licensed, and a
	 * loaded volume must allow it. Disabling skips all three checks. A KeyException from the
	 * license lookup becomes a generic ServerException.
	 */
	public boolean setControlPanelModuleEnabled(String hostId, boolean enabled) throws ServerException {
		loadHost(hostId);
		requireAdmin();

		if(enabled) {
			try {
				if(!host.isLinuxHost()) {
					throw new ServerException(messages[13] + Host.hostTypeToString(0) + messages[12]);
				}
				if(!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)) {
					throw new ServerException(messages[9]);
				}
				// Only loadHost ran here, so the volume check applies only when a volume field is
				// already set.
				if((volume != null) && !volume.isControlPanelModuleEnabled()) {
					throw new ServerException(messages[10] + volume.getVolumeName() + "");
				}
			}catch(KeyException e) {
				throw new ServerException(messages[11]);
			}
		}

		boolean wasEnabled = host.isControlPanelModuleEnabled();
		host.setControlPanelModuleEnabled(enabled);
		storeHost(host, false, false);

		return wasEnabled;
	}

	public boolean isCdpForMySqlAddonEnabled(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.isMySQLBackupModuleEnabled();
	}

	/**
	 * The add-on slot check runs only when the state flips. Inside storeHost it then takes effect
	 * only if the module is now enabled, so disabling never fails on add-on limits.
	 */
	public boolean setCdpForMySqlAddonEnabled(String hostId, boolean enabled) throws ServerException {
		loadHost(hostId);
		requireAdmin();

		boolean wasEnabled = host.isMySQLBackupModuleEnabled();
		host.setMySQLBackupModuleEnabled(enabled);
		storeHost(host, false, (wasEnabled != enabled));

		return wasEnabled;
	}

	public int getHostType(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getHostType();
	}

	/**
	 * The agent-slot check runs only when the type changes. The type is validated before anything
	 * is written, but setHostType is called before storeHost can reject the change.
	 */
	public int setHostType(String hostId, int hostType) throws ServerException {
		loadHost(hostId);
		requireAdmin();

		int prevType = host.getHostType();
		validateHostType(hostType);
		host.setHostType(hostType);
		storeHost(host, prevType != hostType, false);
		return prevType;
	}

	public int setLinuxHostType(String hostId) throws ServerException {
		return setHostType(hostId, 0);
	}

	public int setWindowsHostType(String hostId) throws ServerException {
		return setHostType(hostId, 1);
	}

	/**
	 * Reading the quota needs the quota right, not admin rights.
	 */
	public long getQuota(String hostId) throws ServerException {
		loadHost(hostId);
		if(!user.canChangeQuotaOnHost(host)) {
			throw new ServerException("" + user.getUsername() + messages[34] + host.getHostName() + messages[20]);
		}
		return host.getQuota().getQuota();
	}

	/**
	 * Example: 2.5 passes validateQuota and is stored as 2; -3 is rejected; -1 is accepted.
	 */
	public long setQuota(String hostId, double quota) throws ServerException {
		loadHost(hostId);
		if(!user.canChangeQuotaOnHost(host)) {
			throw new ServerException("" + user.getUsername() + messages[38] + host.getHostName() + messages[20]);
		}
		validateQuota(quota);
		long oldQuota = host.getQuota().getQuota();
		host.setQuota(new Quota(new Long((long) quota).longValue()));
		storeHost(host, false, false);
		return oldQuota;
	}

	public boolean isHostDiscoveryFinished(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.isHostInitDone();
	}

	public int getRemotePort(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getRemotePort();
	}

	public int setRemotePort(String hostId, int newPort) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		int oldPort = host.getRemotePort();
		host.setRemotePort(newPort);
		storeHost(host, false, false);
		return oldPort;
	}

	public int getTimeout(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getTimeout();
	}

	public int setTimeout(String hostId, int timeoutInSeconds) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		int oldTimeout = host.getTimeout();
		host.setTimeout(timeoutInSeconds);
		storeHost(host, false, false);
		return oldTimeout;
	}

	/**
	 * Always returns three strings: run state, formatted finish time and task run ID. All three
	 * are empty when the host has no finished backup task.
	 */
	public Object[] getLastFinishedBackupTaskInfo(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();

		if(host.hasFinishedBackupTask()) {
			return new String[] {
					TaskRun.runStateToString(host.getLastBackupTaskFinishState()),
					DateFormats.getDateFormat().format(host.getLastBackupTaskFinishTime()),
					Long.toString(host.getLastBackupTaskTaskRunID())
			};
		}
		return new String[] {"", "", ""};
	}

	/**
	 * The long task ID from scheduleHostDiscovery is widened to double.
	 */
	public double runHostDiscovery(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return scheduleHostDiscovery();
	}

	/**
	 * The discovery task is saved before the crontab client gets it. A failed save throws before
	 * anything is scheduled, and the scheduled entry uses the saved task's host and a clone of its
	 * task.
	 */
	protected long scheduleHostDiscovery() throws ServerException {
		ScheduledTask discoveryTask = DiscoveryTaskFactory.createHostDiscoveryTask(host);
		try {
			discoveryTask.save();
		}catch(OMException e) {
			throw new ServerException(messages[4] + getMessage(e), e);
		}
		long taskId = CrontabClientFactory.getCrontabClient().newTask(
				discoveryTask.getHost(),
				discoveryTask.getClonedTask(),
				discoveryTask,
				user.getUsername(),
				null
		);
		return taskId;
	}

	/**
	 * Runs in a fixed order: volume slots for the host type (only if asked), then the
	 * CDP-for-MySQL add-on rules (only if asked and the module is on), then the key-check client's
	 * addAgent with both flags. A false result from addAgent becomes a ServerException carrying
	 * the license description of the host type.
	 */
	protected void storeHost(Host host, boolean requireCheckAgentSlots, boolean requireCheckCDPForMySqlAddonSlots) throws ServerException {
		try {
			if(requireCheckAgentSlots && volume.isFull(host.getHostType())) {
				throw new ServerException(
						messages[30] +
								volume.getVolumeName() +
								messages[28] +
								Host.hostTypeToString(host.getHostType()) +
								""
				);
			}

			if(requireCheckCDPForMySqlAddonSlots && host.isMySQLBackupModuleEnabled()) {
				// The add-on is allowed only on type 0 hosts; any other type fails before the
				// count check.
				if(host.getHostType() != 0) {
					throw new ServerException(messages[27] + Host.hostTypeToString(0) + messages[12]);
				}else if(!volume.isMaxCdpForMySqlAddonsUnlimited()) {
					// Example: with 4 add-ons used and a maximum of 5, 4 + 1 = 5 is not above 5,
					// so it passes; with 5 used, 6 > 5 and it throws. An unlimited volume skips
					// this test.
					if((volume.getCdpForMySqlAddonsCount() + 1) > volume.getMaxCdpForMySqlAddons()) {
						throw new ServerException(messages[26] + volume.getVolumeName() + "");
					}
				}
			}

			if(!KeyCheckClientFactory.getKeyCheckClient().addAgent(host, requireCheckAgentSlots, requireCheckCDPForMySqlAddonSlots)) {
				throw new ServerException(LicenseChecker.describeHostType(host.getHostType()));
			}
		}catch(KeyException e) {
			throw new ServerException(messages[25] + Host.hostTypeToString(host.getHostType()) + messages[16] + getMessage(e), e);
		}catch(OMException e) {
			throw new ServerException(messages[29] + getMessage(e), e);
		}catch(LicenseFeatureExceededException e) {
			// The license exception's own message is passed on unchanged.
			throw new ServerException(e.getMessage());
		}
	}

	/**
	 * Flags are widened and then recomputed. Full control turns on every flag, and admin turns on
	 * restore and backup. Afterwards admin becomes backup and restore, and full control becomes
	 * backup, restore and quota. Example: addAdmin passes (false, true, true, true, true), which
	 * ends with full control set because all three base rights are true. An existing record is
	 * updated; otherwise a new one is created.
	 */
	protected void addUserHostPermissions(User user, Host host, boolean fullControl, boolean admin, boolean restore, boolean backup, boolean quota) throws ServerException {
		// Superusers get no record; their access is expected to come from isSuperUser checks, as
		// in getHostIds.
		if(user.isSuperUser()) {
			return;
		}

		if(fullControl) {
			admin = true;
			restore = true;
			backup = true;
			quota = true;
		}

		if(admin) {
			restore = true;
			backup = true;
		}

		fullControl = backup && restore && quota;
		admin = backup && restore;

		try {
			UserHostPermissions permission;
			try {
				permission = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(user.getUserID(), host.getHostID());
			}catch(OMNotFoundException e) {
				permission = new UserHostPermissions(user, host);
			}

			permission.setFullControl(fullControl);
			permission.setAdmin(admin);
			permission.setRestore(restore);
			permission.setBackup(backup);
			permission.setCanChangeQuota(quota);

			permission.save();
		}catch(OMException e) {
			throw new ServerException(messages[14] + user.getUsername() + messages[15] + host.getHostName() + messages[16] + getMessage(e), e);
		}
	}

	/**
	 * A missing permission record is silently ignored; only other lookup or delete errors reach
	 * the caller.
	 */
	protected void removeUserHostPermissions(User user, Host host) throws ServerException {
		try {
			UserHostPermissions permission = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(user.getUserID(), host.getHostID());
			PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDelete(permission);
		}catch(OMException e) {
			throw new ServerException(messages[23] + user.getUsername() + messages[24] + host.getHostName() + messages[16] + getMessage(e), e);
		}catch(OMNotFoundException e) {

		}
	}

	/**
	 * Returns the number of records that doDeleteAllByHost reports as removed.
	 */
	protected int removeAllUserHostPermissions(Host host) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDeleteAllByHost(host.getHostID());
		}catch(OMException e) {
			throw new ServerException(messages[33] + host.getHostName() + messages[16] + getMessage(e), e);
		}
	}

	protected void validateHostType(int hostType) throws ServerException {
		if(!Host.isHostTypeValid(hostType)) {
			throw new ServerException(messages[8]);
		}
	}

	/**
	 * A name that is empty after trimming is always rejected; a null name fails with a
	 * NullPointerException at trim. The duplicate check compares against other hosts' names and
	 * descriptions.
	 */
	protected void validateHostName(String hostName, boolean requireNameCheck) throws ServerException {
		if(hostName.trim().length() == 0) {
			throw new ServerException(messages[36]);
		}else if(requireNameCheck && isDuplicateHostName(hostName)) {
			throw new ServerException(messages[35]);
		}
	}

	protected void validateQuota(double quota) throws ServerException {
		// Negative values are rejected except exactly -1.0, so -0.5 fails while -1.0 and 0.0 pass.
		if((quota < 0.0D) && (quota != -1.0D)) {
			throw new ServerException(messages[2]);
		}
	}

	/**
	 * A name counts as a duplicate if it matches another host's hostname or another host's
	 * description. A lookup error becomes a ServerException rather than a false result.
	 */
	protected boolean isDuplicateHostName(String hostName) throws ServerException {
		boolean isDuplicate = false;
		try {
			findHostByHostName(hostName);
			isDuplicate = true;
		}catch(OMException e) {
			throw new ServerException(messages[37] + getMessage(e));
		}catch(OMNotFoundException e) {
			isDuplicate = false;
		}

		if(!isDuplicate) {
			try {
				findHostByDescription(hostName);
				isDuplicate = true;
			}catch(OMException e) {
				throw new ServerException(messages[37] + getMessage(e));
			}catch(OMNotFoundException e) {
				isDuplicate = false;
			}
		}


		return isDuplicate;
	}

	protected void validateDescription(String description) throws ServerException {
		if(isDuplicateDescription(description)) {
			throw new ServerException(messages[7]);
		}
	}

	/**
	 * This mirrors isDuplicateHostName in reverse: descriptions are checked first, then hostnames,
	 * so names and descriptions share one namespace.
	 */
	protected boolean isDuplicateDescription(String description) throws ServerException {
		boolean isdup = false;

		try {
			findHostByDescription(description);
			isdup = true;
		}catch(OMException e) {
			throw new ServerException(messages[3] + getMessage(e));
		}catch(OMNotFoundException e) {
			isdup = false;
		}

		if(!isdup) {
			try {
				findHostByHostName(description);
				isdup = true;
			}catch(OMException e) {
				throw new ServerException(messages[3] + getMessage(e));
			}catch(OMNotFoundException e) {
				isdup = false;
			}
		}

		return isdup;
	}

	/**
	 * When the host field is set, that host is excluded from the search, so a host never clashes
	 * with itself when edited.
	 */
	protected Host findHostByDescription(String description) throws OMException, OMNotFoundException {
		if(this.host != null) {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescriptionExcludeHost(description, host);
		}

		return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescription(description);
	}

	/**
	 * Uses the same exclusion rule as findHostByDescription, but for hostnames.
	 */
	protected Host findHostByHostName(String hostName) throws OMException, OMNotFoundException {
		if(this.host != null) {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostNameExcludeHost(hostName, host);
		}

		return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostName);
	}

	/**
	 * Reads the inherited host field, so it must run after that field has been set.
	 */
	protected void requireAdmin() throws ServerException {
		if(!user.canAdminHost(host)) {
			throw new ServerException("" + user.getUsername() + messages[31] + host.getHostName() + "");
		}
	}

	protected void requireCanAddHost() throws ServerException {
		if(!user.getCanAddHost()) {
			throw new ServerException("" + user.getUsername() + messages[32]);
		}
	}

	static {
		// Message table, stored encoded and decoded with a repeating five-value XOR key
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", ""
		};
		// Sized to 55 entries, one for each encoded string; the highest index read elsewhere is
		// 54.
		String[] decoded = new String[55];
		for(int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			// The guard stops the do-while from indexing into an empty array; an empty entry
			// decodes to an empty string.
			if (chars.length > 0) do {
				int key;
				// The key repeats every five characters: position 7 gives 7 % 5 = 2 and uses the
				// third value.
				switch(pos % 5) {
					case 0:
						key = 40;
						break;
					case 1:
						key = 124;
						break;
					case 2:
						key = 119;
						break;
					case 3:
						key = 71;
						break;
					default:
						key = 118;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}while(pos < chars.length);
			// Interning makes equal decoded texts share one String instance.
			decoded[index] = new String(chars).intern();
		}
		messages = decoded;
		// The logger is created here, so addHostWithDescription can log a failed cleanup-task
		// save.
		logger = Logger.getLogger(HostApi.class.getName());
	}
}
