/*
 * Lists devices by running a DeviceDiscoveryWorker with the recovery-mode flags and an optional
 * alternate host name given at construction. executeTask reports progress and runs the worker; a
 * ServerException is logged twice and the run is set to error rather than rethrown. When the run
 * state is not -1, the run is marked finished OK and the worker's devices replace deviceList,
 * which getDeviceList returns. The task asks for no task lock, and its cleanup only returns the
 * run.
 */
package com.dalralin.backup.server.task.devicediscovery2;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.devicediscovery2.DeviceDiscoveryWorker;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GetDeviceListTask extends Task { 
	private static Logger logger = Logger.getLogger( GetDeviceListTask.class.getName() );
	static final long 	serialVersionUID = 1L;
	/**
	 * Logged together with the exception when device discovery fails.
	 */
	private static final String failureMessage = decodeString("");

	// Decodes an obfuscated string literal with a five-value repeating XOR key
	private static String decodeString(String source) {
		char[] chars = source.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: {
					key = 28;
					break;
				}
				case 1: {
					key = 54;
					break;
				}
				case 2: {
					key = 94;
					break;
				}
				case 3: {
					key = 96;
					break;
				}
				default: {
					key = 86;
					break;
				}
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	public static final String NAME = decodeString("");
	public static final String DESCRIPTION = decodeString("");
	public static final int TYPE = 0;
	/**
	 * Starts empty and is replaced only after a run whose state is not -1, so callers read it
	 * after executeTask.
	 */
	protected List deviceList = new ArrayList();
	protected Boolean requireRecoveryMode = false;
	protected Boolean recoveryModeOK = false;
	protected String altHostname = null;
	
	public GetDeviceListTask(){
		// The default allows recovery mode but does not require it, and sets no alternate host
		// name.
		this(true, false);
	}
	public GetDeviceListTask(Boolean recoveryModeOK, Boolean requireRecoveryMode){
		// Argument order is recoveryModeOK, then requireRecoveryMode; the alternate host name is
		// left null.
		this(recoveryModeOK, requireRecoveryMode, null);
	}
	public GetDeviceListTask( Boolean recoveryModeOK, Boolean requireRecoveryMode, String altHostname ){
		super();
		this.altHostname = altHostname;
		this.recoveryModeOK = recoveryModeOK;
		this.requireRecoveryMode = requireRecoveryMode;
	}
	

	/**
	 * Holds nothing to release, so it returns the run unchanged.
	 */
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return this.run;
	}

	public static final int[] REQUIRED_PERMISSIONS = {0};
	
	public int[] getRequiredPermissions(){
		return GetDeviceListTask.REQUIRED_PERMISSIONS;
	}
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		
		DeviceDiscoveryWorker worker = new DeviceDiscoveryWorker( this.signal, this.run, this.recoveryModeOK, this.requireRecoveryMode );
		// The worker's host name is overridden only when an alternate one was given.
		if( this.altHostname != null ){
			worker.setHostName( this.altHostname );
		}
		this.updateProgress( 0 );
		try{
			worker.doWork();
		}catch(ServerException e){
			// The first entry is tagged with the task run ID through TaskLog4JMsg; the second
			// keeps the exception's stack trace.
			logger.error( new TaskLog4JMsg( this.run.getTaskRunID(), e.getMessage() ) );
			logger.error( failureMessage, e);
			// Sets the error state and returns normally instead of calling fatalError as
			// VerifyDiskSafeTask does.
			this.setStateError();
		}
		// After a failed run the list is left as it was, which is empty for a fresh task.
		if( this.run.getRunState() != -1 ){
			this.setStateFinishedOK();
			this.deviceList = worker.getDevices();
		}
		return this.run;
	}

	@Override
	public boolean needsTaskLock() {
		// Returns false, so this task does not ask for the task lock.
		return false;
	}

	@Override
	public String getClassName() {
		return GetDeviceListTask.class.getName();
	}

	/**
	 * @return the deviceList
	 */
	public List getDeviceList() {
		return deviceList;
	}
	
	/**
	 * @return the altHostname
	 */
	public String getAltHostname() {
		return altHostname;
	}
	/**
	 * @param altHostname the altHostname to set
	 */
	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}
	@Override
	public String getTaskName() {
		return GetDeviceListTask.NAME;
	}
	@Override
	public String getTaskDescription() {
		return GetDeviceListTask.DESCRIPTION;
	}
	@Override
	public int getTaskType() {
		return GetDeviceListTask.TYPE;
	}
	@Override
	public String toString() {
		return GetDeviceListTask.NAME;
	}
	
}
