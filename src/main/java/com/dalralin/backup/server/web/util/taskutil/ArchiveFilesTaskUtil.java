/*
 * Turns a web request into a configured archive-files task and fills the page's template context
 * with the choices and sample data that screen needs. validateTask reads and checks request
 * parameters into this object's fields and records field errors. On recalculation it also reloads
 * state and turns the checked file list into three archive path lists via the worker server.
 * getTask then builds the task from those fields, so validation has to run first.
 * initTemplateForTask fills the context with type lists, select boxes, example filename patterns
 * and encryption flags, while putTaskOptionsForTask writes a saved task's settings back into the
 * parameters.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.archive.ArchiveSelectBoxes;
import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.ArchiveFilesTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Uses set, incremental, partition, params, errors, data, host, user and context inherited from
 * CheckedFileListTaskUtil, and shares them across all the steps below.
 */
public class ArchiveFilesTaskUtil extends CheckedFileListTaskUtil {

	static {
		// Runs once at class load, before any instance exists; messageStrings gets thirty entries,
		// and the rest of the class addresses them by index.
		examplePattern1 = decode("");
		examplePattern2 = decode("");
		examplePattern3 = decode("");
		OPTIONS_TEMPLATE_NAME = decode("");
		messageStrings = new String[] {
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	// XOR-decodes a stored string
	private static String decode(String encoded) {
		// Works on the fresh array from toCharArray, so the argument string is left unchanged.
		char[] c = encoded.toCharArray();
		int i = 0;
		while (i < c.length) {
			char C = c[i];

			// The position modulo 5 selects one of five XOR keys, so the key sequence repeats
			// every five characters.
			switch (i % 5) {
			case 0:
				c[i] = (char) (C ^ 79);
				break;
			case 1:
				c[i] = (char) (C ^ 105);
				break;
			case 2:
				c[i] = (char) (C ^ 13);
				break;
			case 3:
				c[i] = (char) (C ^ 117);
				break;
			default:
				c[i] = (char) (C ^ 108);
			}

			i++;
		}
		// Interning makes equal decoded results share one pooled instance.
		return new String(c).intern();
	}

	public static final String OPTIONS_TEMPLATE_NAME;
	private static final String examplePattern1;
	private static final String examplePattern2;
	private static final String examplePattern3;

	/**
	 * Created lazily by getTask and reused on later calls; setTask can replace it with a saved
	 * task.
	 */
	protected ArchiveFilesTask task;
	protected String localFSPath;
	/**
	 * These flags are null until validateUseLatestRecoveryPoint, validateUseRecoveryPointDate and
	 * validatePassphrase assign them.
	 */
	protected Boolean isEncrypted;
	protected Boolean useLatestRecoveryPoint;
	protected Boolean useRecoveryPointDate;
	protected String passphrase;
	protected FileArchiveType archiveType;
	protected DestinationType destinationType;

	/**
	 * Filled only by convertCheckedFileList from the worker server's CheckedFileListPaths result.
	 */
	protected List archiveFullDirs;
	protected List archiveSomeDirs;
	protected List archiveFiles;

	/**
	 * Maps each option's param name to its validated value; validation builds a new map each time,
	 * so stale values from another type do not carry over.
	 */
	protected java.util.Map archiveInputOptions;
	protected java.util.Map destinationInputOptions;

	protected ArchiveFilesTaskUtil(String parentPath, User loggedInUser, Host theHost, BackupScreenContext rd, BackupRequest r) {
		super(parentPath, loggedInUser, theHost, rd, r);
	}

	protected ArchiveFilesTask newTask() {
		return new ArchiveFilesTask();
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		// Only the first call loads state, builds the task and sets its file lists and recovery
		// point; later calls keep those and only refresh the option fields below.
		if (task == null) {
			loadStateIDs();
			loadStateDirs();
			loadCheckedFileList();
			loadSet();
			task = new ArchiveFilesTask();

			task.setArchiveFiles(archiveFiles);
			task.setArchiveFullDirs(archiveFullDirs);
			task.setArchiveSomeDirs(archiveSomeDirs);

			// When the latest recovery point is requested, no fixed disk safe or recovery point is
			// stored on the task.
			if (!useLatestRecoveryPoint) {
				task.setDiskSafe(set);
				task.setRecoveryPoint(incremental);
			}
		}
		task.setEncrypted(isEncrypted);
		task.setUseLatestRecoveryPoint(useLatestRecoveryPoint);
		task.setUseRecoveryPointDate(useRecoveryPointDate);
		task.setArchiveType(archiveType);
		task.setArchiveOptions(archiveInputOptions);
		task.setDestinationType(destinationType);
		task.setDestinationOptions(destinationInputOptions);
		// The passphrase is copied only for an encrypted set; otherwise the task keeps whatever
		// passphrase it already had.
		if (isEncrypted) {
			task.setPassphrase(passphrase);
		}

		return task;
	}

	@Override
	public String getTaskOptionTemplateName() {
		return OPTIONS_TEMPLATE_NAME;
	}

	@Override
	public void initTemplateForTask() throws WebException {
		putArchiveTypes();
		putArchiveTypeSelectBox();
		putDestinationTypes();
		putDestinationTypeSelectBox();
		putExamplePatterns();

		// A value of -1 means the recovery point parameter is absent, and then no encryption flags
		// go into the context.
		long recoveryPointID = params.getLong(
				messageStrings[0], -1L);
		if (recoveryPointID != -1L) {
			putEncryption(recoveryPointID);
		}
	}

	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		// Writes a saved task's settings back into params so the form shows them; the two enum
		// types are stored as their ordinals.
		ArchiveFilesTask t = (ArchiveFilesTask) task;
		params.setString(messageStrings[7],
				messageStrings[9]);

		params.setString(messageStrings[10],
				"" + t.getEncrypted());
		params.setInt(messageStrings[4],
				t.getArchiveType().ordinal());
		params.setInt(messageStrings[12],
				t.getDestinationType().ordinal());
		params.setObject(messageStrings[11],
				t.getUseLatestRecoveryPoint());
		params.setObject(
				messageStrings[8], t.getUseRecoveryPointDate());
		// Each input option of the task's archive type, and below of its destination type, is
		// looked up in the task's stored map by its param name.
		for (Iterator i = t.getArchiveType().getInputOptions().iterator(); i.hasNext();) {
			UIOption output = (UIOption) i.next();
			putUIOptionValue(output, t.getArchiveOptions());
		}

		for (Iterator i = t.getDestinationType().getInputOptions().iterator(); i.hasNext();) {
			UIOption output = (UIOption) i.next();
			putUIOptionValue(output, t.getDestinationOptions());
		}

		// getSet reads this field, so it has to be copied from the task before that call.
		useLatestRecoveryPoint = t.getUseLatestRecoveryPoint();
		getSet();

		long recoveryPointID;
		// A task with no disk safe falls back to the host's active set ID for the encryption
		// check; both lookup failures become a WebException that names the host.
		if (t.getDiskSafe() == null) {
			try {
				recoveryPointID = host.getActiveSet().getSetID();
			} catch (OMException e) {
				throw new WebException(messageStrings[6]
						+ host.getHostName() + "", e);
			} catch (OMNotFoundException e) {
				throw new WebException(messageStrings[6]
						+ host.getHostName() + "", e);
			}
		} else {
			recoveryPointID = t.getDiskSafe().getSetID();
		}
		putEncryption(recoveryPointID);

	}

	/**
	 * Integer-based options are set as an Integer; every other option is set as the string form of
	 * its stored value.
	 */
	protected void putUIOptionValue(UIOption option, java.util.Map valueMap) {
		if (option instanceof IntegerUIInputOption || option instanceof IntegerUISelectOption) {
			params.setInteger(option.getParamName(), ((Integer) valueMap.get(option.getParamName())));
		} else {
			params.setString(option.getParamName(), valueMap.get(option.getParamName()).toString());
		}
	}

	@Override
	public void validateTask(boolean recalculate) throws WebException, WebDisplayErrorException {
		// Both recovery point flags are read first because the branch below depends on
		// useLatestRecoveryPoint.
		validateUseLatestRecoveryPoint();
		validateUseRecoveryPointDate();

		// Partition, incremental and set are checked when recalculating or when a specific
		// recovery point is chosen; otherwise the context volume is simply the host's active set.
		if (recalculate || !useLatestRecoveryPoint) {
			validatePartitionDevicePath(false);
			validateIncremental(false);
			validateSet(false);
		} else {
			context.setVolumeId(host.getActiveSetID());
		}

		validateArchiveType();
		validateArchiveOptions();

		validateDestinationType();
		validateDestinationOptions();
		// Errors in the type or option fields stop validation here, before the set is loaded for
		// the passphrase check.
		if (!errors.isEmpty()) {
			throw new WebDisplayErrorException(messageStrings[20]);
		}
		try {
			loadSet();
			validatePassphrase();
		} catch (WebException e) {
		}

		// Only a recalculation reloads state and converts the checked list into the three archive
		// lists, and any ServerException is wrapped in a WebException.
		if (recalculate) {
			validateCheckedFileList();
			validateStateLists();
			try {
				loadSet();
				loadPartition();
				loadIncremental();
				loadStateIDs();
				loadStateDirs();
				loadCheckedFileList();
				convertCheckedFileList();
			} catch (ServerException e) {
				throw new WebException(e);
			}
		}
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
		// When the archiving module is disabled, one error is added and the method returns, so the
		// user check is skipped.
		if (!host.isArchivingModuleEnabled()) {
			errors.addError(messageStrings[1],
					messageStrings[2]);
			return;
		}

		if (user.isCPUser()) {
			errors.addError(messageStrings[1],
					messageStrings[3]);
		}
	}

	@Override
	public void setTask(Task task) {
		// Class.cast throws ClassCastException for a non-null task of another type and lets null
		// pass through.
		this.task = (ArchiveFilesTask) ArchiveFilesTask.class.cast(task);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return ArchiveFilesTask.REQUIRED_PERMISSIONS;
	}

	@Override
	protected boolean isDefaultSave() {
		return true;
	}

	/**
	 * With the latest recovery point, the host's active set is used, and a missing active set
	 * returns quietly with set unchanged. Otherwise the set ID comes from params and is fetched by
	 * primary key, and a missing set becomes a field error rather than an exception. In both cases
	 * the found ID goes into the context under the same key as the set ID parameter.
	 */
	protected void getSet() throws WebException {
		if (useLatestRecoveryPoint) {
			try {
				set = host.getActiveSet();
				data.getContext().put(
						messageStrings[0], set.getSetID());
				return;
			} catch (OMException e) {
				throw new WebException(messageStrings[6]
						+ host.getHostName() + "");
			} catch (OMNotFoundException e) {
				return;
			}
		}

		setID = params.getLong(messageStrings[0]);
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
			data.getContext().put(
					messageStrings[0], setID);
		} catch (OMException e) {
			throw new WebException(messageStrings[6]
					+ host.getHostName() + "");
		} catch (OMNotFoundException e) {
			errors.addError(messageStrings[27],
					messageStrings[28]);
		}
	}

