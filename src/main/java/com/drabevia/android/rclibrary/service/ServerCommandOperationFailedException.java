/*
 * Unchecked wrapper that lets parse failures leave command code without throws clauses, keeping
 * the original exception as its cause.
 */
package com.drabevia.android.rclibrary.service;

public class ServerCommandOperationFailedException extends RuntimeException {

	private static final long serialVersionUID = -2447038152656770860L;
	
	public ServerCommandOperationFailedException(Throwable t) {
		super(t);
	}
	
}
