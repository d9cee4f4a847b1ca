package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The flag bits of the records, through the permission and user classes that keep them.
 */
public class UtilTest {

	@Test
	public void hostPermissionsAreBitsOfOneField() {
		UserHostPermissions perm = new UserHostPermissions(null, null, BaseUserHostPermissions.NO_PERMISSIONS);
		assertFalse(perm.hasPermissions());
		perm.setRestore(true);
		perm.setBackup(true);
		assertTrue(perm.getRestore() && perm.getBackup());
		assertFalse(perm.getFullControl());
		perm.setRestore(false);
		assertEquals(BaseUserHostPermissions.BACKUP, perm.getPermissions());
		perm.setFullControl(true);
		assertTrue(perm.getFullControl() && perm.getRestore());
	}

	@Test
	public void aMaskIsSetOnlyWhenAllItsBitsAre() {
		// 0b0110 holds 0b0010 but not all of 0b1010
		assertTrue(Util.getBits(6, 2));
		assertFalse(Util.getBits(6, 10));
		assertEquals(6 | 8, Util.setBits(6, true, 8));
		assertEquals(4, Util.setBits(6, false, 10));
	}

	@Test
	public void userSettingsAreTheBitsTheUsersFilterSearches() {
		User user = new User("", "", "", 0);
		user.setIsSuperUser(true);
		user.setCanAddHost(true);
		// superUser and canAddHost are the bits 2 and 32 of UsersFilter
		assertEquals(2 | 32, user.getFlags());
		user.setIsSuperUser(false);
		assertEquals(32, user.getFlags());
	}
}
