/*
 * Splits a UNIX-style mode word into its type, special-bit and owner/group/other permission
 * fields, and builds "ls"-style listing text from them. modeToString appends one piece for the
 * file type and then three pieces for each permission class. The execute position of each class
 * also depends on the matching special bit: setuid goes with owner, setgid with group and sticky
 * with other. formatEntry adds the inode's uid, gid and name to that text, and for a symbolic link
 * it fetches the link target through the filesystem's getItem. Encoded text pieces sit in a static
 * array that decode restores at class load.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.util.ServerException;

import java.util.Calendar;

/**
 * Provides utility methods for file mode values.
 * 
 */
public class FileModes
{

  public static int extractType(int mode)
  {
    // Keeps the top four bits, which hold the file type; for example, mode 0x41ED (a directory
    // with 0755) gives 0x4000.
    return (mode & 0xf000);
  }

  public static int extractType(Inode inode)
  {
    return extractType(inode.getMode());
  }

  public static int extractSpecial(int mode)
  {
    // Takes bits 9 to 11 as a value from 0 to 7; for example, mode 04755 masks to 0x800 and shifts
    // to 4, the setuid bit.
    return (mode & 0xe00) >> 9;
  }

  public static int extractOwner(int mode)
  {
    // Takes the owner's read/write/execute triple; for example, 0755 gives 7 (binary 111).
    return (mode & 0700) >> 6;
  }

  public static int extractGroup(int mode)
  {
    // Takes the group triple; for example, 0754 gives 5, which is read plus execute.
    return (mode & 070) >> 3;
  }

  public static int extractOther(int mode)
  {
    // The other triple already sits in the low three bits, so no shift is needed.
    return (mode & 07);
  }

  /**
   * Retrieves the mode as a string.
   * 
   * @param mode The mode.
   * @return The mode in UNIX "ls" -style format.
   */
  public static String modeToString(int mode)
  {
    StringBuffer result = new StringBuffer();
    int type = extractType(mode);
    int special = extractSpecial(mode);
    int owner = extractOwner(mode);
    int group = extractGroup(mode);
    int other = extractOther(mode);
    // The type is compared against six known values, and every other type, including regular files
    // (0x8000) and unrecognised values, falls to the final else.
    if (type == 0xA000) // symbolic link
    {
      result.append("");
    }
    else if (type == 0x6000) // block device
    {
      result.append("");
    }
    else if (type == 0x2000) // character device
    {
      result.append("");
    }
    else if (type == 0x1000) // FIFO
    {
      result.append("");
    }
    else if (type == 0xC000) // socket
    {
      result.append("");
    }
    else if (type == 0x4000) // directory
    {
      result.append("");
    }
    else
    {
      result.append("");
    }

    // Owner
    if ((owner & 0x4) == 0x4)
    {
      result.append("");
    }
    else
    {
      result.append("");
    }

    if ((owner & 0x2) == 0x2)
    {
      result.append("");
    }
    else
    {
      result.append("");
    }

    // The execute position has four cases. The special bit and the execute bit each decide which
    // piece is appended, so setuid with and without execute produce different text.
    if ((special & 0x4) == 0x4)
    {
      if ((owner & 0x1) == 0x1)
      {
        result.append("");
      }
      else
      {
        result.append("");
      }
    }
    else
    {
      if ((owner & 0x1) == 0x1)
      {
        result.append("");
      }
      else
      {
        result.append("");
      }
    }

    // Group
    if ((group & 0x4) == 0x4)
    {
      result.append("");
    }
    else
    {
      result.append("");
    }

    if ((group & 0x2) == 0x2)
    {
      result.append("");
    }
    else
    {
      result.append("");
    }

    // The same four-way choice as for the owner, driven here by the setgid bit (special 0x2).
    if ((special & 0x2) == 0x2)
    {
      if ((group & 0x1) == 0x1)
      {
        result.append("");
      }
      else
      {
        result.append("");
      }
    }
    else
    {
      if ((group & 0x1) == 0x1)
      {
        result.append("");
      }
      else
      {
        result.append("");
      }
    }

    // Other
    if ((other & 0x4) == 0x4)
    {
      result.append("");
    }
    else
    {
      result.append("");
    }

    if ((other & 0x2) == 0x2)
    {
      result.append("");
    }
    else
    {
      result.append("");
    }

    // The same four-way choice again, driven by the sticky bit (special 0x1).
    if ((special & 0x1) == 0x1)
    {
      if ((other & 0x1) == 0x1)
      {
        result.append("");
      }
      else
      {
        result.append("");
      }
    }
    else
    {
      if ((other & 0x1) == 0x1)
      {
        result.append("");
      }
      else
      {
        result.append("");
      }
    }

    return result.toString();
  }

