/*
 * Compares two location items by parsing their recentSearch text with the app date-time format. A
 * blank field has the default date written into it for the duration of the parse and is set to an
 * empty string afterwards.
 */
package com.selsadex.metropolis.controller;

import com.selsadex.model.AppConstants;
import com.selsadex.model.LocationItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders LocationItems by recentSearch, earliest first. A blank or null date is compared as the
 * default date.
 */
public final class DateComparator implements Comparator<LocationItem>
{

	/**
	 * Put in place of a null or blank recentSearch so that such items sort as the earliest
	 * possible search. It is parsed with AppConstants.dateTimeFormat like any other value.
	 */
	String defaultDate = "1 Jan, 1970 00:00:00 am";

	private int compareDates(LocationItem c1, LocationItem c2) 
	{
		boolean isChanged = false;
		boolean isOtherChanged = false;
		if (c1.recentSearch == null || c1.recentSearch.trim().length() <= 0) 
		{
			c1.recentSearch = defaultDate;
			isChanged = true;
		}
		if (c2.recentSearch == null || c2.recentSearch.trim().length() <= 0) 
		{
			c2.recentSearch = defaultDate;
			isOtherChanged = true;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.dateTimeFormat);
		Date date1 = null;
		Date date2 = null;

		// If either string fails to parse, the exception is printed and at least one date stays
		// null. The items then compare as equal (0).
		try
		{
			date1 = sdf.parse(c1.recentSearch);
			date2 = sdf.parse(c2.recentSearch);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}

		// Equal timestamps also leave 0. For example, a blank field compared with a real date
		// later than the default date gives -1, which puts the blank item first.
		int comparison = 0;
		if (date1 != null && date2 != null)
		{	
			if (date1.after(date2)) 
			{
				comparison = 1;
			} 
			else if (date1.before(date2)) 
			{
				comparison = -1;
			}
		}

		// Restore the empty values replaced by the default date
		if (isChanged) 
		{
			c1.recentSearch = "";
		}
		if (isOtherChanged) 
		{
			c2.recentSearch = "";
		}

		return comparison;

	}

	@Override
	public final int compare(LocationItem location1, LocationItem location2)
	{
		return compareDates(location1, location2);
	}

}
