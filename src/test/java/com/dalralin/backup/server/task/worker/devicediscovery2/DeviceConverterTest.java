package com.dalralin.backup.server.task.worker.devicediscovery2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.task.worker.GetPartitionsListData;

import java.util.Arrays;

import org.junit.Test;

/**
 * A device the agent lists (as GetPartitionsListWorker makes it) turned into a discovered device: a whole
 * disk keeps its own type and holds a partition table; a partition's type follows its parent disk and its
 * content its file system code; mount points follow the host type.
 */
public class DeviceConverterTest {

	@Test
	public void wholeDiskKeepsItsTypeAndHoldsAPartitionTable() {
		Device2 disk = DeviceConverter.fromPartitionsListData(new GetPartitionsListData("/dev/md0", "/", null, true, false, true, 4096L, 3, 9, 0, 0));
		assertEquals(DeviceType.DEVICE_TYPE_DISK_MD, disk.getDeviceType());
		assertEquals(ContentType.CONTENT_TYPE_MBR, disk.getContentType());
		assertEquals("/dev/md0", disk.getContentUniqueID());
		assertEquals(9L, disk.getLinuxMajor());
		assertEquals(Arrays.asList("/"), disk.getUnixFSMountPoints());
		assertNull(disk.getWindowsFSMountPoints());

		disk = DeviceConverter.fromPartitionsListData(new GetPartitionsListData("/dev/sdb", "", "/dev/sdb", false, false, true, 0L, 5, 8, 16, 0));
		assertEquals(DeviceType.DEVICE_TYPE_UNKNOWN, disk.getDeviceType());
	}

	@Test
	public void partitionTypeFollowsItsParentDiskAndContentItsFileSystemCode() {
		GetPartitionsListData data = new GetPartitionsListData("\\\\?\\Volume1", "D:\\data", "\\\\.\\PhysicalDrive0", true, false, true, 4096L, 4, 0, 0, 1);
		data.setParentType(Integer.valueOf(2));
		Device2 partition = DeviceConverter.fromPartitionsListData(data);
		assertEquals(DeviceType.DEVICE_TYPE_SIMPLE_PARTITION, partition.getDeviceType());
		assertEquals(ContentType.CONTENT_TYPE_NTFS, partition.getContentType());
		assertEquals("\\\\.\\PhysicalDrive0", partition.getParentUniqueID());
		assertEquals("D:\\data", ((WindowsMountPointData) partition.getWindowsFSMountPoints().get(0)).getMountPointDir());
		assertNull(partition.getUnixFSMountPoints());
		assertTrue(partition.isMounted());

		data = new GetPartitionsListData("/dev/dm-1", "/home", "/dev/sda", true, false, true, 4096L, 3, 253, 1, 0);
		data.setParentType(Integer.valueOf(4));
		partition = DeviceConverter.fromPartitionsListData(data);
		assertEquals(DeviceType.DEVICE_TYPE_DYNAMIC_VOLUME, partition.getDeviceType());
		assertEquals(ContentType.CONTENT_TYPE_UNKNOWN, partition.getContentType());
	}
}
