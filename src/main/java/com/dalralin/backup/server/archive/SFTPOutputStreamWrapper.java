/*
 * Opens a remote file for writing over SFTP with JSch and password login, naming it from a
 * template and the source date. Callers set host, port, user, password, remote path and archive
 * name through the setters, may set the source date, and then call open. open connects a session
 * and an sftp channel and returns a stream whose close also disconnects the session. If anything
 * fails before that stream exists, the session is disconnected and a ServerException is thrown.
 */
package com.dalralin.backup.server.archive;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class SFTPOutputStreamWrapper implements
		DestinationOutputStreamWrapper {

	protected String sftpArchiveName;
	protected String sftpRemoteHost;
	protected Integer sftpRemotePort;
	protected String sftpUsername;
	protected String sftpPassword;
	protected String sftpRemotePath;
	/**
	 * Passed with the archive name template to FilenameTemplateUtil.format; stays null until
	 * setSourceDate is called.
	 */
	protected Date sourceDate = null;
	
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode("")
	};

	public String getSftpArchiveName() {
		return sftpArchiveName;
	}

	public void setSftpArchiveName(String sftpArchiveName) {
		this.sftpArchiveName = sftpArchiveName;
	}

	public String getSftpRemoteHost() {
		return sftpRemoteHost;
	}

	public void setSftpRemoteHost(String sftpRemoteHost) {
		this.sftpRemoteHost = sftpRemoteHost;
	}

	public Integer getSftpRemotePort() {
		return sftpRemotePort;
	}

	public void setSftpRemotePort(Integer sftpRemotePort) {
		this.sftpRemotePort = sftpRemotePort;
	}

	public String getSftpUsername() {
		return sftpUsername;
	}

	public void setSftpUsername(String sftpUsername) {
		this.sftpUsername = sftpUsername;
	}

	public String getSftpPassword() {
		return sftpPassword;
	}

	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}

	public String getSftpRemotePath() {
		return sftpRemotePath;
	}

	public void setSftpRemotePath(String sftpRemotePath) {
		this.sftpRemotePath = sftpRemotePath;
	}
	
	/**
	 * Takes effect only if called before open, since open reads the date once to build the name.
	 */
	@Override
	public void setSourceDate(Date sourceDate){
		this.sourceDate=sourceDate;
	}
	

	@Override
	public OutputStream open() throws ServerException {
		JSch jsch = new JSch();
		OutputStream os = null;
		
		String archiveName = FilenameTemplateUtil.format(this.sftpArchiveName, sourceDate);
		Session session = null;
		// Set only after put succeeds, so the finally block disconnects on failure alone; on
		// success the session must outlive this method and is ended by the returned stream.
		boolean opened = false;
		try {
			session = jsch.getSession(this.sftpUsername, this.sftpRemoteHost, this.sftpRemotePort);
			session.setPassword(this.sftpPassword);
			// Session options must be set before connect so they apply to the handshake.
			session.setConfig(STRINGS[1], STRINGS[2]);
			session.connect();
            Channel channel = session.openChannel(STRINGS[0]);
            channel.connect();
            ChannelSftp sftpChannel = ChannelSftp.class.cast(channel);
            
            // The remote path is used as a plain prefix of the formatted name, so any separator
            // must already be part of the configured path.
            os= sftpChannel.put(this.sftpRemotePath+""+archiveName);
            opened = true;
		} catch (JSchException e) {
			throw new ServerException(STRINGS[3], e);
		} catch (SftpException e) {
			throw new ServerException(STRINGS[3], e);
		} finally {
			if (!opened && session != null) {
				session.disconnect();
			}
		}
		
		// closing the file also ends the session and its channel
		final Session openSession = session;
		return new FilterOutputStream(os) {
			// Forwards the whole region in one call, instead of FilterOutputStream's default of
			// writing byte by byte.
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			// Disconnecting in finally ends the session even when closing the remote file throws.
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					openSession.disconnect();
				}
			}
		};
	}

	// String constants are stored XOR-masked and restored at class load
	private static String decode(String masked) {
		// The key repeats every five positions by index, e.g. index 7 uses the key for 7 % 5 = 2,
		// which is 6; interning makes equal results share one instance.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 98;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 5;
					break;
				default:
					key = 33;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
