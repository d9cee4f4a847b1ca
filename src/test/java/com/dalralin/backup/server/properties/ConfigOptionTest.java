package com.dalralin.backup.server.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.InvalidArgumentException;

import org.junit.Test;

/**
 * The typed values of ConfigOption, checked by the validator its type brings.
 */
public class ConfigOptionTest {

	private static ConfigOption option(int type, long min, long max) throws InvalidArgumentException {
		ConfigOption option = new ConfigOption("", "", "", "", min, max);
		option.setConfigOptionType(type);
		return option;
	}

	@Test
	public void numbersMustLieWithinMinAndMax() throws Exception {
		ConfigOption option = option(ConfigOption.NUMBER_TYPE, 1, 10);
		assertTrue(option.isValidValue("10"));
		assertFalse(option.isValidValue("11"));
		assertFalse(option.isValidValue("ten"));
		assertFalse(option.isValidValue(""));
		assertTrue(option(ConfigOption.OPTIONAL_NUMBER_TYPE, 1, 10).isValidValue(""));
		assertTrue(option(ConfigOption.DOUBLE_TYPE, 0, 1).isValidDisplayValue("0.05"));
	}

	@Test
	public void booleansAndLogLevelsTakeOnlyTheirWords() throws Exception {
		ConfigOption bool = option(ConfigOption.BOOLEAN_TYPE, 0, 0);
		assertTrue(bool.isBooleanType());
		assertTrue(bool.isValidValue(Boolean.toString(false)));
		assertFalse(bool.isValidValue("1"));
		ConfigOption level = option(ConfigOption.LOG_MSG_FILTER_LEVEL, 0, 0);
		assertTrue(level.isLoggerLevelType());
		assertTrue(level.isValidValue(org.apache.log4j.Level.WARN.toString()));
		assertFalse(level.isValidValue("loud"));
	}

	@Test
	public void predefinedNumbersOfferTheirValues() throws Exception {
		ConfigOption option = option(ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE, 0, 0);
		assertTrue(option.isPredefinedNumberType());
		assertEquals("25", option.getPossibleDisplayValues()[1]);
		assertTrue(option.isValidDisplayValue("25"));
		assertFalse(option.isValidDisplayValue("30"));
		option.setDisplayValue("50");
		assertEquals("50", option.getValue());
	}

	@Test
	public void anUnknownTypeIsRefused() throws Exception {
		ConfigOption option = new ConfigOption("");
		assertNull(option.getPossibleDisplayValues());
		try {
			option.setConfigOptionType(ConfigOption.MULTIPLE_IP_ADDRESS_TYPE + 1);
			fail();
		} catch (InvalidArgumentException expected) {
		}
	}
}
