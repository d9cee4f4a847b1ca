package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

/**
 * A MySQL server on a host whose databases are backed up.
 */
public class MYSQLInstance extends BaseMYSQLInstance {

	private static final long serialVersionUID = 1L;

	public MYSQLInstance(UUID id) {
		super(id);
	}

	public MYSQLInstance(Host host, String mysqlSocket, int socketType, int mysqlPort, String mysqlUser, String mysqlPass, String description) {
		super(host, mysqlSocket, socketType, mysqlPort, mysqlUser, mysqlPass, description);
	}

	/**
	 * The instance's fields for the RPC API: id, host id, description, socket, socket type, port,
	 * user and whether it is disabled (the password is left out).
	 */
	public Object[] toArray() {
		Object[] data = new Object[8];
		data[0] = getMysqlInstanceID().toString();
		data[1] = getHost().getHostID().toString();
		data[2] = getDescription();
		data[3] = getMysqlSocket();
		data[4] = new Integer(getSocketType());
		data[5] = new Integer(getMysqlPort());
		data[6] = getMysqlUser();
		data[7] = new Boolean(isDisabled());
		return data;
	}
}
