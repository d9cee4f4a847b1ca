/*
 * Runs a backup job for one host. executeTask requires the host to be initialised, opens a new
 * incremental group in the host's active set, and backs up disk devices through a secondary
 * PartBackupTask and partitions through a partition worker. It can then enforce an incremental
 * limit, shrink and verify the set. cleanupTask runs disk cleanup and then partition cleanup over
 * the same device lists. Both load their lists through loadDiskDevicePaths and
 * loadPartitionDevicePaths. getTaskType reports whether the listed partitions already have a
 * finished base, and caches that answer until init resets it.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.task.worker.alternate.AlternatePartitionCleanupWorker;
import com.dalralin.backup.server.task.worker.backup.PartitionBackupWorker;
import com.dalralin.backup.server.task.worker.cleanup.DiskCleanupWorker;
import com.dalralin.backup.server.task.worker.cleanup.LegacyCleanupPartitionWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BackupTask extends Task implements Serializable {
    private static final long serialVersionUID = 1;
    private static Logger logger = Logger.getLogger(BackupTask.class.getName());
    public static final String NAME = decode("");
    public static final String DESCRIPTION = decode("");
    /**
     * Returned as is by getRequiredPermissions, so callers receive this same shared array.
     */
    public static final int[] REQUIRED_PERMISSIONS = new int[]{4, 8};
    /**
     * Kept non-null by the constructor, the setters and the load methods, so iteration and toArray
     * in toMapForApi need no null check.
     */
    protected Vector partitionDevicePaths;
    protected Vector diskDevicePaths;
    /**
     * When set, the load methods replace both configured lists with the host's enabled device
     * paths fetched from the peer client.
     */
    protected boolean backupAllActiveDevices;
    protected boolean generateFileList;
    protected boolean runVerify;
    /**
     * Stored inverted: isRunDefrag and setRunDefrag negate it, so the default false means
     * shrinking runs.
     */
    protected boolean skipDefrag;
    /**
     * The constructor sets -1, and init maps any value of zero or below to -1, so 0 and -5 both
     * end up as -1 before isUnlimitedIncrementals is asked.
     */
    protected int maxIncrementals;
    /**
     * Cache flag for allHaveSeed. It is set only after a full pass over the partitions, and init
     * clears it so a reused task recomputes.
     */
    protected boolean hasCheckedAllHaveSeed;
    protected boolean allHaveSeed;
    /**
     * Filled once by the static block below and read by fixed index throughout the class;
     * strings[6] is also used as a system property name.
     */
    private static final String[] strings;

    static {
        // every entry is stored XOR-encoded and decoded once at class load
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // reverses the repeating five-value XOR key applied to the stored strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded values share a single String instance.
        return new String(chars).intern();
    }

    public void init() {
        // Resets the seed cache on each init, so a task that is run again does not reuse an answer
        // from an earlier run.
        super.init();
        hasCheckedAllHaveSeed = false;
        allHaveSeed = false;
        if (maxIncrementals <= 0) {
            maxIncrementals = -1;
        }
    }

    public BackupTask(Vector diskDevicePaths, Vector partitionDevicePaths) {
        runVerify = false;
        skipDefrag = false;
        hasCheckedAllHaveSeed = false;
        allHaveSeed = false;
        // Null lists become empty Vectors, keeping the non-null rule the load methods and
        // toMapForApi depend on.
        this.partitionDevicePaths = partitionDevicePaths;
        if (this.partitionDevicePaths == null) {
            this.partitionDevicePaths = new Vector();
        }
        this.diskDevicePaths = diskDevicePaths;
        if (this.diskDevicePaths == null) {
            this.diskDevicePaths = new Vector();
        }
        generateFileList = false;
        runVerify = false;
        backupAllActiveDevices = false;
        maxIncrementals = -1;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(NAME);
        return sb.toString();
    }

    public String getTaskName() {
        return NAME;
    }

    public String getTaskDescription() {
        return DESCRIPTION;
    }

    public void setProgressFinished() {
        // The host's last-backup fields are updated after the base class finishes. Any Throwable
        // from the peer call is logged and dropped, so this update cannot make finishing fail.
        super.setProgressFinished();
        try {
            PeerClientFactory.getPeerClientFactory().getHostPeerClient().doUpdateLastBackupTaskFields(run.getHostID(), run.getTimeEnded(), run.getRunState(), run.getTaskRunID());
        } catch (Throwable e) {
            logger.error(strings[27], e);
        }
    }

    public int getTaskType() {
        // Stays -1 when allHaveSeed throws. Otherwise it is 4 when some listed partition lacks a
        // finished base set and 1 when none does.
        int hbtype = -1;
        try {
            if (!allHaveSeed()) hbtype = 4; else hbtype = 1;
        } catch (ServerException e) {
            String info = e.getMessage();
            if (info == null) info = "";
            logger.fatal(new TaskLog4JMsg(taskRunID, strings[38] + info), e);
            logger.fatal(e);
        }
        if (logger.isDebugEnabled()) {
            logger.warn(new TaskLog4JMsg(taskRunID, strings[39] + hbtype));
        }
        return hbtype;
    }

    protected boolean allHaveSeed() throws ServerException {
        // On a cache hit this returns the stored answer without any peer calls.
        if (!hasCheckedAllHaveSeed) {
            // Starts optimistic, so an empty partition list yields true. It also stays true if the
            // check throws midway, but hasCheckedAllHaveSeed remains false, so the next call
            // repeats the check.
            allHaveSeed = true;
            if (run == null) {
                throw new ServerException(strings[28]);
            }
            Host host = run.getHost();
            loadPartitionDevicePaths();
            String devicePath;
            for (Iterator it = partitionDevicePaths.iterator(); it.hasNext(); ) {
                devicePath = (String) it.next();
                try {
                    // A partition path unknown for this host is logged and skipped. It does not
                    // clear allHaveSeed, so only known partitions decide the result.
                    Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(devicePath, host);
                    try {
                        // Only the not-found outcome matters here: a partition with no last
                        // finished base device in the active set makes the answer false.
                        PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(host.getActiveSet(), partition);
                    } catch (OMNotFoundException e) {
                        allHaveSeed = false;
                    }
                } catch (OMNotFoundException e) {
                    logger.warn(strings[29] + devicePath + strings[30]);
                }
            }
            hasCheckedAllHaveSeed = true;
        }
        return allHaveSeed;
    }

    protected void loadPartitionDevicePaths() throws ServerException {
        if (backupAllActiveDevices) try {
            // The paging bounds 0 and Integer.MAX_VALUE span the whole int range. Any configured
            // list is discarded in favour of the fetched one.
            partitionDevicePaths = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllPathsByHostEnabled(run.getHost(), 0, 2147483647);
        } catch (OMException e) {
            throw new ServerException(strings[31], e);
        }
        // Guards against a null result from the fetch, or from a list that was never set.
        if (partitionDevicePaths == null) partitionDevicePaths = new Vector();
    }

    protected void loadDiskDevicePaths() throws ServerException {
        if (backupAllActiveDevices) try {
            // Same replacement as for partitions, but using the disk peer client; an OMException
            // becomes a ServerException.
            diskDevicePaths = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllPathsByHostEnabled(run.getHost(), 0, 2147483647);
        } catch (OMException e) {
            throw new ServerException(strings[32], e);
        }
        if (diskDevicePaths == null) diskDevicePaths = new Vector();
    }

    public boolean needsTaskLock() {
        return true;
    }

    public String getClassName() {
        return (BackupTask.class).getName();
    }

    public Vector getPartitionDevicePaths() {
        return partitionDevicePaths;
    }

    public void setPartitionDevicePaths(Vector partitionDevicePaths) {
        // Null is turned into an empty Vector before storing, so the field is never null.
        if (partitionDevicePaths == null) partitionDevicePaths = new Vector();
        this.partitionDevicePaths = partitionDevicePaths;
    }

    public boolean isBackupAllActiveDevices() {
        return backupAllActiveDevices;
    }

    public void setBackupAllActiveDevices(boolean backupAllActiveDevices) {
        this.backupAllActiveDevices = backupAllActiveDevices;
    }

    protected TaskRun cleanupTask() throws DirtyException, ServerException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[35]);
        }
        // Reports progress before any work begins; the signal check that follows lets an interrupt
        // stop the task before disk cleanup.
        updateProgress(-99);
        signal.checkInterrupt();
        try {
            // Disk cleanup runs first. If it fails with a ServerException, the run is marked as an
            // error and returned at once, so partition cleanup is skipped. A DirtyException from
            // this stage is not caught and propagates.
            loadDiskDevicePaths();
            DiskCleanupWorker worker = new DiskCleanupWorker(getSignal(), run, diskDevicePaths);
            worker.doWork();
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[36]));
        } catch (ServerException e) {
            logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), strings[37] + e.getMessage()));
            if (logger.isDebugEnabled()) {
                logger.debug(strings[37], e);
            }
            setStateError();
            return run;
        }
        signal.checkInterrupt();
        try {
            loadPartitionDevicePaths();
            TaskWorker worker2;
            // The system property named by strings[6] selects the worker. When it is absent the
            // legacy cleanup worker runs; when it is present the alternate one does.
            if (System.getProperties().getProperty(strings[6]) == null) worker2 = new LegacyCleanupPartitionWorker(getSignal(), run, partitionDevicePaths); else worker2 = new AlternatePartitionCleanupWorker(getSignal(), run, partitionDevicePaths);
            worker2.doWork();
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[34]));
        } catch (DirtyException e) {
            logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), strings[33] + e.getMessage()));
            logger.error(strings[33], e);
            // A DirtyException is rethrown after the error state is set, while a ServerException
            // below is only logged and the run is returned in error state.
            setStateError();
            throw e;
        } catch (ServerException e) {
            logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), strings[33] + e.getMessage()));
            logger.error(strings[33], e);
            setStateError();
        }
        return run;
    }

    protected TaskRun executeTask() throws ServerException, InterruptedException {
        // Precondition: the host must have finished initialisation before any incremental group is
        // created.
        if (!run.getHost().isHostInitDone()) {
            throw new ServerException(strings[17]);
        }
        com.dalralin.backup.server.om.IncrementalGroup group;
        try {
            com.dalralin.backup.server.om.Set targetSet = run.getHost().getActiveSet();
            try {
                // The group is started before the encryption check below. An encrypted set whose
                // encryption setup is unfinished therefore fails after the group already exists.
                group = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().startNewIncrementalGroup(targetSet);
            } catch (OMException e) {
                throw new ServerException(strings[8], e);
            }
            if (targetSet.isUsingEncryption() && !targetSet.isEncryptInitDoneFinished()) {
                throw new ServerException(strings[5]);
            }
        } catch (OMException e) {
            throw new ServerException(strings[14], e);
        } catch (OMNotFoundException e) {
            throw new ServerException(strings[18], e);
        }
        com.dalralin.backup.server.task.PartBackupTask task = null;
        com.dalralin.backup.server.task.VerifyDiskSafeTask verifyDisk = null;
        updateProgress(0);
        logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[0]));
        getSignal().checkInterrupt();
        // Lists are loaded here and not at construction, so backupAllActiveDevices picks up the
        // host's enabled devices at run time.
        loadDiskDevicePaths();
        loadPartitionDevicePaths();
        if (diskDevicePaths != null && !diskDevicePaths.isEmpty()) {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[9]));
            task = new PartBackupTask(diskDevicePaths, group);
            // Disk devices go through a secondary PartBackupTask that shares the new group.
            // Partitions below go through a worker on the same group.
            runSecondaryTask(run.getHost(), task);
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[1]));
        } else {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[4]));
        }
        if (partitionDevicePaths != null && !partitionDevicePaths.isEmpty()) {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[19]));
            TaskWorker worker;
            // The same strings[6] property picks the partition worker. When it is absent the
            // worker from the task.worker package runs; otherwise the one from task.worker.backup
            // is used.
            if (System.getProperties().getProperty(strings[6]) == null) worker = new com.dalralin.backup.server.task.worker.PartitionBackupWorker(getSignal(), run, partitionDevicePaths, group); else worker = new PartitionBackupWorker(getSignal(), run, partitionDevicePaths, group);
            getSignal().checkInterrupt();
            try {
                worker.doWork();
                logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[16]));
            } catch (DirtyException e) {
                // Both failures are recorded with taskError. Only DirtyException is rethrown;
                // after a ServerException the run continues to the steps below if its state
                // allows.
                taskError(e);
                throw e;
            } catch (ServerException e) {
                taskError(e);
            }
        } else {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[20]));
        }
        getSignal().checkInterrupt();
        // Run state -1 skips the follow-up steps and the final state update, so the run keeps
        // whatever state it already has.
        if (run.getRunState() != -1) {
            if (!isUnlimitedIncrementals()) {
                logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[12]));
                // Runs only when isUnlimitedIncrementals is false for maxIncrementals; the limit
                // is applied to the host's active set.
                EnforceMaxIncrementalsTask maxIncTask = new EnforceMaxIncrementalsTask(run.getHost().getActiveSet(), maxIncrementals);
                runSecondaryTask(run.getHost(), maxIncTask);
                logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[15]));
            } else {
                logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[7]));
            }
            getSignal().checkInterrupt();
            if (isRunDefrag()) {
                logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[11]));
                ShrinkTask shrinkTask = new ShrinkTask(run.getHost().getActiveSet());
                runSecondaryTask(run.getHost(), shrinkTask);
                logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[2]));
            }
            getSignal().checkInterrupt();
            if (runVerify) {
                logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[10]));
                verifyDisk = new VerifyDiskSafeTask(run.getHost().getActiveSet().getSetID());
                // Verification covers the same partition list that was just backed up and targets
                // the last incremental.
                verifyDisk.setPartitionDevicePaths(partitionDevicePaths);
                verifyDisk.setVerifyLastIncremental(true);
                runSecondaryTask(run.getHost(), verifyDisk);
                logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[3]));
            }
            // Bit 0x10 of the run state decides the outcome. For example, 0x13 & 0x10 is 0x10,
            // giving an error state; 0x03 & 0x10 is 0, giving finished OK.
            if ((run.getRunState() & 0x10) > 0) setStateError(); else setStateFinishedOK();
        }
        logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[13]));
        return run;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isGenerateFileList() {
        return generateFileList;
    }

    public void setGenerateFileList(boolean generateFileList) {
        this.generateFileList = generateFileList;
    }

    public boolean isRunVerify() {
        return runVerify;
    }

    public void setRunVerify(boolean runVerify) {
        this.runVerify = runVerify;
    }

    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    public Vector getDiskDevicePaths() {
        return diskDevicePaths;
    }

    public void setDiskDevicePaths(Vector diskDevicePaths) {
        if (diskDevicePaths == null) diskDevicePaths = new Vector();
        this.diskDevicePaths = diskDevicePaths;
    }

    public int getMaxIncrementals() {
        return maxIncrementals;
    }

    public void setMaxIncrementals(int val) {
        maxIncrementals = val;
    }

    public boolean isUnlimitedIncrementals() {
        // The check is delegated to EnforceMaxIncrementalsTask, so this class and that task judge
        // the same value the same way.
        return EnforceMaxIncrementalsTask.isUnlimitedIncrementals(maxIncrementals);
    }

    public boolean isRunDefrag() {
        return !skipDefrag;
    }

    public void setRunDefrag(boolean val) {
        skipDefrag = !val;
    }

    /**
     * Builds a fresh map per call, keyed by entries of the strings table. Numbers and flags are
     * boxed, and the device lists are converted to arrays.
     */
    public Map toMapForApi() {
        Map buf = new HashMap();
        buf.put(strings[24], new Integer(getMaxIncrementals()));
        buf.put(strings[22], new Boolean(isRunVerify()));
        buf.put(strings[23], new Boolean(isRunDefrag()));
        buf.put(strings[25], new Boolean(isBackupAllActiveDevices()));
        // getDiskDevicePaths and getPartitionDevicePaths never return null under the class's own
        // setters and loaders, so toArray here is not guarded.
        buf.put(strings[21], getDiskDevicePaths().toArray());
        buf.put(strings[26], getPartitionDevicePaths().toArray());
        return buf;
    }
}
