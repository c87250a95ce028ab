/*
 * Shows one search result held in searchItem: a header with name, detail text, image and flag
 * icon, a tabbed pager, and call, message, favorite and add-appointment buttons. onCreate takes
 * the item from the application context's documentHolder and clears it there, falling back to
 * ObjectStore. onSaveInstanceState writes the item back to ObjectStore and onRestoreInstanceState
 * reads it again. onClick dispatches on the button id. Call and message build contact lists from
 * the item's Reminder entries, while favorite and add-appointment start a login activity, looked
 * up by class name, whenever token (refreshed in onResume) is null.
 */
package com.selsadex.xtremum;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.NetworkChecker;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ObjectStore;
import com.selsadex.controller.ProfileDialogHelper;
import com.selsadex.controller.XtrCustomViewDialogFragment;
import com.selsadex.controller.XtrDialogFragment;
import com.selsadex.controller.server.ServerCallback;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.CareTeamMember;
import com.selsadex.model.Reminder;
import com.selsadex.model.entity.Doctor;
import com.selsadex.model.entity.Element2;
import com.selsadex.model.entity.Flagged;
import com.selsadex.model.entity.Labeled;
import com.selsadex.model.entity.Starred;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.RoundedImageView;
import com.selsadex.model.custom.views.XtrSlidingTabStrip;
import com.selsadex.xtremum.view.LocationDetailsFragment;

import java.util.ArrayList;

public class MasterSearchDetailsActivity extends FragmentActivity implements View.OnClickListener
{
	private Context context;
	private LayoutInflater inflater;
	private TabPagerAdapter pagerAdapter;
	private ViewPager pager;
	private XtrSlidingTabStrip tabStrip;
	/**
	 * The item on screen. onCreate fills every view from it, and onRestoreInstanceState replaces
	 * it from ObjectStore after those views are already filled.
	 */
	public Element2 searchItem;
	private TextView nameText;
	private TextView detailText;
	private RoundedImageView itemImage;
	private ImageView doctorFlag;
	private ImageButton cancelButton;
	private ImageButton callButton;
	private ImageButton chatButton;
	private ImageButton messageButton;
	private ImageButton favoriteButton;
	private ImageButton addApptButton;
	private ProgressBar progressBar;
	/**
	 * Filled only in onWindowFocusChanged, where it is logged. The call point holds
	 * parent-relative left/top values, while messageButtonPoint holds screen coordinates.
	 */
	private Point callButtonPoint;
	private Point messageButtonPoint;
	Typeface fontLight;
	Typeface fontRegular;
	Typeface fontSemibold;
	/**
	 * Defaults to empty so the equals check in onCreate works when the intent carries no "from"
	 * extra.
	 */
	private String fromScreen = "";
	AppPreferences prefs;
	/**
	 * Reloaded from prefs on every onResume. The favorite and add-appointment handlers take their
	 * login path whenever it is null.
	 */
	String token;

	/**
	 * Supplies pages and custom tab views to the XtrSlidingTabStrip. Titles and both icon sets are
	 * parallel arrays read by the same page position.
	 */
	public final class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements XtrSlidingTabStrip.TabViewProvider
	{		
		private final String[] tabTitles = new String[] {"CLINICS", "FEEDBACK", "AWARDS", "AFFILIATIONS"};
		private final Integer[] clinicIcons = new Integer[] 
		{
			R.drawable.clinic, 
			R.drawable.ic_menu_feedback, 
			R.drawable.awards, 
			R.drawable.affiliation
		};
		private final Integer[] selectedIcons = new Integer[] 
		{ 
			R.drawable.clinic_green, 
			R.drawable.feedback_green,
			R.drawable.awards_green, 
			R.drawable.affiliation_green
		};
		
		/**
		 * Built once in the constructor. getCount returns its length, which bounds the positions
		 * the pager requests.
		 */
		private final Fragment[] fragments;

		public TabPagerAdapter(final FragmentManager fragmentManager)
		{
			super(fragmentManager);

			fragments = new Fragment[] 
			{ 
				LocationDetailsFragment.newInstance()
			};
		}

