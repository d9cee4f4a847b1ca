/*
 * Models one run of a task as a persisted record that refers to its host, scheduled task, cluster
 * node and task either as a loaded object or only by ID. A getter for a related object loads it
 * through a peer client from PeerClientFactory when the object is missing but can be found, and
 * most setters keep the object, its ID and its has-flag in step and mark the record modified. A
 * new run starts with ID -1 and gets its real ID from save, which also clears the new and modified
 * flags.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

import org.apache.log4j.Logger;

public class BaseTaskRun extends BaseObject {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(BaseTaskRun.class.getName());	
	
	// Description : constant
	public static final int NO_PROGRESS_REPORTED = -1;
	public static final int PROGRESS_UNKNOWN = -99;
	public static final int PROGRESS_FINISHED = 100;
	/**
	 * Values meant for runState; this class stores whatever int setRunState receives and never
	 * compares it with them.
	 */
	public static final int STATE_STARTED = 0;
	public static final int STATE_FINISHED = 1;
	public static final int STATE_QUEUED = 2;
	public static final int STATE_ERROR = -1;
	public static final int STATE_CANCELLED = 4;
	public static final int STATE_INTERRUPTED = 8;
	public static final int STATE_WARN = 16;

	// Encoded message texts, decoded once at class load
	private static final String[] messages = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	// XOR-decodes a string with the repeating five-value key
	private static String decode(final String encoded)
	{
		// Works on a copy of the characters, so the argument string itself is not changed.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key depends only on the position: index 7 gives 7 % 5 = 2 and so key 93, and
			// index 10 wraps back to key 14.
			switch (i % 5)
			{
				case 0:
					key = 14;
					break;
				case 1:
					key = 15;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 122;
					break;
			}
			// XOR with the same key twice gives back the original character, so one routine maps
			// in both directions.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled instance, so equal decoded texts share one String object.
		return new String(chars).intern();
	}

	// Description : constructor (protected/private)
	protected BaseTaskRun( final long taskRunID )
	{
		// Used when the ID is already known; every other field keeps its Java default, so the
		// host, scheduled task and cluster node getters return null until an ID or object is set.
		super();
		init();
		this.taskRunID = taskRunID;
	}

	// Description : constructor(public)
	public BaseTaskRun( final Host host, final Task task,
						final String taskDesc, final int runState,
						final String statusMsg, ScheduledTask scheduledTask)
	{
		super();
		init();
		// -1 marks a run not yet saved; save replaces it with the ID returned by the peer client.
		this.taskRunID = -1;

		this.host = host;
		this.task = task;
		// task must not be null, because its name is read here and copied into taskName.
		this.taskName = task.getTaskName();

		this.taskDescription = taskDesc;
		this.runState = runState;
		this.statusMessage = statusMsg;
		// A fresh run reports no progress, starts now and has no end time; none of these
		// assignments marks the record modified.
		this.progress = BaseTaskRun.NO_PROGRESS_REPORTED;
		this.timeStarted = new Date();
		this.timeEnded = null;
		this.scheduledTask = scheduledTask;
		
		// The host and the scheduled task may both be null, as the shorter constructors pass; each
		// has-flag records whether the related object is present.
		if(this.host != null)
		{
			this.hostID = this.host.getHostID();
			this.hasHost = true;
		}else
		{
			this.hostID = null;
			this.hasHost = false;
		}
		if(this.scheduledTask != null)
		{
			this.hasScheduledTask = true;
			this.scheduledTaskID = this.scheduledTask.getScheduledTaskID();			
		}else
		{
			// scheduledTaskID keeps its default null in this branch.
			this.hasScheduledTask = false;
		}
		
	}

	public BaseTaskRun( final Host host, final Task task,
						final String taskDesc, final int runState,
						final String statusMsg)
	{
		this(host, task, taskDesc, runState, statusMsg, null);
	}

	public BaseTaskRun( final Task task,
						final String taskDesc, final int runState,
						final String statusMsg)
	{
		this(null, task, taskDesc, runState, statusMsg, null);
	}

	// Description : Handles
	public TaskRunPeer peer;
	/**
	 * Returns the TaskRunPeer that init creates for each instance.
	 */
	@Override
	protected Peer getPeer()
	{
		return peer;
	}

	// Description : fields
	protected long taskRunID;

	/**
	 * Cached host; when it is null but hostID is set, the next getHost call loads it.
	 */
	protected Host host;
	protected ScheduledTask scheduledTask;
	protected String taskName;
	protected String taskDescription;
	protected int runState;
	protected String statusMessage;
	protected int progress;
	protected Date timeStarted;
	protected Date timeEnded;
	/**
	 * Null until getLogMsgs loads it; nothing in this class resets it.
	 */
	protected Records logMsgs;
	protected UUID hostID;
	protected UUID scheduledTaskID;
	/**
	 * getScheduledTask loads only while this is true; setScheduledTask and setScheduledTaskID keep
	 * it equal to whether an ID is set.
	 */
	protected boolean hasScheduledTask;
	protected boolean hasHost;	
	protected UUID clusterNodeID;
	protected ClusterNode clusterNode;
	protected boolean hasClusterNode;
	protected Task task;	
	protected String runBy;

	// Description : standard methods
	private void init()
	{
		// Both constructors call this first, so peer is set once construction ends and log
		// messages start unloaded.
		peer = new TaskRunPeer();
		this.logMsgs = null;		
	}

	@Override
	public String toString()
	{
		// Starts with the run ID and appends fields in a fixed order; timeStarted must be
		// non-null, while host, scheduled task and timeEnded are skipped when null.
		StringBuffer sb = new StringBuffer(Long.toString(taskRunID));
		sb.append("");		
		if(this.host != null) { sb.append(host.toString()); }
		sb.append("");
		if(this.scheduledTask != null) { sb.append(this.scheduledTask.toString()); }
		sb.append("");
		sb.append(taskName);
		sb.append("");
		sb.append(taskDescription);
		sb.append("");
		sb.append(Integer.toString(runState));
		sb.append("");
		sb.append(statusMessage);
		sb.append("");
		sb.append(Integer.toString(progress));
		sb.append("");
		sb.append(timeStarted.toString());
		if(timeEnded != null) { sb.append(""); sb.append(timeEnded.toString()); }
		return sb.toString();
	}

	public Host getHost() throws OMException
	{
		// Loads only when the object is missing but an ID is known, using the include-deleted
		// lookup; the result goes through setHost, so a first read also marks the record modified.
		if(this.host == null && this.hostID != null)
		{
			try
			{
				setHost(PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(this.hostID));
			}catch(OMNotFoundException e)
			{
				// A missing host becomes an OMException that keeps the not-found exception as its
				// cause.
				throw new OMException(messages[1],e);
			}
		}
		return host;
	}

	public void setHost(final Host host) {
		this.host = host;
		
		// host, hostID and hasHost are updated together so they cannot disagree.
		if(host != null)
		{
			this.hostID = this.host.getHostID();
			this.hasHost = true;
		}else
		{
			this.hostID = null;
			this.hasHost = false;
		}
		
		setModified(true);
	}

	public void setHostID(final UUID hostID) 
	{
		if(hostID != null)
		{
			this.hostID = hostID;
			this.hasHost = true;
		}else
		{
			this.hostID = null;
			this.hasHost = false;				
		}
		
		// Drops the cached host so the next getHost loads the one for the new ID.
		this.host = null;
		setModified(true);
	}
	

	public int getProgress() {
		return progress;
	}

	public void setProgress(final int progress) {
		this.progress = progress;
		setModified(true);
	}

	public int getRunState() {
		return runState;
	}

	public void setRunState(final int runState) {
		this.runState = runState;
		setModified(true);
	}

	public ScheduledTask getScheduledTask() throws OMException
	{
		// Loads only when hasScheduledTask is set and an ID exists, using the plain primary-key
		// lookup; setScheduledTask then marks the record modified.
		if(this.scheduledTask == null && this.hasScheduledTask)
		{
			if(this.scheduledTaskID != null)
			{
				try {
					setScheduledTask(PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(this.scheduledTaskID));
				} catch (OMNotFoundException e) {
					throw new OMException(messages[2],e);
				}			
			}
		}
		return this.scheduledTask;
	}

	public void setScheduledTask(final ScheduledTask scheduledTask)
	{
		this.scheduledTask = scheduledTask;
		if(scheduledTask != null)
		{
			this.scheduledTaskID = scheduledTask.getScheduledTaskID();
			this.hasScheduledTask = true;
		}else
		{
			this.scheduledTaskID = null;
			this.hasScheduledTask = false;
		}
		setModified(true);
	}

	/**
	 * The protected setters for task, description, name and run ID do not mark the record
	 * modified.
	 */
	protected void setTask(final Task task) {
		this.task = task;
	}

	public Task getTask() throws OMException
	{
		// The task is fetched by passing this whole run to the task run peer client and stored
		// directly, so loading it does not mark the record modified.
		if(this.task == null)
		{
			try {
				this.task = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskForTaskRun(this);
			} catch (OMNotFoundException e) {
				throw new OMException(messages[0],e);
			}
		}
		return this.task;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(final String statusMessage) {
		this.statusMessage = statusMessage;
		setModified(true);
	}

	public String getTaskDescription() {
		return taskDescription;
	}

	protected void setTaskDescription(final String taskDescription) {
		this.taskDescription = taskDescription;
	}

	public String getTaskName() {
		return taskName;
	}

	protected void setTaskName(final String taskName) {
		this.taskName = taskName;
	}

	public long getTaskRunID() {
		return taskRunID;
	}

	protected void setTaskRunID(final long taskRunID) {
		this.taskRunID = taskRunID;
	}

	public Date getTimeEnded() {
		return timeEnded;
	}

	public void setTimeEnded(final Date timeEnded) {
		this.timeEnded = timeEnded;
		setModified(true);
	}

	public Date getTimeStarted() {
		return timeStarted;
	}

	/**
	 * Unlike the other protected setters, this one marks the record modified.
	 */
	protected void setTimeStarted(final Date timeStarted) {
		this.timeStarted = timeStarted;
		setModified(true);
	}
	
	/**
	 * <br>Description : Method will return a list of task log messages, loaded once through the
	 * task run peer client obtained from PeerClientFactory.
	 * @return Records containing a list of log messages
	 */
	public Records getLogMsgs() throws OMException {
		// Uses taskRunID as the key; after the first load the cached Records is returned without
		// another call.
		if(this.logMsgs == null)
		{
			this.logMsgs = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskLogMsgs(this.taskRunID);
		}
		return logMsgs;
	}	

	public UUID getHostID() {
		return hostID;
	}

	public String getRunBy()
	{
		return this.runBy;
	}

	public void setRunBy(String runBy)
	{
		this.runBy = runBy;
		setModified(true);
	}	
	
	@Override
	public synchronized void save() throws OMException
	{
		// The peer client returns the saved model; only its ID is copied back, and the other
		// fields of this object stay as they were.
		BaseTaskRun model = (BaseTaskRun) PeerClientFactory.getPeerClientFactory().getPeerClient().doSave(this);
		// A record that was already saved must keep its ID, while a new record adopts whatever ID
		// the save assigned; the check runs only with assertions enabled.
		assert(isNew() || this.taskRunID == model.getTaskRunID() ) : (this.taskRunID + messages[3] + model.getTaskRunID() );
		this.setTaskRunID(model.getTaskRunID());
		// After this the object reads as persisted and unchanged until the next setter call.
		this.setNew(false);
		this.setModified(false);
	}

	public UUID getScheduledTaskID()
	{
		return scheduledTaskID;
	}

	public void setScheduledTaskID( final UUID scheduledTaskID)
	{
		// The flag follows the ID, and the cached object is dropped so getScheduledTask reloads by
		// the new ID.
		this.scheduledTaskID = scheduledTaskID;
		this.hasScheduledTask = (this.scheduledTaskID != null);
		this.scheduledTask = null;
		setModified(true);
	}

	public ClusterNode getClusterNode() throws OMException 
	{
		try
		{
			// Same lazy load as getHost: fetch by clusterNodeID only when no node is cached,
			// through setClusterNode, which marks the record modified.
			if( this.clusterNode == null && this.clusterNodeID != null )
			{
				setClusterNode(PeerClientFactory
						.getPeerClientFactory()
						.getClusterNodePeerClient()
						.doGetByPK(this.clusterNodeID)
				);
			}
		}catch(OMNotFoundException e)
		{
			// The message is prefixed with ServerType.WORKER_SERVER and keeps the not-found
			// exception as its cause.
			throw new OMException( ServerType.WORKER_SERVER + messages[4], e);
		}
		return clusterNode;
	}

	public void setClusterNode(ClusterNode clusterNode) 
	{
		if(clusterNode != null)
		{
			// The ID comes from the node's getServerID.
			this.clusterNodeID = clusterNode.getServerID();
			this.hasClusterNode = true;			
			
		}else
		{
			this.clusterNodeID = null;
			this.hasClusterNode = false;
		}		
		this.clusterNode = clusterNode;
		setModified(true);
	}

	public void setClusterNodeID(UUID clusterNodeID) 
	{
		this.clusterNodeID = clusterNodeID;
		this.hasClusterNode = ( clusterNodeID != null );
		this.clusterNode = null;
		setModified(true);		
	}

	public UUID getClusterNodeID()
	{
		return clusterNodeID;
	}	
}
