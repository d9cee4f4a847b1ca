/*
 * Holds the request-derived objects one backup web screen works with (recovery points, set,
 * partition, disk, device, host, storage, user, schedule, cluster node and MySQL instance) and
 * exposes them through the BackupScreenContext getters and setters. The applyOption methods hand
 * the stored request and this screen to a ParameterReader read method, and the run...Phase methods
 * hand them to an ObjectLoader load method. Both use this.request, so prepare must run before
 * them. connectWorkerServer gets a worker-server client, either a local one or one taken from a
 * resolved cluster node, and checks it with an echo call. recycle resets every instance field
 * declared here so the object can serve another request.
 */
package com.dalralin.backup.server.web.base;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.ObjectLoader;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.ParameterReader;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.screens.common.ScreenState;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/**
 * A Base Web Screen Class used for Backup screens.
 */
public abstract class BackupWebScreen extends BaseWebScreen implements BackupScreenContext {
  
  /**
   * Assigned once in the static initializer from the first value its loop produces, because the
   * loop state starts at 5.
   */
  public static final String screenTitle;
  /**
   * -1 and null mean "not read yet", and recycle restores these exact values, so any field added
   * here must also be reset there.
   */
  protected long sequence = -1;
  protected long sourceId = -1;
  protected Incremental incremental = null;
  protected MYSQLIncremental mysqlIncremental = null;
  protected String label = null;
  protected String target = null;
  protected String source = null;
  protected long volumeId = -1;
  protected Set set = null;
  protected Partition partition = null;
  protected Disk disk = null;
  protected BaseDevice device = null;
  protected Host host = null;
  protected String hostAddress = null;
  protected String storageName = null;
  protected StorageDisk storageDisk;
  protected String volumeName = null;
  protected Volume volume = null;
  protected String poolName = null;
  protected StoragePool storagePool = null;
  protected String userName = null;
  protected User user = null;
  protected String scheduleName = null;
  protected ScheduledTask scheduledTask = null;
  protected String clusterName = null;
  protected ClusterNode clusterNode = null;
  protected String instanceName = null;
  protected MYSQLInstance mysqlInstance = null;
  
  public static int counter = 0;
  
  
    
  public BackupWebScreen() {
    super();
    boolean oldDebugFlag = BaseWebScreen.debugFlag;
    if (ScreenState.instanceCount != 0) {
      BaseWebScreen.debugFlag = (oldDebugFlag ? false : true);
    }
  }
  

  /**
   * Runs the base reset first, then clears this class's fields so objects from one request cannot
   * reach the next; subclasses with their own fields should override this and call it.
   */
  @Override
  public void recycle() throws Exception {
    boolean oldDebugFlag = BaseWebScreen.debugFlag;
    super.recycle();
    
    this.sequence = -1;
    this.sourceId = -1;
    this.incremental = null;
    this.mysqlIncremental = null;
    this.label = null;
    this.target = null;
    this.source = null;
    this.set = null;
    this.volumeId = -1;
    this.partition = null;
    this.disk = null;
    this.device = null;
    this.host = null;
    this.hostAddress = null;
    this.storageDisk = null;
    this.storageName = null;
    this.volumeName = null;
    this.volume = null;
    this.poolName = null;
    this.storagePool = null;
    this.userName = null;
    this.user = null;
    this.scheduleName = null;
    this.scheduledTask = null;
    this.clusterName = null;
    this.clusterNode = null;
    this.instanceName = null;
    this.mysqlInstance = null;
    if (oldDebugFlag) {

      int i = ScreenState.instanceCount;
      i++;
      ScreenState.instanceCount = i;
    }
  }
  
