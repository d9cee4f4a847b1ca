/*
 * Describes a task scheduled on a host with a recurrence, keeping derived copies of the task name
 * and the recurrence frequency next to the objects themselves. The protected constructor creates
 * the ScheduledTaskPeer via init and assigns a UUID, generated when null. The public constructors
 * set name, host and flags, then route task and recurrence through their setters so the derived
 * fields and the system and deletable bits get filled. Three options share the flags int as bits,
 * and getTask loads the task lazily through the peer client factory when none is held.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Recurrence;

public class BaseScheduledTask
    extends BaseObject
{

	private static final long serialVersionUID = 1L;

  
  /**
   * Bit masks for flags; the accessors below pass the matching literal values 1, 2 and 4 instead
   * of these names.
   */
  public static final int ENABLED = (0x1);
  public static final int SYSTEM_TASK = (0x1 << 1);
  public static final int DELETABLE_TASK = (0x1 << 2);


  public ScheduledTaskPeer peer;
  protected UUID scheduledTaskID;
  protected Host host;
  protected Task task;
  protected Recurrence recurrence;
  protected int flags;
  protected String scheduledTaskName;
  protected String createdBy;
  protected String lastEditedBy;
  protected String taskType;
  protected int recurrenceType;

  protected BaseScheduledTask(UUID id)
  {
    init();
    if (id == null) {
      id = new UUIDGenerator().generate();
    }
    scheduledTaskID = id;
    flags = 0;
  }
  
  public BaseScheduledTask(String name, Host host, Task task, Recurrence recurrence, int flags){
    this( (UUID)null);
    this.scheduledTaskName = name;
    this.host = host;
    this.flags = flags;
    // setTask runs after flags is assigned, so with a non-null task the system and deletable bits
    // are taken from the task rather than from the passed flags; e.g. flags 2 with a non-system
    // task ends with that bit cleared.
    setTask(task);
    setRecurrence(recurrence);
  }
  
  public BaseScheduledTask(String name, Host host, Task task, Recurrence recurrence, boolean enabled){
    // Starts from flags 0 and then sets only the enabled bit, so the other two bits come from the
    // task when one is given and stay clear otherwise.
    this(name, host, task, recurrence, 0);
    setEnabled(enabled);
  }

  @Override
  protected Peer getPeer()
  {
    return this.peer;
  }

  private void init()
  {
    this.peer = new ScheduledTaskPeer();
  }

  @Override
  public String toString() {
    // Host is optional in the output, while task and recurrence are appended even when null, since
    // StringBuffer.append(Object) writes the text "null" for them.
    StringBuffer buf = new StringBuffer(this.scheduledTaskID.toString());
    if (this.host != null) {
      buf.append("");
      buf.append(this.host.toString());
    }
    buf.append("");
    buf.append(this.task);
    buf.append("");
    buf.append(this.recurrence);
    buf.append("");
    buf.append(Boolean.toString(isEnabled()));
    return buf.toString();
  }

  public Host getHost() {
    return this.host;
  }
  public void setHost(Host host) {
    this.host = host;
    setModified(true);
  }

  public boolean isEnabled() {
    return Util.getBits(this.flags, 1);
  }
  public void setEnabled(boolean bool) {
    this.flags = Util.setBits(this.flags, bool, 1);
    setModified(true);
  }

  public boolean isSystemTask() {
    return Util.getBits(this.flags, 2);
  }
  public void setIsSystemTask(boolean bool){
    this.flags = Util.setBits(this.flags, bool, 2);
    setModified(true);
  }

  public boolean isDeletableTask() {
    return Util.getBits(this.flags, 4);
  }
  public void setIsDeletableTask(boolean bool){
    this.flags = Util.setBits(this.flags, bool, 4);
    setModified(true);
  }

  public Task getTask() throws OMException {
    // Only a null task triggers a lookup by this object's id; the fetched task goes through
    // setTask, so taskType and the bits are refreshed and the object is marked modified. A
    // not-found result is rethrown as OMException wrapping the original exception.
    if(task == null){
      try{
        setTask(PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetTaskForScheduledTask(getScheduledTaskID()));
      }catch(OMNotFoundException nfe){
        throw new OMException(strings, nfe);
      }
    }
    return task;
  }

  public void setTask(Task task)
  {
    this.task = task;
    // With a task, its name becomes taskType and its system and deletable settings are copied into
    // flags; with null, only taskType is cleared and the flag bits keep their values.
    if(task != null){
      setTaskType(task.getTaskName());      
      setIsSystemTask(task.isSystemTask());
      setIsDeletableTask(task.isDeletableTask());
    }else{
      setTaskType(null);
    }
    setModified(true);
  }

  public UUID getScheduledTaskID()
  {
    return this.scheduledTaskID;
  }
  protected void setScheduledTaskID(UUID id) {
    this.scheduledTaskID = id;
  }

  public Recurrence getRecurrence() {
    return this.recurrence;
  }

  public void setRecurrence(Recurrence recurrence) {
    this.recurrence = recurrence;
    // recurrenceType mirrors the recurrence frequency; a null recurrence stores 7 instead.
    if(recurrence != null){
      setRecurrenceType(recurrence.getFrequency());
    }else{
      setRecurrenceType(7);
    }
    setModified(true);
  }
  public int getFlags() {
    return this.flags;
  }
  public void setFlags(int flags) {
    this.flags = flags;
    setModified(true);
  }
  public String getScheduledTaskName() {
    return this.scheduledTaskName;
  }
  public void setScheduledTaskName(String name) {
    this.scheduledTaskName = name;
    setModified(true);
  }
  public String getCreatedBy() {
    return this.createdBy;
  }
  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
    setModified(true);
  }
  public String getLastEditedBy() {
    return this.lastEditedBy;
  }
  public void setLastEditedBy(String lastEditedBy) {
    this.lastEditedBy = lastEditedBy;
    setModified(true);
  }
  public int getRecurrenceType(){
    return recurrenceType;
  }
  protected void setRecurrenceType(int type){
    recurrenceType = type;
    setModified(true);
  }
  public String getTaskType(){
    return taskType;
  }

  protected void setTaskType(String task){
    this.taskType = task;
    setModified(true);
  }

  /**
   * Built once by decode when the class is initialized; used as the message of the OMException
   * thrown by getTask.
   */
  private static final String strings = decode("");

  /**
   * XOR-decodes an encoded string constant.
   */
  private static String decode(String encoded) {
    // Each character is XORed with one of five keys chosen by its index modulo 5, and the result
    // is interned.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 125;
          break;
        case 1:
          key = 72;
          break;
        case 2:
          key = 84;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 77;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
