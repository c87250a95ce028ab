/*
 * Shows a list of health packages handed in through the fragment arguments, narrows it by a filter
 * label, and lets the user open a package's details or book it. newInstance packs the list, the
 * filter, the location id and the city name into the arguments. onCreateView reads them back,
 * picks the matching subset through filterByAge, and gives that subset to PackageAdapter, or shows
 * the no-data text when nothing matches. Each row's listeners pass locationId and cityName on to
 * the next screen. The Book button routes the user according to login and profile state, and all
 * rows share the fromScreen field.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.NetworkChecker;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.LoginActivity;
import com.selsadex.metropolis.controller.RequestHealthPackagesActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.PatientRecord;
import com.selsadex.xtremum.view.ThanksActivity;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PackagesFragment  extends Fragment
{
	/**
	 * Sent as "from" with each booking. Once a user who is not logged in taps Book, this becomes
	 * "Login", and every later tap from any row carries that value, because the row's bundle is
	 * built before the change.
	 */
	private String fromScreen = "Registration";
	private Activity activity;
	private Context context;
	private ListView listView;
	private ArrayList<PatientRecord> packages = new ArrayList<PatientRecord>();
	/**
	 * After onCreateView this is either the same list object as packages (filter "All") or a new
	 * list built by filterByAge.
	 */
	private ArrayList<PatientRecord> filteredPackages = new ArrayList<PatientRecord>();
	private String filterType;
	private TextView noDataText;
	private String cityName, locationId;
	
	/**
	 * The keys written here must match the ones onCreateView reads back. The list goes in as a
	 * Serializable, so PatientRecord must be serializable.
	 */
	public static PackagesFragment newInstance(ArrayList<PatientRecord> packages, String filterType, String locationId, String cityName) 
	{     
		PackagesFragment fragment = new PackagesFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("packages_list", packages);
		args.putString("filter_type", filterType);
		args.putString("locationId", locationId);
		args.putString("cityName", cityName);
        fragment.setArguments(args);
		return fragment;
	}
	
	private static final class ViewHolder 
	{
		TextView nameText;
		TextView descriptionText;
		TextView priceText;
		Button bookButton;
	}
	
	/**
	 * Rows are bound from the list passed in, which is also the list the ArrayAdapter superclass
	 * uses for getItem, so getCount and getItem stay in step.
	 */
	private final class PackageAdapter extends ArrayAdapter<PatientRecord> 
	{
		private Context context;
		private ArrayList<PatientRecord> items;
		private LayoutInflater inflater;
		private NumberFormat priceFormat;
		
		public PackageAdapter(Context context, ArrayList<PatientRecord> items) 
		{
			super(context, 0, items);
	        this.context = context;
	        this.items = items;
	        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        priceFormat = AppUtils.getPriceFormat();
		}

		@Override
		public final int getCount() {
			return items.size();
		}
		
		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_list_item_packages, parent, false);

				// Creates a ViewHolder and store references to the children views.
				holder = new ViewHolder();
				holder.nameText = (TextView)convertView.findViewById(R.id.txtHealthPackagesName);
				holder.priceText = (TextView)convertView.findViewById(R.id.txtHealthPackageCharges);
				holder.descriptionText = (TextView)convertView.findViewById(R.id.txtHealthPackagesDiscription);
				holder.bookButton = (Button)convertView.findViewById(R.id.btnBook);

				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			final PatientRecord item = getItem(position);

			// Splits the title into a name and a description. For example, "Basic Checkup - Blood
			// tests for adults" gives the name "Basic Checkup" and the description "Blood
			// tests\nadults". Only the first two pieces of each split are used, and "for" matches
			// anywhere inside a word. Without a "-", the description view is left untouched and
			// keeps its earlier text.
			String[] strSplitter = item.title.split("-");
			if(strSplitter.length>0) {
				holder.nameText.setText(strSplitter[0].trim());
				if(strSplitter.length>1) 
				{
					String[] descSplitter = strSplitter[1].split("for");
					if(descSplitter.length>0) 
					{
						String description = descSplitter[0].trim();
						if(descSplitter.length > 1) {
							description = description + "\n" + descSplitter[1].trim();
						}
						
						holder.descriptionText.setText(description.trim());
					}
				}
			}
			// A null rating leaves the price view untouched, so the view keeps whatever text the
			// recycled row last showed.
			if(item.rating != null)
				holder.priceText.setText(priceFormat.format(item.rating));

			// Listeners are set again on every bind, so a recycled row always acts on the item at
			// its current position.
			holder.bookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("from", fromScreen);
					bundle.putString("action", "LAB_VISIT");
					bundle.putBoolean("isDirect", false);
					bundle.putInt("testPackageId", item.recordId);
					bundle.putString("testPackageName", item.title);
					bundle.putString("testPackageCode", item.subtitle);
					bundle.putString("locationId", locationId);
					bundle.putString("cityName", cityName);
					bundle.putInt("cityId", item.order);

					if(item.rating != null)
						bundle.putFloat("charges", item.rating);
					bundle.putSerializable("selectedHealthPackage", item);
					Intent intent;

					// Three routes: logged in with a profile goes to RequestHealthPackagesActivity
					// with the booking bundle; logged in without a profile goes to ThanksActivity
					// to prompt profile creation; not logged in goes to LoginActivity with the
					// same booking bundle.
					if(new NetworkChecker(PackagesFragment.this.context).isLoggedIn()) 
					{
						if(new NetworkChecker(PackagesFragment.this.context).isProfileCreated()) 
						{
							intent = new Intent(activity, RequestHealthPackagesActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						} 
						else {
							AppConstants.counter = AppConstants.modeThirteenth;
							intent = new Intent(PackagesFragment.this.context, ThanksActivity.class);
							bundle.putString("successLabel", getString(R.string.create_profile_dialog_label));
							bundle.putString("successMessage", getString(R.string.create_profile_dialog_message));
							bundle.putString("action", "CreateProfile");
							intent.putExtras(bundle);
							
							startActivity(intent);
							// Returning here skips the shared startActivity and transition below.
							// In this route the bundle's action has been replaced by
							// "CreateProfile".
							return;
						}
					} 
					else {
						intent = new Intent(activity, LoginActivity.class);
						AppConstants.counter = AppConstants.modeThirteenth;
						fromScreen = "Login";
					}
					intent.putExtras(bundle);
					startActivity(intent);

					// Login state is read again after the launch and picks the transition:
					// bottom_in for the login screen, slide_in_right otherwise.
					if(!new NetworkChecker(PackagesFragment.this.context).isLoggedIn()) {
						getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
					} else {
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
					}
				}
			});
			// Tapping the row itself, rather than Book, opens the package details with the full
			// record.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), PackageDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("locationId", locationId);
					bundle.putString("cityName", cityName);
					bundle.putSerializable("package_details", item);
					intent.putExtras(bundle);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
				}
			});
			return convertView;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final View v = inflater.inflate(R.layout.fragment_packages, null); 
		
		activity = getActivity();
		// The application context is used for NetworkChecker and the ThanksActivity intent. The
		// activity reference is used for the other launches.
		context = getActivity().getApplicationContext();
		listView = (ListView)v.findViewById(R.id.list);
		noDataText = (TextView)v.findViewById(R.id.txtNoDataFound);
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			packages = (ArrayList<PatientRecord>)bundle.getSerializable("packages_list");
			filterType = bundle.getString("filter_type");
			locationId = bundle.getString("locationId");
			cityName = bundle.getString("cityName");
		}
		// Only these four labels are handled. An unknown label leaves filteredPackages as the
		// empty list created with the field, so the no-data text is shown.
		if(filterType.equals("All")) 
		{
			filteredPackages = packages;
		} 
		else if(filterType.equals("General")) {
			filteredPackages = filterByAge(packages, 0, 0);
		}
		else if(filterType.equals("0-45 years")) {
			filteredPackages = filterByAge(packages, 0, 45);
		}
		else if(filterType.equals("45+ years")) {
			filteredPackages = filterByAge(packages, 45, 0);
		}

		// When there are no packages the list is made INVISIBLE, not GONE, so it still takes its
		// layout space behind the no-data text.
		if(filteredPackages.size()>0) {
			listView.setVisibility(View.VISIBLE);
			noDataText.setVisibility(View.GONE);
			PackageAdapter adapter = new PackageAdapter(getActivity(),filteredPackages);
		listView.setAdapter(adapter);
		} else {
			listView.setVisibility(View.INVISIBLE);
			noDataText.setVisibility(View.VISIBLE);
		}
		return v;
	}	


	/**
	 * Keeps only records whose count equals GTE and whose size equals LTE exactly. It does not
	 * test a range. For example, "0-45 years" calls (0, 45) and keeps just records with count 0
	 * and size 45, while "General" keeps those with both fields 0.
	 */
	private static ArrayList<PatientRecord> filterByAge(ArrayList<PatientRecord> packages, int GTE, int LTE) 
	{
		ArrayList<PatientRecord> filteredList = new ArrayList<PatientRecord>();
		for (PatientRecord patientRecord : packages) 
		{
			if(patientRecord.count == GTE && patientRecord.size == LTE) {
				filteredList.add(patientRecord);
			}
		}
		return filteredList;
	}
}
