/*
 * Sends a list of input streams to a backup agent over an AgentSocket and has the agent store them
 * under a remote path. doWork picks the target host, opens the socket and checks the agent's
 * version. It then runs negotiate, which exchanges greeting codes, announces the stream count,
 * calls sendStreams (one sendFile per source), sends the remote path and reads a result code.
 * sendFile frames each file as a header followed by chunks, deflating chunks for newer agents when
 * that makes them smaller. The socket and AgentChannel live in fields shared by these methods, and
 * doWork closes the socket after negotiate whether it succeeds or fails.
 */
package com.dalralin.backup.server.task.worker;

import com.jcraft.jzlib.ZStream;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Each method copies TaskWorker.stopFlag into a local flag. When that flag is nonzero, loops stop
 * after the current item and some branches take the alternative path noted at each use.
 */
public class FileSendWorker extends TaskWorker {
    /**
     * Assigned inside the static block only after the last table entry is stored, so it is null
     * until class initialisation reaches that point.
     */
    protected static Logger LOG;
    public static final int MODE_NONE = 0;
    public static final int MODE_FULL = 1;
    public static final int MODE_INCREMENTAL = 2;
    protected int type;
    protected List streams;
    protected String remotePath;
    protected String label;
    protected long offset;
    /**
     * Open connection to the agent while doWork runs; it is set to null after closing so later
     * null checks see it as gone.
     */
    protected AgentSocket agentSocket;
    /**
     * Each outgoing message here is built as reset, one or more writes, then flush; replies are
     * parsed only after receiveBuffer.
     */
    protected AgentChannel protocolWriter;
    /**
     * The TaskRun's own host, read at the start of doWork and used as the target in local mode.
     */
    protected Host currentHost;
    protected Incremental incremental;
    /**
     * Defaults to true in the constructor; together with uuid and hostName it decides how doWork
     * finds the target host.
     */
    protected boolean local;
    protected UUID uuid;
    protected String hostName;
    protected Host host;
    /**
     * Set when doWork builds a Host from hostName instead of looking one up; forwarded to the
     * AgentSocket constructor.
     */
    protected boolean hostCreated;
    protected boolean done;
    /**
     * Agent name and version strings read during negotiate; only the version is logged.
     */
    protected String remoteName;
    protected String remoteVersion;
    /**
     * Size in bytes of both the read buffer and the compression buffer in sendFile; 65536 unless
     * setBufferSize changes it.
     */
    protected int bufferSize;
    /**
     * Optional lowest agent version allowed; null skips that check in doWork.
     */
    protected Long minVersion;
    /**
     * Defaults for the two settings, filled in the static block before the property values are
     * read.
     */
    protected static final String DEFAULT_PROPERTY_A;
    /**
     * The first system property's value, or DEFAULT_PROPERTY_A when the property is unset.
     */
    public static final String propertyA;
    protected static final String DEFAULT_PROPERTY_B;
    /**
     * The second system property's value, or DEFAULT_PROPERTY_B when the property is unset.
     */
    public static final String propertyB;
    /**
     * Message table of 23 entries (indices 0 to 22) used for log text and exception messages.
     */
    private static final String[] strings;

