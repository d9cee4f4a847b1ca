/*
 * Runs verification for one set by configuring a VerifyDiskSafeWorker from this task's fields and
 * running it. Callers set the optional partition paths, the last-incremental flag and an
 * incremental ID before the task runs; executeTask copies them to the worker, reports progress,
 * checks the signal, then runs the work. A ServerException goes to fatalError, and any run state
 * other than -1 is then marked finished OK. The task asks for the task lock, keeps no passphrase,
 * and its cleanup marks the run as an error.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.VerifyDiskSafeWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class VerifyDiskSafeTask extends Task implements Serializable, TaskForSet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(VerifyDiskSafeTask.class.getName());
	/**
	 * Both are computed once at class load by decodeString; getTaskName and toString return NAME.
	 */
	public static final String NAME = decodeString("");
	public static final String DESCRIPTION = decodeString("");
	public static final int TYPE = 3;
	protected long setID;
	protected boolean verifyLastIncremental = false;
	
	/**
	 * Null means no list was given; executeTask then leaves the worker's own setting untouched.
	 */
	protected Vector partitionDevicePaths = null;
	/**
	 * Defaults to -1 and is passed to the worker unchanged.
	 */
	protected long verifyIncrementalID = -1L;
	public VerifyDiskSafeTask(long setID) {
		super();
		this.setID = setID;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}
	public Vector getPartitionDevicePaths() {
		return partitionDevicePaths;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}
	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}
	@Override
	public int getTaskType() {
		return TYPE;
	}

	public boolean isVerifyLastIncremental() {
		return verifyLastIncremental;
	}

	// Decodes an obfuscated string literal with a five-value repeating XOR key
	private static String decodeString(String source) {
		// Each character is XORed with a key picked by its index mod 5, and the result is interned
		// so equal results share one instance.
		char[] chars = source.toCharArray();
		for (int i = 0; chars.length > i; i++) {
			int key;
			switch (i % 5) {
				case 0: {
					key = 6;
					break;
				}
				case 1: {
					key = 24;
					break;
				}
				case 2: {
					key = 79;
					break;
				}
				case 3: {
					key = 39;
					break;
				}
				default: {
					key = 52;
					break;
				}
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public void setVerifyLastIncremental(boolean verifyLastIncremental) {
		this.verifyLastIncremental = verifyLastIncremental;
	}	
	public long getVerifyIncrementalID() {
		return verifyIncrementalID;
	}

	public void setVerifyIncrementalID(long verifyIncrementalID) {
		this.verifyIncrementalID = verifyIncrementalID;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		// Marks the run as an error every time it is called and returns the same run object.
		this.setStateError();
		return this.run;
	}

	public static final int[] REQUIRED_PERMISSIONS = {4, 8, 2};
	
	@Override
	public int[] getRequiredPermissions(){
		return VerifyDiskSafeTask.REQUIRED_PERMISSIONS;
	}
	@Override

	protected TaskRun executeTask() throws ServerException, InterruptedException {

		// The worker gets this task's signal so it can check for interrupts while working.
		VerifyDiskSafeWorker worker = new VerifyDiskSafeWorker(this.getSignal(), this.run, this.setID);
		if( this.partitionDevicePaths != null ){
			worker.setPartitionDevicePaths(this.partitionDevicePaths);
		}
		worker.setVerifyLastIncremental(this.verifyLastIncremental);
		worker.setVerifyIncrementalID(this.verifyIncrementalID);
		this.updateProgress(-99);
		// Checked before the worker starts, so a signal already set throws InterruptedException
		// without running any work.
		this.signal.checkInterrupt();
		try{
			worker.doWork();
		}catch(ServerException e){
			// Only ServerException is caught here; an InterruptedException from the worker
			// propagates to the caller.
			this.fatalError(e);
		}
		// The run is marked finished OK only when its state is not -1.
		if (this.run.getRunState() != -1) {
			this.setStateFinishedOK();
		}
		return this.run;
	}

	@Override
	public boolean needsTaskLock() {
		// Returns true, unlike GetDeviceListTask, which does not ask for the lock.
		return true;
	}

	@Override
	public String getClassName() {
		return VerifyDiskSafeTask.class.getName();

	}

	@Override
	public long getSetID() {
		return setID;
	}

	public void setSetID(long setID) {
		this.setID = setID;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
	@Override
	public boolean supportsRecurrenceWhenEncrypted(){
		// Returns false, so this task reports no support for recurring runs when encrypted.
		return false;
	}

	@Override
	public void setPassphrase(String passphrase) {
	}	
	@Override
	public String getPassphrase(){
		return null;
	}
}
