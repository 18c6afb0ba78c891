/*
 * Downloads an image's raw bytes from a path relative to the base server URL and hands them to the
 * handler together with the image's name. getURL replaces the base URL construction so that the
 * path is appended directly to the base server URL. handleContent reads the whole body into a byte
 * array sized from the content length. It sends that array as the object of a
 * message_SetImageViewBitmap message, with image_name in the message's bundle.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.util.Constants;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;

public class FetchImageCommand extends ServerCommand {
	private final static String TAG = FetchImageCommand.class.getSimpleName();
	
	private String imagePath;

	private String imageName;

	public FetchImageCommand(Handler handler, String _imagePath, String _imageName) {
		super(handler);
		this.imagePath = _imagePath;
		this.imageName = _imageName;
	}

	@Override
	protected String getCommand() {
		return imagePath;
	}

	@Override
	public String getURL() {
		String baseURL = AppProperties.getInstance().getBaseServerURL();
		
		String url = baseURL + getCommand();
		return url;
	}

	@Override
	public boolean handleContent(HttpEntity entity) {
		
		boolean ret = super.handleContent(entity);
		if (ret) {

			InputStream is = null;
			BufferedInputStream buf = null;
			try {
				// A body of unknown length (-1, e.g. chunked) is buffered first, which gives its length.
				if (entity.getContentLength() < 0) {
					entity = new BufferedHttpEntity(entity);
				}
				// The array and the stream buffer are both sized to the body length; for example,
				// a 2048-byte image gives a 2048-byte array, which readFully fills completely.
				int size = (int)entity.getContentLength();
				byte[] data = new byte[size];
				is = entity.getContent();
				buf = new BufferedInputStream(is, size);
				DataInputStream ds = new DataInputStream(buf);
				ds.readFully(data);

				Message message = handler.obtainMessage(Constants.message_SetImageViewBitmap, data);

				Bundle bundle = new Bundle();
				bundle.putString("image_name", imageName);
				message.setData(bundle);
				
				handler.sendMessage(message);
			} catch (Throwable t) {
				// A failed read sends no message and returns the base class result unchanged.
				return ret;
			} finally {
				// Both streams are closed here on every path, and errors while closing are
				// ignored.
				if (buf != null) {
					try {
						buf.close();
					} catch (IOException e) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}

			}

		}
		return ret;
	}
}
