/*
 * Two int page-state constants; the protected constructor on a final class limits creation to this
 * package.
 */
package com.selsadex.metropolis;

public final class PageState
{
	public static final int FIRST = 1;
	public static final int SECOND = 2;
	private static final int[] VALUES = { FIRST, SECOND };
	
	protected PageState()
	{
	}
}
