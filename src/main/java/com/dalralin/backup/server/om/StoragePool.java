package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

/**
 * A named pool of storage disks that volumes draw on.
 */
public class StoragePool extends BaseStoragePool {

	private static final long serialVersionUID = 1L;

	public StoragePool(UUID id) {
		super(id);
	}

	public StoragePool(String name) {
		super(name);
	}
}
