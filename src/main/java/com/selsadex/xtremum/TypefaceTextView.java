/*
 * TextView that sets its font from the typeface attribute, loading fonts/<value> from assets once
 * and reusing it through a 12-entry static LRU cache. This cache is separate from the one in
 * TypefaceEditText, so the same file may be loaded once for each class.
 */
package com.selsadex.xtremum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefaceTextView extends TextView {
    
        private static LruCache<String, Typeface> fontCache = new LruCache<String, Typeface>(12);
        
        public TypefaceTextView(final Context context, final AttributeSet attrs) {
                super(context, attrs);
                
                final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                                R.styleable.TypefaceTextView, 0, 0);

                try {
                        final String fontPath = a.getString(R.styleable.TypefaceTextView_typeface);
                        // Skipped in the layout editor and when the attribute is missing or empty,
                        // which leaves the theme's font in place.
                        if (!isInEditMode() && !TextUtils.isEmpty(fontPath)) {
                                Typeface typeface = fontCache.get(fontPath);
                                if (typeface == null) {
                                        typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", fontPath));
                                        fontCache.put(fontPath, typeface);
                                }
                                this.setTypeface(typeface);
                                // The subpixel flag is OR-ed into the existing paint flags, so the
                                // other flags stay set.
                                this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                        }
                } finally {
                        a.recycle();
                }
        }
}
