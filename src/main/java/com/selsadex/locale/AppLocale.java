/*
 * Holds one process-wide Locale in a public static field.
 */
package com.selsadex.locale;

import java.util.Locale;

public final class AppLocale
{
	public static Locale	defaultLocale;
}
