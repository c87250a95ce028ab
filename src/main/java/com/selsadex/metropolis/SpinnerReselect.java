/*
 * Spinner that reports a selection even when the same position is chosen again. Both setSelection
 * overloads first clear the cached old position by reflection, then call the superclass. If the
 * field cannot be reached, the error is logged and the selection goes ahead without the reset.
 */
package com.selsadex.metropolis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.selsadex.Logger;

import java.lang.reflect.Field;

public class SpinnerReselect extends Spinner
{
	
	public SpinnerReselect(Context context)
	{
		super(context);
	}
	
	public SpinnerReselect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public SpinnerReselect(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setSelection(int position)
	{
		
		clearOldSelectedPosition();
		super.setSelection(position);
	}
	
	@Override
	public void setSelection(int position, boolean animate)
	{
		
		clearOldSelectedPosition();
		super.setSelection(position, animate);
	}
	
	// Resets the cached previous selection so selecting the same position is reported again.
	private void clearOldSelectedPosition()
	{
		try
		{
			// Climbs three levels from the runtime class: Spinner, AbsSpinner, then AdapterView,
			// which declares the field. A subclass of this class would shift that chain and end in
			// the catch.
			Field declaredField = getClass().getSuperclass().getSuperclass()
					.getSuperclass().getDeclaredField("mOldSelectedPosition");
			declaredField.setAccessible(true);
			declaredField.setInt(this, INVALID_POSITION);
		}
		catch (Exception e)
		{
			Logger.error("Exception Private", "ex");
		}
	}
}
