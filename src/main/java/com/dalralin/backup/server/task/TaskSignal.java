/*
 * Holds one task interrupt state under this object's lock: one kind (kill, stop or quota
 * exceeded), a message, and a signalSet flag. The three setSig* methods record a state, reset
 * clears it, and copyTo replays it onto another signal. Running work polls checkInterrupt, which
 * turns a set signal into an InterruptedException carrying the message. getGlobalTaskSignal
 * creates one shared instance on first use, and checkGlobalInterrupt reports that instance through
 * a GlobalTaskSignalInterruptedException.
 */
package com.dalralin.backup.server.task;

public class TaskSignal {
	/**
	 * Created lazily by getGlobalTaskSignal; that method is static synchronized, so concurrent
	 * first calls still produce a single instance.
	 */
	private static TaskSignal globalTaskSignal;
	private boolean	kill;
	private boolean stop;
	private boolean quotaExceeded;
	/**
	 * True after any setSig* call and false after reset; checkInterrupt and checkGlobalInterrupt
	 * test only this flag, never which kind was set.
	 */
	private boolean signalSet;
	private String message;
	
	// Decodes the obfuscated label strings used by toString() with a five-value repeating XOR key
	static {
		// Five slots, filled at index pos 0 through 4 by the loop below and read by toString.
		String decodedStrings[] = new String[5];
		int pos = 0;
		char encodedCharArray[];
		
		do {
			String source = "";
			
			switch(pos){
				case 0: {
					source = "";
					break;
				}
				case 1: {
					source = "";
					break;
				}
				case 2: {
					source = "";
					break;
				}
				case 3: {
					source = "";
					break;
				}
				default: {
					source = "";
				}
			}
			encodedCharArray = source.toCharArray();
			int end = encodedCharArray.length;
			for(int i = 0; end > i; i++ ) {
				int key;
				// The key depends on the character position mod 5, so it repeats every five
				// characters; for example, positions 0 and 5 share a key.
				switch (i % 5) {
					case 0: {
						key = 24;
						break;
					}
					case 1: {
						key = 35;
						break;
					}
					case 2: {
						key = 103;
						break;
					}
					case 3: {
						key = 54;
						break;
					}
					default: {
						key = 118;
					}
				}
				encodedCharArray[i] = (char)(encodedCharArray[i] ^ key);
			}
			decodedStrings[pos] = new String(encodedCharArray).intern();
		} while (5 > ++pos);
		encodedStrings = decodedStrings;
	}
	
	private static final String[] encodedStrings;

	public static synchronized TaskSignal getGlobalTaskSignal(){
		if( globalTaskSignal == null ){
			globalTaskSignal = new TaskSignal();
		}
		return globalTaskSignal;
	}
	
	public static void checkGlobalInterrupt() throws GlobalTaskSignalInterruptedException {
		TaskSignal signal = getGlobalTaskSignal();
		// Locks the shared instance so the flag and message are read together; the synchronized
		// getters re-enter the same monitor.
		synchronized (signal) {
			if( signal.isSignalSet() ){
				throw new GlobalTaskSignalInterruptedException(signal.getMessage());
			}
		}
	}
	
	public TaskSignal(){
		this.reset();
	}

	/**
	 * Each setter sets its own kind and clears the other two, so at most one kind is true; a later
	 * call replaces both kind and message.
	 */
	public synchronized void setSigKill(String msg){
		this.message = msg;
		this.kill = true;
		this.quotaExceeded = false;
		this.stop = false;
		this.signalSet = true;
	}
	
	public synchronized void setSigStop(String msg){
		this.message = msg;
		this.kill = false;
		this.quotaExceeded = false;
		this.stop = true;
		this.signalSet = true;
	}
	
	public synchronized void setSigQuotaExceeded(String msg){
		this.message = msg;
		this.kill = false;
		this.quotaExceeded = true;
		this.stop = false;
		this.signalSet = true;
	}
	
	public synchronized boolean isKill() {
		return this.kill;
	}
	
	public synchronized boolean isQuotaExceeded() {
		return this.quotaExceeded;
	}
	
	public synchronized boolean isSignalSet(){
		return this.signalSet;
	}
	
	public synchronized boolean isStop(){
		return this.stop;
	}
	
	public synchronized String getMessage(){		
		return this.message;
	}
	
	public synchronized void reset(){
		this.kill = false;
		this.stop = false;
		this.quotaExceeded = false;
		this.signalSet = false;
		this.message = null;
	}
	
	/**
	 * dest is reset first, so it ends cleared when this signal holds no kind; otherwise the one
	 * set kind is replayed with the same message.
	 */
	public synchronized void copyTo(TaskSignal dest){
		dest.reset();
		if( isKill() ){
			dest.setSigKill(getMessage());
		}else if( isStop() ){
			dest.setSigStop( getMessage() );
		} else if (isQuotaExceeded()) {
			dest.setSigQuotaExceeded( getMessage() );
		}
	}
	
	/**
	 * Throws the standard InterruptedException with the stored message, so callers can stop
	 * through their normal interrupt handling.
	 */
	public synchronized void checkInterrupt() throws InterruptedException {
		if( this.isSignalSet() ){
			throw new InterruptedException(this.getMessage());
		}
	}
	
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		// Labels are paired in the order slot 4 with signalSet, 3 with kill, 1 with stop, 0 with
		// quotaExceeded, then 2 with message.
		buf.append(encodedStrings[4]).append(signalSet).append("");
		buf.append("");
		buf.append(encodedStrings[3]).append(kill).append("");
		buf.append("");
		buf.append(encodedStrings[1]).append(stop).append("");
		buf.append("");
		buf.append(encodedStrings[0]).append(quotaExceeded).append("");
		buf.append("");
		buf.append(encodedStrings[2]).append(message).append("");
		return buf.toString();
	}

}
