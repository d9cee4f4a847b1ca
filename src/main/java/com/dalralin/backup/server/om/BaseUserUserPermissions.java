/*
 * Records a link between one user and a second User kept in the admin field, with a peer created
 * per instance for persistence. Each setter replaces one side and marks the record modified.
 */
package com.dalralin.backup.server.om;

public class BaseUserUserPermissions extends BaseObject
{
  private static final long serialVersionUID = 1L;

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
      switch (i % 5)
      {
        case 0:
          key = 4;
          break;
        case 1:
          key = 31;
          break;
        case 2:
          key = 43;
          break;
        case 3:
          key = 35;
          break;
        default:
          key = 123;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Created by init in the constructor and returned by getPeer.
   */
  public UserUserPermissionsPeer peer;
	@Override
	protected Peer getPeer()
	{
		return peer;
	}

  // Fields
	protected User user;
	protected User admin;

  // Constructors
  public BaseUserUserPermissions(User user, User admin) 
  {
    // Unlike BaseUserHostPermissions, this constructor does not mark the new record modified; only
    // the setters do.
    this.init();
    this.user = user;
    this.admin = admin;
  }

  // Standard methods
  private void init()
  {
    this.peer = new UserUserPermissionsPeer();
  }

  @Override
  public String toString()
  {
    // The label at index 1 comes before the user and the one at index 0 before the admin; both
    // users must be non-null.
    StringBuffer sb = new StringBuffer(labels[1]);
    sb.append(user.toString());
    sb.append("");
    sb.append("");
    sb.append(labels[0]);
    sb.append(admin.toString());
    sb.append("");
    return sb.toString();
  }
	
  // Implemented methods
	public User getUser()
	{
		return this.user;
	}

	public void setUser( User user )
	{
		this.user = user;
		this.setModified(true);
	}

	public User getAdmin()
	{
		return this.admin;
	}
	
	public void setAdmin( User admin )
	{
		this.admin = admin;
		this.setModified(true);
	}
}
