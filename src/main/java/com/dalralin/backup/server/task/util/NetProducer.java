/*
 * Runs as a thread that pulls batches of blocks from an agent connection and feeds them into a
 * shared producer-consumer queue for a consumer to process. For each batch, read() checks the
 * response code and block count, then fills one pooled Block per header-and-payload pair while
 * hashing every byte it parses, and compares the digest with the trailing 16-byte checksum. Blocks
 * wait in tmpQueue until the batch's checksum matches, and only then does run() pass them on
 * through addToQueue. Any failure is stored and sets mustStop on the queue. The run also sets
 * mayStop when it ends, and the atomic counters let other threads read progress while it runs.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.util.Digest;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class NetProducer extends Thread {
	private static Logger logger = Logger.getLogger(NetProducer.class.getName());

	/**
	 * Holds the current batch's blocks until the checksum check passes; only this thread uses it.
	 */
	private Queue tmpQueue = new LinkedList();

	private ProducerConsumerQueue queue = null;
	private TaskSignal signal = null;

	/**
	 * Milliseconds spent inside read(), added once per completed batch.
	 */
	private AtomicLong transferTimeElapsed = new AtomicLong(0);

	/**
	 * Milliseconds spent waiting in addToQueue for queue space.
	 */
	private AtomicLong queueWaitTime = new AtomicLong(0);

	private TaskRun run;
	private AgentSocket sock;

	private int blockSize;
	private int numBlocksPerRead;
	private int encType;
	private AgentChannel encMsg;
	/**
	 * Read and written only through synchronized methods, so other threads see the value set by
	 * this thread.
	 */
	private Throwable error;

	/**
	 * Counts the received message remainder, headers and payloads, but not the trailing checksum.
	 */
	private AtomicLong totalBytesRead = new AtomicLong(0);
	private AtomicLong totalBytesOfBlockDataRead = new AtomicLong(0);
	private AtomicLong totalNumberOfBlocksRead = new AtomicLong(0);

	private Digest hash = new Digest();
	private ByteBuffer md5SumBuf;
	/**
	 * md5SumBuf wraps this array, so reading into the buffer fills it directly.
	 */
	private byte md5Sum[];
	private byte md5SumComputed[];

	private ByteBuffer blockHeaderBuf;
	private byte blockHeaderArray[];

	private GenericObjectPool blockPool;

	// Encoded log and error message texts, decoded once at class load
	private static final String[] MESSAGES;

	static {
		// Each entry is decoded once here, so log calls only index MESSAGES.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"" };
		MESSAGES = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			MESSAGES[index] = decode(encoded[index]);
		}
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5 and interns the result.
	 */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 24;
				break;
			case 1:
				key = 4;
				break;
			case 2:
				key = 89;
				break;
			case 3:
				key = 31;
				break;
			default:
				key = 11;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Pool failures are rethrown as ServerException, so callers deal with only one checked type.
	 */
	private Block getBlockObject() throws ServerException {
		Block block = null;
		try {
			block = (Block) blockPool.borrowObject();
		} catch (Exception ex) {
			throw new ServerException(ex);
		}
		return block;
	}

	/**
	 * Errors are logged and swallowed, so cleanup paths never throw from here.
	 */
	private void returnBlockObject(Block block) {
		// Return block back to pool
		try {
			blockPool.returnObject(block);
		} catch (Throwable ex) {
			logger.error(MESSAGES[20], ex);
		}
	}

	/**
	 * Returns blocks left over from an earlier batch to the pool and checks for cancellation
	 * between returns.
	 */
	private void clearTmpQueue() throws InterruptedException {
		for (Block block; (block = (Block) tmpQueue.poll()) != null;) {
			signal.checkInterrupt();
			returnBlockObject(block);
		}
	}

	private class ReadStats {
		public long bytesRead = 0;
		public long blocksRead = 0;
	}

	/**
	 * Returns null for the end-of-stream code and per-batch counts otherwise; a rejected code, an
	 * oversized count, a bad length or a checksum mismatch throws.
	 */
	private ReadStats read() throws ServerException, InterruptedException, InvalidArgumentException {

		ReadStats stats = new ReadStats();

		// Pickup block
		Block block = null;

		// Read in our response code
		{

			try {
				encMsg.receiveBuffer();
			} catch (CryptoException ex) {
				throw new ServerException(ex);
			}
			totalBytesRead.addAndGet(encMsg.remaining());
			long msgCode = encMsg.readInt();
			// One code raises an error and another ends the stream; any code other than the batch
			// code is rejected below.
			if (msgCode == 3790071283L) {
				throw new ServerException(MESSAGES[6]);
			} else if (msgCode == 3790072048L) {
				return null;
			}

			if (msgCode != 3790072814L) {
				throw new ServerException(
						MESSAGES[18] + msgCode + MESSAGES[4]);
			}

			int numBlocks = encMsg.readBlockCount();
			if (logger.isTraceEnabled())
				logger.trace(MESSAGES[17] + numBlocks + MESSAGES[8]);
			// Caps a batch at the size it was configured for.
			if (numBlocks > numBlocksPerRead) {
				throw new ServerException(MESSAGES[15] + numBlocks
						+ MESSAGES[16] + numBlocksPerRead + MESSAGES[4]);
			}

			// Empties the staging queue first so that it holds only this batch.
			clearTmpQueue();

			stats.bytesRead = 0;
			stats.blocksRead = 0;

			// Resets the hash so the checksum covers only this batch.
			hash.reset();
			sock.expectCommand(3790072558L);
			for (int index = 0; index < numBlocks; index++) {
				block = getBlockObject();

				// Read headers
				blockHeaderBuf.clear();
				// Header bytes are counted and hashed in the order they arrive, before any
				// parsing.
				sock.readBuffer(blockHeaderBuf);
				totalBytesRead.addAndGet(blockHeaderBuf.position());
				hash.update(blockHeaderArray, 0, blockHeaderArray.length);
				// Parse block header: number, type, md5 and length
				{
					// Layout is an 8-byte number, a 1-byte type, a 16-byte checksum and a 4-byte
					// unsigned length, 29 bytes in all; the length starts at offset 25.
					int offset = 0;
					try {
						block.number = ByteUtil.getLong(blockHeaderArray, offset);
						offset += 8;

						block.type = ByteUtil.readByte(blockHeaderArray, offset);
						offset += 1;

						System.arraycopy(blockHeaderArray, offset, block.checksum, 0, 16);

						offset += 16;

						// An unsigned value above Integer.MAX_VALUE turns negative in this cast,
						// and the check below rejects it.
						block.length = (int) ByteUtil.getUnsignedInt(blockHeaderArray, offset);
						offset += 4;

					} catch (UtilException ex) {
						throw new ServerException(ex);
					}

				}
				if (logger.isTraceEnabled())
					logger.trace(MESSAGES[2] + block.number + MESSAGES[9] + block.type
							+ MESSAGES[7] + block.offset + MESSAGES[13] + ByteUtil.toHex(block.checksum)
							+ MESSAGES[5] + block.length + MESSAGES[4]);

				// The block goes back to the pool before the throw.
				if (block.length < 0) {
					int length = block.length;
					returnBlockObject(block);
					throw new ServerException(MESSAGES[11] + length);
				}

				// Zero-length blocks skip the payload read and hashing but are still staged and
				// counted.
				if (block.length > 0) {
					ByteBuffer buf = block.byteBuffer;
					buf.position(0);
					// The payload must fit the pooled buffer, for example a length of 70000 with a
					// capacity of 65536 fails.
					if (block.length > buf.capacity()) {
						int length = block.length;
						int capacity = buf.capacity();
						returnBlockObject(block);
						throw new ServerException(MESSAGES[11] + length + MESSAGES[3] + capacity);
					}
					// Setting the limit makes readBuffer read exactly block.length bytes.
					buf.limit(block.length);
					if (logger.isTraceEnabled())
						logger.trace(MESSAGES[14] + buf.position() + MESSAGES[1] + buf.limit()
								+ MESSAGES[12] + 0 + MESSAGES[0] + block.length + "");
					sock.readBuffer(buf);
					totalBytesRead.addAndGet(block.length);
					if (logger.isTraceEnabled())
						logger.trace(MESSAGES[10] + buf.position() + MESSAGES[1] + buf.limit()
								+ MESSAGES[12] + 0 + MESSAGES[0] + block.length + "");
					if (logger.isTraceEnabled())
						logger.trace(MESSAGES[19] + block.data.length + MESSAGES[12] + 0 + MESSAGES[0] + block.length + "");
					hash.update(block.data, 0, block.length);
					block.offset = 0;
					stats.bytesRead += block.length;
				}
				// Add the block to tmp queue
				addToTmpQueue(block);
				// Clears the local reference once tmpQueue owns the block.
				block = null;

				stats.blocksRead++;
			}

			try {
				// The digest is taken over all headers and payloads before the trailer arrives.
				hash.digest(md5SumComputed, 0, 16);
			} catch (DigestException ex) {
				throw new ServerException(ex);
			}

			sock.expectCommand(3790072559L);

			md5SumBuf.clear();
			sock.readBuffer(md5SumBuf);
			// On a mismatch the staged blocks remain in tmpQueue and are not forwarded; the
			// message is the received sum in hex.
			if (!Arrays.equals(md5Sum, md5SumComputed)) {
				throw new ServerException(ByteUtil.toHex(md5Sum));
			}

		}

		return stats;

	}

	private void addToTmpQueue(Block block) throws InterruptedException {
		tmpQueue.offer(block);
	}

	/**
	 * Null is ignored. Each 500 ms offer is retried after checking for cancellation, so a cancel
	 * is noticed within about one timeout.
	 */
	private void addToQueue(Block block) throws InterruptedException {
		if (block == null) {
			return;
		}

		boolean added = false;
		long queueAddStartTime = System.currentTimeMillis();
		while (!added) {
			signal.checkInterrupt();
			try {
				added = queue.offer(block, 500);
			} catch (InterruptedException ex) {
				// Ignore this exception
				continue;
			}
		}
		queueWaitTime.addAndGet((System.currentTimeMillis() - queueAddStartTime));
	}

	@Override
	public void run() {

		if (logger.isDebugEnabled()) {
			logger.debug(MESSAGES[23]);
		}
		try {
			while (!queue.mustStop()) {

				signal.checkInterrupt();

				long startTime = System.currentTimeMillis();
				// Only the read is timed, so queue waits do not lower the transfer rate.
				ReadStats stats = read();
				long endTime = System.currentTimeMillis();
				if (stats == null) {
					// Signals end of stream
					break;
				}
				transferTimeElapsed.addAndGet(endTime - startTime);
				totalBytesOfBlockDataRead.addAndGet(stats.bytesRead);
				totalNumberOfBlocksRead.addAndGet(stats.blocksRead);

				// Forwards blocks in arrival order and stops early if the queue is told to stop.
				while (!tmpQueue.isEmpty() && (!queue.mustStop())) {

					signal.checkInterrupt();

					Block tmpBlock = (Block) tmpQueue.poll();

					// throws InterruptedException if signal cancels us.
					addToQueue(tmpBlock);

				}

				// throws interruptedException if signal cancels us.
				signal.checkInterrupt();
			}
		} catch (InterruptedException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[21]);
			}
			// Every failure goes through setError, which also stops the queue.
			setError(ex);
		} catch (ServerException ex) {
			setError(ex);
		} catch (InvalidArgumentException ex) {
			setError(ex);
		} catch (Throwable ex) {
			setError(ex);
		} finally {
			if (queue != null) {
				// Runs on normal end and on error alike, telling the queue side this producer is
				// finished.
				queue.setMayStop(true);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[22]);
			}
		}

	}

	public NetProducer(ProducerConsumerQueue queue, GenericObjectPool blockPool, TaskSignal signal, TaskRun run, AgentSocket sock,
			AgentChannel encMsg, int blockSize, int numBlocksPerRead, int encType) {
		super();
		this.queue = queue;
		this.blockPool = blockPool;
		this.signal = signal;
		this.run = run;
		this.sock = sock;
		this.blockSize = blockSize;
		this.numBlocksPerRead = numBlocksPerRead;
		this.encType = encType;

		this.encMsg = encMsg;

		hash = new Digest();
		md5Sum = new byte[16];
		md5SumComputed = new byte[16];
		// Both buffers wrap fixed arrays, 16 bytes for the checksum and 29 for a header.
		md5SumBuf = ByteBuffer.wrap(md5Sum);

		// Reserve memory for block header data
		blockHeaderArray = new byte[29];
		blockHeaderBuf = ByteBuffer.wrap(blockHeaderArray);
	}

	public long getQueueWaitTime() {
		return queueWaitTime.get();
	}

	public long getTotalBytesRead() {
		return totalBytesRead.get();
	}

	public long getTotalBytesOfBlockDataRead() {
		return totalBytesOfBlockDataRead.get();
	}

	public long getTotalNumberOfBlocksRead() {
		return totalNumberOfBlocksRead.get();
	}

	public long getTransferTimeElapsed() {
		long elapsed = transferTimeElapsed.get();
		// Floored at 1 ms so the rate methods never divide by zero.
		if (elapsed == 0) {
			elapsed = 1;
		}
		return elapsed;
	}

	public synchronized Throwable getError() {
		return error;
	}

	/**
	 * Wraps any other throwable, keeping its message and cause; expects error to be non-null.
	 */
	private synchronized ServerException getErrorAsServerException() {
		ServerException ex = null;
		if (ServerException.class.isAssignableFrom(error.getClass())) {
			ex = (ServerException) error;
		} else {
			ex = new ServerException(error.getMessage(), error);
		}
		return ex;
	}

	/**
	 * Does nothing without an error, rethrows the two interrupt types unchanged and turns
	 * everything else into ServerException.
	 */
	public synchronized void throwExceptionIfError() throws InterruptedException, UncheckedInterruptedException, ServerException {
		if (error != null) {
			if (InterruptedException.class.isAssignableFrom(error.getClass())) {
				InterruptedException ex = (InterruptedException) error;
				throw ex;
			}
			if (UncheckedInterruptedException.class.isAssignableFrom(error.getClass())) {
				UncheckedInterruptedException ex = (UncheckedInterruptedException) error;
				throw ex;
			}
			throw getErrorAsServerException();
		}
	}

	private synchronized void setError(Throwable error) {
		this.error = error;
		queue.setMustStop(true);
	}

	public double getBytesPerSecond() {
		// Includes header bytes. For example, 2000000 bytes over 500 ms gives 2000000 / 0.5 =
		// 4000000 bytes per second.
		return (double) getTotalBytesRead() / ((double) getTransferTimeElapsed() / (double) 1000d);
	}

	public double getBlocksPerSecond() {
		// Uses the same timing as the byte rate, so 100 blocks in 250 ms gives 400 blocks per
		// second.
		return (double) getTotalNumberOfBlocksRead() / ((double) getTransferTimeElapsed() / (double) 1000d);
	}

}
