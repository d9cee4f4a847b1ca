package com.dalralin.nat;

/**
 * Thrown when the operating system can not tell about its disks.
 */
public class NativeException extends Exception {

	private static final long serialVersionUID = 1L;

	public NativeException(String message, Throwable cause) {
		super(message, cause);
	}
}
