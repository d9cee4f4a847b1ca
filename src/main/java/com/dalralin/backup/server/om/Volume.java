/*
 * Models a backup storage volume on top of BaseVolume, adding per-platform host limits, add-on
 * limits, quota and disk-usage reporting, and rules on how often scheduled tasks may recur. Host
 * and add-on counts and current usage come from peer clients reached through PeerClientFactory,
 * while the limits and flags are inherited fields; a limit of -1 means unlimited in every check
 * here. Display methods take their text from a static string table that the static initializer
 * fills through decode when the class loads. As a QuotaResource it reads and changes usage through
 * the volume peer client, and as an Option it offers its ID and name for selection lists.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Volume extends BaseVolume
implements Option, QuotaResource
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(Volume.class.getName());
	
	public static final int MIN_VOLUME_NAME_LENGTH = 3;
	
	/**
	 * Assigned in the static initializer; getType returns it and getFriendlyName puts it before
	 * the volume name.
	 */
	public static final String LIMITED_RESOURCE_TYPE;
	/**
	 * Task types whose schedules must pass isScheduleFrequencyAllowed; any task type not listed
	 * here may use any recurrence.
	 */
	private static final String[] TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY;

	protected Volume(UUID pk) {
		super(pk);
	}

	public Volume(StoragePool storagePool, String volumeName) {
		super(storagePool,volumeName);
	}
	
	public Volume(StoragePool storagePool, String volumeName, Quota q)
	{
		super(storagePool,volumeName,q);
	}

	
	/**
	 * A volume with an unlimited (-1) limit is never full; otherwise it is full once the live host
	 * count reaches the limit, so a limit of 5 with 5 hosts returns true.
	 */
	public boolean isFull(int osType)
	{
		if(isMaxHostsUnlimited(osType)) return false;
		
		if(getHostCount(osType) >= getMaxHosts(osType)) return true;
				
		return false;
	}
	
	public boolean isFull()
	{
		// Full only when both platforms are full, so a volume with an unlimited Linux limit is
		// never full overall.
		if(isFull(0) && isFull(1)) return true;
		return false;
	}
	
	// osType 0 = Linux, 1 = Windows
	public int getMaxHosts(int osType)
	{
		// An osType other than 0 or 1 keeps this 0, so isFull on it returns true whenever the
		// count is 0 or more.
		int maxHosts = 0;
		switch(osType)
		{
			case 0:
				maxHosts = getMaxLinuxTypeHosts();
			break;
			case 1:
				maxHosts = getMaxWindowsTypeHosts();
			break;
		}
		return maxHosts;
	}
	
	public boolean isMaxHostsUnlimited(int osType)
	{
		if(getMaxHosts(osType) == -1) return true;
		return false;
	}

	public boolean isMaxLinuxHostsUnlimited(){ return isMaxHostsUnlimited(0); }

	public boolean isMaxWindowsHostsUnlimited(){ return isMaxHostsUnlimited(1);	}

	public boolean isMaxCdpForMySqlAddonsUnlimited(){
		if(getMaxCdpForMySqlAddons() == -1) return true;
		return false;

	}

	public boolean isMaxArchivingAddonsUnlimited(){
		if(getMaxArchivingAddons() == -1) return true;
		return false;
	}

	public int getHostCount(int platform)
	{
		int hostCount = 0;
		// On OMException the error is logged only at debug level and 0 is returned, so callers
		// cannot tell a failed lookup from an empty volume.
		try {
			hostCount = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndType(this,platform);
		} catch (OMException e) {
			if(logger.isDebugEnabled()) logger.debug(strings[3],e);
		}
		return hostCount;
	}


	public int getLinuxHostCount(){
		return getHostCount(0);
	}

	public int getWindowsHostCount(){
		return getHostCount(1);
	}

	public int getCdpForMySqlAddonsCount(){

		int totalMysqlAddons = 0;
		try {
			// Counts hosts on this volume whose flags match the value 64, according to the host
			// peer client; on failure it logs and returns 0.
			totalMysqlAddons = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndFlags(this,64);
		} catch (OMException e) {
			if(logger.isDebugEnabled()) logger.debug(strings[3],e);
			logger.fatal(strings[4],e);
		}
		return totalMysqlAddons;
	}

	public int getArchivingAddonsCount(){
		int totalArchivingAddons = 0;
		try {
			// Same as the MySQL add-on count but queries flag value 128.
			totalArchivingAddons = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndFlags(this,128);
		} catch (OMException e) {
			if(logger.isDebugEnabled()) logger.debug(strings[3],e);
			logger.fatal(strings[4],e);
		}
		return totalArchivingAddons;
	}

	public String getDiskUsageString()
	{
		return Quota.getFriendlyString(diskUsage);
	}

	public String getQuotaString()
	{
		if(quota.isUnlimited())
		{
			return strings[0];
		}
		return quota.getFriendlyString();
	}
	
	public String getUtilizationString()
	{
		DiskUtil u = new DiskUtil();
		// An unlimited quota skips DiskUtil and returns a fixed string, since there is no limit to
		// compare usage against.
		if(quota.isUnlimited())
		{
			return strings[2];
		}
		return u.getUtilizationString(quota.getQuota(), diskUsage);		
	}

	public String getMaxHostsString(int platformType)
	{
		int maxHosts = getMaxHosts(platformType);
		// -1 shows the unlimited text from strings[0]; any other value, including 0, is printed as
		// its number.
		if(maxHosts == -1)
		{
			return strings[0];
		}
		else{
			return Integer.toString(maxHosts);
		}
	}
	
	public String getMaxLinuxHostsString(){

		return getMaxHostsString(0);

	}

	public String getMaxWindowsHostsString(){
		return getMaxHostsString(1);
	}


	public String getMaxCdpForMySqlAddonsString(){
		if(isMaxCdpForMySqlAddonsUnlimited()) return strings[0];
		return Integer.toString(this.maxCdpForMySqlAddons);
	}

	public String getMaxArchivingAddonsString(){
		if(isMaxArchivingAddonsUnlimited()) return strings[0];
		return Integer.toString(this.maxArchivingAddons);
	}
	
	public double getUtilization()
	{
		DiskUtil u = new DiskUtil();
		// -1 is a sentinel for an unlimited quota, not a real ratio.
		if(quota.isUnlimited())
		{
			return -1;
		}
		return u.getUtilization(quota.getQuota(), diskUsage);		
	}
	
	/**
	 * Two volumes are equal when their volume IDs are equal or both null; the type and null checks
	 * keep the result false for anything else.
	 */
	public boolean equals(Object o) {
		boolean didEqual = false;
		

		if (o == null) 
		{
			didEqual = false;
		}
		else if (!(o instanceof Volume))
		{
			didEqual = false;
		}
		else {

			Volume other = (Volume) o;
			if (this.getVolumeID() == null) {
				if (other.getVolumeID() == null) {
					didEqual = true;
				}
				else
				{
					didEqual = false;
				}
			} 
			else if (this.getVolumeID().equals(other.getVolumeID()))
			{
				didEqual = true;
			}
		
		}
		if(logger.isDebugEnabled()) logger.debug(strings[11] + o + strings[13] + this + strings[12] + didEqual);
		return didEqual;
	}
	
	public int hashCode()
	{
		// Uses the same volume ID as equals, so equal volumes share a hash, and every null-ID
		// volume hashes to 0.
		if(this.volumeID == null) return 0;
		
		return this.volumeID.hashCode();
	}

	/* Option */
	public String getValue() {
		return volumeID.toString();
	}
	public String getLabel() {
		return volumeName;
	}
	public long getUsage() {
		return getDiskUsage();
	}
	/**
	 * Asks the volume peer client for a fresh copy and copies only its disk usage and quota into
	 * this object.
	 */
	public void loadUsageAndQuota() throws ServerException {
		Volume volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doLoadUsageAndQuota(this);
		this.setDiskUsage(volume.getDiskUsage());
		this.setQuota(volume.getQuota());
	}

	public void updateUsage(long usage) throws ServerException {
		// A zero change skips the remote call; the remote update runs first, so if it throws, the
		// local diskUsage is left unchanged.
		if(usage != 0)
		{
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doChangeUsage(this,usage);
			this.setDiskUsage(this.diskUsage + usage);
		}
	}

	public String getType() {
		return LIMITED_RESOURCE_TYPE;
	}
	public Object getIdentifier() {
		return getVolumeID();
	}
	public String getFriendlyName() {
		return this.getType() + strings[1] + this.getVolumeName() + "";
	}

	public boolean getAdjustedValueForControlPanelModuleEnabled() throws KeyException
	{
		// The local flag is checked first, so the key check client is only asked when the module
		// is enabled on the volume; a KeyException from it propagates.
		if(!this.isControlPanelModuleEnabled()) return false; 
		return KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L); 
	}

	public boolean isScheduleAllowed(ScheduledTask task)
	{
		return isScheduleAllowed(task.getTaskType(), task.getRecurrenceType());
	}
	
	public boolean isScheduleAllowed(String taskType, int recurrenceType)
	{
		// Only restricted task types are checked against the recurrence; for example, a restricted
		// type with recurrence 1 is allowed only when minutely frequency is allowed.
		if(isScheduleFrequencyRestrictedForTaskType(taskType))
		{
			return isScheduleFrequencyAllowed(recurrenceType);
		}
		
		return true;
	}
	
	public boolean isScheduleFrequencyRestrictedForTaskType(String taskType)
	{
		// Exact, case-sensitive match against each restricted type.
		for(String t : TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY)
		{
			if(t.equals(taskType))
			{
				return true;
			}
		}
		return false;
	}
	
	// filter: 1 = minutely, 2 = hourly, 3 = daily, 4 = weekly, 5 = monthly, 7 = selected dates
	public boolean isScheduleFrequencyAllowed(int filter)
	{
		// Selected dates (7) are always allowed; any code not in the switch, such as 0 or 6, is
		// refused.
		switch(filter)
		{
			case 7:
				return true;
			case 1:
				return allowMinutelyFrequency();
			case 2:
				return allowHourlyFrequency();
			case 3:
				return allowDailyFrequency();
			case 4:
				return allowWeeklyFrequency();
			case 5:
				return allowMonthlyFrequency();
				
		}
		return false;
	}
	
	public int[] getAllowedScheduleFrequenciesAsArray()
	{
		// Codes match those of isScheduleFrequencyAllowed and never include 7; for example, with
		// only hourly and daily allowed the result is {2, 3}.
		ArrayList<Integer> i = new ArrayList<Integer>();
		if(allowMinutelyFrequency()) i.add(1);
		if(allowHourlyFrequency()) i.add(2);
		if(allowDailyFrequency()) i.add(3);
		if(allowWeeklyFrequency()) i.add(4);
		if(allowMonthlyFrequency()) i.add(5);
		
		int[] array = new int[i.size()];
		for(int x=0;x < i.size();x++)
		{
			array[x] = i.get(x);
		}

		return array;
	}
	
	public String getAllowedScheduleFrequenciesAsString()
	{
		StringBuffer sb = new StringBuffer();
		if(allowMinutelyFrequency()) sb.append(strings[8]);
		if(allowHourlyFrequency()) sb.append(strings[10]);
		if(allowDailyFrequency()) sb.append(strings[5]);
		if(allowWeeklyFrequency()) sb.append(strings[7]);
		if(allowMonthlyFrequency()) sb.append(strings[9]);
		
		// Cuts the text one character before the last occurrence of strings[6]; if none is found,
		// -1 becomes -2, is raised to 0, and the result is empty.
		int lastIndex = sb.lastIndexOf(strings[6]);
		lastIndex = lastIndex - 1;
		if(lastIndex < 0)
		{
			lastIndex = 0;
		}
		return sb.substring(0,lastIndex);
	}
	

	
	public String getAllowedScheduleFrequenciesAsShortString()
	{
		// Adds one piece per frequency, always in minutely, hourly, daily, weekly, monthly order,
		// choosing it by whether that frequency is allowed.
		StringBuffer sb = new StringBuffer();
		if(allowMinutelyFrequency())
		{
			sb.append("");
		}
		else{
			sb.append("");
		}
		if(allowHourlyFrequency())
		{
			sb.append("");
		}
		else{
			sb.append("");
		}
		if(allowDailyFrequency())
		{
			sb.append("");
		}
		else{
			sb.append("");
		}
		if(allowWeeklyFrequency())
		{
			sb.append("");
		}
		else{
			sb.append("");
		}
		if(allowMonthlyFrequency())
		{
			sb.append("");
		}
		else{
			sb.append("");
		}
		return sb.toString();
	}
	
	// clears the minutely, hourly, daily, weekly and monthly restriction bits
	protected void enableAllScheduleFrequencies()
	{
		// Mask 62 is binary 111110, so bits 1 to 5 are passed to Util.setBits with false;
		// setModified marks the change for saving.
		flags = Util.setBits(flags, false, 62);
		setModified(true);
	}
	

	
	public Object[] toArray()
	{
		// The order of entries is fixed for callers that read by position; a null quota is written
		// as -1.
		Object[] obj = {getVolumeID().toString(),getVolumeName(),getStoragePool().getStoragePoolID().toString(), new Integer(getMaxLinuxTypeHosts()),new Integer(getMaxWindowsTypeHosts()),new Boolean(isControlPanelModuleEnabled()),getQuota() == null ? new Long(-1) : new Long(getQuota().getQuota()),new Long(getDiskUsage())};
		return obj;
	}
	
	// masked string table, decoded at class load
	private static final String[] strings;
	static {
		// Runs when the class loads, so every string below is ready before any instance method
		// reads the table.
		LIMITED_RESOURCE_TYPE = decode("");

		String[] s = new String[14];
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
		s[11] = decode("");
		s[12] = decode("");
		s[13] = decode("");
		strings = s;

		String[] restricted = new String[3];
		restricted[0] = decode("");
		restricted[1] = decode("");
		restricted[2] = decode("");
		TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY = restricted;
	}

	// single-character strings carry an extra mask on their only char
	private static char[] toMaskedChars(String s){
		// The array from toCharArray is changed in place, which leaves the caller's String as it
		// was.
		char[] c = s.toCharArray();
		if(c.length == 1)
		{
			c[0] = (char) (c[0] ^ 0x5D);
		}
		return c;
	}

	private static String decode(String s)
	{
		// Each char is XORed with one of five keys cycling by position, so index 5 uses key 35
		// again; intern returns the shared pooled instance.
		char[] c = toMaskedChars(s);
		for(int i = 0; i < c.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0: key = 35; break;
				case 1: key = 118; break;
				case 2: key = 84; break;
				case 3: key = 127; break;
				default: key = 93; break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c).intern();
	}
	
}
