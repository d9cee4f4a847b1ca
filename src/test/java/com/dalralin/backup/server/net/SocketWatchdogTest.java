package com.dalralin.backup.server.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.task.TaskSignal;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The watchdog that closes an agent connection when a read or write stalls
 * past the timeout, or when the task is killed.
 */
public class SocketWatchdogTest {

	private ServerSocket agent;
	private SocketChannel channel;
	private int pollDelay;

	@Before
	public void connect() throws Exception {
		pollDelay = SocketWatchdog.pollDelayMs;
		SocketWatchdog.pollDelayMs = 20;
		agent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", agent.getLocalPort()));
	}

	@After
	public void close() throws Exception {
		SocketWatchdog.pollDelayMs = pollDelay;
		channel.close();
		agent.close();
	}

	@Test
	public void aStalledTransferIsClosedAfterTheTimeoutButAPausedOneIsNot() throws Exception {
		SocketWatchdog watchdog = new SocketWatchdog(200, channel, null);
		watchdog.start();
		Thread.sleep(400);
		assertFalse(watchdog.isTimedOut());
		assertTrue(channel.isOpen());

		watchdog.unpause();
		for (int i = 0; i < 100 && channel.isOpen(); i++) {
			Thread.sleep(20);
		}
		assertTrue(watchdog.isTimedOut());
		assertFalse(channel.isOpen());
		assertFalse(watchdog.isClosed());
		watchdog.finish();
		watchdog.join(2000);
		assertFalse(watchdog.isAlive());
	}

	@Test
	public void aKilledTaskClosesTheConnection() throws Exception {
		TaskSignal signal = new TaskSignal();
		SocketWatchdog watchdog = new SocketWatchdog(60000, channel, signal);
		watchdog.start();
		signal.setSigKill("killed");
		for (int i = 0; i < 100 && channel.isOpen(); i++) {
			Thread.sleep(20);
		}
		assertTrue(watchdog.isClosed());
		assertFalse(channel.isOpen());
		watchdog.finish();
	}
}
