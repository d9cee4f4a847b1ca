/*
 * Pairs a user with a volume as a persisted permission record, with a peer created per instance.
 * Each setter replaces one side and marks the record modified.
 */
package com.dalralin.backup.server.om;

public class BaseUserVolumePermissions extends BaseObject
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
      // The key is chosen by position: index 3 gives key 4, and index 5 wraps back to key 101.
      switch (i % 5)
      {
        case 0:
          key = 101;
          break;
        case 1:
          key = 118;
          break;
        case 2:
          key = 45;
          break;
        case 3:
          key = 4;
          break;
        default:
          key = 75;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public UserVolumePermissionsPeer peer;
	@Override
	protected Peer getPeer()
	{
		return peer;
	}

  // Fields
	protected User user;
	protected Volume volume;

  // Constructors
  public BaseUserVolumePermissions(User user, Volume volume) 
  {
    // The peer is created before the fields are set; the new record is not marked modified here.
    this.init();
    this.user = user;
    this.volume = volume;
  }

  // Standard methods
  private void init()
  {
    this.peer = new UserVolumePermissionsPeer();
  }

  @Override
  public String toString()
  {
    // The label at index 1 comes before the user and the one at index 0 before the volume; user
    // and volume must both be non-null.
    StringBuffer sb = new StringBuffer(labels[1]);
    sb.append(user.toString());
    sb.append("");
    sb.append("");
    sb.append(labels[0]);
    sb.append(volume.toString());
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

	public Volume getVolume()
	{
		return this.volume;
	}
	
	public void setVolume( Volume volume )
	{
		this.volume = volume;
		this.setModified(true);
	}
}
