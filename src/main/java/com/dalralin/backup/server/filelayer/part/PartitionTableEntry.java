package com.dalralin.backup.server.filelayer.part;

/**
 * One entry of a disk's partition table.
 */
public class PartitionTableEntry {

	private final Short bootFlag;
	private final long[] beginChs;
	private final Short systemId;
	private final long[] endChs;
	private final Long firstSector;
	private final Long lengthInSectors;
	private final Long sectorSize;

	/**
	 * @param bootFlag the boot flag byte
	 * @param beginChs cylinder, head and sector of the first sector
	 * @param systemId the partition type byte
	 * @param endChs cylinder, head and sector of the last sector
	 * @param firstSector the first sector's number
	 * @param lengthInSectors the number of sectors
	 * @param sectorSize the bytes of a sector
	 */
	public PartitionTableEntry(Short bootFlag, long[] beginChs, Short systemId,
			long[] endChs, Long firstSector, Long lengthInSectors,
			Long sectorSize) {
		this.bootFlag = bootFlag;
		this.beginChs = beginChs;
		this.systemId = systemId;
		this.endChs = endChs;
		this.firstSector = firstSector;
		this.lengthInSectors = lengthInSectors;
		this.sectorSize = sectorSize;
	}

	public Long getFirstSector() {
		return firstSector;
	}

	public Long getLengthInSectors() {
		return lengthInSectors;
	}

	public Long getSectorSize() {
		return sectorSize;
	}
}
