/*
 * Holds the connection, directory, command and option settings of a MySQL server instance on a
 * host, as the base of an object-model class that hands out its peer through getPeer. The
 * protected constructor fixes the identity, generating a UUID when given null, and creates a fresh
 * MYSQLInstancePeer. The public constructor delegates to it with null and then fills the
 * connection fields. Most setters store their value and call setModified(true). Four boolean
 * options share the flags int as separate bits, and the directory getters return an empty string
 * in place of null.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class BaseMYSQLInstance
    extends BaseObject
    
{
	/**
	 * Created anew in the protected constructor, so each instance owns its own peer, which getPeer
	 * returns.
	 */
	public MYSQLInstancePeer peer;
	protected UUID mysqlInstanceID;
	
	protected Host host;
	protected Partition partition;
	
	protected String mysqlSocket;
	
	protected int socketType;
	
	protected int mysqlPort;
	protected String mysqlUser;
	protected String mysqlPass;
	
	protected String mysqlDataDir;
	protected String innoDataDir;
	protected String innoLogDir;
	protected String mysqlDataOverrideDir;
	
	protected String mysqlStartCommand;
	protected String mysqlStopCommand;
	protected String description;

	/**
	 * Limits published as constants; the setters in this class store values without checking them
	 * against these.
	 */
	public static final int DESCRIPTION_MAX_LEN 				= 255;
	public static final int MYSQL_MAX 							= 1024;
	public static final int MYSQLPORT_MAX 						= 65535;
	public static final int MYSQL_MIN 							= 1;
	
	/**
	 * Bit set for DISABLED and the three OVERRIDE options; each mask is a distinct power of two
	 * (1, 2, 4, 8), so options combine, e.g. disabled plus an InnoDB data dir override gives 1 | 4
	 * = 5.
	 */
	protected int flags;
	public static final int DISABLED 							= 0x1;
	public static final int OVERRIDE_MYSQL_DATADIR 		= (0x1 << 1);
	public static final int OVERRIDE_INNODB_DATADIR 	= (0x1 << 2);
	public static final int OVERRIDE_INNODB_LOGDIR 		= (0x1 << 3);
	
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;
	
	private static final String strings = decode("");
	
	/**
	 * XOR-decodes an encoded string constant.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, so the key
		// pattern repeats every five characters; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 121;
					break;
				case 1:
					key = 71;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 38;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * A null id gets a newly generated UUID, so every instance has an identifier before anything
	 * else is set; flags start at zero, meaning all four options are off.
	 */
	protected BaseMYSQLInstance(UUID id){
		if(id == null){
			id = new UUIDGenerator().generate();
		}
		mysqlInstanceID = id;
		
		peer =new MYSQLInstancePeer();
		flags = 0;
	}
	
	public BaseMYSQLInstance(Host host, String mysqlSocket, int socketType, int mysqlPort, String mysqlUser, String mysqlPass, String description){
		// Chaining with a null id gives the object a fresh UUID and a peer; partition, directories
		// and start/stop commands stay null until their setters run.
		this( (UUID)null);
		this.host = host;
		this.mysqlSocket = mysqlSocket;
		this.socketType = socketType;
		this.mysqlPort = mysqlPort;
		this.mysqlUser = mysqlUser;
		this.mysqlPass = mysqlPass;
		this.description = description;
	}


	/**
	 * this method should return the Peer object for the OM class
	 */
	@Override
	protected Peer getPeer() {
		return peer;
	}
	
	@Override
	public String toString(){
		String tmpString = ToStringBuilder.reflectionToString(this);
		return tmpString.replace("", strings);
	}
		
	public Partition getPartition() {
		return partition;
	}


	public void setPartition(Partition partition) {
		this.partition = partition;
		setModified(true);
	}


	public Host getHost() {
		return host;
	}


	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}


	public String getMysqlStartCommand() {
		return mysqlStartCommand;
	}


	public void setMysqStartCommand(String mysqlStartCommand) {
		this.mysqlStartCommand = mysqlStartCommand;
		setModified(true);
	}


	public String getMysqlStopCommand() {
		return mysqlStopCommand;
	}


	public void setMysqlStopCommand(String mysqlStopCommand) {
		this.mysqlStopCommand = mysqlStopCommand;
		setModified(true);
	}


	public String getMysqlDataDir() {
		// Null is reported as an empty string so callers never receive null for this directory;
		// the InnoDB data, InnoDB log and override directory getters behave the same way.
		if(mysqlDataDir == null){
			return "";
		}
		return mysqlDataDir;
	}


	public void setMysqlDataDir(String mysqlDataDir) {
		this.mysqlDataDir = mysqlDataDir;
		setModified(true);
	}


	public String getMysqlPass() {
		return mysqlPass;
	}


	public void setMysqlPass(String mysqlPass) {
		this.mysqlPass = mysqlPass;
		setModified(true);
	}


	public int getMysqlPort() {
		return mysqlPort;
	}


	public void setMysqlPort(int mysqlPort) {
		this.mysqlPort = mysqlPort;
		setModified(true);
	}


	public String getMysqlSocket() {
		return mysqlSocket;
	}


	public void setMysqlSocket(String mysqlSocket) {
		this.mysqlSocket = mysqlSocket;
		setModified(true);
	}


	public String getMysqlUser() {
		return mysqlUser;
	}


	public void setMysqlUser(String mysqlUser) {
		this.mysqlUser = mysqlUser;
		setModified(true);
	}


	public int getSocketType() {
		return socketType;
	}


	public void setSocketType(int socketType) {
		this.socketType = socketType;
		setModified(true);
	}


	public int getFlags() {
		return flags;
	}


	/**
	 * Replaces every option bit at once, e.g. setFlags(0) turns off disabled and all three
	 * overrides together.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}


	public UUID getMysqlInstanceID() {
		return mysqlInstanceID;
	}
	protected void setMysqlInstanceID(UUID id){
		mysqlInstanceID = id;
	}

	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
		setModified(true);
	}


	/**
	 * @return the innoDataDir
	 */
	public String getInnoDataDir() {
		if(innoDataDir == null){
			return "";
		}
		return innoDataDir;
	}


	/**
	 * @param innoDataDir the innoDataDir to set
	 */
	public void setInnoDataDir(String innoDataDir) {
		this.innoDataDir = innoDataDir;
		setModified(true);
	}


	/**
	 * @return the innoLogDir
	 */
	public String getInnoLogDir() {
		if(innoLogDir == null){
			return "";
		}
		return innoLogDir;
	}


	/**
	 * @param innoLogDir the innoLogDir to set
	 */
	public void setInnoLogDir(String innoLogDir) {
		this.innoLogDir = innoLogDir;
		setModified(true);
	}

	
	public String getMysqlDataOverrideDir() {
		if(mysqlDataOverrideDir == null){
			return "";
		}
		return mysqlDataOverrideDir;
	}

	public void setMysqlDataOverrideDir(String mysqlDataOverrideDir) {
		this.mysqlDataOverrideDir = mysqlDataOverrideDir;
	}

	public void setDisabled(boolean bool){
		// Passes only the DISABLED mask to Util.setBits, so the override bits are not targeted;
		// the three override setters below follow the same pattern with their own masks.
		flags = Util.setBits(flags, bool, DISABLED);
		setModified(true);		
	}
	
	public void setUserOverrideMySQLDataDir(boolean bool){
		flags = Util.setBits(flags, bool, OVERRIDE_MYSQL_DATADIR);
		setModified(true);	
	}
	
	public void setUserOverrideInnoDBDataDir(boolean bool){
		flags = Util.setBits(flags, bool, OVERRIDE_INNODB_DATADIR);
		setModified(true);	
	}
	
	public void setUserOverrideInnoDBLogDir(boolean bool){
		flags = Util.setBits(flags, bool, OVERRIDE_INNODB_LOGDIR);
		setModified(true);	
	}
	
	/**
	 * Each query reads one bit of flags through Util.getBits with its mask; after setFlags(5),
	 * isDisabled and userOverrideInnoDBDataDir report true and the other two false.
	 */
	public boolean isDisabled(){ return Util.getBits(flags,DISABLED); }
	public boolean userOverrideMySQLDataDir(){ return Util.getBits(flags, OVERRIDE_MYSQL_DATADIR); }
	public boolean userOverrideInnoDBDataDir(){ return Util.getBits(flags, OVERRIDE_INNODB_DATADIR); }
	public boolean userOverrideInnoDBLogDir(){ return Util.getBits(flags, OVERRIDE_INNODB_LOGDIR); }

	
}
