/*
 * Binds a list of providers to rows. Bookable providers get a full layout with a Book button, and
 * the rest get a compact one with a Call button. Rows are recycled through a ViewHolder kept in
 * each row's tag, and the caller's single click listener is attached to both buttons of every row.
 * Each visible button carries its row position as an Integer tag, which the listener can pass to
 * getItem to find the provider.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.wowtaxi.R;

import java.util.Vector;

public class ProviderAdapter extends BaseAdapter {

	private static final String TAG = ProviderAdapter.class.getSimpleName();
	
	private Context context;
	/**
	 * This is the caller's Vector itself, not a copy, so the count and the items follow whatever
	 * the caller later changes in it.
	 */
	private Vector<Provider> providers;
	private LayoutInflater inflater;
	private View.OnClickListener buttonListener;
	
	public ProviderAdapter (Context context, Vector<Provider> providers, View.OnClickListener buttonListener) {
		this.context = context;
		this.providers = providers;
		this.buttonListener = buttonListener;
		
		inflater = LayoutInflater.from(this.context);
	}
	
	public int getCount() {
		return this.providers.size();
	}

	public Object getItem(int position) {
		Provider provider = this.providers.elementAt(position);
		return provider;
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id points to the same provider only while the
		// Vector's order stays unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder view;
		
		// Inflating the row, looking up its children and wiring the listeners happen once for each
		// new row. A recycled row reuses its holder, and because one listener serves every row,
		// nothing needs rewiring.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.provider_item, parent, false);
			
			 // Creates a ViewHolder and stores references to the child views
	         // we want to bind data to.
	         view = new ViewHolder();
			 view.name = (TextView) convertView.findViewById(R.id.provider_name);
			 view.tagLine = (TextView) convertView.findViewById(R.id.provider_tagLine);
			 view.note = (TextView) convertView.findViewById(R.id.provider_note);
			 view.timeToDispatchMessage = (TextView) convertView.findViewById(R.id.provider_timeToDispatchMessage);
			 
			 view.bookGroup = (ViewGroup) convertView.findViewById(R.id.bookGroup);
			 view.callGroup = (ViewGroup) convertView.findViewById(R.id.callGroup);
			 view.bookButton = (Button) convertView.findViewById(R.id.bookButton);
			 view.callButton = (Button) convertView.findViewById(R.id.callButton);
						 
			 view.bookButton.setOnClickListener(buttonListener);
			 view.callButton.setOnClickListener(buttonListener);
			 
			 convertView.setTag(view);
		} else {
			// Get the ViewHolder back to get fast access
			view = (ViewHolder) convertView.getTag();
		}
		
		Provider provider = this.providers.elementAt(position);
		// The row's current name font is used as the base, so the bold or normal style set below
		// is built from that same family each time.
		Typeface typeFace = view.name.getTypeface();
		
		// Rows are recycled, so both branches set every field's visibility, the name's size and
		// style, and both button groups. Leaving one out would show a previous provider's state in
		// a reused row.
		if (provider.getBookable()) {
			// Update the item view with the information representing this provider
			
			String text = provider.getTagLine();
			// Expects the provider's strings to be non-null. An empty string hides its line
			// instead of leaving a blank gap.
			if (text.length() > 0) {
				view.tagLine.setVisibility(View.VISIBLE);
				view.tagLine.setText(text);
			} else {
				view.tagLine.setVisibility(View.GONE);
			}
			
			text = provider.getNote();
			if (text.length() > 0) {
				view.note.setVisibility(View.VISIBLE);
				view.note.setText(text);
			} else {
				view.note.setVisibility(View.GONE);
			}
			
			text = provider.getTimeToDispatchMessage();
			if (text.length() > 0) {
				view.timeToDispatchMessage.setVisibility(View.VISIBLE);
				view.timeToDispatchMessage.setText(text);
			} else {
				view.timeToDispatchMessage.setVisibility(View.GONE);
			}
			
			view.name.setSingleLine(true);
			view.name.setTextSize(18);
			view.name.setTypeface(Typeface.create(typeFace, Typeface.BOLD));
			 
			// show the "Book" button
			view.bookGroup.setVisibility(View.VISIBLE);
			view.callGroup.setVisibility(View.GONE);
			
			view.bookButton.setVisibility(View.VISIBLE);
			view.callButton.setVisibility(View.GONE);
			// The tag lets the shared listener tell which row's Book button was pressed; a tag of
			// 3 maps back to providers.elementAt(3) through getItem.
			view.bookButton.setTag(new Integer(position));
		} else {
			// Update the item view with the information representing this provider
			view.tagLine.setVisibility(View.GONE);
			view.note.setVisibility(View.GONE);
			view.timeToDispatchMessage.setVisibility(View.GONE);
			view.name.setSingleLine(true);
			view.name.setTextSize(14);
			view.name.setTypeface(Typeface.create(typeFace, Typeface.NORMAL));
			 
			// show the "Call" button
			view.callGroup.setVisibility(View.VISIBLE);
			view.bookGroup.setVisibility(View.GONE);
			
			view.callButton.setVisibility(View.VISIBLE);
			view.bookButton.setVisibility(View.GONE);
			// The Call button gets the same position tag, so the shared listener can find the
			// provider to call.
			view.callButton.setTag(new Integer(position));
		}
		
		// the name field is displayed regardless
		view.name.setText(provider.getName());
		
		return convertView;
	}
	
	/**
	 * Holds the child views looked up once at inflation, so a recycled row skips findViewById on
	 * every bind.
	 */
	static class ViewHolder {
		TextView name;
		TextView tagLine;
		TextView note;
		TextView timeToDispatchMessage;
		ViewGroup bookGroup;
		ViewGroup callGroup;
		Button bookButton;
		Button callButton;
	}
	
}
