package com.dalralin.backup.server.net;

import com.dalralin.backup.server.task.TaskSignal;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SocketWatchdog extends Thread {

	private static Logger logger = Logger.getLogger(SocketWatchdog.class.getName());
	
	private SocketChannel channel = null;
	private int timeoutMs = 0;
	private int elapsedMs = 0;
	
	private final AtomicBoolean paused = new AtomicBoolean(false);
	private final AtomicBoolean finished = new AtomicBoolean(false);
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private boolean timedOut = false;
	private String statusMessage = null;
	private String remoteAddress = null;
	
	protected static int pollDelayMs = 500;
	
	private TaskSignal signal = null;

	/** Encoded message texts, decoded once at class load. */
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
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
			case 0: mask = 11; break;
			case 1: mask = 89; break;
			case 2: mask = 20; break;
			case 3: mask = 8; break;
			default: mask = 2; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
	
	/**
	 * Creates a watchdog object. Requires the timeout length, the channel 
	 * and the task signal controller 
	 * @param timeoutMs the timeout value in milliseconds
	 * @param channel the channel to watch and to shutdown in case of timeout
	 * @param signal our line into signals to stop the task
	 */
	public SocketWatchdog(int timeoutMs, SocketChannel channel, 
						   TaskSignal signal) {
		this.timeoutMs = timeoutMs;
		this.elapsedMs = 0; 
		this.channel = channel;
		paused.set(true);   // pause the thread initially 
		finished.set(false);
		timedOut = false;
		closed.set(false);
		statusMessage = new String();	
		this.signal = signal;
		// (remember the remote host's address for the timeout message)
		remoteAddress = new String(channel.socket().getInetAddress()
					.getHostAddress());
	}
	
	/**
	 * Sets the status message
	 * @param s status message 
	 */
	private void setStatusMessage(String s) {
		statusMessage = s;
	}
	
	/**
	 * Did we time out? 
	 * @return true if we did
	 */
	public boolean isTimedOut() {
		return timedOut;
	}
	
	/**
	 * Returns true if the association has been closed, otherwise returns false.
	 * @return true iff channel has been force closed under watchdog control
	 */
	public boolean isClosed() {
		if (closed.get())
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the watchdog status message 
	 * @return a string indicating state and cause of failure condition
	 */
	public String getStatusMessage() {
		return statusMessage;
	}
	
	/**
	 * Resets the elapsed time counter 
	 */
	public synchronized void resetElapsed() {
		elapsedMs = 0;
	}
	
	/**
	 * Tells the watchdog to finish and exit. 
	 */
	public synchronized void finish() {
		finished.set(true);
		unpause();
	}
	
	/**
	 * Tells the watchdog to take a nap 
	 */
	public synchronized void pause() {
		paused.set(true);
	}
	
	/**
	 * Tells the watchdog to reset and wake up
	 */
	public synchronized void unpause() {
		elapsedMs = 0;
		paused.set(false);
	}
	
	/**
	 * Sets the timeout value 
	 * @param t timeout in ms
	 */
	public synchronized void setTimeoutMs(int t) {
		this.timeoutMs = t;
	}
	
	/**
	 * Sets the "closed" flag to indicate the socket has been closed
	 */
	private void markClosed() {
		closed.set(true);
	}
	
	/**
	 * Called by thread when it has discovered a timeout. 
	 */
	private void shutdown() {
		if (!closed.get()) {
			setStatusMessage(	strings[7]+
								(timeoutMs/1000)+
								strings[5]+
								remoteAddress+
								strings[6] );
		}
		timedOut = true;
		if (logger.isDebugEnabled())
			logger.debug(statusMessage);
		try {
			channel.close();
		} catch (IOException e) {
			// don't really care
		}
	}
	
	/*-[ Overrides and Callbacks ]----------------------------------------------*/
	
	
	public void run() {
		
		boolean verifyMode = AgentSocket.verifyMode;
		
	   for ( ; ; ) {
		   try {
			   Thread.sleep(pollDelayMs);
				
			   // Check for killed task or stopped agent conditions
			   checkSignal: {
				   if (signal != null && !closed.get()) {
					   if (signal.isKill()) {
						   setStatusMessage(strings[4]);
						   if (logger.isTraceEnabled())
							   logger.trace(statusMessage);
						   markClosed();
						   if (!verifyMode)
							   break checkSignal;
					   }
					   if (signal.isStop()) {
						   setStatusMessage(strings[2]);
						   if (logger.isTraceEnabled())
							   logger.trace(statusMessage);
						   markClosed();
					   }
				   }
			   }
				
			   // finish requested
			   if (finished.get()) { 
				   if (logger.isTraceEnabled())
					   logger.trace(strings[1]);
				   return; // ..thread exits
			   }
				
			   // paused: wait until resumed or a task signal is set
			   if (!closed.get() && paused.get()) {
					if (logger.isTraceEnabled())
						logger.trace(strings[3]);
					while (paused.get() && 
							(signal == null || !signal.isSignalSet())) {
						Thread.sleep(pollDelayMs);
						if (verifyMode)
							break;
					}
					if (logger.isTraceEnabled())
						logger.trace(strings[0]);
				}
		   } catch (InterruptedException e) {
			   if (!closed.get() && !verifyMode)
				   continue;
		   }
		   
		   synchronized(this) {
			   // count the elapsed time and close on timeout
			   elapsedMs += pollDelayMs;
			   if (closed.get() || elapsedMs > timeoutMs)
				   shutdown();
		   }
	   } // for
	}
	
}
