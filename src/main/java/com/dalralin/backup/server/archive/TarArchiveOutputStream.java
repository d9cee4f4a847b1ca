/*
 * Writes file system entries into a tar stream, gzip-compressed when configured, using Ant's
 * TarOutputStream. open wraps the caller's stream and must come before any write. Each write maps
 * the inode type to a tar link flag and skips types without one. It then builds a header from the
 * inode's owner, mode and time, and copies the content from the Node2 when one is given. close
 * finishes the archive and closes the wrapped streams.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.tools.tar.TarEntry;

public class TarArchiveOutputStream implements FileArchiveOutputStreamWrapper {
	
	/**
	 * Stays null until open runs, so close does nothing before then.
	 */
	protected transient org.apache.tools.tar.TarOutputStream os=null;
	/**
	 * Read by open to choose gzip wrapping and by getMIMEType to pick the matching type.
	 */
	protected Boolean tarUseCompression=null;
	
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * Maps the file type bits of the mode (the S_IFMT values) to a tar link flag; any other value,
	 * e.g. 49152 for a socket, returns null and write skips the entry.
	 */
	protected Byte getLinkFlagForInodeType(int inodeType){
		Byte linkFlag=null;
		
		switch(inodeType){
			case 4096: // S_IFIFO
				linkFlag=org.apache.tools.tar.TarEntry.LF_FIFO;
				break;
			case 8192: // S_IFCHR
				linkFlag=org.apache.tools.tar.TarEntry.LF_CHR;
				break;
			case 16384: // S_IFDIR
				linkFlag=org.apache.tools.tar.TarEntry.LF_DIR;
				break;
			case 24576: // S_IFBLK
				linkFlag=org.apache.tools.tar.TarEntry.LF_BLK;
				break;
			case 32768: // S_IFREG
				linkFlag=org.apache.tools.tar.TarEntry.LF_NORMAL;
				break;
			case 40960: // S_IFLNK
				linkFlag=org.apache.tools.tar.TarEntry.LF_SYMLINK;
				break;
		}
		
		return linkFlag;
	}
	
	@Override
	public OutputStream open(OutputStream outputStream)
			throws ServerException {
		try {
			os = new org.apache.tools.tar.TarOutputStream((tarUseCompression) ? new java.util.zip.GZIPOutputStream(outputStream) : outputStream);
			// GNU long-name mode stores names longer than the 100-character header field through
			// an extra entry instead of failing.
			os.setLongFileMode(org.apache.tools.tar.TarOutputStream.LONGFILE_GNU);
		} catch (IOException e) {
			throw new ServerException(STRINGS[0],e);
		}
		
		return this.os;
	}

	@Override
	public void write(String fileSpec, Inode inode, FileObject fo, Node2 fcn)
			throws ServerException {
		int type = FileModes.extractType(inode);
		String fspec = fileSpec;
		Integer gid = (int) inode.getGid();
		Integer uid = (int) inode.getUid();
		Byte linkFlag = getLinkFlagForInodeType(type);
		
		if (linkFlag == null){
			return;
		}
		TarEntry tarEntry=null;
		// symbolic link
		if (type == 40960){
			FileEntry fe = FileEntry.class.cast(fo);
			String linkPath = fe.getLinkTarget();
			tarEntry = new TarEntry(fileSpec,linkFlag);
			tarEntry.setLinkName(linkPath);
		}else{
			tarEntry = new TarEntry(fileSpec,linkFlag);
		}
		
		tarEntry.setUserId(uid);
		tarEntry.setGroupId(gid);
		// Inode times are seconds; the long cast before multiplying avoids int overflow, e.g. 1000
		// s becomes 1,000,000 ms.
		tarEntry.setModTime((long)inode.getModifiedTime() * 1000L);
		tarEntry.setName(fspec);
		tarEntry.setMode(inode.getMode());
		
		// regular file
		if (type == 32768){
			tarEntry.setSize(inode.getSize());
		}
		try {
			os.putNextEntry(tarEntry);
		} catch (IOException e) {
			throw new ServerException(STRINGS[1],e);
		}
		
		// Content must be written between putNextEntry and closeEntry; closeEntry pads the data to
		// the tar record boundary.
		if(fcn != null){
			this.write(inode, fcn);
		}
		
		try {
			os.closeEntry();
		} catch (IOException e) {
			throw new ServerException(STRINGS[2],e);
		}
	}
	/**
	 * Copies exactly the inode's size in chunks of at most 4096 bytes, e.g. 10000 bytes as 4096,
	 * 4096 and 1808. If the node ends early the loop stops, and the count check throws a
	 * ServerException giving bytes read and bytes expected.
	 */
	protected void write(Inode inode, Node2 fcn) throws ServerException{
		byte buffer[] = new byte[4096];
		long inodeSize = inode.getSize();
		long readBytes = 0L;
		while (inodeSize > 0) {
			int needToRead = 0;
			if (inodeSize < buffer.length) {
				needToRead = (int) inodeSize;
			} else {
				needToRead = buffer.length;
			}
			
			int bytesRead;
			try {
				bytesRead = fcn.read(buffer, 0, needToRead);
			} catch (IOException e) {
				throw new ServerException(STRINGS[5], e);
			}
			if (bytesRead < 0){
				break;
			}
			
			try {
				os.write(buffer, 0, bytesRead);
			} catch (IOException e) {
				throw new ServerException(STRINGS[6],e);
			}
			
			readBytes += bytesRead;
			inodeSize -= bytesRead;
		}
		if (readBytes != inode.getSize()) {
			throw new ServerException(STRINGS[3]+readBytes+STRINGS[4]+inode.getSize()+"");
		}
	}

	@Override
	public void close() throws IOException {
		if(os != null){
			os.close();
		}
	}
	private static final String  UNCOMPRESSED_MIME_TYPE = decode("");
	private static final String COMPRESSED_MIME_TYPE = decode("");
	@Override
	public String getMIMEType() {
		return (tarUseCompression) ? COMPRESSED_MIME_TYPE : UNCOMPRESSED_MIME_TYPE;
	}

	// String constants are stored XOR-masked and restored at class load
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 29;
					break;
				case 2:
					key = 17;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
