/*
 * Single-method callback that takes an android.os.Message and answers with a boolean.
 */
package com.drabevia.android.rclibrary.util;

import android.os.Message;

public interface MessageListener {
	boolean handleAppMessage(Message msg);
}
