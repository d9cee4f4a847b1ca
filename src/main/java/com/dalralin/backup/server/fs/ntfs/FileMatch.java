package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.BlockDescriptor;
import com.dalralin.backup.server.fs.block.Node2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A non-resident NTFS attribute: its value lies in runs of clusters given by
 * the attribute's run list.
 */
public class FileMatch extends RecordMatch {
	protected long startVcn;
	protected long allocatedSize;
	protected List runs;

	public FileMatch(FsContext context, byte[] data, int offset) throws FsException {
		super(context, data, offset);
		int end = offset + (int) ByteCodec.readUInt32(data, offset + 4);
		if (offset + 64 > end) {
			throw new FsException("");
		}
		this.startVcn = ByteCodec.readInt64(data, offset + 16);
		int runOffset = ByteCodec.readUInt16(data, offset + 32);
		this.allocatedSize = ByteCodec.readInt64(data, offset + 40);
		this.header.length = ByteCodec.readInt64(data, offset + 48);
		this.runs = readRuns(data, offset + runOffset, end, context.getFormat().getBlockBytes());
	}

	/**
	 * Decodes a run list. Each run starts with a byte whose low half gives
	 * the size of the cluster count and whose high half gives the size of the
	 * signed distance from the previous run's first cluster; no distance
	 * marks a sparse run. A zero byte ends the list.
	 *
	 * @return The runs as {@link BlockDescriptor}s of clusters; block -1 for sparse runs.
	 */
	public static List readRuns(byte[] data, int at, int end, int clusterSize) throws FsException {
		List runs = new ArrayList();
		long cluster = 0;
		while (at < end && data[at] != 0) {
			int sizes = data[at++] & 0xff;
			int countSize = sizes & 0x0f;
			int distanceSize = sizes >> 4;
			if (countSize == 0 || countSize > 8 || distanceSize > 8 || at + countSize + distanceSize > end) {
				throw new FsException("");
			}
			long count = 0;
			for (int i = countSize - 1; i >= 0; i--) {
				count = (count << 8) | (data[at + i] & 0xff);
			}
			at += countSize;
			if (distanceSize == 0) {
				runs.add(new BlockDescriptor(-1, 0, count * clusterSize, clusterSize));
				continue;
			}
			long distance = data[at + distanceSize - 1];
			for (int i = distanceSize - 2; i >= 0; i--) {
				distance = (distance << 8) | (data[at + i] & 0xff);
			}
			at += distanceSize;
			cluster += distance;
			runs.add(new BlockDescriptor(cluster, 0, count * clusterSize, clusterSize));
		}
		return runs;
	}

	/**
	 * Appends the runs of a later piece of the same attribute, held in
	 * another record.
	 */
	public void merge(FileMatch other) {
		this.runs.addAll(other.runs);
	}

	public List getRuns() {
		return this.runs;
	}

	@Override
	public Node2 openLeft() {
		List value = new ArrayList();
		long left = this.header.length;
		for (Iterator i = this.runs.iterator(); i.hasNext() && left > 0;) {
			BlockDescriptor run = (BlockDescriptor) i.next();
			long length = Math.min(left, run.getLength());
			value.add(new BlockDescriptor(run.getBlock(), 0, length, run.getBlockSize()));
			left -= length;
		}
		return new Node2(this.context.getDevice(), value);
	}

	@Override
	public Node2 openRight() {
		return new Node2(this.context.getDevice(), this.runs);
	}
}
