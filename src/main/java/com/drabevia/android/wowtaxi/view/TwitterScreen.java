/*
 * The text comes in through the intent and is counted down on each edit by the text watcher. On
 * Post it is trimmed, then refused if it is empty or longer than the limit. A post reads the token
 * saved in the app's shared preferences and signs in only when none is stored. Success shows a
 * toast and closes the screen; on failure the exception message is shown in an alert.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;

import standin.twitter.TwitterStandIn;

/**
 * Lets the user edit and post a tweet (up to 140 characters) given as EXTRA_TEXT. The first post
 * signs in and keeps the access token until the user logs out.
 */
public class TwitterScreen extends TaxiMagicScreen implements View.OnClickListener, TextWatcher {

	private static final int maxCharacters = 140;

	private EditText tweetText;
	private TextView counter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_screen);

		findViewById(R.id.post_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		counter = (TextView) findViewById(R.id.tweet_counter);

		tweetText = (EditText) findViewById(R.id.tweet_text);
		tweetText.addTextChangedListener(this);
		String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// A null extra becomes empty text. setText runs after the watcher is added, so the counter
		// fills at once: a 100-character text shows 40.
		tweetText.setText(text == null ? "" : text);
	}

	@Override
	protected boolean shouldFinishOnResume() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_button:
			// The trimmed text is what gets checked and posted, while the counter counts untrimmed
			// text, so " hi " counts 4 but posts 2.
			String text = tweetText.getText().toString().trim();
			if (text.length() == 0) {
				displayAlert(getString(R.string.tweet_is_empty), getString(R.string.blank_tweet_description));
			} else if (text.length() > maxCharacters) {
				displayAlert(getString(R.string.too_many_characters), getString(R.string.too_many_characters_description));
			} else {
				post(text);
			}
			break;
		case R.id.cancel_button:
			finish();
			break;
		}
	}

	private void post(String text) {
		SharedPreferences prefs = AppProperties.getInstance().getSharedPreferences();
		String token = prefs.getString(TaxiMagicApplication.twitterTokenKey, null);
		if (token == null) {
			token = TwitterStandIn.signIn();
			// The new token is saved with commit before the post is attempted.
			prefs.edit().putString(TaxiMagicApplication.twitterTokenKey, token).commit();
		}

		try {
			TwitterStandIn.post(token, text);
			Toast.makeText(this, R.string.tweet_posted, Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			// The access is forgotten, so the next try signs in again.
			((TaxiMagicApplication) getApplication()).twitterUnAuthorize();
			displayAlert(e.getMessage());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The count goes negative past the limit; for example, 150 characters shows -10.
		counter.setText(String.format(getString(R.string.tweat_characters_available_format), maxCharacters - s.length()));
	}
}
