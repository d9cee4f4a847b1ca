/*
 * Asks a remote agent for partition details of the given disk device paths and stores them as
 * GetPartitionsListData entries in devices. doWork connects to the host, or to a bare Host built
 * from altHostName, records the agent protocol version, and sends a marker, a count and
 * length-prefixed paths. It receives the whole reply, disconnects, then parses one record per
 * device; records carry three extra fields from protocol 65542 on. A second pass gives partitions
 * their parent disk type. Callers read the results through getDevices once doWork returns.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetPartitionsListWorker extends TaskWorker
  implements Serializable
{
  static final long serialVersionUID = 1L;
  private static Logger logger;
  protected Host host;
  /**
   * Paths sent to the agent; doWork casts them as Vector<String>, so a non-String element throws
   * ClassCastException.
   */
  protected Vector diskDevicePaths;
  /**
   * Results are appended and never cleared, so running doWork twice on one worker keeps the first
   * run's entries.
   */
  protected Vector devices = new Vector();
  /**
   * Protocol version reported by the agent during doWork; it decides the layout of each device
   * record.
   */
  protected long agentProtVersion;
  /**
   * When set, the connection goes to a Host built from this name, while the host field still
   * supplies the host type stored in each result.
   */
  protected String altHostName = null;
  private static final String messageSuffix;

  public GetPartitionsListWorker(TaskSignal signal, TaskRun run, Host host, Vector diskDevicePaths)
  {
    super(signal, run);
    this.host = host;
    this.diskDevicePaths = diskDevicePaths;
  }

  @Override
  public void doWork() throws ServerException, InterruptedException {
    // Read once; a nonzero value ends every loop after its first pass and forces the pre-65542
    // defaults for show and host path.
    int stop = TaskWorker.stopFlag;
    AgentSocket sock = null;
    AgentChannel chan = null;
    String devPathName = null;
    String hostPathName = null;
    String devicePathName = null;
    Host host = null;
    if (this.altHostName == null)
      host = this.host;
    else {
      host = new Host(null, this.altHostName, -1, null);
    }
    boolean mounted = false;
    try {
      // A CryptoException while opening the socket is wrapped in ServerException.
      sock = new AgentSocket(this.run.getTask(), host, true, false);
    } catch (CryptoException e) {
      throw new ServerException(e);
    }

    sock.requireVersion(65538L);
    this.agentProtVersion = sock.getAgentVersion();

    chan = new AgentChannel(sock);

    chan.reset();
    // Request layout: marker, path count, then each path as byte length followed by its bytes;
    // getBytes uses the platform default charset, so a five-character ASCII path sends 5 and then
    // five bytes.
    chan.writeInt(3790073582L);
    chan.writeInt(this.diskDevicePaths.size());
    for (String str : (Vector<String>) this.diskDevicePaths)
    {
      chan.writeInt(str.getBytes().length);
      chan.writeBytes(str.getBytes());

      if (stop != 0)
        break;
    }
    chan.flush();

    try {
      // The whole reply is received before sendDisconnect, so every read below takes place after
      // the disconnect.
      chan.receiveBuffer();
    } catch (CryptoException e) {
      throw new ServerException(e);
    }

    sock.sendDisconnect();
    Object tagsList = null;

    // The reply marker is the request marker plus one: 3790073583 against 3790073582.
    chan.readIntExpecting(3790073583L);

    long numDevices = chan.readLong();

    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), "" + numDevices + messageSuffix));

    Map map = new HashMap();

    // Fields must be read in the agent's order: path, mounted, deleted, sector offset, sector
    // count, total space, type.
    for (long ix = 0L; ix < numDevices; ix++) {
      devicePathName = chan.readString();
      mounted = chan.readBoolean();
      boolean deleted = chan.readBoolean();
      long sectorOffset = chan.readLong();
      long sectorCount = chan.readLong();
      long totalSpace = chan.readLong();
      int itype = (int)chan.readLong();

      // Only mounted devices enter the path-to-type map used for the parent lookup.
      if (mounted) {
        map.put(devicePathName, Integer.valueOf(itype));
      }
      boolean show = false;
      if (this.agentProtVersion >= 65542L) {
        devPathName = chan.readString();
        hostPathName = chan.readString();
        show = chan.readBoolean();
      }
      // For agents before 65542, show is forced true and a mounted device's host path is its own
      // device path.
      if ((this.agentProtVersion < 65542L) || (stop != 0))
      {
        if (mounted)
          hostPathName = devicePathName;
        show = true;
      }

      // Total space is multiplied by 1024, so 2048 is stored as 2097152.
      this.devices.add(new GetPartitionsListData(devicePathName, hostPathName, devPathName, mounted, deleted, show, totalSpace * 1024L, itype, sectorOffset, sectorCount, this.host.getHostType()));

      if (stop != 0)
        break;
    }

    // Entries of type 1 take the type of their parent disk path from the map, or null if that disk
    // was not reported as mounted.
    for (GetPartitionsListData data : (Vector<GetPartitionsListData>) this.devices) {
      if (data.getType() == 1) {
        data.setParentType((Integer)map.get(data.getParentDiskPath()));
      }
      if (stop != 0)
        break;
    }
  }

  public Vector getDiskDevicePaths() {
    return this.diskDevicePaths;
  }

  public String getAltHostName() {
    return this.altHostName;
  }

  public void setAltHostName(String altHostName) {
    this.altHostName = altHostName;
  }

  public void setDiskDevicePaths(Vector diskDevicePaths) {
    this.diskDevicePaths = diskDevicePaths;
  }

  public Vector getDevices() {
    return this.devices;
  }

  public long getAgentProtVersion() {
    return this.agentProtVersion;
  }

  public Host getHost() {
    return this.host;
  }

  static
  {
    // Decodes the obfuscated message text.
    char[] chars = "".toCharArray();
    int xorIdx = 0;
    if (chars.length > 0) do
    {
      char c = chars[xorIdx];
      switch (xorIdx % 5) {
      case 0:
        c = (char)(c ^ 0x70);
        break;
      case 1:
        c = (char)(c ^ 0x3E);
        break;
      case 2:
        c = (char)(c ^ 0x44);
        break;
      case 3:
        c = (char)(c ^ 0x5C);
        break;
      default:
        c = (char)(c ^ 0x60);
      }
      chars[xorIdx] = c;
      xorIdx++;
    } while (xorIdx < chars.length);
    messageSuffix = new String(chars).intern();

    logger = Logger.getLogger(GetPartitionsListWorker.class.getName());
  }
}
