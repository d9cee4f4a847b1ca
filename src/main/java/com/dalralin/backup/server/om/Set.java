/*
 * Models a storage set that belongs to a host, exposed as a selectable Option and as a
 * QuotaResource. Free-space settings come from the control server, with fixed fallbacks when that
 * call fails. Usage is held in diskUsage: loadUsageAndQuota copies it from the peer client, and
 * updateUsage sends a delta to the peer client before changing the local copy. Two sets are equal
 * when they have the same set ID and equal hosts, and hashCode and getIdentifier combine the same
 * two values.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Option;

public class Set extends BaseSet implements Option, QuotaResource
{
	private static final long	serialVersionUID	= 1L;

	public static double getMinMaxFreeSpace()
	{
		try
		{
			return ControlServerClientFactory.getControlServerClient().getMinMaxFreeSpace();
		}
		catch (ServerException e)
		{
			// Falls back to 0 when the control server throws ServerException.
			return 0;
		}
	}

	public static double getDefaultMaxFreeSpace()
	{
		try
		{
			return ControlServerClientFactory.getControlServerClient().getDefaultMaxFreeSpace();
		}
		catch (ServerException e)
		{
			// Falls back to 0.05 when the control server throws ServerException.
			return .05;
		}
	}

	protected Set(long id)
	{
		super(id);
		init();
	}

	private void init()
	{
	}

	/**
	 * Create a simple, new set with default values
	 */

	public Set(Host host, int compressionType, int encryptionType, int compressionLevel, int retention)
	{
		super(host, compressionType, encryptionType, compressionLevel, retention);

	}

	public boolean isUnlimitedFreeSpace()
	{
		// A maxFreeSpace of -1 means unlimited.
		return (maxFreeSpace == -1);
	}

	public boolean isTheActiveSet()
	{
		// Requires host to be set. The set is active when the host's active set ID equals this
		// setID.
		if (host.getActiveSetID() == setID)
			return true;
		else
			return false;
	}

	public int getIncrementalCount() throws OMException
	{
		try
		{
			// Fetches at most one record from offset 0 and reads only the total count, which keeps
			// the page small. A not-found result counts as 0.
			return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSet(this, 0, 1)
					.getTotalRecordsAvailable();
		}
		catch (OMNotFoundException e)
		{
			return 0;
		}
	}

	public String getDiskUsageString()
	{
		// A diskUsage of -1 means the usage is unknown.
		if (diskUsage != -1)
			return Quota.getFriendlyString(diskUsage);
		else
			return DISK_USAGE_UNKNOWN_STRING;
	}

	public String getEncryptionTypeString()
	{
		// Only type 1 gets the Blowfish text; every other value, including 0, gets the none text.
		if (encryptionType == 1)
			return ENCRYPTION_TYPE_BLOWFISH_STRING;
		return ENCRYPTION_TYPE_NONE_STRING;
	}

	public boolean isUsingEncryption()
	{
		return encryptionType != 0;
	}

	public boolean isUsingCompression()
	{
		return compressionType != 0;
	}

	@Override
	public String getValue()
	{
		return Long.toString(this.setID);
	}

	@Override
	public String getLabel()
	{
		// The label is the resource type followed by the ID, so set 42 gives LIMITED_RESOURCE_TYPE
		// + "42".
		return LIMITED_RESOURCE_TYPE + Long.toString(this.setID);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (!(obj instanceof Set))
			return false;
		Set rm = (Set) obj;
		if (rm.getSetID() != this.getSetID())
			return false;
		if (!this.getHost().equals(rm.getHost()))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Hashes the sum of setID and the host's hash, so setID 3 with a host hash of 10 hashes as
		// Long 13. Equal sets therefore always hash alike.
		return new Long(this.getSetID() + this.getHost().hashCode()).hashCode();
	}

	// Limited resource functions
	
	@Override
	public long getUsage()
	{
		return getDiskUsage();
	}

	@Override
	public Quota getQuota()
	{
		// A new Quota(-1L) is built on every call; the quota is never loaded from the server.
		return new Quota(-1L);
	}

	@Override
	public void loadUsageAndQuota() throws ServerException
	{
		// Only disk usage is copied from the loaded copy.
		Set s = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doLoadUsageAndQuota(this);
		setDiskUsage(s.getDiskUsage());
	}

	@Override
	public void updateUsage(long addt) throws ServerException
	{
		// A zero delta makes no remote call. The local usage changes only after the remote change
		// returns, so a thrown ServerException leaves it untouched.
		if (addt != 0)
		{
			PeerClientFactory.getPeerClientFactory().getSetPeerClient().doChangeUsage(this, addt);
			setDiskUsage(diskUsage + addt);
		}

	}

	public static final String	LIMITED_RESOURCE_TYPE;
	public static final String	SET_LABEL;
	public static final String	ENCRYPTION_TYPE_NONE_STRING;
	public static final String	DISK_USAGE_UNKNOWN_STRING;
	public static final String	ENCRYPTION_TYPE_BLOWFISH_STRING;

	@Override
	public String getType()
	{
		return LIMITED_RESOURCE_TYPE;
	}

	@Override
	public Object getIdentifier()
	{
		// Produces the set ID, a space and the host ID, for example "7 " followed by the host ID.
		return this.getSetID()+" "+this.getHost().getHostID().toString();
	}

	private static final String[] strings;

	// The strings are stored XOR-encoded and decoded once at class load
	static
	{
		// The public constants get their values here, together with the three strings that
		// getFriendlyName uses.
		LIMITED_RESOURCE_TYPE = decode("");
		SET_LABEL = decode("");
		ENCRYPTION_TYPE_BLOWFISH_STRING = decode("");
		DISK_USAGE_UNKNOWN_STRING = decode("");
		ENCRYPTION_TYPE_NONE_STRING = decode("");
		strings = new String[] { decode(""), decode(""), decode("") };
	}

	private static String decode(String encoded)
	{
		// Same position-modulo-5 XOR scheme as the other classes, with this class's own five keys.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 79;
					break;
				case 1 :
					key = 112;
					break;
				case 2 :
					key = 27;
					break;
				case 3 :
					key = 127;
					break;
				default :
					key = 100;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

		/**
		 * Builds strings[2], host name, strings[0], resource type, strings[1] and set ID, in that
		 * order.
		 */
		@Override
		public String getFriendlyName() { return strings[2] + host.getHostName() + strings[0] + LIMITED_RESOURCE_TYPE+strings[1]+getSetID()+"";};

		public Object [] toArray(){
			// Order is set ID, host ID, compression level, encryption type, disk usage and
			// creation time formatted by DateFormats.
			Object [] resp = {
					new Long(setID),
					host.getHostID().toString(),
					new Integer(compressionLevel),
					new Integer(encryptionType),
					new Long(diskUsage),
					DateFormats.getDateFormat().format(timeSetCreated)
			};
			return resp;
		}
}
