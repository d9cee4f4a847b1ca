package com.dalralin.backup.server.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.ServletRequests;

import org.junit.Test;

/**
 * The volume list's filter is read from the request. (The parameter names are
 * hidden and so all blank: one parameter answers every field; a storage pool
 * given by name is looked up in the database, which is not here.)
 */
public class VolumesFilterValidatorTest {

	private static VolumesFilter filter(String value) throws Exception {
		BackupRequest request = new BackupRequest(ServletRequests.withBlankNamedParameter(value), null, null);
		return new VolumesFilterValidator(null, request).getVolumesFilter();
	}

	@Test
	public void storagePoolGivenByIdIsFilteredOn() throws Exception {
		UUID pool = new UUID(1L, 2L);
		VolumesFilter filter = filter(pool.toString());
		assertEquals(pool, filter.getStoragePoolID());
		assertEquals(pool.toString(), filter.getVolumeName());
		assertTrue(filter.useCpModuleEnabled());
		assertFalse(filter.getCpModuleEnabled());
		assertEquals(0, filter.getOrderByCol());
	}

	@Test
	public void noParametersFilterNothing() throws Exception {
		VolumesFilter filter = filter(null);
		assertNull(filter.getStoragePoolID());
		assertNull(filter.getVolumeName());
		assertFalse(filter.useCpModuleEnabled());
	}
}
