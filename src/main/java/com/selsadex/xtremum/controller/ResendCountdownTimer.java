/*
 * Wraps CountDownTimer so that its owner is called back through OnCountdownFinishListener when the
 * time runs out. The five-argument constructor also makes the given TextView visible, rewrites it
 * on each tick with the label and the whole seconds left, and hides it at the end. The
 * three-argument form has no view and only reports the finish.
 */
package com.selsadex.xtremum.controller;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

// Counts down and shows the remaining seconds in an optional counter view
public final class ResendCountdownTimer extends CountDownTimer
{
	private TextView counterView;
	private OnCountdownFinishListener listener;
	private String label;
	public interface OnCountdownFinishListener
	{
		void onCountdownFinished();
	}
	
	public ResendCountdownTimer(final OnCountdownFinishListener listener, final long fiveMinsMillis, final long millsecond) 
	{
		super(fiveMinsMillis, millsecond);
		this.listener = listener;
	}

	public ResendCountdownTimer(final OnCountdownFinishListener listener, final long thirtySecondsMillis, final long oneSecondMillis, final TextView textCounter, final String s) 
	{
		super(thirtySecondsMillis, oneSecondMillis);
		counterView = textCounter;
		this.listener = listener;
		counterView.setVisibility(View.VISIBLE);
		label = s;
	}

	@Override
	public final void onFinish() 
	{
		if(counterView!=null)
		{
			counterView.setVisibility(View.GONE);
		}
		listener.onCountdownFinished();
	}

	@Override
	public final void onTick(final long millisUntilFinished) 
	{
		if(counterView!=null)
		{
			// Integer division truncates, so 12,700 ms left shows as "12 seconds" after the label.
			counterView.setText(label + " wait for " + millisUntilFinished / 1000 + " seconds");
		}
	}
}
