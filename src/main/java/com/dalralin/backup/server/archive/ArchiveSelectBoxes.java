/*
 * Maps numeric select indexes from web forms to DestinationType and FileArchiveType constants by
 * ordinal, and builds the matching SelectBox lists whose option values are those same ordinals, so
 * a submitted value leads back to the constant it was built from. The index lookups turn a null or
 * out-of-range index into a ServerException. The destination list leaves out LOCAL unless the
 * given user is a super user.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

public class ArchiveSelectBoxes
{
  public static final String destinationSelectName;
  public static final String archiveSelectName;
  private static final String[] decodedStrings;

  /**
   * Looks up by ordinal, so the order of the DestinationType constants is the contract with the
   * select box: index 1 yields values()[1]. A null index fails on unboxing with
   * NullPointerException, and a negative or too large index throws ArrayIndexOutOfBoundsException;
   * both become a ServerException.
   */
  public static DestinationType toDestinationType(Integer selectIndex)
    throws ServerException
  {
    try {
      return DestinationType.values()[selectIndex.intValue()];
    } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
      throw new ServerException(decodedStrings[0]);
    }
  }

  /**
   * Same ordinal lookup as toDestinationType, for FileArchiveType.
   */
  public static FileArchiveType toFileArchiveType(Integer selectIndex) throws ServerException {
    try {
      return FileArchiveType.values()[selectIndex.intValue()];
    } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
      throw new ServerException(decodedStrings[1]);
    }
  }

  public static SelectBox getFileArchiveSelectBox() {
    int flag = DestinationType.checkCount;

    SelectBox sb = new SelectBox(archiveSelectName);
    for (FileArchiveType t : FileArchiveType.values()) {
      // The option value is the ordinal so that toFileArchiveType can map a submitted value back
      // to this constant.
      sb.add(new SelectOption(t.ordinal(), t.getDescription()));
      if (flag != 0) {
        break;
      }
    }
    return sb;
  }

  public static SelectBox getDestinationSelectBox(User user) {
    int flag = DestinationType.checkCount;

    SelectBox sb = new SelectBox(destinationSelectName);
    for (DestinationType t : DestinationType.values()) {
      // Only super users get the LOCAL option; values stay ordinals, so leaving an option out
      // leaves a gap rather than shifting later values.
      if ((t != DestinationType.LOCAL) || (user.isSuperUser())) {
        sb.add(new SelectOption(t.ordinal(), t.getDescription()));
      }
      if (flag != 0) {
        break;
      }
    }
    return sb;
  }

  // Obfuscated string constants
  static {
    archiveSelectName = decode("");
    destinationSelectName = decode("");

    String[] strings = new String[2];
    strings[0] = decode("");
    strings[1] = decode("");
    decodedStrings = strings;
  }

  /**
   * XORs each character with a key picked by its position modulo five, then interns the result;
   * empty input gives an empty string.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 8; break;
      case 1:
        key = 89; break;
      case 2:
        key = 126; break;
      case 3:
        key = 107; break;
      default:
        key = 46; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
