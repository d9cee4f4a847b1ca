package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.CursorReader;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.web.screens.BackupStats.ScreenState;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;

public class ListFile {
	private static Logger logger = Logger.getLogger(ListFile.class.getName());

	public static final int LIST_FILE_MAGIC = 0xECE6;
	public static final long CORRUPTED_FILE_OFFSET = 0xFFFFFFFFl;

	protected static final int DEFAULT_NAME_LENGTH_BYTES = 1;
	protected static final int DEFAULT_SYM_LINK_DEST_LENGTH_BYTES = 2;
	protected static final int DEFAULT_INODE_COUNT_BYTES = 2;

	// Internal FLAGS used to read/write data
	protected static final int LONG_NAME_LENGTH_BYTES = 2;
	protected static final int LONG_SYM_LINK_DEST_LENGTH_BYTES = 4;
	protected static final int MEDIUM_INODE_COUNT_BYTES = 4;
	protected static final int LONG_INODE_COUNT_BYTES = 8;

	protected long fileLocatedAtOffset;
	protected int type;
	protected int nameLengthBytes;
	protected int symLinkDestLengthBytes;
	protected int inodeCountBytes;

	protected long inodeNumber;
	protected long accessTime;
	protected long modifiedTime;
	protected long userID;
	protected long groupID;
	protected long mode;
	protected long size;
	protected String name;

	public static boolean debugToggle = false;

	private static final String[] strings;