  /**
   * Only delegates; the base version stores the request that every reader and loader helper below
   * passes on, so it must come before any of them.
   */
  @Override
  protected void prepare(BackupRequest request) throws WebException, InvalidUserException{
    super.prepare(request);
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  public String getTarget() {
    return target;
  }

  @Override
  public void setTarget(String target) {
    this.target = target;
  }

  @Override
  public String getSource() {
    return source;
  }

  @Override
  public void setSource(String source) {
    this.source = source;
  }
  @Override
  public BaseDevice getDevice() {
    return this.device;
  }
  
  @Override
  public void setDevice(BaseDevice device) {
    this.device = device;
  }
  @Override
  public Host getHost() {
    return this.host;
  }
  
  @Override
  public void setHost(Host host) {
    this.host = host;
  }
  
  @Override
  public String getHostAddress() {
    return this.hostAddress;
  }
  
  @Override
  public void setHostAddress(String hostAddress) {
    this.hostAddress = hostAddress;
  }

  @Override
  public Incremental getIncremental() {
    return incremental;
  }

  @Override
  public void setIncremental(Incremental incremental) {
    this.incremental = incremental;
  }

  @Override
  public long getSequence() {
    return sequence;
  }

  @Override
  public void setSequence(long sequence) {
    this.sequence = sequence;
  }

  @Override
  public Partition getPartition() {
    return partition;
  }

  @Override
  public void setPartition(Partition partition) {
    this.partition = partition;
  }

  @Override
  public Disk getDisk() {
    return disk;
  }

  @Override
  public void setDisk(Disk disk) {
    this.disk = disk;
  }

  @Override
  public Set getSet() {
    return set;
  }

  @Override
  public void setSet(Set set) {
    this.set = set;
  }

  @Override
  public long getVolumeId() {
    return volumeId;
  }

  @Override
  public void setVolumeId(long volumeId) {
    this.volumeId = volumeId;
  }
  @Override
  public StorageDisk getStorageDisk() {
    return this.storageDisk;
  }
  
  @Override
  public String getStorageName() {
    return this.storageName;
  }
  
  @Override
  public void setStorageDisk(StorageDisk storageDisk) {
    this.storageDisk = storageDisk;
  }
  
  @Override
  public void setStorageName(String storageName) {
    this.storageName = storageName;
  }
  
  @Override
  public Volume getVolume() {
    return volume;
  }
  
  @Override
  public void setVolume(Volume volume) {
    this.volume = volume;
  }
  @Override
  public String getVolumeName() {
    return volumeName;
  }
  @Override
  public void setVolumeName(String volumeName) {
    this.volumeName = volumeName;
  }
  
  /**
   * The interface names this getter getStoragePool2; it returns the same field that setStoragePool
   * writes.
   */
  @Override
  public StoragePool getStoragePool2() {
    return this.storagePool;
  }
  
  @Override
  public void setStoragePool(StoragePool storagePool) {
    this.storagePool = storagePool;
  }
  @Override
  public String getPoolName() {
    return this.poolName;
  }
  
  @Override
  public void setPoolName(String poolName) {
    this.poolName = poolName;
  }

  @Override
  public User getUser() {
    return this.user;
  }
  
  @Override
  public void setUser(User user) {
    this.user = user;
  }
  
  @Override
  public String getUserName() {
    return this.userName;
  }
  
  @Override
  public void setUserName(String userName) {
    this.userName = userName;
  }

  @Override
  public ScheduledTask getScheduledTask() {
    return this.scheduledTask;
  }
  
  @Override
  public void setScheduledTask(ScheduledTask scheduledTask) {
    this.scheduledTask = scheduledTask;
  }


  @Override
  public String getScheduleName() {
    return this.scheduleName;
  }
  
  @Override
  public void setScheduleName(String scheduleName) {
    this.scheduleName = scheduleName;
  }

  @Override
  public ClusterNode getClusterNode2() {
    return this.clusterNode;
  }
  
  @Override
  public void setClusterNode(ClusterNode clusterNode) {
    this.clusterNode = clusterNode;
  }
  @Override
  public String getClusterName() {
    return this.clusterName;
  }
  
  @Override
  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  @Override
  public MYSQLIncremental getMysqlIncremental() {
    return mysqlIncremental;
  }
  @Override
  public void setMysqlIncremental(MYSQLIncremental mysqlIncremental) {
    this.mysqlIncremental = mysqlIncremental;
  }
  @Override
  public long getSourceId() {
    return sourceId;
  }
  @Override
  public void setSourceId(long sourceId) {
    this.sourceId = sourceId;
  }

  @Override
  public MYSQLInstance getMysqlInstance() {
    return mysqlInstance;
  }

  @Override
  public void setMysqlInstance(MYSQLInstance mysqlInstance) {
    this.mysqlInstance = mysqlInstance;
  }

  @Override
  public String getInstanceName() {
    return instanceName;
  }

  @Override
  public void setInstanceName(String instanceName) {
    this.instanceName = instanceName;
  }

  
  /**
   * Reads the host the request names (its parameter must be given when required).
   */
  public void setHostRequired(boolean required) {
    applyOptionG(required);
  }

  /**
   * Reads the disk safe the request names (volumeId).
   */
  public void setVolumeRequired(boolean required) {
    // Goes through applyOptionC to ParameterReader.readSet, not readVolume.
    applyOptionC(required);
  }

  /**
   * Reads the device (partition) the request names (label).
   */
  public void setPartitionRequired(boolean required) {
    // Goes through applyOptionF to ParameterReader.readDevice, not readPartition.
    applyOptionF(required);
  }

  /**
   * Reads the recovery point the request names (sequence).
   */
  public void setRecoveryPointRequired(boolean required) {
    applyOptionA(required);
  }

  // forwarders
  

  protected void applyOptionA(boolean paramBoolean) {
  ParameterReader.readIncremental(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionB(boolean paramBoolean) {
  ParameterReader.readMysqlIncremental(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionC(boolean paramBoolean) {
    ParameterReader.readSet(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionD(boolean paramBoolean) {
    ParameterReader.readPartition(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionE(boolean paramBoolean) {
    ParameterReader.readDisk(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionF(boolean paramBoolean) {
    ParameterReader.readDevice(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionG(boolean paramBoolean) {
    ParameterReader.readHost(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionH(boolean paramBoolean) {
    ParameterReader.readStorageDisk(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionI(boolean paramBoolean) {
    ParameterReader.readVolume(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionJ(boolean paramBoolean) {
    ParameterReader.readStoragePool(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionK(boolean paramBoolean) {
    ParameterReader.readUser(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionL(boolean paramBoolean) {
    ParameterReader.readScheduledTask(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionM(boolean paramBoolean) {
    ParameterReader.readClusterNode(this.request, (BackupScreenContext)this, paramBoolean);
  }
  
  protected void applyOptionN(boolean paramBoolean) {
    ParameterReader.readMysqlInstance(this.request, (BackupScreenContext)this, paramBoolean);
  }
  /**
   * Each run...Phase method passes the request and this screen to one ObjectLoader method, and
   * what it loads follows that method, not the phase name: Initial incremental, Load MySQL
   * incremental, Save set, Verify partition, Restore disk, Cleanup device, Report host, Mount
   * storage disk, Unmount volume, Export storage pool, Import user, Sync scheduled task, Resolve
   * cluster node, Final MySQL instance.
   */
  protected void runInitialPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadIncremental(this.request, (BackupScreenContext)this);
  }
  
  protected void runLoadPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadMysqlIncremental(this.request, (BackupScreenContext)this);
  }
  
  protected void runSavePhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadSet(this.request, (BackupScreenContext)this);
  }
  
  protected void runVerifyPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadPartition(this.request, (BackupScreenContext)this);
  }
  
  protected void runRestorePhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadDisk(this.request, (BackupScreenContext)this);
  }
  
  protected void runCleanupPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadDevice(this.request, (BackupScreenContext)this);
  }
  
  protected void runReportPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadHost(this.request, (BackupScreenContext)this);
  }
  
  protected void runMountPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadStorageDisk(this.request, (BackupScreenContext)this);
  }
  
  protected void runUnmountPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadVolume(this.request, (BackupScreenContext)this);
  }
  
  protected void runExportPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadStoragePool(this.request, (BackupScreenContext)this);
  }
  
  protected void runImportPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadUser(this.request, (BackupScreenContext)this);
  }
  
  protected void runSyncPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadScheduledTask(this.request, (BackupScreenContext)this);
  }
  
  protected void runResolvePhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadClusterNode(this.request, (BackupScreenContext)this);
  }
  
  protected void runFinalPhase() throws WebException, WebDisplayErrorException {
    ObjectLoader.loadMysqlInstance(this.request, (BackupScreenContext)this);
  }
  
  /**
   * The client is returned only after echoTest succeeds, so callers get one that has answered
   * once. A ServerException from the test becomes a WebException with the cause kept, and its
   * message is built from stored text around ServerType.WORKER_SERVER.
   */
  protected WorkerServerClient connectWorkerServer() throws WebException {
    WorkerServerClient ret = null;
    ret = createWorkerServerClient();
   try {
     ret.echoTest(strings[4]);
   } catch (ServerException e) {
     throw new WebException(strings[1]+ServerType.WORKER_SERVER+strings[5], e);
   }
   return ret;
 }
 
 /**
  * A server that is neither a cluster member nor a worker server gets a new WorkerServerClientImpl
  * with no lookup. Otherwise a cluster node is required, and a clusterNode already set on the
  * screen is used as is.
  */
 private WorkerServerClient createWorkerServerClient() throws WebException
 {
   // debugFlag is read once here; the three break checks below use this value.
   boolean b = BaseWebScreen.debugFlag;
   WorkerServerClient ret = null;
   if ((!BUServer.isClusterMember()) && (!(BUServer.isWorkerServer())))
   {
     ret = new WorkerServerClientImpl();
   } else {
     // find the cluster node from the host, storage disk or pool, else from the cluster name
     resolveNode:
     if (this.clusterNode == null)
     {
       if ((this.host != null) && (this.host.getVolume().getStoragePool().getClusterNode() != null)) {
         this.clusterNode = this.host.getVolume().getStoragePool().getClusterNode();
         
         if (b != true) {
           break resolveNode;
         }
       }
       if ((this.storageDisk != null) && (this.storageDisk.getClusterNode() != null)) {
         this.clusterNode = this.storageDisk.getClusterNode();
         
         if (b != true) {
           break resolveNode;
         }
       }
       if ((this.storagePool != null) && (this.storagePool.getClusterNode() != null)) {
         this.clusterNode = this.storagePool.getClusterNode();
         
         if (b != true) {
           break resolveNode;
         }
       }
       // This is the last resort. The cluster name is read as optional (false), and only if
       // clusterName is then non-null is runResolvePhase used to load the node. A
       // WebDisplayErrorException from that load is dropped, so clusterNode stays null and the
       // check below reports it.
       applyOptionM(false);
       if (this.clusterName != null)
       {
         try
         {
           runResolvePhase();
         }
         catch (WebDisplayErrorException e) {
         }
       }
     }
     // With no node found by any route, the method throws instead of returning null.
     if (this.clusterNode == null) {
       throw new WebException(strings[1]+ServerType.WORKER_SERVER+strings[0]);
     }

     // The node goes into the Velocity context before the client is requested, so it is there even
     // if getClientfails below.
     this.context.put(strings[3], this.clusterNode);
     try {
       ret = this.clusterNode.getWorkerServerClient();
     } catch (ServerException e) {
       String message;
       // A null message is replaced by "" so the concatenation does not add the text "null";
       // messageOf in the base class does the same.
       if ((message = e.getMessage()) == null)
         message = "";
       throw new WebException(strings[1]+ServerType.WORKER_SERVER+strings[2]+message, e);
     }
   }
   return ret;
 }
static{
    // the title and messages are stored XOR-masked with a repeating five-value key and unmasked once at class load
    String[] a = new String[6];
    String title = null;
    String s = "";
    int i = 5;
    while (true){
    	
    	char[] b = s.toCharArray();
    	for (int j = 0; (j < b.length); ++j) {
    		int key;
            switch (j % 5) {
            case 0: key = 'P';
            break;
            case 1: key = 'x';
            break;
            case 2: key = '\r';
            break;
            case 3: key = '2';
            break;
            default: key = 'w';
            }
            b[j] = (char)(b[j] ^ key);
    	}
        String intern = new String(b).intern();
        switch (i) {
        case 0: a[1] = intern; s = ""; i = 1; continue;
        case 1: a[2] = intern; s = ""; i = 2; continue;
        case 2: a[3] = intern; s = ""; i = 3; continue;
        case 3: a[4] = intern; s = ""; i = 4; continue;
        case 4: a[5] = intern; break;
        case 5: title = intern; s = ""; i = -1; continue;
        default: a[0] = intern; s = ""; i = 0; continue;
        }
        break;
    }
    screenTitle = title;
    strings = a;
  }
  /**
   * Used by index: 0 is the no-node message tail, 1 the message prefix, 2 the client-failure tail,
   * 3 the context key, 4 the echo payload and 5 the echo-failure tail.
   */
  private static final String[] strings;
}
