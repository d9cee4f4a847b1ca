package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.task.worker.TaskVisitor;
import com.dalralin.util.ServerException;

/**
 * The attributes of a file: type and permission bits, owner, size and times
 * (seconds since 1970 unless the file system says otherwise).
 */
public interface Inode {

	/**
	 * @return The UNIX mode: file type bits (0xF000) and permission bits.
	 */
	int getMode();

	void setMode(int mode);

	long getSize();

	long getModifiedTime();

	long getAccessTime();

	long getCreationTime();

	/**
	 * @return The owner's user id; 0 where the file system keeps none.
	 */
	default long getUid() {
		return 0L;
	}

	/**
	 * @return The owner's group id; 0 where the file system keeps none.
	 */
	default long getGid() {
		return 0L;
	}

	/**
	 * @return The size of the file's second data stream; 0 where there is none.
	 */
	default long getForkSize() {
		return 0L;
	}

	default long getResourceSize() {
		return 0L;
	}

	default long getAlternateSize() {
		return 0L;
	}

	default void setCreationTime(long value) {
		throw new UnsupportedOperationException();
	}

	default void setModifiedTime(long value) {
		throw new UnsupportedOperationException();
	}

	default void setAccessTime(long value) {
		throw new UnsupportedOperationException();
	}

	default void setChangeTime(long value) {
		throw new UnsupportedOperationException();
	}

	default void setForkSize(long value) {
		throw new UnsupportedOperationException();
	}

	default void setResourceSize(long value) {
		throw new UnsupportedOperationException();
	}

	default void setAlternateSize(long value) {
		throw new UnsupportedOperationException();
	}

	default void accept(TaskVisitor visitor) throws UnsupportedOperationException, ServerException {
		visitor.visit(this);
	}
}
