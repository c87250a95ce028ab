/*
 * Renders the first About-us page as a vertical stack of text rows. newInstance stores the JSON
 * list in the arguments. onCreateView inflates the container and keeps its LinearLayout.
 * onActivityCreated then deserializes the list and appends one inflated row per entry, in list
 * order. The framework calls onCreateView before onActivityCreated, so the container exists by the
 * time rows are added.
 */
package com.selsadex.metropolis.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsadex.metropolis.R;
import com.selsadex.model.CodeEntry;

import java.lang.reflect.Type;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class AboutUsFirstFragment extends Fragment{

	private LinearLayout aboutUsLayout;
	private ArrayList<CodeEntry> aboutUsItems = new ArrayList<CodeEntry>();
	private int[] iconResIds = {R.drawable.about_countries,R.drawable.about_experties,R.drawable.about_test,R.drawable.about_brilliant,R.drawable.about_state,R.drawable.about_varieties,R.drawable.about_accreditation};
	private Context appContext;
	
	public AboutUsFirstFragment() {
		
	}
	
	/**
	 * Keeping the JSON in arguments means a fragment the framework rebuilds can still read it
	 * through getArguments.
	 */
	public static AboutUsFirstFragment newInstance(String json) {
		AboutUsFirstFragment fragment = new AboutUsFirstFragment();
		Bundle args = new Bundle();
		args.putString("about_us", json);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		appContext = getActivity().getApplicationContext();

		String servicesJson = getArguments().getString("about_us");
		Gson gson = new Gson();
		// The TypeToken keeps the generic element type so Gson builds CodeEntry objects and not
		// plain maps.
		Type type = new TypeToken<ArrayList<CodeEntry>>(){}.getType();
		aboutUsItems = gson.fromJson(servicesJson, type);
		
		if(aboutUsItems.size() > 0){
			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater = LayoutInflater.from(getActivity());

			for (int i = 0; i < aboutUsItems.size(); i++) {
				CodeEntry item = aboutUsItems.get(i);
				
				// Inflated without a parent; addView below attaches it to the container.
				View v = inflater.inflate(R.layout.layout_include_about_us, null);
				TextView txt = (TextView) v.findViewById(R.id.txtAboutUsMainTitle);
				// For "Heading</h1>Text" this gives ["Heading", "Text"], rendered as
				// "<h><b>Heading</b> Text</h>". Trailing empty parts are dropped, so
				// "Heading</h1>" gives one part and takes the else branch.
				String[] parts = item.detail.split("</h1>");
				if(parts.length == 2){
					txt.setText(parts[0]);
					txt.setText(Html.fromHtml("<h><b>"+parts[0]+"</b> "+parts[1]+"</h>"));
				} else {
					txt.setText(Html.fromHtml(item.detail));
				}

				aboutUsLayout.addView(v);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_about_us_first, container, false);
		aboutUsLayout = (LinearLayout)v.findViewById(R.id.lnrAboutUsFirst);
		return v;
	}
}
