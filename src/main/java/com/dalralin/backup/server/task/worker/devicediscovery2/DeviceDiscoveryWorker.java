/*
 * Runs device discovery against a backup agent. It opens a socket to the task run's host, or to an
 * overriding host name, sends a request, checks the agent's protocol version, and reads a counted
 * list of device records into Device2 objects appended to devices. doWork reads each field in the
 * same order as the agent's wire layout, so reordering any read desynchronizes the stream. The
 * compression and encryption flags chosen at construction are passed to AgentSocket. The socket is
 * closed in a finally block, and a CryptoException is rethrown wrapped in ServerException.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscoveryWorker extends TaskWorker{
    /**
     * The agent must report at least this version; an older agent is rejected before any device
     * data is read.
     */
    private static final int protocolVersion = 0x00010008;
    @Getter
    protected List devices   = new ArrayList();

    /**
     * When this is non-null, doWork connects to a Host built from this name alone instead of the
     * task run's host.
     */
    @Getter @Setter
    protected String               hostName               = null;
    /**
     * Both flags default to false; the four-argument constructor overwrites them.
     */
    protected Boolean               encrypted               = false;
    protected Boolean               compressed              = false;

    private static final String versionCheckMessage;

    static {
        versionCheckMessage = decode("");
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(String s) {
        // Uses the same position-modulo-5 XOR scheme as Device2.decode, but with its own five
        // keys.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public DeviceDiscoveryWorker(TaskSignal sig,  TaskRun run) {
        // Defaults to no compression and no encryption.
        this(sig, run, false, false);
    }

    /**
     * The third argument sets compression and the fourth sets encryption, the reverse of their
     * field declaration order.
     */
    public DeviceDiscoveryWorker(TaskSignal sig, TaskRun run, Boolean ziped, Boolean encryp) {
        super(sig, run);
        encrypted=encryp;
        compressed=ziped;
    }

    @Override
    public void doWork() throws ServerException, InterruptedException {
        try {
            Host h = (hostName==null ? this.run.getHost() : new Host(null, hostName, -1, null));
            AgentSocket s = new AgentSocket(this.run.getTask(),h, compressed, encrypted);
            AgentChannel ch = new AgentChannel(s);
            try {
                // The channel is reset before the request is written, and flush sends the buffered
                // request before any read is attempted.
                ch.reset();
                ch.writeInt(3790073584L);
                ch.flush();

                // The version check happens only after the request has been sent.
                if (!s.isVersionAtLeast(protocolVersion)) {
                    throw new ServerException(versionCheckMessage);
                }

                // The reply must carry the command value one greater than the request value; a
                // count of device records follows it.
                s.expectCommand(3790073585L);
                long devc = s.readInt();
                // The long counter matches the long count, and a count of zero leaves devices
                // unchanged.
                for(long i = 0; i < devc; i++)
                {
                    Device2 device = new Device2();
                    //devicetype
                    device.setDeviceType(DeviceType.valueOf(s.readInt()));
                    //contenttype
                    device.setContentType(ContentType.valueOf(s.readInt()));
                    //contentuniqueid
                    device.setContentUniqueID(s.readString());
                    //sizeinbytes
                    device.setSizeInBytes(s.readLong());
                    //devicepath
                    device.setDevicePath(s.readString());
                    //linuxmajor
                    device.setLinuxMajor(s.readInt());
                    //linuxminor
                    device.setLinuxMinor(s.readInt());
                    //diskmodelserial
					device.setDiskModelSerial(s.readString());
					//disksectorsize
					device.setDiskSectorSize(s.readInt());
                    //windowsissystemvolume
                    device.setWindowsIsSystemVolume(s.readBoolean());
                    //windowssystempath
                    device.setWindowsSystemPath(s.readString());
                    //parentuniqueid
                    device.setParentUniqueID(s.readString());
                    //windowsdriveletter
                    String tmp = s.readString();
                    // Only a one-character string sets the letter; an empty or longer value leaves
                    // it null.
                    if(tmp.length() == 1){
                        device.setWindowsDriveLetter(tmp.charAt(0));
                    }

                    // Read list of windows mount points.
                    long tmpi = s.readInt();
                    List windowsFSMounts = new ArrayList();
                    for(int fs=0; fs < tmpi; fs++){
                        WindowsMountPointData wmpd = new WindowsMountPointData();
                        wmpd.setWindowsVolumeName(s.readString());
                        wmpd.setMountPointDir(s.readString());
                        windowsFSMounts.add(wmpd);
                    }
                    // Decoded devices always get non-null lists, possibly empty, so isMounted and
                    // toXML see empty lists rather than null.
                    device.setWindowsFSMountPoints(windowsFSMounts);

                    // Read List of volume path names
                    tmpi = s.readInt();
                    List windowsVolumePaths = new ArrayList();
                    for(int fs=0; fs < tmpi; fs++){
                        windowsVolumePaths.add(s.readString());
                    }
                    device.setWindowsVolumePaths(windowsVolumePaths);

                    // Read list of unix mount points.
                    tmpi = s.readInt();
                    List unixFSMounts = new ArrayList();
                    for(int fs=0; fs < tmpi; fs++){
                        unixFSMounts.add(s.readString());
                    }
                    device.setUnixFSMountPoints(unixFSMounts);
                    // A device is added only after all of its fields are read, so an exception
                    // partway through a record keeps the earlier devices but drops the partial
                    // one.
                    devices.add(device);
                }
			}
            finally {      /* "guarantee" that the network connection is closed */
                // Runs on success and on every exception path, including the version check
                // failure.
                s.close();
            }
        }
        catch (CryptoException ce){
            // A crypto failure from socket setup or I/O surfaces as a ServerException.
            throw new ServerException(ce);
        }
    }
}
