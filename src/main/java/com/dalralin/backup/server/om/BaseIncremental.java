/*
 * Holds one incremental of a set for a device: its creation time, a dirty-byte count, status bits
 * in flags and an optional scheduled task. The task is linked by ID, loaded from the
 * scheduled-task peer client on the first getScheduledTask call and then cached. setScheduledTask
 * keeps the task, its ID and hasScheduledTask in step. Most setters mark the object modified
 * through BaseObject, and the IncrementalPeer created in init is what getPeer returns.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

import org.apache.log4j.Logger;

public class BaseIncremental extends BaseObject {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(BaseIncremental.class.getName());
	/*
	 * The incremental is finished if 
	 * all of the files have been backed up for 
	 * this increment
	 */
	public static final int INCREMENTAL_FINISHED = 0x01;
	public static final int FILE_LIST_CREATED = 0x02;
	public static final int LOCKED = 0x04;
	public static final int DELETED = 0x08;
	public static final int PARTIALLY_DELETED = 0x10;	
	/**
	 * Sentinel that the public constructor puts in dirtyBytes until a real count is set.
	 */
	public static final int DIRTY_BYTES_UNKNOWN = -1;
	
	public IncrementalPeer peer;
	
	protected long incrementalCount;
	protected long incrementalID;
	protected Set set;
	protected BaseDevice device;
	protected Date timeIncrementalCreated;
	/*
	 * disk space used for the device if this increment existed
	 */
	protected long dirtyBytes;
	protected int flags;
	protected UUID scheduledTaskID;
	/**
	 * Only setScheduledTask changes this, and getScheduledTask tries a load only when it is true.
	 */
	protected boolean hasScheduledTask;
	protected ScheduledTask scheduledTask;

	private static final String scheduledTaskNotFoundMessage;

	static {
		// the text is stored XOR-encoded and decoded at class load
		char[] chars = "".toCharArray();
		// As in the other classes, the key repeats every five characters by index modulo 5.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 91;
					break;
				case 1:
					key = 49;
					break;
				case 2:
					key = 100;
					break;
				case 3:
					key = 74;
					break;
				default:
					key = 48;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		scheduledTaskNotFoundMessage = new String(chars).intern();
	}
	
	/**
	 * Sets only the peer, flags and ID. set, device and creation time stay null, and dirtyBytes
	 * stays 0, until setters fill them.
	 */
	protected BaseIncremental(long incrementalID)
	{
		this.init();
		this.incrementalID = incrementalID;
	}
	
	public BaseIncremental(Set set, BaseDevice device, long incrementalID) throws OMException
	{
		this.set = set;
		this.device = device;
		this.incrementalID = incrementalID;
		
		// init touches only peer and flags, so running it after the three assignments loses
		// nothing. This constructor does not mark the object modified.
		this.init();
		this.timeIncrementalCreated = new Date();
		this.dirtyBytes = DIRTY_BYTES_UNKNOWN;
	}
	
		
	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.om.BaseObject#getPeer()
	 */
	@Override
	protected Peer getPeer() {
		return peer;
	}
	
	private void init()
	{
		this.peer = new IncrementalPeer();
		this.flags = 0;
	}
	
	public String toString()
	{
		// set, device and timeIncrementalCreated must be non-null, or building the string throws
		// NullPointerException.
		StringBuffer sb = new StringBuffer(Long.toString(incrementalID));
		
		sb.append("");
		sb.append(this.set.toString());
		sb.append("");
		sb.append(this.device.toString());
		sb.append("");
		sb.append(this.timeIncrementalCreated.toString());
		sb.append("");
		sb.append(this.isIncrementalFinished());
		sb.append("");
		sb.append(this.isFileListCreated());
		sb.append("");
		sb.append(Long.toString(this.dirtyBytes));
		
		return sb.toString();
	}
	
	public long getIncrementalID() {
		return incrementalID;
	}

	protected void setIncrementalID(long incrementalID) {
		this.incrementalID = incrementalID;
	}

	public long getDirtyBytes() {
		return dirtyBytes;
	}

	public void setDirtyBytes(long dirtyBytes) {
		this.dirtyBytes = dirtyBytes;
		this.setModified(true);
	}

	protected void setTimeIncrementalCreated(Date timeIncrementalCreated) {
		this.timeIncrementalCreated = timeIncrementalCreated;
		this.setModified(true);
	}

	public BaseDevice getDevice()
	{
		return this.device;
	}

	public Set getSet() {
		return set;
	}

	public Date getTimeIncrementalCreated() {
		return timeIncrementalCreated;
	}

	public int getFlags() {
		return flags;
	}
	

	/**
	 * Unlike the single-bit setters, this replaces all bits without marking the object modified.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isIncrementalFinished() {
		return Util.getBits(flags, BaseIncremental.INCREMENTAL_FINISHED);
	}

	public void setIncrementalFinished(boolean incrementalFinished) {
		flags = Util.setBits(flags, incrementalFinished, BaseIncremental.INCREMENTAL_FINISHED);
		this.setModified(true);
	}

	public boolean isFileListCreated() {
		return Util.getBits(flags, BaseIncremental.FILE_LIST_CREATED);
	}

	public void setFileListCreated(boolean fileListCreated) {
		flags = Util.setBits(flags, fileListCreated, BaseIncremental.FILE_LIST_CREATED);
		this.setModified(true);
	}
	
	public boolean isLocked() {
		return Util.getBits(flags, BaseIncremental.LOCKED);
	}

	public void setLocked(boolean locked) {
		flags = Util.setBits(flags, locked, BaseIncremental.LOCKED);
		this.setModified(true);
	}
	
	public boolean isDeleted() {
		return Util.getBits(flags, BaseIncremental.DELETED);
	}

	public void setDeleted(boolean deleted) {
		flags = Util.setBits(flags, deleted, BaseIncremental.DELETED);
		// Setting deleted also requests PARTIALLY_DELETED. Passing false touches only the DELETED
		// bit and leaves PARTIALLY_DELETED as it was.
		if(deleted) {
			setPartiallyDeleted(true);
		}
		this.setModified(true);
	}
	
	public boolean isPartiallyDeleted() {
		return Util.getBits(flags, BaseIncremental.PARTIALLY_DELETED);
	}

	protected void setPartiallyDeleted(boolean partiallyDeleted) {
		flags = Util.setBits(flags, partiallyDeleted, BaseIncremental.PARTIALLY_DELETED);
		this.setModified(true);
	}

	public UUID getScheduledTaskID() {
		return scheduledTaskID;
	}

	public void setScheduledTaskID(UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
		this.setModified(true);
	}

	public ScheduledTask getScheduledTask() throws OMException {
		if(this.scheduledTask == null) {
			// Loads only when nothing is cached, hasScheduledTask is true and an ID exists. An ID
			// set through setScheduledTaskID alone leaves hasScheduledTask false, so this returns
			// null.
			if(this.hasScheduledTask && this.scheduledTaskID != null) {
				try {
					setScheduledTask(PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(this.scheduledTaskID));
				} catch (OMNotFoundException nfe) {
					// A missing task is reported as OMException, with the not-found exception kept
					// as its cause.
					throw new OMException(scheduledTaskNotFoundMessage,nfe);
				}
			}
		}
		return scheduledTask;
	}

	public void setScheduledTask(ScheduledTask scheduledTask) {
		this.scheduledTask = scheduledTask;
		// Passing null clears the ID and hasScheduledTask, so later getScheduledTask calls return
		// null without a lookup.
		if(scheduledTask != null) {
			this.scheduledTaskID = scheduledTask.getScheduledTaskID();
			this.hasScheduledTask = true;
		} else {
			this.scheduledTaskID = null;
			this.hasScheduledTask = false;
		}
		this.setModified(true);
	}

}
