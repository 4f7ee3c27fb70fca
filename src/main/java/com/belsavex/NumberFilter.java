/*
 * Rebuilds the text each edit would leave and keeps the edit only when that text is empty or
 * parses to an int within the bounds parsed once at construction.
 */
package com.belsavex;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the field is left empty or holds a whole number from min to max.
 */
public class NumberFilter implements InputFilter {

	private final int min;
	private final int max;

	public NumberFilter(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (result.length() == 0) {
			return null;
		}
		// Text past the int range, a lone minus sign or any non-digit fails to parse and falls
		// through to the rejection below.
		try {
			int value = Integer.parseInt(result);
			if (value >= min && value <= max) {
				return null;
			}
		} catch (NumberFormatException e) {
			// not a whole number
		}
		// Returning an empty replacement drops the typed characters, while returning null above
		// keeps the edit as typed.
		return "";
	}
}
