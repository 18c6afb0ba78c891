package io.card.payment;

import android.text.Editable;
import android.text.Spanned;

/**
 * Used to manage the UI for displaying a sequence of numbers of a known length.
 */
final class FixedLengthField implements CardNumberTextFilter {

	/**
	 * Text counts as valid only at exactly this length.
	 */
	public int maxLength;
	private String text;

	public FixedLengthField(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final boolean isValid() {
		return (text != null) && (text.length() == maxLength);
	}

	@Override
	public final void afterTextChanged(Editable s) {
		text = s.toString();
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final boolean hasFullLength() {
		return isValid();
	}

	@Override
	public final CharSequence filter(CharSequence sc, int sst, int ss, Spanned d, int dst, int dd) {
		CharSequence result = null;

		int s_end = ss;
		int d_start = dst, d_end = dd;

		// The new length is the old length, less the replaced span, plus the inserted text;
		// deletions (s_end 0) always pass.
		if ((s_end > 0) && (((d.length() - (d_end - d_start)) + s_end) > maxLength)) {
			result = "";
		}

		// null tells the framework to accept the input unchanged.
		return result;
	}

	@Override
	public final String getValue() {
		return text;
	}
}
