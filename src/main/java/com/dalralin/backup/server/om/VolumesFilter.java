/*
 * Holds the optional criteria for listing volumes and turns them into SQL text: getFilterString
 * joins the set conditions on volume name, storage pool ID and the control-panel flag, and
 * getOrderByString builds the sort clause. Column names come from VolumePeer and the SQL fragments
 * from a string table filled by decode when the class loads. Setters only store values, so a
 * caller sets the criteria and then reads both strings.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class VolumesFilter
implements Serializable {
	

	private static final long serialVersionUID = 1l;
	
	private String volumeName = null;
	private UUID storagePoolID = null;
	private Boolean cpModuleEnabled = null;
	/**
	 * Turns the control-panel condition on separately, so cpModuleEnabled is ignored until this is
	 * true.
	 */
	private Boolean useCpModuleEnabled = false;
	private User user = null;
	
	public static final int ORDER_BY_VOLUME_NAME = 0;
	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;
	private int orderByCol = ORDER_BY_VOLUME_NAME; 
	private int orderByDir = ORDER_ASC; 
	
	
	
	public String getVolumeName() {
		return volumeName;
	}
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}
	
	public UUID getStoragePoolID() {
		return this.storagePoolID;
	}
	public void setStoragePoolID(UUID storagePoolID) {
		this.storagePoolID = storagePoolID;
	}
	public Boolean getCpModuleEnabled() {
		return cpModuleEnabled;
	}
	public void setCpModuleEnabled(Boolean cpModuleEnabled) {
		this.cpModuleEnabled = cpModuleEnabled;
	}
	
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public int getOrderByCol()
	{
		return orderByCol;
	}
	public void setOrderByCol(int orderByCol)
	{
		this.orderByCol = orderByCol;
	}
	public int getOrderByDir()
	{
		return orderByDir;
	}
	public void setOrderByDir(int orderByDir)
	{

		this.orderByDir = orderByDir;
	}
	
	/**
	 * Each condition is added only when its criterion is set, with the strings[1] separator placed
	 * only between conditions; with nothing set the result is empty.
	 */
	public String getFilterString()
	{
		StringBuffer sb = new StringBuffer("");
		

		if(volumeName != null)
		{
			sb.append(getVolumeNameFilterString());
		}


		if(storagePoolID != null)
		{
			if(!sb.toString().equals("")) sb.append(strings[1]);
			sb.append(getStoragePoolIDFilterString());
		}
	
		
		
		if(useCpModuleEnabled)
		{
			if(!sb.toString().equals("")) sb.append(strings[1]);
			sb.append(getCPModuleEnabledFilterString());
		}
		
		return sb.toString();
 
	}
	
	/**
	 * Callers must set cpModuleEnabled before turning on useCpModuleEnabled, because it is
	 * dereferenced here; true selects strings[2], false strings[4].
	 */
	private String getCPModuleEnabledFilterString()
	{
		StringBuffer sb = new StringBuffer("");
		sb.append(strings[3]);
		sb.append(VolumePeer.FLAGS_COL);
		sb.append("");
		// control panel module enabled flag bit
		sb.append(1);
		sb.append("");
		if(cpModuleEnabled.equals(new Boolean(true)))
		{
			sb.append(strings[2]);
		}
		else{
			sb.append(strings[4]);
		}
		return sb.toString();
	}
	
	private String getStoragePoolIDFilterString()
	{
		StringBuffer sb = new StringBuffer("");
		// A UUID is matched as two 64-bit halves against two columns, and both must match.
		sb.append(VolumePeer.STORAGE_POOL_ID_MOST_COL).append(strings[0]).append(this.storagePoolID.getMostSignificantBits());
		sb.append(strings[1]);
		sb.append(VolumePeer.STORAGE_POOL_ID_LEAST_COL).append(strings[0]).append(this.storagePoolID.getLeastSignificantBits());
		sb.append("");
		return sb.toString();
	}

	
	private String getVolumeNameFilterString()
	{
		StringBuffer sb = new StringBuffer(strings[6]);
		// The name is upper-cased before escapeSql doubles single quotes, so it's becomes IT''S.
		sb.append(VolumePeer.VOLUME_NAME_COL).append(strings[7]).append(StringEscapeUtils.escapeSql(volumeName.toUpperCase())).append(strings[5]);
		return sb.toString();
	}
	
	public String getOrderByString()
	{
		StringBuffer sb = new StringBuffer(strings[9]);
		
		String orderByColStr = null;
		switch(orderByCol)
		{
			case ORDER_BY_VOLUME_NAME:
				orderByColStr = VolumePeer.VOLUME_NAME_COL;
			break;

		}
		// Only ORDER_DESC picks strings[10]; ORDER_ASC and any other value pick strings[8].
		sb.append(orderByColStr).append(" ").append(orderByDir == ORDER_DESC ? strings[10] : strings[8]);
		return sb.toString();
	}
	public Boolean useCpModuleEnabled() {
		return useCpModuleEnabled;
	}
	public void setUseCpModuleEnabled(Boolean useCpModuleEnabled) {
		this.useCpModuleEnabled = useCpModuleEnabled;
	}


	// masked string table, decoded at class load
	private static final String[] strings;
	static {
		String[] s = new String[11];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		s[3] = decode("");
		s[4] = decode("");
		s[5] = decode("");
		s[6] = decode("");
		s[7] = decode("");
		s[8] = decode("");
		s[9] = decode("");
		s[10] = decode("");
		strings = s;
	}

	private static String decode(String s)
	{
		// Same scheme as Volume.decode but with its own five keys and no extra mask for single
		// characters.
		char[] c = s.toCharArray();
		for(int i = 0; i < c.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0: key = 10; break;
				case 1: key = 21; break;
				case 2: key = 9; break;
				case 3: key = 92; break;
				default: key = 45; break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c).intern();
	}
	
}
