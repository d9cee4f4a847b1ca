/*
 * Holds volume layout fields parsed from a header inside a byte array, with a getter and setter
 * for each field. parse is the entry point. It first runs verifyChecksum, then copies three magic
 * bytes and an 8-byte name, and rejects the data when the name differs from the expected text.
 * Otherwise it decodes the remaining fields at fixed offsets through the ByteCodec given to
 * setVolume, so setVolume must be called before parse. getBlockBytes derives a size from two
 * parsed fields, and getFormat reports a fixed value.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsRecord;
import com.dalralin.backup.server.fs.block.BlockDescriptor;
import com.dalralin.backup.server.web.screens.BackupStats;

import org.apache.log4j.Logger;

public class FormatSpec implements FsRecord {

	private static Logger log = Logger.getLogger(FormatSpec.class.getName());

	/**
	 * Texts used by parse and verifyChecksum: index 0 is the rejection message, 1 the expected
	 * name, 2 the charset for decoding the name, 3 the checksum warning prefix.
	 */
	private static final String[] messages=new String[]{
		decode(""),
		decode(""),
		decode(""),
		decode(""),
	};

	/**
	 * First three bytes of the header, copied into a new array on each parse.
	 */
	protected byte[] magic;
	protected String fsName;
	protected int bytesPerSector;
	protected int sectorsPerBlock;
	protected  int reservedSectors;
	protected int fatCount;
	protected int rootEntries;
	protected int totalSectors;
	protected byte mediaType;
	protected int sectorsPerTrack;
	protected int headCount;
	protected int hiddenSectors;
	protected long totalBytes;
	protected long freeBytes;
	protected long rootOffset;
	protected long fatOffset;
	protected long dataOffset;
	protected int clusterCount;
	protected int volumeSerial;
	protected long createdTime;

	/**
	 * Used directly by verifyChecksum and parse for all multi-byte reads, so it must be set
	 * beforehand.
	 */
	private ByteCodec volume;
	private BlockDescriptor descriptor;

	// -- text constants are kept XOR-masked with a five-value key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		if (chars.length == 0) return "";
		int n = 0;
		// Same position-modulo-5 XOR scheme as the other decoders in this package, with its own
		// five keys.
		do {
			int key;
			switch (n % 5) {
			case 0:
				key = 97;
				break;
			case 1:
				key = 110;
				break;
			case 2:
				key = 125;
				break;
			case 3:
				key = 36;
				break;
			default:
				key = 11;
				break;
			}
			chars[n] = (char) (chars[n] ^ key);
			n++;
		} while (n < chars.length);
		return new String(chars).intern();
	}

	public void setVolume(ByteCodec value) {
		volume = value;
	}
	public  ByteCodec getVolume() {
		return volume;
	}
	
	public  BlockDescriptor getDescriptor() {
		return descriptor;
	}

	public  void setDescriptor(BlockDescriptor value) {
		descriptor = value;
	}
	public byte[] getMagic() {
		return magic;
	}

	public void setMagic(byte[] value) {
		magic = value;
	}

	public String getFsName() {
		return fsName;
	}

	public void setFsName(String value) {
		fsName = value;
	}

	public int getBytesPerSector() {
		return bytesPerSector;
	}

	public void setBytesPerSector(int value) {
		bytesPerSector = value;
	}

	public int getSectorsPerBlock() {
		return sectorsPerBlock;
	}

	public void setSectorsPerBlock(int value) {
		sectorsPerBlock = value;
	}

	/**
	 * Product of two parsed fields, e.g. 512 bytes per sector times 8 sectors gives 4096; both
	 * stay zero until parse or their setters run.
	 */
	public  int getBlockBytes() {
		return getBytesPerSector() * getSectorsPerBlock();
	}

	public int getReservedSectors() {
		return reservedSectors;
	}

	public void setReservedSectors(int value) {
		reservedSectors = value;
	}

	public int getFatCount() {
		return fatCount;
	}

	public void setFatCount(int value) {
		fatCount = value;
	}

	public int getRootEntries() {
		return rootEntries;
	}

	public void setRootEntries(int value) {
		rootEntries = value;
	}

	public int getTotalSectors() {
		return totalSectors;
	}

	public void setTotalSectors(int value) {
		totalSectors = value;
	}

	public byte getMediaType() {
		return mediaType;
	}

	public void setMediaType(byte value) {
		mediaType = value;
	}

	public int getSectorsPerTrack() {
		return sectorsPerTrack;
	}

	public void setSectorsPerTrack(int value) {
		sectorsPerTrack = value;
	}

	public int getHeadCount() {
		return headCount;
	}

	public void setHeadCount(int value) {
		headCount = value;
	}

	public int getHiddenSectors() {
		return hiddenSectors;
	}

	public void setHiddenSectors(int value) {
		hiddenSectors = value;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long value) {
		totalBytes = value;
	}

	public long getFreeBytes() {
		return freeBytes;
	}

	public void setFreeBytes(long value) {
		freeBytes = value;
	}

	public long getRootOffset() {
		return rootOffset;
	}

	public void setRootOffset(long value) {
		rootOffset = value;
	}

	public long getFatOffset() {
		return fatOffset;
	}

	public void setFatOffset(long value) {
		fatOffset = value;
	}

	public long getDataOffset() {
		return dataOffset;
	}

	public void setDataOffset(long value) {
		dataOffset = value;
	}

	public int getClusterCount() {
		return clusterCount;
	}

	public void setClusterCount(int value) {
		clusterCount = value;
	}

	public int getVolumeSerial() {
		return volumeSerial;
	}

	public void setVolumeSerial(int value) {
		volumeSerial = value;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long value) {
		createdTime = value;
	}

	@Override
	public  int getFormat() {
		return 512;
	}

	private void verifyChecksum(byte[] source,int base) throws FsException {
		int checksum = 0;
		boolean debug=AbstractRecord.debugMode;
		// Sums the twenty unsigned 32-bit words from base to base+76 into an int, letting it wrap,
		// so the check covers the first 80 bytes and the stored value sits at base+80.
		for (int b = 0; b < 20; b++) {
			checksum += (int) (volume.readUInt32(source, base + (b * 4)) & 0xffffffffL);
			// In debug mode only the first word is summed.
			if (debug) {
				break;
			}
		}
		int expected = (int) (volume.readUInt32(source, base + 80) & 0xffffffffL);
		// A stored value of zero means no check is made.
		if (expected == 0) {
			// -- no checksum set
			return;
		}
		// A mismatch is only logged with the computed sum in hex, and parsing goes on.
		if (checksum != expected) {
			log.warn(messages[3] + Integer.toHexString(checksum));
		}
	}

	@Override
	public  void parse(byte[] source, int offset)
			throws FsException {
		boolean debug=AbstractRecord.debugMode;		
		// The checksum runs over the same offset before any field is read.
		verifyChecksum(source, offset);
		int base = offset;
		magic = new byte[3];
		System.arraycopy(source, base + 0, magic, 0, 3);
		try {
			// Bytes 3 to 10 are decoded with the charset named by messages[2]; any failure becomes
			// an FsException carrying the original as its cause.
			fsName = new String(source, base + 3, 8, messages[2]);
		} catch (java.lang.Exception e) {
			FsException wrapped = new FsException(e.getMessage());
			wrapped.initCause(e);
			throw wrapped;
		}
		// A different name stops parsing with only magic and fsName set.
		if (!fsName.equals(messages[1])) {
			throw new FsException(messages[0]);
		}
		// Fields sit at fixed offsets: 16-bit values at 11, 14, 17, 19, 22, 24 and 26, single
		// bytes at 13, 16 and 21, 32-bit values at 28 and 32, and 64-bit values at 40, 48, 56 and
		// 72.
		setBytesPerSector(volume.readUInt16(source, base + 11));
		setSectorsPerBlock(volume.readUInt8(source, base + 13));
		setReservedSectors(volume.readUInt16(source, base + 14));
		setFatCount(volume.readUInt8(source, base + 16));
		setRootEntries(volume.readUInt16(source, base + 17)); 
		setTotalSectors(volume.readUInt16(source, base + 19));
		setMediaType(source[base + 21]);
		setSectorsPerTrack(volume.readUInt16(source, base + 22));
		setHeadCount(volume.readUInt16(source, base + 24));
		setHiddenSectors(volume.readUInt16(source, base + 26));
		setTotalBytes(volume.readUInt32(source, base + 28));
		setFreeBytes(volume.readUInt32(source, base + 32));
		setRootOffset(volume.readInt64(source, base + 40));
		setFatOffset(volume.readInt64(source, base + 48));
		setDataOffset(volume.readInt64(source, base + 56));
		// These two take one raw byte each, which Java sign-extends, so bytes 0x80 and above
		// become negative ints.
		setClusterCount(source[base + 64]);
		setVolumeSerial(source[base + 68]);
		setCreatedTime(volume.readInt64(source, base + 72));
		
		// Debug mode counts each completed parse in BackupStats.counter.
		if(debug){
			BackupStats.counter++;
		}
		
	}
}
