package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.Ri;
import com.dalralin.util.uuid.UUID;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.apache.log4j.Logger;

public class DataEngine {

	static private Logger logger;
	private static final String[] stringTable;
	
	
	/**
	 * Each column change is tried in order, and the first SQLException stops the remaining changes
	 * in this block. It is logged as fatal rather than rethrown, so the storage disk conversion
	 * and host description steps still run.
	 */
	protected static void alterTables(Statement stmt, DatabaseMetaData  dmd) throws SQLException {
		try {
			alterColumn(stmt, dmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.CREATED_BY_COL, stringTable[93], null, null);
			alterColumn(stmt, dmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.LAST_EDITED_BY_COL, stringTable[93], null, null);
			alterColumn(stmt, dmd, TaskRunPeer.TABLE_NAME, TaskRunPeer.RUN_BY_COL, stringTable[97], null, null);

			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_HOSTS_COL, stringTable[96], stringTable[106], stringTable[104]);
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_CP_HOSTS_COL, stringTable[96], stringTable[106], stringTable[104]);
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_WINDOWS_HOSTS_COL, stringTable[96], stringTable[106], stringTable[104]);
			alterColumn(stmt, dmd, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_MOST_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_LEAST_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.TASK_TYPE_COL, stringTable[93], null, null);
			alterColumn(stmt, dmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.RECURRENCE_TYPE_COL, stringTable[96], null, null);
			
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL, stringTable[101], null, null);
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL, stringTable[96], null, null);
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, BaseDevicePeer.TABLE_NAME, BaseDevicePeer.DEVICE_MOUNT_POINT_COL, stringTable[98], null, null);
			
			
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.FLAGS_COL, stringTable[96], stringTable[106], "0");
			alterColumn(stmt, dmd, MYSQLIncrementalPeer.TABLE_NAME, MYSQLIncrementalPeer.FLAGS_COL, stringTable[96], stringTable[106], "0");

			alterColumn(stmt, dmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_DATA_DIR_COL, stringTable[100], null, null);
			alterColumn(stmt, dmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_LOG_DIR_COL, stringTable[100], null, null);
			alterColumn(stmt, dmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.MYSQL_DATA_OVERRIDE_DIR_COL, stringTable[100], null, null);
			alterColumn(stmt, dmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.FLAGS_COL, stringTable[96], stringTable[106], "0");
			
			alterColumn(stmt, dmd, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL, stringTable[99], null, null);
			// The foreign key can only be added after both cluster node id columns exist on the
			// table, which is why it follows the two column changes.
			addForeignKeyConstraint(stmt, dmd, stringTable[102], StoragePoolPeer.TABLE_NAME, new String[] { StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL }, ClusterNodePeer.TABLE_NAME,
					new String[] { ClusterNodePeer.SERVER_ID_MOST_COL, ClusterNodePeer.SERVER_ID_LEAST_COL });
			
			alterColumn(stmt, dmd, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL, stringTable[99], null, null);
			addForeignKeyConstraint(stmt, dmd, stringTable[105], StorageDiskPeer.TABLE_NAME, new String[] { StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL }, ClusterNodePeer.TABLE_NAME,
					new String[] { ClusterNodePeer.SERVER_ID_MOST_COL, ClusterNodePeer.SERVER_ID_LEAST_COL });
			
			alterColumn(stmt, dmd, ClusterNodePeer.TABLE_NAME, ClusterNodePeer.FLAGS_COL, stringTable[96], stringTable[106], "0");
			
			
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_CDP_FOR_MYSQL_ADDONS_COL, stringTable[96], stringTable[106], stringTable[104]);
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_ARCHIVING_ADDONS_COL, stringTable[96], stringTable[106], stringTable[104]);
			
			
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.REMOTE_PORT_COL, stringTable[96], stringTable[106], stringTable[107]);
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.TIMEOUT_COL, stringTable[96], stringTable[106], stringTable[95]);
		} catch (SQLException e) {
			logger.fatal(stringTable[103], e);
		}
		convertStorageDiskToUseID(stmt, dmd);
		addHostDescription(stmt, dmd);
	}


	/**
	 * The order matters. The description column is added first, then filled in, then altered again
	 * with an extra argument, and only then made unique. Altering it before the fill would hit
	 * rows whose description is still null.
	 */
	protected static void addHostDescription(Statement stmt, DatabaseMetaData dmd) throws SQLException {
		// Add HostPeer.DESCRIPTION_COL
		alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, stringTable[93], null, null);
	
		if(logger.isDebugEnabled())
			logger.debug(stringTable[92]);
		
		
		// A failed fill is only logged, so the following alter and unique constraint still run
		// against whatever values the column holds.
		try {
			// Set Host.description to Host.hostName where Host.description is null
			HostPeer.doSetNullDescriptionToHostName(stmt.getConnection());
		} catch (OMException e1) {
			logger.error(stringTable[94], e1);
		}
	
		alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, stringTable[93], stringTable[91], null);
	
		if(logger.isDebugEnabled())
			logger.debug(stringTable[90]);

		addUniqueConstraint(stmt, dmd, HostPeer.DESCRIPTION_COL, HostPeer.TABLE_NAME, new String[] { HostPeer.DESCRIPTION_COL });
	}
	
	/**
	 * Runs only when the storage disk table has no most-significant id column, so a second run
	 * after a successful upgrade skips every step below.
	 */
	protected static void convertStorageDiskToUseID(Statement stmt, DatabaseMetaData dmd) throws SQLException {
		ResultSet rs = null;
		Ri ri = null;
		boolean upgrade = false;
		Statement stmt2 = null;
		
		// Autocommit is switched off for the upgrade and the caller's setting is put back in the
		// outer finally, even when a statement throws.
		boolean autoCommit = stmt.getConnection().getAutoCommit();
		stmt.getConnection().setAutoCommit(false);

		try {
		// Upgrade only when the storage disk id column is missing
		try {
			// Both table and column names are upper-cased before the metadata lookup, so the match
			// depends on the database reporting identifiers in upper case.
			rs = dmd.getColumns(null, stringTable[58], StorageDiskPeer.TABLE_NAME.toUpperCase(), StorageDiskPeer.STORAGE_DISK_ID_MOST_COL.toUpperCase());
			if (rs.next() == false) {
				upgrade = true;
			}
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					
				}
		}

		if (upgrade) {
			
			logger.warn(stringTable[172]);
			
			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[168] + stringTable[151]);
			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[168] + stringTable[166]);
			stmt.execute(stringTable[62] + StorageDiskPeer.TABLE_NAME + stringTable[164] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[158]);
			stmt.execute(stringTable[62] + StorageDiskPeer.TABLE_NAME + stringTable[164] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[158]);
			
			// Assign a new UUID to each storage disk
			try {
				// A second statement is needed because executing an update on stmt while iterating
				// a result set from that same statement would close the result set.
				stmt2 = stmt.getConnection().createStatement();
				rs = stmt2.executeQuery(stringTable[174] + StorageDiskPeer.PATH_COL + stringTable[156] + StorageDiskPeer.TABLE_NAME);
				ri = new Ri();
				UUID nodeId;
				
				// path => nodeId
				while(rs.next()) {
					
					// Each disk row gets a fresh UUID, split into two longs that are written to
					// the most and least columns.
					nodeId = ri.Ra();
					
					// Rows are matched by path, so two disks sharing one path would both end up
					// with the id assigned last.
					stmt.execute(stringTable[169] + StorageDiskPeer.TABLE_NAME + stringTable[173] +
							StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[163] + nodeId.getMostSignificantBits()+ stringTable[171] +
							StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[163] + nodeId.getLeastSignificantBits() +
							stringTable[162] + rs.getString(1)+ "'");
				}
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException e1) {
					}
				if (stmt2 != null)
					try {
						stmt2.close();
					} catch (SQLException e1) {
					}
			}
			
			// The table is only changed over to the new id pair after every row has been given an
			// id.
			stmt.execute(stringTable[62] + StorageDiskPeer.TABLE_NAME+ stringTable[159]);
			stmt.execute(stringTable[62] + StorageDiskPeer.TABLE_NAME + stringTable[160]
			        + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[171] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + ")");
			
			// Data file rows get the id pair copied from their storage disk, again joined through
			// the path.
			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[164] + OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + stringTable[158]);
			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[164] + OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + stringTable[158]);

			// path => nodeId
			try {
				stmt2 = stmt.getConnection().createStatement();
				rs = stmt2.executeQuery(stringTable[174]  + StorageDiskPeer.PATH_COL + stringTable[171]
				        + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[171] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[156] + StorageDiskPeer.TABLE_NAME);
				while(rs.next()) {
				stmt.execute(stringTable[157] + OMDataFilePeer.TABLE_NAME + stringTable[173]+
						OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + stringTable[163] + rs.getLong(2) +stringTable[171] + 
						OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + stringTable[163] + rs.getLong(3) +stringTable[162] + 
								rs.getString(1) + "'");
				}
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException e1) {
					}

				if (stmt2 != null)
					try {
						stmt2.close();
					} catch (SQLException e1) {
					}
			}

			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[161] + stringTable[170] + stringTable[167]);
			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[165] + stringTable[150]);
			stmt.execute(stringTable[157] + OMDataFilePeer.TABLE_NAME + stringTable[173]
					+ stringTable[155]);

			// Set rows are converted the same way as data files: add the id columns, copy the
			// disk's id pair by path, then change the table.
			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[164] + SetPeer.STORAGE_DISK_ID_MOST_COL + stringTable[99]);
			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[164]
					+ SetPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[99]);
			
			// path => nodeId
			try {
				stmt2 = stmt.getConnection().createStatement();
				rs = stmt2.executeQuery(stringTable[174] + StorageDiskPeer.PATH_COL + stringTable[171]
				        + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL+stringTable[171] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[156] + StorageDiskPeer.TABLE_NAME);
				while(rs.next()) {
				stmt.execute(stringTable[157] + SetPeer.TABLE_NAME + stringTable[173]+
						SetPeer.STORAGE_DISK_ID_MOST_COL + stringTable[163] + rs.getLong(2) +stringTable[171]+
						SetPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[163] + rs.getLong(3) + stringTable[162] + rs.getString(1) + "'");
				}
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException e1) {
					}
				if (stmt2 != null)
					try {
						stmt2.close();
					} catch (SQLException e1) {
					}
			}

			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[161] + stringTable[154] + stringTable[167]);
			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[153] + stringTable[150]);
			stmt.execute(stringTable[157] + SetPeer.TABLE_NAME + stringTable[173]
					+ stringTable[155]);
			
		} else {
			if(logger.isDebugEnabled())
				logger.debug(stringTable[152]);
		}
		} finally { stmt.getConnection().setAutoCommit(autoCommit); }
	}

	
	// Sync disk usage
	public static void syncDiskUsage() {
		// Host sync and volume sync are separate steps. A not-found result in one is logged at
		// info level and does not skip the other.
		Iterable<Host> hosts;
		Iterable<Volume> volumes;
		
		logger.info(stringTable[79]);
		
		try {
			try {
				hosts = (Iterable<Host>) HostPeer.doGetAllOrderByHostName(0, Integer.MAX_VALUE);
				for (Host h : hosts) {
					HostPeer.doSyncDiskUsageWithSets(h);
					if(logger.isDebugEnabled()) {
						// The usage reload happens only when debug is on and is used just for the
						// log line; any failure there is swallowed so the sync loop goes on.
						try {
						HostPeer.doLoadUsageAndQuota(h);
						logger.debug(stringTable[87] + h.getHostName() + stringTable[85] + h.getDiskUsage() + stringTable[82]);
						} catch(Exception e) {
							logger.debug(stringTable[80]);
						}
					}
				}
				logger.info(stringTable[81]);
			} catch (OMNotFoundException e) {
				logger.info(stringTable[89]);
			}
			
			try {
				volumes = (Iterable<Volume>) VolumePeer.doGetAllOrderByName(0, Integer.MAX_VALUE);
				for (Volume v : volumes) {
					VolumePeer.doSyncDiskUsageWithHosts(v);
					if(logger.isDebugEnabled()) {
						try {
						VolumePeer.doLoadUsageAndQuota(v);
						logger.debug(stringTable[84] + v.getVolumeName() + stringTable[85] + v.getDiskUsage() + stringTable[82]);
						} catch(Exception e) {
							logger.debug(stringTable[78]);
						}
					}
				}
				logger.info(stringTable[86]);
			} catch (OMNotFoundException e) {
				logger.info(stringTable[88]);
			}
		} catch (OMException e) {
			logger.error(stringTable[83], e);
		}
	}

	
	/**
	 * Convert all linux control panel hosts and associated volumes to their successors
	 */
	protected static void convertLinuxControlPanelHostType() throws OMException {
		// Volumes are converted before hosts.
		VolumePeer.doConvertMaxLinuxControlPanelHosts();
		HostPeer.doConvertLinuxControlPanelHostTypeHosts();
	}
	
	/**
	 * Each flag reset runs on its own, so a failure for hosts does not stop the reset for sets or
	 * incrementals.
	 */
	private static void markAllNotDeleted() {
		try {
			HostPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(stringTable[149], e);
		}
		try {
			SetPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(stringTable[147], e);
		}
		try {
			IncrementalPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(stringTable[148], e);
		}
	}
	
	// Only a one-character string gets its character masked
	private static char[] maskChars(String s) {
		char[] orig = s.toCharArray();
		char[] newC = orig;

		if (orig.length >= 2)
			return orig;
		
		newC[0] = (char) (((int) orig[0]) ^ 100);
		return newC;
	}
	
	// XORs every character with a five-value repeating key
	private static String unmaskChars(char[] newC) {
		// The key value depends on the index modulo 5. For example, index 7 gives 7 % 5 = 2 and so
		// key 44, and index 9 gives 4 and so key 100. The array passed in is overwritten.
		int i = 0;
		// Because this is a do-while loop, an empty array still reaches index 0 and throws
		// ArrayIndexOutOfBoundsException.
		do {
			int e;
			switch (i % 5) {
				case 1:
					e = 89;
					break;
				case 0:
					e = 3;
					break;
				case 2:
					e = 44;
					break;
				case 3:
					e = 114;
					break;
				case 4:
				default:
					e = 100;
					break;

				}
			newC[i] = (char) (((int) newC[i]) ^ e);
			i++;
		} while (i < newC.length);
		
		// The result is interned, so equal strings built here are the same instance as the
		// matching pooled literals.
		return new String(newC).intern();
		
	}

}
