/*
 * Names a storage pool, identified by a UUID and optionally bound to a cluster node, with a
 * StoragePoolPeer created by init and returned by getPeer. The protected constructor assigns the
 * id, generating one when null, and a default name from a static constant. The public constructor
 * replaces that default with the given name, and the setters call setModified(true).
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

public class BaseStoragePool
    extends BaseObject
    
{
	private static final long serialVersionUID = 1L;
	
	public StoragePoolPeer peer;
	protected String storagePoolName;
	protected UUID storagePoolID;
	protected ClusterNode clusterNode;
	
	protected BaseStoragePool(UUID id)
	{
		init();
		
		if(id != null){
			storagePoolID = id;
		}else{
			storagePoolID = new UUIDGenerator().generate();
		}
		// The static constant is already initialized here, even though it is declared further
		// down, because static fields are set when the class is initialized, before any
		// constructor runs.
		storagePoolName = strings;
	}

	public BaseStoragePool(String name)
	{
		this( (UUID)null );
		storagePoolName = name ;
	}

	private void init()
	{
		peer = new StoragePoolPeer();
	}
		
	@Override
	protected Peer getPeer() 
	{
		return peer;
	}

	@Override
	public String toString(){
		// Relies on storagePoolID being non-null, which the protected constructor ensures by
		// generating one when none is given.
		StringBuffer buf = new StringBuffer(storagePoolID.toString());
		buf.append("");
		buf.append(storagePoolName);
		return buf.toString();
	}
	
	public String getStoragePoolName() {
		return storagePoolName;
	}

	public void setStoragePoolName(String storagePoolName) {
		this.storagePoolName = storagePoolName;
		setModified(true);
	}

	public UUID getStoragePoolID() {
		return storagePoolID;
	}
	protected void setStoragePoolID(UUID id) {
		storagePoolID = id;
		setModified(true);
	}
	
	public ClusterNode getClusterNode() {
		return clusterNode;
	}
	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
		setModified(true);
	}
	
	private static final String strings = decode("");

	/**
	 * XOR-decodes an encoded string constant.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, then the
		// result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 66;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