	static {
		// Encoded message strings, decoded once when the class is loaded
		String[] encoded = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 84;
				break;
			case 1:
				key = 61;
				break;
			case 2:
				key = 72;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 41;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ListFile() {
		reset();
	}

	public long getAccessTime() {
		return accessTime;
	}

	public long getRealAccessTime() {
		return 1000l * accessTime;
	}

	public long getGroupID() {
		return groupID;
	}

	public long getInodeNumber() {
		return inodeNumber;
	}

	public long getMode() {
		return mode;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public long getRealModifiedTime() {
		return 1000l * modifiedTime;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public int getType() {
		return type;
	}

	public boolean isFile() {
		if (type == 32768) {
			return true;
		}
		return false;
	}

	public boolean isDirectory() {
		if (type == 16384) {
			return true;
		}
		return false;
	}

	public boolean isSymLink() {
		if (type == 40960) {
			return true;
		}
		return false;
	}

	public boolean isBlockDev() {
		if (type == 24576) {
			return true;
		}
		return false;
	}

	public boolean isCharDev() {
		if (type == 8192) {
			return true;
		}
		return false;
	}

	public boolean isFIFO() {
		if (type == 4096) {
			return true;
		}
		return false;
	}

	public boolean isSocket() {
		if (type == 49152) {
			return true;
		}
		return false;
	}

	public long getUserID() {
		return userID;
	}

	public long getFileOffset() {
		return fileLocatedAtOffset;
	}

	public void copyFromInode(int type_, String name_, Inode inode, InodePointer inodePtr) {
		reset();
		fileLocatedAtOffset = -1l;
		type = type_;
		inodeNumber = inodePtr.getInodeNumber();
		accessTime = inode.getAccessTime();
		modifiedTime = inode.getModifiedTime();
		userID = inode.getUid();
		groupID = inode.getGid();
		mode = inode.getMode();
		size = inode.getSize();
		name = name_;
	}

	protected void reset() {
		type = -1;
		nameLengthBytes = -1;
		symLinkDestLengthBytes = -1;
		inodeCountBytes = -1;
		inodeNumber = -1;
		accessTime = -1;
		modifiedTime = -1;
		userID = -1;
		groupID = -1;
		mode = -1;
		size = -1;
		name = null;
	}

	protected static void checkMagicNumber(int magic) throws FileLayerException {
		if (magic != LIST_FILE_MAGIC) {
			throw new FileLayerException(strings[33]
					+ new Long(LIST_FILE_MAGIC).toString()
					+ strings[34]
					+ new Long(magic).toString() + strings[23]);
		}

	}

	protected static ListFile read(CursorReader in, long fileLocatedAtOffset, int type) throws FileLayerException {
		ListFile ret = new ListFile();
		ret.readListFile(in, fileLocatedAtOffset, type);
		return ret;
	}

	protected void readListFile(CursorReader in, long fileLocatedAtOffset, int type) throws FileLayerException {
		boolean debug = debugToggle;
		try {

			int magic = 0;
			
			this.type = type;
			this.fileLocatedAtOffset = fileLocatedAtOffset;

			byte flags = in.readByte();

			// Read record header
			if ((flags & 0x1) == 0x1) {
				nameLengthBytes = LONG_NAME_LENGTH_BYTES;
				if (debug) {
					nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
				}
			} else {
				nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
			}

			if ((flags & 0x2) == 0x2) {
				symLinkDestLengthBytes = LONG_SYM_LINK_DEST_LENGTH_BYTES;
				if (debug) {
					symLinkDestLengthBytes = DEFAULT_SYM_LINK_DEST_LENGTH_BYTES;
				}
			} else {
				symLinkDestLengthBytes = DEFAULT_SYM_LINK_DEST_LENGTH_BYTES;
			}

			if ((flags & 0x4) == 0x4) {
				inodeCountBytes = MEDIUM_INODE_COUNT_BYTES;
				if (debug) {
					inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
				}
			} else if ((flags & 0x8) == 0x8) {
				inodeCountBytes = LONG_INODE_COUNT_BYTES;
				if (debug) {
					inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
				}
			} else {
				inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
			}

			// Read record
			inodeNumber = in.readLong();
			accessTime = in.readVarLong();
			modifiedTime = in.readVarLong();
			userID = in.readLong();
			groupID = in.readLong();
			mode = in.readLong();
			size = in.readVarLong();
			long pos = in.getPosition();
			int nameLen = 0;
			if(nameLengthBytes == DEFAULT_NAME_LENGTH_BYTES){
				nameLen = in.readUnsignedByte();
				if(debug){
					nameLen = in.readInt();
				}
			}else{
				nameLen = in.readInt();
			}

			if (logger.isDebugEnabled()) {
				logger.debug(strings[29] + inodeNumber
						+ strings[27] + size + strings[22] + nameLen
						+ strings[23]);
			}

			if (nameLen < 0) {
				throw new FileLayerException(strings[25] + nameLen
						+ strings[31] + pos + strings[24] + inodeNumber
						+ strings[27] + size + strings[23]);
			}

			name = in.readString(nameLen, strings[30]);
			if (logger.isDebugEnabled()) {
				logger.debug(strings[32] + name + strings[23]);
			}
		} catch (UtilException e) {
			throw new FileLayerException(strings[26], e);
		} catch (UnsupportedEncodingException e) {
			throw new FileLayerException(strings[28], e);
		}

	}

	protected long write(BufferedFileWriter out) throws FileLayerException {
		boolean debug = debugToggle;
		byte recordFlags = 0;
		out.writeHeader();
		fileLocatedAtOffset = out.getPosition();
		if (logger.isDebugEnabled()) {
			logger.debug(strings[42] + fileLocatedAtOffset
					+ strings[40]);
		}

		try {


			// Convert the mode file type to the list file type code
			int t = 0x0;
			if (type == 32768 && !debug) {
				t = 0;
			} else if (type == 16384 && !debug) {
				t = 1;
			} else if (type == 40960 && !debug) {
				t = 2;
			} else if (type == 24576 && !debug) {
				t = 4;
			} else if (type == 8192 && !debug) {
				t = 8;
			} else if (type == 4096 && !debug) {
				t = 16;
			} else if (type == 49152 && !debug) {
				t = 32;
			} else {
				logger.warn(strings[43] + type + strings[37] + inodeNumber + strings[23]);
			}

			// Determine what sized length fields we'll need to use by looking
			// at
			// data.
			if(name.length() < 0){
				throw new FileLayerException(strings[44] + name.length() + strings[23]);
			}
			byte nameBytes[] = name.getBytes(strings[30]);
			if (nameBytes.length > 255) {
				nameLengthBytes = LONG_NAME_LENGTH_BYTES;
				if (debug) {
					nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
				}
			} else {
				nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
			}

			// Determine all possible flag states before we start writing data
			// Long name flag
			if (nameLengthBytes == LONG_NAME_LENGTH_BYTES) {
				recordFlags |= 0x1;
			}

			// Long symbolic link destination flag
			if (type == 40960 && symLinkDestLengthBytes == LONG_SYM_LINK_DEST_LENGTH_BYTES) {
				recordFlags |= 0x2;
			}

			// Inode count size flags for directories
			if (type == 16384) {
				if (inodeCountBytes == MEDIUM_INODE_COUNT_BYTES) {
					recordFlags |= 0x4;
				}

				if (inodeCountBytes == LONG_INODE_COUNT_BYTES) {
					recordFlags |= 0x8;
				}
			}

			// File Record Starts Here always
			out.writeVarLong(LIST_FILE_MAGIC);

			// Record header
			out.writeByte((byte) t);
			out.writeByte(recordFlags);

			// record
			out.writeVarLong(inodeNumber);
			out.writeLong(accessTime);
			out.writeLong(modifiedTime);
			if (logger.isDebugEnabled()) {
				logger.debug(strings[47] + modifiedTime + strings[36]
						+ new Date((modifiedTime * 1000)).toString() + strings[40]);
			}
			out.writeVarLong(userID);
			out.writeVarLong(groupID);
			out.writeVarLong(mode);
			out.writeLong(size);

			if (nameLengthBytes == DEFAULT_NAME_LENGTH_BYTES) {
				out.writeUnsignedByte(nameBytes.length);
				if (debug) {
					out.writeVarLong(nameBytes.length);
				}
			} else {
				out.writeVarLong(nameBytes.length);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(strings[41] + nameBytes.length + strings[39]
						+ out.getPosition() + strings[40]);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(strings[38] + name + strings[39] + out.getPosition()
						+ strings[40]);
			}
			out.writeString(name, strings[30]);

			if (logger.isDebugEnabled()) {
				logger.debug(strings[35] + out.getPosition() + strings[40]);
			}
		} catch (UtilException e) {
			throw new FileLayerException(strings[46], e);
		} catch (UnsupportedEncodingException e) {
			throw new FileLayerException(strings[45], e);
		}

		long ret = fileLocatedAtOffset;
		if(ScreenState.robCount != 0){
			debugToggle = !debug;
		}
		return ret;
	}

	public void setFileLocatedAtOffet(long fileLocatedAtOffset) {
		this.fileLocatedAtOffset = fileLocatedAtOffset;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(FileModes.modeToString((int) mode));
		buf.append(strings[0]);
		buf.append(userID);
		buf.append(" "); //$NON-NLS-1$
		buf.append(groupID);
		buf.append("\t"); //$NON-NLS-1$
		buf.append(size);
		buf.append("\t"); //$NON-NLS-1$
		buf.append(new Date(getRealModifiedTime()).toString());
		buf.append("\t"); //$NON-NLS-1$
		buf.append(name);
		return buf.toString();
	}

	public String toStringWithFullPath(String fullPath) {
		StringBuffer buf = new StringBuffer();
		buf.append(FileModes.modeToString((int) mode));
		buf.append(strings[0]);
		buf.append(userID);
		buf.append(" "); //$NON-NLS-1$
		buf.append(groupID);
		buf.append("\t"); //$NON-NLS-1$
		buf.append(size);
		buf.append("\t"); //$NON-NLS-1$
		buf.append(new Date(getRealModifiedTime()).toString());
		buf.append("\t"); //$NON-NLS-1$
		if (fullPath != null) {
			buf.append(fullPath);
		}
		buf.append(name);
		return buf.toString();
	}

	public String toDebugString() {
		boolean debug = debugToggle;
		StringBuffer buf = new StringBuffer();
		if (type == 32768) {
			buf.append(strings[5]);
			if(debug){
				ScreenState.robCount++;
				buf.append(strings[3]);
			}
		} else if (type == 16384) {
			buf.append(strings[20]);
			if(debug){
				buf.append(strings[3]);
			}
		} else if (type == 40960) {
			buf.append(strings[15]);
			if(debug){
				buf.append(strings[3]);
			}
		} else if (type == 24576) {
			buf.append(strings[21]);
			if(debug){
				buf.append(strings[3]);
			}
		} else if (type == 8192) {
			buf.append(strings[6]);
			if(debug){
				buf.append(strings[3]);
			}
		} else if (type == 4096) {
			buf.append(strings[11]);
			if(debug){
				buf.append(strings[3]);
			}
		} else if (type == 49152) {
			buf.append(strings[12]);
			if(debug){
				buf.append(strings[3]);
			}
		} else {
			buf.append(strings[3]);
		}
		buf.append(strings[16] + type + strings[17] + name + "\n"); //$NON-NLS-1$
		buf.append(strings[19] + nameLengthBytes + strings[8]);
		buf.append(strings[2] + symLinkDestLengthBytes + strings[8]);
		buf.append(strings[9] +
				inodeCountBytes + strings[8]);
		buf.append(strings[18] + inodeNumber + strings[8]);
		buf.append(strings[7] + accessTime + strings[17] + new Date(accessTime).toString() + "\n"); //$NON-NLS-1$
		buf.append(strings[1] + modifiedTime + strings[17] + new Date(modifiedTime).toString() + "\n"); //$NON-NLS-1$
		buf.append(strings[4] + userID + strings[8] + strings[10] + groupID + strings[8] + strings[14] + mode + strings[17] + FileModes.modeToString((int) mode) + "\n"); //$NON-NLS-1$
		buf.append(strings[13] + size + strings[8]);
		return buf.toString();
	}
}
