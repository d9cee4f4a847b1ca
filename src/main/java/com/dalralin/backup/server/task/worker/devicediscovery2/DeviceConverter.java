/*
 * Converts device descriptions from two sources into Device2 objects: BaseDevice records for disks
 * and partitions, and GetPartitionsListData entries. Both paths use the device path as the content
 * unique ID and also fill in the parent ID, size, device type and content type. For a BaseDevice
 * with type code 1, the device type comes from its parent disk, which is found by loading the
 * disks of the partition's host through the peer client. A static block fills the shared string
 * table and compiles the mount-point pattern when the class loads.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceConverter {
  protected static Pattern mountPointPattern;
  
  /**
   * Throws ServerException when a partition's parent disk cannot be loaded or found. The
   * description must be non-null, because parseContentType calls equals on it.
   */
  public static Device2 toDevice2(BaseDevice device) throws ServerException {
    Device2 rval = new Device2();
    rval.setDevicePath(device.getDevicePath());
    rval.setContentUniqueID(device.getDevicePath());
    rval.setSizeInBytes(device.getSize());
    rval.setDeviceType(resolveDeviceType(device));
    if (device.isPartition())
      rval.setParentUniqueID(((Partition)device).getParentDevicePath()); 
    rval.setContentType(parseContentType(device.getDescription()));
    return rval;
  }
  
  /**
   * Mount points depend on the host type: 0 gives a Unix mount list, 1 gives a Windows mount list
   * plus a drive letter, and any other code leaves both unset.
   */
  public static Device2 fromPartitionsListData(GetPartitionsListData partition) {
    Device2 rval = new Device2();
    rval.setDevicePath(partition.getDevicePath());
    rval.setContentUniqueID(partition.getDevicePath());
    rval.setParentUniqueID(partition.getParentDiskPath());
    rval.setLinuxMajor(partition.getMajor());
    rval.setLinuxMinor(partition.getMinor());
    rval.setSizeInBytes(partition.getSizeInBlocks());
    if (partition.getHostType() == 0) {
      List<String> list = new ArrayList<String>();
      list.add(partition.getMountPoint());
      rval.setUnixFSMountPoints(list);
    } else if (partition.getHostType() == 1) {
      List<WindowsMountPointData> list = new ArrayList<WindowsMountPointData>();
      list.add(new WindowsMountPointData(null, partition.getMountPoint()));
      rval.setWindowsFSMountPoints(list);
      // The drive letter is set only when the whole mount point matches the pattern, and it is the
      // first character of capture group 1.
      Matcher matcher = mountPointPattern.matcher(partition.getMountPoint());
      if (matcher.matches())
        rval.setWindowsDriveLetter(matcher.group(1).charAt(0)); 
    } 
    // A whole disk always gets MBR content and a type from deviceTypeFromCode. A partition takes
    // its device type from the parent type code and its content type from its own type code.
    if (partition.isEntireDisk()) {
      rval.setDeviceType(deviceTypeFromCode(partition.getType()));
      rval.setContentType(ContentType.CONTENT_TYPE_MBR);
    } else {
      rval.setDeviceType(parentTypeToDeviceType(Integer.valueOf(partition.getParentType())));
      rval.setContentType(contentTypeFromCode(partition.getType()));
    } 
    return rval;
  }
  
  static {
    // Runs once when the class loads. Entries 0 to 2 are matched against descriptions and entries
    // 3 to 5 serve as error messages.
    strings = new String[] { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };
    mountPointPattern = Pattern.compile(fromXorChars(toXorChars("")));
  }
  
  /**
   * Returns disks keyed by device path, and a repeated path keeps the last record read.
   * OMException is wrapped together with its cause, while OMNotFoundException becomes a
   * ServerException without it.
   */
  protected static Map getDiskMapByHost(Host host) throws ServerException {
    Records records;
    Map allDisksMap = new HashMap();
    try {
      // 2147483647 is Integer.MAX_VALUE, so the range starting at 0 sets no practical upper bound
      // on the records returned.
      records = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, 2147483647);
      Map<String, Disk> diskMap = new HashMap<String, Disk>();
      Iterator iterator = records.iterator();
      while (iterator.hasNext()) {
        Disk disk = (Disk)iterator.next();
        diskMap.put(disk.getDevicePath(), disk); 
      }
      return diskMap;
    } catch (OMException e) {
      throw new ServerException(strings[4], e);
    } catch (OMNotFoundException e) {
      throw new ServerException(strings[3]);
    } 
  }
  
  /**
   * Disks map straight to DEVICE_TYPE_DISK. Type code 1 is treated as a partition and costs a full
   * disk fetch for its host on every call. Anything else is UNKNOWN.
   */
  public static DeviceType resolveDeviceType(BaseDevice basedevice) throws ServerException {
    if (basedevice.isDisk())
      return DeviceType.DEVICE_TYPE_DISK; 
    if (basedevice.getDeviceType() == 1) {
      Partition partition = (Partition)basedevice;
      Map disksMap = getDiskMapByHost(partition.getHost());
      Disk parentDisk = (Disk)disksMap.get(partition.getParentDevicePath());
      // A parent path absent from the host's disks raises an error rather than returning UNKNOWN.
      if (parentDisk == null)
        throw new ServerException(strings[5]); 
      return parentTypeToDeviceType(Integer.valueOf(parentDisk.getDeviceType()));
    } 
    return DeviceType.DEVICE_TYPE_UNKNOWN;
  }
  
  /**
   * Only 2 means a simple partition, and every other code, such as 5, yields a dynamic volume. A
   * null argument throws NullPointerException on unboxing.
   */
  public static DeviceType parentTypeToDeviceType(Integer parentType) {
    if (parentType.intValue() == 2)
      return DeviceType.DEVICE_TYPE_SIMPLE_PARTITION; 
    return DeviceType.DEVICE_TYPE_DYNAMIC_VOLUME;
  }
  
  /**
   * Each comparison is exact and case-sensitive, and a description matching none of the three
   * entries stays UNKNOWN.
   */
  public static ContentType parseContentType(String s) {
    ContentType con = ContentType.CONTENT_TYPE_UNKNOWN;
    if (s.equals(strings[2]))
      con = ContentType.CONTENT_TYPE_MBR; 
    if (s.equals(strings[0]))
      con = ContentType.CONTENT_TYPE_EXT2; 
    if (s.equals(strings[1]))
      con = ContentType.CONTENT_TYPE_NTFS; 
    return con;
  }
  
  /**
   * Code 2 is a plain disk, and 3, 4 and 6 are MD, LVM and LDM. Any other code, such as 5, gives
   * UNKNOWN.
   */
  public static DeviceType deviceTypeFromCode(int code) {
    switch (code) {
      case 2:
        return DeviceType.DEVICE_TYPE_DISK;
      case 3:
        return DeviceType.DEVICE_TYPE_DISK_MD;
      case 4:
        return DeviceType.DEVICE_TYPE_DISK_LVM;
      case 6:
        return DeviceType.DEVICE_TYPE_DISK_LDM;
    } 
    return DeviceType.DEVICE_TYPE_UNKNOWN;
  }
  
  /**
   * Unlisted codes such as 3 fall through to UNKNOWN.
   */
  public static ContentType contentTypeFromCode(int code) {
    switch (code) {
      case 0:
        return ContentType.CONTENT_TYPE_RAW;
      case 1:
        return ContentType.CONTENT_TYPE_EXT2;
      case 2:
        return ContentType.CONTENT_TYPE_BOOT;
      case 4:
        return ContentType.CONTENT_TYPE_NTFS;
      case 5:
        return ContentType.CONTENT_TYPE_SWAP;
      case 6:
        return ContentType.CONTENT_TYPE_REISER;
    } 
    return ContentType.CONTENT_TYPE_UNKNOWN;
  }
  
  private static final String[] strings;
  
  // First decoding step for the obfuscated string constants: single-character strings get their character flipped.
  private static char[] toXorChars(String paramString) {
    char[] c = paramString.toCharArray();
    // Only one-character input gets this extra XOR with 0x60. Longer input passes through
    // unchanged.
    if (c.length == 1)
      c[0] = (char) (c[0] ^ 0x60); 
    return c;
  }
  
  // Second decoding step: XOR with a repeating five-value key.
  private static String fromXorChars(char[] c) {
    // The array is changed in place, and the key repeats every five characters, so index 5 uses
    // the same key as index 0.
    for (int i = 0; i < c.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 127;
          break;
        case 1:
          key = 101;
          break;
        case 2:
          key = 115;
          break;
        case 3:
          key = 48;
          break;
        default:
          key = 96;
          break;
      }
      c[i] = (char) (c[i] ^ key); 
    }
    return (new String(c)).intern();
  }
}
