package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;

import edu.columbia.cpl.Recurrence;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.apache.log4j.Logger;

public class DataEngine {

	private static Logger logger;

	public static final String DATABASE_USERNAME;
	
	public static final String[] PERMANENT_TABLE_NAMES;

	public static final String[][] INDICES;

	private static final String[] stringTable;

	/**
	 * Schedules every required system task that is not yet scheduled and removes
	 * stranded system tasks whose task object can no longer be recreated.
	 */
	protected static void initSystemTasks() throws OMException {
		ArrayList availableTasks = new ArrayList(); //These are our objects in the source code
		availableTasks.add(SystemQuotaCheckTask.class);
		availableTasks.add(LogCleanupTask.class);
		if( logger.isDebugEnabled()) logger.debug( stringTable[108] + availableTasks );
		Task tempTask = null;
		Class currentTask;
		ScheduledTask recreateTaskObject;
		Recurrence r = ScheduledTask.createDefaultWeeklyRecurrence();
		int executionState = 3;
		Collection scheduledTasks = null;
		try {
			// An OMNotFoundException means no scheduled tasks exist at all, and every available
			// task is then created below.
			scheduledTasks = ScheduledTaskPeer.doGetByFlags( 2, 0, Integer.MAX_VALUE);
		} catch( OMNotFoundException onfe ) {
			scheduledTasks = null; //No scheduled tasks exist for any host
		}
		if( scheduledTasks != null ) {
			if( logger.isDebugEnabled()) logger.debug( stringTable[113] + scheduledTasks.size() + stringTable[115]);
			for( Iterator it = scheduledTasks.iterator(); it.hasNext(); ) {
				recreateTaskObject = (ScheduledTask)it.next();
				try {
					currentTask = recreateTaskObject.getTask().getClass(); //This fails if we can't recreate the task object
					// Removing the class from availableTasks marks it as already scheduled, so the
					// second loop creates only the system tasks still missing; a second scheduled
					// entry of the same class falls to the else branch.
					if( availableTasks.remove( currentTask )) { //The task is already created!
						if( logger.isDebugEnabled()) logger.debug( stringTable[114] + recreateTaskObject.getScheduledTaskName() + stringTable[117] + currentTask);
					} else {
						// Only an unmatched task that reports itself as not deletable has its runs
						// and itself removed; deletable tasks are kept as they are.
						if( !recreateTaskObject.getTask().isDeletableTask()) {
							if( logger.isDebugEnabled()) {
								logger.error( stringTable[116] + recreateTaskObject.getScheduledTaskName() + stringTable[117] + currentTask);
							} else {
								logger.error( stringTable[116] + recreateTaskObject.getScheduledTaskName() + ".");
							}
							// Task runs are removed before the scheduled task itself, as they
							// belong to it.
							TaskRunPeer.doRemoveAllFromScheduledTask( recreateTaskObject );
							Peer.doDelete( recreateTaskObject );
							logger.warn( stringTable[111] + recreateTaskObject.getScheduledTaskName() + ".");
						}
					}
				} catch( OMException omex ) {
					Throwable cause = omex;
					// The cause chain is searched for a ClassNotFoundException, meaning the stored
					// task class no longer loads; such an entry is removed with its runs.
					while( cause.getCause() != null ) { //There's an exception to consider here
						cause = cause.getCause();
						if( cause.getClass().equals( ClassNotFoundException.class)) {
							//We'll remove this item
							TaskRunPeer.doRemoveAllFromScheduledTask( recreateTaskObject );
							Peer.doDelete( recreateTaskObject );
							logger.warn( stringTable[111] + recreateTaskObject.getScheduledTaskName() + ".");
							break;
						}
					}
					// The loop only ends with the last non-null cause, so cause is never null here
					// and this error branch is not reached.
					if( cause == null ) {
						logger.error( omex );
					}
				}
			}
		}
		// Each system task left over gets a new ScheduledTask with the shared default weekly
		// recurrence and execution state 3; a class that cannot be instantiated is logged and
		// skipped.
		for( Iterator it = availableTasks.iterator(); it.hasNext(); ) {
			currentTask = (Class)it.next();
			try {
				tempTask = (Task)currentTask.newInstance();//Instantiate system task
				logger.info( stringTable[109] + tempTask.getTaskName());
				recreateTaskObject = new ScheduledTask( tempTask.getTaskName(), null, tempTask, r, executionState );
				recreateTaskObject.save();//Now persists the object
				logger.info( stringTable[112] + tempTask.getTaskName());
			} catch (InstantiationException e) {
				logger.error( stringTable[110] + currentTask, e);
			} catch (IllegalAccessException e) {
				logger.error( stringTable[110] + currentTask, e);
			}
		}
	}

