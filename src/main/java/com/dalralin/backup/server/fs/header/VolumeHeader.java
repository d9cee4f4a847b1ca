/*
 * Models a fixed 1024-byte header record that parse fills from a byte buffer at a given offset,
 * reading each field from a fixed position through ByteCodec. Only fields up to offset 83 are read
 * for version 0; version 1 also reads the fields from offset 84 to 383. After reading, parse
 * checks the magic number, the version range and the flag bits, and wraps any failure in one outer
 * FsException. On success it may bump a shared statistics counter, depending on HeaderSettings.
 * The codec and descriptor are plain holders set by callers, and several getters derive values
 * such as a block size or 64-bit combinations from the parsed fields.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsRecord;
import com.dalralin.backup.server.fs.block.BlockDescriptor;
import com.dalralin.backup.server.web.screens.BackupStats;

public class VolumeHeader
  implements FsRecord
{
  /**
   * Most at-names match the byte offset that parse reads them from. The exceptions are at348, read
   * from 350, and the ext fields ext3, ext4 and ext5, read from 348, 356 and 358. Parse never sets
   * ext0, ext1, ext2 or at236.
   */
  protected long at0;
  protected long at4;
  protected long at8;
  protected long at12;
  protected long at16;
  protected long at20;
  protected long at24;
  protected long at28;
  protected long at32;
  protected long at36;
  protected long at40;
  protected long at44;
  protected long at48;
  /**
   * These int fields hold 16-bit values. Parse reads at54 as signed and the others as unsigned.
   */
  protected int at52;
  protected int at54;
  protected int magic;
  protected int at58;
  protected int at60;
  protected int at62;
  protected long at64;
  protected long at68;
  protected long at72;
  protected long version;
  protected int at80;
  protected int at82;
  protected long at84;
  protected int at88;
  protected int at90;
  protected long at92;
  protected long flags;
  protected long at100;
  /**
   * Parse allocates fresh arrays for these fields with lengths 16, 16, 64 and 16. They stay null
   * on a new object parsed as version 0.
   */
  protected byte[] at104;
  protected byte[] at120;
  protected byte[] at136;
  protected long at200;
  protected byte at204;
  protected byte at205;
  protected byte[] at208;
  protected long at224;
  protected long at228;
  protected long at232;
  protected int[] at236;
  protected byte ext0;
  protected byte ext1;
  protected int ext2;
  protected long at256;
  protected long at260;
  protected long at264;
  protected long at336;
  protected long at340;
  protected long at344;
  protected int ext3;
  protected int at348;
  protected long at352;
  protected int ext4;
  protected int ext5;
  protected long at360;
  protected long at368;
  protected int at372;
  protected long at376;
  /**
   * Parse never touches these two fields. They change only through their setters.
   */
  private ByteCodec codec;
  private BlockDescriptor descriptor;
  private static final String[] MESSAGES;

  // Message texts are stored XOR-masked and unmasked once when the class loads.
  static
  {
    String[] encoded = { "", "", "", "", "", "", "" };
    MESSAGES = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      MESSAGES[i] = decode(encoded[i]);
    }
  }

  /**
   * Uses the same position-cycled XOR scheme as LongPair, but with its own five keys.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 15;
        break;
      case 1:
        key = 55;
        break;
      case 2:
        key = 83;
        break;
      case 3:
        key = 27;
        break;
      default:
        key = 42;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  /**
   * Parse requires this many bytes to be available from the offset before it reads anything.
   */
  @Override
  public int getFormat()
  {
    return 1024;
  }
  
  public void setCodec(ByteCodec c)
  {
    this.codec = c;
  }
  
  public ByteCodec getCodec()
  {
    return this.codec;
  }
  
  public BlockDescriptor getDescriptor()
  {
    return this.descriptor;
  }
  
  public void setDescriptor(BlockDescriptor descriptor)
  {
    this.descriptor = descriptor;
  }
  
  public long getAt0() {
    return this.at0;
  }
  
  public void setAt0(long at0) {
    this.at0 = at0;
  }
  
  public long getAt4() {
    return this.at4;
  }
  
  public void setAt4(long at4) {
    this.at4 = at4;
  }
  
  public long getAt8() {
    return this.at8;
  }
  
  public void setAt8(long at8) {
    this.at8 = at8;
  }
  
  public long getAt12() {
    return this.at12;
  }
  
  public void setAt12(long at12) {
    this.at12 = at12;
  }
  
  public long getAt16() {
    return this.at16;
  }
  
  public void setAt16(long at16) {
    this.at16 = at16;
  }
  
  public long getAt20() {
    return this.at20;
  }
  
  public void setAt20(long at20) {
    this.at20 = at20;
  }
  
  public long getAt24() {
    return this.at24;
  }
  
  public void setAt24(long at24) {
    this.at24 = at24;
  }
  
  /**
   * The shift is done in int before widening to long. For example, at24 = 2 gives 1024 << 2 =
   * 4096. At24 = 21 gives Integer.MIN_VALUE and 22 gives 0, and a shift count of 32 or more wraps
   * modulo 32.
   */
  public long getBlockSize() {
    return 1024 << (int)getAt24();
  }
  
  public long getAt28() {
    return this.at28;
  }
  
  public void setAt28(long at28) {
    this.at28 = at28;
  }
  
  /**
   * Computes exactly the same value as getBlockSize, including the int overflow for large at24.
   */
  public long getBlockSizeBytes() {
    return 1024 << (int)getAt24();
  }
  
  public long getAt32() {
    return this.at32;
  }
  
  public void setAt32(long at32) {
    this.at32 = at32;
  }
  
  public long getAt36() {
    return this.at36;
  }
  
  public void setAt36(long at36) {
    this.at36 = at36;
  }
  
  public long getAt40() {
    return this.at40;
  }
  
  public void setAt40(long at40) {
    this.at40 = at40;
  }
  
  public long getAt44() {
    return this.at44;
  }
  
  public void setAt44(long at44) {
    this.at44 = at44;
  }
  
  public long getAt48() {
    return this.at48;
  }
  
  public void setAt48(long at48) {
    this.at48 = at48;
  }
  
  public int getAt52() {
    return this.at52;
  }
  
  public void setAt52(int at52) {
    this.at52 = at52;
  }
  
  public int getAt54() {
    return this.at54;
  }
  
  public void setAt54(int at54) {
    this.at54 = at54;
  }
  
  public int getMagic() {
    return this.magic;
  }
  
  public void setMagic(int magic) {
    this.magic = magic;
  }
  
  public int getAt58() {
    return this.at58;
  }
  
  public void setAt58(int at58) {
    this.at58 = at58;
  }
  
  public int getAt60() {
    return this.at60;
  }
  
  public void setAt60(int at60) {
    this.at60 = at60;
  }
  
  public int getAt62() {
    return this.at62;
  }
  
  public void setAt62(int at62) {
    this.at62 = at62;
  }
  
  public long getAt64() {
    return this.at64;
  }
  
  public void setAt64(long at64) {
    this.at64 = at64;
  }
  
  public long getAt68() {
    return this.at68;
  }
  
  public void setAt68(long at68) {
    this.at68 = at68;
  }
  
  public long getAt72() {
    return this.at72;
  }
  
  public void setAt72(long at72) {
    this.at72 = at72;
  }
  
  public long getVersion() {
    return this.version;
  }
  
  public void setVersion(long version) {
    this.version = version;
  }
  
  public int getAt80() {
    return this.at80;
  }
  
  public void setAt80(int at80) {
    this.at80 = at80;
  }
  
  public int getAt82() {
    return this.at82;
  }
  
  public void setAt82(int at82) {
    this.at82 = at82;
  }
  
  public long getAt84() {
    return this.at84;
  }
  
  public void setAt84(long at84) {
    this.at84 = at84;
  }
  
  /**
   * Version 0 records never have offset 88 read, so the configured default is returned instead of
   * the stored field.
   */
  public int getAt88() {
    if (this.version == 0L) {
      return HeaderSettings.defaultAt88;
    }
    return this.at88;
  }
  
  public void setAt88(int at88)
  {
    this.at88 = at88;
  }
  
  public int getAt90() {
    return this.at90;
  }
  
  public void setAt90(int at90) {
    this.at90 = at90;
  }
  
  public long getAt92() {
    return this.at92;
  }
  
  public void setAt92(long at92) {
    this.at92 = at92;
  }
  
  public long getFlags() {
    return this.flags;
  }
  
  public void setFlags(long flags) {
    this.flags = flags;
  }
  
  public long getAt100() {
    return this.at100;
  }
  
  public void setAt100(long at100) {
    this.at100 = at100;
  }
  
  public byte[] getAt104() {
    return this.at104;
  }
  
  public void setAt104(byte[] at104) {
    this.at104 = at104;
  }
  
  public byte[] getAt120() {
    return this.at120;
  }
  
  public void setAt120(byte[] at120) {
    this.at120 = at120;
  }
  
  public byte[] getAt136() {
    return this.at136;
  }
  
  public void setAt136(byte[] at136) {
    this.at136 = at136;
  }
  
  public long getAt200() {
    return this.at200;
  }
  
  public void setAt200(long at200) {
    this.at200 = at200;
  }
  
  public byte getAt204() {
    return this.at204;
  }
  
  public void setAt204(byte at204) {
    this.at204 = at204;
  }
  
  public byte getAt205() {
    return this.at205;
  }
  
  public void setAt205(byte at205) {
    this.at205 = at205;
  }
  
  public byte[] getAt208() {
    return this.at208;
  }
  
  public void setAt208(byte[] at208) {
    this.at208 = at208;
  }
  
  public long getAt224() {
    return this.at224;
  }
  
  public void setAt224(long at224) {
    this.at224 = at224;
  }
  
  public long getAt228() {
    return this.at228;
  }
  
  public void setAt228(long at228) {
    this.at228 = at228;
  }
  
  public long getAt232() {
    return this.at232;
  }
  
  public void setAt232(long at232) {
    this.at232 = at232;
  }
  
  public int[] getAt236() {
    return this.at236;
  }
  
  public void setAt236(int[] at236) {
    this.at236 = at236;
  }
  
  public byte getExt0() {
    return this.ext0;
  }
  
  public void setExt0(byte ext0) {
    this.ext0 = ext0;
  }
  
  public byte getExt1() {
    return this.ext1;
  }
  
  public void setExt1(byte ext1) {
    this.ext1 = ext1;
  }
  
  public int getExt2() {
    return this.ext2;
  }
  
  public void setExt2(int ext2) {
    this.ext2 = ext2;
  }
  
  public long getAt256() {
    return this.at256;
  }
  
  public void setAt256(long at256) {
    this.at256 = at256;
  }
  
  public long getAt260() {
    return this.at260;
  }
  
  public void setAt260(long at260) {
    this.at260 = at260;
  }
  
  public long getAt264() {
    return this.at264;
  }
  
  public void setAt264(long at264) {
    this.at264 = at264;
  }
  
  public long getAt336() {
    return this.at336;
  }
  
  public void setAt336(long at336) {
    this.at336 = at336;
  }
  
  public long getAt340() {
    return this.at340;
  }
  
  public void setAt340(long at340) {
    this.at340 = at340;
  }
  
  public long getAt344() {
    return this.at344;
  }
  
  public void setAt344(long at344) {
    this.at344 = at344;
  }
  
  public int getExt3() {
    return this.ext3;
  }
  
  public void setExt3(int ext3) {
    this.ext3 = ext3;
  }
  
  public int getAt348() {
    return this.at348;
  }
  
  public void setAt348(int at348) {
    this.at348 = at348;
  }
  
  public long getAt352() {
    return this.at352;
  }
  
  public void setAt352(long at352) {
    this.at352 = at352;
  }
  
  public int getExt4() {
    return this.ext4;
  }
  
  public void setExt4(int ext4) {
    this.ext4 = ext4;
  }
  
  public int getExt5() {
    return this.ext5;
  }
  
  public void setExt5(int ext5) {
    this.ext5 = ext5;
  }
  
  public long getAt360() {
    return this.at360;
  }
  
  public void setAt360(long at360) {
    this.at360 = at360;
  }
  
  public long getAt368() {
    return this.at368;
  }
  
  public void setAt368(long at368) {
    this.at368 = at368;
  }
  
  public int getAt372() {
    return this.at372;
  }
  
  public void setAt372(int at372) {
    this.at372 = at372;
  }
  
  public long getAt376() {
    return this.at376;
  }
  
  public void setAt376(long at376) {
    this.at376 = at376;
  }
  
  /**
   * Places at336 in the high 32 bits and at4 in the low 32. With at336 = 1 and at4 = 5 the result
   * is 4294967301. The OR stays clean only while at4 is non-negative, which holds for values parse
   * reads as unsigned 32-bit.
   */
  public long getCombinedAt336() {
    return ((this.at336 << 32 | this.at4));
  }
  
  public long getCombinedAt340() {
    return (this.at340 << 32 | this.at8);
  }
  
  public long getCombinedAt344() {
    return (this.at344 << 32 | this.at12);
  }
  
  @Override
  public void parse(byte[] buf, int off)
    throws FsException
  {
    // The setting is captured once at entry, so the decision to count does not depend on changes
    // made during the parse.
    int flag = HeaderSettings.statsFlag;
    // The whole 1024-byte record is required even for version 0, which keeps every fixed-offset
    // read inside buf. For example, a buffer of 2048 bytes with off 1025 fails because 2049 >
    // 2048.
    if (buf.length < off + getFormat()) {
      throw new FsException(MESSAGES[2]);
    }
    setAt0(ByteCodec.readUInt32(buf, off + 0));
    setAt4(ByteCodec.readUInt32(buf, off + 4));
    setAt8(ByteCodec.readUInt32(buf, off + 8));
    setAt12(ByteCodec.readUInt32(buf, off + 12));
    setAt16(ByteCodec.readUInt32(buf, off + 16));
    setAt20(ByteCodec.readUInt32(buf, off + 20));
    setAt24(ByteCodec.readUInt32(buf, off + 24));
    // At28 is read as a signed 32-bit value, unlike its unsigned neighbours.
    setAt28(ByteCodec.readInt32(buf, off + 28));
    setAt32(ByteCodec.readUInt32(buf, off + 32));
    setAt36(ByteCodec.readUInt32(buf, off + 36));
    setAt40(ByteCodec.readUInt32(buf, off + 40));
    setAt44(ByteCodec.readUInt32(buf, off + 44));
    setAt48(ByteCodec.readUInt32(buf, off + 48));
    setAt52(ByteCodec.readUInt16(buf, off + 52));
    setAt54(ByteCodec.readInt16(buf, off + 54));
    setMagic(ByteCodec.readUInt16(buf, off + 56));
    setAt58(ByteCodec.readUInt16(buf, off + 58));
    setAt60(ByteCodec.readUInt16(buf, off + 60));
    setAt62(ByteCodec.readUInt16(buf, off + 62));
    setAt64(ByteCodec.readUInt32(buf, off + 64));
    setAt68(ByteCodec.readUInt32(buf, off + 68));
    setAt72(ByteCodec.readUInt32(buf, off + 72));
    // Version must be read here, before the conditional below, because it decides which remaining
    // fields are read and validated.
    setVersion(ByteCodec.readUInt32(buf, off + 76));
    setAt80(ByteCodec.readUInt16(buf, off + 80));
    setAt82(ByteCodec.readUInt16(buf, off + 82));
    // For version 0 the fields from offset 84 onward are not read. They keep their Java defaults
    // on a fresh object, or the values of an earlier parse if the object is reused.
    if (this.version >= 1L) {
      setAt84(ByteCodec.readUInt32(buf, off + 84));
      setAt88(ByteCodec.readUInt16(buf, off + 88));
      setAt90(ByteCodec.readUInt16(buf, off + 90));
      setAt92(ByteCodec.readUInt32(buf, off + 92));
      setFlags(ByteCodec.readUInt32(buf, off + 96));
      setAt100(ByteCodec.readUInt32(buf, off + 100));
      // Copies into new arrays, so later changes to buf do not alter the parsed header.
      this.at104 = new byte[16];
      System.arraycopy(buf, off + 104, this.at104, 0, 16);
      this.at120 = new byte[16];
      System.arraycopy(buf, off + 120, this.at120, 0, 16);
      this.at136 = new byte[64];
      System.arraycopy(buf, off + 136, this.at136, 0, 64);
      setAt200(ByteCodec.readUInt32(buf, off + 200));
      setAt204(buf[(off + 204)]);
      setAt205(buf[(off + 205)]);
      this.at208 = new byte[16];
      System.arraycopy(buf, off + 208, this.at208, 0, 16);
      setAt224(ByteCodec.readUInt32(buf, off + 224));
      setAt228(ByteCodec.readUInt32(buf, off + 228));
      setAt232(ByteCodec.readUInt32(buf, off + 232));
      // Offsets 236 to 255 and 268 to 335 are skipped here.
      setAt256(ByteCodec.readUInt32(buf, off + 256));
      setAt260(ByteCodec.readUInt32(buf, off + 260));
      setAt264(ByteCodec.readUInt32(buf, off + 264));
      setAt336(ByteCodec.readUInt32(buf, off + 336));
      setAt340(ByteCodec.readUInt32(buf, off + 340));
      setAt344(ByteCodec.readUInt32(buf, off + 344));
      setExt3(ByteCodec.readUInt16(buf, off + 348));
      setAt348(ByteCodec.readUInt16(buf, off + 350));
      setAt352(ByteCodec.readUInt32(buf, off + 352));
      setExt4(ByteCodec.readUInt16(buf, off + 356));
      setExt5(ByteCodec.readUInt16(buf, off + 358));
      // At360 and at376 are full signed 64-bit reads, while at368 between them is 32-bit unsigned.
      setAt360(ByteCodec.readInt64(buf, off + 360));
      setAt368(ByteCodec.readUInt32(buf, off + 368));
      setAt372(ByteCodec.readInt32(buf, off + 372));
      setAt376(ByteCodec.readInt64(buf, off + 376));
    }
    // Validation runs only after all fields are stored, so the object holds the raw values even
    // when parse throws. Every exception inside this block, including the checks' own
    // FsExceptions, is replaced by one FsException with the original set as its cause. Callers
    // must inspect getCause to learn which check failed.
    try {
      // The literal compared here is the same number as MAGIC_VALUE.
      if (this.magic != 61267) {
        throw new FsException(MESSAGES[5]);
      }
      // Only versions 0 and 1 pass. A version read as 2 fails here, with its number appended to
      // the message.
      if ((this.version < 0L) || (this.version > 1L)) {
        throw new FsException(MESSAGES[3] + this.version);
      }
      if (this.version >= 1L)
      {
        // Bits 0x1 and 0x10 are each rejected with their own message before the general mask check
        // below.
        if ((this.flags & 1L) != 0L) {
          throw new FsException(MESSAGES[4]);
        }
        if ((this.flags & 0x10L) != 0L) {
          throw new FsException(MESSAGES[6]);
        }
        // The mask is the int complement of KNOWN_FLAGS (582 = 0x246), so only bits 2, 4, 64 and
        // 512 may be set. Because the int literal is negative, it sign-extends to long, so any bit
        // above 31 is also rejected. For example, flags 0x202 passes, while flags 0x8 fails with 8
        // appended to the message.
        if ((this.flags & 0xFFFFFDB9) != 0L) {
          throw new FsException(MESSAGES[1] + (this.flags & 0xFFFFFDB9) + "");
        }
      }
    } catch (Exception e) {
      FsException fsException = new FsException(MESSAGES[0]);
      fsException.initCause(e);
      throw fsException;
    }
    // The increment is reached only after validation succeeds. The counter is static, so every
    // VolumeHeader parse adds to the same total.
    if (flag != 0) {
      BackupStats.counter += 1;
    }
  }
  
  public static final int VERSION_0 = 0;
  public static final int VERSION_1 = 1;
  
  public static final int FLAG_128 = 128;
  
  public static final int MODE_1 = 1;
  public static final int MODE_1_ALT = 1;
  public static final int MODE_2 = 2;
  public static final int MODE_4 = 4;
  public static final int MODE_8 = 8;
  public static final int MODE_16 = 16;
  public static final int MODE_32 = 32;
  
  public static final int ATTR_1 = 1;
  public static final int ATTR_2 = 2;
  public static final int ATTR_4 = 4;
  public static final int ATTR_8 = 8;
  public static final int ATTR_16 = 16;
  public static final int ATTR_32 = 32;
  public static final int ATTR_64 = 64;
  
  public static final int FEATURE_1 = 1;
  public static final int FEATURE_2 = 2;
  public static final int FEATURE_4 = 4;
  public static final int FEATURE_8 = 8;
  public static final int FEATURE_16 = 16;
  public static final int FEATURE_64 = 64;
  public static final int FEATURE_128 = 128;
  public static final int FEATURE_256 = 256;
  public static final int FEATURE_512 = 512;
  
  /**
   * KNOWN_FLAGS and MAGIC_VALUE equal the numbers written as literals in parse, and
   * BLOCK_SIZE_BASE equals the base that the block-size getters shift.
   */
  public static final int KNOWN_FLAGS = 582;
  public static final int MAGIC_VALUE = 61267;
  public static final int BLOCK_SIZE_BASE = 1024;
  public static final int PAGE_SIZE = 4096;
}
