package com.dalralin.backup.server.task;

/**
 * A task that works on one disk safe (set) and may need the set's encryption passphrase.
 */
public interface TaskForSet {

	public long getSetID();

	public String getPassphrase();

	public void setPassphrase(String passphrase);

	/**
	 * Whether the task may be scheduled to recur while its set is encrypted.
	 */
	public boolean supportsRecurrenceWhenEncrypted();
}
