package com.dalralin.nat;

/**
 * Thrown when no disk volume holds the given path.
 */
public class VolumeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public VolumeNotFoundException(String message) {
		super(message);
	}

	public VolumeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
