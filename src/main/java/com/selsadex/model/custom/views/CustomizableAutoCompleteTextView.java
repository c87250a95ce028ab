package com.selsadex.model.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that takes its font from the typeface attribute, like CustomizableTextView
 * and from the same font cache.
 */
public class CustomizableAutoCompleteTextView extends AutoCompleteTextView {

	public CustomizableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomizableTextView.applyFontAttribute(this, context, attrs);
	}
}
