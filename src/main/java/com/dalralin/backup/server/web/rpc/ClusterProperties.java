/*
 * Keeps one process-wide set of properties backed by a file whose path is a system property value
 * joined to CLUSTER_PROPERTIES_FILE_NAME. getInstance builds it lazily, and the constructor loads
 * the file, first creating it empty if it is absent. Each setProperty or removeProperty call
 * rewrites the whole file straight away. getNodeID returns a stored node UUID, or generates and
 * saves one, so later calls return the same ID. Every instance method declared here synchronizes
 * on the single instance.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.uuid.UUIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClusterProperties extends Properties {
	private static Logger logger;
	private static final long serialVersionUID = 1L;
	public static final String RPC_CONTROL_SERVER_IP_PROPERTY_NAME;
	public static final String CLUSTER_NODE_UUID_PROPERTY_NAME;
	public static final String CLUSTER_PROPERTIES_FILE_NAME;
	private static ClusterProperties singleton;
	/**
	 * Field initializers run before the constructor body, so the file is known when load() runs;
	 * it relies on the static block having filled CLUSTER_PROPERTIES_FILE_NAME and decodedStrings.
	 */
	private File propertiesFile = new File(getClusterPropertiesLocation());
	private static final String[] decodedStrings;

	static {
		// The constants and the decodedStrings table are filled here, before any instance can
		// exist, because propertiesFile's initializer and load() read them.
		RPC_CONTROL_SERVER_IP_PROPERTY_NAME = decodeString("");
		CLUSTER_NODE_UUID_PROPERTY_NAME = decodeString("");
		CLUSTER_PROPERTIES_FILE_NAME = decodeString("");
		String[] strings = new String[6];
		strings[0] = decodeString("");
		strings[1] = decodeString("");
		strings[2] = decodeString("");
		strings[3] = decodeString("");
		strings[4] = decodeString("");
		strings[5] = decodeString("");
		decodedStrings = strings;
		logger = Logger.getLogger(ClusterProperties.class.getName());
	}
	
	/**
	 * Locking on the class stops two threads that arrive together from each building and loading
	 * an instance.
	 */
	public static synchronized ClusterProperties getInstance() {
		if (singleton == null) {
			singleton = new ClusterProperties();
		}
		return singleton;
	}
	private ClusterProperties() {
		super();
		load();
	}
	public synchronized void load() {
		try {
			// createNewFile makes an empty file only when none exists, so the first run reads
			// nothing instead of failing to open the stream.
			propertiesFile.createNewFile();
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[4] + propertiesFile.getAbsolutePath());
			}
			load(new FileInputStream(propertiesFile));
		} catch (IOException e) {
			// I/O failures are only logged, leaving the properties with whatever was read before
			// the error.
			logger.error(decodedStrings[5], e);
		}
	}
	public synchronized void store() {
		try {
			propertiesFile.createNewFile();
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[1] + propertiesFile.getAbsolutePath());
			}
			// The whole property set is written again, with decodedStrings[2] as the header
			// comment, so three setProperty calls mean three full file writes.
			store(new FileOutputStream(propertiesFile), decodedStrings[2]);
		} catch (IOException e) {
			logger.error(decodedStrings[3], e);
		}		
	}
	
	@Override
	public synchronized Object setProperty(String key, String value){
		// Returns the key's previous value, or null if it had none, and persists at once.
		Object rtn = super.setProperty(key,value);
		store();
		return rtn;
	}
	
	public synchronized Object removeProperty(String key){
		// Uses Hashtable.remove, so a missing key returns null but still triggers a write.
		Object rtn = super.remove(key);
		store();
		return rtn;
	}
	
	public synchronized UUID getNodeID(){
		String str = getProperty(CLUSTER_NODE_UUID_PROPERTY_NAME,null);
		UUID u = null;
		try{
			if(str!=null)
				u = new UUID(str);
		}catch(UUIDFormatException e){}
		// u is still null either when no ID is stored or when the stored text fails to parse; in
		// the second case the new ID overwrites the bad value.
		if(u == null){
			UUIDGenerator uuidGenerator = new UUIDGenerator();
			u = uuidGenerator.generate();
			setProperty(CLUSTER_NODE_UUID_PROPERTY_NAME,u.toString());
		}
		
		return u;
	}
	
	public static String getClusterPropertiesLocation(){
		// The two parts are joined with no separator, and an unset system property yields the text
		// "null" in front of the file name.
		return System.getProperty(decodedStrings[0]) + "" + CLUSTER_PROPERTIES_FILE_NAME;
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		int pos = 0;
		if (chars.length > 0) do {
			int key;
			switch (pos % 5) {
				case 0:
					key = 127;
					break;
				case 1:
					key = 121;
					break;
				case 2:
					key = 49;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 67;
					break;
			}
			// XOR with the same key undoes itself, so running the key cycle twice returns the
			// input.
			chars[pos] = (char) (chars[pos] ^ key);
			pos++;
		} while (pos < chars.length);
		return new String(chars).intern();
	}
}
