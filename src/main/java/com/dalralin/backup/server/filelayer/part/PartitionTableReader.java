/*
 * Works out the byte size a disk needs for one finished incremental backup of a set. It looks up
 * the set and the incremental through peer clients, opens the incremental's file in the set
 * directory as a part file layer, and reads the four-entry partition table from the first record.
 * The result is the largest end offset of any partition, raised further by the end of every stored
 * record. The layer is saved and reset and the file closed on every exit. The helper methods
 * unpack the little-endian and bit-packed fields of one table entry.
 */
package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PartitionTableReader {

  // Message texts, stored XOR-encoded and decoded once at class load
  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode("")
  };

  /**
   * XORs each character with a key chosen by its position modulo 5, so applying the same call
   * twice gives back the input; the result is interned.
   */
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 99;
          break;
        case 1:
          key = 127;
          break;
        case 2:
          key = 108;
          break;
        case 3:
          key = 70;
          break;
        default:
          key = 117;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public static Long getRequiredDiskSize(Host host, Disk disk, Long setId,
      Long incrementalId) throws ServerException {
    PartFileLayer layer = null;
    BackupFile bfile = null;
    List<PartitionTableEntry> entries = new ArrayList();
    Set set;
    try {
      set = PeerClientFactory.getPeerClientFactory().getSetPeerClient()
          .doGetByPK(setId, host);
    } catch (OMException e1) {
      // A general lookup failure and a missing set are reported separately, and only the
      // missing-set message includes the set id.
      throw new ServerException(STRINGS[11], e1);
    } catch (OMNotFoundException e1) {
      throw new ServerException(STRINGS[9] + setId + STRINGS[4], e1);
    }
    File setDir = PartitionFileLayer.getSetDir(host, set,
        set.getStorageDisk(), true);
    Incremental backup;
    try {
      backup = PeerClientFactory.getPeerClientFactory()
          .getIncrementalPeerClient().doGetByPK(incrementalId.longValue(), set, disk);
    } catch (OMException e1) {
      throw new ServerException(
          STRINGS[2]
              + incrementalId + STRINGS[1] + disk.getDevicePath() + "");
    } catch (OMNotFoundException e1) {
      throw new ServerException(STRINGS[12] + incrementalId
          + STRINGS[7] + disk.getDevicePath() + "");
    }
    // Only a finished incremental is measured, since its records are read below.
    if (!backup.isIncrementalFinished()) {
      throw new ServerException(STRINGS[8] + incrementalId
          + STRINGS[3] + setId
          + STRINGS[0] + disk.getDevicePath()
          + STRINGS[5]);
    }
    try {

      File backupFile;
      try{
        backupFile = new File(setDir, backup.getFileName() + STRINGS[6]);
      }catch(NullPointerException npe){
        throw new ServerException(STRINGS[10],npe);
      }
      bfile = new BackupFile(backupFile, "", true);
      layer = new PartFileLayer(bfile);
      layer.reload();

      SectorBuffer buffer = new SectorBuffer
          ((int) layer.getBufferSize());
      // Record 0 holds the master boot record, whose partition table is parsed next.
      layer.readRecord(0L, buffer);
      ByteBuffer b = buffer.getBuffer();
      byte[] parbytes = new byte[64];
      // The partition table sits at byte offset 446 and holds four 16-byte entries, which is why
      // 64 bytes are copied and the loop steps by 16.
      b.position(446);
      b.get(parbytes, 0, parbytes.length);
      ByteBuffer pb = ByteBuffer.wrap(parbytes);
      int pos = 0;
      while (pos < parbytes.length) {
        pb.position(pos);
        byte[] onepart = new byte[16];
        pb.get(onepart, 0, onepart.length);
        ByteBuffer ob = ByteBuffer.wrap(onepart);
        // Masking with 0xFF keeps bytes such as 0x80 positive (128) instead of sign-extending them
        // to -128.
        Short bootflag = (short) (ob.get() & 0xFF);
        byte[] beginchs = new byte[3];
        ob.get(beginchs, 0, beginchs.length);
        long[] beginchss = parseChs(beginchs);

        Short systemid = (short) (ob.get() & 0xFF);

        byte[] endchs = new byte[3];
        ob.get(endchs, 0, endchs.length);
        long[] endchss = parseChs(endchs);

        // The starting sector and the sector count are 32-bit little-endian unsigned values, so
        // they are read into Long to avoid negative results.
        Long startsectorid = readUnsignedInt(ob);
        Long sectorlength = readUnsignedInt(ob);

        PartitionTableEntry part = new PartitionTableEntry
            (bootflag,
                beginchss, systemid, endchss, startsectorid, sectorlength,
                Long.valueOf(layer.getBufferSize()));

        entries.add(part);

        pos += 16;
      }
      // Each partition ends at (first sector + length) times the sector size; for example, start
      // 2048 and length 204800 with 512-byte sectors give 206848 * 512 = 105906176 bytes, and the
      // largest end found wins.
      long disksize = 0L;
      for (PartitionTableEntry e : entries) {
        long partitionsize = (e.getFirstSector().longValue() +
            e.getLengthInSectors().longValue()) *
            e.getSectorSize().longValue();
        disksize = Math.max(disksize, partitionsize);
      }

      long c = 0L;
      // Reads every record from 0 up to, but not including, the layer's maximum size, one read per
      // record, so the cost grows linearly with the backup.
      while (c < layer.getMaxSize()) {
        SectorBuffer sb = new SectorBuffer((int) layer.getBufferSize());
        layer.readRecord(c, sb);
        long blk = sb.getPointer();
        // For Linux hosts the stored pointer is scaled by the buffer size; for other hosts it is
        // used unchanged.
        if (host.isLinuxHost()) {
          blk *= layer.getBufferSize();
        }
        // Adds one buffer length so the size covers the whole record and not only its start.
        long th = blk + layer.getBufferSize();
        disksize = Math.max(disksize, th);
        c += 1L;
      }

      long result = disksize;
      return result;
    } finally {
      // The layer is released before the backup file it wraps is closed.
      if (layer != null) {
        layer.saveAndReset();
      }
      if (bfile != null) {
        bfile.close();
      }
    }
  }

  /**
   * Splits the three bytes into 24 bits, lowest bit of each byte first, and cuts them into groups
   * of 8, 6 and 10 bits.
   */
  protected static long[] parseChs(byte[] chsbytes) {
    long[] results = new long[3];

    boolean[] chsbits = bytesToBits(chsbytes);
    ArrayList<boolean[]> chsparts = new ArrayList<boolean[]>();
    chsparts.add(0, new boolean[8]);
    chsparts.add(1, new boolean[6]);
    chsparts.add(2, new boolean[10]);
    for (int i = 0; i < 24; i++) {
      if (i < 8) {
        chsparts.get(0)[i] = chsbits[i];
      } else if ((i >= 8) && (i < 14)) {
        chsparts.get(1)[(i - 8)] = chsbits[i];
      } else {
        chsparts.get(2)[(i - 14)] = chsbits[i];
      }
    }
    // The results are ordered as the 10-bit group, then the 8-bit group, then the 6-bit group.
    results[0] = bitsToLong(chsparts.get(2));
    results[1] = bitsToLong(chsparts.get(0));
    results[2] = bitsToLong(chsparts.get(1));
    return results;
  }

  /**
   * Bit i contributes 2^i, so {true, false, true} gives 5; an empty array gives 0.
   */
  protected static Long bitsToLong(boolean[] bits) {
    Long val = Long.valueOf(0L);
    for (int i = 0; i < bits.length; i++) {
      if (bits[i]) {
        val = (val | 1L << i);
      }
    }

    return val;
  }

  /**
   * Consumes four bytes, least significant first: 00 08 00 00 gives 2048, and FF FF FF FF gives
   * 4294967295 rather than -1.
   */
  protected static Long readUnsignedInt(ByteBuffer buffer) {
    int[] vals = new int[4];
    for (int i = 0; i < 4; i++) {
      vals[i] = (buffer.get() & 0xFF);
    }
    return Long.valueOf(((long) vals[3] << 24 | vals[2] << 16 | vals[1] << 8 |
        vals[0]) & 0xFFFFFFFFL);
  }

  /**
   * Bit j of byte i lands at index i*8+j, so the output is eight times as long as the input.
   */
  protected static boolean[] bytesToBits(byte[] bytes) {
    boolean[] bits = new boolean[bytes.length * 8];
    for (int i = 0; i < bytes.length; i++) {
      boolean[] _bits = byteToBits(Byte.valueOf(bytes[i]));
      int j = 0;
      while (j < _bits.length) {
        bits[i * 8 + j] = _bits[j];
        j++;
      }
    }
    return bits;
  }

  /**
   * Index i holds bit i, lowest first; for example, 0x81 sets only indices 0 and 7.
   */
  protected static boolean[] byteToBits(Byte b) {
    boolean[] bits = new boolean[8];
    int i = 0;
    while (i < 8) {
      bits[i] = ((b.byteValue() & 1 << i) != 0);
      i++;
    }
    return bits;
  }
}