	protected void putArchiveTypeSelectBox() {
		SelectBox sb = ArchiveSelectBoxes.getFileArchiveSelectBox();
		data.getContext().put(sb.getName(), sb);
	}

	protected void putDestinationTypeSelectBox() {
		SelectBox sb = ArchiveSelectBoxes.getDestinationSelectBox(user);
		data.getContext().put(sb.getName(), sb);
	}

	protected void putArchiveTypes() {
		data.getContext().put(messageStrings[16],
				FileArchiveType.values());
	}

	protected void putDestinationTypes() {
		// Keeps enum order and applies the same super-user rule that validateDestinationType
		// enforces.
		List destinTypes = new ArrayList();
		DestinationType[] all = DestinationType.values();
		DestinationType[] arr = all;
		int len = arr.length;
		for (int i = 0; i < len; ++i) {
			DestinationType t = arr[i];
			// only super users may archive to a local destination
			if (t == DestinationType.LOCAL && !user.isSuperUser()) {
				continue;
			}
			destinTypes.add(t);
		}

		data.getContext().put(
				messageStrings[13],
				destinTypes.toArray());
	}

	protected void putExamplePatterns() {
		// All three samples use one captured time, so the formatted examples agree with each
		// other; each pattern goes into the context both raw and formatted.
		Date now = Calendar.getInstance().getTime();
		data.getContext().put(messageStrings[24],
				examplePattern1);
		data.getContext().put(messageStrings[26],
				FilenameTemplateUtil.format(examplePattern1, now));
		data.getContext().put(messageStrings[25],
				examplePattern2);
		data.getContext().put(messageStrings[23],
				FilenameTemplateUtil.format(examplePattern2, now));
		data.getContext().put(messageStrings[21],
				examplePattern3);
		data.getContext().put(messageStrings[22],
				FilenameTemplateUtil.format(examplePattern3, now));
	}

