package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.io.CursorReader;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.util.UtilException;

import java.nio.charset.StandardCharsets;

/**
 * A symbolic link in a file list: after its record comes the length of its
 * target, in {@link #symLinkDestLengthBytes} bytes, and the target in UTF-8.
 */
public class ListSymLink extends ListFile {

	private String target;

	public ListSymLink() {
		super();
	}

	/** Takes a link's fields and its target. */
	public void copyFromInode(String name, Inode inode,
			InodePointer inodePtr, String linkTarget) {
		copyFromInode(40960, name, inode, inodePtr);
		target = linkTarget;
		symLinkDestLengthBytes = linkTarget.getBytes(StandardCharsets.UTF_8).length > 0xFFFF
				? LONG_SYM_LINK_DEST_LENGTH_BYTES
				: DEFAULT_SYM_LINK_DEST_LENGTH_BYTES;
	}

	/** Reads a link's record and target at the offset. */
	protected static ListSymLink read(CursorReader in, long offset)
			throws FileLayerException {
		ListSymLink link = new ListSymLink();
		link.readListFile(in, offset, 40960);
		try {
			int length;
			if (link.symLinkDestLengthBytes == LONG_SYM_LINK_DEST_LENGTH_BYTES) {
				length = (int) in.readUInt();
			} else {
				length = (in.readUnsignedByte() << 8) | in.readUnsignedByte();
			}
			byte[] bytes = new byte[length];
			for (int i = 0; i < length; i++) {
				bytes[i] = in.readByte();
			}
			link.target = new String(bytes, StandardCharsets.UTF_8);
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(offset), e);
		}
		return link;
	}

	/** Writes the record and the target. */
	@Override
	protected long write(BufferedFileWriter out) throws FileLayerException {
		long offset = super.write(out);
		byte[] bytes = target.getBytes(StandardCharsets.UTF_8);
		try {
			if (symLinkDestLengthBytes == LONG_SYM_LINK_DEST_LENGTH_BYTES) {
				out.writeUInt(bytes.length);
			} else {
				out.writeUnsignedByte(bytes.length >> 8);
				out.writeUnsignedByte(bytes.length);
			}
			for (byte b : bytes) {
				out.writeByte(b);
			}
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(offset), e);
		}
		return offset;
	}
}
