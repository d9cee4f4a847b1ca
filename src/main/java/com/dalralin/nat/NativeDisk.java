package com.dalralin.nat;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A disk volume: the file store holding a path, with its device, size and
 * kind.
 */
public class NativeDisk {

	/** A volume of a kind not told apart. */
	public static final int TYPE_UNKNOWN = 0;
	/** A volume on a local block device. */
	public static final int TYPE_FIXED = 1;
	/** A volume reached over the network. */
	public static final int TYPE_NETWORK = 2;

	/** The mount table on Linux. */
	private static final String MOUNTS = "/proc/mounts";
	/** Where Linux names block devices. */
	private static final String DEVICE_PREFIX = "/dev/";
	/** File system types of network volumes. */
	private static final String[] NETWORK_TYPES = { "nfs", "nfs4", "cifs",
			"smbfs", "smb3", "sshfs", "fuse.sshfs" };

	private final String path;
	private final String device;
	private final long capacityBytes;
	private final long freeBytes;
	private final int type;

	private NativeDisk(String path, FileStore store) throws IOException {
		this.path = path;
		this.device = store.name();
		this.capacityBytes = store.getTotalSpace();
		this.freeBytes = store.getUsableSpace();
		this.type = typeOf(store);
	}

	private static int typeOf(FileStore store) {
		for (String network : NETWORK_TYPES) {
			if (network.equals(store.type())) {
				return TYPE_NETWORK;
			}
		}
		return store.name().startsWith(DEVICE_PREFIX) ? TYPE_FIXED
				: TYPE_UNKNOWN;
	}

	/**
	 * The mount points of the system: those of the mount table where there is
	 * one, else the file system roots.
	 */
	public static String[] listRoots() throws NativeException {
		Set<String> roots = new LinkedHashSet<String>();
		Path mounts = Paths.get(MOUNTS);
		if (Files.isReadable(mounts)) {
			try {
				for (String line : Files.readAllLines(mounts)) {
					String[] fields = line.split(" ");
					if (fields.length > 1) {
						roots.add(fields[1].replace("\\040", " "));
					}
				}
			} catch (IOException e) {
				throw new NativeException(MOUNTS, e);
			}
		} else {
			for (File root : File.listRoots()) {
				roots.add(root.getPath());
			}
		}
		return roots.toArray(new String[roots.size()]);
	}

	/**
	 * The volume holding the given path.
	 * 
	 * @throws VolumeNotFoundException if the path does not exist
	 */
	public static NativeDisk getVolume(String path) throws NativeException,
			VolumeNotFoundException {
		try {
			return new NativeDisk(path, Files.getFileStore(Paths.get(path)));
		} catch (NoSuchFileException e) {
			throw new VolumeNotFoundException(path, e);
		} catch (IOException e) {
			throw new NativeException(path, e);
		}
	}

	/** True for a volume on a local block device that has room. */
	public boolean isValid() {
		return type == TYPE_FIXED && capacityBytes > 0;
	}

	public String getPath() {
		return path;
	}

	public String getDevice() {
		return device;
	}

	public long getCapacityBytes() {
		return capacityBytes;
	}

	public long getFreeBytes() {
		return freeBytes;
	}

	public long getUsageBytes() {
		return capacityBytes - freeBytes;
	}

	public int getType() {
		return type;
	}
}
