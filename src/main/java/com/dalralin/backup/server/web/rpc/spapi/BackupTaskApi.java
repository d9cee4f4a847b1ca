/*
 * Exposes remote calls that create, edit, list and start backup tasks for one host. The create and
 * edit calls follow a fixed order. First, loadHost or loadScheduledTask fills the inherited host
 * or scheduledTask state. Next, requireBackupPermissions checks that state against the inherited
 * user, and the host-readiness and frequency checks follow. Then a BackupTask is built from the
 * device and volume selection and paired with a Recurrence in a ScheduledTask. The call stores it
 * and returns its ID as a string. Error messages and the task type come from STRINGS, which is
 * filled once in the static initializer.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import edu.columbia.cpl.Recurrence;

import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class BackupTaskApi extends BaseScheduledTaskApi {
	public static String HANDLER_NAME;
	private static String[] SUPPORTED_TASK_TYPES;
	private static final String[] STRINGS;

	static {
		String[] strings = new String[9];
		strings[0] = decode(prepareChars(""));
		strings[1] = decode(prepareChars(""));
		strings[2] = decode(prepareChars(""));
		strings[3] = decode(prepareChars(""));
		strings[4] = decode(prepareChars(""));
		strings[5] = decode(prepareChars(""));
		strings[6] = decode(prepareChars(""));
		strings[7] = decode(prepareChars(""));
		strings[8] = decode(prepareChars(""));
		STRINGS = strings;
		HANDLER_NAME = decode(prepareChars(""));
		// This reads STRINGS[0], so STRINGS must already be assigned above; that entry is the one
		// task type this handler accepts.
		SUPPORTED_TASK_TYPES = new String[] { STRINGS[0] };
	}

	public BackupTaskApi() {
		// The base class receives the accepted task types, so it handles only tasks of that type.
		super(SUPPORTED_TASK_TYPES);
	}

	@Override
	protected String getHandlerName() {
		return HANDLER_NAME;
	}

	/**
	 * This throws unless the host has finished initialising and, if its active set uses
	 * encryption, encryption setup has finished. A missing active set gets its own message, and
	 * any other OMException is wrapped with its cause kept.
	 */
	protected void isTaskPossible() throws ServerException {
		if(!host.isHostInitDone()){
			throw new ServerException(STRINGS[6]);
		}
		
		try {
			if (host.getActiveSet().isUsingEncryption()) {
				if (!host.getActiveSet().isEncryptInitDoneFinished()) {
					throw new ServerException(
							STRINGS[5]);
				}
			}
		} catch (OMNotFoundException e) {
			throw new ServerException(STRINGS[3]);

		} catch (OMException e) {
			String msg = STRINGS[4];
			throw new ServerException(msg, e);

		}
	}

	/**
	 * Unlike scheduleBackupTask, the frequency check gets the fixed value 1, and only the interval
	 * shapes the recurrence.
	 */
	public String scheduleMinutelyBackupTask(boolean enabled,
			String scheduledTaskName, String agent, int maxIncrementals,
			boolean runVerify, boolean runDefrag,
			boolean backupAllDevices, Object[] devices, Object[] volumes,
			int interval) throws ServerException {
		loadHost(agent);
		requireBackupPermissions();
		isTaskPossible();
		checkFrequency(STRINGS[0], 1);
		BackupTask task = createBackupTask(maxIncrementals, runVerify,
				runDefrag, backupAllDevices, devices, volumes);
		Recurrence recurrence = ApiRecurrenceUtil
				.createMinutelyRecurrence(interval);
		scheduledTask = new ScheduledTask(scheduledTaskName, host, task,
				recurrence, enabled);
		storeScheduledTask(scheduledTask);
		return scheduledTask.getScheduledTaskID().toString();
	}

	public String scheduleBackupTask(boolean enabled,
			String scheduledTaskName, String agent, int maxIncrementals,
			boolean runVerify, boolean runDefrag,
			boolean backupAllDevices, Object[] devices, Object[] volumes,
			int frequency, int interval, Object[] weekdays,
			Object[] monthdays) throws ServerException {

		loadHost(agent);
		requireBackupPermissions();
		isTaskPossible();
		checkFrequency(STRINGS[0], frequency);
		BackupTask task = createBackupTask(maxIncrementals, runVerify,
				runDefrag, backupAllDevices, devices, volumes);
		Recurrence recurrence = createRecurrence(frequency, interval,
				weekdays, monthdays);
		scheduledTask = new ScheduledTask(scheduledTaskName, host, task,
				recurrence, enabled);
		storeScheduledTask(scheduledTask);
		return scheduledTask.getScheduledTaskID().toString();
	}

	public String editBackupTask(String schedulerTaskId, boolean enabled,
			String scheduledTaskName, int maxIncrementals, boolean runVerify,
			boolean runDefrag, boolean backupAllDevices, Object[] devices,
			Object[] volumes, int frequency, int interval, Object[] weekdays,
			Object[] monthdays) throws ServerException {
		// Editing skips isTaskPossible. It updates the loaded ScheduledTask in place and stores
		// it, so the returned ID is the existing one.
		loadScheduledTask(schedulerTaskId);
		requireBackupPermissions();
		checkFrequency(STRINGS[0], frequency);
		BackupTask task = createBackupTask(maxIncrementals, runVerify,
				runDefrag, backupAllDevices, devices, volumes);
		Recurrence recurrence = createRecurrence(frequency, interval,
				weekdays, monthdays);
		scheduledTask.setScheduledTaskName(scheduledTaskName);
		scheduledTask.setTask(task);
		scheduledTask.setRecurrence(recurrence);
		scheduledTask.setEnabled(enabled);
		storeScheduledTask(scheduledTask);

		return scheduledTask.getScheduledTaskID().toString();
	}

	public Object[] getScheduledTaskIdsByHost(String agent)
			throws ServerException {
		loadHost(agent);
		requireBackupPermissions();
		try {

			// Offset 0 and a limit of Integer.MAX_VALUE fetch every task of this type for the host
			// in one call.
			Records tasks = PeerClientFactory.getPeerClientFactory()
					.getScheduledTaskPeerClient()
					.doGetAllHostTaskType(host, STRINGS[0],
							0, Integer.MAX_VALUE);
			String[] ids = new String[tasks.size()];
			for (int i = 0; i < tasks.size(); i++) {
				ids[i] = ((ScheduledTask) tasks.get(i)).getScheduledTaskID()
						.toString();
			}
			return ids;

		} catch (OMNotFoundException e) {
			// A host with no such tasks yields an empty array rather than an error.
			return new String[0];

		} catch (OMException e) {
			String msg = STRINGS[2];
			throw new OMException(msg, e);

		}
	}

	/**
	 * A null passphrase is forwarded to the base runNow, which starts the stored task immediately
	 * and returns a double.
	 */
	public double runNow(String taskId) throws ServerException {
		return runNow(taskId, null);
	}

	public double runNowWithPassphrase(String taskId, String passphrase)
			throws ServerException {
		return runNow(taskId, passphrase);
	}

	protected BackupTask createBackupTask(int maxIncrementals,
			boolean runVerify, boolean runDefrag,
			boolean backupAllDevices, Object[] devices, Object[] volumes)
			throws ServerException {
		// A selection is required only when not backing up all devices. For example, empty devices
		// with volumes [v1] passes, while both empty throws STRINGS[1]. With backupAllDevices
		// true, both lists may be empty.
		if (!backupAllDevices) {
			if (ArrayUtils.isEmpty(devices) && ArrayUtils.isEmpty(volumes)) {
				throw new ServerException(
						STRINGS[1]);
			}
		}

		Vector selectedDevices = new Vector();
		CollectionUtils.addAll(selectedDevices, devices);
		Vector selectedVolumes = new Vector();
		CollectionUtils.addAll(selectedVolumes, volumes);

		BackupTask task = new BackupTask(selectedDevices, selectedVolumes);
		task.setBackupAllActiveDevices(backupAllDevices);
		task.setMaxIncrementals(maxIncrementals);
		task.setRunVerify(runVerify);
		task.setRunDefrag(runDefrag);

		return task;
	}

	protected void requireBackupPermissions() throws ServerException {
		// Host must be loaded first, because the permission check and the error text both read it.
		if (host == null) {
			throw new ServerException(STRINGS[8]);
		}

		boolean b = user.canBackupHost(host);
		if (!b) {
			// The denial message joins the username, STRINGS[7] and the host name.
			String msg = "" + user.getUsername()
					+ STRINGS[7]
					+ host.getHostName() + "";
			throw new ServerException(msg);
		}
	}

	// First step of the string decoding: a single-character string gets its character flipped.
	private static char[] prepareChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			// A single character is XORed here and again by decode, so it ends up XORed with 0x28
			// and with 3.
			chars[0] ^= 0x28;
		}
		return chars;
	}

	// Second step of the string decoding: XOR every character with a repeating five-value key.
	private static String decode(char[] chars) {
		int i = 0;
		// The guarded do-while returns an empty array's string without touching any index.
		if (chars.length > 0) do {
			int key;
			// The key repeats every five positions; for example, indices 0 and 5 both use 3, and
			// index 6 uses 65.
			switch (i % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 65;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 23;
					break;
				default:
					key = 40;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		// intern makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}
}
