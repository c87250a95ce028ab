/*
 * EditText that takes its font from the typeface attribute of the TypefaceTextView styleable,
 * loading fonts/<value> from the app assets. Typeface objects are kept in a static LRU cache of 12
 * entries shared by all instances. In the layout editor, or when the attribute is empty, the
 * default font stays.
 */
package com.selsadex.xtremum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class TypefaceEditText extends EditText {
    
        /**
         * Keyed by the raw attribute value, so "Roboto.ttf" maps to fonts/Roboto.ttf and is read
         * from assets once while it stays cached.
         */
        private static LruCache<String, Typeface> fontCache = new LruCache<String, Typeface>(12);
        
        public TypefaceEditText(final Context context, final AttributeSet attrs) {
                super(context, attrs);

                final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                                R.styleable.TypefaceTextView, 0, 0);

                try {
                        final String fontPath = a.getString(R.styleable.TypefaceTextView_typeface);
                        if (!isInEditMode() && !TextUtils.isEmpty(fontPath)) {
                                Typeface typeface = fontCache.get(fontPath);
                                if (typeface == null) {
                                        typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", fontPath));
                                        fontCache.put(fontPath, typeface);
                                }
                                
                                this.setTypeface(typeface);
                                this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                        }
                } finally {
                        // A TypedArray must be recycled after use; being in finally, this runs
                        // even when loading the font throws.
                        a.recycle();
                }
        }
}
