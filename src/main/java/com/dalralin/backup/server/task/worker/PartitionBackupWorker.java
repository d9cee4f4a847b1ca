/*
 * Backs up a host's partitions by talking to a remote agent over a socket and writing the blocks
 * it receives into the storage layers of the host's active set. doWork loads the set and, for each
 * partition id, creates an Incremental and calls backupPartition. backupPartition opens or creates
 * the file layer and negotiates with the agent through sendIncrementalHeader, which may first
 * stream the previous incremental's checksums through streamBlocks and sendBlockBatch. It then
 * takes a checksum-verified block map from receiveVerifiedBytes and consumes blocks that a
 * NetProducer thread puts into a bounded queue. Instance fields carry state between these steps,
 * so the header exchange must finish before blockSize, blockCount and queueFactor are read.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.xml.XmlDocumentWrapper;
import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.index.CachedFile;
import com.dalralin.backup.server.filelayer.index.Cursor;
import com.dalralin.backup.server.filelayer.index.RankedBitArray;
import com.dalralin.backup.server.filelayer.partition.BlockRecordFile;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.extent.BlockInfo;
import com.dalralin.backup.server.filelayer.extent.BlockWriter;
import com.dalralin.backup.server.filelayer.extent.ExtentHandler;
import com.dalralin.backup.server.filelayer.FileLayerStatsPrinter;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockfile.BlockFileWriter;
import com.dalralin.backup.server.filelayer.blockfile.FixedBuffer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.NetProducer;
import com.dalralin.backup.server.task.util.ProducerConsumerBlockFactory;
import com.dalralin.backup.server.task.util.ProducerConsumerQueue;
import com.dalralin.backup.server.task.worker.mysql.MysqlBackupWriter;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.Digest;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * One worker handles one task run; signal and run come from TaskWorker and are used for interrupt
 * checks, run state and tagging every log message with the task run id.
 */
public class PartitionBackupWorker extends TaskWorker {
	  private static Logger log3 = Logger.getLogger(PartitionBackupWorker.class.getName());

	  /**
	   * The same value appears as a literal for the length of blockRecords, as the batch flush
	   * point in streamBlocks and as the batch size announced to the agent.
	   */
	  public static final int BLOCK_BATCH_SIZE = 10240;

	  /**
	   * sendBlockBatch uses the literal 3 for this limit in its retry loop.
	   */
	  public static final int MAX_RETRIES = 3;

	  /**
	   * The 0.05 and 0.1 shares appear as literals: the header exchange reports base plus 5% of
	   * the partition's share, the consumer starts at base plus 10%, and block progress fills the
	   * share minus 15%.
	   */
	  public static final double PROGRESS_SETUP_SHARE = 0.05D;

	  public static final double PROGRESS_PREPARE_SHARE = 0.1D;

	  public static final double PROGRESS_INIT_SHARE = 0.05D;

	  /**
	   * Matches the literal 20 that backupPartition compares blocksSinceReport against before it
	   * reports progress.
	   */
	  public static final int PROGRESS_UPDATE_INTERVAL = 20;

	  /**
	   * Holds partition id Strings (cast in doWork); its size divides the 100% progress range.
	   */
	  protected Vector partitionIds;

	  /**
	   * Created in doWork once the set is known, handed to every file-layer writer, and closed in
	   * doWork's finally block.
	   */
	  protected QuotaTracker quota;

	  /**
	   * Opened once per partition in backupPartition and set back to null after the disconnect, so
	   * the finally blocks in backupPartition and doWork only disconnect a socket that is still
	   * open.
	   */
	  protected AgentSocket agentSocket;

	  /**
	   * Framed channel over agentSocket; the header, MySQL config, status and checksum replies are
	   * read through it, while bulk block data and batch commands go through agentSocket directly.
	   */
	  protected AgentChannel agentProtocol;

	  protected Host host;

	  protected Set set;

	  /**
	   * Replaced for each partition; its id is stamped on every BlockInfo written while that
	   * partition is backed up.
	   */
	  protected Incremental incremental;

	  /**
	   * Set only for non-seed incrementals, and must be finished; backupPartition opens
	   * lastChecker from it.
	   */
	  protected Incremental lastIncremental;

	  /**
	   * Read from the agent's start reply; multiplies the queue depth and is passed to
	   * NetProducer.
	   */
	  protected int queueFactor;

	  /**
	   * Block size and block count come from the agent's start reply. Their product becomes the
	   * partition size, and blockCount also sizes the checker and the RankedBitArray and scales
	   * the progress calculation.
	   */
	  protected int blockSize;

	  protected long blockCount;

	  /**
	   * Filled only when the agent is at or above 65542; otherwise it keeps its previous value.
	   */
	  protected String deviceMountPoint = null;

	  /**
	   * 20 bytes per batch entry (4-byte block id plus 16-byte checksum), so 10240 entries fit
	   * into 204800 bytes.
	   */
	  protected byte[] dataBuffer;

	  protected ByteBuffer dataByteBuffer;

	  /**
	   * Reusable BlockInfo slots that streamBlocks fills through copyTo and sendBlockBatch
	   * serializes; initBlockRecords creates every slot once in the constructor.
	   */
	  protected BlockInfo[] blockRecords;

	  /**
	   * Shared by sendBlockBatch and receiveVerifiedBytes, which each reset it before use.
	   */
	  protected Digest digest;

	  /**
	   * Wraps digestBytes, so a digest written into the array is what sendBlockBatch sends.
	   */
	  protected ByteBuffer digestByteBuffer;

	  protected byte[] digestBytes;

	  /**
	   * Integer percent given to each partition: 100 / 3 partitions gives 33, so the last
	   * partition ends near 99 rather than 100.
	   */
	  protected int progressPerPartition;
	  
	  /**
	   * progressPerPartition times the number of partitions found so far, e.g. 33 * 2 = 66 for the
	   * third one.
	   */
	  protected int progressBase;
	  
	  /**
	   * Throttles progress reports to one per 20 consumed blocks, and only when the block number
	   * has advanced past the last reported one.
	   */
	  protected long lastReportedBlock;
	  
	  protected int blocksSinceReport;

	  protected IncrementalGroup incrementalGroup;

	  /**
	   * Rebuilt for each partition by loadMysqlIncrementals. Agent replies (configs and statuses)
	   * are matched to entries by position, so the list order must match the order
	   * sendMysqlInstances announced.
	   */
	  protected transient List mysqlIncrementals;

	  /**
	   * Static, so all workers share these warning counters; each constructor resets them to zero
	   * and false.
	   */
	  protected static long warnCount;
	  
	  protected static boolean warnedLimit;

	  /**
	   * Message table indexed by number for every log and exception text below; filled once by the
	   * static block.
	   */
	  private static final String[] z;

