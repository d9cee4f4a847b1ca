package com.dalralin.backup.server.task.worker.mysql;

import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

/**
 * Writes the files of a MySQL instance's backup that the agent could not
 * back up this time: the files of the instance's last finished backup of the
 * same partition in the set are copied under this backup's file name, so the
 * recovery point keeps the instance's configuration.
 */
public class MysqlBackupWriter {

	private MysqlBackupWriter() {
	}

	/**
	 * Copies the files of the instance's last finished backup to the given
	 * backup's files.
	 * 
	 * @param signal checked for an interrupt before each file
	 * @param run the backup's task run
	 * @param set the disk safe's set
	 * @param setDir the set's directory, where the files lie
	 * @param incremental the instance's backup whose files are written
	 * @param quota charged with the bytes copied
	 */
	public static void write(TaskSignal signal, TaskRun run, Set set, File setDir, MYSQLIncremental incremental,
			QuotaTracker quota) throws ServerException, InterruptedException, OMException {
		MYSQLIncremental last = findLastFinished(set, incremental);
		if (last == null) {
			return;
		}
		String from = last.getFileName();
		String to = incremental.getFileName();
		File[] files = setDir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!file.getName().startsWith(from)) {
				continue;
			}
			signal.checkInterrupt();
			File target = new File(setDir, to + file.getName().substring(from.length()));
			try {
				Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new ServerException(target.getPath(), e);
			}
			if (quota != null) {
				quota.writeUsed(target.length());
			}
		}
	}

	/** The instance's finished backup of the same partition with the highest incremental number below this one's. */
	private static MYSQLIncremental findLastFinished(Set set, MYSQLIncremental incremental) throws OMException {
		Iterator records;
		try {
			records = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient()
					.doGetAllByInstanceHostSet(incremental.getMysqlInstance(), set.getHost(), set, 0, Integer.MAX_VALUE).iterator();
		} catch (OMNotFoundException e) {
			return null;
		}
		long current = incremental.getIncremental().getIncrementalID();
		MYSQLIncremental last = null;
		while (records.hasNext()) {
			MYSQLIncremental candidate = (MYSQLIncremental) records.next();
			long id = candidate.getIncremental().getIncrementalID();
			if (candidate.isIncrementalFinished() && id < current
					&& String.valueOf(candidate.getDevicePath()).equals(incremental.getIncremental().getDevice().getDevicePath())
					&& (last == null || id > last.getIncremental().getIncrementalID())) {
				last = candidate;
			}
		}
		return last;
	}
}
