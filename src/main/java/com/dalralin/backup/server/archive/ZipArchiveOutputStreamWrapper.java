/*
 * Writes file system entries into a zip stream with TrueZIP's ZipOutputStream, deflating at a
 * configured level or storing uncompressed when no level is set. open must come before write.
 * write keeps only regular files and directories and sets each entry's time and size. For stored
 * entries it first reads the content for its CRC-32, rewinds, and then copies it. close finishes
 * the archive.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.ServerException;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.CRC32;

public class ZipArchiveOutputStreamWrapper implements
		FileArchiveOutputStreamWrapper {

	
	protected transient ZipOutputStream os = null;
	/**
	 * Null selects STORED in both open and write; otherwise the value is passed as the deflate
	 * level.
	 */
	protected Integer zipCompressionLevel = null;
	
	private static final String[] STRINGS = {
		decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
		decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars(""))
	};
	
	@Override
	public OutputStream open(OutputStream outputstream) throws ServerException {
		this.os = new ZipOutputStream(outputstream);
		if (zipCompressionLevel != null){
			//compression on the fly
			this.os.setMethod(ZipEntry.DEFLATED);
			this.os.setLevel(this.zipCompressionLevel);
		}else{
			//pure store method
			this.os.setMethod(ZipEntry.STORED);
		}
		
		return this.os;
	}
	
	
	
	
	public Integer getZipCompressionLevel() {
		return zipCompressionLevel;
	}
	public void setZipCompressionLevel(Integer zipCompressionLevel) {
		this.zipCompressionLevel = zipCompressionLevel;
	}
	@Override
	public void write(String fileSpec, Inode inode, FileObject fo, Node2 fcn)throws ServerException {
		int type = FileModes.extractType(inode);
		// only regular files and directories are archived
		if ( type != 32768 && type != 16384){
			return;
		}
		String fspec=fileSpec;
        if (type == 16384 && !fspec.endsWith("")) {
        	fspec = fspec + "";
        }
		ZipEntry zipEntry = new ZipEntry(fspec);
		
		long inodeTimestamp = (long)inode.getModifiedTime() * 1000L;
		//Check for dates beyond the zip date range
		Calendar calendar = Calendar.getInstance();
		// Zip date fields hold years 1980 to 2107 (seven bits from 1980); the year is tested on
		// the time plus 1999 ms, so a time within two seconds of a new year counts as the next
		// year. A year of 2108 gives 128 > 127 and the entry gets the current time instead.
		calendar.setTimeInMillis(inodeTimestamp+1999L);
		
		if (calendar.get(Calendar.YEAR)-1980 > 127){
			inodeTimestamp=Calendar.getInstance().getTimeInMillis();
		}
		
		zipEntry.setTime(inodeTimestamp);
		zipEntry.setSize(inode.getSize());
		// Each entry's method matches the stream default chosen in open: deflated when a level is
		// set, stored otherwise.
		zipEntry.setMethod(ZipEntry.STORED);
		if(zipCompressionLevel != null){
			zipEntry.setMethod(ZipEntry.DEFLATED);
		}else{
			// a STORED entry carries its CRC-32 and sizes ahead of its data
			zipEntry.setSize(fcn != null ? inode.getSize() : 0L);
			zipEntry.setCompressedSize(zipEntry.getSize());
			zipEntry.setCrc(checksum(inode, fcn));
		}
		
		
		try {
			os.putNextEntry(zipEntry);
		} catch (IOException e) {
			throw new ServerException(STRINGS[4],e);
		}
		
		if (fcn != null) {
			this.write(inode, fcn);
		}
		try {
			os.closeEntry();
		} catch (IOException e) {
			throw new ServerException(STRINGS[5],e);
		}
		
	}
	// reads the content once for its CRC-32, then rewinds it
	protected long checksum(Inode inode, Node2 fcn) throws ServerException{
		CRC32 crc = new CRC32();
		if (fcn == null) {
			return crc.getValue();
		}
		byte buffer[] = new byte[4096];
		long start = fcn.getPosition();
		long remaining = inode.getSize();
		try {
			while (remaining > 0) {
				int bytesRead = fcn.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (bytesRead < 0) {
					break;
				}
				crc.update(buffer, 0, bytesRead);
				remaining -= bytesRead;
			}
			fcn.seek(start);
		} catch (IOException e) {
			throw new ServerException(STRINGS[3], e);
		}
		return crc.getValue();
	}
	/**
	 * Copies exactly the inode's size in chunks of at most 4096 bytes, e.g. 5000 bytes as 4096
	 * then 904; an early end of stream leaves a short count, and the check after the loop throws.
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
				throw new ServerException(STRINGS[3], e);
			}
			if (bytesRead < 0){
				break;
			}
			
			try {
				os.write(buffer,0,bytesRead);
			} catch (IOException e) {
				throw new ServerException(STRINGS[1],e);
			}
			readBytes += bytesRead;
			inodeSize -= bytesRead;
		}
		if (readBytes != inode.getSize()) {
			throw new ServerException(STRINGS[0]+readBytes+STRINGS[2]+inode.getSize()+"");
		}
	}
	

	@Override
	public void close() throws IOException {
		// Closing the zip stream writes its central directory and closes the wrapped stream.
		this.os.close();
	}

	private static String ZIP_MIME_TYPE = decode(prepareChars(""));
	@Override
	public String getMIMEType() {
		return ZIP_MIME_TYPE;
	}

	// Single-character constants get an extra mask before the common XOR pass
	private static char[] prepareChars(String masked) {
		char[] chars = masked.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5a;
		}
		return chars;
	}

	// String constants are stored XOR-masked and restored at class load
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 78;
					break;
				case 1:
					key = 82;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 103;
					break;
				default:
					key = 90;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
