/*
 * Backs up a host's partitions, one incremental each, by talking to the host's agent over an
 * AgentSocket and its AgentChannel, with MySQL instance dumps on the side. doWork loads the host's
 * active set, then for each partition ID creates and saves an Incremental and calls
 * backupPartition. backupPartition runs the protocol in order: negotiateBackup sends the request,
 * sends old blocks on demand through sendBlocks and sendBlockBatch, and reads the transfer
 * parameters. receiveVerifiedBlock takes digest-checked blocks, and a NetProducer thread streams
 * data blocks into a queue that this thread drains into a BlockStore. The fields carry
 * per-partition state (incremental, socket, queueDepth, blockSize, blockCount, MySQL incrementals)
 * between these methods, so the methods only work in this sequence.
 */
package com.dalralin.backup.server.task.worker.backup;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockfile.BlockFileWriter;
import com.dalralin.backup.server.filelayer.blockfile.FixedBuffer;
import com.dalralin.backup.server.filelayer.blockstore.BlockData;
import com.dalralin.backup.server.filelayer.blockstore.BlockHandle;
import com.dalralin.backup.server.filelayer.blockstore.BlockStore;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreManager;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreReader;
import com.dalralin.backup.server.filelayer.blockstore.CompressionType;
import com.dalralin.backup.server.filelayer.blockstore.EncryptionType;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.blockstore.SqliteJDBCBlockStore;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockIterator;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.AgentSocket;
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
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.task.worker.mysql.MysqlBackupWriter;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.Digest;
import com.dalralin.util.ServerException;
import com.dalralin.util.StopWatch;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class PartitionBackupWorker extends TaskWorker{
	private static Logger log2 = Logger.getLogger(PartitionBackupWorker.class.getName());
	/**
	 * Largest batch size announced to the agent in sendBlocks; a batch is sent once one more block
	 * would reach this count, so each batch carries at most 10239 blocks.
	 */
	public static final int MAX_BLOCKS_PER_BATCH = 10240;
	/**
	 * Number of times sendBlockBatch sends one batch before giving up when the agent keeps
	 * rejecting its digest.
	 */
	public static final int MAX_SEND_ATTEMPTS = 3;

	/**
	 * Fraction of a partition's progress share added when negotiation ends: with 33 percent per
	 * partition, 33 * 0.05 = 1.65 points.
	 */
	public static final double SETUP_PROGRESS_SHARE = 0.05;
	/**
	 * Fraction of a partition's share reached when the block transfer starts; the part left after
	 * this and the finish share is spread over the received blocks.
	 */
	public static final double TRANSFER_PROGRESS_SHARE = 0.10;
	public static final double FINISH_PROGRESS_SHARE = 0.05;

	/**
	 * Number of written blocks between progress reports during the transfer.
	 */
	public static final int PROGRESS_REPORT_INTERVAL = 20;
	/**
	 * Partition IDs, read back as Strings in doWork.
	 */
	protected Vector partitions;
	protected QuotaTracker quotaTracker;
	protected AgentSocket agentSocket;
	protected AgentChannel agentChannel;
	protected Host host;
	protected Set set;
	protected Incremental incremental;
	protected Incremental lastIncremental;
	/**
	 * Set from the agent's reply in negotiateBackup; it sizes the block queue and pool and is
	 * passed to the NetProducer.
	 */
	protected int queueDepth;
	protected int blockSize;
	/**
	 * Total blocks of the partition as reported by the agent; used for the block handle, the
	 * partition size and the progress fraction.
	 */
	protected long blockCount;

	protected String mountPoint = null;
	/**
	 * Wraps the same array as digestBuffer, so a digest written into digestBuffer can be sent
	 * through this buffer without copying.
	 */
	protected ByteBuffer headerBuffer;
	protected byte[] digestBuffer;

	/**
	 * Integer share of 100 percent for each partition, e.g. 3 partitions give 33.
	 */
	protected int percentPerPartition;
	/**
	 * Progress already used by earlier partitions: percentPerPartition times the number of
	 * partitions handled so far.
	 */
	protected int progressBase;
	/**
	 * Highest block number already reported, so a report is only made when the transfer has moved
	 * forward.
	 */
	protected long lastReportedBlock;
	protected int blocksSinceReport;
	protected IncrementalGroup incrementalGroup;
	/**
	 * Rebuilt for every partition by prepareMysqlIncrementals; its order is the order used when
	 * the agent sends MySQL data and statuses back by index.
	 */
	protected transient List mysqlIncrementals;

	private static final String[] MESSAGES;

	static {
		// message table; every entry is stored XOR-encoded with a five-value key
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", ""
		};
		MESSAGES = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask depends on the character's position modulo 5, so the sixth character
				// uses the same mask as the first.
				switch (i % 5) {
				case 0:
					mask = 18;
					break;
				case 1:
					mask = 48;
					break;
				case 2:
					mask = 30;
					break;
				case 3:
					mask = 90;
					break;
				default:
					mask = 127;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			MESSAGES[n] = new String(chars).intern();
		}
	}

	/**
	 * The Vector must hold partition ID strings; group is attached to every Incremental this
	 * worker creates.
	 */
	public PartitionBackupWorker(TaskSignal taskSignal, TaskRun taskRun,Vector partitions,IncrementalGroup group) {
		super(taskSignal,taskRun);
		this.incrementalGroup = group;
		this.partitions = partitions;
		// 16 bytes holds one digest, the size sendBlockBatch writes and receiveVerifiedBlock
		// compares.
		digestBuffer = new byte[16];
		headerBuffer = ByteBuffer.wrap(this.digestBuffer);
	}

	/**
	 * Failures are logged and rethrown; on a ServerException or BlockStoreException the agent is
	 * sent 3790071283 first if a socket is open, and the quota tracker and socket are closed in
	 * every case.
	 */
	@Override
	public void doWork() throws DirtyException, ServerException, InterruptedException {
		int partitionsBackedUp = 0;
		try {

			this.host = this.run.getHost();

			this.signal.checkInterrupt();

			try {
				// The set is looked up by the host's active set ID; both lookup failures are
				// logged and turned into a ServerException that ends the whole run.
				this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.host.getActiveSetID(),this.host);
			} catch (OMException e) {
				ServerException ode = new ServerException(MESSAGES[3],e);
				log2.error(new TaskLog4JMsg(this.run.getTaskRunID(),ode.getMessage()));
				throw ode;
			}catch (OMNotFoundException e) {
				ServerException ode = new ServerException(MESSAGES[17]+this.host.getActiveSetID() + MESSAGES[18],e);
				log2.error(new TaskLog4JMsg(this.run.getTaskRunID(),ode.getMessage()));
				throw ode;
			}
			// One quota tracker is shared by every partition of this run and closed in the finally
			// block.
			this.quotaTracker = new QuotaTracker(this.signal,this.set);

			this.signal.checkInterrupt();
			// The partition list must not be empty, or this integer division throws
			// ArithmeticException.
			this.percentPerPartition = 100 / this.partitions.size();

			for(Iterator partitionIter = this.partitions.iterator();partitionIter.hasNext();){
				this.signal.checkInterrupt();

				String partitionID = (String) partitionIter.next();
				Partition partition = null;
				try {
					partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionID,this.host);
				} catch (OMException e) {
					throw new ServerException(MESSAGES[5]+partitionID+MESSAGES[2],e);
				}catch (OMNotFoundException e) {
					// A partition ID with no record is skipped with a warning; continue also skips
					// the counter at the end of the loop, so it takes no progress share.
					log2.warn(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[7]+partitionID+MESSAGES[6]));
					continue;
				}
				if(partition.isUnknownUnsupportedType()){
					log2.warn(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[9]+partition.getDevicePath()+MESSAGES[2]));
				}else if(partition.isEnabled() && partition.isBackupable()){
					// Whether the new incremental is a seed is decided by the Incremental itself;
					// a non-seed builds on the set's last incremental for this partition.
					this.incremental = new Incremental(this.set,partition,this.incrementalGroup);

					this.incremental.setScheduledTask(this.run.getScheduledTask());

					if(!this.incremental.isSeed()){
						this.lastIncremental = partition.getLastIncrementalForSet(this.set);
						// A non-seed incremental cannot start while the previous one is
						// unfinished, since its old blocks are what sendBlocks replays to the
						// agent.
						if(!this.lastIncremental.isIncrementalFinished()){
							throw new ServerException(MESSAGES[8]+partitionID+MESSAGES[15]);
						}
					}

					this.signal.checkInterrupt();
					// The incremental is saved before the transfer so it has an ID for logging,
					// thread naming and block loading.
					this.incremental.save();

					// Example: with 33 percent per partition and two partitions already counted,
					// progress for this one starts at 66.
					this.progressBase = this.percentPerPartition * partitionsBackedUp;
					log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[0]+partition.getDevicePath()+MESSAGES[13]+this.set.getSetID()+MESSAGES[20]+this.incremental.getIncrementalID()+MESSAGES[2]));
					this.backupPartition(partition);
					log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[4]+partition.getDevicePath()+MESSAGES[13]+this.set.getSetID()+MESSAGES[20]+this.incremental.getIncrementalID()+MESSAGES[2]));
					try {
						// After the partition's data is stored the incremental is marked finished,
						// and then each MySQL incremental is settled by the status the agent
						// reported.
						this.incremental.setIncrementalFinished(true);
						this.incremental.save();

						for(int k = 0;k< this.mysqlIncrementals.size();k++){
							// Status 0 sets flags to 1 and saves; any other status writes the
							// MySQL backup through MysqlBackupWriter into the set's directory.
							if(((MYSQLIncremental) this.mysqlIncrementals.get(k)).getStatus() == 0){
								((MYSQLIncremental) this.mysqlIncrementals.get(k)).setFlags(1);
								((MYSQLIncremental) this.mysqlIncrementals.get(k)).save();
							}else{
								try {
									File setDir = PartitionFileLayer.getSetDir(this.host,this.set,this.set.getStorageDisk(),true);
									MysqlBackupWriter.write(this.signal,this.run, this.set, setDir,(MYSQLIncremental) this.mysqlIncrementals.get(k), this.quotaTracker);
								}catch (Throwable e){
									// A MySQL write failure does not stop the partition loop; it
									// sets bit 0x10 on the run state unless the state is -1, and
									// is logged.
									if(this.run.getRunState() != -1) this.run.setRunState(this.run.getRunState() | 0x10);
									log2.error(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[1]),e);
								}
							}
						}

					}catch (OMException e) {
						throw new ServerException(MESSAGES[11],e);
					}
				}else{
					if(!partition.isBackupable() && partition.isEnabled()){
						log2.warn(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[10]+partition.getDevicePath()+MESSAGES[2]));
					}
					if(!partition.isEnabled()){
						log2.warn(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[14]+partition.getDevicePath()+MESSAGES[2]));
					}
				}
				// Counted for every partition that had a record, whether it was backed up,
				// disabled or not backupable.
				partitionsBackedUp++;
			}
		}catch (DirtyException e) {
			if(log2.isDebugEnabled())log2.debug(MESSAGES[16]);
			throw e;
		}catch (BlockStoreException e) {
			if(log2.isDebugEnabled())log2.debug(MESSAGES[12]);
			if(this.agentSocket != null ){
				try {
					// Sent to the agent before rethrowing; a failure to send it is ignored so the
					// original exception still propagates.
					this.agentSocket.writeLong(3790071283L);
				} catch (ServerException e1) {
				}
			}
			throw new ServerException(MESSAGES[19],e);
		}catch (ServerException e) {
			if(log2.isDebugEnabled())log2.debug(MESSAGES[12]);
			if(this.agentSocket != null ){
				try {
					this.agentSocket.writeLong(3790071283L);
				} catch (ServerException e1) {
				}
			}
			throw e;
		}finally{
			// The tracker and socket are released whether the loop ended normally or by any
			// exception.
			if(this.quotaTracker != null){
				this.quotaTracker.close();
			}
			if(this.agentSocket != null ){
				this.agentSocket.close();
			}
		}
	}

	/**
	 * Rebuilds mysqlIncrementals for the partition. Instances are only queried when the host has
	 * the MySQL module enabled and the key check client reports module 3974883050 enabled. A
	 * missing record yields no instances, and any other lookup error is logged at info level and
	 * also yields none. Every instance found becomes a MYSQLIncremental of the current incremental
	 * and is saved right away.
	 */
	private void prepareMysqlIncrementals(Partition partition) throws OMException, ServerException {
		Records mysqlInstances = null;
		this.mysqlIncrementals = new Vector();
		try {
			if (this.host.isMySQLBackupModuleEnabled() && (KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L))){
				mysqlInstances = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHostPartitionPath(this.host, partition, 0, Integer.MAX_VALUE);
			}
			if(mysqlInstances != null && ! mysqlInstances.isEmpty() && (!this.host.isMySQLBackupModuleEnabled())  ){
				log2.warn(Feature.featureToString(3974883050L) + MESSAGES[48]);
				mysqlInstances = null;
			}
		}catch (KeyException e) {
			// A key check failure ends the partition with a ServerException and drops the cause.
			throw new ServerException(MESSAGES[50]);
		}catch (OMNotFoundException e) {
		}catch(OMException e) {
			log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[49]));
		}
		if (mysqlInstances != null) {
			for(Iterator mysqliIter = mysqlInstances.iterator(); mysqliIter.hasNext(); )
			{
				MYSQLInstance instance = (MYSQLInstance) mysqliIter.next();
				MYSQLIncremental mysqlIncremental = new MYSQLIncremental(instance, this.incremental);
				this.mysqlIncrementals.add(mysqlIncremental);
				mysqlIncremental.save();
			}
		}
	}
	/**
	 * Steps run in a fixed order: prepare MySQL incrementals; open the old block store (non-seed
	 * only, since negotiateBackup may need its blocks); open the socket and channel; negotiate,
	 * which sets queueDepth, blockSize and blockCount; take one verified block; create the store
	 * for a seed now that blockSize is known; stream the blocks; read the 56-byte master block;
	 * take another verified block; then read the MySQL statuses and close. Every resource is
	 * released in the outer finally, each in its own try so one failure does not skip the rest.
	 */
	private void backupPartition(Partition partition) throws DirtyException, ServerException, InterruptedException, BlockStoreException {
		NetProducer netProducer = null;
		GenericObjectPool blockPool = null;
		ProducerConsumerQueue blockQueue = null;
		int blocksRecieved = 0;
		int totalRetries = 0;
		long start = System.currentTimeMillis();
		this.signal.checkInterrupt();
		prepareMysqlIncrementals(partition);
		this.signal.checkInterrupt();
		BlockStore blockStore = null;
		PartitionKey key = new PartitionKey(this.host,this.set,partition);
		long blockPoolRetry = 0;
		long transferStart;
		long startBytes;
		long endBytes;
		long transferEnd;
		try {

			if(!this.incremental.isSeed()){
				blockStore = BlockStoreManager.getInstance().getBlockStore(this.host,this.set,this.set.getStorageDisk(),key);
			}
			try {
				this.agentSocket = new AgentSocket(this.run.getTask(),this.host);
			}catch (CryptoException e) {
				throw new ServerException(e);
			}
			this.agentChannel = new AgentChannel(this.agentSocket);
			this.signal.checkInterrupt();
			negotiateBackup(partition,blockStore);
			if(log2.isDebugEnabled())log2.debug(MESSAGES[64]);
			// The returned block is not kept; the call keeps the protocol in step before streaming
			// starts.
			receiveVerifiedBlock();
			this.signal.checkInterrupt();
			if(this.incremental.isSeed()){
				EncryptionType encryptionType = EncryptionType.NONE;
				// Encryption type 1 selects Blowfish; any other value stores the blocks
				// unencrypted.
				if(this.set.getEncryptionType() == 1){
					encryptionType = EncryptionType.BLOWFISH;
				}

				blockStore = BlockStoreManager.getInstance().createBlockStore(this.host,this.set,this.set.getStorageDisk(),key,32768,SqliteJDBCBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL,encryptionType,this.blockSize);
			}
			assert blockStore != null : MESSAGES[60];
			this.signal.checkInterrupt();
			CompressionType compressionType = CompressionType.NONE;
			// Compression type 1 selects zlib; any other value stores blocks uncompressed.
			if(this.set.getCompressionType() == 1){
				compressionType = CompressionType.ZLIB;
			}
			// The handle is sized by the block count the agent reported in negotiateBackup.
			BlockHandle blockHandle = blockStore.createBlock(this.blockCount,compressionType);
			boolean goodBlockHandle = false;
			try{

				// Pool size is queueDepth times an Integer system property that defaults to 5,
				// e.g. a depth of 8 gives 40 slots.
				int poolSize = (this.queueDepth * Integer.getInteger(MESSAGES[69], 5));

				blockQueue = new ProducerConsumerQueue(poolSize);
				log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[56] +poolSize+ MESSAGES[55]).toString());

				blockPool = new GenericObjectPool(new ProducerConsumerBlockFactory(blockStore.getBlockSize(),this.set.getEncryptionType()));
				// When all pooled blocks are in use, a borrower waits instead of failing, so the
				// producer is paced by how fast this thread returns blocks; at most poolSize + 2
				// blocks (42 for a depth of 8) exist at once.
				blockPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
				blockPool.setMinIdle(2);
				blockPool.setMaxIdle(poolSize);
				blockPool.setMaxActive(poolSize + 2);

				// The producer runs on its own thread, reads blocks from the agent socket into
				// pooled blocks and puts them on the queue that the loop below drains.
				netProducer = new NetProducer(blockQueue,blockPool,this.signal,this.run,this.agentSocket,this.agentChannel, blockStore.getBlockSize(),this.queueDepth,set.getEncryptionType());
				netProducer.setName(MESSAGES[61]+key+MESSAGES[67]+this.incremental.getIncrementalID()+"");
				transferStart = System.currentTimeMillis();
				startBytes = this.agentSocket.getBytesReceived();
				netProducer.start();
				// Example: base 33 plus 33 * 0.10 gives 36.3, reported as 36.
				double progress = this.progressBase + (this.percentPerPartition * TRANSFER_PROGRESS_SHARE);
				this.reportProgress((int)progress);

				this.lastReportedBlock = 0;
				this.blocksSinceReport = 0;
				while(!blockQueue.consumerShouldStop()){
					Block block = null;
					long blockPoolTimerStart = System.currentTimeMillis();
					// Polls in 500 ms steps so an interrupt signal is checked at least twice a
					// second while the queue is empty; an InterruptedException from poll just
					// repeats the poll.
					while(block == null && !blockQueue.consumerShouldStop()) {
						this.signal.checkInterrupt();
						try{
							block = (Block) blockQueue.poll(500);
						}catch (InterruptedException e){
						}
					}
					// Accumulates the time spent waiting for a block, logged after the transfer.
					blockPoolRetry += System.currentTimeMillis() - blockPoolTimerStart;
					if(block != null){
						try{
							// The data is copied to exactly block.length bytes because the pooled
							// block and its buffer go back to the pool in the finally below and
							// are reused.
							byte[] blockData = new byte[block.length];
							System.arraycopy(block.data,0,blockData,0,block.length);
							blockHandle.writeBlock(new BlockData(block.number, block.checksum, false, blockData, block.type));
							blocksRecieved++;
							this.blocksSinceReport++;
							if ((this.blocksSinceReport == PROGRESS_REPORT_INTERVAL)
							&& (block.number > this.lastReportedBlock))
							{
								this.lastReportedBlock = block.number;
								// The range left after the transfer and finish shares is filled in
								// proportion to block number: with progress 36.3, share 33 and
								// block 500 of 1000, 36.3 + 0.5 * 28.05 = 50.3, reported as 50.
								int reportedProg = (int)(progress +
									((double)this.lastReportedBlock / this.blockCount) *
									(this.percentPerPartition - (this.percentPerPartition * (TRANSFER_PROGRESS_SHARE + FINISH_PROGRESS_SHARE))));
								this.reportProgress(reportedProg);
								this.blocksSinceReport = 0;
							}
						}finally{
							try{
								// Returning every block, even when writeBlock throws, keeps the
								// pool from running dry and blocking the producer.
								blockPool.returnObject(block);
								block = null;
							}catch (Throwable e) {
								log2.error(MESSAGES[51],e);
							}
						}
					}
				}
				// Waits for the producer in 500 ms joins so interrupts are still checked, then
				// rethrows any error the producer recorded, so a failed read is not taken as a
				// complete transfer.
				while(netProducer.isAlive()){
					this.signal.checkInterrupt();
					try {
						netProducer.join(500);
					}catch (InterruptedException e) {
					}
				}
				netProducer.throwExceptionIfError();

				endBytes = this.agentSocket.getBytesReceived();
				transferEnd = System.currentTimeMillis();
				this.signal.checkInterrupt();
				if(log2.isDebugEnabled())log2.debug(MESSAGES[53]);
				// The agent sends a 56-byte master block after the data; it is stored as the
				// incremental's header, and negotiateBackup sends it back for the next
				// incremental.
				byte[] masterBlock = new byte[56];
				this.agentChannel.readFully(masterBlock);
				PartitionFileLayer.writeHeader(this.incremental,masterBlock);
				receiveVerifiedBlock();
				this.agentSocket.writeLong(3790071281L);

				// Agents of version 65546 or later on Linux then send one status per MySQL
				// incremental, applied by index in mysqlIncrementals order.
				if(this.agentSocket.isVersionAtLeast(65546L) && this.agentSocket.getHost().isLinuxHost()){
					try{
						this.agentChannel.receiveBuffer();
					}catch(CryptoException e){
						throw new ServerException(e);
					}
					long mysqlBackupsCount = this.agentChannel.readLong();
					for (int i = 0;i < mysqlBackupsCount; i++){
						((MYSQLIncremental) this.mysqlIncrementals.get(i)).setStatus(this.agentChannel.readLong());
					}

				}

				if(this.agentSocket.isVersionAtLeast(65539L)){
					this.agentSocket.expectCommand(3790072053L);
				}
				// The socket is closed and nulled here so the outer finally does not close it
				// again, and goodBlockHandle is set only after the whole sequence has succeeded.
				this.agentSocket.close();
				this.agentSocket = null;
				goodBlockHandle = true;
			}finally{
				// The handle is told whether the transfer completed, on success and on every
				// exception.
				blockHandle.close(goodBlockHandle);
			}
		}finally{
			if(blockQueue != null){
				// Telling the queue to stop lets the producer thread end if this method left
				// through an exception.
				blockQueue.setMustStop(true);
			}
			try {
				if(this.agentSocket != null){
					this.agentSocket.close();
				}
			}catch (Throwable e) {
				log2.error(MESSAGES[59],e);
			}finally {
				this.agentSocket = null;
			}
			try {
				if(blockPool != null){
					blockPool.close();
				}
			}catch (Throwable e) {
				log2.error(MESSAGES[62],e);
			}finally {
				blockPool = null;
			}
			try{
				if(blockStore != null){
					BlockStoreManager.getInstance().releaseBlockStore(key,blockStore);
				}
			}catch (Throwable e) {
				log2.error(MESSAGES[70],e);
			}finally{
				blockStore = null;
			}
		}

		// Reached only after a full transfer, so the producer and the transfer timestamps are set.
		this.incremental.setDirtyBytes(netProducer.getTotalBytesOfBlockDataRead());
		this.incremental.setIncrementalFinished(true);

		long duration = System.currentTimeMillis() - start;
		if(duration == 0){
			duration = 1;
		}

		long totalDuration = transferEnd - transferStart;
		// A zero transfer time is raised to 1 ms so the rate division below has a non-zero
		// divisor.
		if(totalDuration == 0){
			totalDuration = 1;
		}
		// Bytes per second over the transfer window, e.g. 10,000,000 bytes in 4000 ms gives
		// 2,500,000.
		double rate = (endBytes - startBytes)/(totalDuration/1000.0);

		log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[68]+blocksRecieved+MESSAGES[66]+totalRetries+MESSAGES[2]));
		log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[63]+Quota.getFriendlyString(netProducer.getTotalBytesOfBlockDataRead())+MESSAGES[57]));
		log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[58]+ blockPoolRetry + MESSAGES[52]));
		log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[54]+ netProducer.getQueueWaitTime() + MESSAGES[52]));
		log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[65]+Quota.getFriendlyBPSString(rate)+MESSAGES[2]));
	}
	/**
	 * An empty batch is a no-op. The batch's 16-byte digest goes into digestBuffer, which
	 * headerBuffer wraps, and clear() resets the wrapper's position so all 16 bytes are sent. The
	 * marker 3790072128 and the block count are sent once, then each attempt sends the data,
	 * 3790072129 and the digest. Reply 3790072130 accepts the batch, 3790072561 logs a warning and
	 * retries, and any other reply throws. After three rejected attempts a ServerException is
	 * thrown.
	 */
	private void sendBlockBatch(ByteArrayOutputStream bout,int blocksInBuffer) throws ServerException, InterruptedException {
		this.signal.checkInterrupt();
		Digest digest = new Digest();
		if(blocksInBuffer <=0){
			return;
		}
		byte[] data = bout.toByteArray();

		digest.update(data);
		this.headerBuffer.clear();
		try {
			digest.digest(this.digestBuffer, 0, 16);
		} catch (DigestException e) {
			throw new ServerException(e);
		}

		this.agentSocket.writeLong(3790072128L);
		this.agentSocket.writeLong(blocksInBuffer);
		boolean isBatchVerified = false;
		int batchAttempts = 0;
		// resend the batch until the agent confirms its digest or the attempts run out
		while(batchAttempts < MAX_SEND_ATTEMPTS){
			batchAttempts++;

			this.agentSocket.writeBuffer( ByteBuffer.wrap(data));
			this.agentSocket.writeLong(3790072129L);
			this.agentSocket.writeBuffer(this.headerBuffer);
			long rpc = this.agentSocket.readLong();
			if(rpc == 3790072130L){
				isBatchVerified = true;
				break;
			}else if(rpc == 3790072561L){
				log2.warn(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[46]));
			}else{
				throw new ServerException(MESSAGES[30]+rpc+MESSAGES[2]);
			}
		}

		if(!isBatchVerified){
			throw new ServerException(MESSAGES[47]+batchAttempts+MESSAGES[45]);
		}
	}
	/**
	 * Replays the previous incremental's stored blocks to the agent. It announces the total block
	 * count and the batch size, walks the used block numbers through a file system view of the old
	 * store, and packs each block as a 4-byte unsigned block number followed by its data. When the
	 * next block would reach MAX_BLOCKS_PER_BATCH the pending batch is sent. The reader is closed
	 * in every case, and IOExceptions come out as BlockStoreException.
	 */
	private void sendBlocks(BlockStore oldBlockStore) throws ServerException, InterruptedException, BlockStoreException {
		try{
			this.agentSocket.writeLong(3790071281L);
			log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[41]));
			this.agentChannel.reset();
			BlockStoreReader blockStoreReader = oldBlockStore.loadBlock(this.lastIncremental.getIncrementalID());
			try{
				long totalBlocks = blockStoreReader.getBlockCount();
				this.agentChannel.writeLong(3790072132L);
				this.agentChannel.writeLong(totalBlocks);
				this.agentChannel.writeLong(MAX_BLOCKS_PER_BATCH);
				this.agentChannel.flush();
				log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[43]));

				FileSystem abstractFileSystem = AbstractFileSystem.open(blockStoreReader);

				BlockIterator blockIter = abstractFileSystem.getBlockIterator();

				long lastBlockNumber = -1;
				StopWatch stopWatch = new StopWatch();
				StopWatch stopWatch2 = new StopWatch();
				StopWatch stopWatch3 = new StopWatch();

				int blocksInBuffer = 0;
				long blocks = 0;
				stopWatch.start();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				stopWatch2.start();

				// nextBlock takes the previous block number, starting from -1, and returns -1 when
				// no blocks are left.
				while((lastBlockNumber = blockIter.nextBlock(lastBlockNumber)) != -1){
					stopWatch2.stop();
					this.signal.checkInterrupt();
					if((blocksInBuffer + 1 == MAX_BLOCKS_PER_BATCH)){
						sendBlockBatch(bout,blocksInBuffer);
						blocksInBuffer =0;
						bout.reset();
					}
					stopWatch3.start();
					byte[] blockData = blockStoreReader.readBlock(lastBlockNumber);
					stopWatch3.stop();
					blocks++;

					// A block with no stored data is counted in blocks but not sent.
					if(blockData != null){
						// each block goes out as its 4-byte block number followed by the block data
						byte[] blockData2 = new byte[4];
						try {
							ByteUtil.putUnsignedInt(blockData2,0,lastBlockNumber);
						}catch (UtilException e) {
						}

						bout.write(blockData2);
						bout.write(blockData);
						blocksInBuffer++;
					}

					stopWatch2.start();
				}
				stopWatch2.stop();
				// Sends the last, partial batch; if it holds no blocks sendBlockBatch returns at
				// once.
				sendBlockBatch(bout,blocksInBuffer);

				stopWatch.stop();
				System.out.println(MESSAGES[40]+stopWatch.getElapsed());
				System.out.println(MESSAGES[38]+stopWatch2.getElapsed());
				System.out.println(MESSAGES[42]+stopWatch3.getElapsed());
				// Blocks per second, if getElapsed is in milliseconds: blocks * 1000 over the
				// elapsed time, e.g. 50,000 blocks in 10,000 gives 5000.
				System.out.println(MESSAGES[37]+ (((double) blocks * 1000)/stopWatch.getElapsed()));

			}finally{
				blockStoreReader.close();
				blockStoreReader = null;
			}
			// After the reader is closed the end of the replay is signalled, and the agent must
			// answer with 3790071281.
			this.agentSocket.writeLong(3790072127L);
			this.agentSocket.expectCommand(3790071281L);
			log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[44]));
		}catch (IOException e) {
			throw new BlockStoreException(MESSAGES[39],e);
		}
	}

	/**
	 * Each round expects command 3790072049, an int length and that many bytes, acknowledges with
	 * 3790071281, then reads a separate channel message with reply 3790072050 and the agent's
	 * 16-byte digest. Reply 3790071283 or any other unknown reply throws. A digest mismatch logs a
	 * warning, sends 3790072052 and repeats the round. A match sends 3790072051 and returns the
	 * bytes.
	 */
	private byte[] receiveVerifiedBlock() throws ServerException {
		byte[] digest2 = null;
		byte[] data;
		byte[] blockDigestSentByAgent = new byte[16];

		// keep asking for the block until its digest matches the one the agent sends
		while( true){
			Digest digest = new Digest();

			this.agentSocket.expectCommand(3790072049L);
			int count = (int) this.agentSocket.readInt();
			if(log2.isDebugEnabled())log2.debug(MESSAGES[82]+(count) +MESSAGES[2]);
			data = new byte[count];
			ByteBuffer buffer = ByteBuffer.wrap(data);
			this.agentSocket.readBuffer(buffer);
			if(log2.isDebugEnabled())log2.debug(MESSAGES[83]+data[0]);
			this.agentSocket.writeLong(3790071281L);

			digest.update(data,0,count);
			digest2 = digest.digest();

			try{
				this.agentChannel.receiveBuffer();
			}catch(CryptoException e){
				throw new ServerException(e);
			}
			long receivedReply = this.agentChannel.readLong();
			if(receivedReply == 3790071283L){
				throw new ServerException(MESSAGES[81]);
			}else if(receivedReply != 3790072050L){
				throw new ServerException(MESSAGES[30]+receivedReply+MESSAGES[2]);
			}

			this.agentChannel.readFully(blockDigestSentByAgent);

			if(Arrays.equals(blockDigestSentByAgent, digest2)){
				break;
			}
			log2.warn(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[80]));
			this.agentSocket.writeLong(3790072052L);
		}

		this.agentSocket.writeLong(3790072051L);
		return data;
	}

	/**
	 * Reads a count and then, per MySQL incremental in list order, a length-prefixed payload, and
	 * writes each payload as a block file in the set's directory under the incremental's file name
	 * plus a fixed suffix. The payload is read before any file work, so the channel stays in step
	 * even when a file cannot be written. A failure for one instance sets its flags to 1 and is
	 * logged, and the loop goes on to the next. Only a CryptoException from the channel ends the
	 * method.
	 */
	private void writeMysqlBackupFiles() throws ServerException {
		File setDir = null;
		MYSQLIncremental mysqlBackup = null;
		BlockFileWriter blockWriter = null;
		FixedBuffer fixedBuff = null;
		BackupFile backupFile = null;
		File mysqlFile = null;

		try {
			this.agentChannel.receiveBuffer();
			long mysqlBackups = this.agentChannel.readLong();

			for (int j = 0; j < mysqlBackups; j++){
				mysqlBackup = (MYSQLIncremental) this.mysqlIncrementals.get(j);

				this.agentChannel.receiveBuffer();
				int zipBuffSize = (int) this.agentChannel.readLong();
				fixedBuff = new FixedBuffer(zipBuffSize);
				this.agentChannel.readFully(fixedBuff.getBuffer());

				try {
					try{
						setDir = PartitionFileLayer.getSetDir(this.host,this.set,this.set.getStorageDisk(),true);
					}catch(FileLayerException e){
						log2.error(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[72]+this.host.getActiveSetID()+MESSAGES[2]));
						log2.error(new TaskLog4JMsg(this.run.getTaskRunID(),e.getMessage()));
						throw e;
					}
					try{
						mysqlFile = new File(setDir, mysqlBackup.getFileName()+MESSAGES[75]);
					}catch(NullPointerException e){
						throw new ServerException(MESSAGES[78],e);
					}
					try{
						backupFile = new BackupFile(mysqlFile,MESSAGES[79],false);
						blockWriter = new BlockFileWriter(backupFile);
						// The block file is opened with the set ID, incremental ID and device
						// type, and is charged against the shared quota tracker as it is written.
						blockWriter.open(this.incremental.getSet().getSetID(), this.incremental.getIncrementalID(), this.incremental.getDevice().getDeviceType(), this.quotaTracker);
						if(log2.isDebugEnabled())log2.debug(MESSAGES[71]+blockWriter.getStartBlock() +MESSAGES[77]+blockWriter.getEndBlock()+"");
						blockWriter.write(fixedBuff, this.quotaTracker);

					} catch (FileLayerException e) {
						String msg = e.getMessage();
						msg = (msg == null) ? "" : msg;
						throw new ServerException(MESSAGES[74]+msg,e);
					} finally {
						if (blockWriter != null) {
							blockWriter.close();
						}
						if(backupFile != null){
							backupFile.close();
						}
					}
				} catch (Throwable e) {
					mysqlBackup.setFlags(1);
					log2.error(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[76]+mysqlBackup.getMysqlInstance().getDescription() +MESSAGES[73] + e.getMessage()),e);
				}
			}
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
	}

	/**
	 * Sends the MySQL instance count, then per instance the user, password, socket type, port and
	 * socket path. Each string goes out as a length followed by its bytes from the platform
	 * default charset. The port is sent as decimal text, e.g. 3306 as length 4 and the bytes of
	 * "3306".
	 */
	private void sendMysqlInstances() throws ServerException {
		if (this.mysqlIncrementals.size() > 0)
		{
			log2.info(MESSAGES[21] + this.mysqlIncrementals.size() + MESSAGES[22]);
		}

		this.agentChannel.writeLong((long) this.mysqlIncrementals.size());
		for (int m = 0; m < this.mysqlIncrementals.size(); m++){
			log2.info(MESSAGES[23]);

			MYSQLInstance mysqlInstance = ((MYSQLIncremental) this.mysqlIncrementals.get(m)).getMysqlInstance();
			this.agentChannel.writeLong(mysqlInstance.getMysqlUser().getBytes().length);
			this.agentChannel.writeBytes(mysqlInstance.getMysqlUser().getBytes());
			this.agentChannel.writeLong(mysqlInstance.getMysqlPass().getBytes().length);
			this.agentChannel.writeBytes(mysqlInstance.getMysqlPass().getBytes());
			this.agentChannel.writeLong((long) mysqlInstance.getSocketType());
			this.agentChannel.writeLong((long) Integer.toString(mysqlInstance.getMysqlPort()).length());
			this.agentChannel.writeBytes(Integer.toString(mysqlInstance.getMysqlPort()).getBytes());
			this.agentChannel.writeLong((long) mysqlInstance.getMysqlSocket().getBytes().length);
			this.agentChannel.writeBytes(mysqlInstance.getMysqlSocket().getBytes());
		}

	}
	/**
	 * Sends the backup request: command, incremental count, device path, compression type and
	 * level, encryption type, two zero longs and a 56-byte master block. Linux agents of newer
	 * versions also get the file system type and the MySQL instances. The first reply must be
	 * exactly 4 bytes holding 3790071281; two other known codes throw their own errors. The agent
	 * may then ask once, and only for a non-seed, for the old blocks through code 3790072126.
	 * Reply 3790072047 ends negotiation and carries queue depth, block size, block count and, from
	 * version 65542, the mount point.
	 */
	private void negotiateBackup(Partition partition,BlockStore oldBlockStore) throws ServerException, InterruptedException, BlockStoreException {
		this.signal.checkInterrupt();
		this.agentChannel.reset();
		this.agentChannel.writeLong(3790072046L);
		this.agentChannel.writeLong(this.incremental.getIncrementalCount());
		this.agentChannel.writeLong(this.incremental.getDevice().getDevicePath().getBytes().length);
		this.agentChannel.writeBytes(this.incremental.getDevice().getDevicePath().getBytes());
		this.agentChannel.writeLong(this.incremental.getSet().getCompressionType());
		this.agentChannel.writeLong(this.incremental.getSet().getCompressionLevel());
		this.agentChannel.writeLong(this.incremental.getSet().getEncryptionType());
		this.agentChannel.writeLong(0);
		this.agentChannel.writeLong(0);
		byte[] masterBlock = null;
		boolean hasMasterBlock = true;
		// A non-seed sends the stored header of the previous data; if it cannot be read, the agent
		// gets the zero-filled block as for a seed.
		if(!this.incremental.isSeed()){
			try{
				masterBlock = PartitionFileLayer.readHeader(this.incremental);
			}catch(FileLayerException e){
				hasMasterBlock = false;
				log2.info(MESSAGES[28]+e.getMessage());
			}
		}else{
			hasMasterBlock = false;
		}

		// without a stored master block the agent gets an empty one
		if(hasMasterBlock){
			this.agentChannel.writeBytes(masterBlock);
		}else{
			this.agentChannel.writeBytes(new byte[56]);
		}
		if(this.agentSocket.isVersionAtLeast(65548L) && this.agentSocket.getHost().isLinuxHost()){
			this.agentChannel.writeLong(partition.getFSType());
		}
		if(this.agentSocket.isVersionAtLeast(65546L) && this.agentSocket.getHost().isLinuxHost()){
			sendMysqlInstances();
		}
		this.agentChannel.flush();
		this.signal.checkInterrupt();

		try{
			this.agentChannel.receiveBuffer();
		}catch(CryptoException e){
			throw new ServerException(e);
		}
		this.signal.checkInterrupt();

		// The reply must hold exactly 4 readable bytes, the size of the reply code; anything else
		// is rejected before the code is read.
		long messageType = this.agentChannel.remaining();
		if(messageType != 4){
			throw new ServerException(MESSAGES[29]);
		}

		long replyCode = this.agentChannel.readLong();

		if(replyCode == 3790071286L){
			throw new ServerException(MESSAGES[32]);
		}
		if(replyCode == 3790071280L){
			throw new ServerException(MESSAGES[27]);
		}
		if(replyCode != 3790071281L){
			throw new ServerException(MESSAGES[30]+replyCode+MESSAGES[2]);
		}

		// On Linux agents of version 65547 or later, the MySQL dumps arrive here, before the
		// old-block requests.
		if(this.agentSocket.isVersionAtLeast(65547L) && this.agentSocket.getHost().isLinuxHost()){
			writeMysqlBackupFiles();
		}

		boolean hasSentIncrementals = false;
		// Loops while the agent asks for old blocks; the first other reply ends the loop and is
		// checked below.
		while(true){
			try {
				this.agentChannel.receiveBuffer();
			}catch (CryptoException e){
				throw new ServerException(e);
			}
			replyCode = this.agentChannel.readLong();
			if(replyCode == 3790071283L){
				throw new ServerException(MESSAGES[25]);
			}else if(replyCode == 3790072126L){
				if(this.incremental.isSeed()){
					throw new ServerException(MESSAGES[36]);
				}
				if(hasSentIncrementals){
					throw new ServerException(MESSAGES[34]);
				}
				sendBlocks(oldBlockStore);
				hasSentIncrementals = true;
			}else{
				break;
			}
		}
		if(replyCode != 3790072047L){
			throw new ServerException(MESSAGES[30]+replyCode+MESSAGES[2]);
		}
		this.signal.checkInterrupt();
		this.queueDepth = (int) this.agentChannel.readLong();
		log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[33]+this.queueDepth+MESSAGES[35]));
		this.blockSize = (int) this.agentChannel.readLong();
		log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[31]+this.blockSize+MESSAGES[2]));
		this.blockCount = this.agentChannel.readLong();
		log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[26]+this.blockCount+MESSAGES[35]));
		// blockCount is a long, so the product is computed in long: e.g. 1,000,000 blocks of 4096
		// bytes give 4,096,000,000.
		partition.setSize(this.blockCount * this.blockSize);

		if(this.agentSocket.isVersionAtLeast(65542L)){
			this.mountPoint = this.agentChannel.readString();
			log2.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[24]+this.mountPoint+MESSAGES[2]));
			partition.setDeviceMountPoint(this.mountPoint);
		}

		// Saves the partition's new size and mount point before acknowledging with 3790071281,
		// then reports the finish share, e.g. base 33 plus 1.65 gives 34.
		partition.save();
		this.agentSocket.writeLong(3790071281L);
		this.signal.checkInterrupt();
		this.reportProgress((int)(this.progressBase +
				(this.percentPerPartition * FINISH_PROGRESS_SHARE)));
	}

}