	  // decodes the message table
	  static {
	    // Each character of every entry is XORed with a mask picked by its index modulo 5, so
	    // positions 0, 5, 10 and so on share the first mask; each result is interned and stored at
	    // the same index.
	    String[] encoded = {
	      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
	    };
	    String[] decoded = new String[encoded.length];
	    for (int n = 0; n < encoded.length; n++) {
	      char[] chars = encoded[n].toCharArray();
	      for (int c = 0; c < chars.length; c++) {
	        int mask;
	        switch (c % 5) {
	          case 0:
	            mask = 90;
	            break;
	          case 1:
	            mask = 24;
	            break;
	          case 2:
	            mask = 87;
	            break;
	          case 3:
	            mask = 62;
	            break;
	          default:
	            mask = 48;
	            break;
	        }
	        chars[c] = (char) (chars[c] ^ mask);
	      }
	      decoded[n] = new String(chars).intern();
	    }
	    z = decoded;
	  }

	  /**
	   * Allocates the per-worker digest and batch buffers once, so every partition and batch
	   * reuses them.
	   */
	  public PartitionBackupWorker(TaskSignal signal, TaskRun run, Vector partitionIds, IncrementalGroup incrementalGroup) {
	    super(signal, run);
	    warnCount = 0L;
	    warnedLimit = false;
	    this.incrementalGroup = incrementalGroup;
	    this.partitionIds = partitionIds;
	    this.digest = new Digest();
	    // 16 bytes is the checksum length used for both batch digests and the agent's checksum
	    // replies.
	    this.digestBytes = new byte[16];
	    this.digestByteBuffer = ByteBuffer.wrap(this.digestBytes);

	    this.blockRecords = new BlockInfo[10240];
	    this.dataBuffer = new byte[20 * this.blockRecords.length];
	    this.dataByteBuffer = ByteBuffer.wrap(this.dataBuffer);

	    initBlockRecords();
	  }

