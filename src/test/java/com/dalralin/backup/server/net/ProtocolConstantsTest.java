package com.dalralin.backup.server.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CryptoKey;

import org.junit.Test;

public class ProtocolConstantsTest {

	@Test
	public void flagsAreOnlyOffAndOn() throws Exception {
		ProtocolConstants.checkFlag(ProtocolConstants.modeOff);
		ProtocolConstants.checkFlag(ProtocolConstants.modeOn);
		for (int bad : new int[] { -1, 2 }) {
			assertFalse(ProtocolConstants.isValidFlag(bad));
			try {
				ProtocolConstants.checkFlag(bad);
				fail("flag " + bad);
			} catch (InvalidArgumentException expected) {
			}
		}
	}

	@Test
	public void levelsRunFromOneToNine() throws Exception {
		ProtocolConstants.checkLevel(1);
		ProtocolConstants.checkLevel(9);
		for (int bad : new int[] { 0, 10 }) {
			assertFalse(ProtocolConstants.isValidLevel(bad));
			try {
				ProtocolConstants.checkLevel(bad);
				fail("level " + bad);
			} catch (InvalidArgumentException expected) {
			}
		}
	}

	@Test
	public void anOnFlagNeedsAKeyWithThatFlag() throws Exception {
		ProtocolConstants.checkFlagAgainst(ProtocolConstants.modeOff, null);
		CryptoKey key = new CryptoKey(CryptoKey.AES, 64);
		ProtocolConstants.checkFlagAgainst(ProtocolConstants.modeOn, key);
		try {
			ProtocolConstants.checkFlagAgainst(ProtocolConstants.modeOn, null);
			fail("on without a key");
		} catch (InvalidArgumentException expected) {
		}
		try {
			ProtocolConstants.checkFlagAgainst(2, key);
			fail("flag 2");
		} catch (InvalidArgumentException expected) {
		}
	}
}
