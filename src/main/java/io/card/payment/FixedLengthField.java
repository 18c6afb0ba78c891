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
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence result = null;

		// The new length is the old length, less the replaced span, plus the inserted text;
		// deletions (end 0) always pass.
		if ((end > 0) && (((dest.length() - (dend - dstart)) + end) > maxLength)) {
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
