/*
 * Abstract record tying a MySQL instance to an incremental, with a device path and one status bit
 * in flags. The no-argument constructor creates the MYSQLIncrementalPeer that getPeer returns, and
 * the two-argument constructor chains to it before storing both links.
 */
package com.dalralin.backup.server.om;

public abstract class BaseMYSQLIncremental extends BaseObject {
	private static final long serialVersionUID = 1L;
	
	/*
	 * The incremental is finished if 
	 * all of the files that were copied 
	 * have been backed up for 
	 * this increment.
	 */
	public static final int INCREMENTAL_FINISHED = 0x01;
	protected MYSQLInstance mysqlInstance;
	protected Incremental incremental;
	protected MYSQLIncrementalPeer peer;
	protected String devicePath;
	protected int flags;
	
	protected BaseMYSQLIncremental()
	{
		this.peer = new MYSQLIncrementalPeer();
		this.flags = 0;
	}
	
	public BaseMYSQLIncremental(MYSQLInstance mysqlInstance, Incremental incremental)
	{
		this();
		this.mysqlInstance = mysqlInstance;
		this.incremental = incremental;
	}
	
	
	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.om.BaseObject#getPeer()
	 */
	@Override
	protected Peer getPeer() {
		return peer;
	}
	
	private static final String separator;

	static {
		// the text is stored XOR-encoded and decoded at class load
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 15;
					break;
				case 1:
					key = 109;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 46;
					break;
				default:
					key = 42;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		separator = new String(chars).intern();
	}
	
	public String toString()
	{
		String str = new String();
		// Builds the incremental ID, then the separator, then the MySQL instance ID and the
		// separator again. incremental and mysqlInstance must both be non-null.
		str = (Long.toString(incremental.getIncrementalID()) + separator);
		str += mysqlInstance.getMysqlInstanceID().toString() + separator;
		
		return str;
	}
	
	public MYSQLInstance getMysqlInstance() {
		return mysqlInstance;
	}

	protected void setMysqlInstance(MYSQLInstance mysqlInstance) {
		this.mysqlInstance = mysqlInstance;
	}

	public Incremental getIncremental() {
		return incremental;
	}

	protected void setIncremental(Incremental incremental) {
		this.incremental = incremental;
	}

	public int getFlags() {
		return flags;
	}
	

	/**
	 * setFlags, setDevicePath and the protected link setters do not mark the object modified; only
	 * setIncrementalFinished does.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isIncrementalFinished() {
		return Util.getBits(flags, BaseMYSQLIncremental.INCREMENTAL_FINISHED);
	}

	public void setIncrementalFinished(boolean incrementalFinished) {
		// BaseIncremental.INCREMENTAL_FINISHED has the same value, 0x01, as this class's constant,
		// so this writes the very bit that isIncrementalFinished reads.
		flags = Util.setBits(flags, incrementalFinished, BaseIncremental.INCREMENTAL_FINISHED);
		this.setModified(true);
	}
	
	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}
	
}
