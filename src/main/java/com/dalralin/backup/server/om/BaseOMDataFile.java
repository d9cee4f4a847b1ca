/*
 * Ties a numeric data file id to its set, storage disk and partition, with an OMDataFilePeer
 * created by init during construction and returned by getPeer. The setters are protected and call
 * setModified(true), and toString joins the id with the text of the three related objects.
 */
package com.dalralin.backup.server.om;

public class BaseOMDataFile extends BaseObject {
	
	private static final long serialVersionUID = 1L;
	public OMDataFilePeer peer;
	protected long dataFileID;
	
	protected Set set;
	protected StorageDisk disk;
	protected Partition partition;
	
	/**
	 * All three entries are produced once, when the class is initialized, by decode below.
	 */
	private static final String[] strings = new String[] { decode(""), decode(""), decode("") };
	
	/**
	 * XOR-decodes an encoded string constant.
	 */
	private static String decode(String encoded) {
		// Uses its own five keys: each character is XORed with the key picked by its index modulo
		// 5, then the string is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 110;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 29;
					break;
				default:
					key = 10;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public BaseOMDataFile( long id, Set set, StorageDisk disk, Partition partition){
		// init runs first so the peer exists before the fields are filled; the id is stored
		// exactly as given, with nothing generated.
		init();
		dataFileID = id;
		this.set = set;
		this.disk = disk;
		this.partition = partition;
	}
	
	private void init(){
		peer = new OMDataFilePeer();		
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
		// Calls toString on set, disk and partition directly, so all three must be non-null when
		// this runs.
		StringBuffer buf = new StringBuffer(Long.toString(dataFileID));
		buf.append("");
		buf.append(strings[1]);
		buf.append("");
		buf.append(set.toString());
		buf.append("");
		buf.append("");
		buf.append(strings[0]);
		buf.append("");
		buf.append(disk.toString());
		buf.append("");
		buf.append(strings[2]);
		buf.append("");
		buf.append(partition.toString());
		buf.append("");
		return buf.toString();
	}

	public long getDataFileID() {
		return dataFileID;
	}
	protected void setDataFileID(long id) {
		dataFileID = id;
		setModified(true);
	}
	

	public StorageDisk getDisk() {
		return disk;
	}
	protected void setDisk(StorageDisk disk) {
		this.disk = disk;
		setModified(true);
	}
	
	public Partition getPartition() {
		return partition;
	}
	protected void setPartition(Partition partition) {
		this.partition = partition;
		setModified(true);
	}

	public Set getSet() {
		return set;
	}
	protected void setSet(Set set) {
		this.set = set;
		setModified(true);
	}

}
