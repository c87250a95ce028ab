/*
 * Part of the stand-in for the apps' web service (stubs/server): the date forms on the wire.
 */
package com.selsadex.stubserver;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Timestamps are whole seconds since 1970 in the store and "dd MMM, yyyy hh:mm:ss a" (English) on
 * the wire; parse() also takes the other forms the apps send.
 */
public final class Dates {
	public static final String WIRE = "dd MMM, yyyy hh:mm:ss a";

	private static final String[] FORMS = { WIRE, "dd MMM yyyy hh:mm:ss a", "dd MMMM, yyyy hh:mm:ss a",
			"yyyy-MM-dd HH:mm:ss", "yyyy MM dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "dd MMM, yyyy", "dd MMM yyyy",
			"yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy" };

	private Dates() {
	}

	/** Seconds as the wire form, e.g. "05 Mar, 2016 02:07:09 PM". */
	public static String format(long seconds) {
		return new SimpleDateFormat(WIRE, Locale.ENGLISH).format(new Date(seconds * 1000L));
	}

	/** Seconds as "yyyy-MM-dd HH:mm:ss", whose text order is time order (downloadData rows). */
	public static String sortable(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(seconds * 1000L));
	}

	/** Seconds of a date in any accepted form; -1 when blank or not a date. */
	public static long parse(String text) {
		if (text == null) {
			return -1;
		}
		String t = text.trim().replace(".", "").replace(" am", " AM").replace(" pm", " PM");
		if (t.length() == 0 || t.equals("null")) {
			return -1;
		}
		for (String form : FORMS) {
			SimpleDateFormat f = new SimpleDateFormat(form, Locale.ENGLISH);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(t, pos);
			if (d != null && pos.getIndex() == t.length()) {
				return d.getTime() / 1000L;
			}
		}
		return -1;
	}

	/** The wire form of a date given in any accepted form; the text itself when it is no date. */
	public static String normalise(String text) {
		long s = parse(text);
		return s < 0 ? (text == null ? "" : text.trim()) : format(s);
	}
}
