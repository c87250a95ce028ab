package com.selsadex.model.custom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.R;

import java.util.HashMap;

/**
 * TextView whose font is a file under assets/fonts, named by the typeface attribute in XML or
 * given later to loadFont. Each font file is read once and shared by every customizable view.
 */
public class CustomizableTextView extends TextView {

	private static final String TAG = CustomizableTextView.class.getName();

	/**
	 * Fonts already read from assets, by file name.
	 */
	private static final HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

	public CustomizableTextView(Context context) {
		super(context);
	}

	public CustomizableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttribute(this, context, attrs);
	}

	/**
	 * Shows the text in the font file assets/fonts/fontName. A font that cannot be read leaves the
	 * current typeface.
	 */
	public void loadFont(Context context, String fontName) {
		Typeface typeface = getFont(context, fontName);
		if (typeface != null) {
			setTypeface(typeface);
			setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
	}

	/**
	 * Returns the font assets/fonts/fontName from the cache, reading it on first use; null when
	 * the file cannot be read.
	 */
	static Typeface getFont(Context context, String fontName) {
		synchronized (fontCache) {
			Typeface typeface = fontCache.get(fontName);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
					fontCache.put(fontName, typeface);
				} catch (RuntimeException e) {
					Logger.error(TAG, "Font not found in assets: " + fontName);
				}
			}
			return typeface;
		}
	}

	/**
	 * Sets the font named by the view's typeface attribute, if it has one.
	 */
	static void applyFontAttribute(TextView view, Context context, AttributeSet attrs) {
		if (attrs == null || view.isInEditMode()) {
			return;
		}
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomizableTextView);
		try {
			String fontName = a.getString(R.styleable.CustomizableTextView_typeface);
			if (!TextUtils.isEmpty(fontName)) {
				Typeface typeface = getFont(context, fontName);
				if (typeface != null) {
					view.setTypeface(typeface);
					view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				}
			}
		} finally {
			a.recycle();
		}
	}
}
