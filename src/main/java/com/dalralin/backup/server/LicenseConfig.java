/*
 * Defines one configuration option in the property-config framework, with its name, category and
 * initial text set by the static initializer. initProperties registers the option, applyProperties
 * updates it from a properties set, and getConfiguredValue reads it from the JVM system
 * properties.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

public class LicenseConfig
	extends PropertyConfig
{
	public static final String category;
	public static final String propertyName;
	private static final String strings;
	
	@Override
	public void initProperties()
	{
		// Only the fourth argument differs between the appliance edition and other editions.
		if(BUServer.isApplianceEdition())
		initConfigOption(propertyName, strings, "", 16, 0L, 0L);
		else
		initConfigOption(propertyName, strings, "", 11, 0L, 0L);
	}

	@Override
	public void applyProperties(Properties props, Hashtable errors)
	{
		// getProperty yields null when the key is absent, and that null is passed on unchanged;
		// any errors are collected in the given table.
		updateConfigOption(propertyName, props.getProperty(propertyName), errors);
	}
	
	@Override
	public String getCategory()
	{
		return category;
	}
	
	/**
	 * Reads the JVM system property, not this config object, and returns null when it is unset.
	 */
	public static String getConfiguredValue()
	{
		return System.getProperty(propertyName);
	}
	
	// Reverses the XOR masking of the stored text.
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		if(chars.length == 0) return "";
		int index = 0;
		do
		{
			int mask;
			switch(index % 5)
			{
			case 0:
				mask = 42;
				break;
			case 1:
				mask = 80;
				break;
			case 2:
				mask = 105;
				break;
			case 3:
				mask = 89;
				break;
			default:
				mask = 33;
				break;
			}
			chars[index] = (char)(chars[index] ^ mask);
			index++;
		}
		while(index < chars.length);
		return new String(chars).intern();
	}
	
	/**
	 * Runs at class load, so the option name is set before initProperties or applyProperties can
	 * use it.
	 */
	static
	{
	strings = decode("");
	category = decode("");
	propertyName = decode("");
	}
}