		@Override
		public Fragment getItem(final int position)
		{
			// Returns the same instance for a position each time. FragmentPagerAdapter calls this
			// only when that page's fragment is not already in the manager.
			Fragment fragment = fragments[position];
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(final int position)
		{
			return tabTitles[position];
		}

		@Override
		public int getCount()
		{
			return fragments.length;
		}

		@Override
		public float getPageWidth(final int position)
		{
			return super.getPageWidth(position);
		}

		@Override
		public View getTabView(final int position)
		{
			View tabView = inflater.inflate(R.layout.tab_search_details, null);

			ImageView tabIcon = (ImageView) tabView.findViewById(R.id.imgTabIcon);
			// StateListDrawable uses the first added state set that matches. Pressed and selected
			// therefore show the green icon, and the empty set must come last because it matches
			// every state.
			StateListDrawable tabStateDrawable = new StateListDrawable();
			tabStateDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(selectedIcons[position]));
			tabStateDrawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(selectedIcons[position]));
			tabStateDrawable.addState(new int[] {}, getResources().getDrawable(clinicIcons[position]));
			tabIcon.setImageDrawable(tabStateDrawable);

			CustomizableTextView titleLabel = (CustomizableTextView) tabView.findViewById(R.id.txtTabTitle);
			titleLabel.setText(tabTitles[position]);
			return tabView;
		}
	}

	/**
	 * Casts searchItem to Doctor, so callers must only use it for doctors. It changes and returns
	 * the same intent: setFlags replaces any earlier flags with CLEAR_TOP plus NEW_TASK, and the
	 * doctor fields are added as extras. doctorId is the timestamp written as a decimal string,
	 * and the specialization id uses the key specializationID.
	 */
	private Intent addDoctorExtras(Intent intent)
	{
		Doctor doctor = (Doctor) searchItem;
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from", "MasterSearchDetails");
		intent.putExtra("doctorId", String.valueOf(doctor.timestamp.longValue()));
		intent.putExtra("userId", doctor.userId);
		intent.putExtra("specializationID", doctor.specializationId);
		intent.putExtra("specialization", doctor.specialization);
		intent.putExtra("fName", doctor.title);
		intent.putExtra("isFromSelsadex", doctor.isFromSelsadex);
		intent.putExtra("doctorPersonId", doctor.personId);
		intent.putExtra("cellphone", doctor.cellphone);
		intent.putExtra("email", doctor.getName());
		return intent;
	}

	/**
	 * Collects the type of each Reminder whose value equals the X_400 literal. Example: entries
	 * (X_400, a) and (other, b) give [a]. Any exception while iterating, such as a null list or a
	 * null value, clears the list, so a null value in a second entry returns an empty list even
	 * though a was already collected.
	 */
	private ArrayList<String> getEmailAddresses()
	{
		ArrayList<String> addressList = new ArrayList<String>();
		if (searchItem instanceof Doctor)
		{
			try
			{
				for (Reminder e : ((Doctor) searchItem).getItems())
				{
					if (e.value.equals("X_400"))
					{
						addressList.add(e.type);
					}
				}
			}
			catch (NullPointerException npe)
			{
				addressList.clear();
			}
			catch (Exception e)
			{
				addressList.clear();
			}
		}
		else
		{
			try
			{
				for (Reminder e : searchItem.getItems())
				{
					if (e.value.equals("X_400"))
					{
						addressList.add(e.type);
					}
				}
			}
			catch (NullPointerException npe)
			{
				addressList.clear();
			}
			catch (Exception e)
			{
				addressList.clear();
			}
		}
		return addressList;

	}

	/**
	 * Collects the type of each Reminder whose notes equal PRN. For a Doctor it also skips null or
	 * empty types; for other items it does not. As with email addresses, any exception discards
	 * the partial list and returns it empty.
	 */
	private ArrayList<String> getPhoneNumbers()
	{
		ArrayList<String> phoneList = new ArrayList<String>();
		if (searchItem instanceof Doctor)
		{
			try
			{
				for (Reminder e : ((Doctor) searchItem).getItems())
				{
					if (e.notes.equals("PRN") && e.type != null && !e.type.equals(""))
					{
						phoneList.add(e.type);
					}
				}
			}
			catch (NullPointerException npe)
			{
				phoneList.clear();
			}
			catch (Exception e)
			{
				phoneList.clear();
			}
		}
		else
		{
			try
			{
				for (Reminder e : searchItem.getItems())
				{
					if (e.notes.equals("PRN"))
					{
						phoneList.add(e.type);
					}
				}
			}
			catch (NullPointerException npe)
			{
				phoneList.clear();
			}
			catch (Exception e)
			{
				phoneList.clear();
			}
		}
		return phoneList;
	}

	/**
	 * Each branch is chosen by the clicked view's id. The favorite button only reaches here when
	 * it was given this listener, which onCreate skips when the screen was opened from CareTeam.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.imgCancel)
		{
			closeWithAnimation();
		}
		else if (v.getId() == R.id.imgCall)
		{
			ArrayList<String> phoneList = getPhoneNumbers();
			// An empty list shows a toast, a single number asks for confirmation first, and two or
			// more open a picker holding the whole list.
			if (phoneList.size() > 0)
			{
				if (phoneList.size() == 1)
				{
					// Final so the anonymous positive listener can capture it.
					final String s = phoneList.get(0);

					XtrDialogFragment sendCallConfirmDialog = new XtrDialogFragment();
					sendCallConfirmDialog.title = "Make a call to number";
					sendCallConfirmDialog.message = s;
					sendCallConfirmDialog.positiveText = "Call";
					sendCallConfirmDialog.icon = R.drawable.app_icon;
					sendCallConfirmDialog.positiveListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// ACTION_DIAL only opens the dialer with the number filled in. It does
							// not place the call.
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + s));
							startActivity(intent);
						}
					};

					sendCallConfirmDialog.negativeText = "Cancel";
					sendCallConfirmDialog.negativeListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					};
					sendCallConfirmDialog.show(getSupportFragmentManager(), "callConfirm");
				}
				else
				{
					XtrCustomViewDialogFragment sendCallDialog = XtrCustomViewDialogFragment.newInstance("sendCall", phoneList);
					sendCallDialog.show(getSupportFragmentManager(), "numberPickDialog");
				}
			}
			else
			{
				Toast.makeText(context, "No contact number is available", Toast.LENGTH_LONG).show();
			}
		}
		else if (v.getId() == R.id.imgChat)
		{
			// Chat has no action here.
		}
		else if (v.getId() == R.id.imgMessage)
		{
			ArrayList<String> emailAddressList = getEmailAddresses();
			if (emailAddressList.size() > 0)
			{
				if (emailAddressList.size() == 1)
				{
					// A single address is sent straight away, with empty strings for the other two
					// arguments. Two or more open a picker under the same numberPickDialog tag the
					// call picker uses.
					AppUtils.sendEmail(this, "", "", emailAddressList.get(0));
				}
				else
				{
					XtrCustomViewDialogFragment sendMailDialog = XtrCustomViewDialogFragment.newInstance("sendMail", emailAddressList);
					sendMailDialog.show(getSupportFragmentManager(), "numberPickDialog");
				}
			}
			else
			{
				Toast.makeText(context, "No email address is available", Toast.LENGTH_LONG).show();
			}
		}
		else if (v.getId() == R.id.imgFavorite)
		{
			// With no token, the shared static AppConstants.counter is set to modeTwelfth and the
			// login activity is started. If the class is not found, only a stack trace is printed
			// and nothing appears on screen.
			if (token == null)
			{
				AppConstants.counter = AppConstants.modeTwelfth;
				try
				{
					Class<?> loginActivity = Class.forName(context.getPackageName() + ".controller.LoginActivity");
					Intent loginIntent = new Intent(getApplicationContext(), loginActivity);
					startActivity(loginIntent);
				}
				catch (ClassNotFoundException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				String userId = prefs.getString("USERID");
				// The bar is shown before the request, and every callback below hides it again.
				// onItemLoaded and onFinished both fill the heart but show different toasts.
				// onStatusChanged shows a toast only for NO_NETWORK.
				progressBar.setVisibility(View.VISIBLE);
				ItemLoader.addToCareTeam(context, searchItem, userId, new ServerCallback()
				{
					@Override
					public void onItemLoaded(Element2 modelItem)
					{
						progressBar.setVisibility(View.GONE);
						Toast.makeText(context, "Doctor added to care team successfully", Toast.LENGTH_LONG).show();
						favoriteButton.setImageResource(R.drawable.heart_fill);
					}

					@Override
					public void onStatusChanged(AppUtils.ConfigType status)
					{
						progressBar.setVisibility(View.GONE);
						if (status == AppUtils.ConfigType.NO_NETWORK)
						{
							Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onStarted()
					{
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onItemsLoaded(ArrayList<Element2> modelItems)
					{
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onFinished()
					{
						progressBar.setVisibility(View.GONE);
						Toast.makeText(context, "Doctor is already added to the care team", Toast.LENGTH_LONG).show();
						favoriteButton.setImageResource(R.drawable.heart_fill);
					}
				});
			}
		}
		else if (v.getId() == R.id.imgAddAppt)
		{
			// Only doctors reach this cast, because onCreate hides the add-appointment button for
			// every other item.
			Doctor doc = (Doctor) searchItem;
			CareTeamMember tempCareTeamMember = new CareTeamMember();
			tempCareTeamMember.firstName = doc.title;
			tempCareTeamMember.lastName = "";
			if (doc.isFromSelsadex)
			{
				tempCareTeamMember.doctorId = doc.timestamp;
				// userId is parsed only for isFromSelsadex doctors. personId and specializationId
				// are always parsed and must be numeric strings; only ClassNotFoundException is
				// caught below.
				tempCareTeamMember.userId = Long.parseLong(doc.userId);
			}
			tempCareTeamMember.personId = Long.parseLong(doc.personId);
			tempCareTeamMember.doctorSpecializationId = Long.parseLong(doc.specializationId);
			tempCareTeamMember.specialization = doc.specialization;
			tempCareTeamMember.isFromSelsadex = doc.isFromSelsadex;
			tempCareTeamMember.hasPhoto = doc.locked;
			((CoreSystemContext) context).careTeamHolder = tempCareTeamMember;
			// careTeamHolder was set just above whatever the token, so it holds the member on both
			// the login path and the appointment path.
			if (token == null)
			{
				AppConstants.counter = AppConstants.modeNinth;

				try
				{
					Class<?> loginActivity = Class.forName(getApplicationContext().getPackageName() + ".controller.LoginActivity");
					Intent loginIntent = new Intent(getApplicationContext(), loginActivity);

					loginIntent.putExtra("action", AppConstants.addAction);
					// addDoctorExtras changes loginIntent itself and returns it. Its setFlags
					// replaces earlier flags, and putExtras then merges the intent's extras back
					// into itself, keeping the action extra put above.
					loginIntent.putExtras(addDoctorExtras(loginIntent));
					startActivity(loginIntent);
				}
				catch (ClassNotFoundException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				try
				{
					NetworkChecker cd = new NetworkChecker(context);
					// Offline, the doctor extras are stored in this activity's own intent through
					// setIntent, counter becomes modeNinth, and a profile dialog is shown instead
					// of opening a new screen.
					if (!cd.isConnected())
					{
						setIntent(addDoctorExtras(new Intent()));
						AppConstants.counter = AppConstants.modeNinth;
						new ProfileDialogHelper(this).show(this.getSupportFragmentManager());
					}
					else
					{
						// The result is discarded. A missing class throws here and jumps to the
						// outer catch before any intent is built.
						Class.forName(getApplicationContext().getPackageName() + ".controller.AddAppointmentActivity");
						// modeInsert is always modeNinth, so the block guarded below always runs.
						int modeInsert = AppConstants.modeNinth;
						Intent dashboardIntent = null;
						try
						{
							Class<?> dActivity = Class.forName(getApplicationContext().getPackageName() + ".controller.AddAppointmentActivity");
							dashboardIntent = new Intent(getApplicationContext(), dActivity);
						}
						catch (ClassNotFoundException e)
						{
							e.printStackTrace();
						}

						dashboardIntent.putExtra("action", AppConstants.addAction);
						dashboardIntent.putExtra("fromScreen", "BookAppointment");

						if (modeInsert == AppConstants.modeNinth)
						{
							dashboardIntent.putExtra("action", AppConstants.addAction);
							Doctor doctor = (Doctor) searchItem;
							// These extras repeat addDoctorExtras, except that the specialization
							// id is written under the key specializationId.
							dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							dashboardIntent.putExtra("from", "MasterSearchDetails");
							dashboardIntent.putExtra("doctorId", String.valueOf(doctor.timestamp.longValue()));
							dashboardIntent.putExtra("userId", doctor.userId);
							dashboardIntent.putExtra("specializationId", doctor.specializationId);
							dashboardIntent.putExtra("specialization", doctor.specialization);
							dashboardIntent.putExtra("fName", doctor.title);
							dashboardIntent.putExtra("isFromSelsadex", doctor.isFromSelsadex);
							dashboardIntent.putExtra("doctorPersonId", doctor.personId);
							dashboardIntent.putExtra("cellphone", doctor.cellphone);
							dashboardIntent.putExtra("email", doctor.getName());
							startActivity(dashboardIntent);
						}
					}
				}
				catch (ClassNotFoundException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * overridePendingTransition must follow finish() for the exit animation to apply. Back and the
	 * cancel button both come through here, so either one slides the screen out to the right.
	 */
	private void closeWithAnimation()
	{
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed()
	{
		closeWithAnimation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppUtils.init();
		// Called right after super.onCreate so the enter slide is used when the screen opens.
		overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
		setContentView(R.layout.activity_search_detail);

		// Later code casts this to CoreSystemContext, so the application object must be that type.
		context = getApplicationContext();
		inflater = getLayoutInflater();
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

		fontLight = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
		fontRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
		fontSemibold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");

		// The handoff through documentHolder is used once, because it is cleared on the next line.
		// A recreated activity finds it null and reads the copy that onSaveInstanceState stored in
		// ObjectStore.
		searchItem = ((CoreSystemContext) context).documentHolder;
		((CoreSystemContext) context).documentHolder = null;
		if (searchItem == null)
		{
			searchItem = (Element2) ObjectStore.read(context, "searchItem");
		}
		// onResume runs after onCreate, so prefs is set before token is read from it.
		prefs = AppPreferences.getInstance(context);
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b != null)
		{
			if (b.containsKey("from"))
			{
				fromScreen = b.getString("from");
			}
		}
		tabStrip = (XtrSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		nameText = (TextView) findViewById(R.id.txtName);
		detailText = (TextView) findViewById(R.id.txtDetail1);
		itemImage = (RoundedImageView) findViewById(R.id.imgItemImage);
		doctorFlag = (ImageView) findViewById(R.id.imgPDoctorFlag);
		cancelButton = (ImageButton) findViewById(R.id.imgCancel);
		callButton = (ImageButton) findViewById(R.id.imgCall);
		chatButton = (ImageButton) findViewById(R.id.imgChat);
		messageButton = (ImageButton) findViewById(R.id.imgMessage);
		favoriteButton = (ImageButton) findViewById(R.id.imgFavorite);
		addApptButton = (ImageButton) findViewById(R.id.imgAddAppt);
		progressBar = (ProgressBar) findViewById(R.id.pbLoadingSmall);
		// From CareTeam the heart starts filled and gets no click listener, so tapping it does
		// nothing.
		if (fromScreen.equals("CareTeam"))
		{
			favoriteButton.setImageResource(R.drawable.heart_fill);
		}
		else
		{
			favoriteButton.setOnClickListener(this);
		}

		nameText.setTypeface(fontSemibold);
		detailText.setTypeface(fontRegular);

		CustomizableTextView recentSearchHeader = (CustomizableTextView) findViewById(R.id.txtRecentSearches);
		recentSearchHeader.setTypeface(fontSemibold);

		callButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		addApptButton.setOnClickListener(this);

		pager.setClipToPadding(false);
		pager.setAdapter(pagerAdapter);
		// Converts 4 dp to pixels for the current density. For example, a density of 2.0 gives 8
		// px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		// Runs after setAdapter so the strip can read the adapter's page count and tab views.
		tabStrip.setViewPager(pager);

		cancelButton.setOnClickListener(this);

		if (searchItem instanceof Doctor)
		{
			nameText.setText("Dr. " + searchItem.title);
		}
		else
		{
			nameText.setText(searchItem.title);
		}

		if (searchItem instanceof Doctor)
		{
			// The local names are swapped: speciality holds degree and degree holds
			// specialization, so the text reads "degree, specialization". For example, MD and
			// Cardiology give "MD, Cardiology". An empty specialization leaves "MD, ", and an
			// empty degree makes append add to the layout's existing text.
			String speciality = ((Doctor) searchItem).degree;
			if (speciality != null && !speciality.trim().equals(""))
				detailText.setText(speciality.trim() + ", ");
			String degree = ((Doctor) searchItem).specialization;
			if (degree != null && !degree.equals(""))
				detailText.append(degree);

			// Only the Selsadex case sets itemImage visibility. Otherwise it keeps the layout's
			// setting.
			if (((Doctor) searchItem).isFromSelsadex)
			{
				itemImage.setVisibility(View.VISIBLE);
				doctorFlag.setVisibility(View.VISIBLE);
			}
			else
			{
				doctorFlag.setVisibility(View.GONE);
			}

		}
		else
		{
			detailText.setText(searchItem.description);

			// Favorite and add appointment are hidden for non-doctors, and the add
			// appointment handler casts searchItem to Doctor.
			this.favoriteButton.setVisibility(View.GONE);
			this.addApptButton.setVisibility(View.GONE);
		}

		// Each of Flagged, Labeled and Starred gets its own placeholder image and header text, and
		// the flag icon follows that type's boolean. Other non-doctor types keep the flag's layout
		// visibility.
		if (searchItem instanceof Flagged)
		{
			itemImage.setImageDrawable(getResources().getDrawable(R.drawable.hos_placeholder_hospitaldetails));
			recentSearchHeader.setText("Hospital Details");

			if (((Flagged) searchItem).selected)
			{
				doctorFlag.setVisibility(View.VISIBLE);
			}
			else
			{
				doctorFlag.setVisibility(View.GONE);
			}

		}
		else if (searchItem instanceof Labeled)
		{
			itemImage.setImageDrawable(getResources().getDrawable(R.drawable.labs_placeholder_labdetail));
			recentSearchHeader.setText("Lab Details");

			if (((Labeled) searchItem).active)
			{
				doctorFlag.setVisibility(View.VISIBLE);
			}
			else
			{
				doctorFlag.setVisibility(View.GONE);
			}

		}
		else if (searchItem instanceof Starred)
		{
			itemImage.setImageDrawable(getResources().getDrawable(R.drawable.pharmacies_laceholder_pharmdetails));
			recentSearchHeader.setText("Pharmacy Details");

			if (((Starred) searchItem).archived)
			{
				doctorFlag.setVisibility(View.VISIBLE);
			}
			else
			{
				doctorFlag.setVisibility(View.GONE);
			}

		}

		// A null array leaves whatever image was set above. Bytes that BitmapFactory cannot decode
		// give null, which falls back to doc_placeholder_1. The log line prints the array's
		// identity string, not its contents.
		byte[] imageBytesArray = searchItem.data;
		Logger.log("Image Bit Map", String.valueOf(imageBytesArray));
		if (imageBytesArray != null)
		{
			Bitmap pictureBM =
					BitmapFactory.decodeByteArray(imageBytesArray, 0, imageBytesArray.length);

			if (pictureBM != null)
			{
				itemImage.setImageBitmap(pictureBM);
			}
			else
			{
				itemImage.setImageDrawable(getResources().getDrawable(R.drawable.doc_placeholder_1));
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Logger.log("TAG", "SAVED, MasterSearchDetailsActivity, onRestoreInstanceState");
		// Runs after onCreate, so context is set.
		searchItem = (Element2) ObjectStore.read(context, "searchItem");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Read again on every resume, so coming back from the login activity picks up a newly
		// stored token.
		token = prefs.getString("TOKEN");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Logger.log("TAG", "SAVED, MasterSearchDetailsActivity, onSaveInstanceState");
		// Writes the current item before super, so a recreated activity can read it in onCreate or
		// onRestoreInstanceState.
		ObjectStore.write(context, "searchItem", searchItem);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Runs on both focus gain and focus loss. The array filled for the call button is not
		// used, because callButtonPoint takes getLeft and getTop instead.
		int[] location = new int[2];
		callButton.getLocationOnScreen(location);

		callButtonPoint = new Point();

		callButtonPoint.x = callButton.getLeft();
		callButtonPoint.y = callButton.getTop();

		Logger.log("TAG", "TAG, callButtonPoint.x = " + callButtonPoint.x);
		Logger.log("TAG", "TAG, callButtonPoint.y = " + callButtonPoint.y);

		messageButton.getLocationOnScreen(location);
		messageButtonPoint = new Point();
		messageButtonPoint.x = location[0];
		messageButtonPoint.y = location[1];

		Logger.log("TAG", "TAG, msgButtonPoint.x = " + messageButtonPoint.x);
		Logger.log("TAG", "TAG, msgButtonPoint.y = " + messageButtonPoint.y);
	}
}
