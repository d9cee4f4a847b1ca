/*
 * Fetches key material from the host's agent and stores it for a backup set, with the private key
 * encrypted under the task's passphrase. executeTask opens an AgentSocket and sends a request
 * code. It checks the reply code and reads two length-prefixed byte blocks, then disconnects.
 * Offline, it parses the key pair, encrypts the private key, loads the set, feeds the second block
 * to a CryptoKeyFactory, saves the encrypted key in FileLayerSettings and marks the set done. Each
 * caught failure sets the error state and is logged. The static initializer builds NAME,
 * DESCRIPTION and messages through decodeString when the class loads.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.config.CryptoKeyFactory;
import com.dalralin.backup.server.filelayer.config.FileLayerSettings;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtils;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.PrivateKey;

import org.apache.log4j.Logger;

public class EncryptionInitTask extends RetryingTask implements Serializable, TaskForSet {
    private static Logger logger;
    public static final String NAME;
    public static final String DESCRIPTION;

    public static final int TYPE = 0;

    public static final int[] REQUIRED_PERMISSIONS;
    private static final long serialVersionUID = 1L;
    /**
     * Identifies the set to initialize; used for the peer-client lookup and in log messages.
     */
    private long setID;
    /**
     * Kept as a field so it travels with the serialized task; setPassphrase may replace it before
     * the run.
     */
    private String passphrase;

    public EncryptionInitTask(long setID, String passphrase) {
        this.setID = setID;
        this.passphrase = passphrase;
    }

    @Override
    protected TaskRun executeTask() throws InterruptedException {
        boolean result = false;
        AgentSocket socket = null;

        try {
            Host host = this.run.getHost();

            socket = new AgentSocket(this.run.getTask(), host);
            // A socket that still needs a key exchange is dropped at once, and the ServerException
            // routes to the error-state catch.
            if (socket.isNeedsKeyExchange()) {
                socket.sendDisconnect();
                throw new ServerException(messages[5]);
            }
            AgentChannel channel = new AgentChannel(socket);
            // The channel is cleared before the request code is written.
            channel.reset();

            channel.writeInt(3790071536L);
            channel.flush();
            channel.receiveBuffer();

            long id = channel.readLong();

            // The agent must answer with 3790071537, one more than the request code; any other id
            // aborts the run.
            if (id != 3790071537L) {
                throw new ServerException(messages[1] + id);
            }

            long keyRingLength = channel.readLong();
            // The length must fit a non-negative int because Java arrays are int-indexed; for
            // example 3,000,000,000 is rejected as an IOException.
            if (keyRingLength < 0 || keyRingLength > Integer.MAX_VALUE) {
                throw new IOException("Invalid key ring length: " + keyRingLength);
            }
            byte[] keyRingData = new byte[(int) keyRingLength];
            // readFully fills exactly keyRingLength bytes from the buffer received above.
            channel.readFully(keyRingData);

            long factoryLength = channel.readLong();
            if (factoryLength < 0 || factoryLength > Integer.MAX_VALUE) {
                throw new IOException("Invalid key factory length: " + factoryLength);
            }
            byte[] factoryData = new byte[(int) factoryLength];
            channel.readFully(factoryData);

            // All agent data has been read, so the connection is closed now; nulling the variable
            // stops the finally block from disconnecting a second time.
            socket.sendDisconnect();
            socket = null;

            // The bytes become a String in the platform default charset, and only the private half
            // of the parsed pair is kept.
            PrivateKey privateKey = CryptoUtils.parseKeyPair(new String(keyRingData)).getPrivate();
            byte[] decryptedKeyRingData = CryptoUtils.encryptPrivateKey(privateKey, this.passphrase.toCharArray());

            // The debug check decrypts the stored bytes with the same passphrase; any failure is
            // swallowed so it cannot change the task outcome.
            if (logger.isDebugEnabled()) {
                try {
                    KeyPair keyPair = CryptoUtils.decryptKeyPair(decryptedKeyRingData, this.passphrase.toCharArray());
                    // only the algorithm is logged, never the key material
                    logger.debug(messages[2] + keyPair.getPrivate().getAlgorithm());
                } catch (Exception e) {
                }
            }

            Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.setID, host);

            // A set whose initialization already finished is refused, so existing key material is
            // not overwritten.
            if (set.isEncryptInitDoneFinished()) {
                throw new ServerException(messages[0]);
            }
            CryptoKeyFactory factory = new CryptoKeyFactory(set);
            // The factory is loaded from the agent's bytes before create is called on it.
            factory.load(factoryData);

            factory.create();

            FileLayerSettings layerSettings = new FileLayerSettings(set);
            layerSettings.setEncryptedKey(decryptedKeyRingData);

            // Settings are saved before the set flag, so the set is marked done only after the
            // encrypted key has been stored.
            layerSettings.save();

            set.setEncryptInitDone(true);
            set.save();
        } catch (OMException e) {
            setStateError();
            ServerException error = new ServerException(messages[4], e);
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), error.getMessage()));
        } catch (OMNotFoundException e) {
            setStateError();
            ServerException error = new ServerException(messages[3] + this.setID + messages[8], e);
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), error.getMessage()));
        } catch (IOException e) {
            setStateError();
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
        } catch (FileLayerException e) {
            setStateError();
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
        } catch (CryptoException e) {
            setStateError();
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
        } catch (ServerException e) {
            setStateError();
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
        } finally {
            // This covers failures raised before the socket was closed and nulled above.
            if (socket != null) {
                socket.sendDisconnect();
            }
        }

        // A run state of -1 is treated as error; any other state is finished OK and the success is
        // logged.
        if (this.run.getRunState() != -1) {
            setStateFinishedOK();
            logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[6] + this.setID + messages[7]));
        }
        // result stays false in this method, so the else branch runs after both success and error
        // and removes the scheduled task.
        if ((this.run.getRunState() == -1) && (result)) {
            rescheduleForLater();
        } else {
            removeScheduledTask();
        }
        return this.run;
    }

    @Override
    protected TaskRun cleanupTask() throws ServerException, InterruptedException {
        // There is nothing to release here, so cleanup returns null.
        return null;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(NAME);
        return buffer.toString();
    }

    @Override
    public String getTaskName() {
        return NAME;
    }

    @Override
    public String getTaskDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getClassName() {
        return EncryptionInitTask.class.getName();
    }

    @Override
    public int getTaskType() {
        // Returns the same value as TYPE.
        return 0;
    }

    @Override
    public boolean needsTaskLock() {
        return false;
    }

    @Override
    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    public long getSetID() {
        return this.setID;
    }

    @Override
    public boolean supportsRecurrenceWhenEncrypted() {
        return false;
    }

    @Override
    public String getPassphrase() {
        return this.passphrase;
    }

    // XORs every character with a repeating five-value key
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        // The do-while reads chars[0] before testing the bound, so empty input has to return
        // early.
        if (length == 0) return "";
        int position = 0;
        do {
            char c = chars[position];
            int key;
            // The key depends on position modulo 5; for example position 7 gives 7 % 5 = 2 and
            // uses 74.
            switch (position % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[position] = (char) (c ^ key);
            position++;
        } while (position < length);
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        // Nine slots match indices 0 to 8 used by executeTask; messages is assigned only after
        // every slot is filled.
        String[] result = new String[9];
        DESCRIPTION = decodeString("");
        NAME = decodeString("");
        result[0] = decodeString("");
        result[1] = decodeString("");
        result[2] = decodeString("");
        result[3] = decodeString("");
        result[4] = decodeString("");
        result[5] = decodeString("");
        result[6] = decodeString("");
        result[7] = decodeString("");
        result[8] = decodeString("");
        messages = result;
        logger = Logger.getLogger(EncryptionInitTask.class.getName());

        // The task requires exactly one permission, with value 0.
        REQUIRED_PERMISSIONS = new int[]{0};
    }

    private static final String[] messages;
}
