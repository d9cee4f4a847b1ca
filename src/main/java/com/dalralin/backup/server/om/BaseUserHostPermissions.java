/*
 * Stores what one user may do on one host as an int bit mask with one bit per right: RESTORE 0x02,
 * ADMIN 0x04, BACKUP 0x08 and CAN_CHANGE_QUOTA 0x10. The boolean getters test a right through
 * Util.getBits, and the setters change one through Util.setBits, each setter marking the record
 * modified. Full control means all four rights at once.
 */
package com.dalralin.backup.server.om;

public class BaseUserHostPermissions
    extends BaseObject
{
  private static final long serialVersionUID = 1L;
  /**
   * For example RESTORE plus BACKUP is 0x02 | 0x08 = 0x0A, which toString prints in binary as
   * 1010; all four rights give 0x1E, printed as 11110.
   */
  public static final int NO_PERMISSIONS = 0x00000000;
  public static final int RESTORE = 0x00000002;
  public static final int ADMIN = 0x00000004;
  public static final int BACKUP = 0x00000008;
  public static final int CAN_CHANGE_QUOTA = 0x00000010;

  // Encoded label texts, decoded once at class load
  private static final String[] labels = {
    decode(""),
    decode("")
  };

  // XOR-decodes a string with the repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // Same positional scheme as the other permission classes with its own five keys; index 6
      // falls on 6 % 5 = 1, key 24.
      switch (i % 5)
      {
        case 0:
          key = 112;
          break;
        case 1:
          key = 24;
          break;
        case 2:
          key = 17;
          break;
        case 3:
          key = 51;
          break;
        default:
          key = 58;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public UserHostPermissionsPeer peer;
  @Override
  protected Peer getPeer()
  {
    return peer;
  }

  // Fields
  protected User user;
  protected Host host;
  protected int permissions;

  // Constructors
  public BaseUserHostPermissions(User user, Host host)
  {
    // The peer is created first; a new record starts with no rights and is already marked
    // modified.
    this.init();
    this.user = user;
    this.host = host;
    this.permissions = NO_PERMISSIONS;
    this.setModified(true);
  }

  public BaseUserHostPermissions(User user, Host host, int permissions)
  {
    this(user, host);
    // Overwrites the NO_PERMISSIONS default; the record stays marked modified by the two-argument
    // constructor.
    this.permissions = permissions;
  }
  
  // Standard methods
  private void init()
  {
    this.peer = new UserHostPermissionsPeer();
  }

  @Override
  public String toString()
  {
    // user and host must be non-null, since both are turned into strings.
    StringBuffer sb = new StringBuffer(labels[0]);
    sb.append(user.toString());
    sb.append("");
    sb.append("");
    sb.append(labels[1]);
    sb.append(host.toString());
    sb.append("");
    sb.append("");
    sb.append("");
    sb.append(Integer.toBinaryString(this.permissions));
    sb.append("");
    return sb.toString();
  }

  // Implemented methods
  public User getUser()
  {
    return this.user;
  }

  public void setUser(User user)
  {
    this.user = user;
    this.setModified(true);
  }

  public Host getHost()
  {
    return this.host;
  }

  public void setHost(Host host)
  {
    this.host = host;
    this.setModified(true);
  }

  public int getPermissions()
  {
    return this.permissions;
  }

  public void setPermissions(int permissions)
  {
    this.permissions = permissions;
    this.setModified(true);
  }

  public boolean getFullControl()
  {
    // True only when all four rights are granted; any one missing makes it false.
    return getAdmin() && getCanChangeQuota() && getBackup() && getRestore();
  }

  public boolean getRestore()
  {
    return Util.getBits(this.permissions, RESTORE);
  }

  public boolean getAdmin()
  {
    return Util.getBits(this.permissions, ADMIN);
  }

  public boolean getBackup()
  {
    return Util.getBits(this.permissions, BACKUP);
  }

  public boolean getCanChangeQuota()
  {
    return Util.getBits(this.permissions, CAN_CHANGE_QUOTA);
  }

  public void setFullControl(boolean fullControl)
  {
    // Sets or clears all four rights together; each of these calls already marks the record
    // modified, so the final call only repeats it.
    this.setAdmin(fullControl);
    this.setRestore(fullControl);
    this.setBackup(fullControl);
    this.setCanChangeQuota(fullControl);
    this.setModified(true);
  }
  
  public void setRestore(boolean restore)
  {
    // The mask returned by Util.setBits replaces the stored permissions.
    this.permissions = Util.setBits(this.permissions, restore, RESTORE);
    this.setModified(true);
  }

  public void setAdmin(boolean admin)
  {
    this.permissions = Util.setBits(this.permissions, admin, ADMIN);
    this.setModified(true);
  }

  public void setBackup(boolean backup)
  {
    this.permissions = Util.setBits(this.permissions, backup, BACKUP); 
    this.setModified(true);
  }

  public void setCanChangeQuota(boolean canChangeQuota)
  {
    this.permissions = Util.setBits(this.permissions, canChangeQuota, CAN_CHANGE_QUOTA); 
    this.setModified(true);
  }
}
