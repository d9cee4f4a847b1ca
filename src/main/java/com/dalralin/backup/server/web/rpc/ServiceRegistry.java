/*
 * Builds Apache XML-RPC clients and proxies that talk HTTPS to cluster services. buildUrl forms
 * the address, and createClientConfigWithTimeout adds basic-auth credentials from the string
 * table, enables extensions and sets a non-negative reply timeout.
 * createClientWithSocketFactoryTimeout pairs that config with RecordsTypeFactory and an HTTPS
 * transport over a caller-supplied SSL socket factory. Those factories come from an SSLContext
 * keyed by a keystore file plus an optional trust manager. getClient keeps one shared client under
 * the class lock, and most service getters wrap it in an RpcProxy with a different numeric
 * argument.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.web.SslUtils.TrustingSocketFactory;
import com.dalralin.util.xmlrpc.AcceptAllHostnameVerifier;
import com.dalralin.util.xmlrpc.RpcClient;
import com.dalralin.util.xmlrpc.RpcProxy;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory;
import org.apache.xmlrpc.common.TypeFactory;

public class ServiceRegistry
{

  public static final int SECONDS_PER_DAY = 86400;
  private static final boolean FLAG = true;

  /**
   * Reply timeout in milliseconds, read from a system property through Integer.getInteger. It
   * falls back to 600000 (ten minutes) when the property is absent or not an integer.
   */
  private static final int defaultTimeout;

  static
  {
    defaultTimeout = Integer.getInteger(xorToString(xorChars("")), 600000);
  }

  /**
   * Shared client, created lazily by getClient. Both getClient and setVerbose read and write it
   * while holding the class lock.
   */
  private static RpcClient client = null;

  /**
   * Reapplied to the shared client on every getClient call, so a setting made before the client
   * exists still takes effect.
   */
  private static boolean verbose = true;

  /**
   * When true, a newly created shared client has its config replaced right away with one from
   * createClientConfig.
   */
  public static boolean forceConfig = false;
  /**
   * Sixteen entries filled by the static block below; the methods read them by fixed index.
   */
  private static final String[] strings;

  static
  {
    String[] all = new String[16];String[] target = all;int index = 0;String encoded = "";int state = -1;
    // The state walks -1 to 14, storing each decoded value at index state+1, so slot 0 is filled
    // first and slot 15 last. The table is published only after slot 15 is filled, which keeps the
    // final field assigned exactly once.
    decode: for (;;)
    {
      // Each pass runs the value through xorChars first and then xorToString, before the switch
      // decides where it goes.
      String decoded = xorToString(xorChars(encoded));int step = state;switch (step)
      {
      case 0:
        target[index] = decoded;
        target = all;
        index = 2;
        encoded = "";
        state = 1;
        break;
      case 1:
        target[index] = decoded;
        target = all;
        index = 3;
        encoded = "";
        state = 2;
        break;
      case 2:
        target[index] = decoded;
        target = all;
        index = 4;
        encoded = "";
        state = 3;
        break;
      case 3:
        target[index] = decoded;
        target = all;
        index = 5;
        encoded = "";
        state = 4;
        break;
      case 4:
        target[index] = decoded;
        target = all;
        index = 6;
        encoded = "";
        state = 5;
        break;
      case 5:
        target[index] = decoded;
        target = all;
        index = 7;
        encoded = "";
        state = 6;
        break;
      case 6:
        target[index] = decoded;
        target = all;
        index = 8;
        encoded = "";
        state = 7;
        break;
      case 7:
        target[index] = decoded;
        target = all;
        index = 9;
        encoded = "";
        state = 8;
        break;
      case 8:
        target[index] = decoded;
        target = all;
        index = 10;
        encoded = "";
        state = 9;
        break;
      case 9:
        target[index] = decoded;
        target = all;
        index = 11;
        encoded = "";
        state = 10;
        break;
      case 10:
        target[index] = decoded;
        target = all;
        index = 12;
        encoded = "";
        state = 11;
        break;
      case 11:
        target[index] = decoded;
        target = all;
        index = 13;
        encoded = "";
        state = 12;
        break;
      case 12:
        target[index] = decoded;
        target = all;
        index = 14;
        encoded = "";
        state = 13;
        break;
      case 13:
        target[index] = decoded;
        target = all;
        index = 15;
        encoded = "";
        state = 14;
        break;
      case 14:
        target[index] = decoded;
        strings = all;
        break decode;
      default:
        target[index] = decoded;
        target = all;
        index = 1;
        encoded = "";
        state = 0;
      }
    }
  }

  public static URL buildUrl(String host, int port, String path, boolean config)
    throws ServerException
  {
    try
    {
      // The config flag chooses between two empty strings, so the URL is the same either way. The
      // port digits follow the host directly, and the path follows the port.
      return new URL(strings[9] + (config ? "" : "") + strings[10] + host + 
        "" + port + path);
    } catch (MalformedURLException mue)
    {
      // Any malformed result is rethrown as a ServerException carrying the original exception.
      throw new ServerException(strings[8], mue);
    }
  }

  public static XmlRpcClientConfigImpl createClientConfig(String host, int port, String path, boolean debug)
    throws ServerException
  {
    return createClientConfigWithTimeout(host, port, path, debug, 
      defaultTimeout);
  }

  public static XmlRpcClientConfigImpl createClientConfigWithTimeout(String host, int port, String path, boolean debug, int timeout)
    throws ServerException
  {
    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

    // The debug flag is passed through as buildUrl's config argument.
    URL serverUrl = buildUrl(host, port, path, debug);
    config.setServerURL(serverUrl);
    // The guard tests the debug level, but the URL is written at info level.
    if (log.isDebugEnabled()) {
      log.info(strings[6] + 
        config.getServerURL());
    }
    // strings[4] is also the default keystore password in createSocketFactory and
    // createDefaultKeyManagerFactory.
    config.setBasicUserName(strings[7]);
    config.setBasicPassword(strings[4]);
    config.setEnabledForExtensions(true);
    // Negative timeouts are clamped, so for example -5 becomes 0.
    if (timeout < 0) timeout = 0;
    config.setReplyTimeout(timeout);

    return config;
  }

  public static RpcClient createClientWithTrust(String host, int port, String path, TrustManager tm)
    throws ServerException
  {
    // Whatever is passed as tm here, including the RetryPolicy and KeyedSocketFactory objects
    // below, must be a TrustManager.
    return createClientWithSocketFactoryTimeout(host, port, path, defaultTimeout, createSocketFactory(tm));
  }

  public static RpcClient createClientWithTrustTimeout(String host, int port, String path, int timeout, TrustManager tm)
    throws ServerException
  {
    SSLSocketFactory socketFactory = createSocketFactory(tm);
    return createClientWithSocketFactoryTimeout(host, port, path, timeout, 
      socketFactory);
  }

  public static RpcClient createClientWithSocketFactory(String host, int port, String path, SSLSocketFactory factory)
    throws ServerException
  {
    return createClientWithSocketFactoryTimeout(host, port, path, 
      defaultTimeout, factory);
  }

  public static RpcClient createClientWithSocketFactoryTimeout(String host, int port, String path, int timeout, SSLSocketFactory factory)
    throws ServerException
  {
    XmlRpcClientConfigImpl config = 
      createClientConfigWithTimeout(host, port, path, true, timeout);
    RpcClient client = new RpcClient();
    client.setConfig(config);
    // The type factory takes the client as its controller. Since extensions are enabled, Records
    // go through SerializableSerializer and Longs keep the default serializer.
    TypeFactory typeFactory = new RecordsTypeFactory(client);
    client.setTypeFactory(typeFactory);
    // Host names are checked by AcceptAllHostnameVerifier, and sockets come from the supplied
    // factory.
    client.setTransportFactory(new XmlRpcSunHttpsTransportFactory(client, 
      new AcceptAllHostnameVerifier(), factory));
    return client;
  }

  public static synchronized RpcClient getClient()
    throws ServerException
  {
    // The host is read again on every call, and a missing property fails the call before the
    // cached client is touched.
    String host = ClusterProperties.getInstance().getProperty(strings[12], null);
    if (host == null) throw new ServerException(strings[11]);
    int port = 8083;
    String path = strings[5];
    if (client == null) {
      // The trust manager and socket factory are fixed when the client is first made. Later calls
      // only swap the config, so a changed host reaches the URL but not the SSL setup.
      client = createClientWithTrust(host, port, path, new RetryPolicy(4, 
        2));
      client.setName(strings[11]);
      if (forceConfig) client.setConfig(createClientConfig(host, port, path, 
          true));
    } else {
      // Each later call installs a fresh config built with the default timeout.
      client.setConfig(createClientConfig(host, port, path, true));
    }

    client.setVerbose(verbose);
    return client;
  }

  public static synchronized void setVerbose(boolean setting)
  {
    verbose = setting;
    if (client != null) client.setVerbose(setting);
  }

  public static SSLSocketFactory createSocketFactory(TrustManager trustManager)
    throws ServerException
  {
    // The three overloads below all delegate to createSocketFactoryFromKeystoreWithFlag. The
    // defaults are the KeystoreLocator path, strings[4] as the password, and the flag set to true.
    return createSocketFactoryFromKeystoreWithFlag(trustManager, 
      KeystoreLocator.getKeystorePath(), strings[4], true);
  }

  public static SSLSocketFactory createSocketFactoryWithFlag(TrustManager trustManager, boolean flag)
    throws ServerException
  {
    return createSocketFactoryFromKeystoreWithFlag(trustManager, 
      KeystoreLocator.getKeystorePath(), strings[4], flag);
  }

  public static SSLSocketFactory createSocketFactoryFromKeystore(TrustManager trustManager, String ksFilename, String ksPass)
    throws ServerException
  {
    return createSocketFactoryFromKeystoreWithFlag(trustManager, 
      ksFilename, ksPass, true);
  }

  public static SSLSocketFactory createSocketFactoryFromKeystoreWithFlag(TrustManager trustManager, String ksFilename, String ksPass, boolean debug)
    throws ServerException
  {
    try
    {
      SSLContext ssl = SSLContext.getInstance(strings[2]);
      // A null trust manager leaves tms null, so SSLContext.init falls back to the default trust
      // managers.
      TrustManager[] tms = null;
      if (trustManager != null) {
        tms = new TrustManager[] { trustManager };
      }
      KeyManagerFactory kmf = 
        createKeyManagerFactory(ksFilename, ksPass);
      ssl.init(kmf.getKeyManagers(), tms, 
        new SecureRandom());
      if (log.isDebugEnabled()) {
        // Logs the server session timeout of the new context when debug logging is on.
        log.debug(strings[0] + 
          ssl.getServerSessionContext().getSessionTimeout());
      }

      // The debug flag is handed on to TrustingSocketFactory.
      return new TrustingSocketFactory(ssl.getSocketFactory(), 
        debug);
    } catch (Exception e) {
      // Any failure, from an unknown protocol to an unreadable keystore, surfaces as one
      // ServerException.
      throw new ServerException(strings[1], e);
    }
  }

  public static KeyManagerFactory createDefaultKeyManagerFactory()
    throws ServerException
  {
    return createKeyManagerFactory(KeystoreLocator.getKeystorePath(), strings[4]);
  }

  public static KeyManagerFactory createKeyManagerFactory(String ksFilename, String ksPass)
    throws ServerException
  {
    try
    {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(
        strings[14]);

      // The keystore type comes from strings[13] and the key manager algorithm from strings[14].
      KeyStore ks = KeyStore.getInstance(strings[13]);

      File ksFile = new File(ksFilename);
      FileInputStream in = new FileInputStream(ksFile);
      try {
        // The same password opens the keystore and, in kmf.init, unlocks its keys. The stream is
        // closed in finally even when load throws.
        ks.load(in, ksPass.toCharArray());
      } finally {
        in.close();
      }
      kmf.init(ks, ksPass.toCharArray());
      return kmf;
    } catch (Exception e) {
      // A missing file shows up as FileNotFoundException, wrapped here like any other error.
      throw new ServerException(strings[15], e);
    }
  }

  public static RpcProxy getDefaultService()
    throws ServerException
  {
    RpcProxy proxy = new RpcProxy(getClient());
    return proxy;
  }

  /**
   * The Om, Key and Cron getters turn a ServerException from getClient into their own exception
   * types.
   */
  public static RpcProxy getOmService() throws OMException {
    try {
      return new RpcProxy(getClient(), 12);
    } catch (ServerException e) {
      throw new OMException(e);
    }
  }

  public static RpcProxy getKeyService() throws KeyException {
    try {
      return new RpcProxy(getClient(), 1);
    } catch (ServerException e) {
      throw new KeyException(e); }
  }

  public static RpcProxy getCronService()
    throws CronException
  {
    try {
      return new RpcProxy(getClient(), 13);
    } catch (ServerException e) {
      throw new CronException(e);
    }
  }

  public static RpcProxy getAgentService()
    throws ServerException
  {
    RpcProxy proxy = new RpcProxy(getClient(), 14);
    return proxy;
  }

  public static RpcProxy createHostService(String host) throws ServerException {
    int port = 8082;
    String path = strings[3];
    // Unlike the getters above, this builds a new client on every call, with port 8082, path
    // strings[3] and a RetryPolicy(2, 0) trust manager.
    return new RpcProxy(createClientWithTrust(host, port, path, new RetryPolicy(
      2, 0)), 15);
  }

  public static RpcProxy createSecureService(String host, PublicKey publicKey) throws ServerException
  {
    int port = 8083;
    String path = strings[5];
    // Builds a new client per call that uses a KeyedSocketFactory around the given public key as
    // its trust manager. createSecureServiceAlt builds an identical proxy.
    return new RpcProxy(createClientWithTrust(host, port, path, new KeyedSocketFactory(6, 
      publicKey)), 14);
  }

  public static RpcProxy createSecureServiceAlt(String host, PublicKey publicKey) throws ServerException
  {
    int port = 8083;
    String path = strings[5];
    return new RpcProxy(createClientWithTrust(host, port, path, new KeyedSocketFactory(6, 
      publicKey)), 14);
  }

  private static Logger log = Logger.getLogger(ServiceRegistry.class
    .getName());

  // strings shorter than two characters get an extra mask on their first character
  private static char[] xorChars(String str) {
    // toCharArray returns a new array, so masking it in place leaves the argument string
    // unchanged.
    char[] buf = str.toCharArray();
    int length;
    if (buf.length == 0) return buf;
    do {
      length = buf.length;
      // The loop body runs once, since the length is already known to be non-zero. Only a
      // one-character array goes on to be masked.
      if (length >= 2) return buf;
    } while (length == 0);
    // For a one-character string this 0x2C mask combines with xorToString's 0x2F at position 0, so
    // the net mask is 0x03.
    buf[0] = (char)(buf[0] ^ 0x2C);
    return buf;
  }

  // each character is masked with a key that cycles every five positions
  private static String xorToString(char[] c) { int n = c.length; int i = 0;
    // Masks the array in place. For example, position 7 uses key 7 % 5 = 2, which is 0x26.
    // Applying the same masks again restores the input.
    if (n > 0) do { switch (i % 5) { default:  c[i] = (char)(c[i] ^ 0x2C); break; case 0:  c[i] = (char)(c[i] ^ 0x2F); break; case 1:  c[i] = (char)(c[i] ^ 0x12); break; case 2:  c[i] = (char)(c[i] ^ 0x26); break; case 3:  c[i] = (char)(c[i] ^ 0x3B); } i++;
    } while (i < n);

    return new String(c).intern();
  }
}
