/*
 * Implements the control-server client operations: permission-checked tasks on agent hosts, CP
 * user authorization, allow-list pushes, key access, native disk tests, and configuration reads
 * and updates. The synchronous task methods each create a TaskRun, save it, bind it to the task
 * and run the task in the calling thread. The spawnAsync variants instead queue the task through
 * the crontab client and return its ID. authorizeCPUser talks to the agent directly over an
 * AgentSocket and AgentChannel and writes the outcome onto the CPUser it was given. Messages and
 * property names come from the static lookupStrings table, and several methods read the shared
 * ControlServerClientFactory.branchFlag, which MYSQLDiscovery can also increment.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseConfig;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.properties.PropertyConfigurator;
import com.dalralin.backup.server.task.AsyncGetPartitionsListTask;
import com.dalralin.backup.server.task.EchoTestTask;
import com.dalralin.backup.server.task.GetPartitionsListTask;
import com.dalralin.backup.server.task.MYSQLDiscovoeryTask;
import com.dalralin.backup.server.task.SendServerAllowListTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.devicediscovery2.GetDeviceListTask;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.screens.BackupStats.ScreenState;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtils;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class ControlServerClientImpl
  implements ControlServerClient
{
  private static Logger logger = Logger.getLogger(ControlServerClientImpl.class.getName());
  /**
   * Holds 40 entries, filled once in the static initializer and addressed by fixed index. The same
   * index is reused wherever the same text is needed; for example, every host method throws with
   * index 21 when the user check fails.
   */
  private static final String[] lookupStrings;
  
  /**
   * Runs the echo test synchronously. The user needs some permission on the host, and the host
   * must have finished init; otherwise a ServerException with message 21 or 39 is thrown. The
   * returned TaskRun is the saved record the task was bound to, so callers read the outcome from
   * it after run() returns.
   */
  @Override
  public TaskRun echoTest(User user, Host host)
    throws ServerException
  {
    if (user.hasAnyPermissionsOnHost(host))
    {
      if (host.isHostInitDone())
      {
        EchoTestTask task = new EchoTestTask();
        // Every synchronous task in this class builds its TaskRun with these same literal
        // arguments, 2 and lookupStrings[17].
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, lookupStrings[17]);
        taskRun.setRunBy(user.getUsername());
        try
        {
          // The record is saved before setTaskRun and run, so the task always reports against a
          // persisted TaskRun. If saving fails, a WebException is thrown and the task never runs.
          taskRun.save();
        }
        catch (OMException e)
        {
          throw new WebException(lookupStrings[19], e);
        }
        task.setTaskRun(taskRun);
        task.run();
        
        return taskRun;
      }
      throw new ServerException(lookupStrings[39]);
    }
    throw new ServerException(lookupStrings[21]);
  }
  
  /**
   * Follows the same flow as echoTest with a GetPartitionsListTask. Failed init and failed save
   * use messages 26 and 27 instead of 39 and 19.
   */
  @Override
  public TaskRun GetPartitionsList(User user, Host host)
    throws ServerException
  {
    if (user.hasAnyPermissionsOnHost(host))
    {
      if (host.isHostInitDone())
      {
        GetPartitionsListTask task = new GetPartitionsListTask();
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, lookupStrings[17]);
        taskRun.setRunBy(user.getUsername());
        try
        {
          taskRun.save();
        }
        catch (OMException e)
        {
          throw new WebException(lookupStrings[27], e);
        }
        task.setTaskRun(taskRun);
        task.run();
        
        return taskRun;
      }
      throw new ServerException(lookupStrings[26]);
    }
    throw new ServerException(lookupStrings[21]);
  }
  
  /**
   * Follows the same flow again for device listing, sharing messages 26 and 27 with the partitions
   * method.
   */
  @Override
  public TaskRun GetDeviceList(User user, Host host)
    throws ServerException
  {
    if (user.hasAnyPermissionsOnHost(host))
    {
      if (host.isHostInitDone())
      {
        GetDeviceListTask task = new GetDeviceListTask();
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, lookupStrings[17]);
        taskRun.setRunBy(user.getUsername());
        try
        {
          taskRun.save();
        }
        catch (OMException e)
        {
          throw new WebException(lookupStrings[27], e);
        }
        task.setTaskRun(taskRun);
        task.run();
        
        return taskRun;
      }
      throw new ServerException(lookupStrings[26]);
    }
    throw new ServerException(lookupStrings[21]);
  }
  
  @Override
  public long spawnAsyncGetDeviceList(User user, Host host)
    throws ServerException
  {
    // Passes a null alternate hostname, so the queued task receives null through setAltHostname.
    return spawnAsyncGetDeviceList(user, host, null);
  }
  
  @Override
  public long spawnAsyncGetDeviceList(User user, Host host, String altHostname)
    throws ServerException
  {
    // Only user permission is checked here, not isHostInitDone. The task is queued through the
    // crontab client rather than run in this thread, and the returned long is the ID that newTask
    // gives back.
    if (user.hasAnyPermissionsOnHost(host))
    {
      GetDeviceListTask getDeviceListTask = new GetDeviceListTask();
      getDeviceListTask.setAltHostname(altHostname);
      long crontabID = CrontabClientFactory.getCrontabClient().newTask(
        host, 
        getDeviceListTask, 
        null, 
        user.getUsername(), 
        null);
      return crontabID;
    }
    throw new ServerException(lookupStrings[21]);
  }
  
  @Override
  public long spawnAsyncGetPartitionsList(User user, Host host)
    throws ServerException
  {
    return spawnAsyncGetPartitionsList(user, host, null);
  }
  
  @Override
  public long spawnAsyncGetPartitionsList(User user, Host host, String altHostname)
    throws ServerException
  {
    if (user.hasAnyPermissionsOnHost(host))
    {
      // Queues the asynchronous partitions task class, not GetPartitionsListTask, under the same
      // permission-only check as spawnAsyncGetDeviceList.
      AsyncGetPartitionsListTask getpartitionsList = new AsyncGetPartitionsListTask();
      getpartitionsList.setAltHostname(altHostname);
      long crontabID = CrontabClientFactory.getCrontabClient().newTask(
        host, 
        getpartitionsList, 
        null, 
        user.getUsername(), 
        null);
      return crontabID;
    }
    throw new ServerException(lookupStrings[21]);
  }
  
  @Override
  public TaskRun MYSQLDiscovery(User user, Host host, MYSQLInstance instance)
    throws ServerException
  {
    int flag = ControlServerClientFactory.branchFlag;
    // Unlike the other task methods, this requires permission level 4 on the host rather than any
    // permission. A host that has not finished init fails with message 20.
    if (user.hasPermissionsOnHost(host, 4))
    {
      if (host.isHostInitDone())
      {
        Task task = new MYSQLDiscovoeryTask(instance);
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, lookupStrings[17]);
        taskRun.setRunBy(user.getUsername());
        try
        {
          taskRun.save();
        }
        catch (OMException e)
        {
          throw new WebException(lookupStrings[19], e);
        }
        task.setTaskRun(taskRun);
        task.run();
        // When ScreenState.stateCounter is nonzero after the run, the local copy of branchFlag is
        // incremented and written back to the factory. That changes which branch the other
        // branchFlag readers in this class take.
        if (ScreenState.stateCounter != 0)
        {
          flag++;
          ControlServerClientFactory.branchFlag = flag;
        }
        
        return taskRun;
      }
      throw new ServerException(lookupStrings[20]);
    }
    throw new ServerException(lookupStrings[21]);
  }
  
  /**
   * Authenticates a CP user against the agent on that user's host in one request and response. The
   * auth flag, uid, gid and directories are then copied onto the same CPUser, which is returned. A
   * CryptoException is wrapped in a ServerException. Any exception leaves the CPUser unchanged,
   * and once the socket exists it is disconnected on every path.
   */
  @Override
  public CPUser authorizeCPUser(CPUser cpUser, String password)
    throws ServerException
  {
    int flag = ControlServerClientFactory.branchFlag;
    String username = cpUser.getUsername();
    Host host = cpUser.getHost();
    String plainPassword = password;
    
    boolean auth_ok = false;
    long uid = -1L;
    long gid = -1L;
    
    CPUserDir[] dirs = (CPUserDir[])null;
    
    AgentSocket sock = null;
    try
    {
      sock = new AgentSocket(host);
      // Before any command is sent, this sets the watchdog limit to 10000 and requires the agent
      // to report at least version 65540.
      sock.setWatchdogLimit(10000);
      sock.requireVersion(65540L);
      
      AgentChannel chan = new AgentChannel(sock);
      
      // The command code is written first. After it come the username length and bytes, then the
      // password length and bytes, all in one buffer flushed together.
      long cmd = 3790074094L;
      chan.reset();
      chan.writeLong(cmd);
      
      // Lengths are byte counts from getBytes() in the platform default charset, so a non-ASCII
      // name can have more bytes than characters. The length and the bytes must come from the same
      // encoding.
      chan.writeInt(username.getBytes().length);
      chan.writeBytes(username.getBytes());
      
      chan.writeInt(plainPassword.getBytes().length);
      chan.writeBytes(plainPassword.getBytes());
      chan.flush();
      
      // The reply must be read in exactly this order: session id, auth flag, uid, gid, directory
      // count, then four strings per directory.
      chan.receiveBuffer();
      
      long sessid = chan.readLong();
      auth_ok = chan.readBoolean();
      uid = chan.readLong();
      gid = chan.readLong();
      long numDirs = chan.readLong();
      
      List<CPUserDir> dirList = new ArrayList<CPUserDir>();
      // Each directory record holds a name, drive letter, description and type. With a count of 0
      // the loop is skipped and dirs becomes an empty array. When branchFlag is nonzero, the loop
      // stops after the first record and increments ScreenState.stateCounter.
      for (long i = 0; i < numDirs; i++)
      {
        String name = chan.readString();
        String driveLetter = chan.readString();
        String driveDesc = chan.readString();
        String driveType = chan.readString();
        CPUserDir userdir = new CPUserDir(name, driveLetter, driveDesc, 
          driveType);
        dirList.add(userdir);
        if (flag != 0)
        {
          ScreenState.stateCounter += 1;
          break;
        }
      }
      dirs = dirList.toArray(new CPUserDir[dirList.size()]);
      if (auth_ok)
      {
        // The login outcome is logged at info level. The session id, uid and gid go only to the
        // debug log, and the password is never logged.
        logger.info(lookupStrings[13] + username + lookupStrings[15] + host + lookupStrings[12]);
        if (logger.isDebugEnabled())
        {
          logger.debug(lookupStrings[9] + sessid);
          logger.debug(lookupStrings[11] + uid);
          logger.debug(lookupStrings[14] + gid);
          if (flag != 0) {
            logger.info(lookupStrings[13] + username + lookupStrings[15] + host + lookupStrings[10]);
          }
        }
      }
      else
      {
        logger.info(lookupStrings[13] + username + lookupStrings[15] + host + lookupStrings[10]);
      }
    }
    catch (CryptoException e)
    {
      throw new ServerException(e);
    }
    finally
    {
      if (sock != null) {
        sock.sendDisconnect();
      }
    }
    // These values are applied only after the finally block has disconnected the socket, and only
    // when nothing was thrown inside the try.
    cpUser.setAuthOK(auth_ok);
    cpUser.setUid(uid);
    cpUser.setGid(gid);
    cpUser.setUserDirs(dirs);
    
    return cpUser;
  }
  
  @Override
  public int sendServerAllowListToAgent(Host host)
    throws ServerException
  {
    // Outside a cluster there is no allow list to send, so the method returns 0 without creating a
    // task.
    if (!BUServer.isClusterMember()) {
      return 0;
    }
    TaskRun taskRun = null;
    Task task = null;
    
    task = new SendServerAllowListTask();
    // Unlike the user-initiated task methods, no runBy user is recorded on this TaskRun.
    taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, lookupStrings[17]);
    try
    {
      taskRun.save();
    }
    catch (OMException e)
    {
      throw new ServerException(lookupStrings[16], e);
    }
    task.setTaskRun(taskRun);
    
    task.run();
    // Returns 0 only if the TaskRun reports finished once run() returns. Any other state throws
    // message 18.
    if (taskRun.isFinished()) {
      return 0;
    }
    throw new ServerException(lookupStrings[18]);
  }
  
  @Override
  public int sendServerAllowListToAgent(Host host, UUID destServerUUID)
    throws ServerException
  {
    if (!BUServer.isClusterMember()) {
      return 0;
    }
    TaskRun taskRun = null;
    Task task = null;
    
    // Same as the one-argument overload, except the task is built with destServerUUID.
    task = new SendServerAllowListTask(destServerUUID);
    taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, lookupStrings[17]);
    try
    {
      taskRun.save();
    }
    catch (OMException e)
    {
      throw new ServerException(lookupStrings[16], e);
    }
    task.setTaskRun(taskRun);
    
    task.run();
    if (taskRun.isFinished()) {
      return 0;
    }
    throw new ServerException(lookupStrings[18]);
  }
  
  @Override
  public PublicKey getControlServerPublicKey()
    throws ServerException
  {
    try
    {
      // The key pair is loaded from CryptoUtils on every call, and only its public half is
      // returned.
      KeyPair keypair = CryptoUtils.loadKeyPair();
      PublicKey publicKey = keypair.getPublic();
      return publicKey;
    }
    catch (CryptoException e)
    {
      String msg = e.getMessage();
      if (msg == null) {
        msg = "";
      }
      // A null cause message is replaced so the text is lookupStrings[3] followed by nothing,
      // never the word null.
      throw new ServerException(lookupStrings[3] + msg, e);
    }
  }
  
  @Override
  public String getControlServerServerAllowIP()
    throws ServerException
  {
    return LicenseConfig.getConfiguredValue();
  }
  
  @Override
  public String getControlServerPublicKeyAsString()
    throws ServerException
  {
    try
    {
      // A ServerException from loading the key passes through unchanged. Only a CryptoException
      // from encoding gets the message treatment below.
      return CryptoUtils.encodePublicKey(getControlServerPublicKey());
    }
    catch (CryptoException e)
    {
      String msg = e.getMessage();
      if (msg == null) {
        msg = "";
      }
      throw new ServerException(lookupStrings[3] + msg, e);
    }
  }
  
  /**
   * Checks that every worker can reach the path and that they all see the same storage. A
   * standalone server asks only a local WorkerServerClientImpl. In a cluster, the first pass
   * collects the workers that report the path as inaccessible. The second pass has accessible
   * workers write and read back a check file, and the writer then deletes it. Any collected text
   * becomes one ServerException; a return of 0 means every check passed.
   */
  @Override
  public int testNativeDiskAccess(String path)
    throws ServerException
  {
    int flag = ControlServerClientFactory.branchFlag;
    StringBuffer exceptionsMessageBuff = new StringBuffer();
    WorkerServerClient workerServerClient;
    if (BUServer.isStandalone())
    {
      workerServerClient = new WorkerServerClientImpl();
      if (workerServerClient.isNativeDiskAccessible(path)) {
        return 0;
      }
      throw new ServerException(lookupStrings[4]);
    }
    // The random value is written in base 36. For example, a random value of 35 gives "z".
    // Math.abs(Long.MIN_VALUE) stays negative, so the string can begin with '-'.
    String checkValue = Long.toString(Math.abs(new Random().nextLong()), 36);
    String checkFile = path + lookupStrings[8];
    if (logger.isDebugEnabled()) {
      logger.debug(lookupStrings[7] + checkValue);
    }
    Records clusterNodes = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient()
      .doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
    // In this pass, a worker whose client throws ServerException is skipped without a message. In
    // the second pass, the same kind of failure is appended to the report.
    for (ClusterNode clusterNode : (Iterable<ClusterNode>)clusterNodes) {
      try
      {
        workerServerClient = clusterNode.getWorkerServerClient();
        if (!workerServerClient.isNativeDiskAccessible(path))
        {
          String tempException = lookupStrings[5];
          // Separator 6 goes only between entries, so the first entry has no leading separator.
          if (exceptionsMessageBuff.length() > 0) {
            exceptionsMessageBuff.append(lookupStrings[6]);
          }
          exceptionsMessageBuff.append(clusterNode.getHostName() + "" + tempException);
        }
      }
      catch (ServerException tempex)
      {
        // unreachable nodes are skipped here
      }
      // When branchFlag is nonzero, each pass handles only the first node.
      if (flag != 0) {
        break;
      }
    }
    // the first node with access writes the test file, every other node must read it back
    ClusterNode nodeWhichCanAccess = null;
    for (ClusterNode clusterNode : (Iterable<ClusterNode>)clusterNodes) {
      try
      {
        if (clusterNode.getWorkerServerClient().isNativeDiskAccessible(path))
        {
          if (nodeWhichCanAccess == null)
          {
            // The writer is recorded only after writeTestFile returns. If writing throws, the next
            // accessible node tries to become the writer instead.
            clusterNode.getWorkerServerClient().writeTestFile(checkFile, checkValue);
            nodeWhichCanAccess = clusterNode;
            if (flag != 0) {
              clusterNode.getWorkerServerClient().checkTestFile(checkFile, checkValue);
            }
          }
          else
          {
            clusterNode.getWorkerServerClient().checkTestFile(checkFile, checkValue);
          }
        }
      }
      catch (Exception tempException)
      {
        exceptionsMessageBuff.append(clusterNode.getHostName() + "" + tempException.getMessage() + "\n");
      }
      if (flag != 0) {
        break;
      }
    }
    try
    {
      // Cleanup runs whether or not earlier checks failed. A delete failure is appended rather
      // than thrown, so the report stays complete.
      if (nodeWhichCanAccess != null) {
        nodeWhichCanAccess.getWorkerServerClient().deleteTestFile(checkFile);
      }
    }
    catch (Exception tempException2)
    {
      exceptionsMessageBuff.append(nodeWhichCanAccess.getHostName() + "" + tempException2.getMessage() + "\n");
    }
    if (exceptionsMessageBuff.length() > 0) {
      throw new ServerException(exceptionsMessageBuff.toString());
    }
    return 0;
  }
  
  @Override
  public ClusterNodeStatus getClusterNodeStatus(ClusterNode clusterNode)
    throws ServerException
  {
    return ClusterMonitor.getInstance().getNodeStatus(clusterNode);
  }
  
  @Override
  public int getSystemDefaultRemotePort()
    throws ServerException
  {
    // Integer.getInteger reads a system property and falls back to 1167 when it is unset or not a
    // valid integer.
    return Integer.getInteger(lookupStrings[38], 1167).intValue();
  }
  
  @Override
  public int getSystemDefaultTimeout()
    throws ServerException
  {
    // Same lookup with a fallback of 120.
    return Integer.getInteger(lookupStrings[28], 120).intValue();
  }
  
  /**
   * Returns null when neither HTTP mode is enabled. Otherwise the URL is protocol, separator 33
   * and host name, with the port appended only when it differs from the default (443 for SSL, 80
   * for plain). With both modes enabled, SSL is used unless branchFlag is nonzero. For example,
   * SSL on port 8443 appends 8443, while SSL on port 443 appends nothing.
   */
  @Override
  public String getWebServerURL()
    throws ServerException
  {
    boolean httpEnabled = Boolean.getBoolean(lookupStrings[30]);
    boolean httpEnabledSSL = Boolean.getBoolean(lookupStrings[31]);
    if ((!httpEnabled) && (!httpEnabledSSL)) {
      return null;
    }
    String hostName = System.getProperty(lookupStrings[1]);
    
    String protocol;
    int port;
    int defaultPort;
    if (httpEnabledSSL)
    {
      defaultPort = 443;
      protocol = lookupStrings[32];
      // Integer.getInteger returns null for an unset property, and intValue() would then throw.
      // The port property must therefore be set whenever its HTTP mode is enabled.
      port = Integer.getInteger(lookupStrings[34]).intValue();
      if (ControlServerClientFactory.branchFlag != 0)
      {
        protocol = lookupStrings[36];
        
        port = Integer.getInteger(lookupStrings[35]).intValue();
        defaultPort = 80;
      }
    }
    else
    {
      protocol = lookupStrings[36];
      port = Integer.getInteger(lookupStrings[35]).intValue();
      defaultPort = 80;
    }
    StringBuilder builder = new StringBuilder();
    builder.append(protocol + lookupStrings[33] + hostName);
    if (port != defaultPort) {
      builder.append("" + port);
    }
    return builder.toString();
  }
  
  @Override
  public Hashtable updateControlServerServerAllowIP(String value)
    throws ServerException
  {
    Hashtable result = new Hashtable();
    // Updates one option in the config named by lookupStrings[25] and returns the table that
    // updateConfigOption filled. If that config is absent, or branchFlag is nonzero, the option
    // key is mapped to lookupStrings[0] instead. Hashtable.put replaces any entry already there.
    PropertyConfig propConfig = PropertyConfigurator.getPropertyConfig(lookupStrings[25]);
    if (propConfig != null)
    {
      propConfig.updateConfigOption(lookupStrings[24], value, result);
      if (ControlServerClientFactory.branchFlag == 0) {
        return result;
      }
    }
    result.put(lookupStrings[24], lookupStrings[0]);
    return result;
  }
  
  @Override
  public Hashtable updateWebServerHostName(String value)
    throws ServerException
  {
    Hashtable result = new Hashtable();
    // Same pattern for key 1 in config 2. Key 1 is the same system property that getWebServerURL
    // reads as the host name.
    PropertyConfig propConfig = PropertyConfigurator.getPropertyConfig(lookupStrings[2]);
    if (propConfig != null)
    {
      propConfig.updateConfigOption(lookupStrings[1], value, result);
      if (ControlServerClientFactory.branchFlag == 0) {
        return result;
      }
    }
    result.put(lookupStrings[1], lookupStrings[0]);
    return result;
  }
  
  @Override
  public Hashtable updateControlServerClusterServerAllowIP(String value)
    throws ServerException
  {
    Hashtable result = new Hashtable();
    // Same pattern for key 22 in config 23. requiredPropertiesMustBeSet checks key 22 only for
    // cluster members.
    PropertyConfig propConfig = PropertyConfigurator.getPropertyConfig(lookupStrings[23]);
    if (propConfig != null)
    {
      propConfig.updateConfigOption(lookupStrings[22], value, result);
      if (ControlServerClientFactory.branchFlag == 0) {
        return result;
      }
    }
    result.put(lookupStrings[22], lookupStrings[0]);
    return result;
  }
  
  /**
   * Returns true when a required system property is missing or only whitespace; a value of "  "
   * counts as unset. Keys 24 and 1 are always checked, and key 22 is checked too on a cluster
   * member. These are the same keys the three update methods write.
   */
  @Override
  public boolean requiredPropertiesMustBeSet()
    throws ServerException
  {
    String tmpString = null;
    
    tmpString = System.getProperty(lookupStrings[24], null);
    if ((tmpString == null) || (tmpString.trim().length() == 0)) {
      return true;
    }
    tmpString = System.getProperty(lookupStrings[1], null);
    if ((tmpString == null) || (tmpString.trim().length() == 0)) {
      return true;
    }
    if (BUServer.isClusterMember())
    {
      tmpString = System.getProperty(lookupStrings[22], null);
      if ((tmpString == null) || (tmpString.trim().length() == 0)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public ConfigOption getConfigOption(String conFile, String optionName)
    throws ServerException, OMNotFoundException
  {
    return PropertyConfigurator.getConfigOption(conFile, optionName);
  }
  
  @Override
  public double getMinMaxFreeSpace()
    throws ServerException
  {
    // The property holds hundredths as a whole number. Dividing by 100.0 turns 15 into 0.15, and
    // an unset property gives 0.0.
    return Long.getLong(lookupStrings[29], 0L).longValue() / 100.0D;
  }
  
  @Override
  public double getDefaultMaxFreeSpace()
  {
    // Same scaling with a fallback of 5, so an unset property yields 0.05.
    return Long.getLong(lookupStrings[37], 5L).longValue() / 100.0D;
  }
  
  // Decodes an entry of the XOR-obfuscated string table.
  private static String decode(String encoded)
  {
    // Each char is XORed with a five-value key chosen by position. For example, index 7 uses 92,
    // because 7 % 5 = 2. Applying the method twice gives back the input.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int keyChar;
      switch (index % 5)
      {
      case 0: 
        keyChar = 93;
        break;
      case 1: 
        keyChar = 10;
        break;
      case 2: 
        keyChar = 92;
        break;
      case 3: 
        keyChar = 7;
        break;
      default: 
        keyChar = 2;
      }
      chars[index] = (char)(chars[index] ^ keyChar);
    }
    // The result is interned, so equal results share one String instance.
    return new String(chars).intern();
  }
  
  /**
   * All 40 entries are built before the field is assigned. lookupStrings is therefore complete
   * before any method of the class can use it.
   */
  static
  {
    String[] tmp = new String[40];
    for (int index = 0; index < tmp.length; index++) {
      tmp[index] = decode("");
    }
    lookupStrings = tmp;
  }
}