	  /**
	   * Backs up each listed partition in turn inside one try. A DirtyException is rethrown as is.
	   * A ServerException first sends the abort command to the agent if a socket is still open.
	   * The finally block always closes the quota and disconnects any remaining socket.
	   */
	  @Override
	  public void doWork() throws DirtyException, ServerException, InterruptedException { 
	    // Counts partitions that were found, including disabled or unsupported ones; partitions
	    // that are not found skip the increment via continue, so they take no progress slot.
	    int neword = 0;
	    try { 
	      this.host = this.run.getHost();
	      this.signal.checkInterrupt();
	      try {
	        // Both lookup failures become a logged ServerException, which ends the whole run
	        // before any partition is touched.
	        this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.host.getActiveSetID(), this.host);
	      }
	      catch (OMException e) { ServerException ee = new ServerException(z[100], e);
	        log3.error(new TaskLog4JMsg(this.run.getTaskRunID(), ee.getMessage()));
	        throw ee;
	      } catch (OMNotFoundException e) {
	        ServerException ee = new ServerException(z[103] + this.host.getActiveSetID() + z[95], e);
	        log3.error(new TaskLog4JMsg(this.run.getTaskRunID(), ee.getMessage()));
	        throw ee;
	      }
	      this.quota = new QuotaTracker(this.signal, this.set);
	      this.signal.checkInterrupt();

	      // Integer division; the loop advances progressBase by this amount per found partition.
	      this.progressPerPartition = (100 / this.partitionIds.size());
	      for (Iterator it = this.partitionIds.iterator(); it.hasNext(); ) {
	        String partitionID = (String)it.next();
	        this.signal.checkInterrupt();
	        Partition partition;
	        try {
	          partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionID, this.host);
	        }
	        catch (OMException e) {
	          throw new ServerException(z[90] + partitionID + z[7], e);
	        } catch (OMNotFoundException e) {
	          // A missing partition is only warned about and skipped, so the other partitions
	          // still run.
	          log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[98] + partitionID + z[89]));
	          continue;
	        }
	        // Unknown or unsupported types are skipped with a warning but still advance neword.
	        if (partition.isUnknownUnsupportedType()) {
	          log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[91] + partition.getDevicePath() + z[7]));
	        }
	        else if ((partition.isEnabled()) && (partition.isBackupable())) {
	          this.incremental = new Incremental(this.set, partition, this.incrementalGroup);
	          this.incremental.setScheduledTask(this.run.getScheduledTask());
	          // A non-seed incremental builds on the previous one for this set, so an unfinished
	          // previous incremental aborts the run instead of chaining onto incomplete data.
	          if (!this.incremental.isSeed()) {
	            this.lastIncremental = partition.getLastIncrementalForSet(this.set);
	            if (!this.lastIncremental.isIncrementalFinished()) {
	              throw new ServerException(z[99] + partitionID + z[106]);
	            }
	          }

	          this.signal.checkInterrupt();
	          // Saved before backing up so the incremental has an id to log and to stamp on block
	          // records.
	          this.incremental.save();
	          this.progressBase = (this.progressPerPartition * neword);
	          log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[101] + partition.getDevicePath() + z[92] + this.set.getSetID() + z[105] + this.incremental.getIncrementalID() + z[7]));
	          try {
	            backupPartition(partition);
	          } catch (InvalidArgumentException e) {
	            throw new ServerException(e);
	          }
	          log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[93] + partition.getDevicePath() + z[92] + this.set.getSetID() + z[105] + this.incremental.getIncrementalID() + z[7]));
	          try {
	            // backupPartition already sets the flag in memory; this save persists it after the
	            // block transfer succeeded.
	            this.incremental.setIncrementalFinished(true);
	            this.incremental.save();

	            // Statuses were filled from the agent's reply in backupPartition. Status 0 marks
	            // the MySQL incremental with flag 1 and saves it. Any other status adds bit 0x10
	            // to the run state, leaves a state of -1 untouched, and then calls
	            // MysqlBackupWriter.write, whose failures are only logged so the loop continues.
	            for (int index = 0; index < this.mysqlIncrementals.size(); index++)
	            {
	              if (((MYSQLIncremental)this.mysqlIncrementals.get(index)).getStatus() == 0L) {
	                ((MYSQLIncremental)this.mysqlIncrementals.get(index)).setFlags(1);
	                ((MYSQLIncremental)this.mysqlIncrementals.get(index)).save();
	                continue;
	              }
	              if (this.run.getRunState() != -1)
	                this.run.setRunState(this.run.getRunState() | 0x10);
	              log3.error(new TaskLog4JMsg(this.run.getTaskRunID(), z[88] + ((MYSQLIncremental)this.mysqlIncrementals.get(index)).getMysqlInstance().getDescription() + ""));
	              try
	              {
	                File setDir = PartitionFileLayer.getSetDir(this.host, this.set, this.set.getStorageDisk(), true);
	                MysqlBackupWriter.write(this.signal, this.run, this.set, setDir, (MYSQLIncremental)this.mysqlIncrementals.get(index), this.quota);
	              } catch (Throwable t) {
	                log3.error(new TaskLog4JMsg(this.run.getTaskRunID(), z[107]), t);
	              }
	            }
	          } catch (OMException e) {
	            throw new ServerException(z[102], e);
	          }
	        }
	        else
	        {
	          if (!partition.isBackupable()) {
	            if (partition.isEnabled()) {
	              log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[94] + partition.getDevicePath() + z[7]));
	            }
	          }

	          if (!partition.isEnabled())
	            log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[97] + partition.getDevicePath() + z[7]));
	        }
	        neword++;
	      }
	    } catch (DirtyException e) {
	      if (log3.isDebugEnabled()) {
	        log3.debug(z[104]);
	      }
	      throw e;
	    } catch (ServerException e) {
	      if (log3.isDebugEnabled()) {
	        log3.debug(z[96]);
	      }
	      if (this.agentSocket != null) {
	        try {
	          this.agentSocket.writeInt(3790071283L);
	        } catch (ServerException ee) {
	        }
	      }
	      throw e;
	    } finally {
	      // backupPartition normally nulls agentSocket on success, so the disconnect below mainly
	      // covers failures before its own cleanup.
	      if (this.quota != null) {
	        this.quota.close();
	      }
	      if (this.agentSocket != null)
	        this.agentSocket.sendDisconnect();
	    }
	  }

	  /**
	   * Records a block the agent flagged in the trailing bitmap. If lastChecker has a record for
	   * the block, readRecord fills blockRecord and that record is carried into checkCache;
	   * otherwise an empty BlockInfo for the current incremental is written through the extent
	   * handler first. Either way the record lands at the block's number in checkCache.
	   */
	  private void sendBlock(Partition partition, Block block, BlockRecord blockRecord, ExtentHandler extentHandler, CachedFile checkCache, CachedFile lastChecker)
	    throws ServerException
	  {
	    if (!lastChecker.readRecord(block.number, blockRecord)) {
	      // Warnings are suppressed for partitions whose FSType is 4.
	      if (partition.getFSType() != 4) {
	        // The first 100 misses are logged one by one. From 100 up to 4,200,000 only counts
	        // divisible by 5000 log a summary, e.g. 5000 and 10000. After that one final message
	        // is logged, warnedLimit stops repeats, and the counter stops growing.
	        if (warnCount < 100L) {
	          log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[110] + block.number + z[111]).toString());
	          warnCount += 1L;
	        }
	        else if ((warnCount >= 100L) && (warnCount < 4200000L)) {
	          if (warnCount % 5000L == 0L) {
	            log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[109]).toString());
	          }

	          warnCount += 1L;
	        } else if ((warnCount >= 4200000L) && 
	          (!warnedLimit)) {
	          log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[108]).toString());
	          warnedLimit = true;
	        }

	      }

	      // A fresh BlockInfo marked empty and stamped with the current incremental id, so the
	      // block gets a record without any data.
	      BlockInfo blockInfo = new BlockInfo();
	      blockInfo.setBlockId(block.number);
	      blockInfo.setIncrementalId(this.incremental.getIncrementalID());
	      blockInfo.markEmpty();
	      extentHandler.writeBlockInfo(blockRecord, blockInfo);
	    }
	    checkCache.writeRecord(block.number, blockRecord);
	  }

	  /**
	   * Always leaves mysqlIncrementals as a new Vector, empty when nothing applies, so later
	   * size() and get() calls don't see a previous partition's list.
	   */
	  private void loadMysqlIncrementals(Partition partition
	    )
	    throws OMException, ServerException
	  {
	    Records mysqlinstances = null;
	    this.mysqlIncrementals = new Vector();
	    try {
	      // Instances are queried only when both the host flag and the key check for this module
	      // allow it.
	      if ((this.host.isMySQLBackupModuleEnabled()) && (KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L)))
	        mysqlinstances = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHostPartitionPath(this.host, partition, 0, 2147483647);

	      if ((mysqlinstances != null) && (!mysqlinstances.isEmpty()) && 
	        (!this.host.isMySQLBackupModuleEnabled())) {
	        log3.warn(Feature.featureToString(3974883050L) + z[13]);
	        mysqlinstances = null;
	      }
	    }
	    catch (KeyException e) {
	      // A key check failure aborts the backup; a not-found result means no instances, and
	      // other lookup errors are logged and treated as none.
	      throw new ServerException(z[12]);
	    } catch (OMNotFoundException e) {
	    } catch (OMException e) {
	      log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[15]));
	    }

	    if (mysqlinstances == null) {
	      return;
	    }
	    for (Iterator mysqlinstance = mysqlinstances.iterator(); mysqlinstance.hasNext(); ) {
	      MYSQLInstance instance = (MYSQLInstance)mysqlinstance.next();
	      // Disabled instances are skipped with a warning, so they get no MYSQLIncremental and no
	      // position in the agent exchange.
	      if (instance.isDisabled()) {
	        log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[14] + instance.getDescription() + ""));
	        continue;
	      }
	      MYSQLIncremental mysqlincremental = new MYSQLIncremental(instance, this.incremental);
	      this.mysqlIncrementals.add(mysqlincremental);
	      // Each MYSQLIncremental is saved as soon as it is created, before the agent is
	      // contacted.
	      mysqlincremental.save();
	    }
	  }

	  /**
	   * Runs one partition end to end: load MySQL instances, open the layers, negotiate the
	   * header, receive the block map, build the current checker, consume queued blocks, read the
	   * trailing header and bitmap, and record the remaining flagged blocks. The statistics after
	   * the finally block are reached only when no exception escaped.
	   */
	  private void backupPartition(Partition partition) throws DirtyException, ServerException, InterruptedException, InvalidArgumentException {
	    ProducerConsumerQueue blockQueue = null;
	    GenericObjectPool blockPool = null;
	    int blocksSent = 0;
	    int blocksReceived = 0;
	    double netThrougputPerSecond = 0.0D;
	    double blocksPerSecond = 0.0D;
	    // Holds a snapshot of blockRecord, so later steps can prove that checker and block-file
	    // writes did not alter it.
	    BlockRecord defaultBlockRecord = new BlockRecord();
	    long setupStartTime = System.currentTimeMillis();
	    this.signal.checkInterrupt();
	    loadMysqlIncrementals(partition);
	    this.signal.checkInterrupt();
	    PartitionFileLayer fileLayerHandler = null;
	    ExtentHandler extentHandler = null;
	    BlockRecordFile lastBlockRecordFile = null;
	    CachedFile currentChecker = null;
	    CachedFile lastChecker = null;

	    long totalIdleTime = 0L;
	    NetProducer blockProducer;
	    long producerStartTime;
	    long startBytesReceived;
	    long endBytesReceived;
	    long producerEndTime;
	    try
	    {
	      // For non-seed incrementals the existing layer and lastChecker are opened before
	      // connecting, because the header exchange may ask for the previous checksums.
	      if (!this.incremental.isSeed()) {
	        fileLayerHandler = FileLayerFactory.getInstance().open(this.host, this.set, partition, true);
	        extentHandler = new ExtentHandler(fileLayerHandler, this.quota);
	        lastBlockRecordFile = new BlockRecordFile(fileLayerHandler, this.quota);
	        lastChecker = fileLayerHandler.getChecker().open(this.lastIncremental);
	      }
	      try {
	        // A new agent connection is opened for each partition; crypto setup failures become
	        // ServerException.
	        this.agentSocket = new AgentSocket(this.run.getTask(), this.host);
	      } catch (CryptoException e) {
	        throw new ServerException(e);
	      }
	      this.agentProtocol = new AgentChannel(this.agentSocket);
	      this.signal.checkInterrupt();

	      sendIncrementalHeader(partition, extentHandler, lastChecker);

	      if (log3.isDebugEnabled())
	        log3.debug(z[49]);
	      // The agent's block map, verified by checksum, becomes the basis of the current checker.
	      byte[] blockmap = receiveVerifiedBytes();

	      this.signal.checkInterrupt();

	      // A seed layer can be created only now, because blockSize is known only after the header
	      // exchange.
	      if (this.incremental.isSeed())
	        fileLayerHandler = FileLayerFactory.getInstance().create(this.host, this.set, partition, this.set.getEncryptionType(), this.set.getCompressionType(), null, this.blockSize, true, this.quota);

	      assert (fileLayerHandler != null) : z[43];

	      try
	      {
	        // The checker for this incremental is built from the block map and sized by
	        // blockCount.
	        currentChecker = fileLayerHandler.getChecker().writeBlock(this.incremental, this.blockCount, blockmap, blockmap.length, this.quota);
	      }
	      catch (UtilException e)
	      {
	        throw new ServerException(e);
	      }
	      if (log3.isDebugEnabled()) {
	        log3.debug(z[34] + currentChecker.toString() + z[7]);
	      }
	      this.signal.checkInterrupt();

	      // Seed handlers are created after the layer exists; non-seed ones were opened earlier.
	      if (this.incremental.isSeed()) {
	        extentHandler = new ExtentHandler(fileLayerHandler, this.quota);
	        lastBlockRecordFile = new BlockRecordFile(fileLayerHandler, this.quota);
	      }

	      if (log3.isDebugEnabled()) {
	        lastBlockRecordFile.logState();
	      }

	      // Depth is queueFactor times an Integer system property named by z[35], defaulting to 5:
	      // a queueFactor of 4 gives 20 slots.
	      int queueDepth = this.queueFactor * Integer.getInteger(z[35], 5).intValue();

	      blockQueue = new ProducerConsumerQueue(queueDepth);
	      log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[36] + queueDepth + z[28]).toString());

	      blockPool = new GenericObjectPool(new ProducerConsumerBlockFactory(lastBlockRecordFile.getHeader().getBlockSize(), this.set.getEncryptionType()));

	      // With Commons Pool's blocking exhausted action, borrowers wait when all blocks are out.
	      // maxActive is two above the depth, so the pool can hand out two blocks beyond a full
	      // queue.
	      blockPool.setWhenExhaustedAction((byte)1);
	      blockPool.setMinIdle(2);
	      blockPool.setMaxIdle(queueDepth);
	      blockPool.setMaxActive(queueDepth + 2);

	      // The producer thread reads blocks from the agent socket into blockQueue, borrowing
	      // buffers from blockPool; this thread consumes them.
	      blockProducer = new NetProducer(blockQueue, blockPool, this.signal, this.run, this.agentSocket, this.agentProtocol, lastBlockRecordFile.getHeader().getBlockSize(), this.queueFactor, this.set.getEncryptionType());

	      blockProducer.setName(z[44] + fileLayerHandler.getKey() + z[18] + this.incremental.getIncrementalID() + "");
	      producerStartTime = System.currentTimeMillis();

	      // Byte counter snapshots around the producer's run give the network throughput logged at
	      // the end.
	      startBytesReceived = this.agentSocket.getBytesReceived();
	      blockProducer.start();

	      BlockInfo blockInfo = new BlockInfo();
	      BlockRecord blockRecord = new BlockRecord();
	      BlockAddress blockAddress = new BlockAddress();

	      // Consumer progress starts at base plus 10% of the share: base 0 and share 33 give 3.3,
	      // reported as 3.
	      double blockProduceStartPercent = this.progressBase + this.progressPerPartition * 0.1D;
	      reportProgress((int)blockProduceStartPercent);
	      this.blocksSinceReport = 0;
	      this.lastReportedBlock = 0L;
	      while (!blockQueue.consumerShouldStop()) {
	        Block b = null;
	        long blockPollStartTime = System.currentTimeMillis();
	        // Polls in 500 ms steps so checkInterrupt runs between waits; InterruptedException
	        // from the poll is swallowed and the signal decides whether to stop.
	        while ((b == null) && (!blockQueue.consumerShouldStop())) {
	          this.signal.checkInterrupt();

	          try {
	            b = (Block)blockQueue.poll(500L);
	          }
	          catch (InterruptedException e)
	          {
	          }
	        }
	        long blockPollEndTime = System.currentTimeMillis();
	        // Time spent waiting for blocks is summed and logged as the consumer's idle time.
	        totalIdleTime += blockPollEndTime - blockPollStartTime;

	        if (b != null) {
	          try { blockRecord.reset();
	            blockAddress.reset();

	            if (b.isInvalid()) {
	              throw new FileLayerException(z[47]);
	            }

	            // The block is converted to a BlockInfo, stamped with this incremental's id, and
	            // passed to the extent handler, which fills blockRecord.
	            b.toBlockInfo(blockInfo);
	            blockInfo.setIncrementalId(this.incremental.getIncrementalID());

	            extentHandler.writeBlockInfo(blockRecord, blockInfo);

	            if (log3.isTraceEnabled()) {
	              log3.trace(z[39] + b.number + z[22] + blockRecord.blockId + z[46] + blockRecord.index + "");
	            }
	            // The record must come out of currentChecker.writeRecord and
	            // lastBlockRecordFile.writeBlock unchanged; each write is checked against a fresh
	            // snapshot.
	            blockRecord.copyTo(defaultBlockRecord);

	            currentChecker.writeRecord(b.number, blockRecord);
	            if (!blockRecord.matches(defaultBlockRecord)) {
	              throw new FileLayerException(z[33]);
	            }

	            blockRecord.copyTo(defaultBlockRecord);

	            // Only result type 1 is accepted; any other value aborts the partition with the
	            // type in the message.
	            int type = lastBlockRecordFile.writeBlock(blockAddress, blockRecord, b.data, b.length, b.checksum);

	            if (type != 1) {
	              throw new ServerException(z[20] + type);
	            }

	            if (!blockRecord.matches(defaultBlockRecord)) {
	              throw new FileLayerException(z[48]);
	            }
	            // The block's address is recorded only after its data is written and its record
	            // verified.
	            extentHandler.writeBlockAddress(blockRecord, blockAddress);

	            if (log3.isTraceEnabled()) {
	              log3.trace(z[32] + b.number + z[7]);
	            }

	            blocksSent++;
	            this.blocksSinceReport += 1;
	            // Example: base 0, share 33, last block 500 of 1000 gives 3.3 + 0.5 * (33 - 4.95)
	            // = 17.325, reported as 17. The cast to double comes before the division, so the
	            // ratio is not truncated.
	            if ((this.blocksSinceReport == 20) && 
	              (b.number > this.lastReportedBlock)) {
	              this.lastReportedBlock = b.number;
	              reportProgress((int)(blockProduceStartPercent + (double)this.lastReportedBlock / this.blockCount * (this.progressPerPartition - this.progressPerPartition * (0.05D + 0.1D))));
	              this.blocksSinceReport = 0;
	            }
	          }
	          finally
	          {
	            try {
	              // Every polled block goes back to the pool, even when processing threw, so the
	              // producer is not starved; a failure here is only logged.
	              blockPool.returnObject(b);
	              b = null;
	            } catch (Throwable t) {
	              log3.error(z[42], t);
	            }
	          }
	        }
	      }
	      // Waits for the producer thread in 500 ms steps with interrupt checks, then rethrows any
	      // error the producer recorded.
	      while (blockProducer.isAlive()) {
	        this.signal.checkInterrupt();
	        try {
	          blockProducer.join(500L);
	        }
	        catch (InterruptedException e) {
	        }
	      }
	      blockProducer.throwExceptionIfError();

	      endBytesReceived = this.agentSocket.getBytesReceived();
	      producerEndTime = System.currentTimeMillis();

	      this.signal.checkInterrupt();

	      if (log3.isDebugEnabled()) {
	        log3.debug(z[31]);
	      }

	      // The agent sends a 56-byte header that becomes this incremental's header.
	      // sendIncrementalHeader sends this header for the next incremental, or 56 zero bytes
	      // when none is readable.
	      byte[] headerBytes = new byte[56];
	      this.agentProtocol.readFully(headerBytes);
	      PartitionFileLayer.writeHeader(this.incremental, headerBytes);

	      // A second verified byte array: a bitmap of blocks the agent did not send as data, which
	      // the loop below records.
	      byte[] bytes = receiveVerifiedBytes();
	      if ((this.agentSocket.isVersionAtLeast(65546L)) && 
	        (this.agentSocket.getHost().isLinuxHost())) {
	        try {
	          this.agentProtocol.receiveBuffer();
	        } catch (CryptoException e) {
	          throw new ServerException(e);
	        }
	        // One status per MySQL incremental, applied by position; doWork later acts on status 0
	        // versus other values.
	        long nbINCRMENTALS = this.agentProtocol.readInt();
	        for (int rest = 0; rest < nbINCRMENTALS; rest++) {
	          ((MYSQLIncremental)this.mysqlIncrementals.get(rest)).setStatus(this.agentProtocol.readInt());
	        }
	      }

	      // Agents at or above 65539 must send a closing command before the server disconnects.
	      if (this.agentSocket.isVersionAtLeast(65539L)) {
	        this.agentSocket.expectCommand(3790072053L);
	      }
	      this.agentSocket.sendDisconnect();
	      this.agentSocket = null;

	      RankedBitArray rba = null;
	      try {
	        // The bitmap holds blockCount bits; the count is cast to int for the constructor.
	        rba = new RankedBitArray((int)this.blockCount);
	      } catch (UtilException e) {
	        throw new ServerException(e);
	      }
	      rba.setBytes(bytes, bytes.length);

	      // One placeholder block without data is reused for every flagged block number.
	      Block dummyBlock = new Block();
	      dummyBlock.placeholder = true;
	      dummyBlock.length = 0;
	      dummyBlock.partial = false;
	      dummyBlock.data = null;

	      int blockNumber = 0;
	      // Every set bit becomes a sendBlock call and counts as a received block; for example,
	      // bits 2 and 7 set with blockCount 10 record blocks 2 and 7.
	      while (blockNumber < this.blockCount) {
	        if (rba.get((long)blockNumber)) {
	          dummyBlock.number = blockNumber;

	          sendBlock(partition, dummyBlock, blockRecord, extentHandler, currentChecker, lastChecker);
	          blocksReceived++;
	        }

	        blockNumber++;
	      }
	      if (log3.isDebugEnabled()) {
	        FileLayerStatsPrinter.print(lastBlockRecordFile.getStats(), log3, 50);
	      }
	      // The current checker is saved only on this success path; the finally block releases it
	      // either way.
	      currentChecker.save();
	    }
	    finally {
	      // Cleanup order: stop the queue so the producer can exit, disconnect, then close the
	      // pool, extent handler, block file, checkers and layer. Each step logs its own failure
	      // so the later steps still run.
	      if (blockQueue != null) {
	        blockQueue.setMustStop(true);
	      }
	      if (this.agentSocket != null) {
	        try {
	          this.agentSocket.sendDisconnect();
	        } catch (Throwable e) {
	          log3.error(z[26], e);
	        }
	        this.agentSocket = null;
	      }

	      if (blockPool != null) {
	        try {
	          blockPool.close();
	        } catch (Throwable e) {
	          log3.error(z[19], e);
	        }
	        blockPool = null;
	      }

	      if (extentHandler != null) {
	        try {
	          extentHandler.close();
	        } catch (Throwable e) {
	          log3.error(z[45], e);
	        }
	        extentHandler = null;
	      }

	      if (lastBlockRecordFile != null) {
	        try {
	          lastBlockRecordFile.close();
	        } catch (Throwable e) {
	          log3.error(z[27], e);
	        }
	        lastBlockRecordFile = null;
	      }

	      if ((currentChecker != null) && 
	        (fileLayerHandler != null)) {
	        try {
	          fileLayerHandler.getChecker().release(currentChecker);
	        } catch (Throwable e) {
	          log3.error(z[38], e);
	        }
	        currentChecker = null;
	      }

	      // lastChecker exists only for non-seed incrementals.
	      if ((!this.incremental.isSeed()) && 
	        (lastChecker != null) && 
	        (fileLayerHandler != null)) {
	        try {
	          fileLayerHandler.getChecker().release(lastChecker);
	        } catch (Throwable e) {
	          log3.error(z[23], e);
	        }
	        lastChecker = null;
	      }

	      if (fileLayerHandler != null) {
	        try {
	          FileLayerFactory.getInstance().release(fileLayerHandler);
	        } catch (Throwable e) {
	          log3.error(z[30], e);
	        }
	        fileLayerHandler = null;
	      }

	    }

	    // Dirty bytes are the block data bytes the producer read from the agent.
	    this.incremental.setDirtyBytes(blockProducer.getTotalBytesOfBlockDataRead());
	    this.incremental.setIncrementalFinished(true);

	    long blockCountDurationMilliSeconds = System.currentTimeMillis() - setupStartTime;
	    if (blockCountDurationMilliSeconds == 0L) {
	      blockCountDurationMilliSeconds = 1L;
	    }

	    // Zero durations are raised to 1 ms to avoid dividing by zero; 10,000,000 bytes over 2000
	    // ms gives 5,000,000 bytes per second.
	    long earlierDuration = producerEndTime - producerStartTime;
	    if (earlierDuration == 0L) {
	      earlierDuration = 1L;
	    }

	    double producerDurationSeconds = earlierDuration / 1000.0D;
	    long totalNetBytesReceived = endBytesReceived - startBytesReceived;
	    netThrougputPerSecond = totalNetBytesReceived / producerDurationSeconds;
	    blocksPerSecond = blockProducer.getBlocksPerSecond();
	    log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[16] + blocksSent + z[41] + blocksReceived + z[7]));
	    log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[25] + Quota.getFriendlyString(blockProducer.getTotalBytesOfBlockDataRead()) + z[24]));
	    log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[37] + totalIdleTime + z[40]));
	    log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[29] + blockProducer.getQueueWaitTime() + z[40]));
	    log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[17] + Quota.getFriendlyBPSString(netThrougputPerSecond) + ""));

	    log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[21] + Quota.getFriendlyBlockPerSecondString(blocksPerSecond) + ""));
	  }

	  /**
	   * Creates every slot, so copyTo in streamBlocks always has a target.
	   */
	  private void initBlockRecords()
	  {
	    for (int i = 0; i < this.blockRecords.length; i++)
	      this.blockRecords[i] = new BlockInfo();
	  }

	  /**
	   * Serializes the first recordCount slots as 20-byte entries (3 entries give 60 bytes) and
	   * digests them. It sends a command and the count once, then up to three tries of data,
	   * command and digest. The success reply returns the count, the retry reply loops, and any
	   * other reply throws. With zero records nothing is sent and 0 is returned.
	   */
	  private int sendBlockBatch(int recordCount)
	    throws ServerException, InterruptedException
	  {
	    int retries = 0;
	    int currentRecord = 0;
	    int currentByte = 0;
	    boolean successful = false;
	    long result = 0L;
	    this.signal.checkInterrupt();
	    this.dataByteBuffer.clear();
	    this.digest.reset();
	    if (recordCount > 0) {
	      for (currentRecord = 0; currentRecord < recordCount; currentRecord++) {
	        try {
	          // Block id as a 4-byte unsigned int; a value out of range comes back as
	          // UtilException, wrapped here.
	          ByteUtil.putUnsignedInt(this.dataBuffer, currentByte, this.blockRecords[currentRecord].getBlockId());
	        } catch (UtilException e) {
	          throw new ServerException(e);
	        }
	        currentByte += 4;
	        System.arraycopy(this.blockRecords[currentRecord].getChecksum(), 0, this.dataBuffer, currentByte, 16);

	        currentByte += 16;
	        if (log3.isTraceEnabled())
	          log3.trace(z[51] + this.blockRecords[currentRecord].getBlockId() + z[54] + ByteUtil.toHex(this.blockRecords[currentRecord].getChecksum()) + z[7]);
	      }

	      // The limit marks the end of the bytes written, so only this batch is sent.
	      this.dataByteBuffer.position(0);
	      this.dataByteBuffer.limit(currentByte);
	      this.digest.update(this.dataBuffer, 0, currentByte);
	      // Cleared so the full 16-byte digest is available to send after digest() writes into
	      // digestBytes.
	      this.digestByteBuffer.clear();
	      try {
	        this.digest.digest(this.digestBytes, 0, 16);
	      } catch (DigestException e) {
	        throw new ServerException(e);
	      }
	      this.agentSocket.writeInt(3790072128L);

	      // The entry count goes out once; a retry resends only the data, the command and the
	      // digest.
	      this.agentSocket.writeInt(currentRecord);

	      while (retries < 3) {
	        retries++;

	        this.agentSocket.writeBuffer(this.dataByteBuffer);
	        this.agentSocket.writeInt(3790072129L);
	        this.agentSocket.writeBuffer(this.digestByteBuffer);

	        result = this.agentSocket.readCommand();
	        if (result == 3790072130L) {
	          successful = true;
	          break;
	        }
	        if (result != 3790072561L) {
	          throw new ServerException(z[55] + result + z[7]);
	        }
	        log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[53]));
	      }

	      if (!successful) {
	        throw new ServerException(z[52] + retries + z[50]);
	      }
	      return currentRecord;
	    }

	    return currentRecord;
	  }

	  /**
	   * Sends the previous incremental's block records to the agent when asked. It writes a
	   * command and a header with the record count and batch size, then walks the checker with a
	   * cursor. Each present record is resolved through the writer into a BlockInfo and batched.
	   * Corrupt blocks are skipped and counted, and the total sent must equal entries minus
	   * corrupt blocks.
	   */
	  private void streamBlocks(ExtentHandler extentHandler, CachedFile checker, Partition partition)
	    throws ServerException, InterruptedException 
	  {
	    long recordCount = 0L;
	    long blocksSent = 0L;
	    long corruptedBlockCount = 0L;

	    int currentRecord = 0;

	    BlockRecord blockRecord = new BlockRecord();
	    BlockInfo blockInfo = new BlockInfo();
	    BlockAddress blockAddress = new BlockAddress();

	    BlockWriter writer = extentHandler.openWriter();
	    try
	    {
	      this.agentSocket.writeInt(3790071281L);
	      log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[3]));

	      this.agentProtocol.reset();

	      recordCount = checker.getBlockCount();
	      this.agentProtocol.writeInt(3790072132L);

	      this.agentProtocol.writeLong(recordCount);

	      this.agentProtocol.writeInt(10240L);
	      this.agentProtocol.flush();

	      Cursor cursor = checker.newCursor();
	      log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[8]));

	      // Visits every record position; readNext returning false means the position holds no
	      // record and nothing is batched.
	      for (long currentRecordNumber = 0L; currentRecordNumber < recordCount; currentRecordNumber += 1L) {
	        if (checker.readNext(cursor, blockRecord))
	        {
	          // Once slots 0 to 10238 are filled, the pending entries are sent and filling
	          // restarts at slot 0.
	          if (currentRecord + 1 == 10240) {
	            long blocksInBatch = sendBlockBatch(currentRecord);
	            blocksSent += blocksInBatch;
	            currentRecord = 0;
	          }

	          try {
	            writer.resolve(blockRecord, blockInfo, blockAddress);

	            blockInfo.copyTo(this.blockRecords[currentRecord]);

	            currentRecord++;
	          } catch (CorruptBlockException e) {
	            if (partition.getFSType() != 4) {
	              log3.warn(z[5] + blockInfo.getBlockId() + z[7]);
	            }
	            corruptedBlockCount += 1L;
	          }
	        }
	      }
	      // Sends the final partial batch; zero pending entries send nothing and add 0.
	      long blocksInBatch = sendBlockBatch(currentRecord);
	      blocksSent += blocksInBatch;
	      if (blocksSent != checker.getEntryCount() - corruptedBlockCount) {
	        throw new ServerException(z[6] + blocksSent + z[4] + checker.getEntryCount() + z[1]);
	      }

	      this.agentSocket.writeInt(3790072127L);

	      log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[0]));
	    } finally {
	      // The writer is closed on every path, and a close failure is only logged.
	      if (writer != null) {
	        try {
	          writer.close();
	        } catch (Throwable e) {
	          log3.error(z[2], e);
	        }
	        writer = null;
	      }
	    }
	  }

	  /**
	   * Repeats the whole exchange until the agent's 16-byte checksum equals the local digest of
	   * the bytes received. Each attempt reads a fresh length-prefixed byte array, then a reply
	   * that must be the checksum command. The agent's abort value throws, as does any other
	   * command. A mismatch only logs a warning and asks again.
	   */
	  private byte[] receiveVerifiedBytes()
	    throws ServerException
	  {
	    boolean matched = false;
	    long responseCommand = 0L;

	    ByteBuffer ioBuffer = null;
	    byte[] bytes = null;
	    byte[] remoteChecksum = null;
	    byte[] localChecksum = null;

	    remoteChecksum = new byte[16];

	    do
	    {
	      this.digest.reset();
	      this.agentSocket.expectCommand(3790072049L);

	      long announcedCount = this.agentSocket.readInt();
	      // The length is read as a long and must fit an int array before allocation.
	      if ((announcedCount < 0L) || (announcedCount > Integer.MAX_VALUE)) {
	        throw new ServerException(z[55] + announcedCount + z[7]);
	      }
	      int byteCount = (int)announcedCount;

	      if (log3.isDebugEnabled()) {
	        log3.debug(z[86] + byteCount + z[7]);
	      }
	      bytes = new byte[byteCount];
	      ioBuffer = ByteBuffer.wrap(bytes);

	      this.agentSocket.readBuffer(ioBuffer);

	      if (log3.isDebugEnabled()) {
	        log3.debug(z[84] + bytes[0]);
	      }

	      // The digest was reset at the start of this attempt, so it covers only these bytes.
	      this.digest.update(bytes, 0, byteCount);

	      localChecksum = this.digest.digest();
	      try
	      {
	        this.agentProtocol.receiveBuffer();
	      } catch (CryptoException e) {
	        throw new ServerException(e);
	      }
	      responseCommand = this.agentProtocol.readInt();
	      if (responseCommand == 3790071283L) {
	        throw new ServerException(z[85]);
	      }
	      if (responseCommand != 3790072050L) {
	        throw new ServerException(z[55] + responseCommand + z[7]);
	      }

	      this.agentProtocol.readFully(remoteChecksum);

	      matched = Arrays.equals(remoteChecksum, localChecksum);
	      if (matched) {
	        break;
	      }
	      log3.warn(new TaskLog4JMsg(this.run.getTaskRunID(), z[87]));
	    }
	    while (true);

	    return bytes;
	  }

	  /**
	   * Reads one XML config per MySQL instance, matched to mysqlIncrementals by position. It sets
	   * the instance's data, InnoDB data and InnoDB log directories in the XML and writes the
	   * result as a backup file in the set directory. Parse errors abort with ServerException.
	   * File errors only flag that incremental with 1 and log, so the other instances still
	   * proceed.
	   */
	  private void writeMysqlConfigs()
	    throws ServerException
	  {
	    BlockFileWriter indexLayerHandler = null;
	    BackupFile mysqlBackupFile = null;

	    try {
	      this.agentProtocol.receiveBuffer();
	      long nbInstances = this.agentProtocol.readInt();
	      for (int instanceCount = 0; instanceCount < nbInstances; instanceCount++) {
	        ByteArrayInputStream bais = null;
	        MYSQLIncremental mysqlincremental = (MYSQLIncremental)this.mysqlIncrementals.get(instanceCount);
	        this.agentProtocol.receiveBuffer();
	        long xmlLength = this.agentProtocol.readInt();
	        // Same range check as receiveVerifiedBytes before allocating the XML array.
	        if ((xmlLength < 0L) || (xmlLength > Integer.MAX_VALUE)) {
	          throw new ServerException(z[55] + xmlLength + z[7]);
	        }
	        byte[] xmlData = new byte[(int)xmlLength];
	        this.agentProtocol.readFully(xmlData);
	        FixedBuffer configData;
	        try
	        {
	          bais = new ByteArrayInputStream(xmlData);
	          DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	          // the document comes from the agent: no external entities or DTDs
	          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	          dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	          dbf.setExpandEntityReferences(false);
	          DocumentBuilder db = dbf.newDocumentBuilder();
	          Document doc = db.parse(bais);
	          doc.getDocumentElement().normalize();
	          XmlDocumentWrapper mysqlconf = new XmlDocumentWrapper(doc);
	          // Each upsert adds or replaces an element under the root with values from the stored
	          // instance, replacing what the agent reported.
	          mysqlconf.upsertElement(XmlDocumentWrapper.ROOT_NAME, z[75], mysqlincremental.getMysqlInstance().getMysqlDataDir());
	          mysqlconf.upsertElement(XmlDocumentWrapper.ROOT_NAME, z[69], mysqlincremental.getMysqlInstance().getInnoDataDir());
	          mysqlconf.upsertElement(XmlDocumentWrapper.ROOT_NAME, z[73], mysqlincremental.getMysqlInstance().getInnoLogDir());
	          configData = new FixedBuffer(mysqlconf.toBytes().length);
	          System.arraycopy(mysqlconf.toBytes(), 0, configData.getBuffer(), 0, mysqlconf.toBytes().length);
	        } catch (ParserConfigurationException e) {
	          throw new ServerException(z[71], e);
	        } catch (SAXException e) {
	          throw new ServerException(z[79], e);
	        } catch (IOException e) {
	          throw new ServerException(z[72], e);
	        } catch (TransformerException e) {
	          throw new ServerException(z[77], e);
	        } finally {
	          if (bais != null) {
	            try {
	              bais.close();
	            }
	            catch (IOException e) {
	            }
	          }
	        }
	        try
	        {
	          File dir = null;
	          try {
	            dir = PartitionFileLayer.getSetDir(this.host, this.set, this.set.getStorageDisk(), true);
	          } catch (FileLayerException e) {
	            // Logged here and rethrown; the Throwable handler below flags the incremental.
	            log3.error(new TaskLog4JMsg(this.run.getTaskRunID(), z[76] + this.host.getActiveSetID() + z[7]));

	            log3.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
	            throw e;
	          }
	          File mysqlBackupFilePath = null;
	          try {
	            // The file name comes from the MYSQLIncremental plus a fixed suffix.
	            mysqlBackupFilePath = new File(dir, mysqlincremental.getFileName() + z[83]);
	          }
	          catch (NullPointerException e) {
	            throw new ServerException(z[80], e);
	          }
	          try {
	            mysqlBackupFile = new BackupFile(mysqlBackupFilePath, z[78], false);

	            indexLayerHandler = new BlockFileWriter(mysqlBackupFile);

	            // The block file is opened with the set id, incremental id and device type, then
	            // the serialized config is written in one call under the quota.
	            indexLayerHandler.open(this.incremental.getSet().getSetID(), this.incremental.getIncrementalID(), this.incremental.getDevice().getDeviceType(), this.quota);

	            if (log3.isDebugEnabled()) {
	              log3.debug(z[81] + indexLayerHandler.getStartBlock() + z[68] + indexLayerHandler.getEndBlock() + "");
	            }
	            indexLayerHandler.write(configData, this.quota);
	          }
	          catch (FileLayerException e) {
	            String message = e.getMessage();
	            if (message == null) {
	              message = "";
	            }
	            throw new ServerException(z[70] + message, e);
	          }
	          finally
	          {
	            if (indexLayerHandler != null) {
	              indexLayerHandler.close();
	            }

	            if (mysqlBackupFile != null)
	              mysqlBackupFile.close();
	          }
	        }
	        catch (Throwable t) {
	          // Flag 1 marks this MySQL incremental as failed while the loop moves on to the next
	          // instance.
	          mysqlincremental.setFlags(1);
	          log3.error(new TaskLog4JMsg(this.run.getTaskRunID(), z[74] + mysqlincremental.getMysqlInstance().getDescription() + z[82] + t.getMessage()), t);
	        }
	      }
	    } catch (CryptoException e) {
	      throw new ServerException(e);
	    }
	  }

	  /**
	   * Announces every MySQL incremental in list order, which fixes the positions that later
	   * agent replies use. For each one it writes the user, password, socket type, port and socket
	   * path. Strings are length-prefixed bytes in the platform charset, and the port goes as
	   * decimal text, so port 3306 is sent as length 4 and four digit bytes.
	   */
	  private void sendMysqlInstances()
	    throws ServerException
	  {
	    if (this.mysqlIncrementals.size() > 0)
	      log3.info(z[10] + this.mysqlIncrementals.size() + z[9]);

	    this.agentProtocol.writeInt(this.mysqlIncrementals.size());
	    for (int i = 0; i < this.mysqlIncrementals.size(); i++) {
	      log3.info(z[11]);
	      MYSQLInstance instance = ((MYSQLIncremental)this.mysqlIncrementals.get(i)).getMysqlInstance();
	      this.agentProtocol.writeInt(instance.getMysqlUser().getBytes().length);
	      this.agentProtocol.writeBytes(instance.getMysqlUser().getBytes());
	      this.agentProtocol.writeInt(instance.getMysqlPass().getBytes().length);
	      this.agentProtocol.writeBytes(instance.getMysqlPass().getBytes());
	      this.agentProtocol.writeInt(instance.getSocketType());
	      this.agentProtocol.writeInt(Integer.toString(instance.getMysqlPort()).length());
	      this.agentProtocol.writeBytes(Integer.toString(instance.getMysqlPort()).getBytes());
	      this.agentProtocol.writeInt(instance.getMysqlSocket().getBytes().length);
	      this.agentProtocol.writeBytes(instance.getMysqlSocket().getBytes());
	    } 
	  }

	  /**
	   * Sends the start request and handles the replies. An initial 4-byte reply must be the
	   * accept command. Then come optional MySQL configs, and at most one checksum-streaming
	   * request, for non-seed incrementals only. The final start reply carries queueFactor,
	   * blockSize, blockCount and an optional mount point, which are stored on the worker and the
	   * partition.
	   */
	  private void sendIncrementalHeader(Partition partition, ExtentHandler extentHandler, CachedFile lastChecker)
	    throws ServerException, InterruptedException, InvalidArgumentException
	  {
	    long replyCommand = 0L;
	    boolean needHeaderSent = false;
	    boolean hasBlocksBeenStreamed = false;
	    byte[] header = null;
	    this.signal.checkInterrupt();

	    this.agentProtocol.reset();
	    this.agentProtocol.writeInt(3790072046L);

	    this.agentProtocol.writeInt(this.incremental.getIncrementalCount());

	    this.agentProtocol.writeInt(this.incremental.getDevice().getDevicePath().getBytes().length);
	    this.agentProtocol.writeBytes(this.incremental.getDevice().getDevicePath().getBytes());

	    this.agentProtocol.writeInt(this.incremental.getSet().getCompressionType());

	    this.agentProtocol.writeInt(this.incremental.getSet().getCompressionLevel());

	    this.agentProtocol.writeInt(this.incremental.getSet().getEncryptionType());

	    // Two zero ints take fixed positions in the request before the header bytes.
	    this.agentProtocol.writeInt(0L);
	    this.agentProtocol.writeInt(0L);

	    // Seed incrementals, or a header that cannot be read, send 56 zero bytes so the request
	    // layout stays fixed.
	    if (!this.incremental.isSeed())
	      try {
	        header = PartitionFileLayer.readHeader(this.incremental);
	        needHeaderSent = true;
	      } catch (FileLayerException e) {
	        log3.info(z[61] + e.getMessage());
	      }
	    if (needHeaderSent)
	      this.agentProtocol.writeBytes(header);
	    else {
	      this.agentProtocol.writeBytes(new byte[56]);
	    }

	    // FSType and the MySQL instance list are sent only to Linux agents at or above the listed
	    // versions, in this order.
	    if ((this.agentSocket.isVersionAtLeast(65548L)) && 
	      (this.agentSocket.getHost().isLinuxHost())) {
	      this.agentProtocol.writeInt(partition.getFSType());
	    }

	    if ((this.agentSocket.isVersionAtLeast(65546L)) && 
	      (this.agentSocket.getHost().isLinuxHost()))
	    {
	      sendMysqlInstances();
	    }

	    this.agentProtocol.flush();

	    this.signal.checkInterrupt();

	    try {
	      this.agentProtocol.receiveBuffer();
	    } catch (CryptoException e) {
	      throw new ServerException(e);
	    }

	    this.signal.checkInterrupt();

	    // The first reply must hold exactly one 4-byte command; anything else ends the exchange.
	    if (this.agentProtocol.remaining() != 4) {
	      throw new ServerException(z[57]);
	    }
	    replyCommand = this.agentProtocol.readInt();

	    if (replyCommand == 3790071286L) {
	      throw new ServerException(z[58]);
	    }

	    if (replyCommand == 3790071280L) {
	      throw new ServerException(z[67]);
	    }
	    if (replyCommand != 3790071281L) {
	      throw new ServerException(z[55] + replyCommand + z[7]);
	    }

	    // Config replies come only from Linux agents at or above 65547 and are read before any
	    // streaming request.
	    if ((this.agentSocket.isVersionAtLeast(65547L)) && 
	      (this.agentSocket.getHost().isLinuxHost())) {
	      writeMysqlConfigs();
	    }

	    do
	    {
	      try {
	        this.agentProtocol.receiveBuffer();
	      } catch (CryptoException e) {
	        throw new ServerException(e);
	      }

	      replyCommand = this.agentProtocol.readInt();

	      if (replyCommand == 3790071283L)
	        throw new ServerException(z[65]);

	      // Any reply other than the streaming request leaves the loop and is checked below; the
	      // streaming request may appear at most once.
	      if (replyCommand != 3790072126L) break;
	      if (this.incremental.isSeed()) {
	        throw new ServerException(z[66]);
	      }
	      if (hasBlocksBeenStreamed) {
	        throw new ServerException(z[62]);
	      }
	      streamBlocks(extentHandler, lastChecker, partition);
	      hasBlocksBeenStreamed = true;
	    }
	    while (true);

	    if (replyCommand == 3790072047L)
	    {
	      this.signal.checkInterrupt();

	      this.queueFactor = ((int)this.agentProtocol.readInt());
	      log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[59] + this.queueFactor + z[60]));

	      this.blockSize = ((int)this.agentProtocol.readInt());

	      log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[64] + this.blockSize + z[7]));

	      this.blockCount = this.agentProtocol.readLong();

	      log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[56] + this.blockCount + z[60]));

	      // The long count times the int size is computed in long arithmetic: 262144 blocks of
	      // 4096 bytes give 1073741824 bytes.
	      partition.setSize(this.blockCount * this.blockSize);

	      if (this.agentSocket.isVersionAtLeast(65542L)) {
	        this.deviceMountPoint = this.agentProtocol.readString();

	        log3.info(new TaskLog4JMsg(this.run.getTaskRunID(), z[63] + this.deviceMountPoint + z[7]));

	        partition.setDeviceMountPoint(this.deviceMountPoint);
	      }
	      // The partition is saved with its new size, and its mount point when one was received,
	      // before blocks are transferred.
	      partition.save();

	      this.signal.checkInterrupt();
	      // Reports base plus 5% of the share, e.g. 33 + 1.65 = 34.65 reported as 34 for the
	      // second partition.
	      reportProgress((int)(this.progressBase + this.progressPerPartition * 0.05D));
	      return;
	    }

	    // Any other final reply is reported as an unexpected command.
	    throw new ServerException(z[55] + replyCommand + z[7]);
	  }
}
