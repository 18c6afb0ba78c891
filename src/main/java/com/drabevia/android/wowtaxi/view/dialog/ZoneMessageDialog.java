/*
 * Shows a zone message string as HTML in a WebView, inside a dialog that only the OK button
 * closes.
 */
package com.drabevia.android.wowtaxi.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.wowtaxi.R;

public class ZoneMessageDialog extends AlertDialog implements View.OnClickListener 
{
	WebView zoneMessageWebview;
	String message = "";
	
	public ZoneMessageDialog(Context context, String zoneMessage) 
	{
		super(context);
		message = zoneMessage;
	}

	@Override
	public void onCreate(Bundle instance) 
	{
		super.onCreate(instance);
        setContentView(R.layout.zone_message_dialog);
        
        zoneMessageWebview = (WebView) findViewById(R.id.zone_message_webview);
        
        zoneMessageWebview.getSettings().setJavaScriptEnabled(true);
        // Wrapping the string in html/body lets markup in the message render as a page.
        String summary = "<html><body>"+ message +"</body></html>";
        String mimeType = "text/html";
        String encoding = "utf-8";
        // Relative links and resources in the message resolve against the server base URL; no
        // history URL is kept.
        zoneMessageWebview.loadDataWithBaseURL(AppProperties.getInstance().getBaseServerURL(), summary,mimeType,encoding,null);
        findViewById(R.id.zone_message_ok_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) 
	{
		switch (view.getId())
		{
			case R.id.zone_message_ok_button:
				dismiss();
				break;
		}
	}	
}
