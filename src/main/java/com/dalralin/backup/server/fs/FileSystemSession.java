/*
 * Opens one incremental of a host's set and partition as a readable file system and looks up files
 * in it. open gets a partition file layer from FileLayerFactory, builds a BlockWriter and a Reader
 * on it, opens the incremental's cached file through the layer's checker, wraps these in a
 * FileSystemStream, keyed from the password when the set uses encryption, and initializes the
 * partition's FileSystem on that stream. The lookup, resolve and typed getters all go through that
 * file system, and those that check for it throw IllegalStateException before open has set it.
 * close hands every resource back and logs failures instead of throwing.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.Reader;
import com.dalralin.backup.server.filelayer.config.CryptoKeyFactory;
import com.dalralin.backup.server.filelayer.extent.BlockWriter;
import com.dalralin.backup.server.filelayer.index.CachedFile;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.block.FileSystemStream;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileSystemSession {
	protected static Logger log = Logger.getLogger(FileSystemSession.class
			.getName());
	private Host host;
	private Set set;
	private Partition partition;
	private Incremental incremental;
	/**
	 * Read only by open when the set uses encryption; a null password there makes toCharArray
	 * throw, which the catch in open turns into a ServerException.
	 */
	protected String password;
	/**
	 * The field named reader holds a BlockWriter and writer holds a Reader; both are built on
	 * session in open and closed in close.
	 */
	protected BlockWriter reader;
	protected Reader writer;
	/**
	 * Obtained from the layer's checker for the incremental in open and handed back to the same
	 * checker in close.
	 */
	protected CachedFile blockStore;
	protected FileSystem fileSystem;
	/**
	 * Set to null once closed so a second close does not close it again.
	 */
	protected FileSystemStream volume;
	protected CryptoKey encryption;
	protected PartitionFileLayer session;

	public FileSystemSession(Host host, Set set, Partition partition,
			Incremental incremental) {
		// Without a password, open succeeds only for sets that do not use encryption.
		this(host, set, partition, incremental, null);
	}

	public FileSystemSession(Host host, Set set, Partition partition,
			Incremental incremental, String password) {
		this.host = host;
		this.set = set;
		this.partition = partition;
		this.incremental = incremental;
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Host getHost() {
		return this.host;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	public Set getSet() {
		return this.set;
	}

	public void setSet(Set set) {
		this.set = set;
	}

	public Partition getPartition() {
		return this.partition;
	}

	public void setPartition(Partition partition) {
		this.partition = partition;
	}

	public Incremental getIncremental() {
		return this.incremental;
	}

	public void setIncremental(Incremental incremental) {
		this.incremental = incremental;
	}

	public void open() throws ServerException {
		// The file layer must come first, since the two block helpers and the cached file are
		// built from it; if a later step throws, fields already set stay set and close releases
		// whichever are non-null.
		this.session = FileLayerFactory.getInstance().open(this.host,
				this.set, this.partition, true);

		this.reader = new BlockWriter(this.session);
		this.writer = new Reader(this.session);
		this.blockStore = this.session.getChecker().open(this.incremental);
		// Encrypted sets derive a CryptoKey from the set and password and use the four-argument
		// stream; any exception in this step, including key creation, becomes a ServerException
		// whose message ends with the cause's message, or nothing when it has none.
		if (this.set.isUsingEncryption()) {
			try {
				this.encryption = CryptoKeyFactory.create(this.set,
						this.password.toCharArray());
				this.volume = new FileSystemStream(this.blockStore, this.reader,
						this.writer, this.encryption);
			} catch (Exception ex) {
				throw new ServerException(strings[10]
						+ (ex.getMessage() != null ? ex.getMessage() : ""), ex);
			}
		} else {
			try {
				this.volume = new FileSystemStream(this.blockStore, this.reader,
						this.writer);
			} catch (InvalidArgumentException ex) {
				throw new ServerException(ex);
			}
		}
		try {
			// The file system type is taken from the Partition, not probed; an init failure is
			// reported with the incremental ID, set ID and device path in the message.
			this.fileSystem = this.partition.getFileSystem();
			this.fileSystem.init(this.volume);
		} catch (Exception ex) {
			throw new ServerException(strings[8]
					+ this.incremental.getIncrementalID() + strings[12]
					+ this.set.getSetID() + strings[9]
					+ this.partition.getDevicePath() + strings[11], ex);
		}
	}

	/**
	 * Each resource is released in its own try so one failure is logged and later releases still
	 * run; the order is stream, the two block helpers, cached file, then the file layer itself.
	 */
	public void close() {
		if (this.volume != null) {
			try {
				this.volume.close();
			} catch (IOException ex) {
				log.error(strings[3], ex);
			}
			this.volume = null;
		}
		if (this.reader != null) {
			try {
				this.reader.close();
			} catch (Throwable ex) {
				log.error(strings[6], ex);
			}
		}
		if (this.writer != null) {
			try {
				this.writer.close();
			} catch (Throwable ex) {
				log.error(strings[5], ex);
			}
		}
		// The cached file goes back through the session's checker, so it is skipped when there is
		// no session.
		if ((this.blockStore != null) && (this.session != null)) {
			try {
				this.session.getChecker().release(this.blockStore);
			} catch (Throwable ex) {
				log.error(strings[7], ex);
			}
		}
		if (this.session != null) {
			try {
				FileLayerFactory.getInstance().release(this.session);
			} catch (Throwable ex) {
				log.error(strings[4], ex);
			}
		}
	}

	public FileSystemSession.Entry lookup(String absolute)
			throws ServerException {
		Inode handle = null;
		DataNode node = null;
		if (absolute == null) {
			throw new ServerException(strings[14]);
		}
		try {
			// getNode throws FsException when a component is missing; it is rethrown as a
			// ServerException with the same message.
			InodePointer pointer = this.fileSystem.getNode(absolute);
			handle = this.fileSystem.getHandle(pointer);
			int type = FileModes.extractType(handle);
			// Only an inode whose extracted type equals 32768 is accepted; any other type fails
			// here, naming the path, before getItem is called.
			if (type != 32768) {
				throw new ServerException(strings[16] + absolute
						+ strings[17]);
			}
			// A mismatched item surfaces as ClassCastException, not ServerException.
			node = ((DataNode) this.fileSystem
					.getItem(handle));

			return new FileSystemSession.Entry(handle, node);
		} catch (FsException fserr) {
			throw new ServerException(fserr.getMessage(), fserr);
		} catch (IOException ioerr) {
			throw new ServerException(strings[15] + ioerr.getMessage(), ioerr);
		}
	}

	/**
	 * Inner class, so each Entry belongs to a session; it pairs an inode with its data node.
	 */
	public class Entry {
		Inode handle;
		DataNode node;

		public Entry(Inode handle, DataNode node) {
			this.handle = handle;
			this.node = node;
		}

		public int getType() {
			return FileModes.extractType(this.handle);
		}

		public long getLength() {
			// The length comes from the inode's size, not from the node.
			return this.handle.getSize();
		}

		public Node2 getLayer() {
			return this.node.getNode2();
		}
	}

	/**
	 * Shared body of the typed getters: Class.cast checks the item against the requested class, so
	 * a mismatch throws ClassCastException unwrapped while a null item passes through as null;
	 * IOException becomes a ServerException naming the class.
	 */
	protected FileObject getAs(Inode handle, Class object) throws ServerException {
		if (this.fileSystem == null) {
			throw new IllegalStateException(strings[0]);
		}
		try {
			return (FileObject) (object.cast(this.fileSystem.getItem(handle)));
		} catch (IOException ioerr) {
			throw new ServerException(strings[13]
					+ object.getSimpleName(), ioerr);
		}
	}

	/**
	 * Each pointer overload converts through toHandle and then delegates to its inode overload, so
	 * both forms share the same checks.
	 */
	public BlockStore getStore(InodePointer ptr)
			throws ServerException {
		return getStore(toHandle(ptr));
	}

	public BlockStore getStore(Inode handle) throws ServerException {
		return ((BlockStore) getAs(handle, BlockStore.class));
	}

	public FsDirectory getDirectory(InodePointer ptr)
			throws ServerException {
		return getDirectory(toHandle(ptr));
	}

	public FsDirectory getDirectory(Inode handle)
			throws ServerException {
		return ((FsDirectory) getAs(handle,
				FsDirectory.class));
	}

	public DataNode getNode(InodePointer ptr)
			throws ServerException {
		return getNode(toHandle(ptr));
	}

	public DataNode getNode(Inode handle)
			throws ServerException {
		return ((DataNode) getAs(handle,
				DataNode.class));
	}

	public FileEntry getFileObject(InodePointer ptr)
			throws ServerException {
		return getFileObject(toHandle(ptr));
	}

	public FileEntry getFileObject(Inode handle)
			throws ServerException {
		return ((FileEntry) getAs(handle,
				FileEntry.class));
	}

	public Node2 getLayer(Inode handle) throws ServerException {
		return getNode(handle).getNode2();
	}

	/**
	 * The name goes through resolve below, not through the file system's getNode, before the
	 * node's Node2 is read.
	 */
	public Node2 getLayer(String filename) throws ServerException {
		return getNode(resolve(filename)).getNode2();
	}

	/**
	 * @return the file system of the open recovery point, or null before {@link #open()}
	 */
	public FileSystem getFileSystem() {
		return this.fileSystem;
	}

	public InodePointer getRoot() {
		if (this.fileSystem == null) {
			throw new IllegalStateException(strings[0]);
		}
		return this.fileSystem.getRoot();
	}

	public Inode toHandle(InodePointer ptr) throws ServerException {
		if (this.fileSystem == null) {
			throw new IllegalStateException(strings[0]);
		}
		try {
			// An IOException from loading the inode is wrapped in a ServerException with a table
			// message.
			return this.fileSystem.getHandle(ptr);
		} catch (IOException ex) {
			throw new ServerException(strings[18], ex);
		}
	}

	public InodePointer resolve(String absolute) throws ServerException {
		if (this.fileSystem == null) {
			throw new IllegalStateException(strings[0]);
		}
		InodePointer handle = null;
		List elementList = new ArrayList();

		for (String s : absolute.split("")) {
			// Elements matching the table pattern are skipped; each kept element is then logged at
			// warn level before the walk.
			if (s.matches(strings[2])) {
				continue;
			}
			elementList.add(s);
		}
		for (String s : (List<String>) elementList) {
			log.warn(strings[1] + s);
		}
		try {
			// walk returns null when a component is missing, and resolve passes that null back
			// instead of throwing, unlike the file system's getNode.
			handle = this.fileSystem.walk(elementList);
		} catch (FsException fserr) {
			throw new ServerException(fserr);
		} catch (IOException ioerr) {
			throw new ServerException(ioerr);
		}
		return handle;
	}

	public Boolean isRoot(InodePointer ptr) {
		if (this.fileSystem == null) {
			throw new IllegalStateException(strings[0]);
		}
		// The answer rests on the root pointer's equals, so it depends on how InodePointer defines
		// equality.
		return this.fileSystem.getRoot().equals(ptr);
	}

	public void attach(FsDirectory directory) {
		if (this.fileSystem == null) {
			throw new IllegalStateException(strings[0]);
		}
		// Passes the directory's entry map as the file system's options; with AbstractFileSystem's
		// default setOptions this has no effect.
		this.fileSystem.setOptions(directory.getEntries());
	}
	/**
	 * Filled once by the static initializer below; slots 0 to 18 are read by the methods above.
	 */
	private  static final String[] strings;


	static 
	{
	    String[] obj = new String[19];
	    String[] arr = obj;
	    int arrIdx = 0;
	    String overallValue = "";
	    int overalIdx = -1;
	    // decodes the string constants one after another
	    decode:
	    while(true)
	    {
	        String value = overallValue;
	        int charArrIdx = overalIdx;
	        char[] valueArray = value.toCharArray();
	        // each character is xor-ed with a repeating five-value key
	        for(int i = 0; i < valueArray.length; i++)
	        {
	            int key;
	            switch(i % 5)
	            {
	                case 0:
	                    key = 122;
	                    break;
	                case 1:
	                    key = 7;
	                    break;
	                case 2:
	                    key = 2;
	                    break;
	                case 3:
	                    key = 90;
	                    break;
	                default:
	                    key = 52;
	                    break;
	            }
	            valueArray[i] = (char)(valueArray[i] ^ key);
	        }
	        // Interning makes each stored message the pooled instance for its text.
	        value = new String(valueArray).intern();
	        // The previous index picks this round's slot: the first round enters with -1 and
	        // stores slot 0 via the default, each case k stores slot k+1, and case 17 stores slot
	        // 18, the last of nineteen, then publishes the array to strings and leaves the loop.
	        switch(charArrIdx)
	        {
	            case 0:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 2;
	                overallValue = "";
	                overalIdx = 1;
	                break;
	            case 1:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 3;
	                overallValue = "";
	                overalIdx = 2;
	                break;
	            case 2:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 4;
	                overallValue = "";
	                overalIdx = 3;
	                break;
	            case 3:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 5;
	                overallValue = "";
	                overalIdx = 4;
	                break;
	            case 4:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 6;
	                overallValue = "";
	                overalIdx = 5;
	                break;
	            case 5:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 7;
	                overallValue = "";
	                overalIdx = 6;
	                break;
	            case 6:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 8;
	                overallValue = "";
	                overalIdx = 7;
	                break;
	            case 7:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 9;
	                overallValue = "";
	                overalIdx = 8;
	                break;
	            case 8:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 10;
	                overallValue = "";
	                overalIdx = 9;
	                break;
	            case 9:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 11;
	                overallValue = "";
	                overalIdx = 10;
	                break;
	            case 10:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 12;
	                overallValue = "";
	                overalIdx = 11;
	                break;
	            case 11:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 13;
	                overallValue = "";
	                overalIdx = 12;
	                break;
	            case 12:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 14;
	                overallValue = "";
	                overalIdx = 13;
	                break;
	            case 13:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 15;
	                overallValue = "";
	                overalIdx = 14;
	                break;
	            case 14:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 16;
	                overallValue = "";
	                overalIdx = 15;
	                break;
	            case 15:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 17;
	                overallValue = "";
	                overalIdx = 16;
	                break;
	            case 16:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 18;
	                overallValue = "";
	                overalIdx = 17;
	                break;
	            case 17:
	                arr[arrIdx] = value;
	                strings = obj;
	                break decode;
	            default : 
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 1;
	                overallValue = "";
	                overalIdx = 0;
	        }
	    }
	}
}
