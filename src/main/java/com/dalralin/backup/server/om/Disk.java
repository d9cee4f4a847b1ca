/*
 * Models a disk device on a backup host, built entirely through the BaseDisk constructors, with an
 * inherited deviceType code that drives the type tests, the description and the file suffix.
 * Partitions are fetched lazily from the partition peer client and cached in the partitions field
 * for later calls.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.util.Collection;
import java.util.Vector;

public class Disk extends BaseDisk	{
	private static final long serialVersionUID = 1L;

	public static final String DISK_DESCRIPTION			= decode("");
	public static final String LOOP_DESCRIPTION			= decode("");
	public static final String MD_DESCRIPTION			= decode("");
	public static final String LVM_DESCRIPTION			= decode("");
	public static final String LDM_DESCRIPTION			= decode("");
	
	/**
	 * Cache for getPartitions. It stays null until the first call, and an empty result is fetched
	 * again on each later call.
	 */
	Collection partitions = null;
	
	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode("")
	};
	
	// Strings are stored XOR-encoded and decoded once at class load.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with position mod 5, so the same five keys repeat along the string,
			// and running decode twice returns the input.
			switch (i % 5) {
				case 0: key = 20; break;
				case 1: key = 18; break;
				case 2: key = 53; break;
				case 3: key = 29; break;
				default: key = 97; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded constants share one pooled String instance.
		return new String(chars).intern();
	}
	
	public Disk(String hostPath) {
		super(hostPath);
	}
	
	public Disk(String hostPath, int deviceType) {
		super(hostPath, deviceType);
	}
	
	public Disk(String hostPath, Host host) {
		super(hostPath, host);
	}
	
	public Disk(String hostPath, Host host, int deviceType) {
		super(hostPath,host,deviceType);
	}
	
	public Disk(String hostPath, Host host, int deviceType, boolean loaded) {
		super(hostPath,host,deviceType,loaded);
	}
	
	
	
	
	/**
	 * Range arguments 0 and 9999 go to doGetAllDisk. OMNotFoundException becomes an empty Vector,
	 * and any other OMException propagates without touching the cache.
	 */
	public Collection getPartitions() throws OMException {
		if(partitions == null || partitions.isEmpty()){
			try {
				partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllDisk(this, 0, 9999);
			} catch (OMNotFoundException e) {
				partitions = new Vector();
			} 
		}
		return partitions;
	}
	
	
	/**
	 * May trigger the remote fetch in getPartitions.
	 */
	public boolean hasPartitions() throws OMException {
		return !getPartitions().isEmpty();
	}
	
	
	public boolean isMD(){ return deviceType==3; }
	public boolean isLVM(){ return deviceType==4; }
	public boolean isLoop(){ return deviceType==5; }
	public boolean isLDM(){ return deviceType == 6; }
	public boolean isPartTableType(){ return deviceType==2; }
	
	
	
	@Override
	public String getDescription(){
		switch(deviceType){
			case 2: return DISK_DESCRIPTION;
			case 3: return MD_DESCRIPTION;
			case 4: return LVM_DESCRIPTION;
			case 5: return LOOP_DESCRIPTION;
			case 6: return LDM_DESCRIPTION;
			default: return super.getDescription();
		}
	}
	
	
	/**
	 * Loop, LDM and any unlisted code fall through to the AssertionError. For example, deviceType
	 * 5 throws, with STRINGS[1] followed by 5 as the message.
	 */
	public String getFileSuffix(){
		if(isPartTableType()){
			return STRINGS[2];
		}else if(isLVM() || isMD()){
			return STRINGS[0];
		}else{
			throw new AssertionError(STRINGS[1]+deviceType);
		}
	}
}
