package com.dalralin.backup.server.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.NetworkConfig;
import com.dalralin.backup.server.web.WebDefaultConfig;
import com.dalralin.backup.server.web.WebServerManager;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

/**
 * Applying a category's settings, as PropertyConfigurator.applyProperties does. A valid value is
 * stored in the ConfigOptionProperties file, whose location is a hidden property name, so only a
 * refused value runs here.
 */
public class PropertyConfigTest {

	@Test
	public void aRefusedValueIsReportedAndTheOptionKeepsItsValue() throws Exception {
		NetworkConfig config = new NetworkConfig();
		ConfigOption option = new ConfigOption("port", "80", "", config.getCategory(), 1, 65535);
		option.setConfigOptionType(ConfigOption.NUMBER_TYPE);
		config.configOptions.put(option.getName(), option);
		Properties properties = new Properties();
		properties.setProperty("port", "70000");
		Hashtable results = new Hashtable();
		config.applyProperties(properties, results);
		assertTrue(results.containsKey("port"));
		assertEquals("80", option.getValue());
	}

	@Test
	public void webSettingsApplyToAServerWithoutAPlainHttpListener() throws Exception {
		// plain HTTP is off (its setting is unset), so the running server has no HTTP listener
		WebServerManager.instance = new WebServerManager();
		try {
			Hashtable results = new Hashtable();
			new WebDefaultConfig().applyProperties(new Properties(), results);
			assertTrue(results.toString(), results.isEmpty());
		} finally {
			WebServerManager.instance = null;
		}
	}
}
