/*
 * Runs as a thread that drains blocks from a shared producer-consumer queue in batches, sends them
 * over an agent socket and hands each block back to an object pool. For each batch, write() fills
 * a temporary list of up to numBlocksPerWrite blocks and sends the block count through the
 * channel. writeBlockStream then sends a start marker, a 29-byte header plus data for each block,
 * an end marker and a 16-byte digest over all headers and data. A failure inside run() is stored
 * and flags the queue to stop, and the owning thread reads it back through getError or
 * throwExceptionIfError.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.Digest;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class NetConsumer extends Thread {
	private static Logger logger = Logger.getLogger(NetConsumer.class.getName());

	private final AgentSocket sock;
	private final AgentChannel encMsg;
	private final TaskRun run;
	private final TaskSignal signal;
	private final int maxTries;

	private Digest hash;
	private ByteBuffer md5SumBuf;
	private byte[] md5Sum;
	private ByteBuffer blockHeaderBuf;
	private byte[] blockHeaderArray;
	/**
	 * Write offset into blockHeaderArray for the header being built; it is reset to 0 for each
	 * block and ends at 29.
	 */
	private int headerBufPos;
	private Block currentBlock;
	private long totalBytesWritten;

	private final ProducerConsumerQueue queue;
	private final GenericObjectPool blockPool;

	private final int numBlocksPerWrite;
	/**
	 * Set only through setError and read under the same lock, so the controlling thread sees the
	 * failure this thread recorded.
	 */
	private Throwable error;

	/**
	 * Blocks taken from the queue for the current batch; they stay here until clearTmpQueue
	 * returns them to the pool.
	 */
	private LinkedList tmpQueue = new LinkedList();
	/**
	 * When true, batches are pulled from the queue and returned to the pool without any socket or
	 * channel writes.
	 */
	private boolean skipNetworkIO = false;

	public NetConsumer(ProducerConsumerQueue q, GenericObjectPool blockPool,
			TaskSignal signal, TaskRun run, AgentSocket sock,
			AgentChannel encMsg, int numBlocksPerWrite, int maxTries, boolean skipNetworkIO) {
		this.queue = q;
		this.blockPool = blockPool;
		this.signal = signal;
		this.run = run;
		this.sock = sock;
		this.encMsg = encMsg;
		this.numBlocksPerWrite = numBlocksPerWrite;
		this.maxTries = maxTries;
		this.skipNetworkIO = skipNetworkIO;
		
		this.init();
		
	}
	
	public NetConsumer(ProducerConsumerQueue q, GenericObjectPool blockPool,
			TaskSignal signal, TaskRun run, AgentSocket sock,
			AgentChannel encMsg, int numBlocksPerWrite, int maxTries) {
		this(q, blockPool,signal, run, sock, encMsg, numBlocksPerWrite, maxTries, false);
		this.init();
	}
	/**
	 * The 29-byte header size is 8 (block number) + 1 (type) + 16 (checksum) + 4 (length). Both
	 * ByteBuffers wrap their arrays, so bytes written into the arrays are what the socket sends.
	 */
	private void init() {
		
		this.hash = new Digest();
		this.md5Sum = new byte[16];
		this.md5SumBuf = ByteBuffer.wrap(this.md5Sum);

		this.blockHeaderArray = new byte[29];
		this.blockHeaderBuf = ByteBuffer.wrap(this.blockHeaderArray);

		this.totalBytesWritten = 0L;
	}

	public synchronized Throwable getError() {
		return this.error;
	}

	/**
	 * Keeps an existing ServerException as is and wraps any other Throwable with its message. It
	 * must only be called when error is non-null.
	 */
	private synchronized ServerException getErrorAsServerException() {
		ServerException err = null;
		if (ServerException.class.isAssignableFrom(this.error.getClass())) {
			err = (ServerException) this.error;
		} else
			err = new ServerException(this.error.getMessage(), this.error);
		return err;
	}

	/**
	 * Rethrows interruptions with their own type so callers can tell cancellation from failure;
	 * any other stored error surfaces as a ServerException.
	 */
	public synchronized void throwExceptionIfError()
			throws InterruptedException,
			com.dalralin.backup.server.task.UncheckedInterruptedException,
			ServerException {
		if (this.error != null) {
			if (InterruptedException.class
					.isAssignableFrom(this.error.getClass()))
				throw ((InterruptedException) this.error);
			if (com.dalralin.backup.server.task.UncheckedInterruptedException.class
					.isAssignableFrom(this.error.getClass())) {
				throw ((com.dalralin.backup.server.task.UncheckedInterruptedException) this.error);
			}
			throw getErrorAsServerException();
		}
	}

	/**
	 * Besides recording the error, this marks the queue as must-stop, so the other side of the
	 * queue can see that this consumer has failed.
	 */
	private synchronized void setError(Throwable t) {
		this.error = t;

		this.queue.setMustStop(true);
	}

	@Override
	public void run() {
		if (logger.isDebugEnabled()) {
			logger.debug(strings[4]);
		}
		// write() returns a byte count, and a batch is treated as end of stream only when that
		// count equals -1.
		int eof = -1;
		try {
			while (!(this.queue.consumerShouldStop())) {
				this.signal.checkInterrupt();
				
				if(this.skipNetworkIO) {
					this.fillTmpQueue();
					this.clearTmpQueue();
				}else {
					int bytesWritten = write();

					if (logger.isDebugEnabled()) {
						logger.debug(this.totalBytesWritten + strings[2]);
					}

					if (bytesWritten == eof){
						break;
					}
					clearTmpQueue();

					this.signal.checkInterrupt();
				}

			}

		} catch (InterruptedException ie) {
			if (logger.isDebugEnabled())
				logger.debug(strings[1]);
			setError(ie);
		} catch (ServerException e) {
			setError(e);
		} catch (Throwable th) {
			setError(th);
		} finally {
			// Runs on success and on failure: it marks the queue as may-stop and returns any
			// blocks still held, so no pooled block is lost.
			if (this.queue != null){
				this.queue.setMayStop(true);
			}
			if (this.tmpQueue != null) {
				clearTmpQueue();
			}
			if (logger.isDebugEnabled()) {
				logger.debug(strings[3]);
			}
		}
	}

	/**
	 * A pool failure is logged rather than thrown, so one bad return does not stop the remaining
	 * blocks from being returned.
	 */
	private void returnBlockObject(Block block) {
		try {
			this.blockPool.returnObject(block);
		} catch (Throwable t) {
			logger.error(strings[0], t);
		}
	}

	private void clearTmpQueue() {
		Block block;

		while ((block = (Block)this.tmpQueue.poll()) != null) {
			returnBlockObject(block);
		}
	}

	/**
	 * Polls in 500 ms slices so the stop check and signal.checkInterrupt() run again between
	 * waits. A null poll just loops, so the list can end short when the queue reports the consumer
	 * should stop.
	 */
	private void fillTmpQueue() throws InterruptedException {
		while ((this.tmpQueue.size() < this.numBlocksPerWrite)
				&& (!(this.queue.consumerShouldStop()))) {
			this.currentBlock = null;

			this.signal.checkInterrupt();
			try {
				this.currentBlock = ((Block) this.queue.poll(500L));
			} catch (InterruptedException ie) {
			}
			if (this.currentBlock == null) {
				continue;
			}
			this.tmpQueue.offer(this.currentBlock);
		}
	}

	/**
	 * A failure partway through leaves a partial stream on the socket; the loop also ends early
	 * once the queue reports mustStop.
	 */
	private void writeBlockStream() throws ServerException,
			InterruptedException {
		this.sock.writeInt(3790072558L);
		this.totalBytesWritten += 4L;

		int numBlocksWritten = 0;
		// The digest is reset per batch, so the trailing checksum covers only this batch's headers
		// and data.
		this.hash.reset();

		Iterator it = this.tmpQueue.iterator();
		while ((it.hasNext()) && (!(this.queue.mustStop()))) {
			this.blockHeaderBuf.clear();
			this.headerBufPos = 0;

			this.currentBlock = ((Block) it.next());

			this.signal.checkInterrupt();

			if (logger.isTraceEnabled()) {
				logger.trace(strings[9] + this.currentBlock.toString());
			}
			try {
				ByteUtil.putLong(this.blockHeaderArray,
						this.headerBufPos, this.currentBlock.number);
				this.headerBufPos += 8;

				ByteUtil.putByte(this.blockHeaderArray,
						this.headerBufPos, this.currentBlock.type);
				this.headerBufPos += 1;

				System.arraycopy(this.currentBlock.checksum,
						0, this.blockHeaderArray,
						this.headerBufPos, 16);
				this.headerBufPos += 16;

				ByteUtil.putUnsignedInt(this.blockHeaderArray,
						this.headerBufPos,
						(long) this.currentBlock.length);
				this.headerBufPos += 4;
			} catch (UtilException ue) {
				throw new ServerException(ue);
			}

			// The header bytes are hashed before the block data, in the same order they go on the
			// wire, so the receiver can recompute the same digest.
			this.hash.update(this.blockHeaderArray, 0, this.headerBufPos);
			this.blockHeaderBuf.limit(this.headerBufPos);
			this.sock.writeBuffer(this.blockHeaderBuf);
			this.totalBytesWritten += this.headerBufPos;

			this.hash.update(this.currentBlock.data,
					this.currentBlock.offset,
					this.currentBlock.length);
			// Position and limit select only data[offset, offset+length) of the block's shared
			// buffer for the write.
			this.currentBlock.byteBuffer
					.position(this.currentBlock.offset);
			this.currentBlock.byteBuffer
					.limit(this.currentBlock.offset
							+ this.currentBlock.length);

			this.sock.writeBuffer(this.currentBlock.byteBuffer);
			this.totalBytesWritten += this.currentBlock.length;
			++numBlocksWritten;
		}

		// Resetting the buffer wrapped around md5Sum makes all 16 digest bytes visible to
		// writeBuffer after digest() fills the array.
		this.md5SumBuf.clear();
		try {
			this.hash.digest(this.md5Sum, 0, 16);
		} catch (DigestException de) {
			throw new ServerException(de);
		}

		this.sock.writeInt(3790072559L);
		this.totalBytesWritten += 4L;

		this.sock.writeBuffer(this.md5SumBuf);
		this.totalBytesWritten += 16L;
	}

	/**
	 * Returns the bytes counted for this batch. For example, two blocks of 1000 bytes give the
	 * channel message size + 4 + 2×29 + 2000 + 4 + 16, which is 2082 plus the message size.
	 */
	public int write() throws ServerException, InterruptedException {
		int tries = 0;
		boolean written = false;
		long startByteCount = this.totalBytesWritten;

		fillTmpQueue();

		this.encMsg.reset(); 
		this.encMsg.writeInt(3790072814L);
		this.encMsg.writeInt(this.tmpQueue.size());
		// The count is added from the channel's size before flush, so it reflects the two ints
		// just written.
		this.totalBytesWritten += this.encMsg.size();
		this.encMsg.flush();
	

		if (logger.isDebugEnabled()) {
			logger.debug(strings[6] + numBlocksPerWrite + strings[8]);
		}

		while ((tries < this.maxTries)) {
			writeBlockStream();

			++tries;
			written = true;
			
			break;
		}

		if (!(written)){
			throw new ServerException(strings[7] + tries + strings[5]);
		}
		return ((int) (this.totalBytesWritten - startByteCount));
	}

	public long getTotalBytesWritten() {
		return this.totalBytesWritten;
	}

	private static final String[] strings;
	// Decodes the XOR-encoded message strings
	static {
		// Each character is XORed with a key picked by its index modulo 5, so the five keys repeat
		// along the string.
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] cs = encoded[i].toCharArray();
			for (int j = 0; j < cs.length; j++) {
				int key;
				switch (j % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 75;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 126;
					break;
				}
				cs[j] = (char) (cs[j] ^ key);
			}
			strings[i] = new String(cs).intern();
		}
	}

}
