/*
 * Configures and runs a FileBackupWorker over a CheckedFileList for one backup set as a server
 * task. The constructor defaults to the same location and host, no overwrite and no encryption;
 * setters, including the combined setToSameLocation, setToSameHost and setEncrypted overloads,
 * change those choices. executeTask passes them to the worker in a fixed order, then calls doWork
 * and records the outcome on the run. The alternate host is kept as two long halves of a UUID plus
 * a flag that switches to host-name mode when a null UUID is given, and the transient passphrase
 * must be set again after deserialization.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.FileBackupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class RestoreFilesTask extends Task implements Serializable, TaskForSet {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(RestoreFilesTask.class.getName());
    public static final String NAME = decode("");
    public static final String DESCRIPTION = decode("");
    public static final int TYPE = 5;
    public static final int[] REQUIRED_PERMISSIONS = {4, 2};
    /**
     * The constructor stores the caller's list reference, and newWorker passes that same reference
     * to the worker.
     */
    protected CheckedFileList checkedFileList = null;
    protected boolean toSameLocation;
    protected String altLocation;
    protected boolean overwrite;
    protected boolean isEncrypted;
    protected long setID;
    //to same host
    private boolean toSameHost;
    /**
     * True once setAltHostID has been given null; getAltHostID then returns null instead of
     * building a UUID.
     */
    private boolean toIPHostName = false;
    /**
     * The halves are kept apart so getAltHostID can rebuild a UUID on each call; they keep their
     * old values when host-name mode is switched on.
     */
    private long altHostIDMost;
    private long altHostIDLeast;
    private String altHostName;
    private transient String passphrase;

    public RestoreFilesTask(long setID, CheckedFileList cfl) {
        this.setID = setID;
        this.checkedFileList = cfl;
        this.toSameLocation = true;
        this.toSameHost = true;
        this.overwrite = false;
        this.isEncrypted = false;
    }

    // Reverses the XOR obfuscation applied to this class's string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Same scheme as RestoreDBTask.decode, but with this class's own five keys, so strings
            // meant for one class do not come out right through the other.
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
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
        return RestoreFilesTask.class.getName();
    }

    private static final String cleanupLogMessage = decode("");

    protected TaskRun cleanupTask() throws ServerException, InterruptedException {
        if (logger.isDebugEnabled())
            logger.debug(cleanupLogMessage);
        return null;
    }

    protected TaskRun executeTask() throws ServerException, InterruptedException {
        FileBackupWorker worker = newWorker();
        // Each configure call reads the fields as they are now, so later setter calls do not
        // affect this run. In host-name mode getAltHostID yields null, so configureHost gets a
        // null ID alongside altHostName.
        worker.setPathBasedAndAlternate(this.toSameLocation, this.altLocation);
        worker.configureHost(this.toSameHost, getAltHostID(), this.altHostName);
        worker.configureCompressionAndBase(this.isEncrypted, this.passphrase);
        worker.setMetadataOnly(this.overwrite);

        updateProgress(-99);
        try {
            worker.doWork();
        } catch (ServerException e) {
            fatalError(e);
        }

        // setStateFinishedOK is skipped only when the run state is -1; the run object is returned
        // in both cases.
        if (run.getRunState() != -1) {
            setStateFinishedOK();
        }

        return run;
    }

    /**
     * Protected so a subclass can supply another worker; signal and run are the fields inherited
     * from Task.
     */
    protected FileBackupWorker newWorker() {
        return new FileBackupWorker(this.signal, this.run, this.checkedFileList);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getAltLocation() {
        return altLocation;
    }

    public void setAltLocation(String altLocation) {
        this.altLocation = altLocation;
    }

    public CheckedFileList getCheckedFileList() {
        return checkedFileList;
    }

    public void setCheckedFileList(CheckedFileList checkedFileList) {
        this.checkedFileList = checkedFileList;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    /**
     * Sets the flag and the passphrase together; executeTask hands both to
     * configureCompressionAndBase.
     */
    public void setEncrypted(boolean isEncrypted, String passphrase) {
        setEncrypted(isEncrypted);
        setPassphrase(passphrase);
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isToSameLocation() {
        return toSameLocation;
    }

    public void setToSameLocation(boolean toSameLocation) {
        this.toSameLocation = toSameLocation;
    }

    /**
     * altLocation is stored even when toSameLocation is true, and executeTask passes it to the
     * worker in either case.
     */
    public void setToSameLocation(boolean toSameLocation, String altLocation) {
        setToSameLocation(toSameLocation);
        setAltLocation(altLocation);
    }

    /**
     * Returns the shared static array itself, so callers must not modify it.
     */
    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    public boolean supportsRecurrenceWhenEncrypted() {
        return false;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public long getSetID() {
        return this.setID;
    }

    /**
     * A new UUID object is built on every call, so two calls give equal but not identical values.
     */
    public UUID getAltHostID() {
        if (this.toIPHostName)
            return null;
        else
            return new UUID(this.altHostIDMost, this.altHostIDLeast);
    }

    /**
     * A null ID switches to host-name mode without clearing the stored halves; a non-null ID
     * replaces both halves and leaves that mode.
     */
    public void setAltHostID(UUID altHostID) {
        if (altHostID != null) {
            this.altHostIDMost = altHostID.getMostSignificantBits();
            this.altHostIDLeast = altHostID.getLeastSignificantBits();
            this.toIPHostName = false;
        } else
            this.toIPHostName = true;

    }

    public String getAltHostName() {
        return altHostName;
    }

    public void setAltHostName(String altHostName) {
        this.altHostName = altHostName;
    }

    public boolean isToSameHost() {
        return toSameHost;
    }

    public void setToSameHost(boolean toSameHost) {
        this.toSameHost = toSameHost;
    }

    /**
     * Applies all three in order; passing a null altHostID here also switches to host-name mode,
     * exactly as setAltHostID does.
     */
    public void setToSameHost(boolean toSameHost, UUID altHostID, String altHostName) {
        setToSameHost(toSameHost);
        setAltHostID(altHostID);
        setAltHostName(altHostName);
    }

    public String getPassphrase() {
        return this.passphrase;
    }
}