    // Decodes the string table and reads the two settings from system properties.
    static {
        String[] decoded = new String[23];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // Starts at 22 so both defaults come first: 22 fills defaultA, 23 fills defaultB, the
        // default branch writes index 0, and cases 0 to 21 then write indices 1 to 22 in turn.
        int state = 22;
        String defaultA = null;
        String defaultB = null;
        String valueA = null;
        String valueB = null;

        decode:
        while (true) {
            // On each pass the current encoded text is unmasked; the case then stores the result
            // and chooses the next encoded text and state.
            String value = xorToString(toXorChars(encoded));
            switch (state) {
                case 0:
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    encoded = "";
                    state = 1;
                    break;
                case 1:
                    target[index] = value;
                    target = decoded;
                    index = 3;
                    encoded = "";
                    state = 2;
                    break;
                case 2:
                    target[index] = value;
                    target = decoded;
                    index = 4;
                    encoded = "";
                    state = 3;
                    break;
                case 3:
                    target[index] = value;
                    target = decoded;
                    index = 5;
                    encoded = "";
                    state = 4;
                    break;
                case 4:
                    target[index] = value;
                    target = decoded;
                    index = 6;
                    encoded = "";
                    state = 5;
                    break;
                case 5:
                    target[index] = value;
                    target = decoded;
                    index = 7;
                    encoded = "";
                    state = 6;
                    break;
                case 6:
                    target[index] = value;
                    target = decoded;
                    index = 8;
                    encoded = "";
                    state = 7;
                    break;
                case 7:
                    target[index] = value;
                    target = decoded;
                    index = 9;
                    encoded = "";
                    state = 8;
                    break;
                case 8:
                    target[index] = value;
                    target = decoded;
                    index = 10;
                    encoded = "";
                    state = 9;
                    break;
                case 9:
                    target[index] = value;
                    target = decoded;
                    index = 11;
                    encoded = "";
                    state = 10;
                    break;
                case 10:
                    target[index] = value;
                    target = decoded;
                    index = 12;
                    encoded = "";
                    state = 11;
                    break;
                case 11:
                    target[index] = value;
                    target = decoded;
                    index = 13;
                    encoded = "";
                    state = 12;
                    break;
                case 12:
                    target[index] = value;
                    target = decoded;
                    index = 14;
                    encoded = "";
                    state = 13;
                    break;
                case 13:
                    target[index] = value;
                    target = decoded;
                    index = 15;
                    encoded = "";
                    state = 14;
                    break;
                case 14:
                    target[index] = value;
                    target = decoded;
                    index = 16;
                    encoded = "";
                    state = 15;
                    break;
                case 15:
                    target[index] = value;
                    target = decoded;
                    index = 17;
                    encoded = "";
                    state = 16;
                    break;
                case 16:
                    target[index] = value;
                    target = decoded;
                    index = 18;
                    encoded = "";
                    state = 17;
                    break;
                case 17:
                    target[index] = value;
                    target = decoded;
                    index = 19;
                    encoded = "";
                    state = 18;
                    break;
                case 18:
                    target[index] = value;
                    target = decoded;
                    index = 20;
                    encoded = "";
                    state = 19;
                    break;
                case 19:
                    target[index] = value;
                    target = decoded;
                    index = 21;
                    encoded = "";
                    state = 20;
                    break;
                case 20:
                    target[index] = value;
                    target = decoded;
                    index = 22;
                    encoded = "";
                    state = 21;
                    break;
                case 21:
                    target[index] = value;
                    LOG = Logger.getLogger(FileSendWorker.class.getName());
                    encoded = "";
                    state = -1;

                    // Reads the two property names: the first pass (state -1) sets valueA, and the
                    // second pass (state 0) sets valueB and leaves the outer loop.
                    while (true) {
                        String key = xorToString(toXorChars(encoded));
                        switch (state) {
                            case 0:
                                valueB = System.getProperty(key, defaultB);
                                break decode;
                            default:
                                valueA = System.getProperty(key, defaultA);
                                encoded = "";
                                state = 0;
                        }
                    }
                case 22:
                    defaultA = value;
                    encoded = "";
                    state = 23;
                    break;
                case 23:
                    defaultB = value;
                    encoded = "";
                    state = -1;
                    break;
                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
            }
        }

        // The final fields are assigned once, after the loop, so each receives exactly one value.
        strings = decoded;
        DEFAULT_PROPERTY_A = defaultA;
        DEFAULT_PROPERTY_B = defaultB;
        propertyA = valueA;
        propertyB = valueB;
    }

    /**
     * Same as the six-argument form, with no minimum agent version.
     */
    public FileSendWorker(TaskSignal signal, TaskRun taskRun, String remotePath, int type, List streams) {
        this(signal, taskRun, remotePath, type, streams, null);
    }

    /**
     * Streams holds TaskStreams.StreamSource items. A null list becomes an empty Vector, so
     * negotiate announces a count of zero and skips sendStreams.
     */
    public FileSendWorker(TaskSignal signal, TaskRun taskRun, String remotePath, int type, List streams, Long minVersion) {
        super(signal, taskRun);
        this.bufferSize = 65536;
        this.remotePath = remotePath;
        this.type = type;
        this.streams = streams;
        this.local = true;
        this.done = false;
        this.minVersion = minVersion;
        if(this.streams == null) {
            this.streams = new Vector();
        }

    }

