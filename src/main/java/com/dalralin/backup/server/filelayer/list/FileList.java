package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.io.CursorReader;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class FileList extends FileLayer
{
	public static final String FILE_LIST_SUFFIX;
	public static final String CORRUPTED_INODE_OFFSET_MESSAGE;
	private static final long FILE_LIST_MAGIC=0xE6ECECF3L;
	private static final long FILE_LIST_VERSION = 0x20000;
	private static final long FILE_LIST_HEADER_MAGIC=0xE6ECE6E8L;
	private static final long LIST_FILES_START_MAGIC=0xECE6F3F4L;

	private static final int FILE_LIST_HEADER_SIZE=14;

	/** Where in the file the magic number stored */
	protected static final long FILE_LIST_MAGIC_OFFSET=0;

	/** Where in the file the magic number stored */
	protected static final long FILE_LIST_HEADER_MAGIC_OFFSET=4;

	/** Where in the file the header size is stored */
	protected static final long FILE_LIST_HEADER_SIZE_OFFSET=8; 

	/** Where in the file the version number is stored */
	protected static final long FILE_LIST_VERSION_OFFSET=10; 

	/** Where in the file the dirty field is stored */
	private static final long DIRTY_OFFSET=14;

	/** Where in the file the set id is stored */
	protected static final long SET_ID_OFFSET=16;


	/** Where in the file the incrementalID is stored */
	protected static final long INCREMENTAL_ID_OFFSET=20;

	/** Where in the file the start files magic number is stored */
	protected static final long LIST_FILES_START_MAGIC_OFFSET=24;

	/** Where in the file the root inode is stored */
	protected static final long LIST_FILES_START_OFFSET = 28;

	/** Used for dealing with io */
	private CursorReader reader;

	/** Used for dealing with io */
	private BufferedFileWriter writer;

	/** Buffer size used for reading and writing */
	private int bufSize;

	/**
	 * The incremental ID of the file system. This variable is set by the
	 * create, init and readHeader methods.
	 */
	private long incrementalID;

	/**
	 * The version of this file list. This variable is updated by the
	 * readHeader() method.
	 */
	private long version;
	
	private static Logger logger = Logger.getLogger(FileList.class .getName());

	/**
	 * Construct the FileList for the given backing file
	 * 
	 * @param backupFile
	 *            The file holding the list
	 */
	public FileList(BackupFile backupFile) throws FileLayerException
	{
		super(backupFile);
		init();
	}

	/**
	 * Write the ListFile to the buffer at the current location of offset
	 * 
	 * @param file
	 *            The ListFile to write
	 * @return The value returned by the write of the ListFile
	 */
	public long writeFile(ListFile file) throws FileLayerException
	{
		boolean dd =ListFile.debugToggle;
		long i=-1l;
		ensureOpen();	
		
		if(file.type == 16384) {
			i = ((ListDirectory)file).write(writer);if(!dd) {
				return i;
			}
		}
		
		if(file.type == 40960) {
			i = ((ListSymLink)file).write(writer);if(!dd) {
				return i;
			}
		}
		
		i = file.write(writer);
		return i;
	}

	public void writeNextInodeOffset(ListDirectory dir, long offset)
			throws FileLayerException {

		ensureOpen();
		dir.writeNextInodeOffset(writer, offset);
	}

	public long readNextInodeOffset(ListDirectory dir)
			throws FileLayerException {
		ensureOpen();
		return dir.readNextInodeOffset(reader);
	}

	/**
	 * Opening a FileList this way is not supported; always throws.
	 */
	public void open() throws FileLayerException {
		throw new FileLayerException(strings[1]);
	}

	/**
	 * Create a new file list. Fails if the underlying file already holds
	 * data.
	 * 
	 * @param id
	 *            The setID of the file list.
	 * @param incrementalID of the filelist
	 * @param quota
	 *            The quota tracker used to track quota usage or null
	 *            to disable quota tracking.
	 */
	public void create(long id, long incrementalID, QuotaTracker quota)
			throws UtilException, FileLayerException
	{
		ensureOpen();

		try
		{
			if (backupFile.length() != 0 || backupFile.position() != 0)
			{
				throw new FileLayerException(strings[4]);
			}
		}
		catch (IOException e)
		{
			throw new FileLayerException(strings[5],e);
		}
		setDirty(true);
		setSetId(id);
		this.incrementalID = incrementalID;
		writeNewHeader();

		writer = new BufferedFileWriter(backupFile, bufSize, quota);
		reader = new CursorReader(backupFile, bufSize);
		setOpen(true);

		if (quota != null)
		{
			quota.writeUsed(LIST_FILES_START_OFFSET);
		}
	}

	/**
	 * Flush all data to disk and close.
	 * 
	 */
	public void close() throws FileLayerException
	{
		save();
		init();
	}

	/**
	 * Flush data to disk
	 * 
	 */
	@Override
	public void save() throws FileLayerException
	{
		if (isDirty())
		{
			writer.flush();

			if (syncOnSave)
			{
				try
				{
					backupFile.sync();
				}
				catch (IOException e)
				{
					throw new FileLayerException(strings[0], e);
				}
			}
			setDirty(false);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(strings[3]).append(incrementalID).append("\n");
		return sb.toString();
	}

	/**
	 * Read a ListFile at the given offset
	 * 
	 * @param offset
	 *            The start of the ListFile in the random access file
	 * @return The ListFile read at the offset or null if 0xFFFFFFFF is given.
	 * 
	 */
	public ListFile readFileAtOffset(long offset) throws FileLayerException
	{
		boolean dd = ListFile.debugToggle;
		    
		int fileType = 0;
		ensureOpen();

		if (logger.isDebugEnabled())
		{
			logger.debug(strings[15] + offset
					+ strings[7]);
		}

		if (offset < 0)
		{
			throw new FileLayerException(strings[14] + offset
					+ strings[7]);
		}
		else if (offset == 0xFFFFffffl)
		{
			// All bits set marks a missing entry
			return null;
		}

		long offset2 = offset;
		reader.seek(offset);
		try
		{
			ListFile.checkMagicNumber((int) reader.readVarLong());
		
			int type = reader.readByte();
			// Map the stored type byte to a stat mode
			typeCheck:
			{
				if ((type & 0xFF) == 0)
				{
					fileType = 32768;if(!dd) {
						break typeCheck;
					}
				}

				
				if ((type & 0xFF) == 1)
				{
					fileType = 16384;
					if(!dd) {
						break typeCheck;
					}
				}

				
				if ((type & 0xFF) == 2)
				{
					fileType = 40960;if(!dd) {
						break typeCheck;
					}
				}

				
				if ((type & 0xFF) == 4)
				{
					fileType = 24576;if(!dd) {
						break typeCheck;
					}
				}

				
				if ((type & 0xFF) == 8)
				{
					fileType = 8192;if(!dd) {
						break typeCheck;
					}
				}

				
				if ((type & 0xFF) == 16)
				{
					fileType = 4096;if(!dd) {
						break typeCheck;
					}
				}

				
				if ((type & 0xFF) == 32)
				{
					fileType = 49152;
					if(!dd) {
						break typeCheck;
					}
					
				}
				
				throw new FileLayerException(strings[13] + type
						+ strings[7]);	
			}
			

			if (fileType == 16384)
			{
				return ListDirectory.read(reader, offset2, this);
			}
			else if (fileType == 40960)
			{
				return ListSymLink.read(reader, offset2);
			}
			else
			{
				return ListFile.read(reader, offset2, fileType);
			}
		}
		catch (UtilException e)
		{
			throw new FileLayerException(strings[12], e);
		}
	}

	/**
	 * Initialise the FileList. Called from the constructor and from close().
	 */
	private void init() throws FileLayerException
	{
		setId = -1;
		incrementalID = -1;
		reader = null;
		writer = null;

		// Set the buffer size from a system property
		bufSize = Integer.getInteger(strings[16], 16384).intValue();
	}

	/**
	 * Write a new header block to randomAccess
	 * 
	 * @throws FileLayerException
	 *             On write error.
	 */
	private void writeNewHeader() throws FileLayerException
	{
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[6]);
			}
			writeMagic(FILE_LIST_MAGIC, FILE_LIST_MAGIC_OFFSET);
			writeMagic(FILE_LIST_HEADER_MAGIC, FILE_LIST_HEADER_MAGIC_OFFSET);
			
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[9]
						+ backupFile.position() + strings[7]);
			}

			ByteUtil.writeShort(headerBytes, 0, 14);
			writeAt(headerBuffer, FILE_LIST_HEADER_SIZE_OFFSET);

			if (logger.isDebugEnabled())
			{
				logger.debug(strings[9]
						+ backupFile.position() + strings[7]);
			}

			ByteUtil.putUnsignedInt(wordBytes, 0, FILE_LIST_VERSION);
			writeAt(wordBuffer, FILE_LIST_VERSION_OFFSET);

			if (logger.isDebugEnabled())
			{
				logger.debug(strings[9]
						+ backupFile.position() + strings[7]);
			}

			ByteUtil.writeShort(headerBytes, 0, headerSize());
			writeAt(headerBuffer, DIRTY_OFFSET);

			if (logger.isDebugEnabled())
			{
				logger.debug(strings[9]
						+ backupFile.position() + strings[7]);
			}

			ByteUtil.putUnsignedInt(wordBytes, 0, setId);
			writeAt(wordBuffer, SET_ID_OFFSET);

			if (logger.isDebugEnabled())
			{
				logger.debug(strings[9]
						+ backupFile.position() + strings[7]);
			}
			ByteUtil.putUnsignedInt(wordBytes, 0, incrementalID);
			writeAt(wordBuffer, INCREMENTAL_ID_OFFSET);

			ByteUtil.putUnsignedInt(wordBytes, 0, LIST_FILES_START_MAGIC);
			writeAt(wordBuffer, LIST_FILES_START_MAGIC_OFFSET);
		}
		catch (IOException e)
		{
			throw new FileLayerException(strings[10],
					e);
		}
		catch (UtilException e)
		{
			throw new FileLayerException(strings[8], e);
		}

	}

	/**
	 * Read the header block from randomAccess
	 * 
	 * @throws FileLayerException
	 *             On read error.
	 */
	private void readHeader() throws FileLayerException
	{
		try
		{
			checkMagic(FILE_LIST_MAGIC, readLong(FILE_LIST_MAGIC_OFFSET));
			checkMagic(FILE_LIST_HEADER_MAGIC, readLong(FILE_LIST_HEADER_MAGIC_OFFSET));
			readAt(headerBuffer, FILE_LIST_HEADER_SIZE_OFFSET);
			checkMagic(FILE_LIST_HEADER_SIZE, ByteUtil.getUnsignedShort(headerBytes, 0));

			readAt(wordBuffer, FILE_LIST_VERSION_OFFSET);
			version = ByteUtil.getUnsignedInt(wordBytes, 0);
			checkMagic(FILE_LIST_VERSION, version);

			readAt(headerBuffer, DIRTY_OFFSET);
			setDirtyFlag(ByteUtil.getUnsignedShort(headerBytes, 0));

			readAt(wordBuffer, SET_ID_OFFSET);
			setSetId(ByteUtil.getUnsignedInt(wordBytes, 0));

			readAt(wordBuffer, INCREMENTAL_ID_OFFSET);
			incrementalID = ByteUtil.getUnsignedInt(wordBytes, 0);

			checkMagic(LIST_FILES_START_MAGIC, readLong(LIST_FILES_START_MAGIC_OFFSET));

		}
		catch (IOException e)
		{
			throw new FileLayerException(strings[25]);
		}
		catch (UtilException e)
		{
			throw new FileLayerException(strings[24]);
		}
	}

	/**
	 * Read the dirty field from the header of the file list.
	 */
	@Override
	protected int readDirtyField() throws FileLayerException
	{
		return readField(DIRTY_OFFSET);
	}

	/**
	 * Write the dirty field to the header of the file list.
	 */
	@Override
	protected void updateDirtyField() throws FileLayerException
	{
		writeField(DIRTY_OFFSET);
	}

	/**
	 * Return the ListFile at the canonical path, or null if the file does not
	 * exist.
	 * 
	 * @param path
	 *            The canonical path to the file or root directory
	 * @throws FileLayerException
	 * 
	 */
	public ListFile getByPath(String path) throws FileLayerException
	{
		return getByPath(path, null);
	}

	/**
	 * Return the ListFile at the canonical path, or null if the file does not
	 * exist and adds ListDirectory between root and ListFile in the path to the
	 * Collection dirs
	 * 
	 * @param path
	 *            The canonical path to the file
	 * @param dirs
	 *            The ListDirectory along the search path is placed in this
	 *            collection if it is not null.
	 * @return null if the file cannot be found in the path
	 * 
	 */
	public ListFile getByPath(String path, Collection dirs) throws FileLayerException
	{
		boolean dd = ListFile.debugToggle;
		int i;
		if (logger.isDebugEnabled())
		{
			logger.debug(strings[23] + path);
		}
		ListFile cur = (ListDirectory) readRoot();
		if (cur.isDirectory())
		{
			((ListDirectory) cur).resetLastInodeRead();
		}

		if (path.trim().length() == 0 || path.trim().equals("")) {
	
				return cur;
			}
		
		String[] components = path.split("");

		if (logger.isDebugEnabled())
		{
			logger.debug(strings[19] + components.length + strings[18]);
		}

		for (i = 0; i < components.length && cur != null && cur.isDirectory(); i++)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[20] + i + strings[22] + components[i]);
			}
			if(components[i] != null && (components[i].length() >= 1 || dd)) {
				if (dirs != null)
				{
					dirs.add(cur);
				}
				cur = getChildByName((ListDirectory) cur, components[i]);
				if (logger.isDebugEnabled() && cur != null)
				{
					logger.debug(strings[21] + cur.getName());
				}
			}
			if(dd) {
				break;	
			}
			
		}

		if (cur != null)
		{
			String s = cur.getName();
			if (logger.isDebugEnabled() && s != null)
			{
				logger.debug(strings[17] + s);
			}
			if (s == null || !s.equals(components[components.length - 1]))
			{
				cur = null;
			}

		}
		return cur;
	}

	/**
	 * Get the ListFile in this directory with the given name
	 * 
	 * @param dir
	 *            The directory to search
	 * @param name
	 *            The name to look for
	 * @return The ListFile with name or null of does not exist
	 * @throws FileLayerException
	 */
	public ListFile getChildByName(ListDirectory dir, String name)
			throws FileLayerException {
		boolean dd=ListFile.debugToggle;
		/* Reset the ListDirectory state */
		ListFile ret = null;
		Object alt = null;
		dir.resetLastInodeRead();
		long offset = readNextInodeOffset(dir);
		while (offset != -1 && ret == null) {
			ListFile t = readFileAtOffset(offset);
			if (t != null && logger.isDebugEnabled()) {
				logger.debug(strings[11] + t.getName());
			}
			if (t != null && t.getName().equals(name)){
				ret = t;if(!dd) {
					continue;
				}
			}
			offset = readNextInodeOffset(dir);
			if(dd) {
				break;	
			}
		}
		return ret;
	}

	/**
	 * This will keep looping through all the files inside dir until it either
	 * found a subdir or all the files were looped through.
	 * 
	 * @param dir
	 *            The directory to search
	 * @return true if a subdirectory was found
	 * @throws FileLayerException
	 */
	public boolean hasSubDir(ListDirectory dir) throws FileLayerException {
		boolean dd=ListFile.debugToggle;
		/* Reset the ListDirectory state */
		boolean ret = false;
		Object alt=null;
		dir.resetLastInodeRead();
		long offset = readNextInodeOffset(dir);
		while (offset != -1) {
			ListFile t = readFileAtOffset(offset);
			if (t != null && t.isDirectory() && !t.getName().equals("") && !t.getName().equals(strings[2])) {
				ret = true;if(!dd) {
					return ret;
				}
			}
			offset = readNextInodeOffset(dir);
			if(dd) {
				break;	
			}
		}
		return ret;
	}
	

	/**
	 * Read the root inode from the file.
	 * 
	 * @throws FileLayerException
	 *             If an error occurs reading.
	 */
	public ListFile readRoot() throws FileLayerException
	{
		return readFileAtOffset(LIST_FILES_START_OFFSET);
	}

	/**
	 * Get the version of this file system list.
	 * 
	 * @return The version.
	 */
	public long getVersion()
	{
		return version;
	}

	/**
	 * Decoded message table
	 */
	private static final String[] strings;

	static{
		CORRUPTED_INODE_OFFSET_MESSAGE = decode("");
		FILE_LIST_SUFFIX = decode("");
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		String[] table = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			table[i] = decode(encoded[i]);
		}
		strings = table;
	}

	/**
	 * XOR each character with a five-value repeating key.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0: key = 127; break;
				case 1: key = 46; break;
				case 2: key = 96; break;
				case 3: key = 43; break;
				default: key = 21; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
