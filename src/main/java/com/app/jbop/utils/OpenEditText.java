/*
 * Caps an EditText's input length by replacing all its input filters with a single LengthFilter,
 * returning the same view.
 */
package com.app.jbop.utils;

import android.text.InputFilter;
import android.widget.EditText;

public class OpenEditText {

	public static EditText setMaxLength(EditText txt, int maxLength) {
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		txt.setFilters(FilterArray);
		return txt;
	}
}
