/*
 * Runs one backup task. It finds the source and target hosts, loads the set, partition and a
 * finished incremental through peer clients, opens a FileSystemSession over them, and streams each
 * selected directory and file to an agent as a framed record over an AgentSocket. doWork fixes the
 * order of the lookups, because each one uses objects fetched by the one before it. runBackup
 * performs the handshake, walks the tree through backupDirectory and backupRecord, and keeps each
 * sent record's path in pendingRecords until an acknowledgement removes it. CheckedFileList
 * decides which entries are sent, and a JVM system property turns the socket writes into no-ops
 * while the walk still runs.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.SocketHandler;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.util.KeyValueMap;
import com.dalralin.util.ExceptionFormatter;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * One instance holds the state of a run: the looked-up objects, the socket pair, the record
 * sequence counter and the path-logging counters. The error counters near the end of the class are
 * static and belong to no instance.
 */
public class FileBackupWorker extends TaskWorker {
	private static Logger LOG = Logger.getLogger( FileBackupWorker.class.getName() );

	/**
	 * Message texts and configuration keys, referenced by index throughout the class and filled
	 * once by the static block below, so each index matches the position of its encoded entry.
	 */
	private static final String[] STRINGS;

	/* encoded strings, decoded with a rotating XOR mask */
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};

		STRINGS = new String[encoded.length];

		for( int index = 0; index < encoded.length; index++ ) {
			char[] chars = encoded[index].toCharArray();

			for( int i = 0; i < chars.length; i++ ) {
				int mask;

				// The mask cycles with a period of five over character positions, so position 7
				// uses 7 % 5 = 2 and gets 90, the same mask as position 2.
				switch( i % 5 ) {
					case 0:
						mask = 55;
						break;
					case 1:
						mask = 58;
						break;
					case 2:
						mask = 90;
						break;
					case 3:
						mask = 34;
						break;
					default:
						mask = 7;
						break;
				}

				// XOR with the same mask restores the input, so applying this loop to its own
				// output gives back the stored text.
				chars[i] = (char)( chars[i] ^ mask );
			}

			// Interning makes equal decoded entries share one String instance.
			STRINGS[index] = new String( chars ).intern();
		}
	}

	/**
	 * Starting size of the reusable read buffer; readBlock replaces it with a larger array when a
	 * longer read is asked for.
	 */
	public static final int BUFFER_SIZE = 4096;
	/**
	 * Upper bound for each data block read from a file and sent in one block frame; sendHeader
	 * also sends this value.
	 */
	public static final int MAX_BLOCK_SIZE = 32768;
	
	/**
	 * These three identify what to back up. The three-argument constructor copies them from the
	 * checked list, and loadSet, loadPartition and loadIncremental look them up.
	 */
	protected long              			incrementalID;
	protected long                          setID;
	protected String                        device;

	protected File						backupRoot;

	protected Host						host;
	protected Set						set;
	protected Partition					partition;
	protected Incremental				incremental;
	/**
	 * Stays null until doWork builds it; runBackup's finally block closes it.
	 */
	protected FileSystemSession             fileSystem = null;

	protected AgentSocket				agentSocket;
	protected AgentChannel                  agentWriter;

	protected boolean					pathBased;
	protected String					alternatePath;

	protected boolean					useLocalHost;
	protected UUID						hostUuid;
	protected String					hostName;
	protected Host						targetHost; //Either peer host, or the provided remote hostName

	/**
	 * Set by resolveHosts when the target Host is built from a name rather than fetched, and
	 * passed on to the AgentSocket constructor.
	 */
	protected boolean					nameOnlyHost;

	/** Flag if we simply want to backup metadata **/
	protected boolean					metadataOnly;
        protected boolean                                       compressed;

        /**
         * Passed to fileSystem.setPassword in doWork when it is not null.
         */
        protected String                                        baseDirectory;

	/**
	 * Reset at the start of runBackup and increased by the file data bytes read in backupRecord;
	 * used for the final throughput line.
	 */
	protected long						bytesTransferred;
        /**
         * Increased once per backupRecord call. It numbers each record on the wire and keys
         * pendingRecords, so acknowledgements can be matched back to paths.
         */
        protected long                                          sequenceNumber = 0;

	protected boolean                       loggingEnabled = false;
	protected boolean                       ready = false;
	/**
	 * Cap on per-path log lines, read from configuration with a default of 100; zero means no cap
	 * in logPath.
	 */
	protected int							maxLogMessages = 0;
	protected int							logMessageCount = 0;
	/**
	 * Counts paths that logPath skipped because the cap was reached; runBackup reports the total
	 * once at the end.
	 */
	protected int							suppressedLogCount = 0;
    
    /**
     * Non-null only between startKeepAlive and stopKeepAlive, which wrap the getLayer call in
     * backupRecord.
     */
    private KeepAliveThread keepAliveThread = null;
    
	/**
	 * Maps a sequence number, as a Long, to the path of a record sent but not yet acknowledged.
	 * handleAckRecord and handleErrorAck remove entries, so a missing key marks a repeat or
	 * unknown acknowledgement.
	 */
	protected TreeMap                                       pendingRecords = null;

    /**
     * The last exception that logError actually logged; a matching exception that follows it is
     * not logged again.
     */
    protected Exception                                     lastError = null;
    
    /**
     * Reused by readBlock so each block read does not allocate; a ByteBuffer returned by readBlock
     * is a view of it.
     */
    private byte[]                                          buffer = new byte[BUFFER_SIZE];
    
    protected CheckedFileList                               checkedFiles = null;

    /**
     * Read once from a system property in the constructor. When true, no socket is opened, the
     * handshake is skipped, and the write helpers drop their data.
     */
    protected final boolean noAgent;
    
    /**
     * Takes setID, incrementalID and device from the checked list when one is given. The logging
     * switch and the log cap are read from the control server here, so building a worker makes two
     * configuration calls.
     */
    public FileBackupWorker( TaskSignal signal, TaskRun taskRun, CheckedFileList checkedFiles ) {
        super( signal, taskRun );
        
        this.checkedFiles = checkedFiles;
        if( checkedFiles != null ) {
            setID = checkedFiles.getSetID();
            incrementalID = checkedFiles.getIncrementalID();
            device = checkedFiles.getDevice();
        }
        
        pathBased = true;
        useLocalHost = true;
        metadataOnly = false;
        compressed = false;
        
        nameOnlyHost = false;
        
        // Boolean.getBoolean is true only when the named system property exists and equals "true",
        // ignoring case.
        noAgent = Boolean.getBoolean( STRINGS[74] );
        
        loggingEnabled = readLoggingOption();
        ready = checkSupported();
        maxLogMessages = readMaxLogMessages();
        
        pendingRecords = new TreeMap();
    }

    /**
     * Leaves checkedFiles null, and leaves setID, incrementalID and device at their field
     * defaults.
     */
    public FileBackupWorker( TaskSignal signal, TaskRun taskRun ) {
        this( signal, taskRun, null );
    }
    
    /**
     * Yields false if the control server lookup throws ServerException, or if the value is
     * anything Boolean.parseBoolean does not read as true.
     */
    private boolean readLoggingOption() {
        boolean enabled = false;
        
        try {
            enabled = Boolean.parseBoolean( ControlServerClientFactory.getControlServerClient()
                    .getConfigOption( STRINGS[50], STRINGS[49] ).getValue() );
        }
        catch( ServerException e ) {
            LOG.error( STRINGS[48] );
        }
        
        return( enabled );
    }

    private boolean checkSupported() {
        return( true );
    }

    /**
     * Falls back to 100 when the lookup throws ServerException. A value that is not a number makes
     * Integer.parseInt throw NumberFormatException, which is not caught here and leaves the
     * constructor.
     */
    private int readMaxLogMessages() {
        int value = 100;
        
        try {
            value = Integer.parseInt( ControlServerClientFactory.getControlServerClient()
                    .getConfigOption( STRINGS[50], STRINGS[75] ).getValue() );
        }
        catch( ServerException ex ) {
            LOG.error( STRINGS[76] );
        }
        
        return( value );
    }

    /**
     * The source host comes from the task run. The target is the source host when useLocalHost is
     * set. Otherwise a hostUuid is looked up through the peer client, and with only a hostName a
     * placeholder Host is built. With neither, the method throws. For example, useLocalHost false,
     * hostUuid null and hostName set gives a placeholder with nameOnlyHost true.
     */
    protected void resolveHosts() throws ServerException {
        host = run.getHost();
        
        if( useLocalHost ) {
            targetHost = host;
        }
        else {
            // When both a UUID and a name are set, the UUID wins and the name is ignored.
            if( hostUuid == null ) {
                if( hostName != null ) {
                    targetHost = new Host( null, hostName, -1, new Quota( -1L ) );
                    nameOnlyHost = true;
                }
                else {
                    throw( new ServerException( STRINGS[43] ) );
                }
            }
            else {
                try {
                    targetHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK( hostUuid );
                }
                catch( OMException e ) {
                    throw( new ServerException( STRINGS[44] + hostUuid + STRINGS[0], e ) );
                }
                catch( OMNotFoundException e ) {
                    throw( new ServerException( STRINGS[45] + hostUuid + STRINGS[41], e ) );
                }
            }
        }
        
        LOG.info( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[42] + host.getHostName() + STRINGS[40] + targetHost.getHostName() + STRINGS[0] ) );
    }
    
    /**
     * Needs host, so resolveHosts must run first. Each failure is logged under the task run ID
     * before it is rethrown as a ServerException.
     */
    protected void loadSet() throws ServerException {
        try {            
            set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK( setID, host );
        }
        catch( OMException e ) {
            ServerException ex = new ServerException( STRINGS[37], e );
            
            LOG.error( new TaskLog4JMsg( run.getTaskRunID(), ex.getMessage() ) );
            
            throw( ex );
        }
        catch( OMNotFoundException e ) {
            ServerException ex =  new ServerException( STRINGS[36] + setID + STRINGS[32], e );

            LOG.error( new TaskLog4JMsg( run.getTaskRunID(), ex.getMessage() ) );
            
            throw( ex );
        }
        
        LOG.info( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[39] + setID + STRINGS[38] + incrementalID + STRINGS[0] ) );
    }
    
    /**
     * Needs both host and set from the earlier steps. A FileLayerException is logged twice, once
     * with the set ID and once with its own message, and then rethrown unchanged.
     */
    protected void openFileLayer() throws ServerException {
        try {
            backupRoot = PartitionFileLayer.getSetDir( host, set, set.getStorageDisk(), true );
        }
        catch( FileLayerException ex ) {
            LOG.error( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[15] + setID + STRINGS[0] ) );
            LOG.error( new TaskLog4JMsg( run.getTaskRunID(), ex.getMessage() ) );
            throw( ex );
        }
    }
    
    /**
     * Looks up the partition by the device string and the resolved host.
     */
    protected void loadPartition() throws ServerException {
        try {
            partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK( device, host );
        }
        catch( OMException e ) {
            throw( new ServerException( STRINGS[47] + device + STRINGS[0], e ) );
        }
        catch( OMNotFoundException e ) {
            throw( new ServerException( STRINGS[46] + device + STRINGS[32], e ) );
        }
    }
    
    /**
     * Needs set and partition. Besides a failed lookup, it rejects an incremental that is not
     * finished, or that is partially deleted, with a ServerException naming the incremental, set
     * and device.
     */
    protected void loadIncremental() throws ServerException {
        try {
            incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK( incrementalID, set, partition );
        }
        catch( OMException e ) {
            throw( new ServerException( STRINGS[34] + incrementalID + STRINGS[29] + setID + STRINGS[0], e ) );        
        }
        catch( OMNotFoundException e ) {
            throw( new ServerException( STRINGS[33] + incrementalID + STRINGS[29] + setID + STRINGS[32], e ) );
        }
        
        if( ! incremental.isIncrementalFinished() ) {
            throw( new ServerException( STRINGS[33] + incrementalID + STRINGS[2] + setID + STRINGS[35] + device + STRINGS[31] ) );
        }
        
        if( incremental.isPartiallyDeleted() ) {
            throw( new ServerException( STRINGS[33] + incrementalID + STRINGS[2] + setID + STRINGS[35] + device + STRINGS[30] ) );
        }        
    }

    @Override
    public void doWork() throws ServerException, InterruptedException {
        nameOnlyHost = false;
        
        try {
            resolveHosts();
            loadSet();
            openFileLayer();
            loadPartition();
            loadIncremental();

            //Initialize the FileObject layer
            fileSystem = new FileSystemSession( host, set, partition, incremental );

            if( baseDirectory != null ) {
                fileSystem.setPassword( baseDirectory );
            }
            
            // Cancellation is checked between phases, so an interrupt raised during setup stops
            // the task before any connection is made.
            signal.checkInterrupt();
            
            runBackup();

            LOG.info( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[72] + setID + STRINGS[38] + incrementalID + STRINGS[0] ) );
            
            signal.checkInterrupt();
        }
        catch( ServerException e ) {
            if( LOG.isDebugEnabled() ) {
                LOG.debug( STRINGS[71] );
            }
            
            throw( e );
        }
        catch( InterruptedException e ) {
            if( LOG.isDebugEnabled() ) {
                LOG.debug( STRINGS[73] );
            }
            
            throw( e );
        }
    }
    
    /**
     * Times the whole transfer. The file system is opened, the socket created and the handshake
     * performed only when the checked list has anything selected. The finally block closes the
     * socket and the session on every exit, including exceptions.
     */
    private void runBackup() throws ServerException, InterruptedException {
        long start = System.currentTimeMillis();
        bytesTransferred = 0;
        
        if( noAgent )
        	LOG.warn( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[5] ) );
        
        try {
            /*
             * before doing any work (even creating the AgentSocket), see if we actually have
             * anything to back up
             */
            if( checkedFiles.hasAnyChecked() ) {

        	// The session was created in doWork but is opened only here. A run with nothing
        	// checked skips open but still reaches close in the finally block.
        	fileSystem.open();
        	
        	if( ! noAgent ) {
                try {
					// The fourth argument carries nameOnlyHost from resolveHosts. A
					// CryptoException is wrapped so the method keeps throwing only ServerException
					// or InterruptedException.
					agentSocket = new AgentSocket( run.getTask(), targetHost, false, nameOnlyHost );
				} catch (CryptoException e) {
					throw( new ServerException( e ) );
				}
				
        		// agentWriter wraps the same socket and is used only for the buffered header and
        		// reply in negotiateProtocol.
        		agentWriter = new AgentChannel( agentSocket );
        	} else {
        		// Keeps agentSocket null, so the finally block skips close.
        		agentSocket = null;
        	}
        	
                signal.checkInterrupt();
        	
        	// The handshake must finish before the first frame is written, because the agent reply
        	// checked there decides whether the run goes on.
        	negotiateProtocol();
        	
                signal.checkInterrupt();
        	
            // begin of the root directory
            writeLong( 3790073327L );
        	
        	backupRootDirectory();
        	
            // end of the root directory
            writeLong( 3790073328L );

        	// The short-circuit on noAgent keeps the null socket from being used. An agent at
        	// version 65540 or later keeps sending acknowledgements after the root end marker, and
        	// this loop consumes them until the finish command. Any other command throws. Older
        	// agents skip the loop.
        	if( !noAgent && agentSocket.isVersionAtLeast( 65540L ) ) {
        		long count = -1;
        		
        		while( true ) {
        			long cmd = agentSocket.readCommand();
        			
                        if( cmd == 3790073334L ) {
                            // agent finished
                            break;
                        } else if( cmd == 3790073337L ) {
        				handleAckRecord();
        				continue;
                        } else if( cmd == 3790073336L ) {
        				count = handleErrorAck();
        				continue;
        			}
        		
        			throw( new ServerException( STRINGS[11] + cmd + "" ) );
        		}
        	}
        
        	// Emits a single summary line for the paths left out once the log cap was reached.
        	if( suppressedLogCount > 0 )
        		LOG.warn( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[9] + suppressedLogCount + STRINGS[7] + maxLogMessages + "" ) );
            } else {
                LOG.info( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[12] ) );            
            }
        } finally {
        	if( agentSocket != null )
        		agentSocket.close();
        	
        	// A failure while closing is logged rather than thrown, so it cannot replace an
        	// exception already leaving the try block.
        	if( fileSystem != null ) {
        	    try {
        	        fileSystem.close();
        	    } catch( Throwable throwable ) {
        	        LOG.error( STRINGS[10], throwable );
        	    }
        	}
        }

        long stop = System.currentTimeMillis();
        long ms = stop - start;
        LOG.info( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[13] + Quota.getFriendlyString( bytesTransferred ) + STRINGS[8] ) );

        // Example: 10,485,760 bytes in 2,000 ms gives 2.0 seconds and 5,242,880 bytes per second.
        // With ms equal to zero, double division gives Infinity, or NaN when no bytes moved.
        double seconds = ms / 1000.0d;
        double bytesPerSecond = bytesTransferred / seconds;
        LOG.info( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[6] + Quota.getFriendlyBPSString( bytesPerSecond ) ) );
    }

    /**
     * Returns true when the traces match, and the local diff holds that result. Both null gives
     * true; only one null, or different lengths, gives false. Frames are compared pairwise: class
     * and file names only when both are non-null, line numbers every time, and the whole frames
     * via equals when both method names are non-null.
     */
    private boolean sameStackTrace( StackTraceElement[] st1, StackTraceElement[] st2 ) {
        boolean diff = false;
        
        if( ((st1 == null) && (st2 != null)) || ((st2 == null) && (st1 != null)) ) {
        	diff = false;
        } else if( (st1 == null) && (st2 == null) ) {
        	diff = true;
        } else if( st1.length != st2.length ) {
        	diff = false;
        } else {
        	diff = true; // same unless a differing element is found
        	
        	for( int i = 0; i < st1.length; i++ ) {
        		StackTraceElement stackElement1 = st1[i];
        		StackTraceElement stackElement2 = st2[i];
        		
        		boolean ste1Null = (stackElement1 == null);
        		boolean ste2Null = (stackElement2 == null);
        		
        		if( (ste1Null && !ste2Null) || (ste2Null && !ste1Null) ) {
        			diff = false;
        			break;
        		}
        		
        		if( !ste1Null && !ste2Null ) {
        			String name1 = stackElement1.getClassName();
        			String name2 = stackElement2.getClassName();
        			
        			if( (name1 != null) && (name2 != null) && !name1.equals( name2 ) ) {
        				diff = false;
        				break;
        			}
        			
        			String file1 = stackElement1.getFileName();
        			String file2 = stackElement2.getFileName();
        			
        			if( (file1 != null) && (file2 != null) && !file1.equals( file2 ) ) {
        				diff = false;
        				break;
        			}
        			
        			if( stackElement1.getLineNumber() != stackElement2.getLineNumber() ) {
        				diff = false;
        				break;
        			}
        			
        			String method1 = stackElement1.getMethodName();
        			String method2 = stackElement2.getMethodName();
        			
        			if( (method1 != null) && (method2 != null) && !stackElement1.equals( stackElement2 ) ) {
        				diff = false;
        				break;
        			}
        		}
        	}
        }
        
        return( diff );
    }

    /**
     * Two throwables count as the same when both are null, or when they have the same class,
     * matching stack traces and, checked recursively, the same cause chain. The message text is
     * not compared. Recursion ends when both causes are null, and Throwable.getCause returns null
     * for a throwable that is its own cause.
     */
    private boolean sameError( Throwable th1, Throwable th2 ) {
    	boolean same = true;
    	
    	if( ((th1 == null) && (th2 != null)) || ((th2 == null) && (th1 != null)) ) {
    		same = false;
    	} else if( (th1 == null) && (th2 == null) ) {
    		same = true;
    	} else {
    		if( !th1.getClass().equals( th2.getClass() ) )
    			same = false;
    		else {
    			StackTraceElement[] st1 = th1.getStackTrace();
    			StackTraceElement[] st2 = th2.getStackTrace();
    			
    			same = sameStackTrace( st1, st2 );
    			
    			if( same ) {
    				Throwable cause1 = th1.getCause();
    				Throwable cause2 = th2.getCause();

    				same = sameError( cause1, cause2 );
    			}
    		}
    	}
    	
    	return( same );
    }
    
    /*
     * log the error unless it's the same as the last error we detected
     */
    protected void logError( String msg, Exception e ) {
    	// Because lastError changes only when something is logged, a failure repeated across 100
    	// files in a row yields one log entry. An error with a different class, trace or cause in
    	// between resets this, and the next repeat is logged again.
    	if( !sameError( e, lastError ) ) {
    		StringBuilder errMsg = new StringBuilder();
    		
    		errMsg.append( msg );
    		errMsg.append( STRINGS[77] );
    		errMsg.append( ExceptionFormatter.format( e ) );
    		
                        LOG.error( new TaskLog4JMsg( run.getTaskRunID(), errMsg.toString() ), e );

        	lastError = e;
    	}
    }
    
    /**
     * The root has no inode number of its own in the checked list, so its state is looked up under
     * -1, the same key backupDirectory uses for the root's listing. The empty name makes child
     * paths start from the bare entry names.
     */
    protected void backupRootDirectory() throws ServerException, InterruptedException {
        Inode root = null;

        try {
        	root = fileSystem.toHandle( fileSystem.getRoot() );
        }
        catch( Exception e ) {
            throw( new ServerException( STRINGS[4] + fileSystem.getRoot().getInodeNumber() + STRINGS[3] + incrementalID + STRINGS[2] + setID + STRINGS[1] + device + STRINGS[0], e ) );
        }
        
        int state = checkedFiles.getDirState( -1L );
        
        backupDirectory( fileSystem.getRoot(), "", root, state, true );
    }
    
    /* dir state 1 marks a fully checked tree */
    protected boolean isChecked( String name, int dirState, CheckedDirectory checkedDirectory ) {
        boolean checked = false;
        
        if( dirState == 1 ) {
            checked = true;
        }
        else {
            if( checkedDirectory != null ) {
                if( checkedDirectory.isAllFilesChecked() ) {
                    checked = true;
                }
                else {
                    if( checkedDirectory.isFileChecked( name ) ) {
                        checked = true;
                    }
                    else {
                        checked = false;
                    }
                }
            }
            else {
                checked = false;
            }
        }
        
        return( checked );
    }
    
    /**
     * A subdirectory is entered when its parent is fully checked, or when the checked list gives
     * the subdirectory's own inode number any non-zero state.
     */
    protected boolean shouldBackupDirectory( int state, long dirID ) {
        boolean backup = false;
        
        if( state == 1 ) {
            backup = true;
        }
        else {
            if( checkedFiles.getDirState( dirID ) != 0 ) {
                backup = true;
            }
        }
        
        return( backup );
    }
    
    /**
     * Works out this directory's effective state, returning at once for state 0. It reads the
     * entries, sends the directory's own record, then filters and sends each child, recursing into
     * subdirectories. A failure to read the entries or to send the directory record skips the
     * whole subtree without throwing.
     */
    protected void backupDirectory( InodePointer directory, String name,  Inode dir, int dirState, boolean rootDirectory )
    throws ServerException, InterruptedException {
    	Map map = null;
    	FsDirectory fsDir = null;
        CheckedDirectory checkedDir = null;
        int name_state = 0;
        
	// A fully checked parent passes state 1 down, so no descendant of a full tree consults the
	// checked list again.
	if( dirState == 1 ) {
        	name_state = dirState;
        }
        else {
            // The root uses the state passed in by backupRootDirectory; every other directory
            // looks up its own inode number.
            if( rootDirectory ) {
                name_state = dirState;
            }
            else {
		name_state = checkedFiles.getDirState( directory.getInodeNumber() );
            }
	}
        
        if( name_state == 0 ) {
            return;
        }
        
        // Only a partially checked directory needs the per-name listing that isChecked reads. The
        // root's listing is keyed by -1.
        if( name_state != 1 ) {
            if( rootDirectory ) {
        	checkedDir = checkedFiles.getDirectory( -1L );
            }
            else {
        	checkedDir = checkedFiles.getDirectory( directory.getInodeNumber() );
            }
        }
        
        signal.checkInterrupt();

        try {
        	fsDir = fileSystem.getDirectory( dir );
        	
        	if( rootDirectory ) {
        		// Only the root's FsDirectory is attached to the session, and that happens before
        		// its entries are read.
        		fileSystem.attach( fsDir );
        	}
        	
        	map = fsDir.getEntries();
        } catch( Exception e ) {
                StringBuilder errMsg = new StringBuilder();
        	
                errMsg.append( STRINGS[62] );
                errMsg.append( name );
                errMsg.append( STRINGS[52] );
                errMsg.append( STRINGS[53] );
        	
            logError( errMsg.toString(), e );
            
        	return;
        }

        try {
        	// The directory record goes out before any child record, so a parent always precedes
        	// its contents in the stream.
        	backupRecord( dir, name );
        } catch( Exception e ) {
        	// The first 50 failures are each passed to logError. After that, only counts divisible
        	// by 5000 are logged, starting at 5000, until the count reaches 4.29496729E08. Then
        	// one limit message is logged, and counting stops because neither branch matches. The
        	// count is static and so carries over across runs in the same JVM.
        	if( directoryErrorCount < 50 ) {
                StringBuilder errMsg = new StringBuilder();
        	
                errMsg.append( STRINGS[56] );
                errMsg.append( name );
                errMsg.append( STRINGS[60] );
                
        		logError( errMsg.toString(), e );    			
        		
        		directoryErrorCount += 1;
        	} else if( (directoryErrorCount < 4.29496729E08) && (directoryErrorCount >= 50) ) {
        	        if( directoryErrorCount % 5000 == 0 ) {
        		    logError( STRINGS[51], e );
        		}
        		
        		directoryErrorCount += 1;
        	}

        	if( (directoryErrorCount >= 4.29496729E08) && !directoryErrorLimitReached ) {
        		logError( STRINGS[58], e );
        		directoryErrorLimitReached = true;
        	}
        	
        	return;
        }
        
        signal.checkInterrupt();

        // Children are visited in whatever order the map returned by getEntries iterates its keys.
        java.util.Set keys = map.keySet();

        for( Iterator iter = keys.iterator(); iter.hasNext(); ) {
            signal.checkInterrupt();

            String fileName = (String)iter.next();

            // Skips the empty name and the name held in STRINGS[54].
            if( fileName.equals( "" ) || fileName.equals( STRINGS[54] ) ) {
            	continue;
            }
            
            StringBuilder subdir = new StringBuilder();
            
			// The child path is the parent name followed directly by the entry name; no separator
			// is inserted here.
			subdir.append( name );
			subdir.append( fileName );
			
			String subName = subdir.toString();
            
			InodePointer fsFile = (InodePointer)map.get( fileName );
        
        	Inode file = null;
        	
			try {
				// A child that cannot be turned into an Inode is logged and skipped, and the loop
				// goes on with its siblings.
				file = fileSystem.toHandle( fsFile );
			} catch( Exception e ) {
                                StringBuilder errMsg = new StringBuilder();
                                
                                errMsg.append( STRINGS[61] );
                                errMsg.append( subName );
                                errMsg.append( STRINGS[52] );
                                errMsg.append( STRINGS[53] );
                                
				logError( errMsg.toString(), e );
				
				continue;
			}
            
			// 16384 is the directory type
			if( FileModes.extractType( file ) != 16384 ) {
				// Non-directories pass through isChecked using this directory's state and listing.
				// Directories are filtered by shouldBackupDirectory on the child's inode number
				// instead.
				if( !isChecked( fileName, name_state, checkedDir ) ) {
					continue;
				}
			} else if( !shouldBackupDirectory( name_state, fsFile.getInodeNumber() ) ) {
				continue;
			}

			if( FileModes.extractType( file ) != 16384 ) {
				try {
					backupRecord( file, subName );
				} catch( Exception e ) {
					// Same rate limiting as for directories, but on fileErrorCount and
					// fileErrorLimitReached, so file and directory failures are capped separately.
					if( fileErrorCount < 50 ) {
                                            StringBuilder errMsg = new StringBuilder();
                                            
                                            errMsg.append( STRINGS[55] );
                                            errMsg.append( subName );
                                            errMsg.append( STRINGS[60] );
                                            
						logError( errMsg.toString(), e );    			
        		
						fileErrorCount += 1;
					} else if( (fileErrorCount < 4.29496729E08) && (fileErrorCount >= 50) ) {
					    if( fileErrorCount % 5000 == 0 ) {
						logError( STRINGS[59], e );
					    }
					    
					    fileErrorCount += 1;
					}
					
					if( (fileErrorCount >= 4.29496729E08) && !fileErrorLimitReached ) {
						fileErrorLimitReached = true;
						logError( STRINGS[57], e );
					}
					
					continue;
				}
			} else {
	            // Recursion depth follows the depth of the directory tree, and each level adds a
	            // Java stack frame.
	            backupDirectory( fsFile, subName + "", file, name_state, false );
			}
    	}
    }
    
    /**
     * Reads the record number that follows the acknowledgement command and moves the matching path
     * from pendingRecords into the path log.
     */
    private void handleAckRecord() throws ServerException {
        long recordNumber = agentSocket.readLong();
        String path = (String)pendingRecords.remove( new Long( recordNumber ) );
        
        /*
         * it's possible that we already received (duplicate) record ACKs (e.g. if we handle an
         * error record)
         */
        if( path != null ) {
            logPath( path );
        }
    }

    /**
     * Reads the record number and the agent's error text. The warning is logged only if the record
     * was still pending, and the number is returned so backupRecord can tell whether the error
     * concerns the file it is currently sending.
     */
    private long handleErrorAck() throws ServerException {
        long recordNumber = agentSocket.readLong();
        String error = agentSocket.readString();

        String path = (String)pendingRecords.remove( new Long( recordNumber ) );

        if( path != null ) {
    		LOG.warn( new TaskLog4JMsg( run.getTaskRunID(), error ) );
    	}
    	
    	return( recordNumber );
    }

    /**
     * Reads until length bytes arrive or the node returns -1. If the node returns -1 after 5,000
     * of 32,768 bytes, the buffer holds 5,000 bytes; if it returns -1 at once, the buffer is
     * empty. The result is a view of the shared buffer, so it must be written out before the next
     * call overwrites it.
     */
    private ByteBuffer readBlock( int length, Node2 nd ) throws IOException {
    	int total = 0;
    	int amt = length;
    	int p = 0;
    	byte[] buffer = this.buffer;
    	
    	if( buffer.length < length )
    		this.buffer = buffer = new byte[length];
    	
    	while( (amt > 0) ) {
    		int read = nd.read( buffer, p, amt );
    		
    		if( (read == -1) ) {
    			break;
    		}
    		
    		p += read;
    		total += read;
    		amt -= read;
    	}
    	
    	return( ByteBuffer.wrap( buffer, 0, total ) );
    }

    private void logPath( String path ) {
        if( !loggingEnabled )
            return;
        
        // With a cap of 100, paths 1 to 100 are logged and the 101st and later only add to
        // suppressedLogCount. With a cap of 0 the first test is true every time, so nothing is
        // suppressed.
        if( (maxLogMessages == 0) || (logMessageCount < maxLogMessages) ) {
            StringBuilder file = new StringBuilder();
            
            file.append( STRINGS[69] );

            // When pathBased is false, alternatePath is put in front of the path; a null
            // alternatePath is appended as the text "null" by StringBuilder.
            if( pathBased ) {
                file.append( path );
            } else {
                file.append( alternatePath );
                file.append( path );
            }
            
            file.append( STRINGS[70] );
            
            LOG.info( new TaskLog4JMsg( run.getTaskRunID(), file.toString() ) );
            logMessageCount++;
        }
        else if( logMessageCount >= maxLogMessages ) {
            suppressedLogCount++;
        }
    }
    
    /**
     * Writes a keep-alive command about every 10 seconds until requestStop is called. Interrupts
     * during the wait are ignored, and a ServerException from the write ends the thread without
     * reporting it.
     */
    private class KeepAliveThread extends Thread {
        private AgentSocket socket = null;
        private boolean stop = false;
        
        public KeepAliveThread( AgentSocket socket ) {
            this.socket = socket;
            this.stop = false;
        }
        
        @Override
        public synchronized void run() {
            try {
                while( !stop ) {
                    try {
                        // wait releases this object's monitor, which lets stopKeepAlive enter its
                        // synchronized block and notify the thread while run is still inside its
                        // synchronized body.
                        wait( 10000 );
                    }
                    catch( InterruptedException e ) {
                    }
                    
                    // The flag is checked again after waking, so a stop requested during the wait
                    // produces no further write.
                    if( !stop ) {
                        // keep-alive command
                        socket.writeInt( 3790071289L );
                    }
                }
            }
            catch( ServerException e ) {
            }
        }
        
        public synchronized void requestStop() {
            stop = true;
        }
    }
    
    /**
     * A new thread is created on every call, writing to whatever agentSocket holds at that moment.
     */
    private void startKeepAlive() {
        keepAliveThread = new KeepAliveThread( agentSocket );
        keepAliveThread.start();
    }
    
    /**
     * Sets the flag and notifies under the thread's monitor so the wait ends promptly, then joins
     * so the thread has ended before return. An interrupted join is swallowed and the field is
     * still cleared.
     */
    private void stopKeepAlive() {
        if( keepAliveThread != null ) {
            synchronized( keepAliveThread ) {
                keepAliveThread.requestStop();
                keepAliveThread.notify();
            }
            
            try {
                keepAliveThread.join();
            }
            catch( InterruptedException e ) {
            }
            
            keepAliveThread = null;
        }
    }
    
    /**
     * Handles commands while pollReadable reports data, then returns. The result is the record
     * number of the last error acknowledgement handled, or -1 if there was none. Any command other
     * than the two acknowledgement types throws.
     */
    private long waitForAck() throws ServerException {
    	long count = -1;

    	while( agentSocket.pollReadable() )
		{
			long cmd = agentSocket.readCommand();
	
		    if( cmd == 3790073337L ) {
				handleAckRecord();
				continue;
		    } else if( cmd == 3790073336L ) {
				count = handleErrorAck();
				continue;
			}
		
			throw( new ServerException( STRINGS[14] + cmd + "" ) );
		}

    	return( count );
    }
    
    /**
     * Frames one entry: the new-record command, the metadata length and the serialized metadata, a
     * data-begin marker with the sequence number, then file blocks or a link target, then the two
     * end markers. Acknowledgements are drained first on every 1000th record, for example sequence
     * numbers 1000 and 2000.
     */
    private void backupRecord( Inode file, String name ) throws ServerException, InterruptedException {
        signal.checkInterrupt();
        
        sequenceNumber++;
        
        if( LOG.isDebugEnabled() ) {
            LOG.debug( STRINGS[27] + name );
        }

        try {
        	/*
        	 * every 1000 records, process any acknowledgements sent by the agent
        	 */
        	if( (sequenceNumber % 1000) == 0L ) {
        		waitForAck();
        	}
        	
        	int fileType = FileModes.extractType( file );
        	
        	/* request a new record */
        	if( !noAgent ) {
        		agentSocket.writeInt( 3790073329L );
        	}
        	
        	/* figure out how long the metadata for the record is, and build the buffer */
    		KeyValueMap record = new KeyValueMap();
    		
    		// The visitor fills record with the metadata for this entry and path, using the
    		// session.
    		RecordVisitor util = new RecordVisitor( name, record, fileSystem );
    		file.accept( util );
    		
    		// The length is computed before serializing so it can go on the wire ahead of the
    		// metadata bytes.
    		int recordLength = record.serializedLength();
    		
    		/* write out the file metadata */
        	writeLong( recordLength );

        	/* XXX: optimize this! (no need to keep allocating buffers like this!) */
    		ByteBuffer buf = ByteBuffer.wrap( new byte[recordLength] );
    		
    		record.serialize( buf, 0 );

    		if( ! noAgent ) {
    		    agentSocket.writeBuffer( buf );
    		}

            // begin of the data entry
            writeLong( 3790073331L );
            writeCounter( sequenceNumber );
    		
    		// The record is registered as pending before its data is sent, so an acknowledgement
    		// handled during the block loop can already find it.
    		pendingRecords.put( new Long( sequenceNumber ), name );
        	long seqNum = -1;
            boolean isAcknowledged = false;

            // 32768 is the regular file type
            if( fileType == 32768 ) {
                    Node2 nd = null;
            	ByteBuffer buffer = null;
                long written = 0;
                long remaining = file.getSize();
                    long checkCount = 0L;
                    final long CHECK_COUNT_MAX = 3200L; // check every N blocks

                    if( remaining > 0 ) {
                        // The keep-alive thread runs only while getLayer is called, and the
                        // finally block stops it even when getLayer throws.
                        startKeepAlive();
                        try {
                            nd = fileSystem.getLayer( file );
                        } finally {
                            stopKeepAlive();
                        }
                    }

            	while( remaining > 0 ) {
            		signal.checkInterrupt();
            		
            		// Every 3200 blocks, about 104,857,600 bytes at 32,768 per block, pending
            		// acknowledgements are drained. If the agent sent an error for this very
            		// record, the remaining data is not sent and the size check below is skipped.
            		checkCount++;
					if( checkCount % CHECK_COUNT_MAX == 0L ) {
						if( waitForAck() == sequenceNumber ) {
							isAcknowledged = true;
							break;
						}
					}
            		
            		// A 70,000-byte file is read as 32,768, then 32,768, then 4,464 bytes.
            		int toRead = (int)Math.min( remaining, MAX_BLOCK_SIZE );
            		
            		buffer = readBlock( toRead, nd );

            		
            		// The block actually read can be shorter than asked for when the source ends
            		// early, so the frame length is taken from the buffer.
            		toRead = buffer.remaining();

            		if( LOG.isDebugEnabled() ) {
            			LOG.debug( STRINGS[17] + toRead + STRINGS[24] + name + "" );
            		}
            		
                    /*
                     * XXX: how can we gracefully recover from a read error in order to keep
                     * the backup going? (this is different from a hole).
                     */
                    if( toRead <= 0 ) {
                        LOG.warn( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[26] + remaining + STRINGS[20] + this.buffer.length + STRINGS[25] + MAX_BLOCK_SIZE + STRINGS[23] + toRead ) );
                    	break;
                    } 
                    
                    // block data
                    writeLong( 3790073335L );
                    writeCounter( sequenceNumber );
                    writeLong( toRead );
            		
                	if( !noAgent ) {
                	    agentSocket.writeBuffer( buffer );
                	}
                	
                    written += toRead;
                    remaining -= toRead;
            	}
            	
                    // Counts the bytes actually sent, even when the loop ended early.
                    bytesTransferred += written;

                    // Example: a recorded size of 70,000 with only 65,536 bytes readable throws
                    // here, unless the agent had already sent an error for this record.
                    if( (!isAcknowledged) && (written != file.getSize()) ) {
                        throw( new ServerException( STRINGS[28] + name + STRINGS[16] + written + STRINGS[22] + file.getSize() + "" ) );
                    }
            } else if( fileType == 40960 ) {
            	// 40960 is the symbolic link type
            	String linkData = fileSystem.getFileObject( file ).getLinkTarget();
            	
            	writeBytes( linkData.getBytes( STRINGS[18] ) );
            }
        	
            // end of the data entry, then end of the record
            writeLong( 3790073332L );
            writeLong( 3790073330L );
    	} catch( UncheckedInterruptedException e ) {
			LOG.warn( ( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[21] + name + STRINGS[0] ) ).toString() );
            
    		throw( e );
    	} catch( Exception e ) {
            throw( new ServerException( STRINGS[19] + name + STRINGS[0], e ) );
        }
    }

    /**
     * Logs the set, incremental and creation time, then sends the header and flushes it. The reply
     * buffer must hold exactly 4 bytes, and the local version holds that byte count. The single
     * value read from it must equal the one accepted constant. Two other known values and every
     * unknown value throw, and an unknown one is put in the message.
     */
    private void negotiateProtocol() throws ServerException {
        LOG.info( new TaskLog4JMsg( run.getTaskRunID(), STRINGS[63] + set.getSetID() + STRINGS[38] + incremental.getIncrementalID() + STRINGS[68] + incremental.getTimeIncrementalCreated() + STRINGS[0] ) );

        if( noAgent ) {
            return;
        }

        sendHeader();

        agentWriter.flush();

        try {
            agentWriter.receiveBuffer();
        }
        catch( CryptoException e ) {
            throw( new ServerException( e ) );
        }

        int version = agentWriter.remaining();
        
        if( version != 4 ) {
            throw( new ServerException( STRINGS[65] ) );
        }
        
        long response = agentWriter.readInt();
        
        if( response == 3790071286L ) {
        	throw( new ServerException( STRINGS[67] ) );
        } else if( response == 3790071280L ) {
        	throw( new ServerException( STRINGS[66] ) );
        } else if( response != 3790071281L ) {
        	throw( new ServerException( STRINGS[64] + response + STRINGS[0] ) );
        }    	
    }

    /**
     * The order of the fields written here is the wire layout, so reordering or inserting a field
     * changes what the peer receives. The alternate path is sent only when pathBased is false and
     * the path is non-null; otherwise a zero length is written. Strings go out as a length
     * followed by their bytes.
     */
    protected void sendHeader() throws ServerException {
        agentWriter.reset();
        
        agentWriter.writeInt( getRequestCode() );
        agentWriter.writeInt( set.getSetID() );
        agentWriter.writeInt( incremental.getIncrementalID() );
        agentWriter.writeInt( partition.getFSType() );
        
    	agentWriter.writeBoolean( pathBased );
    	
    	if( pathBased || (alternatePath == null) ) {
            agentWriter.writeInt( 0L );
        } else {
            agentWriter.writeInt( alternatePath.getBytes().length );
            agentWriter.writeBytes( alternatePath.getBytes() );
        }
    	        
        agentWriter.writeInt( incremental.getDevice().getDevicePath().getBytes().length );
        agentWriter.writeBytes( incremental.getDevice().getDevicePath().getBytes() );
        agentWriter.writeInt( incremental.getTimeIncrementalCreated().toString().length() );
        agentWriter.writeBytes( incremental.getTimeIncrementalCreated().toString().getBytes() );
        agentWriter.writeInt( (long) MAX_BLOCK_SIZE );
        
        agentWriter.writeBoolean( compressed );
        agentWriter.writeBoolean( metadataOnly );
    }

    /**
     * The first value of the header. The method is protected and non-final, so a subclass can
     * override it to send a different request code while reusing the rest of the header.
     */
    protected long getRequestCode() {
        return( 3790073326L );
    }
    
    /**
     * @return the hostUuid
     */
    public UUID getHostUuid() {
        return( hostUuid );
    }

    /**
     * @param hostUuid the hostUuid to set
     */
    public void setHostUuid( UUID hostUuid ) {
        this.hostUuid = hostUuid;
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
        return( hostName );
    }

    /**
     * @param hostName the hostName to set
     */
    public void setHostName( String hostName ) {
        this.hostName = hostName;
    }

    /**
     * @return the useLocalHost
     */
    public boolean isUseLocalHost() {
        return( useLocalHost );
    }

    /**
     * @param useLocalHost the useLocalHost to set
     */
    public void setUseLocalHost( boolean useLocalHost ) {
        this.useLocalHost = useLocalHost;
    }
    
    /**
     * Stores all three host settings at once; resolveHosts reads them only when doWork runs.
     */
    public void configureHost( boolean localHost, UUID hostUuid, String hostName ) {
        setUseLocalHost( localHost );
        setHostUuid( hostUuid );
        setHostName( hostName );
    }

    /**
	 * @param baseDirectory the baseDirectory to set
	 */
	public void setBaseDirectory( String baseDirectory ) {
		this.baseDirectory = baseDirectory;
	}

	/**
	 * @return the compressed
	 */
	public boolean isCompressed() {
		return( compressed );
	}

	/**
	 * @param compressed the compressed to set
	 */
	public void setCompressed( boolean compressed ) {
		this.compressed = compressed;
	}
	
	/**
	 * The compressed flag is sent in the header, and the base directory is passed to the session
	 * in doWork.
	 */
	public void configureCompressionAndBase( boolean compressed, String baseDirectory ) {
	    setCompressed( compressed );
            setBaseDirectory( baseDirectory );
	}

    /**
     * @return the metadataOnly
     */
    public boolean isMetadataOnly() {
        return (metadataOnly);
    }

    /**
     * @param metadataOnly the metadataOnly to set
     */
    public void setMetadataOnly(boolean metadataOnly) {
        this.metadataOnly = metadataOnly;
    }

    /**
     * @return the pathBased
     */
    public boolean isPathBased() {
        return (pathBased);
    }

    /**
     * @param pathBased the pathBased to set
     */
    public void setPathBased(boolean pathBased) {
        this.pathBased = pathBased;
    }
    
    /**
     * pathBased and alternatePath together decide what sendHeader sends and how logPath prefixes
     * paths.
     */
    public void setPathBasedAndAlternate( boolean pathBased, String alternatePath ) {
        setPathBased( pathBased );
        setAlternatePath( alternatePath );
    }

    /**
     * @return the alternatePath
     */
    public String getAlternatePath() {
        return (alternatePath);
    }

    /**
     * @param alternatePath the alternatePath to set
     */
    public void setAlternatePath(String alternatePath) {
        this.alternatePath = alternatePath;
    }

    /**
     * Each write helper returns without writing when noAgent is set. The assert is checked only
     * with assertions enabled. The helper names map to other socket calls: writeLong uses
     * writeInt, writeCounter uses writeLong, writeInt uses writeShort, and writeBytes wraps the
     * array in a ByteBuffer.
     */
    private void writeBytes( byte[] array ) throws ServerException {
    	if( noAgent )
    		return;
    	
    	assert( agentSocket != null );

        	agentSocket.writeBuffer( ByteBuffer.wrap( array ) );
    }
    
    private void writeLong( long value ) throws ServerException {
    	if( noAgent )
    		return;
    	
    	assert( agentSocket != null );

        	agentSocket.writeInt( value );
    }
    
    private void writeCounter( long value ) throws ServerException {
    	if( noAgent )
    		return;
    	
    	assert( agentSocket != null );

        	agentSocket.writeLong( value );
    }
    
    private void writeInt( int value ) throws ServerException {
    	if( noAgent )
    		return;
    	
    	assert( agentSocket != null );

        	agentSocket.writeShort( value );
    }
    
    /**
     * Returns an anonymous SocketHandler that overrides nothing.
     */
    private SocketHandler createSocketHandler() {
        return( new SocketHandler() {
        } );
    }
    
    /**
     * Static, so every FileBackupWorker in the JVM shares these counts and nothing in this class
     * resets them. They are compared against the 4.29496729E08 cap in backupDirectory.
     */
    public static double directoryErrorCount = 0;
    public static double fileErrorCount = 0;
    
    /**
     * Each flag turns true the first time its counter reaches the cap, so the limit message for
     * that kind of error is logged once per JVM.
     */
    public static boolean fileErrorLimitReached = false;
    public static boolean directoryErrorLimitReached = false;
}
