package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

public class SocketConnector {
	
	private static final int pollIntervalMs = 100;

	/** Encoded message texts, decoded once at class load. */
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Removes the XOR mask from an encoded message text.
	 * @param s the encoded text
	 * @return the decoded text
	 */
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 57; break;
			case 1: mask = 112; break;
			case 2: mask = 58; break;
			case 3: mask = 112; break;
			default: mask = 36; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
	
	/**
	 * Takes care of creating a socket through a thread. 
	 * The channel is only handed out once it is connected. 
	 * If opening fails, the exception is kept for the caller. 
	 */
	static class ConnectThread extends Thread {

		private volatile  SocketChannel channel = null;
		private InetSocketAddress address = null;
		private IOException failure = null;
		
		/**
		 * Instantiates a connection thread object
		 * @param address the socket address to connect to
		 */
		public ConnectThread(InetSocketAddress address) {
			this.address = address;
		}
		
		public void run() {
			SocketChannel channel = null;
			try {
				channel = SocketChannel.open(address);
			} catch (IOException e) {
				failure = e;
				return;
			}
			this.channel = channel;
		}
		
		public boolean isConnected() {
			if (channel == null)
				return false;
			return true;
		}
		public boolean hasFailed() {
			if (failure == null)
				return false;
			return true;
		}
		
		public SocketChannel getChannel() {
			return channel;
		}
		public IOException getFailure() {
			return failure;
		}
	}
	
	/**
	 * Attempts to establish a socket connection to the server and port given,
	 * returning the channel if successful. 
	 * @param address IP address of the host
	 * @param port specifies the port to connect through 
	 * @param timeoutMs how long to wait for the connection, in milliseconds
	 * @return socket reference
	 * @throws InterruptedIOException if we timed out
	 * @throws IOException if the connection failed 
	 */
	static public SocketChannel connect(InetAddress address, int port, 
				int timeoutMs) throws InterruptedIOException, IOException {
		
		SocketChannel sock = null;
		
		InetSocketAddress sockaddr = new InetSocketAddress(address,port);
		ConnectThread connector = new ConnectThread(sockaddr);
		connector.start();
		
		int elapsed = 0;
		do {
			if (connector.isConnected())
				return connector.getChannel();
			if (connector.hasFailed())
				throw connector.getFailure();
			
			// poll for finished-ness ..
			try {
				Thread.sleep(pollIntervalMs);
			} catch (InterruptedException e) {
				// keep polling
			}
			elapsed += pollIntervalMs;
		} while (elapsed <= timeoutMs);
		
		// a connect still under way is dropped; one that ended meanwhile is closed
		connector.interrupt();
		try {
			connector.join();
		} catch (InterruptedException e) {
			// the connector ends once interrupted
		}
		if (connector.isConnected())
			connector.getChannel().close();

		StringBuffer sb = new StringBuffer();
		sb.append(strings[3]);
		sb.append(address.getHostName());
		sb.append(strings[4]);
		sb.append(timeoutMs);
		sb.append(strings[2]);
		throw new InterruptedIOException(sb.toString());
	}
	
	/**
	 * Like @see SocketConnector#connect but takes a hostname for the address parm
	 * @param hostname name or address of the host
	 * @param port specifies the port to connect through 
	 * @param timeoutMs how long to wait for the connection, in milliseconds
	 * @return socket reference 
	 * @throws IOException if the connection failed or timed out
	 * @throws ServerException if the host name could not be resolved 
	 */
	static public SocketChannel connectByHost(String hostname, int port, 
				int timeoutMs) throws ServerException, IOException {
		InetAddress address = null;
		try {
			address = InetAddress.getByName(hostname);		
		} catch (UnknownHostException e) {
			throw new ServerException(strings[0]+hostname+
									  strings[1],e);
		}
		return connect(address,port,timeoutMs);
	}
	
	
}
