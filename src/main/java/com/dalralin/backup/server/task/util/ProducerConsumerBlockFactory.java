package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.util.crypto.CryptoUtils;

import java.nio.ByteBuffer;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Makes the blocks that a block producer and its consumer pass through their queue:
 * each has room for one block of the disk safe's block size, plus the cipher padding
 * when the disk safe is encrypted.
 */
public class ProducerConsumerBlockFactory extends BasePoolableObjectFactory {

	private final int blockSize;
	private final int encryptionType;

	public ProducerConsumerBlockFactory(int blockSize, int encryptionType) {
		this.blockSize = blockSize;
		this.encryptionType = encryptionType;
	}

	public Object makeObject() throws Exception {
		int size = blockSize;
		if (encryptionType != 0) {
			size += CryptoUtils.getBlockPadding(encryptionType);
		}
		Block block = new Block();
		block.data = new byte[size];
		block.byteBuffer = ByteBuffer.wrap(block.data);
		block.checksum = new byte[16];
		return block;
	}

	public void passivateObject(Object obj) {
		Block block = (Block) obj;
		block.offset = 0;
		block.length = 0;
		block.number = 0;
		block.partial = false;
		block.type = 0;
		block.byteBuffer.clear();
	}
}
