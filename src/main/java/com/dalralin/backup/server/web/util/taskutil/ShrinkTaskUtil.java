/*
 * Builds a ShrinkTask for one set. validateTask checks and loads the set from the request, getTask
 * wraps that set's ID in a task created only once, and putTaskOptionsForTask writes a task's set
 * ID back into params for the form. The parameter key and template name come from STRINGS, decoded
 * when the class loads.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.ShrinkTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public class ShrinkTaskUtil extends TaskUtil {
	private ShrinkTask task;

	// Parameter key and template name, stored masked and decoded once at class load
	private static final String[] STRINGS = decode(new String[] {
		"", ""
	});

	/**
	 * Uses the same position-based XOR scheme as the report util, with its own five masks.
	 */
	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for(int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for(int i = 0; i < chars.length; i++) {
				int mask;
				switch(i % 5) {
					case 0:
						mask = 35;
						break;
					case 1:
						mask = 71;
						break;
					case 2:
						mask = 21;
						break;
					case 3:
						mask = 55;
						break;
					default:
						mask = 124;
						break;
				}
				chars[i] = (char)(chars[i] ^ mask);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}
	
	public ShrinkTaskUtil(String loginID, User user, Host host,
			BackupScreenContext context, BackupRequest bRequest) {
		super(loginID, user, host, context, bRequest);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return ShrinkTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void validateTask(boolean mustExist) throws WebException,
			WebDisplayErrorException {
		// A WebDisplayErrorException from loadSet is caught and dropped, so a failed load does not
		// end validation here.
		validateSet(false);
		try {
			loadSet();
		}catch(WebDisplayErrorException e) {
			
		}
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		// The task is built only on the first call or after setTask; later calls return it
		// unchanged even if set has changed since then.
		if(task == null) {
			task = new ShrinkTask(set.getSetID());
		}
		return task;
	}

	@Override
	public void setTask(Task t) {
		this.task = (ShrinkTask)t;
	}

	@Override
	public void putTaskOptionsForTask(Task t) throws WebException {
		// The cast throws ClassCastException if the task is not a ShrinkTask.
		final ShrinkTask dTask = (ShrinkTask)t;
		params.setString(STRINGS[0], dTask.getSetID() + "");
	}	
	
	@Override
	public void initTemplateForTask() throws WebException {

	}
	
	@Override
	protected boolean isDefaultSave() {
		return false;
	}
	
	
	@Override
	public String getTaskOptionTemplateName() {
		return STRINGS[1];
	}
		
	@Override
	public void validateTaskIsPossible() throws WebException {
		
	}
}
