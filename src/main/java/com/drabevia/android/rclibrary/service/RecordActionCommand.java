/*
 * Reports a single device action to the server as record_action, appending the action string
 * without encoding here, and treats every response as success without reading it.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

/**
 * <div>action sent to server</div>
 * 
 */
public class RecordActionCommand extends ServerCommand {

	// Properties
	private final String action;

	// Constructors
	public RecordActionCommand(Handler handler, String _action) {
		super(handler);
		action = _action;
	}

	@Override
	protected String getCommand() {
		String command = "record_action?device_action=" + action;
		return command;
	}


	/**
	 *  No response
	 */
	@Override
	public boolean parseResults(String results) {
		return true;
	}


}
