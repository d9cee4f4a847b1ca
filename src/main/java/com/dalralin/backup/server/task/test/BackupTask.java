package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.part.PartFileLayer;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs up a source file into a new FL file: the file is cut into blocks,
 * each compressed and encrypted as asked and written as one record.
 */
public class BackupTask extends TestTask {

	private final int bufferSize;
	private final int blockCount;
	private final File sourceFile;
	private final int sync;
	private final int threadCount;
	private final int compress;
	private final CryptoKey key;

	/**
	 * @param bufferSize the data bytes of a block
	 * @param blockCount the blocks a work buffer holds
	 * @param sourceFile the file to back up
	 * @param directory the FL file's directory
	 * @param fileName the FL file's name
	 * @param sync 1 to force the FL file to disk when done
	 * @param threadCount the threads encoding blocks
	 * @param compress 1 to compress blocks
	 * @param key the key to encrypt blocks with, or null
	 */
	public BackupTask(int bufferSize, int blockCount, File sourceFile,
			File directory, String fileName, int sync, int threadCount,
			int compress, CryptoKey key) {
		super(directory, fileName);
		this.bufferSize = bufferSize;
		this.blockCount = blockCount;
		this.sourceFile = sourceFile;
		this.sync = sync;
		this.threadCount = Math.max(1, threadCount);
		this.compress = compress;
		this.key = key;
	}

	@Override
	public void execute() throws ServerException {
		File target = getFile();
		if (target.exists() && !target.delete()) {
			throw new FileLayerException(target.getPath());
		}
		RandomAccessFile source = null;
		try {
			source = new RandomAccessFile(sourceFile, READ_MODE);
			FileChannel channel = source.getChannel();
			long length = channel.size();
			long blocks = (length + bufferSize - 1) / bufferSize;
			int padding = key == null ? 0 : CryptoUtils.getBlockPadding(1);

			backupFile = new BackupFile(target, WRITE_MODE, false);
			layer = new PartFileLayer(backupFile);
			QuotaTracker quota = new QuotaTracker(null, null, true);
			layer.create(0L, bufferSize, recordDataSize(bufferSize, padding),
					blocks, quota);

			List<Worker> workers = new ArrayList<Worker>();
			for (int i = 0; i < threadCount; i++) {
				Worker worker = new Worker(channel, blocks, i, quota);
				workers.add(worker);
				worker.start();
			}
			ServerException failure = null;
			for (Worker worker : workers) {
				try {
					worker.join();
				} catch (InterruptedException e) {
					throw new ServerException(e);
				}
				if (failure == null) {
					failure = worker.failure;
				}
			}
			if (failure != null) {
				throw failure;
			}
			layer.save();
			if (sync == 1) {
				backupFile.sync();
			}
		} catch (IOException e) {
			throw new FileLayerException(sourceFile.getPath(), e);
		} catch (UtilException e) {
			throw new FileLayerException(target.getPath(), e);
		} catch (InvalidArgumentException e) {
			throw new ServerException(e);
		} finally {
			try {
				if (source != null) {
					source.close();
				}
			} catch (IOException e) {
				// closing a file that was only read
			}
			closeLayer();
		}
	}

	/** Encodes and writes every block whose number is its index modulo the thread count. */
	private class Worker extends Thread {
		private final FileChannel channel;
		private final long blocks;
		private final int first;
		private final QuotaTracker quota;
		ServerException failure;

		Worker(FileChannel channel, long blocks, int first, QuotaTracker quota) {
			this.channel = channel;
			this.blocks = blocks;
			this.first = first;
			this.quota = quota;
		}

		@Override
		public void run() {
			TestBlockBuffer buffer = null;
			try {
				buffer = new TestBlockBuffer(bufferSize, blockCount, compress,
						key, false);
				byte[] bytes = new byte[bufferSize];
				ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
				SectorBuffer sector;
				synchronized (layer) {
					sector = newSectorBuffer();
				}
				Block input = new Block();
				Block output = new Block();
				for (long n = first; n < blocks; n += threadCount) {
					byteBuffer.clear();
					long position = n * bufferSize;
					while (byteBuffer.hasRemaining()) {
						int read = channel.read(byteBuffer, position
								+ byteBuffer.position());
						if (read < 0) {
							break;
						}
					}
					input.data = bytes;
					input.byteBuffer = byteBuffer;
					input.offset = 0;
					input.length = byteBuffer.position();
					input.partial = false;
					input.number = n;
					buffer.encode(input, output);
					fillSector(output, buffer.isEncrypting(), sector);
					synchronized (layer) {
						layer.writeRecord(n, sector, quota);
					}
				}
			} catch (ServerException e) {
				failure = e;
			} catch (InvalidArgumentException e) {
				failure = new ServerException(e);
			} catch (IOException e) {
				failure = new FileLayerException(sourceFile.getPath(), e);
			} finally {
				if (buffer != null) {
					buffer.release();
				}
			}
		}
	}
}
