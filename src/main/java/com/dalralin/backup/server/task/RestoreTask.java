/*
 * Runs a restore of one backup set as a task. It first restores partition tables for the chosen
 * disks through a secondary PartRestoreTask. It then restores partition contents through a
 * RestoreWorker. If asked, it finishes with FileSendWorker commands: one when the table step
 * reported MD, one per swap partition, and a reboot. Every step reads the same target settings
 * (toSameHost, the alternate host ID halves and altHostName), so they must be set before
 * executeTask runs.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.FileSendWorker;
import com.dalralin.backup.server.task.worker.RestoreWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RestoreTask
extends Task
implements Serializable, TaskForSet
{
  private static final long serialVersionUID = 1L;
  private static Logger logger;
  /**
   * NAME is also the whole result of toString.
   */
  public static final String NAME = decode(""); public static final String DESCRIPTION = decode("");
  public static final int TYPE = 2;
  public static final int[] REQUIRED_PERMISSIONS = {4, 2};

  /**
   * A null or empty restoreDisks skips the partition-table step, and a null or empty
   * restorePartitions skips the content step.
   */
  protected long setID; protected Vector restoreDisks; protected Vector restorePartitions; private boolean toSameHost; private boolean toIPHostName = false;
  /**
   * The alternate host UUID is kept as its two 64-bit halves in primitive fields. When
   * toIPHostName is set, the halves are ignored and getAltHostID returns null.
   */
  private long altHostIDMost;
  private long altHostIDLeast;

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(NAME);
    return buf.toString();
  }

  private String altHostName;
  private boolean checkFS;
  private boolean resizeFS;
  private boolean rebootHost;
  private boolean makeSwaps;
  /**
   * Set only from the PartRestoreTask result, so it stays false when no disks are restored, and
   * waitForMD is then skipped.
   */
  private boolean restoredMD = false;
  
  /**
   * Transient, so a deserialized task has a null passphrase until setPassphrase is called again.
   */
  private transient String passphrase;
  
  /**
   * Defaults to restoring onto the same host with checkFS and resizeFS off. makeSwaps and
   * rebootHost keep Java's default of false.
   */
  public RestoreTask(long setID, Vector restoreDisks, Vector restorePartitions)
  {
    this.setID = setID;
    this.restoreDisks = restoreDisks;
    this.restorePartitions = restorePartitions;
    this.toSameHost = true;
    this.checkFS = false;
    this.resizeFS = false;
  }
  
  public String getTaskName()
  {
    return NAME;
  }
  
  public String getTaskDescription()
  {
    return DESCRIPTION;
  }
  
  public int getTaskType()
  {
    // Same value as TYPE.
    return 2;
  }
  
  public boolean needsTaskLock()
  {
    return true;
  }
  
  public String getClassName()
  {
    return RestoreTask.class.getName();
  }
  
  public Vector getRestorePartitions()
  {
    return this.restorePartitions;
  }
  
  public void setRestorePartitions(Vector restorePartitions) {
    this.restorePartitions = restorePartitions;
  }
  
  protected TaskRun cleanupTask()
    throws ServerException, InterruptedException
  {
    // Has nothing to undo and returns the current run unchanged.
    return this.run;
  }
  
  protected TaskRun executeTask()
    throws ServerException, InterruptedException
  {
    updateProgress(0);
    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[8]));
    if ((this.restoreDisks != null) && (!this.restoreDisks.isEmpty())) {
      try {
        // Any exception here, not only ServerException, goes to fatalError and returns at once, so
        // none of the later steps run.
        restorePartitionTables();
      } catch (Exception e) {
        fatalError(e);
        return this.run;
      }
    } else {
      logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[6]));
    }
    if ((this.restorePartitions != null) && (!this.restorePartitions.isEmpty())) {
      try {
        // Only ServerException is caught here, and after fatalError the method still goes on to
        // the MD, swap and reboot steps.
        restorePartitions();
      } catch (ServerException e) {
        fatalError(e);
      }
    } else {
      logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[9]));
    }
    if (this.restoredMD) {
      try {
        waitForMD();
      } catch (ServerException e) {
        fatalError(e);
      }
    }
    if (this.makeSwaps) {
      makeSwaps();
    }
    if (this.rebootHost) {
      rebootHost();
    }
    // A run whose state is already -1 keeps that state instead of being marked finished OK.
    if (this.run.getRunState() != -1) {
      setStateFinishedOK();
    }
    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[7]));
    
    return this.run;
  }
  
  protected void restorePartitionTables() throws ServerException, InterruptedException {
    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[1]));
    
    // The table restore runs as its own task on this run's host with the same target settings. Its
    // run's error flag is checked afterwards and turned into a ServerException for executeTask.
    PartRestoreTask prt = new PartRestoreTask(this.setID, this.restoreDisks);
    prt.setToSameHost(this.toSameHost, getAltHostID(), this.altHostName);
    runSecondaryTask(this.run.getHost(), prt);
    
    if (prt.getTaskRun().isError()) {
      throw new ServerException(prt.getName() + lookupStrings[0]);
    }
    
    this.restoredMD = prt.restoreMD();
    
    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[2]));
  }
  
  protected void restorePartitions() throws ServerException, InterruptedException {
    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[10]));
    
    // The worker shares this task's signal and run. The passphrase may be null if it was never set
    // or was lost to serialization.
    RestoreWorker restoreWorker = new RestoreWorker(getSignal(), this.run, this.setID, this.restorePartitions, this.passphrase);
    restoreWorker.setTarget(this.toSameHost, getAltHostID(), this.altHostName);
    restoreWorker.setDryRun(this.checkFS);
    restoreWorker.setVerifyOnly(this.resizeFS);
    restoreWorker.doWork();
    
    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[11]));
  }
  
  protected void waitForMD() throws ServerException {
    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[13]));
    // Sends one fixed command string to the restore target, configured like every other step.
    FileSendWorker worker = new FileSendWorker(getSignal(), this.run, lookupStrings[12], 0, null);
    
    worker.configure(this.toSameHost, getAltHostID(), this.altHostName);
    
    worker.doWork();
    
    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[14]));
  }
  
  /**
   * If the host is not swap-capable, this only logs a warning with the host type label. Otherwise
   * it fetches the host's enabled partitions of the given type in one page from 0 to
   * Integer.MAX_VALUE. It then sends one command per partition, built as the host's mkswap
   * command, a space and the device path.
   */
  protected void makeSwaps() throws ServerException { if (this.run.getHost().isMakeSwapable()) { logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[5]));
      try
      {
        for (Iterator iter = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabledType(this.run.getHost(), 5, 0, Integer.MAX_VALUE).iterator(); iter.hasNext(); ) {
          Partition part = (Partition)iter.next();
          FileSendWorker worker = new FileSendWorker(getSignal(), this.run, this.run.getHost().getMkswapCmd() + " " + part.getDevicePath(), 0, null);
          
          worker.configure(this.toSameHost, getAltHostID(), this.altHostName);
          worker.doWork();
        }
      }
      catch (OMNotFoundException onfe) {
        // Logged as a warning only, so the run is not failed, and any partitions not yet reached
        // get no command.
        logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[4]));
      }
    }
    else
    {
      logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[3] + this.run.getHost().getHostTypeLabel())); }
  }
  
  protected void rebootHost() throws ServerException {
    // Non-rebootable hosts only get a warning; otherwise the host's own reboot command is sent to
    // the target.
    if (this.run.getHost().isRebootable()) { logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[16]));
      FileSendWorker worker = new FileSendWorker(getSignal(), this.run, this.run.getHost().getRebootCmd(), 0, null);
      
      worker.configure(this.toSameHost, getAltHostID(), this.altHostName);
      worker.doWork();
    }
    else
    {
      logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[15] + this.run.getHost().getHostTypeLabel()));
    }
  }
  
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
  
  public long getSetID()
  {
    return this.setID;
  }
  
  public int[] getRequiredPermissions()
  {
    return REQUIRED_PERMISSIONS;
  }
  
  public boolean supportsRecurrenceWhenEncrypted()
  {
    return false;
  }
  
  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }
  
  public Vector getRestoreDisks()
  {
    return this.restoreDisks;
  }
  
  public void setRestoreDisks(Vector restoreDisks) {
    this.restoreDisks = restoreDisks;
  }
  
  /**
   * Rebuilds the UUID from the stored halves on each call, so callers get a new object each time.
   */
  public UUID getAltHostID() {
    if (this.toIPHostName) {
      return null;
    }
    
    return new UUID(this.altHostIDMost, this.altHostIDLeast);
  }
  
  public void setAltHostID(UUID uuid)
  {
    // Passing null switches to host-name targeting; the old halves are left in place but no longer
    // returned.
    if (uuid != null) {
      this.altHostIDMost = uuid.getMostSignificantBits();
      this.altHostIDLeast = uuid.getLeastSignificantBits();
      this.toIPHostName = false;
    } else {
      this.toIPHostName = true;
    }
  }
  
  public String getAltHostName() {
    return this.altHostName;
  }
  
  public void setAltHostName(String altHostName) {
    this.altHostName = altHostName;
  }
  
  public boolean isToSameHost() {
    return this.toSameHost;
  }
  
  public void setToSameHost(boolean toSameHost) {
    this.toSameHost = toSameHost;
  }
  
  /**
   * Sets all three target fields in one call, as PartRestoreTask and the workers expect.
   */
  public void setToSameHost(boolean toSameHost, UUID altHostID, String altHostName) {
    setToSameHost(toSameHost);
    setAltHostID(altHostID);
    setAltHostName(altHostName);
  }
  
  public boolean isCheckFS() {
    return this.checkFS;
  }
  
  public void setCheckFS(boolean checkFS) {
    this.checkFS = checkFS;
  }
  
  public boolean isResizeFS() {
    return this.resizeFS;
  }
  
  public void setResizeFS(boolean resizeFS) {
    this.resizeFS = resizeFS;
  }
  
  public String getPassphrase()
  {
    return this.passphrase;
  }
  
  public boolean isMakeSwaps() {
    return this.makeSwaps;
  }
  
  public void setMakeSwaps(boolean makeSwaps) {
    this.makeSwaps = makeSwaps;
  }
  
  public boolean isRebootHost() {
    return this.rebootHost;
  }
  
  public void setRebootHost(boolean rebootHost) {
    this.rebootHost = rebootHost;
  }
  /**
   * Each log call reads a fixed index from 0 to 16, so entries must keep their positions.
   */
  private static final String[] lookupStrings = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

  // Strings are stored XOR-encoded and decoded during class initialization.
  private static String decode(String encoded)
  {
    // Each character is XORed with a key chosen by its position modulo 5. Because XOR is its own
    // inverse, the same routine serves both directions. The result is interned, so equal strings
    // share one instance.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 126;
          break;
        case 1:
          key = 116;
          break;
        case 2:
          key = 98;
          break;
        case 3:
          key = 21;
          break;
        default:
          key = 21;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  static
  {
    // Static initialisers run in textual order, so logger is assigned after NAME, DESCRIPTION and
    // lookupStrings, none of which log.
    logger = Logger.getLogger(RestoreTask.class.getName());
  }
}
