package com.dalralin.backup.server.fs.alternate;

import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.AllocationMap;
import com.dalralin.backup.server.fs.BlockIterator;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FileObject;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsRecord;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.block.BlockDescriptor;
import com.dalralin.backup.server.fs.block.BlockSource;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.ntfs.BlockRef;
import com.dalralin.backup.server.fs.ntfs.FileIndex;
import com.dalralin.backup.server.fs.ntfs.FileNode;
import com.dalralin.backup.server.fs.ntfs.FormatSpec;
import com.dalralin.backup.server.fs.ntfs.FsContext;
import com.dalralin.backup.server.fs.ntfs.FsNodeAttributes;
import com.dalralin.backup.server.fs.ntfs.NodeTree;
import com.dalralin.backup.server.fs.ntfs.RangeIterator;
import com.dalralin.backup.server.fs.ntfs.ReadOnlyAttributes;
import com.dalralin.backup.server.fs.ntfs.RecordMatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads an NTFS file system: the boot sector, then the records of the master
 * file table ($MFT, record 0), read through its own $DATA attribute.
 * The root directory is record 5; the cluster bitmap is $Bitmap, record 6.
 */
public class AlternateFileSystem extends AbstractFileSystem {
	/** The record of the root directory. */
	public static final long ROOT_RECORD = 5;
	/** The record of the cluster allocation bitmap. */
	public static final long BITMAP_RECORD = 6;
	/** Records below this one are the file system's own files. */
	public static final long FIRST_USER_RECORD = 16;

	private BlockSource storage;
	private ByteCodec codec;
	private FormatSpec spec;
	private Node2 table;
	private BlockIterator blocks;

	@Override
	public FsRecord init(BlockSource source) throws FsException, IOException {
		this.storage = source;
		source.setBlockSize(512);
		this.codec = new ByteCodec();
		this.codec.setBigEndian(false);
		this.spec = new FormatSpec();
		this.spec.setVolume(this.codec);
		this.spec.parse(source.readBlock(0), 0);
		int clusterSize = this.spec.getBlockBytes();
		if (clusterSize <= 0 || this.spec.getBytesPerSector() < 256) {
			throw new FsException("");
		}
		BlockDescriptor descriptor = new BlockDescriptor(0, 0, this.spec.getFormat(), 512);
		this.spec.setDescriptor(descriptor);
		source.setBlockSize(clusterSize);
		// record 0 describes the table itself: read it where the boot sector says
		FsContext first = new FsContext(this.spec, source, 0);
		first.setRecord(this.codec);
		first.load(new Node2(source, Collections.singletonList(new BlockDescriptor(this.spec.getFatOffset(), 0,
				first.getBlockSize(), clusterSize))));
		RecordMatch data = first.findAttribute(128, "");
		if (data == null) {
			throw new FsException("");
		}
		this.table = data.openLeft();
		readList(first);
		this.table = first.findAttribute(128, "").openLeft();
		this.blocks = new ClusterBitmap(readRecord(BITMAP_RECORD).findAttribute(128, "").openLeft(),
				this.spec.getRootOffset() / this.spec.getSectorsPerBlock());
		return this.spec;
	}

	/**
	 * Reads a record of the file table, with the attributes its other records
	 * hold.
	 */
	protected FsContext readRecord(long number) throws FsException, IOException {
		FsContext context = new FsContext(this.spec, this.storage, number);
		context.setRecord(this.codec);
		synchronized (this.table) {
			this.table.seek(number * context.getBlockSize());
			context.load(this.table);
		}
		readList(context);
		return context;
	}

	private void readList(FsContext context) throws FsException, IOException {
		if (context.findAttribute(32, "") != null) {
			Map entries = new NodeTree(context, this.table).readEntries();
			context.setMatches(entries.values());
		}
	}

	@Override
	public void init() throws IOException {
		this.storage.close();
	}

	@Override
	public BlockSource getStorage() {
		return this.storage;
	}

	@Override
	public BlockIterator getBlockIterator() {
		return this.blocks;
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public InodePointer getRoot() {
		return new BlockRef(ROOT_RECORD);
	}

	@Override
	public Inode getHandle(InodePointer pointer) throws FsException, IOException {
		long number = pointer.getInodeNumber();
		FsContext context = readRecord(number);
		if (number < FIRST_USER_RECORD && number != ROOT_RECORD) {
			return new ReadOnlyAttributes(context);
		}
		return new FsNodeAttributes(context);
	}

	@Override
	public FileObject getItem(Inode inode) throws FsException, IOException {
		FsContext context = ((FsNodeAttributes) inode).getSource();
		if ((((FileNode) context.getLayout()).getFlags() & FileNode.FLAG_DIRECTORY) != 0) {
			return new FileIndex(context);
		}
		RecordMatch data = context.findAttribute(128, "");
		if (data == null) {
			throw new FsException("");
		}
		return data;
	}

	@Override
	public InodePointer parseId(String id) throws FsException {
		try {
			return new BlockRef(Long.parseLong(id));
		} catch (NumberFormatException e) {
			FsException ex = new FsException(id);
			ex.initCause(e);
			throw ex;
		}
	}

	@Override
	public InodePointer newId(long id) {
		return new BlockRef(id);
	}

	@Override
	public Iterator entryIterator() {
		FsContext context = new FsContext(this.spec, this.storage, 0);
		return new RangeIterator(this.table.getLength() / context.getBlockSize());
	}

	@Override
	public List listChildren(Inode inode) throws FsException, IOException {
		List list = new ArrayList();
		FileObject item = getItem(inode);
		if (item instanceof FsEntry) {
			list.add(item);
		}
		return list;
	}

	/**
	 * The used clusters: the set bits of $Bitmap.
	 */
	static class ClusterBitmap extends AllocationMap {
		private final Node2 bitmap;
		private final long clusters;
		private final byte[] chunk = new byte[4096];
		private long chunkStart = -1;

		ClusterBitmap(Node2 bitmap, long clusters) {
			this.bitmap = bitmap;
			this.clusters = clusters;
		}

		@Override
		public synchronized boolean isAllocated(long cluster) throws IOException {
			long at = cluster >> 3;
			if (this.chunkStart < 0 || at < this.chunkStart || at >= this.chunkStart + this.chunk.length) {
				this.chunkStart = at - at % this.chunk.length;
				java.util.Arrays.fill(this.chunk, (byte) 0);
				this.bitmap.seek(this.chunkStart);
				int done = 0;
				int n;
				while (done < this.chunk.length
						&& (n = this.bitmap.read(this.chunk, done, this.chunk.length - done)) > 0) {
					done += n;
				}
			}
			return (this.chunk[(int) (at - this.chunkStart)] & (1 << (cluster & 7))) != 0;
		}

		@Override
		public long nextIndex(long cluster) {
			return cluster + 1 < this.clusters ? cluster + 1 : -1;
		}

		@Override
		public long length() {
			return this.clusters;
		}
	}
}
