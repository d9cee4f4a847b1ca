/*
 * Holds the settings of an FTP destination and opens an upload stream to a file on that server
 * with Apache Commons Net. open() connects, logs in, sets the file type and starts a store to the
 * remote path joined with the archive name, which FilenameTemplateUtil expands using the date
 * given to setSourceDate. The returned stream owns the FTP connection: closing it finishes the
 * transfer and disconnects, while a failure before the stream is handed out disconnects at once.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;

public class FTPOutputStreamWrapper
  implements DestinationOutputStreamWrapper
{
  protected String ftpArchiveName;
  protected String ftpRemoteHost;
  protected Integer ftpRemotePort;
  protected String ftpUsername;
  protected String ftpPassword;
  protected String ftpRemotePath;
  protected Date sourceDate = null;

  private static final String[] decodedStrings = new String[4];

  public String getFtpArchiveName() {
    return ftpArchiveName;
  }

  public void setFtpArchiveName(String ftpArchiveName) {
    this.ftpArchiveName = ftpArchiveName;
  }

  public String getFtpRemoteHost() {
    return ftpRemoteHost;
  }

  public void setFtpRemoteHost(String ftpRemoteHost) {
    this.ftpRemoteHost = ftpRemoteHost;
  }

  public Integer getFtpRemotePort() {
    return ftpRemotePort;
  }

  public void setFtpRemotePort(Integer ftpRemotePort) {
    this.ftpRemotePort = ftpRemotePort;
  }

  public String getFtpUsername() {
    return ftpUsername;
  }

  public void setFtpUsername(String ftpUsername) {
    this.ftpUsername = ftpUsername;
  }

  public String getFtpPassword() {
    return ftpPassword;
  }

  public void setFtpPassword(String ftpPassword) {
    this.ftpPassword = ftpPassword;
  }

  public String getFtpRemotePath() {
    return ftpRemotePath;
  }

  public void setFtpRemotePath(String ftpRemotePath) {
    this.ftpRemotePath = ftpRemotePath;
  }

  @Override
  public void setSourceDate(Date sourceDate)
  {
    this.sourceDate = sourceDate;
  }

  @Override
  public OutputStream open() throws ServerException
  {
    final FTPClient ftpClient = new FTPClient();
    // ftpRemotePort must be set: a null port fails here with NullPointerException, outside the try
    // block and before any connection. connect(host) below uses this default port.
    ftpClient.setDefaultPort(this.ftpRemotePort.intValue());

    String newArchiveName = FilenameTemplateUtil.format(this.ftpArchiveName, this.sourceDate);
    boolean opened = false;
    try
    {
      ftpClient.connect(this.ftpRemoteHost);
      // Rejected credentials show up as a false result, not an exception. The ServerException
      // thrown here is not an IOException, so it passes the catch below unchanged, and the finally
      // block still disconnects.
      boolean loggedIn = ftpClient.login(this.ftpUsername, this.ftpPassword);
      if (!loggedIn) {
        throw new ServerException(decodedStrings[2]);
      }
      ftpClient.setFileType(2);
      // storeFileStream returns null rather than throwing when the server does not accept the
      // store command.
      OutputStream dest = ftpClient.storeFileStream(this.ftpRemotePath + "" + newArchiveName);
      if (dest == null) {
        throw new ServerException(decodedStrings[0] + this.ftpRemotePath + "" + newArchiveName + decodedStrings[3]);
      }

      // Set only once the stream exists, so the finally block leaves the connection open for the
      // caller; every earlier exit, including the ServerExceptions above, disconnects.
      opened = true;
      // closing the file also ends the transfer and the connection
      return new FilterOutputStream(dest) {
        // Forwards array writes straight to the FTP stream; FilterOutputStream's inherited version
        // would write them one byte at a time.
        public void write(byte[] b, int off, int len) throws IOException {
          out.write(b, off, len);
        }

        // completePendingCommand reads the server's reply to the store, so it must follow closing
        // the data stream. disconnect sits in finally so the control connection is dropped even if
        // closing or completing fails.
        public void close() throws IOException {
          try {
            super.close();
            ftpClient.completePendingCommand();
          } finally {
            ftpClient.disconnect();
          }
        }
      };
    } catch (IOException e) {
      // I/O errors while connecting, logging in or starting the transfer become one
      // ServerException that keeps the cause.
      throw new ServerException(decodedStrings[1], e);
    } finally {
      if (!opened) {
        try {
          // An error while disconnecting is dropped so that it does not replace the exception
          // already leaving open().
          ftpClient.disconnect();
        } catch (IOException e) {
        }
      }
    }
  }

  // Obfuscated string constants
  static
  {
    decodedStrings[0] = decode("");
    decodedStrings[1] = decode("");
    decodedStrings[2] = decode("");
    decodedStrings[3] = decode("");
  }

  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 85; break;
      case 1:
        key = 65; break;
      case 2:
        key = 3; break;
      case 3:
        key = 118; break;
      default:
        key = 100; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
