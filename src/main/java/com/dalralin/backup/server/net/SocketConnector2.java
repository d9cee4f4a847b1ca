/*
 * Opens a SocketChannel to an agent host through SocketConnector.connectByHost, then makes it
 * ready for blocking use. connect and connectPort supply the default port 1167, the 120000 ms
 * connect timeout, or both. A failure at any of the three steps becomes a ServerException naming
 * the host.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class SocketConnector2
{
  private static Logger logger = Logger.getLogger(SocketConnector2.class.getName());
  public static final int DEFAULT_PORT = 1167;
  public static final int DEFAULT_TIMEOUT_MS = 120000;
  public static final int RETRY_DELAY_MS = 5000;
  public static final int CONNECT_DELAY_MS = 15000;
  public static final int SHORT_TIMEOUT_MS = 10000;
  public static final boolean DEBUG_ENABLED = false;

  public static SocketChannel connect(String host) throws ServerException
  {
    return connectWithTimeout(host, 1167, 120000);
  }

  public static SocketChannel connectPort(String host, int port) throws ServerException {
    return connectWithTimeout(host, port, 120000);
  }

  /**
   * timeoutMS bounds only the connect attempt; the read timeout is set to 0 afterwards.
   */
  public static SocketChannel connectWithTimeout(String host, int port, int timeoutMS) throws ServerException {
    SocketChannel socket;
    try {
      socket = SocketConnector.connectByHost(host, port, timeoutMS);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[0] + host + strings[1]);
      }
    } catch (IOException ex) {
      // Only the cause's message is kept here, not the exception itself, unlike the two later
      // steps.
      throw new ServerException(strings[5] + host + strings[4] + ex.getMessage());
    }
    try {
      // Blocking mode is set so reads and writes on the returned channel wait until they can
      // proceed.
      socket.configureBlocking(true);
    } catch (IOException ex) {
      throw new ServerException(strings[3] + host + strings[1], ex);
    }
    try {
      // false leaves Nagle's algorithm enabled, and a timeout of 0 means reads through the
      // socket's streams wait without limit.
      socket.socket().setTcpNoDelay(false);
      socket.socket().setSoTimeout(0);
    } catch (SocketException ex) {
      throw new ServerException(strings[2] + host + strings[1], ex);
    }

    return socket;
  }

  /**
   * Message fragments: index 0 for the debug log, 1 to close messages, and 2, 3 and 5 to open the
   * messages for the three failing steps, with 4 between the host and the cause.
   */
  private static final String[] strings;

  static
  {
    String[] encoded = { "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
  }

  // Stored strings are XOR-masked with a repeating five-value key.
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 105;
        break;
      case 1:
        key = 107;
        break;
      case 2:
        key = 91;
        break;
      case 3:
        key = 29;
        break;
      default:
        key = 79;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
