/*
 * Input filter and text watcher for an expiry date typed as MM/YY. filter rewrites each keystroke:
 * it pads a leading month digit with 0, inserts the slash, and rejects text that cannot form a
 * month. beforeTextChanged clears the parsed values, and afterTextChanged parses the whole text
 * again into a month and a four-digit year. isValid then compares that month and year with the
 * current date.
 */
package io.card.payment;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.Date;

/**
 * Used to manage the UI for displaying an expiry date.
 */
final class ExpiryDateField implements CardNumberTextFilter {

	public int month, year;
	private boolean valid;

	public ExpiryDateField() {
		getClass().getName();
	}

	public ExpiryDateField(int m, int y) {
		getClass().getName();
		month = m;
		year = y;
		valid = (month > 0) && (year > 0);
	}

	@Override
	public final boolean isValid() {
		// dates more than 15 years ahead are rejected
		boolean validDate = false;
		// Date.getYear counts from 1900 and getMonth counts from 0, which is why the offsets are
		// added. The current month is accepted.
		if ((month > 0) && (month <= 12)) {
			Date currentDate = new Date();
			if ((year <= (currentDate.getYear() + 1900 + 15))
					&& ((year > (currentDate.getYear() + 1900)) || ((year == (currentDate.getYear() + 1900)) && (month >= (currentDate
							.getMonth() + 1))))) {
				validDate = true;
			}
		}
		return validDate;
	}

	// "MM/YY"
	@Override
	public final void afterTextChanged(Editable s) {
		// Full length means at least five characters, as in MM/YY, whether or not parsing
		// succeeds.
		valid = s.length() >= 5;
		String text = s.toString();
		if (text != null) {
			Date date = CardNumberValidator.parseDate(text);
			if (date != null) {
				month = date.getMonth() + 1;
				year = date.getYear();
				// getYear gives years since 1900, so values below 1900 are shifted up; for
				// example, 30 becomes 1930.
				if (year < 1900)
					year += 1900;
			}
		}
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final String getValue() {
		// The year is cut to two digits, so month 7 and year 1930 give 07/30.
		return String.format("%02d/%02d", month, year % 100);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Cleared before every edit, so a failed parse leaves month and year at 0.
		month = 0;
		year = 0;
		valid = false;
	}

	@Override
	public final boolean hasFullLength() {
		return valid;
	}

	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		SpannableStringBuilder news = new SpannableStringBuilder(source);
		CharSequence s = news;

		// A first month digit from 2 to 9 can only start months 02 to 09, so a 0 is put in front
		// and end grows to cover it.
		if ((dstart == 0) && (news.length() > 0) && ('1' < news.charAt(0)) && (news.charAt(0) <= '9')) {
			news.insert(0, "0");
			end++;
		}

		// add the '/' if it's not present and the edit reaches position 2:
		int replacedLength = dend - dstart;
		// Example: typing 1 and then 2 into an empty field. The second keystroke has dstart 1 and
		// end 1, so both checks pass. foundSlashAt is 1, which equals end, so the slash is
		// appended and the field becomes 12/.
		if (((dstart - replacedLength) <= 2) && (((dstart + end) - replacedLength) >= 2)) {
			int foundSlashAt = 2 - dstart;
			if ((foundSlashAt == end)
					|| (((0 <= foundSlashAt) && (foundSlashAt < end) && (news.charAt(foundSlashAt) != '/')))) {
				news.insert(foundSlashAt, "/");
				end++;
			}
		}

		// Builds the text as it would read after the edit, so it can be checked as a whole.
		StringBuilder sb = new StringBuilder(new SpannableStringBuilder(dest).replace(dstart, dend, s, start, end)
				.toString());

		CharSequence result = s;
		// invalid month start (can only be 0[1-9] or 1[0-2])
		if (((sb.length() > 0) && ((sb.charAt(0) < '0') || ('1' < sb.charAt(0))))) {
			result = "";
		} else {
			if (sb.length() >= 2) {
				// second month digit cannot be >2 unless the first is a 0
				if ((sb.charAt(0) != '0') && (sb.charAt(1) > '2')) {
					// Returns early to refuse months 13 to 19 and the month 00.
					return "";
				} else if ((sb.charAt(0) == '0') && (sb.charAt(1) == '0')) {
					return "";
				}
			}
			// no more than 5 chars (MM/YY)
			if (sb.length() > 5) {
				result = "";
			}
		}
		return result;
	}

}
