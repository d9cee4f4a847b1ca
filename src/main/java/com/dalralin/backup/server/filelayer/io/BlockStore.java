package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * A queue of blocks held in fixed slots: written in order, read back in the
 * same order.
 */
public interface BlockStore {

	/** Starts reading again from the first slot. */
	void rewind();

	/** Empties every slot. */
	void clear();

	/**
	 * Stores the block in the next free slot.
	 * 
	 * @return the slot's index
	 * @throws BufferFullException if every slot is taken
	 */
	int writeBlock(Block block) throws FileLayerException, BufferFullException;

	/**
	 * Fills the block from the next unread slot.
	 * 
	 * @throws BlockNotFoundException if every stored block was read
	 */
	void readBlock(Block block) throws FileLayerException,
			BlockNotFoundException;

	/** True while a stored block is still unread. */
	boolean hasUnread();
}