	/**
	 * Returns an array.  Indicates which INDICES indices were found in the database
	 */
	protected static int[] mapIndices( Statement s, DatabaseMetaData dmd) throws SQLException {
		// The result is parallel to INDICES: entry i is 1 when index i exists on any permanent
		// table, else 0.
		int indicesFound[] = new int[INDICES.length];
		ResultSet indexInformation = null;
		for( String currentTableName : PERMANENT_TABLE_NAMES ) {
			try {
				indexInformation = dmd.getIndexInfo( null, stringTable[58], currentTableName, false, false);
				if( logger.isDebugEnabled()) logger.debug( stringTable[178] + currentTableName + stringTable[179]);
				// Column 6 of getIndexInfo is the index name; the match ignores case, and INDICES
				// rows with a null name are never marked found.
				while( indexInformation.next() ) {
					if( logger.isDebugEnabled()) logger.debug( stringTable[177] + indexInformation.getString( 6) + stringTable[176] + indexInformation.getString( 9) + ".");
					for( int i=0; i < INDICES.length; i++ ) {
						if( INDICES[i][0] != null && INDICES[i][0].equalsIgnoreCase( indexInformation.getString( 6))) {
							if( logger.isDebugEnabled()) logger.debug( stringTable[175] + indexInformation.getString( 6) + ".");
							indicesFound[i] = 1;
						}
					}
				}
				indexInformation.close();
				indexInformation = null;
			} catch( SQLException sqlex ) {
				if( indexInformation != null ) {
					try {
						indexInformation.close();
					} catch( SQLException dontCare ) {}
				}
				throw sqlex;
			}
		}
		return indicesFound;
	}

	/**
	* Creates every missing index.  If restoredDatabase is set, existing indices
	* are dropped first and then rebuilt.
	*/
	protected static void initIndices( Statement s, DatabaseMetaData dmd, boolean restoredDatabase )  throws SQLException {
		if( restoredDatabase ) {
			logger.info( stringTable[144]);
		}
		int indicesFound[] = mapIndices( s, dmd);
		for( int i=0; i < INDICES.length; i++ ) {
			if( indicesFound[i] == 1 && restoredDatabase ) {
				//We must drop the index
				s.execute( stringTable[145] + INDICES[i][0]);
				logger.info( stringTable[143] + INDICES[i][0] + stringTable[146]);
				indicesFound[i] = 0; //Set this equal to false so we rebuild it
			}
			// Rows with a null create statement are never built, so such an index is only dropped
			// on a restored database.
			if( indicesFound[i] == 0 && INDICES[i][1] != null ) {
				logger.info( stringTable[143] + INDICES[i][0] + stringTable[29]);
				s.execute( INDICES[i][1]);
				logger.info( stringTable[143] + INDICES[i][0] + stringTable[28]);
			}
		}
	}

	/**
	* Creates every missing index, each in its own serializable transaction.  If restoredDatabase
	* is set, existing indices are dropped first and then rebuilt.
	*/
	public static void initIndices( boolean restoredDatabase ) throws OMException {
		Connection c = null;
		Statement s = null;
		DatabaseMetaData dmd = null;
		try {

			c = DataEngine.getEmbeddedConnection();
			dmd = c.getMetaData();
			s = c.createStatement();
			// The index map is read once on a separate connection that is closed before any drop
			// or create runs, so it reflects the database as it stood at the start.
			int indicesFound[] = mapIndices( s, dmd);
			s.close();
			c.close();
			
			// Each index gets its own connection and serializable transaction, committed before
			// the next, so an index built earlier stays in place if a later one fails.
			for( int i=0; i < INDICES.length; i++ ) {
				c = DataEngine.getEmbeddedConnection();
				c.setTransactionIsolation( Connection.TRANSACTION_SERIALIZABLE );
				s = c.createStatement();
				// The drop happens only for indices found by mapIndices and only on a restored
				// database; clearing the flag makes the next check rebuild it in the same pass.
				if( indicesFound[i] == 1 && restoredDatabase ) {
					//We must drop the index
					s.execute( stringTable[192] + TaskRunPeer.TABLE_NAME + stringTable[195]);
					s.execute( stringTable[145] + INDICES[i][0]);
					logger.info( stringTable[143] + INDICES[i][0] + stringTable[146]);
					indicesFound[i] = 0; //Set this equal to false so we rebuild it
				}
				if( indicesFound[i] == 0 && INDICES[i][1] != null ) {
					logger.info( stringTable[143] + INDICES[i][0] + stringTable[29]);
					s.execute( INDICES[i][1]);
					logger.info( stringTable[143] + INDICES[i][0] + stringTable[28]);
				}
				s.close();
				s = null;
				c.commit();
				c.close();
				c = null;
			}
		} catch( SQLException s_ex ) {
			// Any SQL failure stops the loop; indices committed before it remain, the rest are
			// left for the next call.
			throw new OMException( stringTable[194], s_ex );
		} finally {
			if( s != null ) {
				try {
					s.close( );
				} catch( SQLException close_ex ) {
					logger.error( stringTable[193], close_ex);
				}
			}
			try {
				if( c != null && !c.isClosed()) {
					c.close();
				}
			} catch( SQLException close_ex ) {
				logger.error( stringTable[77], close_ex);
			}
		}
	}

