/*
 * Removes unfinished incrementals from each listed partition of a host's active set and updates
 * quota usage as it goes. doWork loads the set and a QuotaTracker, then for each enabled partition
 * opens a file layer, runs SeedCleanupWorker, and deletes the latest unfinished incremental for
 * the set until the latest one is finished or none remain. Seed incrementals have all their files
 * and data-file records deleted. Other incrementals first have their recorded blocks written back
 * through the file layer, then their files deleted. The private helpers work on the shared fields
 * partition, fileLayer, incremental and quota, so they must run only after doWork has set those
 * fields.
 */
package com.dalralin.backup.server.task.worker.cleanup;

import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.extent.BlockInfo;
import com.dalralin.backup.server.filelayer.extent.BlockMapReader;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.BlockMapWriter;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 
 * Cleans up unfinished incrementals of the given partitions.
 *
 */
public class LegacyCleanupPartitionWorker extends TaskWorker {

	/** Message texts, stored XOR-encoded and decoded once at class load. */
	private static final String[] MESSAGES;

	static {
		String[] encoded = { "", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		MESSAGES = new String[encoded.length];
		// Every entry is decoded at class load, so MESSAGES has one decoded text for each encoded
		// entry, at the same index.
		for (int index = 0; index < encoded.length; index++) {
			MESSAGES[index] = decode(encoded[index]);
		}
	}

	private static Logger logger = Logger
			.getLogger(LegacyCleanupPartitionWorker.class.getName());
	/**
	 * These fields hold the partition currently being processed. doWork reassigns them on each
	 * pass, and the private helpers read them.
	 */
	private Partition partition;
	private PartitionFileLayer fileLayer;
	private Host host;
	private Set set;
	private Incremental incremental;
	/**
	 * Holds partition primary keys; doWork casts each element to String.
	 */
	private Vector partitionIds;
	private QuotaTracker quota;

	public LegacyCleanupPartitionWorker(TaskSignal signal, TaskRun run,
			Vector partitionIds) {
		super(signal, run);
		this.partitionIds = partitionIds;
	}

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, so index 7 uses
	 * keyAt(2). Interning the result returns the canonical String instance.
	 */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ keyAt(index % 5));
		}
		return new String(chars).intern();
	}

	/**
	 * The keys cycle with period five; positions 4 and above fall to the default branch.
	 */
	private static int keyAt(int position) {
		switch (position) {
		case 0:
			return 29;
		case 1:
			return 34;
		case 2:
			return 118;
		case 3:
			return 51;
		default:
			return 23;
		}
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		// When this flag is set, both loops below stop after their first pass.
		boolean modelChecks = SeedCleanupWorker.MODEL_CHECKS;
		// Counts partitions where at least one unfinished incremental was removed.
		int count = 0;
		try {
			host = run.getHost();
			try {
				set = PeerClientFactory.getPeerClientFactory()
						.getSetPeerClient().doGetByPK(host.getActiveSetID(),
								host);
			} catch (OMException e) {
				ServerException sE = new ServerException(
						MESSAGES[17], e);
				logger.error(new TaskLog4JMsg(run.getTaskRunID(),
						sE.getMessage()));
				throw sE;
			} catch (OMNotFoundException e) {
				ServerException sE = new ServerException(MESSAGES[12]
						+ host.getActiveSetID() + MESSAGES[13], e);
				logger.error(new TaskLog4JMsg(run.getTaskRunID(),
						sE.getMessage()));
				throw sE;
			}
			// The quota field can still hold a tracker from an earlier call, so that tracker is
			// closed before it is replaced.
			if (quota != null) {
				quota.close();
			}
			quota = new QuotaTracker(signal, set, true);
			signal.checkInterrupt();
			Iterator iPartitions = partitionIds.iterator();
			while (iPartitions.hasNext()) {
				signal.checkInterrupt();
				String partitionId = (String) iPartitions.next();
				try {
					try {
						partition = PeerClientFactory.getPeerClientFactory()
								.getPartitionPeerClient()
								.doGetByPK(partitionId, host);
					} catch (OMException e) {
						throw new ServerException(MESSAGES[20]
								+ partitionId + MESSAGES[1], e);
					} catch (OMNotFoundException e) {
						// An unknown partition id is logged and skipped, so the remaining
						// partitions are still processed.
						logger.warn(new TaskLog4JMsg(run.getTaskRunID(),
								MESSAGES[24] + partitionId
										+ MESSAGES[26]
										+ MESSAGES[1]));
						continue;
					}
					// Disabled partitions and partitions of unknown type are skipped without
					// opening a file layer.
					if (partition.isEnabled() == false
							|| partition.isUnknownUnsupportedType()) {
						if (logger.isDebugEnabled()) {
							logger.debug(MESSAGES[23]
									+ partition.getDevicePath() + MESSAGES[1]);
						}
						continue;
					}
					boolean doFinalCleanup = false;
					try {
						fileLayer = FileLayerFactory.getInstance()
								.open(host, set, partition, false);
					} catch (FileLayerException fLE) {
						logger.error(new TaskLog4JMsg(run.getTaskRunID(),
								MESSAGES[15]
										+ host.getActiveSetID() + ""
										+ MESSAGES[30] + partitionId + MESSAGES[1]));
						logger.error(new TaskLog4JMsg(run.getTaskRunID(), fLE
								.getMessage()));
						throw fLE;
					}
					try {
						(new SeedCleanupWorker(signal, run, set, partition))
								.doWork();
					} catch (Throwable t) {
					}
					doFinalCleanup = true;
					int successful = 0;
					// Each pass deletes the set's current last incremental, so an earlier one
					// becomes last on the next pass. The loop ends when the last incremental is
					// finished or the lookup throws OMNotFoundException.
					while (doFinalCleanup) {
						try {
							incremental = partition
									.getLastIncrementalForSet(set);
							if (incremental.isIncrementalFinished()) {
								doFinalCleanup = false;
								continue;
							}
							signal.checkInterrupt();
							logger.info(new TaskLog4JMsg(run.getTaskRunID(),
									MESSAGES[21] + partition.getDevicePath()
											+ MESSAGES[16]
											+ incremental.getIncrementalID()
											+ MESSAGES[1]));
							// A seed has nothing to replay, so its incremental and storage files,
							// the file layer's index and data files, and all data-file records for
							// this set and partition are deleted.
							if (incremental.isSeed()) {
								deleteIncrementalData();
								int deleteCnt = PeerClientFactory
										.getPeerClientFactory()
										.getOmDataFilePeerClient()
										.doDeleteAllSetDevice(set, partition);
								logger.info((new TaskLog4JMsg(
										run.getTaskRunID(), MESSAGES[18]
												+ deleteCnt
												+ MESSAGES[14]
												+ partition.getDevicePath()
												+ MESSAGES[16]
												+ incremental
														.getIncrementalID()
												+ MESSAGES[1]))
										.toString());
							} else {
								// The layer is reopened before the replay because
								// replayIncrementalBlocks reads and writes through it.
								try {
									fileLayer.open();
								} catch (FileLayerException fLE) {
									logger.error(new TaskLog4JMsg(run
											.getTaskRunID(),
											MESSAGES[28]
													+ host.getActiveSetID()
													+ "" + MESSAGES[30]
													+ partitionId + MESSAGES[1]));
									throw fLE;
								}
								try {
									replayIncrementalBlocks();
								} catch (InvalidArgumentException iAE) {
									throw new ServerException(iAE);
								}
								if (logger.isDebugEnabled()) {
									logger.debug(MESSAGES[29]);
								}
								// Files are deleted only after the replay has written the blocks
								// back. A failure during the replay leaves the files in place.
								deleteIncrementalFile();
								if (logger.isDebugEnabled()) {
									logger.debug(MESSAGES[19]);
								}
								deleteStorageFile();
								if (logger.isDebugEnabled()) {
									logger.debug(MESSAGES[22]);
								}
							}
							// Both branches end here: the shared cleanup runs, then the
							// incremental's record is deleted. Clearing the field afterwards keeps
							// the helpers from acting on a deleted incremental.
							SeedCleanupWorker.cleanupIncremental(signal, run,
									set, fileLayer.getDir(), incremental, quota);
							PeerClientFactory.getPeerClientFactory()
									.getIncrementalPeerClient()
									.doDelete(incremental);
							incremental = null;
							++successful;
						} catch (OMNotFoundException e) {
							doFinalCleanup = false;
						}
						if (modelChecks) {
							break;
						}
					}
					if (successful > 0) {
						++count;
					}
				} finally {
					// Resetting fileLayer to null means that a later partition skipped before
					// opening does not release this layer a second time.
					if (fileLayer != null) {
						FileLayerFactory.getInstance().release(fileLayer);
						fileLayer = null;
					}
				}
				if (modelChecks) {
					break;
				}
			}
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),
					MESSAGES[25] + count + MESSAGES[27]));
		} catch (DirtyException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[31]);
			}
			throw e;
		} catch (ServerException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[31]);
			}
			throw e;
		} finally {
			if (quota != null) {
				quota.close();
			}
		}
	}

	/**
	 * Reports whether the file layer still holds the incremental file for the current incremental,
	 * which is the input the replay reads.
	 */
	private boolean hasPendingWork() throws ServerException {
		return fileLayer.hasIncrementalFile(incremental);
	}

	/**
	 * Cleans up the file layer's index and data files.
	 */
	private void cleanupFileLayer() throws ServerException {
		// The index is deleted before the data files, and both calls are charged against the same
		// quota tracker.
		fileLayer.deleteIndex(run, quota);
		fileLayer.deleteDataFiles(run, quota);
	}

	/**
	 * Attempts to delete the storage file of the current incremental.
	 * 
	 * @throws ServerException
	 *             thrown if an error condition is detected.
	 */
	private void deleteStorageFile() throws ServerException {
		// A null fileLayer or incremental raises NullPointerException here, which is rethrown as a
		// ServerException.
		File stoFile = null;
		try {
			stoFile = new File(fileLayer.getDir(),
					(incremental.getStorageDevName() + MESSAGES[38]));
		} catch (NullPointerException e) {
			throw new ServerException(
					MESSAGES[33], e);
		}
		// A missing storage file is logged and treated as already deleted.
		if (stoFile.exists() == false) {
			logger.info((new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[39]
					+ stoFile.getAbsolutePath()
					+ MESSAGES[13])).toString());
			if (!SeedCleanupWorker.MODEL_CHECKS) {
				return;
			}
		}
		// A false return from File.delete, where the file exists but cannot be removed, stops the
		// cleanup with a ServerException.
		if (stoFile.delete() == false) {
			throw new ServerException(
					MESSAGES[41]
							+ stoFile.getAbsolutePath() + MESSAGES[1]);
		}
		logger.info((new TaskLog4JMsg(run.getTaskRunID(),
				MESSAGES[40] + partition.getDevicePath()
						+ MESSAGES[1]))
				.toString());
	}

	private void deleteIncrementalFile() throws ServerException {
		File ibtFile = null;
		// The size is taken before deletion so quota can be credited. A missing file leaves the
		// size at 0, so the credit is zero.
		long size = 0;
		try {
			ibtFile = new File(fileLayer.getDir(), (incremental.getFileName() + MESSAGES[36]));
		} catch (NullPointerException e) {
			throw new ServerException(MESSAGES[33], e);
		}
		if (ibtFile.exists() == false) {
			logger.info((new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[34]
					+ ibtFile.getAbsolutePath() + MESSAGES[13])).toString());
			if (!SeedCleanupWorker.MODEL_CHECKS) {
				return;
			}
		} else {
			size = ibtFile.length();
		}
		if (ibtFile.delete() == false) {
			throw new ServerException(MESSAGES[32]
							+ ibtFile.getAbsolutePath() + MESSAGES[1]);
		} else {
			// Quota is credited only after the delete succeeds. For example, a 4096-byte file
			// reduces used space by 4096.
			quota.writeUsed(-size);
		}
		logger.info((new TaskLog4JMsg(run.getTaskRunID(),
				MESSAGES[35] + partition.getDevicePath()
						+ MESSAGES[37] + incremental.getIncrementalID() + MESSAGES[1])).toString());
	}

	/**
	 * Does a cleanup of all incremental-related data.
	 * 
	 * @throws ServerException
	 *             thrown if an error condition is detected.
	 */
	private void deleteIncrementalData() throws ServerException {
		// The incremental file is deleted first so that its size is credited before the index and
		// data files are removed.
		deleteIncrementalFile();
		deleteStorageFile();
		cleanupFileLayer();
	}

	/**
	 * Writes back every block the file layer recorded for the current incremental, reading them
	 * page by page from the block map.
	 */
	private void replayIncrementalBlocks() throws ServerException,
			InterruptedException, InvalidArgumentException {
		boolean modelChecks = SeedCleanupWorker.MODEL_CHECKS;
		BlockMapReader reader = null;
		BlockMapWriter writer = null;
		long incNum = 0;
		long fileLayerRecords = 0;
		incNum = incremental.getIncrementalID();
		// Without an incremental file there are no blocks to write, so only the index and data
		// files are removed.
		if (hasPendingWork() == false) {
			cleanupFileLayer();
			return;
		}
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[2]);
			}
			reader = new BlockMapReader(fileLayer);
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[10]);
			}
			writer = new BlockMapWriter(fileLayer);
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[3]);
			}
			fileLayerRecords = reader.getTable().getPageCount();
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[6]);
			}
			// Doubling the hint keeps the map at half load. A hint of 1000 gives a capacity of
			// 2048 with a resize threshold of 1536, so 1000 entries never trigger a rehash.
			Map blockMap = new HashMap(2 * reader.getCapacityHint());
			for (long recordNum = 0; recordNum < fileLayerRecords; recordNum++) {
				signal.checkInterrupt();
				// Collects into blockMap the blocks this page holds for incremental incNum. A
				// count of zero or less means the page is skipped.
				int newWrites = reader
						.collectBlocks(recordNum, incNum, blockMap);
				if (logger.isDebugEnabled()) {
					logger.debug(MESSAGES[5] + recordNum
							+ MESSAGES[4] + newWrites + MESSAGES[1]);
				}
				if (newWrites <= 0) {
					continue;
				}
				Iterator set = blockMap.keySet().iterator();
				while (set.hasNext()) {
					BlockInfo blockInfo = (BlockInfo) set.next();
					BlockAddress address = (BlockAddress) blockMap
							.get(blockInfo);
					if (logger.isDebugEnabled()) {
						logger.debug(MESSAGES[5] + recordNum
								+ MESSAGES[8] + address + MESSAGES[1]);
					}
					// Each key's payload is written to the block address stored as its value.
					writer.write(address, blockInfo.getPayload());
					if (modelChecks) {
						break;
					}
				}
			}
		} finally {
			// The reader and writer are closed in separate try blocks, so a failure closing one
			// still closes the other. Close errors are logged rather than thrown, which keeps any
			// exception from the loop.
			if (reader != null) {
				try {
					reader.close();
					if (logger.isDebugEnabled()) {
						logger.debug(MESSAGES[7]);
					}
				} catch (Throwable t) {
					logger.error(MESSAGES[11], t);
				}
			}
			if (writer != null) {
				try {
					writer.close();
					if (logger.isDebugEnabled()) {
						logger.debug(MESSAGES[9]);
					}
				} catch (Throwable t) {
					logger.error(MESSAGES[0], t);
				}
			}
		}
	}
}