    @Override
    public void doWork() throws ServerException {
        // Snapshot of the shared stop flag; a zero value lets each branch below leave the labelled
        // block as soon as a host is set.
        int flag = TaskWorker.stopFlag;
        this.currentHost = this.run.getHost();
        resolveHost:
        {
            if(this.local) {
                this.host = this.currentHost;
                if(flag == 0) {
                    break resolveHost;
                }
            }

            // Without a uuid a host name is required, and a new Host is built from it with -1 and
            // a Quota of -1 instead of a stored record.
            if(this.uuid == null) {
                if(this.hostName != null) {
                    this.host = new Host(null, this.hostName, -1, new Quota(-1L));
                    this.hostCreated = true;
                    if(flag == 0) {
                        break resolveHost;
                    }
                }

                // Reached when neither uuid nor hostName is set.
                throw new ServerException(strings[19]);
            }

            try {
                // With a uuid the host is loaded through the peer client by primary key; both
                // lookup failures are wrapped with the uuid in the message.
                this.host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(this.uuid);
            } catch (OMException e) {
                throw new ServerException(strings[22] + this.uuid + strings[18], e);
            } catch (OMNotFoundException e) {
                throw new ServerException(strings[17] + this.uuid + strings[16], e);
            }
        }

        try {
            this.agentSocket = new AgentSocket(this.run.getTask(), this.host, true, this.hostCreated);
        } catch (CryptoException e) {
            throw new ServerException(e);
        }

        // Agents below version 65545 are logged and the socket is closed; doWork then returns
        // normally without sending anything.
        if(this.agentSocket.getAgentVersion() < 65545L) {
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[21]));
            if(this.agentSocket != null) {
                this.agentSocket.close();
                this.agentSocket = null;
                return;
            }
        }

        // The optional minimum is checked after the fixed threshold and throws before any protocol
        // message is written.
        if(this.minVersion != null && this.agentSocket.getAgentVersion() < this.minVersion) {
            throw new ServerException(strings[20]);
        }

        this.protocolWriter = new AgentChannel(this.agentSocket);

        try {
            this.negotiate();
        } catch (ServerException e) {
            // If the channel is still open, a fixed code is written and flushed before rethrowing.
            // A failure while writing it is ignored, so the caller sees the original exception.
            if(this.agentSocket != null && this.agentSocket.getChannel() != null && this.agentSocket.getChannel().isOpen()) {
                try {
                    this.protocolWriter.writeLong(3790074353L);
                    this.protocolWriter.flush();
                } catch (ServerException ignored) {
                    ;
                }
            }

            throw e;
        } finally {
            // Runs on both success and failure; clearing the field keeps later null checks
            // accurate.
            if(this.agentSocket != null) {
                this.agentSocket.close();
                this.agentSocket = null;
            }

        }

    }

    /**
     * Order matters: greeting code, then a reply code with agent name and version, a stream-count
     * code, the streams, and finally remotePath and a result code. Only 3790071284 counts as
     * success; 3790071283 and any other value throw with different messages.
     */
    protected void negotiate() throws ServerException {
        LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[1]));
        this.protocolWriter.reset();
        this.protocolWriter.writeLong(3790074350L);

        this.protocolWriter.flush();

        try {

            // Reads the agent's reply before any field is parsed; a CryptoException is wrapped as
            // ServerException.
            this.protocolWriter.receiveBuffer();
        } catch (CryptoException e) {
            throw new ServerException(e);
        }
        this.protocolWriter.readIntExpecting(3790074351L);
        this.remoteName = this.protocolWriter.readString();
        this.remoteVersion = this.protocolWriter.readString();
        LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[2] + this.remoteVersion + ""));
        this.protocolWriter.reset();
        this.protocolWriter.writeLong(3790074352L);
        // The count is sent even when it is zero, and in that case no file frames follow.
        this.protocolWriter.writeInt(this.streams.size());
        this.protocolWriter.flush();
        if(this.streams.size() > 0) {
            this.sendStreams();
        }

        this.agentSocket.resetProgress();
        this.protocolWriter.reset();
        this.protocolWriter.writeString(this.remotePath);
        this.protocolWriter.flush();

        try {

            this.protocolWriter.receiveBuffer();
        } catch (CryptoException e) {
            throw new ServerException(e);
        }

        long result = this.protocolWriter.readLong();
        if(result != 3790071284L) {
            if(result == 3790071283L) {
                throw new ServerException(strings[3]);
            }

            throw new ServerException(strings[0]);
        }
    }

    /**
     * Opens each source in list order and sends it with compression allowed. The stream is closed
     * in finally, and a close failure is only logged, so it cannot replace an exception from
     * sendFile. Any exception from opening or sending ends the loop and propagates.
     */
    protected void sendStreams() throws ServerException {
        int flag = TaskWorker.stopFlag;
        InputStream input = null;
        // Weight, start and end are all 0.0, so the progress formula in sendFile gives 0 for these
        // files, which stays below the reporting step.
        double progressWeight = 0.0D;
        double progressBase = 0.0D;
        double progressEnd = 0.0D;
        double progressStart = 0 * progressWeight;
        if(this.agentSocket.isVersionAtLeast(65547L)) {
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[8]));
        }

        Iterator iterator = this.streams.iterator();

        while(iterator.hasNext()) {
            TaskStreams.StreamSource source = (TaskStreams.StreamSource)iterator.next();

            try {
                input = source.openStream();
                // A source that yields no stream stops the whole transfer with an exception.
                if(input == null) {
                    throw new ServerException(strings[7]);
                }

                this.sendFile(source.getRemotePath(), source.getSize(), input, progressWeight, progressStart, progressEnd, true);
            } finally {
                try {
                    if(input != null) {
                        input.close();
                    }

                    input = null;
                } catch (Throwable e) {
                    LOG.error(strings[9], e);
                }

            }

            // When the stop flag is nonzero, only the first stream is sent.
            if(flag != 0) {
                break;
            }
        }

    }

    /**
     * Sends one file: a header message with path and size, then one message per non-empty chunk,
     * and for agents at 65547 or later a -1 long as the end marker. Chunks are cut so that at most
     * size bytes are sent, but reading still continues to the end of the stream.
     */
    protected void sendFile(String path, long size, InputStream input, double progressWeight, double progressStart, double progressEnd, boolean compress) throws ServerException {
        int flag = TaskWorker.stopFlag;
        int lastProgress = 0;
        // Both buffers are allocated on each call from bufferSize, so compressed output has no
        // more room than one read.
        byte[] readBuffer = new byte[this.bufferSize];
        byte[] compressBuffer = new byte[this.bufferSize];

        try {
            this.protocolWriter.reset();
            this.protocolWriter.writeString(path);


            // Agents above 65551 get the size a second time when the stop flag is nonzero;
            // otherwise the header carries the path and size once.
            if(this.agentSocket.getAgentVersion() > 65551L) {
                this.protocolWriter.writeLong(size);
                if(flag != 0) {

                    this.protocolWriter.writeLong(size);
                }
            } else {
                this.protocolWriter.writeLong(size);
            }

            this.protocolWriter.flush();
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[15] + path + strings[10] + Quota.getFriendlyString(size) + ""));
            long total = 0L;
            int read;

            // read returns -1 at end of stream; a return of 0 adds nothing and sends no chunk.
            while((read = input.read(readBuffer)) >= 0) {
                boolean compressed = false;
                total += read;
                int chunkLength;
                // bytes beyond the announced size are not sent
                if(total > size) {
                    // Example: with size 100 and 64-byte reads, total becomes 64 and then 128, so
                    // the second chunk is 64 - 28 = 36 bytes. Any further read makes chunkLength
                    // negative, and that read is skipped.
                    chunkLength = read - (int)(total - size);
                    if(flag != 0) {
                        chunkLength = read;
                    }
                } else {
                    chunkLength = read;
                }

                if(chunkLength > 0) {
                    int sendLength = chunkLength;
                    byte[] sendBuffer = readBuffer;
                    // Compression is tried only for agents at 65547 or later and when the caller
                    // allows it. The compressed form is used only if it is non-empty and strictly
                    // shorter; a compression error logs a warning and the raw bytes are sent.
                    if(this.agentSocket.isVersionAtLeast(65547L) && compress) {
                        try {
                            long compressedLength = this.inflate(compressBuffer, readBuffer, chunkLength);
                            if(compressedLength > 0L && compressedLength < chunkLength) {
                                sendBuffer = compressBuffer;
                                sendLength = (int)compressedLength;
                                compressed = true;
                            }
                        } catch (ServerException e) {
                            LOG.warn(strings[13]);
                        }
                    }

                    this.protocolWriter.reset();
                    // Frame: the length of the bytes that follow; newer agents also get the
                    // compressed flag and the uncompressed chunk length.
                    this.protocolWriter.writeInt(sendLength);
                    if(this.agentSocket.isVersionAtLeast(65547L)) {
                        this.protocolWriter.writeBoolean(compressed);
                        this.protocolWriter.writeInt(chunkLength);
                    }

                    this.protocolWriter.writeRange(sendBuffer, 0, sendLength);
                    this.protocolWriter.flush();
                    // total / size is long division, so the factor is 0 until the whole file is
                    // read and 1 afterwards. Example: weight 40 and start 10 give 10 mid-file and
                    // 50 at the end. A value is reported only when it exceeds the last reported
                    // one by more than 5.
                    double progress = (int)(total / size) * progressWeight;
                    int percent = (int)Math.round(progressStart + progress);
                    if(lastProgress + 5 < percent) {
                        this.run.updateProgress((int)Math.round(progressStart + progress));
                        lastProgress = percent;
                    }

                }

                // A nonzero stop flag ends the file after one read.
                if(flag != 0) {
                    break;
                }
            }

            // Older agents get no end marker.
            if(this.agentSocket.isVersionAtLeast(65547L)) {
                this.protocolWriter.reset();
                this.protocolWriter.writeLong(-1L);
                this.protocolWriter.flush();
            }

        } catch (FileNotFoundException e) {
            throw new ServerException(strings[11] + path + strings[12], e);
        } catch (IOException e) {
            throw new ServerException(strings[14] + path + strings[12], e);
        }
    }

    // Compresses the first length bytes of input into output with zlib level 1;
    // returns the compressed size, or -1 if deflating fails.
    private long inflate(byte[] output, byte[] input, int length) throws ServerException {
        ZStream stream = new ZStream();
        stream.next_in = input;
        stream.avail_in = length;
        stream.next_out = output;
        stream.avail_out = output.length;
        // deflateInit(1) selects zlib's fastest compression level; any result other than Z_OK (0)
        // throws.
        int result = stream.deflateInit(1);
        if(result != 0) {
            throw new ServerException(strings[6]);
        } else {
            // 4 is Z_FINISH, which asks for all input in one call; Z_STREAM_END (1) means the
            // whole chunk fit in output, and total_out is then the compressed size.
            result = stream.deflate(4);
            if(result == 1) {
                result = stream.deflateEnd();
                if(result != 0) {
                    throw new ServerException(strings[5]);
                } else {
                    return stream.total_out;
                }
            } else {
                // Z_OK (0) here means output filled up before the stream finished, so this throws
                // and sendFile sends the chunk raw. Other codes return -1, which sendFile also
                // treats as no compression.
                if(result == 0) {
                    throw new ServerException(strings[4]);
                } else {
                    return -1L;
                }
            }
        }
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * Read at the start of each sendFile call to size its buffers, so it does not affect a file
     * already being sent.
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    /**
     * A non-null uuid makes doWork load the host by primary key when local is false.
     */
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getHostName() {
        return this.hostName;
    }

    /**
     * Used only when local is false and uuid is null; doWork then builds a new Host from this
     * name.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isLocal() {
        return this.local;
    }

    /**
     * Local mode is the constructor default; turning it off makes doWork use uuid or hostName
     * instead.
     */
    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Sets all three host-selection fields together; call it before doWork, which reads them while
     * choosing the host.
     */
    public void configure(boolean local, UUID agentUuid, String hostName) {
        this.setLocal(local);
        this.setUuid(agentUuid);
        this.setHostName(hostName);
    }

    // Single characters get an extra mask; empty input is returned unchanged.
    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();

        // The condition holds only for a length of exactly one; the mask is applied in place to
        // the array that xorToString then receives.
        if(chars.length < 2 && chars.length != 0) {
            chars[0] = (char)(chars[0] ^ 114);
        }

        return chars;
    }

    // Unmasks every character with a five-key cycle.
    private static String xorToString(char[] chars) {
        int length = chars.length;
        if (length == 0) return "";
        int index = 0;

        do {
            int key;
            // The key depends on the position modulo 5, so positions 0, 5, 10 and so on share a
            // key; a one-character string therefore gets two masks from these helpers.
            switch(index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 114;
                    break;
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while(index < length);

        // intern returns the shared canonical instance, so equal table entries are the same
        // object.
        return new String(chars).intern();
    }
}