	protected void validateUseLatestRecoveryPoint() throws WebException {
		useLatestRecoveryPoint = params.getBoolean(messageStrings[11]);
	}

	protected void validateUseRecoveryPointDate() throws WebException {
		useRecoveryPointDate = params.getBoolean(messageStrings[8]);
	}

	protected void validateArchiveType() throws WebException {
		// On a ServerException, archiveType keeps its earlier value, which is null on first use,
		// so validateArchiveOptions then checks no options.
		Integer archiveTypeInt = params.getInteger(messageStrings[4]);
		try {
			archiveType = ArchiveSelectBoxes
					.toFileArchiveType(archiveTypeInt);
		} catch (ServerException e) {
			errors.addError(messageStrings[4],
					messageStrings[5]);
		}
	}

	protected void validateArchiveOptions() {
		archiveInputOptions = new HashMap();
		if (archiveType != null)
			validateInputOptions(archiveType.getInputOptions(), archiveInputOptions);
	}

	protected void validateDestinationOptions() {
		destinationInputOptions = new HashMap();
		if (destinationType != null)
			validateInputOptions(destinationType.getInputOptions(), destinationInputOptions);
	}

	/**
	 * Each option validates its raw string parameter, which is null when absent. Valid values are
	 * stored under the param name, and failures become field errors, so every option is checked in
	 * a single pass.
	 */
	protected void validateInputOptions(java.util.List uiOptionList, java.util.Map outputValueHashMap) {
		for (Iterator i = uiOptionList.iterator(); i.hasNext();) {
			UIOption option = (UIOption) i.next();
			try {
				Object val = option.validate(params.getString(option.getParamName(), null));
				outputValueHashMap.put(option.getParamName(), val);
			} catch (UIInputValidationException e) {
				errors.addError(((UIOption) (option)).getParamName(), e.getLocalizedMessage());
			}
		}

	}

