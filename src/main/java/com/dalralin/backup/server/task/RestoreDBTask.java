/*
 * Wraps one MysqlBackupWorker job as a server task. The constructor stores a MySQL instance ID (as
 * a UUID string), a set ID, an incremental ID and a device path, and executeTask builds a worker
 * from those fields, runs it and records the outcome on the inherited run. The passphrase is
 * transient, so it is never serialized and has to be supplied through setPassphrase after
 * construction or deserialization and before executeTask. Name, description, type and permissions
 * are the same for every instance, needsTaskLock always answers true, and cleanupTask does nothing
 * beyond an optional debug log.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.MysqlBackupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class RestoreDBTask extends Task implements Serializable, TaskForSet {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(RestoreDBTask.class.getName());
    public static final String NAME = decode("");
    public static final String DESCRIPTION = decode("");
    public static final int TYPE = 5;
    /**
     * getRequiredPermissions returns this same array, not a copy, so changing its elements changes
     * them for every instance and every caller.
     */
    public static final int[] REQUIRED_PERMISSIONS = {4, 2};
    private String mysqlInstanceID;
    private long setID;
    private long mysqlIncrementalID;
    private String instanceDescription;
    private String devicePath;
    private String docString;
    private boolean overwrite;
    private transient String passphrase;

    /**
     * docString and instanceDescription start as null and change only through their setters;
     * newWorker reads docString when it is called, so a value set after executeTask has begun does
     * not reach that worker.
     */
    public RestoreDBTask(String mysqlInstanceID,
                         long setID,
                         long incrementalID,
                         String devicePath) {
        this.mysqlInstanceID = mysqlInstanceID;
        this.setID = setID;
        this.mysqlIncrementalID = incrementalID;
        this.devicePath = devicePath;
        this.docString = null;
        this.instanceDescription = null;

    }

    // Reverses the XOR obfuscation applied to this class's string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five keys picked by its index modulo 5, so the
            // key pattern repeats every five characters and the same routine both applies and
            // undoes the change.
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() makes equal results share one String instance across the class.
        return new String(chars).intern();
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

    public int getTaskType() {
        return TYPE;
    }

    public boolean needsTaskLock() {
        return true;
    }

    public String getClassName() {
        return RestoreDBTask.class.getName();
    }

    private static final String cleanupLogMessage = decode("");


    /**
     * No cleanup is done here; it returns null instead of a TaskRun and writes its fixed message
     * only when debug logging is enabled.
     */
    protected TaskRun cleanupTask() throws ServerException, InterruptedException {
        if (logger.isDebugEnabled())
            logger.debug(cleanupLogMessage);
        return null;
    }

    protected TaskRun executeTask() throws ServerException, InterruptedException {
        MysqlBackupWorker worker = newWorker();

        worker.setRestoreDir(this.passphrase);

        updateProgress(-99);

        try {
            worker.doWork();
        } catch (ServerException e) {
            fatalError(e);
        }

        // The run is marked finished OK only if its state is not -1 at this point; either way the
        // same run object is returned.
        if (this.run.getRunState() != -1) {
            setStateFinishedOK();
        }

        return this.run;
    }

    /**
     * Protected so a subclass can supply another worker. The instance ID string is parsed into a
     * UUID whose two 64-bit halves are passed separately, along with the set, incremental, device
     * path and docString as they are at call time.
     */
    protected MysqlBackupWorker newWorker() {
        UUID instanceID = new UUID(this.mysqlInstanceID);
        MysqlBackupWorker worker = new MysqlBackupWorker(this.signal,
                this.run,
                instanceID.getMostSignificantBits(),
                instanceID.getLeastSignificantBits(),
                this.setID,
                this.mysqlIncrementalID,
                this.devicePath,
                this.docString);
        return worker;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    public boolean supportsRecurrenceWhenEncrypted() {
        return false;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getPassphrase() {
        return this.passphrase;
    }

    public long getSetID() {
        return this.setID;
    }

    public String getDocString() {
        return this.docString;
    }

    public void setDocString(String docString) {
        this.docString = docString;
    }

    public String getMysqlInstanceID() {
        return this.mysqlInstanceID;
    }

    public long getMysqlIncrementalID() {
        return this.mysqlIncrementalID;
    }

    public String getInstanceDescription() {
        return this.instanceDescription;
    }

    public void setInstanceDescription(String instanceDescription) {
        this.instanceDescription = instanceDescription;
    }
}
