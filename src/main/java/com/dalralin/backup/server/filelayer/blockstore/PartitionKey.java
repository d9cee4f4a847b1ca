/*
 * Identifies a partition by host id, set id and device path, as a value key for hash-based
 * lookups. It can be built from raw fields, from another key or from the host, set and partition
 * objects. set() and copyFrom() change it in place, so a key must not be changed while it sits in
 * a hash map or set. equals and hashCode both use all three fields.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PartitionKey {
	protected UUID hostId;
	protected long setId;
	protected String devicePath;

	public PartitionKey(UUID hostId, long setId, String devicePath) {
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;
	}

	public PartitionKey(PartitionKey b) {
		this(b.hostId, b.setId, b.devicePath);
	}

	public PartitionKey(Host host, Set set, Partition partition) {
		this(host.getHostID(), set.getSetID(), partition.getDevicePath());
	}

	/**
	 * Mutates in place; a key changed while stored in a hash-based collection will no longer be
	 * found under its new or old hash.
	 */
	public void set(UUID hostId, long setId, String devicePath) {
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;
	}

	public void copyFrom(PartitionKey b) {
		this.set(b.hostId, b.setId, b.devicePath);
	}

	public String getDevicePath() {
		return devicePath;
	}

	public UUID getHostId() {
		return hostId;
	}

	public long getSetId() {
		return setId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// Accepts a PartitionKey or any subclass, and EqualsBuilder treats two null host ids or
		// paths as equal.
		if (PartitionKey.class.isAssignableFrom(obj.getClass())) {
			PartitionKey b = (PartitionKey) obj;
			return new EqualsBuilder().append(hostId, b.hostId)
					.append(setId, b.setId).append(devicePath, b.devicePath)
					.isEquals();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		HashCodeBuilder b = new HashCodeBuilder();
		// hostId must be non-null here because its hashCode() is called directly; a null
		// devicePath is allowed.
		b.append(hostId.hashCode());
		b.append(setId);
		b.append(devicePath);
		return b.toHashCode();
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		// Output is a prefix entry from the table, then host id, set id and device path, separated
		// by the same table entry.
		b.append(strings[1]);
		b.append(hostId);
		b.append(strings[0]);
		b.append(setId);
		b.append(strings[0]);
		b.append(devicePath);
		b.append("");
		return b.toString();
	}

	private static final int[] KEY = { 31, 121, 76, 55, 98 };

	private static final String[] strings;
	static {
		String[] s = new String[2];
		s[0] = decode("");
		s[1] = decode("");
		strings = s;
	}

	// Reverses the XOR obfuscation of the string table.
	private static String decode(String text) {
		char[] a = text.toCharArray();
		int j = 0;
		while (j < a.length) {
			a[j] ^= KEY[j % 5];
			j++;
		}
		return new String(a).intern();
	}
}