	protected static void recoverDefaultSuperUser( Connection c ) throws OMException {
		// Runs only when the system property is present; a blank value falls back to the default
		// super user instead of setting an empty password.
		if( System.getProperties().containsKey(stringTable[120]) ) {
			logger.warn( stringTable[122]);
			String superUserPassword = System.getProperty( stringTable[120], null);
			if( superUserPassword != null && superUserPassword.trim().length() > 0 ) {
				logger.warn( stringTable[121]);
				DataEngine.createSuperUser( c, superUserPassword, true);
			} else {//No usable password given, fall back to the default super user
				logger.warn( stringTable[123]);
				DataEngine.createSuperUser( c );
			}
		}
	}

	
	protected static void initDefaultObjects(Connection c) throws OMException { 
		
		// The super user is created first, before any default storage objects.
		DataEngine.createSuperUser(c);//We need this account if we're to do anything
		if(BUServer.isDefaultStorageEnabled()){
			StoragePool p = new StoragePool( stringTable[182]);
			Peer.doSave( p, c );
			logger.info( stringTable[184]);
			Volume v = new Volume( p, stringTable[182]);
			v.enableAllScheduleFrequencies();
			Peer.doSave( v, c );
			logger.info( stringTable[183]);
			// The storage disk path comes from a system property; the disk is tied to the pool
			// saved just before.
			StorageDisk ld = new StorageDisk( System.getProperty( stringTable[181])); 
			ld.setStoragePool( p );
			Peer.doSave( ld, c );
			logger.info( stringTable[180]);
		}
	}
	
	/**
	 * Creates or updates the super user with the configured password.  Without one, the default
	 * password is used and the user must change it.
	 */
	protected static void createSuperUser(Connection c) throws OMException {
		// Without a configured password the super user gets DATABASE_USERNAME as its password and
		// must change it on next login.
		boolean uninitialized = true;
		String password = ConfigOptionProperties.getInstance().getProperty( stringTable[18], null);
		if( password == null ) {
			password = DataEngine.DATABASE_USERNAME;
		} else {
			uninitialized = false;
		}
		DataEngine.createSuperUser( c, password, uninitialized);
	}

	protected static void createSuperUser(Connection c, String password, boolean mustChangePassword ) throws OMException {
		User u = null;
		boolean createdNew = false;
		// A missing super user is created; an existing one keeps its record and has its password,
		// super-user flag, enabled state and must-change flag overwritten.
		try {
			u = UserPeer.doGetByUsername( stringTable[188], c);
		} catch( OMNotFoundException e ) {
			u = new User( stringTable[188], "", "", 0 );
			createdNew = true;
		}
		u.setPassword( password );
		u.setIsSuperUser( true );
		u.setEnabled( true );
		u.setMustChangePassword( mustChangePassword);
		Peer.doSave( u, c );
		logger.info( stringTable[189] + ( createdNew ? stringTable[191] : stringTable[190] ) + ".");
	}

	/**
	 * Converts a size in bytes into a number of pages of the configured page size (4096 by default).
	 */
	private static Long pageCacheInPages( Long pageSize ) {
		// Integer division truncates: 10000 bytes at 4096 per page gives 2 pages.
		Integer set = Integer.getInteger( stringTable[16], 4096);
		return new Long( pageSize.longValue() / set.intValue() );
	}	

