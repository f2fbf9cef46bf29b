package com.bravetor.security.util;

/**
 * This exception occurs when a DER-encoded object is expected but not found. It
 * can also occur when a specific object is expected but not found. It indicates
 * a wrong type or id.
 */
public class DerFormatException extends Exception {
	/**
	 * The detail message becomes the cause's toString(), or null when the cause is null.
	 */
	public DerFormatException(Throwable t) {
		super(t);
	}
	
	public DerFormatException(String message) {
		super(message);
	}
	
	public DerFormatException(String message, Throwable t) {
		super(message, t);
	}
}
