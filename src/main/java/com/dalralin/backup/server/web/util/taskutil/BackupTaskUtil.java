/*
 * Converts backup form parameters into a BackupTask and converts a task back into parameters.
 * validateTask reads flags, the passphrase, the device selection and the incremental limit from
 * params into fields, and records problems in errors. getTask then turns the chosen Partition and
 * Disk objects into device-path vectors through loadDevices and copies the fields onto a new task
 * or onto one given to setTask. putTaskOptionsForTask works the other way, writing a task's
 * settings into params. getTask reads only the fields that validateTask fills, so validation has
 * to come first.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.web.WebException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BackupTaskUtil extends TaskUtil {
	private static Logger logger = Logger.getLogger(BackupTaskUtil.class.getName());
	
	// Devices
	protected Collection partitions = null;
	
	/**
	 * Filled by setTask or created lazily by getTask; once present, getTask updates it in place
	 * instead of building a new one.
	 */
	protected BackupTask task = null;
	/**
	 * When true, validateDevices skips the partition and disk selection and its "nothing selected"
	 * check.
	 */
	protected boolean backupAllActiveDevices = false;
	/**
	 * Filled by loadDevices; these vectors are empty rather than null when nothing was chosen.
	 */
	protected Vector partitionDevicePaths = null;
	protected Vector diskDevicePaths = null;
	/**
	 * Disk objects resolved by validateDisks; null when no disk keys were submitted.
	 */
	protected Vector disks = null;
	protected boolean generateFileList = false;
	protected boolean runVerify = false;
	protected boolean runDefrag = false;
	
	/**
	 * Read only when a file list is generated and the active set uses encryption.
	 */
	protected String passphrase = null;
	
	/**
	 * Holds -1 when no limit applies. Otherwise it holds the submitted count, with 0 raised to 1:
	 * input 0 gives 1 and input 5 gives 5.
	 */
	protected int maxIncrementals = -1;
	protected boolean useMaxIncrementals = false;
	
	/**
	 * Parameter names, error texts, log prefixes and the template name, decoded once when the
	 * class loads.
	 */
	private static final String[] STRINGS;
	
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		// Each string is stored XOR-masked with a repeating five-value mask
		for(int index=0;index<encoded.length;index++) {
			// The mask is chosen by each character's position in its own string. For example,
			// position 7 gives 7 % 5 = 2, so that character is masked with 48.
			char[] chars = encoded[index].toCharArray();
			for(int position=0;position<chars.length;position++) {
				int mask;
				switch(position % 5) {
					case 0:
						mask = 120;
						break;
					case 1:
						mask = 69;
						break;
					case 2:
						mask = 48;
						break;
					case 3:
						mask = 115;
						break;
					default:
						mask = 61;
						break;
				}
				chars[position] = (char)(chars[position] ^ mask);
			}
			// Interning makes equal decoded strings share one instance.
			STRINGS[index] = new String(chars).intern();
		}
	}
	
	protected BackupTaskUtil(String username, User user, Host host, BackupScreenContext data, BackupRequest params) {
		super(username, user, host, data, params);
	}
	
	@Override
	public void validateTask(boolean change) throws WebException {
		validateGenerateFileList();
		validatePassphrase();
		validateDevices();
		validateMaxIncrementals();
		validateRunVerify();
		validateRunDefrag();
	}
	
	protected void validateMaxIncrementals() {
		useMaxIncrementals = params.getBoolean(STRINGS[10]);
		if(useMaxIncrementals) {
			// The -1 fallback means the negative check below also records an error when no usable
			// count is supplied.
			maxIncrementals = params.getInt(STRINGS[15], -1);
			
			if(maxIncrementals < 0) {
				errors.addError(STRINGS[15], STRINGS[35]);
			}
			
			// A limit of zero is accepted and treated as one.
			if(maxIncrementals == 0) {
				maxIncrementals = 1;
			}
			
		} else {
			maxIncrementals = -1;
		}
	}
	
	protected void validateGenerateFileList() throws WebException {
		generateFileList=params.getBoolean(STRINGS[12]);
		
		if(logger.isDebugEnabled()) 
			logger.debug(STRINGS[23] + generateFileList);
	}
	
	
	protected void validateRunVerify() throws WebException {
		runVerify=params.getBoolean(STRINGS[17]);
		if(logger.isDebugEnabled()) 
			logger.debug(STRINGS[27] + runVerify);
	}

	protected void validateRunDefrag() {
		runDefrag=params.getBoolean(STRINGS[18]);
		if(logger.isDebugEnabled())
			logger.debug(STRINGS[36] + runDefrag);

	}
	
	protected void validatePassphrase() throws WebException {
		if(!this.generateFileList) {
			// No need to check passphrase if we are not generating a filelist
			return;	
		}
		
		// validateSet may record an error and leave set null, which ends the check here.
		validateSet();
		if(set==null) {
			return;
		}
		
		// A passphrase is demanded only for encrypted sets; blank or whitespace-only input records
		// an error, and the trimmed text is not stored.
		if(set.isUsingEncryption()) {
			passphrase = params.getString(STRINGS[0], null);
			if(passphrase==null || passphrase.trim().length() < 1) {
				errors.addError(STRINGS[0], STRINGS[1]);
			}
		}
	}

	protected void validateSet() throws WebException {
		// Without an active set an error is recorded, and the method returns unless controlFlag is
		// set, in which case the lookup is still attempted.
		if(!host.hasActiveSet()) {
			errors.addError(STRINGS[19], STRINGS[21]); 
			
			if(!controlFlag) {
				return;
			}
		}

		try {
			set = host.getActiveSet();
		} catch (OMNotFoundException e) {
			errors.addError(STRINGS[19], STRINGS[20]); 
		} catch (OMException e) {
			throw new WebException(STRINGS[22],e);
		}
	}
	
	protected void validateDevices() throws WebException {
		this.backupAllActiveDevices = params.getBoolean(STRINGS[13]);
		
		if(!this.backupAllActiveDevices) {
			validatePartitions();
			validateDisks();			
			// Unless every active device is backed up, at least one partition or disk must have
			// resolved.
			if((partitions==null || partitions.isEmpty()) && (disks==null || disks.isEmpty())) {
				errors.addError(STRINGS[29], STRINGS[28]);
			}
		}
	}
	
	
	protected void validatePartitions() throws WebException {
		String values[] = params.getStrings(STRINGS[11]);
		// An empty array is treated like an absent one, which leaves partitions null.
		if(values==null || values.length==0) {
			values=null;
		}
		if(values==null)
			return;
		partitions = new Vector();
		StringBuffer notExists = new StringBuffer();
		for(int i=0;i<values.length;i++) {
			try {
				// Each key is looked up for this host. Unknown keys are gathered into a single
				// error, joined by STRINGS[26]: with keys a, b and c where b and c are unknown,
				// the message lists b and c together. Any other OMException aborts the whole
				// validation.
				Partition peer = (Partition)PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(values[i],host);
				partitions.add(peer);
			} catch (OMException e) {
				throw new WebException(STRINGS[30],e);
			} catch (OMNotFoundException e) {
				if(notExists.length()!=0) {
					notExists.append(STRINGS[26]);
				}
				notExists.append(values[i]);
			}	
			// When controlFlag is set, only the first key is processed.
			if(controlFlag) break;
		}
		if(notExists.length()!=0) {
			errors.addError(STRINGS[11], STRINGS[24] + notExists.toString());
		}
	}
	protected void validateDisks() throws WebException {
		// Same resolution as validatePartitions, using the disk peer client and reporting under
		// STRINGS[16].
		String values[] = params.getStrings(STRINGS[16]);
		if(values==null || values.length==0) {
			values=null;
		}
		
		if(values==null){
			return;
		}
		
		this.disks = new Vector();
		StringBuffer notExists = new StringBuffer();
		for(int i=0;i<values.length;i++) {
			try {
				Disk peer = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(values[i],this.host);
				this.disks.add(peer);
			} catch (OMException e) {
				throw new WebException(STRINGS[25],e);
			} catch (OMNotFoundException e) {
				if(notExists.length()!=0) {
					notExists.append(STRINGS[26]);
				}
				notExists.append(values[i]);
			}	
			if(controlFlag) break;
		}
		
		if(notExists.length()!=0) {
			errors.addError(STRINGS[16], STRINGS[24] + notExists.toString());
		}
	}
	
	@Override
	public Task getTask() throws WebException {
		// Paths are rebuilt on each call, so they reflect the current partitions and disks.
		loadDevices();
		if(task==null) {
			// A new task receives the paths through its constructor, while an existing task
			// receives them through setters.
			task = new BackupTask(diskDevicePaths, partitionDevicePaths);
			if(controlFlag) {
				task.setDiskDevicePaths(diskDevicePaths);
				task.setPartitionDevicePaths(partitionDevicePaths);
			}	
		} else {
			task.setDiskDevicePaths(diskDevicePaths);
			task.setPartitionDevicePaths(partitionDevicePaths);
		}
		// These options overwrite whatever the task held before.
		task.setGenerateFileList(generateFileList);

		task.setMaxIncrementals(maxIncrementals);
		task.setRunVerify(runVerify);
		task.setRunDefrag(runDefrag);
		task.setBackupAllActiveDevices(backupAllActiveDevices);
		return task;
	}
	
	protected void loadDevices() throws WebException {
		
		// Partition Devices
		if(partitions!=null) {
			// Each call builds fresh vectors, in the iteration order of the resolved collections,
			// which is the submission order.
			partitionDevicePaths = new Vector(partitions.size());	
			int i = 0;
			for(Iterator it=partitions.iterator();it.hasNext();i++) {
				Partition p = (Partition)it.next();
				// Adding at index i, counted from 0, appends in order.
				partitionDevicePaths.add(i,p.getDevicePath());
				if(controlFlag) break;
			}
		} else {
			partitionDevicePaths = new Vector();
		}
		
		// Disk Devices
		if(disks!=null) {
			diskDevicePaths = new Vector(disks.size());	
			int i = 0;
			for(Iterator it=disks.iterator();it.hasNext();i++) {
				Disk p = (Disk)it.next();
				diskDevicePaths.add(i,p.getDevicePath());
				if(controlFlag) break;
			}
		} else {
			diskDevicePaths = new Vector();
		}
	}
	
	
	@Override
	public void putTaskOptionsForTask( Task task ) {
		// The task must be a BackupTask, or the cast throws ClassCastException.
		BackupTask backupTask = (BackupTask)task;
		params.setString(STRINGS[13], Boolean.toString(backupTask.isBackupAllActiveDevices()));
		
		
		Collection c = backupTask.getPartitionDevicePaths();
		String[] partitionArray = new String[c.size()];
		int i = 0;
		for(Iterator it = c.iterator();it.hasNext();i++) {
			String devicePath = (String)it.next();
			partitionArray[i] = devicePath;
			if(controlFlag) break;
		}
		params.setStrings(STRINGS[11], partitionArray);
		
		c = backupTask.getDiskDevicePaths();
		String[] diskArray = new String[c.size()];
		i = 0;
		for(Iterator it = c.iterator();it.hasNext();i++) {
			String devicePath = (String)it.next();
			diskArray[i] = devicePath;
			if(controlFlag) break;
		}
		params.setStrings(STRINGS[16], diskArray);
		
		
		
		
		// Booleans become "true" or "false" strings through concatenation.
		params.setString(STRINGS[12], ""+backupTask.isGenerateFileList());
		params.setString(STRINGS[17], ""+backupTask.isRunVerify());
		params.setString(STRINGS[18], "" + backupTask.isRunDefrag());
		
		// A limited task writes the flag value STRINGS[4] and its count. An unlimited task writes
		// STRINGS[14] and an empty count.
		if(!backupTask.isUnlimitedIncrementals()) {
			params.setString(STRINGS[10], STRINGS[4]);
			params.setString( STRINGS[15], ""+backupTask.getMaxIncrementals() );
		} else {
			params.setString(STRINGS[10], STRINGS[14]);
			params.setString( STRINGS[15], "" );
		}
	}

	@Override
	public String getTaskOptionTemplateName() {
		return STRINGS[31];
	}

	@Override
	public void initTemplateForTask() throws WebException {
		try {
			// The context entry is added only for an encrypted active set; a missing set records
			// an error instead of throwing.
			if( host.getActiveSet().isUsingEncryption()) {
				data.getContext().put(STRINGS[2], STRINGS[4]);
			}
		} catch(OMException e) {
			throw new WebException(STRINGS[7] + host.getHostName() + "");
		} catch (OMNotFoundException e) {
			errors.addError(STRINGS[3], STRINGS[9]);
		}
		
		// This local shadows the disks field; if the lookup reports not found, an empty vector is
		// still placed in the context.
		Vector disks = new Vector();
		try {
			PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(this.host, 0, 1);
		
			disks = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(this.host, 0, Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new WebException(STRINGS[6] + host.getHostName() + "");
		} catch (OMNotFoundException e) {
			errors.addError(STRINGS[8], STRINGS[5]);	
		}
		
		data.getContext().put(STRINGS[8],disks);
	}
	
	@Override
	public void validateTaskIsPossible() throws WebException {
		
		// The checks are independent, so both errors can be recorded together.
		if(!host.isHostInitDone()) {
			errors.addError(STRINGS[3], STRINGS[32]);
		}
		try {
			// An encrypted set must have finished its encryption initialisation before a backup is
			// possible.
			if(host.getActiveSet().isUsingEncryption() && !host.getActiveSet().isEncryptInitDoneFinished()) {
				errors.addError(STRINGS[3], STRINGS[33]);
			}
		} catch(OMException e) {
			throw new WebException(STRINGS[34],e);
		} catch (OMNotFoundException e) {
			errors.addError(STRINGS[3], STRINGS[9]);
		}
	}
	
		
		
	@Override
	protected int[] getRequiredPermissions() {
		return BackupTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void putDefaultTaskOptions() throws WebException {
		// Defaults set only the backup-all and defrag parameters; the remaining options are left
		// as they are.
		this.params.setString(STRINGS[13], STRINGS[14]);
		this.params.setString(STRINGS[18], STRINGS[4]);
	}

	@Override
	public void setTask( Task t ) {
		// The next getTask call updates this task instead of creating a new one.
		task = (BackupTask)t;
	}
}
