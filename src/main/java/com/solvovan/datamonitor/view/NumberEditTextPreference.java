package com.solvovan.datamonitor.view;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

/**
 * An EditTextPreference that takes whole numbers only, so the stored value always parses as a
 * long. An empty entry is saved as "0".
 */
public class NumberEditTextPreference extends EditTextPreference {

	public NumberEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Digits only, whether typed or pasted.
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		getEditText().setFilters(new InputFilter[] { DigitsKeyListener.getInstance() });
	}

	@Override
	public void setText(String text) {
		super.setText(text == null || text.isEmpty() ? "0" : text);
	}
}
