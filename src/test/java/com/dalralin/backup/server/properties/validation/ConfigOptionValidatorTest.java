package com.dalralin.backup.server.properties.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.properties.ConfigOption;

import org.junit.Test;

/**
 * The validators of the option types that have their own rules.
 */
public class ConfigOptionValidatorTest {

	@Test
	public void eachTypeGetsItsValidator() throws Exception {
		assertTrue(ConfigOptionValidator.getValidator(ConfigOption.SYSLOG_FACILITY_TYPE) instanceof SyslogFacilityConfigOptionValidator);
		assertTrue(ConfigOptionValidator.getValidator(ConfigOption.CERTIFICATE_TYPE) instanceof X509CertificateConfigOptionValidator);
		assertEquals(ConfigOption.HOST_NAME_TYPE, ConfigOptionValidator.getValidator(ConfigOption.HOST_NAME_TYPE).getConfigOptionType());
	}

	@Test
	public void predefinedValuesMustBeOneOfTheList() {
		ConfigOptionValidator validator = new DefaultResultsPerPageConfigOptionValidator();
		for (int value : DefaultResultsPerPageConfigOptionValidator.VALID_RESULTS_PER_PAGE_VALUES) {
			assertTrue(validator.isValidValue(Integer.toString(value), 0, 0));
		}
		assertFalse(validator.isValidValue("7", 0, 1000));
		assertFalse(validator.isValidValue(null, 0, 0));
		// the facility names are hidden (blank), so only the blank name is one of them
		assertTrue(new SyslogFacilityConfigOptionValidator().isValidValue("", 0, 0));
	}

	@Test
	public void multiLineTextsKeepToTheirLength() {
		ConfigOptionValidator validator = new MultiLineConfigOptionValidator();
		assertTrue(validator.isValidValue("a\nb", 0, 3));
		assertFalse(validator.isValidValue("a\nbc", 0, 3));
		assertFalse(validator.isValidValue(null, 0, 3));
	}

	@Test
	public void aCertificateMustParse() {
		ConfigOptionValidator validator = new X509CertificateConfigOptionValidator();
		assertFalse(validator.isValidValue("not a certificate", 0, Long.MAX_VALUE));
		assertNotNull(validator.getErrorMessage());
		assertFalse(validator.isValidValue(null, 0, Long.MAX_VALUE));
		assertNull(validator.getErrorMessage());
	}
}
