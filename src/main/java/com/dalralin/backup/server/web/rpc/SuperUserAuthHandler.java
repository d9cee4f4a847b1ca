/*
 * Accepts an XML-RPC caller only when the named user exists, is marked super user, and authorizes
 * the given password. The fixed credentials of the parent class are not used. The user is looked
 * up through the user peer client from PeerClientFactory. Lookup failures are rethrown as
 * XmlRpcException via RpcExceptions.create, with the cause's class and a prefix from this class's
 * own string table, which is filled at class load with a different mask key.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.xmlrpc.RpcExceptions;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class SuperUserAuthHandler extends StaticCredentialHandler
{
  private static final String[] strings;

  @Override
  public boolean authenticate(String user, String password)
    throws XmlRpcException
  {
    try
    {
      User userVO = PeerClientFactory.getPeerClientFactory()
    .getUserPeerClient().doGetByUsername(user);
      // The && short-circuits, so authorize is never called for a user that is not a super user.
      return (userVO.isSuperUser()) && (userVO.authorize(password));
    } catch (OMException e) {
      String message = e.getMessage();
      // A null message is replaced by an empty string, so the literal text "null" is not appended
      // to the prefix.
      if (message == null) message = "";
      throw RpcExceptions.create(e.getClass(), 
        strings[3] + message, e);
    } catch (OMNotFoundException e) {
      // The not-found message puts the user name between strings[2] and strings[0].
      throw RpcExceptions.create(e.getClass(), 
        strings[2] + user + strings[0], e);
    } catch (ServerException e) {
      String message = e.getMessage();
      // Same null handling as above, for server errors.
      if (message == null) message = "";
      throw RpcExceptions.create(e.getClass(), 
        strings[1] + message, e);
    } } 
  private static Logger log = Logger.getLogger(SuperUserAuthHandler.class.getName());

  static { String[] all = new String[4];String[] target = all;int index = 0;String encoded = "";int state = -1;
    // The state goes -1, 0, 1, 2 and stores at index state+1. All four entries are in place before
    // the table is assigned.
    decode: for (;;) { int step = state;char[] chars = encoded.toCharArray(); int length = chars.length; int pos = 0;
      // each character is masked with a key that cycles every five positions
      if (length > 0) do
      {
        char c;
        switch (pos % 5)
        {
        case 0: 
          c = 'B'; break;
        case 1: 
          c = '/'; break;
        case 2: 
          c = '<'; break;
        case 3: 
          c = '\026'; break;
        default: 
          c = 'D';
        }
        chars[pos] = (char) (chars[pos] ^ c);
        pos++;
      } while (pos < length);
      String str = new String(chars).intern();
      switch (step)
      {
      case 0:
        target[index] = str;
        target = all;
        index = 2;
        encoded = "";
        state = 1;
        break;
      case 1:
        target[index] = str;
        target = all;
        index = 3;
        encoded = "";
        state = 2;
        break;
      case 2:
        target[index] = str;
        strings = all;
        break decode;
      default:
        target[index] = str;
        target = all;
        index = 1;
        encoded = "";
        state = 0;
      }
    } }
}