	protected void validateDestinationType() throws WebException {
		Integer destinationTypeInt = params.getInteger(messageStrings[12]);
		// An unknown destination value and a LOCAL choice by a non-super user both produce the
		// same field error.
		try {
			destinationType = ArchiveSelectBoxes
					.toDestinationType(destinationTypeInt);
			// only super users may archive to a local destination
			if (destinationType == DestinationType.LOCAL && !user.isSuperUser()) {
				errors.addError(messageStrings[12],
						messageStrings[29]);
			}
		} catch (ServerException e) {
			errors.addError(messageStrings[12],
					messageStrings[29]);
		}
	}

	protected void validatePassphrase() {
		// Encryption follows the loaded set, not the request; a blank passphrase is an error, for
		// example "  " trims to length 0.
		if (set.isUsingEncryption()) {
			isEncrypted = true;
			passphrase = params.getString(
					messageStrings[18], null);
			if (passphrase == null || passphrase.trim().length() < 1) {
				errors.addError(messageStrings[18], messageStrings[17]);
			}
		} else {
			isEncrypted = false;
		}
	}

	protected void convertCheckedFileList() throws ServerException {
		// Passes the current set, partition, incremental and passphrase together with the checked
		// list, so validateTask loads all of them before this call.
		CheckedFileListPaths paths = getWorkerServerClient().getCheckedFileListPaths(host, set, partition, incremental, passphrase, checkedFileList);

		archiveFullDirs = paths.getArchiveFullDirs();
		archiveSomeDirs = paths.getArchiveSomeDirs();
		archiveFiles = paths.getArchiveFiles();
	}

	/**
	 * When the set uses encryption, the same value goes into two context keys. A set that is not
	 * found adds nothing, while other lookup failures raise a WebException naming the host.
	 */
	private void putEncryption(long recoveryPointID) throws WebException {

		try {
			if (PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(recoveryPointID, host).isUsingEncryption()) {
				data.getContext().put(messageStrings[14],
						messageStrings[9]);
				data.getContext().put(messageStrings[15],
						messageStrings[9]);
			}
		} catch (OMException e) {
			throw new WebException(messageStrings[6]
					+ host.getHostName() + "");
		} catch (OMNotFoundException e) {
		}
	}

	/**
	 * Assigned in the static block above and indexed from 0 to 29.
	 */
	private static final String[] messageStrings;
}
