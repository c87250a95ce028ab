package com.selsadex.xtremum;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Filters on a worker thread and publishes on the main looper, as Android's Filter does.
 * Robolectric's own shadow filters on the calling (main) thread, where the app's search
 * suggestions, which wait for a web-service reply that is delivered on the main thread, would
 * never return.
 */
@Implements(Filter.class)
public class BackgroundFilterShadow {

	@RealObject
	private Filter filter;

	@Implementation
	protected void filter(CharSequence constraint, Filter.FilterListener listener) throws Exception {
		Handler main = new Handler(Looper.getMainLooper());
		Class<?> resultsClass = Class.forName("android.widget.Filter$FilterResults");
		new Thread(() -> {
			Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
					ClassParameter.from(CharSequence.class, constraint));
			main.post(() -> {
				ReflectionHelpers.callInstanceMethod(filter, "publishResults",
						ClassParameter.from(CharSequence.class, constraint),
						ClassParameter.from(resultsClass, results));
				if (listener != null) {
					listener.onFilterComplete(results == null ? -1 : (Integer) ReflectionHelpers.getField(results, "count"));
				}
			});
		}, "filter").start();
	}
}