	//Returns an ALTER TABLE statement that adds the column if it is missing, or changes the type of a
	//VARCHAR column whose size does not match; returns null if nothing is needed or the lookup fails
	private static String getAlterTableColumnStatement( DatabaseMetaData dbm, String tableName, String columnName, String expectedDataType, String expectedDataDefault, String columnMut) {
		ResultSet info = null;
		String found = null;
		try {
			info = dbm.getColumns( null, stringTable[58], tableName.toUpperCase(), columnName.toUpperCase());
			if( info.next()) {
				int dataSize = info.getInt( 16); //CHAR_OCTET_LENGTH of the existing column
				// Only VARCHAR-type definitions are checked for size; other existing columns
				// always return null.
				if( expectedDataType.indexOf( stringTable[203]) >= 0 ) {
					String parsableDataType = expectedDataType.replaceAll( stringTable[203], "").replaceAll(stringTable[197], "").replaceAll(stringTable[196], "").trim();
					int formerDataSize = -1;
					try {
						formerDataSize = Integer.parseInt(parsableDataType);
						// For VARCHAR(100) the expected octet length is 200; any other stored
						// length makes an ALTER statement.
						formerDataSize *= 2;//The declared size is doubled before it is compared with the octet length
						if( logger.isDebugEnabled()) logger.debug( stringTable[202] + columnName + stringTable[201] + dataSize + stringTable[198] + formerDataSize );
						if( formerDataSize != dataSize ) {
							found = stringTable[62] + tableName + stringTable[153] + columnName + stringTable[200] + expectedDataType;
						}
					} catch( NumberFormatException nfe ) {
						// An unparsable size returns null, so the column is left unchanged.
						found = null; //The column size was non-parsable!!!!
					}
				}
			} else {
				//The column is missing!
				found = new StringBuffer()
					.append( stringTable[62] ).append( tableName ).append( stringTable[164] ).append( columnName )
					.append( " " ).append( expectedDataType ).toString();
				if( expectedDataDefault != null ) {
					found += new StringBuffer().append( " " ).append( expectedDataDefault ).toString();
				}
				if( columnMut != null ) {
					found += new StringBuffer().append( stringTable[199] ).append( columnMut ).toString();
				}
			}
		} catch( SQLException sqlex ) {
			//do nothing
		} finally {
			if( info != null ) {
				try {
					info.close();
				} catch( SQLException close_ex ) {
					//do nothing, we're whacking the object anyways
				}
			}
		}
		return found;
	}


  /**
	* This method checks to see if the column of the table exists with the data type that is declared, or it creates the column for us.
	* Therefore, this method is a SQL<doAlter+doCreate>
	*/
	protected static void alterColumn(Statement s, DatabaseMetaData dbm, String tablename, String columnName, String dataType, String dataDefault, String columnMutator ) throws SQLException {
		String alterTableColumnStatement = DataEngine.getAlterTableColumnStatement( dbm, tablename, columnName, dataType, dataDefault, columnMutator );
		if( alterTableColumnStatement != null ) {
			if( logger.isDebugEnabled()) logger.debug( alterTableColumnStatement );
			s.execute( alterTableColumnStatement );
			logger.warn( stringTable[119] + columnName + stringTable[118] + tablename + "\"");
		}
	}

