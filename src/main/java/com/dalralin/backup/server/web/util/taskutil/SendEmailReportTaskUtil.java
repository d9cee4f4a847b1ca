/*
 * Converts request parameters into a SendEmailReportTask and back again. validateTask reads each
 * option from params into the fields and records every problem in errors. getTask then copies
 * those fields onto a new or reused task. putTaskOptionsForTask works in the other direction,
 * writing a saved task's settings back into params for the form, and initTemplateForTask places
 * the task-type, run-state and log-level select boxes in the template context. Parameter keys and
 * messages come from STRINGS, which is decoded once when the class loads.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.taskrun.TaskRunScreen;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class SendEmailReportTaskUtil extends TaskUtil {
	/**
	 * ALLOWED_THRESHOLDS lists the only levels that validateLogLevels accepts and that the level
	 * box offers. ALLOWED_RUN_STATES is empty, so isAllRunStates is true for any non-null filter
	 * and the run-state box gets no options.
	 */
	protected static final int[] ALLOWED_THRESHOLDS = new int[] {30000,40000}, ALLOWED_RUN_STATES = new int[] {};
	
	protected SendEmailReportTask task;
	protected String fromEmailAddress, emailAddresses[];
	protected boolean sendEmailEvenIfNoNotifications, smtpAuthRequired;
	protected String smtpHost, smtpUsername, smtpPassword;
	protected int smtpPort, runStates[], logLevels[];
	protected boolean isHtmlEmail;
	protected String taskTypes[];

	// Parameter keys and messages, stored masked and decoded once at class load
	private static final String[] STRINGS = decode(new String[] {
		"", "", "", "", "",
		"", "", "", "", "",
		"", "", "", "", "",
		"", "", "", "", "",
		"", "", "", "", ""
	});

	/**
	 * Each char is XORed with one of five fixed masks, picked by its position modulo 5. Array
	 * length and order are kept, so every STRINGS index points to the same entry as in the masked
	 * table.
	 */
	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for(int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for(int i = 0; i < chars.length; i++) {
				int mask;
				switch(i % 5) {
					case 0:
						mask = 115;
						break;
					case 1:
						mask = 113;
						break;
					case 2:
						mask = 42;
						break;
					case 3:
						mask = 53;
						break;
					default:
						mask = 71;
						break;
				}
				chars[i] = (char)(chars[i] ^ mask);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}

	public SendEmailReportTaskUtil(String loginID, User user, Host host,
			BackupScreenContext context, BackupRequest bRequest) {
		super(loginID, user, host, context, bRequest);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return SendEmailReportTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void validateTask(boolean mustExist) throws WebException,
			WebDisplayErrorException {
		// Every validator runs even after an earlier one fails, so a single pass collects all
		// errors; getTask relies on the fields these calls fill.
		validateFromEmailAddress();
		validateEmailAddressList();
		validateIsHtmlEmail();
		validateSendEmailEvenIfNoNotifications();
		validateSmtpHost();
		validateSmtpPort();
		validateSmtpAuth();
		validateRunStates();
		validateTaskTypes();
		validateLogLevels();		
	}

	protected void validateFromEmailAddress() {
		fromEmailAddress = params.getString(STRINGS[5], null);
		// A blank or whitespace-only address records an error, but the field still keeps the value
		// that was read.
		if(fromEmailAddress == null || fromEmailAddress.trim().isEmpty()) {
			errors.addError(STRINGS[5], STRINGS[22] ); 
		}
	}
	protected void validateEmailAddressList() {
		String emailList = params.getString(STRINGS[4], null);
		// Only a missing parameter is an error; on that path emailAddresses keeps whatever an
		// earlier call set.
		if(emailList == null) {
			errors.addError(STRINGS[4], STRINGS[24] ); 
			return;
		}
		emailAddresses =emailList.split(""); 
	}
	
	protected void validateSendEmailEvenIfNoNotifications() {
		sendEmailEvenIfNoNotifications = params.getBoolean(STRINGS[11]);
	}
	
	protected void validateIsHtmlEmail() {
		isHtmlEmail = params.getBoolean(STRINGS[0]);
	}
	
	protected void validateSmtpHost() {
		smtpHost = params.getString(STRINGS[2], null);
		if(smtpHost == null || smtpHost.trim().isEmpty()) {
			errors.addError(STRINGS[2], STRINGS[16]);
		}
	}
	
	protected void validateSmtpPort() {
		// A missing port reads as -1 and becomes 25. Any other value outside 1..65535, such as 0
		// or 70000, records an error while smtpPort keeps that value.
		smtpPort = params.getInt(STRINGS[7], -1);
		if(smtpPort == -1 ) {
			smtpPort = 25;
		}
		if(smtpPort < 1 || smtpPort > 65535) {
			errors.addError(STRINGS[7], STRINGS[15]);
		}
	}
	
	protected void validateSmtpAuth() {
		smtpAuthRequired = params.getBoolean(STRINGS[8]);
		// Credentials are read only when auth is required, and each must be non-empty; they are
		// not trimmed, so a value of spaces passes. Otherwise both are cleared so getTask never
		// copies stale credentials onto the task.
		if(smtpAuthRequired) {
			smtpUsername = params.getString(STRINGS[12], null);
			if(smtpUsername == null || smtpUsername.isEmpty()) {
				errors.addError(STRINGS[12], STRINGS[20] );
			}
			smtpPassword = params.getString(STRINGS[1], null);
			if(smtpPassword == null || smtpPassword.isEmpty()) {
				errors.addError(STRINGS[1], STRINGS[19] );
			}
		}else {
			smtpUsername = null;
			smtpPassword = null;
		}
	}	
	
	protected void validateTaskTypes() {
		taskTypes = params.getStrings(STRINGS[3], null);
		// A missing list records an error, then reaches isAllTaskTypes, which returns false for
		// null, so taskTypes stays null.
		if(taskTypes == null) {
			errors.addError(STRINGS[3], STRINGS[17] ); 
		}
		
		// Selecting every allowed name collapses the filter to null. putTaskOptionsForTask turns
		// that null back into the full name list.
		if(isAllTaskTypes(taskTypes)) {
			taskTypes = null;
		}
	}
	
	/**
	 * True only for a non-null filter that contains each allowed name; extra entries are ignored.
	 * With allowed {A,B}, the filter {B,A,C} gives true and {A} gives false. The loop stops at the
	 * first missing name.
	 */
	protected boolean isAllTaskTypes(String[] filter) {
		boolean isAllTypes = false;
		final String[] allowedTaskNames = getAllowedTaskNames();
		
		if(filter != null) {
			isAllTypes = true;
			for(int i =0;i<allowedTaskNames.length && isAllTypes;i++) {
				isAllTypes = ArrayUtils.contains(filter, allowedTaskNames[i]);
			}
		}
		return isAllTypes;
	}
	
	protected void validateRunStates() {
		runStates = params.getInts(STRINGS[13]);
		if(runStates == null ) {
			errors.addError(STRINGS[13], STRINGS[14]);
		}
		// Same collapse as for task types. Because ALLOWED_RUN_STATES is empty, any non-null array
		// here becomes null.
		if(isAllRunStates(runStates)) {
			runStates = null;
		}
	}
	
	protected boolean isAllRunStates(int[] filter) {
		boolean isAll = false;
		if(filter != null) {
			isAll = true;
			for(int i=0;i<ALLOWED_RUN_STATES.length&&isAll; i++) {
				isAll = ArrayUtils.contains(filter, ALLOWED_RUN_STATES[i]);
			}
		}
		return isAll;
	}
	
	protected void validateLogLevels() {
		// A level is read only when this flag is true; otherwise logLevels keeps its previous
		// value. A missing level defaults to -1, fails the contains check and records an error.
		if( params.getBoolean(STRINGS[9])) {
			final int selectedLevel = params.getInt(STRINGS[6], -1);
			if(ArrayUtils.contains( ALLOWED_THRESHOLDS,  selectedLevel)){
				logLevels = TaskLogMsg.getThresholdForLevel(selectedLevel);
			}else {
				errors.addError( STRINGS[6], STRINGS[23]);
			}
		}
	}
	
	public SendEmailReportTask newTask() {
		return new SendEmailReportTask();
	}
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		// A task passed in through setTask is reused. Each call overwrites all twelve settings
		// from the fields, so validateTask has to run first.
		if(task == null) {
			task = newTask();
		}
		
		task.setFromEmailAddress(fromEmailAddress);
		task.setEmailAddresses(emailAddresses);
		task.setSendEmailEvenIfNoNotifications(sendEmailEvenIfNoNotifications);
		task.setHtmlEmail(isHtmlEmail);
		task.setSmtpHost(smtpHost);
		task.setSmtpPort(smtpPort);
		task.setSmtpAuthRequired(smtpAuthRequired);
		task.setSmtpUsername(smtpUsername);
		task.setSmtpPassword(smtpPassword);
		task.setRunStates(runStates);
		task.setTaskTypes(taskTypes);
		task.setLogLevels(logLevels);
		
		
		
		return task;
	}

	@Override
	public void setTask(Task t) {
		this.task = (SendEmailReportTask)t;
	}

	@Override
	public void putTaskOptionsForTask(Task t) throws WebException {
		final SendEmailReportTask dTask = (SendEmailReportTask)t;
		params.setString(STRINGS[5],dTask.getFromEmailAddress());
		StringBuffer emailList = new StringBuffer();
		
		// Rebuilds the single list parameter by appending each address followed by the separator.
		for(String email : dTask.getEmailAddresses()) {
			emailList.append(email).append("");
		}
		params.setString(STRINGS[4], emailList.toString());
		params.setString(STRINGS[11], dTask.isSendEmailEvenIfNoNotifications()+"");
		params.setString(STRINGS[0], dTask.isHtmlEmail()+"");
		params.setString(STRINGS[2], dTask.getSmtpHost());
		params.setInt(STRINGS[7], dTask.getSmtpPort());
		params.setString(STRINGS[8], Boolean.toString(dTask.isSmtpAuthRequired()));
		params.setString(STRINGS[12], dTask.getSmtpUsername());
		params.setString(STRINGS[1], dTask.getSmtpPassword() );
		// A null or empty filter means every type, so the form shows all allowed names selected.
		if(dTask.getTaskTypes() != null && dTask.getTaskTypes().length > 0) {
			params.setStrings(STRINGS[3], dTask.getTaskTypes() );
		}else {
			params.setStrings(STRINGS[3], getAllowedTaskNames());
		}
		
		if(dTask.getRunStates() != null && dTask.getRunStates().length > 0) {
			params.setInts(STRINGS[13], dTask.getRunStates());
		}else {
			params.setInts(STRINGS[13], ALLOWED_RUN_STATES);
		}
		
		// 30000 is checked before 40000, so when both are present the form shows 30000. When
		// neither is present, no log-level parameters are written.
		if(dTask.getLogLevels() != null && ArrayUtils.contains(dTask.getLogLevels(), 30000)) {
			params.setString(STRINGS[9], STRINGS[10]);
			params.setInt(STRINGS[6], 30000);
		}else if(dTask.getLogLevels() != null && ArrayUtils.contains(dTask.getLogLevels(), 40000)) {
			params.setString(STRINGS[9], STRINGS[10]);
			params.setInt(STRINGS[6], 40000);
		}
	}
	
	@Override
	public String getTaskOptionTemplateName() {
		return STRINGS[18];
	}
	
	@Override
	public void validateTaskIsPossible() throws WebException {
		
	}
	

	@Override
	public boolean isMustSaveTask() {
		return true;
	}
	
	@Override
	public void initTemplateForTask() throws WebException {
		// Each box is stored in the context under its own name, which is the same params key that
		// the validators read.
		putTaskTypeFilterSelectBox();
		putTaskRunStatesFilterSelectBox();
		putLogLevelSelectBox();
	}
	
	protected String[] getAllowedTaskNames() {
		return TaskRunScreen.allKeys;
	}
	
	
	protected void   putTaskTypeFilterSelectBox() {
		SelectBox select = new SelectBox(STRINGS[3]);
		String[] taskNames = getAllowedTaskNames();
		// Arrays.sort works in place, so the shared TaskRunScreen.allKeys array returned here is
		// itself reordered.
		Arrays.sort(taskNames);
		for(String name : taskNames) {
			select.add(new SelectOption(name, name));
		}
		
		data.getContext().put(select.getName(), select);
	}

	protected void putTaskRunStatesFilterSelectBox() {
		SelectBox select = new SelectBox(STRINGS[13]);
		for(int state : ALLOWED_RUN_STATES ) {
			// Each option's label is the run-state name with its first character upper-cased.
			select.add(new SelectOption(state, StringUtils.capitalize(TaskRun.runStateToString(state))));
		}
		data.getContext().put(select.getName(), select);
	}

	protected void putLogLevelSelectBox() {
		SelectBox select = new SelectBox(STRINGS[6]);
		for(int level : ALLOWED_THRESHOLDS) {
			// Each option's label is log4j's name for that integer level.
			select.add(new SelectOption(level, Level.toLevel(level).toString()));
		}
		
		data.getContext().put(select.getName(), select);
	}
	
	
	@Override
	public void putDefaultTaskOptions() throws WebException {
		// Seeds a one-entry task-type list and a run-state list that holds only -1.
		params.setStrings(STRINGS[3],new String[] { STRINGS[21] });
		params.setInts(STRINGS[13],new int[] {-1});
	}
}
