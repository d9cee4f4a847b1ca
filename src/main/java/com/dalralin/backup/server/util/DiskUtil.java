/*
 * Lists the system's volumes through NativeDisk and reports on single volumes. The two static list
 * methods walk each root from NativeDisk.listRoots, keep volumes whose isValid is true, and return
 * either the NativeDisk objects or NativeDiskInfo wrappers. The instance methods turn capacity and
 * usage into a ratio, formatted text and JavaScript-escaped names. When the disk is null or
 * capacity is zero, they return fixed entries from a table filled at class load.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class DiskUtil
{
	static Logger logger = Logger.getLogger(DiskUtil.class.getName());

	/**
	 * This method will list out all valid disk volumes in the system.
	 * 
	 * @return Collection of NativeDisk Objects
	 */
	@SuppressWarnings("unchecked")
	public static Collection getAllDiskVolumes() throws NativeException
	{
		Collection allVolumes = new Vector();
		
		String roots[] = NativeDisk.listRoots();
		
		// The debug check skips building the message when debug logging is off.
		if(logger.isDebugEnabled())
		{
			logger.debug(strings[3] + roots.length + strings[2]);
		}
				
		for(int x = 0; x < roots.length; x++)
		{
			// A VolumeNotFoundException for one root is logged and that root is skipped, while
			// anything else thrown by getVolume leaves the whole method.
			try {
				NativeDisk disk = NativeDisk.getVolume(roots[x]);
				if(disk.isValid())
				{
					allVolumes.add(disk);
				}
			}
			catch (VolumeNotFoundException e) {
				logger.error(e);
			}
		}
		
		if(logger.isDebugEnabled())
		{
			logger.debug(strings[7] + allVolumes.size() + strings[0]);
		}
		return allVolumes;
	}
	
	/**
	 * Get a list of NativeDiskInfo Objects for information about all valid volumes on the system
	 * @return A Collection of NativeDiskInfo objects
	 * @throws NativeException
	 */
	@SuppressWarnings("unchecked")
	public static Collection getNativeDiskInfoForAllDiskVolumes() throws NativeException
	{
		Collection allVolumes = new Vector();;
		
		String roots[] = NativeDisk.listRoots();
		
		if(logger.isDebugEnabled())
		{
			logger.debug(strings[3] + roots.length + strings[2]);
		}
				
		for(int x = 0; x < roots.length; x++)
		{
			try {
				NativeDisk disk = NativeDisk.getVolume(roots[x]);
				if(disk.isValid())
				{
					NativeDiskInfo info = new NativeDiskInfo(disk);
					allVolumes.add(info);
				}
			} 
			catch (VolumeNotFoundException e) {
				logger.error(e);
			}
		}
		
		if(logger.isDebugEnabled())
		{
			logger.debug(strings[1] + allVolumes.size() + strings[0]);
		}
		return allVolumes;
	}
	
	/**
	 * Unlike the list methods, this neither checks isValid nor catches VolumeNotFoundException,
	 * leaving both to the caller.
	 */
	public static NativeDiskInfo getNativeDiskInfo(String volume) throws NativeException, VolumeNotFoundException
	{
		NativeDiskInfo info = null;
		
		NativeDisk disk = NativeDisk.getVolume(volume);
		
		info = new NativeDiskInfo(disk);
		return info;
	}
	
	public double getUtilization(NativeDisk disk)
	{
		if(disk == null)
		{
			return -1d;
		}
		double disk_util = getUtilization(disk.getCapacityBytes(), disk.getUsageBytes());
		return disk_util;
	}
	
	/**
	 * Returns usage over capacity, so 50 of 200 bytes gives 0.25. Zero capacity returns the -1
	 * sentinel instead of dividing.
	 */
	public double getUtilization(long capacity, long usage)
	{				
		if(capacity == 0 ){
			return -1d;
		}
		
		double disk_util = ((double)usage / (double) capacity);

		return disk_util;
	}
	
	public String getUtilizationString(NativeDisk disk)
	{
		if(disk == null)
		{
			return null;
		}
		// A null disk returns null here, and a -1 sentinel from zero capacity is formatted like
		// any other value, unlike in the long overload.
		DecimalFormat df = new DecimalFormat(strings[6]);
		
		double util = this.getUtilization(disk);
		String rc = df.format(util);

		return rc;
	}
	
	public String getUtilizationString(long capacity, long usage)
	{		
		
		DecimalFormat df = new DecimalFormat(strings[6]);
		
		double util = this.getUtilization(capacity, usage);
		// Catches the zero-capacity sentinel and returns table entry 5 instead of a formatted
		// number.
		if(util == -1){
			return strings[5];
		}
		String rc = df.format(util);
		
		return rc;
	}
	
	public String getCapacityString(NativeDisk disk)
	{	
		if(disk == null)
		{
			// Entry 4 is the shared fallback for the capacity, free-space and usage strings.
			return strings[4];
		}
		String rc = Quota.getFriendlyString(disk.getCapacityBytes());
		return rc;
	}
	
	public String getFreeSpaceString(NativeDisk disk)
	{	
		if(disk == null)
		{
			return strings[4];
		}
		String rc = Quota.getFriendlyString(disk.getFreeBytes());
		return rc;
	}
	
	public String getUsageString(NativeDisk disk)
	{
		if(disk == null)
		{
			return strings[4];
		}
		String rc = Quota.getFriendlyString(disk.getUsageBytes());
		return rc;
	}
	
	public String getEscapedPath(NativeDisk disk)
	{
		if(disk != null)
		{
			// escapeJavaScript escapes quotes, backslashes and control characters so the path can
			// sit inside a JavaScript string literal.
			String rc = StringEscapeUtils.escapeJavaScript(disk.getPath());
			return rc;
		}
		return strings[5];
	}
	
	public String getEscapedDevice(NativeDisk disk)
	{
		if(disk != null)
		{
			String rc = StringEscapeUtils.escapeJavaScript(disk.getDevice());
			return rc;
		}
		// A null disk gives entry 5, the same text the long utilization overload returns for zero
		// capacity.
		return strings[5];
	}
	
	/**
	 * Holds eight entries, all filled at class load: log message parts (0 to 3 and 7), fallbacks
	 * (4 and 5) and the DecimalFormat pattern (6).
	 */
	private static final String[] strings = new String[8];
	static
	{
		strings[0] = obfu("");
		strings[1] = obfu("");
		strings[2] = obfu("");
		strings[3] = obfu("");
		strings[4] = obfu("");
		strings[5] = obfu("");
		strings[6] = obfu("");
		strings[7] = obfu("");
	}
	
	// Decodes an obfuscated string constant by XOR with a repeating five-value key.
	private static String obfu(String s) 
	{
		// Works on a fresh array from toCharArray, so the argument string is unchanged, and the
		// key cycle restarts on each call.
		char[] charArray = s.toCharArray();
		for(int charArray_idx = 0; charArray_idx < charArray.length; charArray_idx++)
		{
			int cryptoKey;
			switch(charArray_idx % 5)
			{
				case 0:
					cryptoKey = 108;
					break;
				case 1:
					cryptoKey = 3;
					break;
				case 2:
					cryptoKey = 86;
					break;
				case 3:
					cryptoKey = 122;
					break;
				default:
					cryptoKey = 76;
					break;
			}
		
			charArray[charArray_idx] = (char) (charArray[charArray_idx] ^ cryptoKey);
			
		}
		String reverseString = new String(charArray);
		// Interned so that equal results share one instance.
		return reverseString.intern();
	}
}
