/*
 * Represents a storage disk identified by its path, with a quota limit and tracked disk usage,
 * exposed as an Option and as a QuotaResource. Usage and limit are both refreshed from the peer
 * client, and usage deltas go to the peer client before the local value changes. The native volume
 * for the path is resolved on first use and cached; free space is read through it. Native disk
 * info is fetched from a worker server client, with an empty NativeDiskInfo when that fails.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import org.apache.commons.lang.StringEscapeUtils;

public class StorageDisk extends BaseStorageDisk implements Option, QuotaResource
{

	private static final long	serialVersionUID	= 1L;
	/**
	 * Transient, so it is not serialized. After deserialization it is null and is resolved again
	 * on the next getNativeDisk call.
	 */
	private transient NativeDisk vol;
	protected StorageDisk(UUID uuid)
	{
		super(uuid);
	}
	
	public StorageDisk(String path)
	{
		super(path);
	}
	
	public StorageDisk(String path, Quota limit)
	{
		super(path, limit);
	}
	
	public String getDiskUsageString()
	{
		return Quota.getFriendlyString(this.diskUsage);
	}
	
	public String getLimitString()
	{
		// An unlimited limit shows strings[2] instead of a size.
		if(this.limit.isUnlimited())
		{
			return strings[2];
		} else {
			return this.limit.getFriendlyString();
		}
	}
	
	public String getUtilizationString()
	{
		DiskUtil diskUtil = new DiskUtil();
		// An unlimited limit shows strings[0]. Otherwise DiskUtil computes the text from the quota
		// and the usage.
		if(this.limit.isUnlimited())
		{
			return strings[0];
		} else {
			return diskUtil.getUtilizationString(this.limit.getQuota(), this.diskUsage);
		}
	}
	
	public double getUtilization()
	{
		DiskUtil diskUtil = new DiskUtil();
		if(this.limit.isUnlimited())
		{
			// -1 signals an unlimited limit.
			return -1;
		} else {
			return diskUtil.getUtilization(this.limit.getQuota(), this.diskUsage);
		}
	}
	
	public String getEscapedPath()
	{
		// The path is escaped for use inside a JavaScript string literal.
		return StringEscapeUtils.escapeJavaScript(this.path);
	}
	
	@Override
	public String getValue()
	{
		return this.storageDiskID.toString();
	}
	
	@Override
	public String getLabel()
	{
		return this.path;
	}
	
	@Override
	public Quota getQuota()
	{
		return this.getLimit();
	}

	@Override
	public long getUsage()
	{
		return this.getDiskUsage();
	}
	
	@Override
	public void loadUsageAndQuota() throws ServerException
	{
		// Copies both usage and limit from the loaded copy.
		StorageDisk sd = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doLoadUsageAndQuota(this);
		this.setDiskUsage(sd.getDiskUsage());
		this.setLimit(sd.getLimit());
	}
	
	@Override
	public void updateUsage(long addt) throws ServerException
	{
		// Zero skips the remote call. The local usage changes only after the remote change
		// succeeds.
		if(addt != 0)
		{
			PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doChangeUsage(this, addt);
			this.setDiskUsage(diskUsage + addt);
		}
		
	}

	public static final String LIMITED_RESOURCE_TYPE;
	
	@Override
	public String getType()
	{
		return LIMITED_RESOURCE_TYPE;
	}

	@Override
	public Object getIdentifier()
	{
		// The path is the identifier, matching equals and hashCode.
		return this.getPath();
	}

	@Override
	public String getFriendlyName()
	{
		return this.getType() + strings[1] + this.getPath() + "";
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj==null)
			return false;
		if (!(obj instanceof StorageDisk))
			return false;
		StorageDisk rm = (StorageDisk)obj;
		// Only the path is compared, so two objects with different IDs but the same path are
		// equal.
		if (!this.getPath().equals(rm.getPath()))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return this.getPath().hashCode();
	}

    public NativeDisk getNativeDisk() throws OMException
    {
        // Resolves the volume on first call. Either native exception becomes an OMException and
        // leaves vol null, so the next call tries again.
        if (vol == null)
        {
        	try
			{
				vol = NativeDisk.getVolume(this.getPath());
			}
			catch (NativeException e)
			{
				throw new OMException(e);
			}
			catch (VolumeNotFoundException e)
			{
				throw new OMException(e);
			}
        }
        return vol;
    }
    
    public NativeDiskInfo getNativeDiskInfo(WorkerServerClient client) 
    {
    	NativeDiskInfo info;
    	try
		{
			// Any exception from the client falls back to a default NativeDiskInfo, so callers
			// never receive null.
			info = client.getNativeDiskInfo(this.getPath());
		} catch (Exception e)
		{
			info = new NativeDiskInfo();
		}
    	return info;
    }
	
    public long getFreeSpace() throws OMException
    {
        // Each call reads current free bytes from the cached volume and may throw OMException
        // while resolving it.
        return this.getNativeDisk().getFreeBytes();
    }
	
	private static final String[] strings;

	// The strings are stored XOR-encoded and decoded once at class load
	static
	{
		// The public constant and the three strings get their values here.
		LIMITED_RESOURCE_TYPE = decode("");
		strings = new String[] { decode(""), decode(""), decode("") };
	}

	private static String decode(String encoded)
	{
		// Same XOR scheme keyed by position modulo 5, with this class's own keys; the result is
		// interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 6;
					break;
				case 1 :
					key = 42;
					break;
				case 2 :
					key = 84;
					break;
				case 3 :
					key = 1;
					break;
				default :
					key = 92;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
