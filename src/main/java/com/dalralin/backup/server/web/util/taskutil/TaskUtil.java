package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.ObjectLoader;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.ParameterReader;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

/**
 * The form of one kind of task: it reads the task's options from the request
 * parameters (recording errors for bad values), builds the task from them,
 * puts a task's options back into the parameters to edit it, and fills the
 * template of the options.
 */
public abstract class TaskUtil {

	/** Opaque flag that the code reads; stays false. */
	public static boolean controlFlag;

	/** The id or name the form was opened for (user name, task id, path, instance id). */
	protected String id;
	protected User user;
	protected Host host;
	protected Set set;
	/** The id of the disk safe the form names. */
	protected long setID = -1L;
	/** The id of the MySQL instance the form names. */
	protected String mysqlInstanceID;
	/** The id of the MySQL recovery point the form names. */
	protected long mysqlIncrementalID = -1L;
	protected Partition partition;
	protected Incremental incremental;
	protected MYSQLInstance mysqlInstance;
	protected MYSQLIncremental mysqlIncremental;
	/** The screen the form is shown by; it keeps the objects named in the request. */
	protected BackupScreenContext context;
	/** The request the form is read from. */
	protected BackupRequest data;
	protected Parameters params;
	protected Errortable errors;

	protected TaskUtil(String id, User user, Host host, BackupScreenContext context, BackupRequest data) {
		this.id = id;
		this.user = user;
		this.host = host;
		this.context = context;
		this.data = data;
		this.params = data.getParameters();
		this.errors = data.getErrors();
		if (context != null && host != null && context.getHost() == null) {
			context.setHost(host);
		}
	}

	/**
	 * @return the permissions a user needs for the task
	 */
	protected abstract int[] getRequiredPermissions();

	/**
	 * Reads the task's options from the request; bad values are recorded as errors.
	 *
	 * @param change whether the form is being changed (and so must be read whole)
	 */
	public abstract void validateTask(boolean change) throws WebException, WebDisplayErrorException;

	/**
	 * Records an error when the task can not be run on the host.
	 */
	public abstract void validateTaskIsPossible() throws WebException;

	/**
	 * @return the task built from the options read
	 */
	public abstract Task getTask() throws WebException, WebDisplayErrorException;

	/**
	 * Sets the task that is being edited.
	 */
	public abstract void setTask(Task task);

	/**
	 * Puts the options of a task into the request parameters, to show them in the form.
	 */
	public abstract void putTaskOptionsForTask(Task task) throws WebException;

	/**
	 * Puts the values the options template shows into the template context.
	 */
	public abstract void initTemplateForTask() throws WebException;

	/**
	 * @return the template of the task's options
	 */
	public abstract String getTaskOptionTemplateName();

	/**
	 * Puts the options of a new task into the request parameters.
	 */
	public void putDefaultTaskOptions() throws WebException {
	}

	/**
	 * @return whether the task is saved (scheduled) by default rather than run once
	 */
	protected boolean isDefaultSave() {
		return true;
	}

	/**
	 * @return whether the task can only be saved, not run at once
	 */
	public boolean isMustSaveTask() {
		return false;
	}

	protected void validateSet(boolean required) {
		ParameterReader.readSet(data, context, required);
		setID = context.getVolumeId();
	}

	/**
	 * Throws when errors were recorded.
	 */
	protected void handleErrors() throws WebDisplayErrorException {
		if (!errors.isEmpty()) {
			throw new WebDisplayErrorException(errors.toString());
		}
	}

	protected void validatePartitionDevicePath(boolean required) {
		ParameterReader.readPartition(data, context, required);
	}

	protected void validateIncremental(boolean required) {
		ParameterReader.readIncremental(data, context, required);
	}

	protected void validateMYSQLInstance(boolean required) {
		ParameterReader.readMysqlInstance(data, context, required);
		mysqlInstanceID = context.getInstanceName();
	}

	protected void validateMYSQLIncremental(boolean required) {
		ParameterReader.readMysqlIncremental(data, context, required);
		mysqlIncrementalID = context.getSourceId();
	}

	/**
	 * Loads the disk safe the request names (a disk safe of the form's host).
	 */
	protected void loadSet() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadSet(data, context);
		set = context.getSet();
	}

	protected void loadPartition() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadPartition(data, context);
		partition = context.getPartition();
	}

	protected void loadIncremental() throws WebException, WebDisplayErrorException {
		if (context.getDevice() == null) {
			context.setDevice(partition);
		}
		ObjectLoader.loadIncremental(data, context);
		incremental = context.getIncremental();
	}

	protected void loadMYSQLInstance() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadMysqlInstance(data, context);
		mysqlInstance = context.getMysqlInstance();
	}

	protected void loadMYSQLIncremental() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadMysqlIncremental(data, context);
		mysqlIncremental = context.getMysqlIncremental();
	}

	/**
	 * @return a client of the worker server that holds the host's data
	 */
	protected WorkerServerClient getWorkerServerClient() throws WebException {
		if (host != null && host.getVolume() != null && host.getVolume().getStoragePool() != null
				&& host.getVolume().getStoragePool().getClusterNode() != null) {
			try {
				return host.getVolume().getStoragePool().getClusterNode().getWorkerServerClient();
			} catch (ServerException e) {
				throw new WebException(e.getMessage(), e);
			}
		}
		return new WorkerServerClientImpl();
	}
}
