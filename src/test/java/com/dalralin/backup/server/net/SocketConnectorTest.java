package com.dalralin.backup.server.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Dials an agent stand-in on 127.0.0.1 the way the agent socket does.
 */
public class SocketConnectorTest {

	@Test
	public void connectsToAListeningAgentInBlockingMode() throws Exception {
		try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			SocketChannel channel = SocketConnector2.connectWithTimeout("127.0.0.1", agent.getLocalPort(), 5000);
			try (Socket accepted = agent.accept()) {
				assertTrue(channel.isConnected());
				assertTrue(channel.isBlocking());
				accepted.getOutputStream().write(new byte[] { 1, 2, 7 });
				ByteBuffer first = ByteBuffer.allocate(3);
				while (first.hasRemaining() && channel.read(first) >= 0) {
				}
				assertEquals(7, first.get(2));
			} finally {
				channel.close();
			}
		}
	}

	@Test
	public void aClosedPortIsAServerException() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		try {
			SocketConnector2.connectWithTimeout("127.0.0.1", port, 5000).close();
			fail("connected to a closed port");
		} catch (ServerException expected) {
		}
	}

	/** A connect that the agent answers only after the timeout leaves no connection behind. */
	@Test(timeout = 30000)
	public void aConnectPastItsTimeoutLeavesNoConnection() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (ServerSocket agent = new ServerSocket(0, 1, local)) {
			// a full accept queue holds the next connect back
			List<Socket> queued = new ArrayList<Socket>();
			try {
				while (true) {
					Socket s = new Socket();
					s.connect(agent.getLocalSocketAddress(), 200);
					queued.add(s);
				}
			} catch (SocketTimeoutException full) {
			}
			try {
				SocketConnector.connect(local, agent.getLocalPort(), 300).close();
				fail("connected through a full queue");
			} catch (InterruptedIOException expected) {
			}
			for (Socket s : queued) {
				agent.accept().close();
				s.close();
			}
			agent.setSoTimeout(5000);
			try (Socket late = agent.accept()) {
				fail("a connect past its timeout was left open");
			} catch (SocketTimeoutException expected) {
			}
		}
	}

	@Test
	public void aBufferedFlushSendsOnlyTheBytesWritten() throws Exception {
		final byte[][] sent = new byte[1][];
		AgentChannel packets = new AgentChannel(null) {
			@Override
			public void flush() throws ServerException {
				sent[0] = this.output.toByteArray();
				// stop here: there is no agent socket behind this channel
				throw new ServerException();
			}
		};
		BufferedPacketWriter writer = new BufferedPacketWriter(null, 8, true, packets);
		writer.write(new byte[] { 1, 2, 3 });
		try {
			writer.flush();
			fail();
		} catch (ServerException expected) {
		}
		assertArrayEquals(new byte[] { 1, 2, 3 }, sent[0]);
	}
}
