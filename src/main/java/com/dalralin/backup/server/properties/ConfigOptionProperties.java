package com.dalralin.backup.server.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Singleton which acts like properties but different from configuration, this is used to
 * load and store values set from the Config section.
 */
public class ConfigOptionProperties extends Properties {

	private static Logger logger = Logger.getLogger(ConfigOptionProperties.class.getName());

	private static final long serialVersionUID = 1L;
	
	/** The file name storing the config options */
	public static final String CONFIG_OPTION_PROPERTIES_FILE_NAME = "".intern();
	
	/** The singleton instance of the properties file. */
	private static ConfigOptionProperties singleton;
	
	/** The File representing the config options properties */
	private File propertiesFile;

	private static final String strings[] = {
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern(),
	};
	
	public static  synchronized ConfigOptionProperties getInstance(){
		if( singleton == null ){
			singleton = new ConfigOptionProperties();
		}
		return singleton;
	}
	
	private ConfigOptionProperties(){
		super();
		propertiesFile = new File( getConfigOptionPropertiesLocation() );
		load();
	}
	
	/**
	 * Loads this properties file using a file created at the ConfigOptionProperty field.
	 */
	public synchronized void load() {
		FileInputStream in = null;
		try {
			propertiesFile.createNewFile();
			if( logger.isDebugEnabled() ){
				logger.debug(strings[2]+propertiesFile.getAbsolutePath());
			}
			in = new FileInputStream( propertiesFile );
			load( in );
		} catch (IOException e) {
			logger.error(strings[0], e);
		} finally {
			if( in != null ){
				try {
					in.close();
				} catch (IOException e) {
					logger.error(strings[1], e);
				}
			}
		}
	}

	public synchronized void store() {
		FileOutputStream out = null;
		try {
			propertiesFile.createNewFile();
			if( logger.isDebugEnabled() ){
				logger.debug(strings[5]+propertiesFile.getAbsolutePath());
			}
			out = new FileOutputStream( propertiesFile );
			store( out, strings[6]);
		} catch (IOException e) {
			logger.error(strings[4], e);
		} finally {
			if( out != null ){
				try {
					out.close();
				} catch (IOException e) {
					logger.error(strings[1], e);
				}
			}
		}
	}
	
	@Override
	public synchronized Object setProperty(String name, String value){
		//Note that we DO allow for empty values here.
		if( value == null ){
			value="";
		}
		Object oldValue = super.setProperty(name,value);
		this.store();
		return oldValue;
	}
	
	public synchronized Object removeProperty(String name){
		Object oldValue = super.remove(name);
		this.store();
		return oldValue;
	}
	
	public synchronized void removeAll(){
		super.clear();
		this.store();
	}
	
	public static String getConfigOptionPropertiesLocation(){
		return System.getProperty(strings[3])+""+CONFIG_OPTION_PROPERTIES_FILE_NAME;
	}

	/**
	 * Overrides the standard getProperty but considers blank String values as the same as null e.g. no value.
	 * When calling this normally blank, or whitespace-only strings are ignored and defaultValue is returned, regardless of the key.
	 */
	@Override
	public String getProperty(String key, String defaultValue){
		
		String fromSuper = super.getProperty(key, defaultValue);
		
		if( fromSuper == null || fromSuper.trim().length() == 0 ){
			return defaultValue;
		} else {
			return fromSuper;
		}
	}
	
	/**
	 * Overrides the standard getProperty but considers blank String values as the same as null e.g. no value.
	 * When calling this normally blank, or whitespace-only strings are ignored and null is returned, regardless of the key.
	 */
	@Override
	public String getProperty(String key){
		
		String fromSuper = super.getProperty(key);
		
		if( fromSuper == null || fromSuper.trim().length() == 0 ){
			return null;
		} else {
			return fromSuper;
		}
	}
	
	
}
