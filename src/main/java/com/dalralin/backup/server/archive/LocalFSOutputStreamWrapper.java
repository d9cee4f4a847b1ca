/*
 * Opens an output stream to a new archive file in a directory on the server's own file system.
 * setLocalArchivePath, setLocalArchiveName and setSourceDate must be called before open(). The
 * file path is the directory, the platform separator and the name template as expanded by
 * FilenameTemplateUtil with the source date.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class LocalFSOutputStreamWrapper
  implements DestinationOutputStreamWrapper
{
  protected String localArchiveName = null;
  protected String localArchivePath = null;
  protected Date sourceDate = null;

  private static final String decodedString;

  /**
   * Does no work, since the fields start null and the setters fill them; the throws clause still
   * makes callers handle FileNotFoundException.
   */
  public LocalFSOutputStreamWrapper() throws FileNotFoundException
  {
  }

  @Override
  public void setSourceDate(Date sourceDate)
  {
    this.sourceDate = sourceDate;
  }

  @Override
  public OutputStream open()
    throws ServerException
  {
    String newArchiveName = FilenameTemplateUtil.format(this.localArchiveName, this.sourceDate);
    // For directory "/backups" and an expanded name "a.tar" this gives "/backups/a.tar" on Unix. A
    // null localArchivePath is not rejected: string concatenation makes the path start with
    // "null".
    String newArchivePath = this.localArchivePath + File.separator + newArchiveName;
    try
    {
      // FileOutputStream creates the file or truncates an existing one of the same name. A missing
      // directory or no write permission raises FileNotFoundException, an IOException that is
      // caught below.
      return new FileOutputStream(newArchivePath);
    } catch (IOException e) {
      throw new ServerException(decodedString, e);
    }
  }

  public String getLocalArchiveName() {
    return this.localArchiveName;
  }

  public void setLocalArchiveName(String localArchiveName) {
    this.localArchiveName = localArchiveName;
  }

  public String getLocalArchivePath() {
    return this.localArchivePath;
  }

  public void setLocalArchivePath(String localArchivePath) {
    this.localArchivePath = localArchivePath;
  }

  // Obfuscated string constant
  static
  {
    decodedString = decode("");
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
        key = 32; break;
      case 1:
        key = 76; break;
      case 2:
        key = 93; break;
      case 3:
        key = 10; break;
      default:
        key = 8; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
