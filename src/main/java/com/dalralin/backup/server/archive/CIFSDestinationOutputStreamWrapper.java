/*
 * Holds the settings of an SMB/CIFS destination and opens an output stream to a file on the share
 * through the jcifs library. The setters fill in host, port, credentials, domain, share, path and
 * archive name, and setSourceDate supplies the date that FilenameTemplateUtil uses to turn the
 * archive name template into a file name. open() builds a URL from these fields with generateURL,
 * wraps it in an SmbFile and returns an SmbFileOutputStream, so every field the URL needs must be
 * set before open() is called. URL and SMB failures become a ServerException that keeps the cause.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.screens.common.ScreenState;
import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class CIFSDestinationOutputStreamWrapper
  implements DestinationOutputStreamWrapper
{
  protected String cifsArchiveName;
  protected String cifsRemoteHost;
  protected Integer cifsRemotePort;
  protected String cifsUsername;
  protected String cifsPassword;
  protected String cifsRemotePath;
  protected String cifsDomain;
  protected String cifsShareName;
  /**
   * Null until setSourceDate is called; it is passed to FilenameTemplateUtil.format as it is.
   */
  protected Date sourceDate = null;

  /**
   * Filled once by the static block: index 0 starts every URL, and index 1 is the message for each
   * failure in open().
   */
  private static final String[] decodedStrings = new String[2];

  public String getCifsArchiveName() {
    return this.cifsArchiveName;
  }

  public void setCifsArchiveName(String cifsArchiveName) {
    this.cifsArchiveName = cifsArchiveName;
  }

  public String getCifsRemoteHost() {
    return this.cifsRemoteHost;
  }

  public void setCifsRemoteHost(String cifsRemoteHost) {
    this.cifsRemoteHost = cifsRemoteHost;
  }

  public Integer getCifsRemotePort() {
    return this.cifsRemotePort;
  }

  public void setCifsRemotePort(Integer cifsRemotePort) {
    this.cifsRemotePort = cifsRemotePort;
  }

  public String getCifsUsername() {
    return this.cifsUsername;
  }

  public void setCifsUsername(String cifsUsername) {
    this.cifsUsername = cifsUsername;
  }

  public String getCifsPassword() {
    return this.cifsPassword;
  }

  public void setCifsPassword(String cifsPassword) {
    this.cifsPassword = cifsPassword;
  }

  public String getCifsRemotePath() {
    return this.cifsRemotePath;
  }

  public void setCifsRemotePath(String cifsRemotePath) {
    this.cifsRemotePath = cifsRemotePath;
  }

  public String getCifsDomain() {
    return this.cifsDomain;
  }

  public void setCifsDomain(String cifsDomain) {
    this.cifsDomain = cifsDomain;
  }

  public String getCifsShareName() {
    return this.cifsShareName;
  }

  public void setCifsShareName(String cifsShareName) {
    this.cifsShareName = cifsShareName;
  }

  @Override
  public void setSourceDate(Date sourceDate)
  {
    this.sourceDate = sourceDate;
  }

  @Override
  public OutputStream open() throws ServerException {
    try {
      SmbFile file = new SmbFile(generateURL());
      return new SmbFileOutputStream(file);
    } catch (MalformedURLException e) {
      throw new ServerException(decodedStrings[1], e);
    } catch (SmbException e) {
      throw new ServerException(decodedStrings[1], e);
    } catch (UnknownHostException e) {
      throw new ServerException(decodedStrings[1], e);
    }
  }

  /**
   * Appends, in order, the optional domain, the escaped user name and password, the host, the
   * optional port, the optional share, the optional path and the expanded archive name; a null
   * optional field is left out entirely.
   */
  protected String generateURL() {
    int count = DestinationType.checkCount;
    StringBuffer sb = new StringBuffer(decodedStrings[0]);

    if (this.cifsDomain != null) {
      sb.append(this.cifsDomain).append("");
    }
    // A null user name or password comes back null from escape, and StringBuffer.append then adds
    // the four characters "null".
    sb.append(escape(this.cifsUsername)).append("").append(escape(this.cifsPassword));
    sb.append("").append(this.cifsRemoteHost);
    if (this.cifsRemotePort != null) {
      sb.append("").append(this.cifsRemotePort);
    }
    sb.append("");
    if (this.cifsShareName != null) {
      sb.append(this.cifsShareName).append("");
    }

    if (this.cifsRemotePath != null) {
      if (this.cifsRemotePath.startsWith("")) {
        // The shortened path is written back to cifsRemotePath, so the getter and every later call
        // see the trimmed value, not the one passed to the setter.
        this.cifsRemotePath = this.cifsRemotePath.substring(1);
      }
      sb.append(this.cifsRemotePath).append("");
    }
    // The archive name is a template expanded with sourceDate; unlike the credentials it is not
    // escaped.
    sb.append(FilenameTemplateUtil.format(this.cifsArchiveName, this.sourceDate));
    String url = sb.toString();
    if (ScreenState.flagCounter != 0) {
      count++;
      DestinationType.checkCount = count;
    }
    return url;
  }

  /**
   * Escapes each ASCII character of a user name or password but letters and
   * digits, so that none ends its part of the URL; jcifs unescapes them, and
   * takes other characters as they are.
   */
  private static String escape(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (char c : value.toCharArray()) {
      if (c < 128 && !Character.isLetterOrDigit(c)) {
        // Integer.toHexString(0x100 | c) has three digits for any c below 128, so substring(1)
        // gives a zero-padded two-digit code: '@' (0x40) gives "140", then "40", and the output is
        // "%40"; a tab (0x09) gives "%09".
        sb.append('%').append(Integer.toHexString(0x100 | c).substring(1));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // Obfuscated string constants
  static
  {
    decodedStrings[0] = decode("");
    decodedStrings[1] = decode("");
  }

  /**
   * Same position-cycled XOR as in the other archive classes, with this class's own five keys.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 95; break;
      case 1:
        key = 75; break;
      case 2:
        key = 7; break;
      case 3:
        key = 115; break;
      default:
        key = 52; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