  /**
   * Retrieves the mode as a string.
   * 
   * @param inode The inode descriptor.
   * @return The mode in UNIX "ls" -style format.
   */
  public static String modeToString(Inode inode)
  {
    return modeToString(inode.getMode());
  }

  /**
   * Formats an entry string.
   * 
   * @param name The filename.
   * @param inode The inode descriptor.
   * @param fs The filesystem.
   * @return The formatted string.
   * @throws ServerException Error reading the link target.
   */
  public static String formatEntry(String name, Inode inode, FileSystem fs)
      throws ServerException
  {
    // fe stays null unless the entry is a symbolic link.
    StringBuffer result = new StringBuffer();
    FileEntry fe = null;
    int mode = inode.getMode();
    int type = extractType(mode);
    result.append(modeToString(mode));
    // An encoded piece separates the mode text from the uid.
    result.append(strings[0]);
    result.append(inode.getUid());
    result.append(" ");
    result.append(inode.getGid());
    result.append("\t");
    result.append(name);
    if (type == 0xA000) // symbolic link
    {
      result.append(" ");
      result.append(name);
      result.append(strings[1]);
      try
      {
        // The lookup goes through the supplied filesystem, so reading a link target can touch the
        // underlying storage.
        fe = (FileEntry) fs.getItem(inode);
      }
      catch (Exception e)
      {
        // Any failure, including a failed cast to FileEntry, is wrapped in a ServerException that
        // carries the entry name and the cause.
        throw new ServerException(strings[3] + name + strings[2], e);
      }
      result.append(fe.getLinkTarget());
    }
    else if (type == 0x4000) // directory
    {
      result.append("");
    }
    return result.toString();
  }

  /**
   * A negative timestamp means the value was never set, so the current time is returned in whole
   * seconds. For example, -1 becomes milliseconds/1000, while 0 is returned unchanged.
   */
  public static long currentTimeIfUnset(long ts)
  {
    if (ts < 0)
    {
      return Calendar.getInstance().getTimeInMillis() / 1000;
    }
    else
    {
      return ts;
    }
  }

  /**
   * The pieces are decoded once, when the class initialises.
   */
  private static final String[] strings = {
      decode(""), decode(""), decode(""), decode("")
  };

  // Restores a string kept in encoded form.
  private static String decode(String encoded)
  {
    // Each char is XORed with one of five keys, chosen by its position modulo 5. An empty input
    // returns an empty string at once, and the result is interned so that equal decoded strings
    // share one instance.
    char[] source = encoded.toCharArray();
    if (source.length == 0) return "";
    int index = 0;
    do
    {
      char element = source[index];
      switch (index % 5)
      {
      case 0:
        element ^= 120;
        break;
      case 1:
        element ^= 58;
        break;
      case 2:
        element ^= 20;
        break;
      case 3:
        element ^= 52;
        break;
      default:
        element ^= 4;
        break;
      }
      source[index] = element;
      index++;
    }
    while (index < source.length);
    return new String(source).intern();
  }

}
