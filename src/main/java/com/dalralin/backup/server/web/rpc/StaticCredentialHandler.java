/*
 * Accepts an XML-RPC caller only when both the user name and the password equal fixed entries in a
 * table built when the class loads. Debug logging shows the user name with the password hidden.
 * The table is filled by the same masked, step-by-step fill used elsewhere in this package, with a
 * different key.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.xmlrpc.RpcClientBase;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class StaticCredentialHandler extends RpcClientBase
{
  /**
   * Four entries, filled at indexes 0 to 3 by the static block.
   */
  private static final String[] strings;

  @Override
  public boolean authenticate(String user, String password) throws XmlRpcException
  {
    if (log.isDebugEnabled()) {
      // A fixed run of asterisks is logged in place of the password, so the real value never
      // reaches the log.
      log.debug(strings[1] + user + strings[0] + "********");
    }

    // The calls are made on the constants, so a null user or password gives false instead of a
    // NullPointerException, and both must match.
    return (strings[3].equals(user)) && (strings[2].equals(password));
  }

  private static Logger log = Logger.getLogger(StaticCredentialHandler.class.getName());

  static {
    String[] all = new String[4];String[] target = all;int index = 0;String encoded = "";int state = -1;
    // The state goes -1, 0, 1, 2, storing at index state+1. The table is published after index 3
    // is stored.
    decode: for (;;) { int step = state;char[] chars = encoded.toCharArray(); int length = chars.length; int pos = 0;
      // each character is masked with a key that cycles every five positions
      if (length > 0) do
      {
        char c;
        switch (pos % 5)
        {
        case 0: 
          c = 'O'; break;
        case 1: 
          c = 'k'; break;
        case 2: 
          c = '\004'; break;
        case 3: 
          c = '.'; break;
        default: 
          c = 'f';
        }
        chars[pos] = (char) (chars[pos] ^ c);
        pos++;
      } while (pos < length);
      // Interning makes these entries the same String instances as equal string literals.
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
    }
  }
}