	protected static void addUniqueConstraint( Statement s, DatabaseMetaData dbm, String uniqueConstraintDevName, String tablename, String columns[] ) throws SQLException {
		boolean exists = false;
		ResultSet foundConstraints = null;
		try {
			foundConstraints = dbm.getIndexInfo( null, stringTable[58], tablename.toUpperCase(), true /* Unique indices only */, false /* Exact values */);
			// The loop ends at the first index whose name matches, ignoring case.
			while( foundConstraints.next() && !exists ) {
				exists |= uniqueConstraintDevName.equalsIgnoreCase( foundConstraints.getString( 6 ));
				if( logger.isDebugEnabled() ) logger.debug(
					stringTable[129] + foundConstraints.getBoolean( 4 ) + "\n" // non-unique
					+ stringTable[137] + foundConstraints.getString( 5) + "\n" // index qualifier
					+ stringTable[139] + foundConstraints.getString( 6 ) + "\n" //Index Name
					+ stringTable[131] + foundConstraints.getShort( 7) + "\n"  //Type
					+ stringTable[130] + foundConstraints.getShort( 8) + "\n"  //Ordinal Position
					+ stringTable[140] + foundConstraints.getString( 9) + "\n"  //Column name
					+ stringTable[138] + foundConstraints.getString( 10) + "\n" //Sort order
					+ stringTable[132] + foundConstraints.getInt( 11) + "\n"   //cardinality
					+ stringTable[134] + foundConstraints.getInt( 12) + "\n"   //pages
					+ stringTable[142] + foundConstraints.getString( 13 )      //Filter Condition
					);				
			}
		} finally {
			if( foundConstraints != null ) {
				foundConstraints.close();
			}
		}
		if( !exists ) {
			StringBuffer addConstraint = new StringBuffer();
			addConstraint.append( stringTable[133]).append( uniqueConstraintDevName );
			// The constraint is always added on the HostPeer table, whatever tablename was passed
			// in.
			addConstraint.append( stringTable[136]).append( HostPeer.TABLE_NAME ).append( stringTable[135]);
			for( int i=0; i < columns.length; i++ ) {
				if( i > 0 ) {
					addConstraint.append(",");
				}
				addConstraint.append( columns[i]);
			}
			addConstraint.append(")");
			if( logger.isDebugEnabled()) logger.debug( addConstraint.toString());
			s.execute( addConstraint.toString());
			logger.warn( stringTable[141] + uniqueConstraintDevName );
		}
	}

	/**
	* Adds the named foreign key constraint unless the referenced table already exports a key of that name.
	*/
	protected static void addForeignKeyConstraint(Statement s, DatabaseMetaData dbm, String ddl_FK_NAME, String ddl_tablename, String ddl_columns[], String ddl_pktable_name, String ddl_pktable_columns[]  ) throws SQLException {
		boolean exists = false;
		ResultSet foundForeignKeys = null;
		try {
			// Exported keys of the referenced table are searched; column 12 is the foreign key
			// name.
			foundForeignKeys = dbm.getExportedKeys( null, stringTable[58], ddl_pktable_name.toUpperCase());
			while( foundForeignKeys.next() && !exists ) {
				exists |= ddl_FK_NAME.equalsIgnoreCase( foundForeignKeys.getString( 12 ));
				if( logger.isDebugEnabled() ) logger.debug(
					stringTable[70] + foundForeignKeys.getString( 1 ) + stringTable[68]
					+ stringTable[54] + foundForeignKeys.getString( 2) + stringTable[68]
					+ stringTable[61] + foundForeignKeys.getString( 3 ) + stringTable[68]
					+ stringTable[60] + foundForeignKeys.getString( 4) + stringTable[68]
					+ stringTable[56] + foundForeignKeys.getString( 5) + stringTable[68]
					+ stringTable[63] + foundForeignKeys.getString( 6) + stringTable[68]
					+ stringTable[67] + foundForeignKeys.getString( 7) + stringTable[68]
					+ stringTable[59] + foundForeignKeys.getString( 8) + stringTable[68]
					+ stringTable[55] + foundForeignKeys.getString(12) + stringTable[68]
					+ stringTable[64] + foundForeignKeys.getString(13)
					);				
			}
		} catch( SQLException sqlex ) {
			//do nothing, we're looking for the constraint
		} finally {
			if( foundForeignKeys != null ) {
				try {
					foundForeignKeys.close();
				} catch( SQLException close_ex ) {
					//do nothing, we're whacking the object anyways
				}
			}
		}
		if( !exists ) {
			StringBuffer addConstraint = new StringBuffer();
			addConstraint.append(stringTable[62]).append(ddl_tablename).append(stringTable[66]);
			addConstraint.append( ddl_FK_NAME);
			addConstraint.append(stringTable[69]);
			addConstraint.append("(");
			// Column lists are joined with commas in the order given, and both lists must match in
			// length for the constraint to be valid.
			for( int i=0; i < ddl_columns.length; i++ ) {
				if( i > 0 ) {
					addConstraint.append(",");
				}
				addConstraint.append( ddl_columns[i]);
			}
			addConstraint.append(")");
			addConstraint.append(stringTable[65]);
			addConstraint.append(ddl_pktable_name);
			addConstraint.append("(");
			for( int i=0; i < ddl_pktable_columns.length; i++ ) {
				if( i > 0 ) {
					addConstraint.append(",");
				}
				addConstraint.append( ddl_pktable_columns[i]);
			}
			addConstraint.append(")");
			s.execute( addConstraint.toString());
			logger.warn( stringTable[57] + ddl_FK_NAME );
		}
	}
}
