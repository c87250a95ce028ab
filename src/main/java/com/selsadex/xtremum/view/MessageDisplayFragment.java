/*
 * Fragment that shows a single text message, passed in through its arguments under the key
 * "message".
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsadex.xtremum.TypefaceTextView;

public class MessageDisplayFragment extends Fragment{

	private View rootView;
	private String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to be set before creation; a missing key leaves the text empty.
		message = getArguments().getString("message");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_message_display, null);
		TypefaceTextView typefaceTextView = (TypefaceTextView)rootView.findViewById(R.id.txtMessage);
		typefaceTextView.setText(message);
		return rootView;
	}

}
