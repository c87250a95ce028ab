/*
 * Renders the contact page from the first account in the JSON argument. onCreateView binds the
 * header texts and two included rows, location and call. Both rows share the same inner view ids,
 * and their titles are hidden. onActivityCreated fills the address and phone texts. It attaches
 * click handling only when the account list is not empty. A tap on the location row opens a map
 * search for the full address, and a tap on the call row opens the dialer.
 */
package com.selsadex.metropolis.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsadex.metropolis.R;
import com.selsadex.model.Account2;

import java.lang.reflect.Type;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class AboutUsSecondFragment extends Fragment implements View.OnClickListener {
	
	
	private TextView titleView,subtitleView,locationTitleView,callTitleView,locationSubtitleView,callSubtitleView;
	private View locationView,callView;
	private ImageView locationIcon,callIcon;
	private ArrayList<Account2> accountList = new ArrayList<Account2>();
	/**
	 * Filled in onActivityCreated from the first account. When the list is empty, the listeners
	 * are never attached, so onClick never reads these values.
	 */
	private String locationQuery = "",phoneNumber="";
	private Context appContext;
	
	public static AboutUsSecondFragment newInstance(String json) {
		AboutUsSecondFragment fragment = new AboutUsSecondFragment();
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
		Type type = new TypeToken<ArrayList<Account2>>(){}.getType();
		accountList = gson.fromJson(servicesJson, type);
		
		if(accountList.size() > 0){
			titleView.setText("Corporate Office");
			subtitleView.setText(accountList.get(0).street);
			
			// With fields A, B, C, D, E and pincode 1, the query is "A, B, C, D, E, 1".
			locationQuery = accountList.get(0).street+", "+accountList.get(0).area+", "+accountList.get(0).city+", "+accountList.get(0).state+", "+accountList.get(0).country+", "+accountList.get(0).zipcode;
			// With area A, city C and zipcode 1, this shows "  A, C - 1".
			locationSubtitleView.setText("  "+accountList.get(0).area+", "+accountList.get(0).city+" - "+accountList.get(0).zipcode);
			
			// contactWork is the number used for the dial intent.
			phoneNumber = accountList.get(0).contactWork;
			callSubtitleView.setText("  "+phoneNumber);
			
			locationIcon.setImageResource(R.drawable.about_direction);
			callIcon.setImageResource(R.drawable.about_call);
			
			// The fragment itself handles both rows, telling them apart by view id in onClick.
			locationView.setOnClickListener(this);
			callView.setOnClickListener(this);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_about_us_second, container,
				false);
		titleView = (TextView)v.findViewById(R.id.txtAboutUsMainTitle);
		subtitleView = (TextView)v.findViewById(R.id.txtAboutUsSubTitle);
		
		locationView = v.findViewById(R.id.inLocation);
		callView = v.findViewById(R.id.inCall);
		
		// Both included rows use the same child ids, so each lookup is scoped to its row view. A
		// lookup on the root would find only the first match.
		locationTitleView = (TextView)locationView.findViewById(R.id.txtAboutUsMainTitle);
		callTitleView = (TextView)callView.findViewById(R.id.txtAboutUsMainTitle);
		
		locationSubtitleView = (TextView)locationView.findViewById(R.id.txtAboutUsSubTitle);
		callSubtitleView = (TextView)callView.findViewById(R.id.txtAboutUsSubTitle);
		
		locationIcon = (ImageView)locationView.findViewById(R.id.imgAboutUs);
		callIcon = (ImageView)callView.findViewById(R.id.imgAboutUs);
		
		// Only the subtitle and icon show in these rows.
		locationTitleView.setVisibility(View.GONE);
		callTitleView.setVisibility(View.GONE);
		
		locationSubtitleView.setVisibility(View.VISIBLE);
		callSubtitleView.setVisibility(View.VISIBLE);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.inLocation){
			// The geo:0,0?q= form asks a map app to search for the address text. z=8 sets the zoom
			// level. Uri.encode turns ", " into "%2C%20", so the address stays a single query
			// value.
			Uri geoUri = Uri.parse("geo:0,0?q="+Uri.encode(locationQuery)+"&z=8");
	        Intent intent = new Intent(Intent.ACTION_VIEW, geoUri);
	        getActivity().startActivity(intent);
		}
		else if(v.getId() == R.id.inCall){
			// ACTION_DIAL pre-fills the dialer without placing the call. A "+" is put in front, so
			// "123" becomes "tel:+123".
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
	        callIntent.setData(Uri.parse("tel:+"+phoneNumber));
	        getActivity().startActivity(callIntent);
		}
	}
}
