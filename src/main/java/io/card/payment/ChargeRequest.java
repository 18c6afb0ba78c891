/*
 * Describes a charge before it is sent: a list of chargeable items, a currency, a live flag, an
 * optional note and an optional manual-entry reason. The constructors copy the items into
 * ChargeableItem wrappers. The total is summed from those items, isValid checks it against the
 * cent limits, and toNameValuePairs turns the request into form fields. The class is Parcelable so
 * it can travel in intents, which means writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ChargeRequest implements Parcelable {

	public static final int MINIMUM_CHARGE_CENTS = 100;
	public static final int MAXIMUM_CHARGE_CENTS = 100000;

	private ArrayList items;
	private String note;
	private String currency;
	private boolean live;
	/**
	 * The upper limit that isValid checks. It defaults to MAXIMUM_CHARGE_CENTS, subclasses can
	 * change it, and it is carried in the parcel.
	 */
	protected int maxChargeCents = MAXIMUM_CHARGE_CENTS;
	/**
	 * Sent as manual_entry_reason, but only when it is not null.
	 */
	String manualEntryReason;

	public ChargeRequest(Chargeable charge, String currency, boolean live) {
		items = new ArrayList();
		items.add(new ChargeableItem(charge));
		this.currency = currency;
		this.live = live;
	}

	/**
	 * Every element must already be a ChargeableItem, or the cast throws ClassCastException. A
	 * null list throws NullPointerException.
	 */
	public ChargeRequest(List chargeables, String currency, boolean live) {
		items = new ArrayList();
		for (Iterator it = chargeables.iterator(); it.hasNext();) {
			items.add(new ChargeableItem((ChargeableItem) it.next()));
		}
		this.currency = currency;
		this.live = live;
	}

	public Chargeable getItem(int i) {
		return (Chargeable) items.get(i);
	}

	public List getItems() {
		// Returns a shallow copy: callers cannot change this request's list, but the item objects
		// are shared.
		return (List) items.clone();
	}

	public int getItemsSize() {
		return items.size();
	}

	public String getNote() {
		return note;
	}

	public boolean isLive() {
		return live;
	}

	/**
	 * For example, a single 50-cent item fails because 50 is below 100, and a total of 100001
	 * fails against the default maximum of 100000. Only USD is accepted, and a null currency
	 * throws.
	 */
	public boolean isValid() {
		return (items != null) && (items.size() > 0) && currency.contentEquals("USD") && (totalCents() >= MINIMUM_CHARGE_CENTS)
				&& (maxChargeCents >= totalCents());
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int totalCents() {
		int total = 0;
		if (items != null) {
			for (Iterator it = items.iterator(); it.hasNext();) {
				// The sum is an int, so a total past Integer.MAX_VALUE wraps around to a negative
				// number.
				total += ((ChargeableItem) it.next()).chargeCents();
			}
		}
		return total;
	}

	public String totalDollarString() {
		// The division is done in float, so 1999 cents formats as $19.99 in a US locale. The
		// currency symbol follows the device locale, not the currency field.
		return NumberFormat.getCurrencyInstance().format(totalCents() / 100F);
	}

	final List toNameValuePairs() {
		List pairs = new ArrayList();
		pairs.add(new BasicNameValuePair("amount", String.valueOf(totalCents())));
		pairs.add(new BasicNameValuePair("currency", currency));
		if (note != null) {
			pairs.add(new BasicNameValuePair("note", note));
		}
		// The live flag is sent as 1 or 0. A null note is left out rather than sent empty.
		pairs.add(new BasicNameValuePair("live", live ? "1" : "0"));
		if (manualEntryReason != null) {
			pairs.add(new BasicNameValuePair("manual_entry_reason", manualEntryReason));
		}
		return pairs;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		try {
			out.writeInt(live ? 1 : 0);
			out.writeString(currency);
			out.writeString(note);
			out.writeTypedList(items);
			out.writeInt(maxChargeCents);
			out.writeString(manualEntryReason);
		} catch (Exception e) {
			Log.e("ChargeRequest", "Exception while writing to parcel: ", e);
		}
	}

	public static final Parcelable.Creator CREATOR = new ChargeRequestCreator();

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them: live, currency, note, items,
	 * limit, reason.
	 */
	ChargeRequest(Parcel source) {
		live = source.readInt() == 1;
		currency = source.readString();
		note = source.readString();
		items = new ArrayList();
		source.readTypedList(items, ChargeableItem.CREATOR);
		maxChargeCents = source.readInt();
		manualEntryReason = source.readString();
	}

}
