package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Deletes a disk safe (set) of the task's host: its directory of stored data, its recovery
 * points and the set itself.
 */
public class DeleteSafeSetTask extends DeleteTask implements Serializable, TaskForSet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DeleteSafeSetTask.class.getName());

	private final long setID;
	private transient String passphrase;

	public DeleteSafeSetTask(long setID) {
		super();
		this.setID = setID;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		Host host = run.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPKIncludeDeleted(setID, host);
		signal.checkInterrupt();
		deleteSet(this, host, set, isOnlyDeleteFromDB());
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	/**
	 * Deletes a set: unless only the records are to go, its directory first, then its recovery points and
	 * the set record.
	 */
	static void deleteSet(Task task, Host host, Set set, boolean onlyFromDB) throws ServerException, InterruptedException {
		if (!onlyFromDB && set.getStorageDisk() != null) {
			File dir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), false);
			long freed = deleteTree(task, dir);
			logger.info(new TaskLog4JMsg(task.getTaskRunID(), dir.getPath() + ": " + freed));
		}
		PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDeleteAllBySet(set);
		PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(set);
	}

	/**
	 * Deletes a file or a directory with all it holds.
	 *
	 * @return the bytes freed
	 */
	static long deleteTree(Task task, File file) throws ServerException, InterruptedException {
		long freed = 0L;
		task.getSignal().checkInterrupt();
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				freed += deleteTree(task, child);
			}
		} else {
			freed = file.length();
		}
		if (file.exists() && !file.delete()) {
			throw new ServerException(file.getPath());
		}
		return freed;
	}

	public boolean supportsOnlyDeleteFromDB() {
		return true;
	}

	public long getSetID() {
		return setID;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}
}
