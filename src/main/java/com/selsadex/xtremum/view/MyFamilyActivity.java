/*
 * An activity that shows the signed-in user's family members as pages of a ViewPager with a dot
 * tab strip, and routes bottom-menu buttons and an overflow popup to screens for the member on the
 * current page. On each resume it gets the family list from the application context and registers
 * itself as a listener; reload() then copies those members into memberList, rebuilds the pager and
 * returns to the page whose patientId onPause saved. Offline, a partial-profile panel replaces the
 * list. For one package it also checks email verification on every resume and offers a resend,
 * with both replies told apart by tag in onSuccess.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.NetworkChecker;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ProfileDialogHelper;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.XtrSlidingTabStrip;
import com.selsadex.metropolis.CustomViewPager;
import com.selsadex.metropolis.view.AboutUsActivity;
import com.selsadex.metropolis.view.HelpActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.view.PatientRegistration;
import com.selsadex.view.WebViewActivity;
import com.selsadex.xtremum.MasterSearchActivity;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.controller.CareTeamActivity;
import com.selsadex.xtremum.controller.ImportHealthProfile;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.controller.PatientListAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFamilyActivity extends com.selsadex.view.MyFamilyActivity implements
		OnClickListener, OnItemClickListener, ApiRequests.ResponseListener, StringCallback {
	protected final static String TAG = MyFamilyActivity.class.getSimpleName();
	/**
	 * Set in onCreate to the application context, not the activity. onResume casts it to
	 * CoreSystemContext, so the application object must be of that type.
	 */
	protected Context context;
	protected LayoutInflater layoutInflater;
	protected ProgressBar loadingProgress;
	protected RelativeLayout familyListContainer;
	protected RelativeLayout partialProfileContainer;
	protected RelativeLayout emailVerifiedLayout;
	protected Button careTeamButton;

	protected Button searchDoctorButton;
	protected Button appointmentButton;
	protected Button documentsButton;
	protected Button aboutUsButton;

	protected Button newsButton;
	protected Button medicationButton;
	protected Button labsButton;

	protected LinearLayout bottomMenusContainer1;
	protected LinearLayout bottomMenusContainer;
	protected LinearLayout metroBottomMenusRow2;
	protected LinearLayout chBottomMenusRow2;
	protected LinearLayout bottomMenusRow2;
	protected Button rateAppButton;
	protected Button surveysButton;
	protected ScrollView bottomMenuScroll;
	protected Button helpButton;
	protected Handler handler;
	protected Button resendButton;
	protected ProgressBar emailVerifyProgress;
	/**
	 * The three strings below serve both as the action sent with a request and as the tag that
	 * comes back to onSuccess, which compares them case-insensitively to pick the handler.
	 */
	protected final String regenerateOtpAction = "regenerateOtp";
	protected final String emailStagingType = "ACT_EMAIL";
	protected final String contactVerifiedAction = "getContactVerifiedStatus";
	/**
	 * Built anew on every tap of the overflow image. onItemClick dismisses it after handling any
	 * row.
	 */
	Dialog optionMenuDialog;
	ListView optionMenuList;
	protected View header;

	protected ImageView leftHeaderImage;
	protected ImageView middleHeaderImage;
	protected ImageView rightHeaderImage;
	protected TextView headerTitle;
	protected MyFamilyPagerAdapter pagerAdapter;
	protected CustomViewPager viewPager;
	/**
	 * Shared with MyFamilyPagerAdapter, which reads it directly for getCount and getItem. It must
	 * therefore be refilled before notifyDataSetChanged, and pager positions index straight into
	 * it.
	 */
	protected ArrayList<PatientRegistration> memberList;
	protected XtrSlidingTabStrip tabStrip;
	/**
	 * The tab view currently marked selected. onPageSelected clears the dot under it before moving
	 * it to the new page's tab.
	 */
	protected View selectedTab;
	/**
	 * These seven strings hold the values last copied from the member whose referrer is Self. They
	 * persist between taps, so if no such member exists the previous values, or the initial empty
	 * strings, are sent again.
	 */
	protected String email = "";
	protected String phoneNumber = "";
	protected String relationType = "";
	protected String firstName = "";
	protected String middleName = "";
	protected String lastName = "";
	protected String gender = "";
	/**
	 * Pixel offsets for the overflow popup, converted from 10 and 60 dp in onCreate.
	 */
	int popupOffsetX = 0;
	int popupOffsetY = 0;

	/**
	 * Opens MyFamilyMemberMasterActivity for the member on the current pager page, with the given
	 * action string naming the section. It does nothing when memberList is null or empty.
	 */
	private void openMemberAction(String action) {
		int memberPos = viewPager.getCurrentItem();

		if (memberList != null) {
			if (memberList.size() > 0) {
				PatientRegistration patient = memberList.get(memberPos);
				if (patient != null) {
					Intent intent = new Intent(context,
							MyFamilyMemberMasterActivity.class);

					// The patientId extra carries the member's version field and personId its
					// patientId field. The settings paths below use the same mapping.
					intent.putExtra("patientName", patient.givenName);
					intent.putExtra("patientId", patient.version);
					intent.putExtra("personId", patient.patientId);
					intent.putExtra("action", action);

					startActivity(intent);
				}
			}
		}
	}
	/**
	 * Closes the screen with a slide-out-to-the-right animation, the reverse of the slide-in that
	 * onCreate sets.
	 */
	public void BackPress(View v) {
	    finish();
	    overridePendingTransition(R.anim.empty_anim,R.anim.slide_out_right);
	    
	}
	@Override
	public final void onResult(String errorMessage) {

	}

	/**
	 * Supplies one page per entry in memberList and one dot view per tab to XtrSlidingTabStrip. It
	 * holds no data of its own.
	 */
	public final class MyFamilyPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements
			XtrSlidingTabStrip.TabViewProvider {

		public MyFamilyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		// Returns the fragment for the page at the given position
		@Override
		public final Fragment getItem(int position) {
			// The fragment receives only the member's patientId; position must be within
			// memberList.
			PatientRegistration patient = memberList.get(position);
			Context fragmentContext = context;

			return MyFamilyFragment.newInstance(patient.patientId);
		}

		// Forces pages to be rebuilt whenever the data set changes
		@Override
		public final int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public final int getCount() {
			Logger.debug("TAG", "PAGER, memberListToDisplay = " + memberList.size());
			return memberList.size();
		}

		@Override
		public final float getPageWidth(int position) {

			return (super.getPageWidth(position));
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			// Tabs are drawn by getTabView, so no text title is given.
			return "";
		}

		
		@Override
		public final View getTabView(int position) {
			View v = layoutInflater.inflate(
					R.layout.tab_family_member, null);
			ImageView dot = (ImageView) v.findViewById(R.id.imgTabIcon);

			// A StateListDrawable uses the first state set that matches. The empty set therefore
			// has to be added last, as the fallback: pressed or selected shows the big dot, and
			// anything else the small one.
			StateListDrawable states = new StateListDrawable();
			states.addState(
					new int[] { android.R.attr.state_pressed },
					getResources().getDrawable(
							R.drawable.dot_big));
			states.addState(
					new int[] { android.R.attr.state_selected },
					getResources().getDrawable(
							R.drawable.dot_big));
			states.addState(
					new int[] {},
					getResources().getDrawable(
							R.drawable.dot_small));

			dot.setImageDrawable(states);

			return v;
		}
	}

	@Override
	public final void onSuccess(String response, String tag) {
		// Stays false if the reply cannot be parsed or lacks the key, so a bad reply leaves the
		// banner as it is.
		boolean isVerified = false;
		// Reply to a resend. The progress bar is hidden and the mail-sent button shown, then after
		// 500 ms that button is replaced by the resend link again.
		if (regenerateOtpAction.equalsIgnoreCase(tag)) {
			emailVerifyProgress.setVisibility(View.GONE);
			emailVerifiedLayout
					.findViewById(R.id.btnMailSend)
					.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					emailVerifiedLayout.findViewById(
							R.id.btnMailSend).setVisibility(
							View.GONE);
					resendButton.setVisibility(View.VISIBLE);
				}
			}, 500);
		} else if (contactVerifiedAction.equalsIgnoreCase(tag)) {
			try {
				JSONObject respObj = new JSONObject(response);
				// The key is read as spelled, "isVarified".
				isVerified = respObj.getBoolean("isVarified");

			} catch (Exception e) {

			}
			// Once verified, the flag is stored in preferences, the banner is recoloured and shows
			// the verified button, and after 3000 ms the whole banner is hidden.
			if (isVerified) {
				prefs.putBoolean("IS_EMAIL_VERIFIED", true);
				prefs.commit();
				resendButton.setVisibility(View.GONE);
				emailVerifiedLayout.findViewById(
						R.id.txtEmailMSG).setVisibility(View.GONE);
				emailVerifiedLayout
						.setBackgroundColor(context
								.getResources()
								.getColor(
										R.color.email_verification_sucess));
				emailVerifiedLayout
						.findViewById(R.id.btnMailSend)
						.setVisibility(View.GONE);

				emailVerifiedLayout.findViewById(
						R.id.btnEmailVerified).setVisibility(
						View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						emailVerifiedLayout.setVisibility(View.GONE);
					}
				}, 3000);

			}
		}
	}

	@Override
	public final void onError(VolleyError error) {
		// onError gets no tag, so the visible progress bar is what marks a resend as in flight.
		// Errors from the status check, which never shows that bar, leave the screen unchanged.
		if (emailVerifyProgress.getVisibility() == View.VISIBLE) {
			emailVerifyProgress.setVisibility(View.GONE);
			resendButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void reload() {
		// All view changes are posted to the UI thread, so reload may be called from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadingProgress.setVisibility(View.GONE);
				// With no members the pager is left as it was; only the loading bar is hidden.
				if (repository.members.size() > 0) {

					memberList.clear();
					memberList.addAll(repository.members);
					int memberPos = 0;
					// Restores the page saved by onPause. For example, with member patientIds 7,
					// 12 and 31 and lastRefreshTime 12, memberPos becomes 1. With no match, or a
					// value of 0 or less, it stays at the first page.
					if (AppConstants.lastRefreshTime > 0) {
						for (int i = 0; i < memberList.size(); i++) {
							if (memberList.get(i).patientId == AppConstants.lastRefreshTime) {
								memberPos = i;
								break;
							}
						}

					}
					Logger.debug("TAG", "PAGER REFERSH, memeber Pos " + memberPos);
					Logger.debug("TAG", "PAGER REFERSH, memberListToDisplay = "
							+ memberList.size());
					// The adapter is set again before notifyDataSetChanged and the strip is
					// rebound, so the tab strip builds one dot per member from the new count.
					viewPager.setAdapter(pagerAdapter);
					pagerAdapter.notifyDataSetChanged();
					tabStrip.setViewPager(viewPager);
					viewPager.setCurrentItem(memberPos);
					// The strip's first child is taken as the row that holds one tab view per
					// page. Selecting the tab view also selects its children, so its dot shows the
					// big selected drawable.
					selectedTab = ((LinearLayout) tabStrip.getChildAt(0))
							.getChildAt(memberPos);
					selectedTab.setSelected(true);
					supportInvalidateOptionsMenu();

				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 102 is the one used by both add-member paths.
		if (resultCode == RESULT_OK) {
			if (requestCode == 102) {
				DialogHelper ad = new DialogHelper();
				ad.showMessageDialog(this, "Member added successfully!",
						getString(R.string.representative_will_call));
			}
		}
		// For one package only, a successful add also reports RESULT_OK to the caller, opens that
		// package's home screen class loaded by name, and closes this screen.
		if (context.getPackageName().equalsIgnoreCase(
				"com.selsadex.manipalcampusclinics")) {

			if (resultCode == RESULT_OK) {
				if (requestCode == 102) {
					Class<?> homeScreenClass = null;
					setResult(RESULT_OK);
					try {
						homeScreenClass = Class.forName("com.selsadex.manipalcampusclinics.controller.HomeScreen");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					Intent goToBradcrumst = new Intent(MyFamilyActivity.this,
							homeScreenClass);
					startActivity(goToBradcrumst);
					finish();

				}

			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		// Each branch matches a button id registered in onCreate. Documents, appointments,
		// medication and labs all go through openMemberAction for the current member.
		if (v.getId() == R.id.btnCareTeam) {
			Intent intent = new Intent(this, CareTeamActivity.class);
			intent.putExtra("action", AppConstants.addAction);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
		} else if (v.getId() == R.id.btnRateApp) {
			// Do rate the app sutff
			String url = "market://details?id=" + context.getPackageName();

			// If no app handles the market: URI, the exception is caught and the tap does nothing.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {

			}

		} else if (v.getId() == R.id.btnDocuments) {
			openMemberAction("showDocuments");

		} else if (v.getId() == R.id.btnHelp) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (v.getId() == R.id.btnSearchDoctor) {
			Intent intent = new Intent(this, MasterSearchActivity.class);
			intent.putExtra("from", "MyFamily");
			startActivity(intent);
		} else if (v.getId() == R.id.btnAppointment) {
			openMemberAction("showAppointments");
		} else if (v.getId() == R.id.btnMedication) {
			openMemberAction("showMedication");
		} else if (v.getId() == R.id.btnLabs) {
			openMemberAction("showLabtest");
		} else if (v.getId() == R.id.btnAboutUs) {
			startActivity(new Intent(this, AboutUsActivity.class));
		} else if (v.getId() == R.id.btnSurveys) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("action", "OpenSurvey");
			intent.putExtra("title", "Survey");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (v.getId() == R.id.btnNews) {
			Intent intent = new Intent(this, NewsAndUpdateActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
		} else if (v.getId() == R.id.btnResend) {
			try {
				// The progress bar replaces the resend link until the reply arrives.
				emailVerifyProgress.setVisibility(View.VISIBLE);
				resendButton.setVisibility(View.GONE);
				JSONObject request = new JSONObject();
				request.put("stagingType", emailStagingType);
				// The reply arrives in onSuccess or onError with regenerateOtpAction as its tag.
				// The progress bar shown above is hidden on both the success and error paths.
				ApiRequests
						.sendAsync(
								context,
								request,
								1,
								regenerateOtpAction,
								AppConstants.patientAppName,
								TAG,
								true,
								Request.Priority.IMMEDIATE,
								MyFamilyActivity.this);
			} catch (JSONException jsonEx) {
				jsonEx.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
		setContentView(R.layout.activity_family_list);
		AppUtils.init();
		handler = new Handler();
		// The application context is kept for resources, the package name and the cast to
		// CoreSystemContext; dialogs and intents still use the activity.
		context = getApplicationContext();
		layoutInflater = getLayoutInflater();
		memberList = new ArrayList<PatientRegistration>();
		// applyDimension multiplies dp by screen density. At density 2.0 the offsets are 20 and
		// 120 px; the cast truncates any fraction.
		popupOffsetX = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		popupOffsetY = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
						.getDisplayMetrics());
		bottomMenusContainer = (LinearLayout) findViewById(R.id.lnrBottomMenusContainer);
		bottomMenusContainer1 = (LinearLayout) findViewById(R.id.lnrBottomMenusContainer1);
		metroBottomMenusRow2 = (LinearLayout) findViewById(R.id.metrolnrBottomMenusRow2);
		bottomMenusRow2 = (LinearLayout) findViewById(R.id.lnrBottomMenusRow2);
		chBottomMenusRow2 = (LinearLayout) findViewById(R.id.chlnrBottomMenusRow2);
		appointmentButton = (Button) findViewById(R.id.btnAppointment);
		medicationButton = (Button) findViewById(R.id.btnMedication);
		searchDoctorButton = (Button) findViewById(R.id.btnSearchDoctor);
		aboutUsButton = (Button) findViewById(R.id.btnAboutUs);
		newsButton = (Button) findViewById(R.id.btnNews);
		surveysButton = (Button) findViewById(R.id.btnSurveys);

		loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
		familyListContainer = (RelativeLayout) findViewById(R.id.rltFamilyListContainer);
		partialProfileContainer = (RelativeLayout) findViewById(R.id.rltPartialProfile);
		bottomMenuScroll = (ScrollView) findViewById(R.id.scrBottomMenuContainer);
		emailVerifiedLayout = (RelativeLayout) findViewById(R.id.layoutEmailVerifiedStatus);
		emailVerifyProgress = (ProgressBar) findViewById(R.id.pbLoadingEV);
		resendButton = (Button) findViewById(R.id.btnResend);
		resendButton.setPaintFlags(resendButton.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		header = findViewById(R.id.inHeader);
		leftHeaderImage = (ImageView) header
				.findViewById(R.id.imgLeftHeader);
		headerTitle = (TextView) header.findViewById(R.id.txtHeaderTitle);
		middleHeaderImage = (ImageView) header
				.findViewById(R.id.imgMiddleHeader);
		rightHeaderImage = (ImageView) header
				.findViewById(R.id.imgRightHeader);
		header.setBackgroundColor(Color.TRANSPARENT);
		leftHeaderImage.setVisibility(View.VISIBLE);
		headerTitle.setVisibility(View.GONE);
		rightHeaderImage.setVisibility(View.VISIBLE);
		View headerLine = (View) header
				.findViewById(R.id.headerHorizontalLine);
		headerLine.setVisibility(View.GONE);
		middleHeaderImage.setImageResource(R.drawable.title_middle_logo);
		rightHeaderImage.setImageResource(R.drawable.ic_menu_overflow);
		rightHeaderImage.setPadding(10, 10, 10, 10);

		rightHeaderImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Lists four rows when members exist and two otherwise, so the member-specific
				// rows (preferences and profile import) are only offered when memberList has a
				// current entry.
				optionMenuDialog = new Dialog(MyFamilyActivity.this);
				optionMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				optionMenuDialog
						.setContentView(R.layout.layout_option_menu);
				optionMenuDialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				optionMenuList = (ListView) optionMenuDialog
						.findViewById(R.id.lstOptionMenu);
				ArrayList<String> optionMenu = new ArrayList<String>();
				optionMenu.clear();
				if (memberList.size() > 0) {
					optionMenu.add(getString(R.string.menu_add_member));
					optionMenu.add(getString(R.string.menu_add_doctor));
					optionMenu.add(getString(R.string.menu_preferences));
					// The hospital import, too, is for the current pager member.
					optionMenu.add(getString(R.string.health_profile_textHeader));
				} else {

					optionMenu.add(getString(R.string.menu_add_member));
					optionMenu.add(getString(R.string.menu_add_doctor));
				}

				PatientListAdapter optionMenuAdapter = new PatientListAdapter(
						context,
						R.layout.layout_list_item_option_menu,
						optionMenu);
				optionMenuList.setAdapter(optionMenuAdapter);
				optionMenuList
						.setOnItemClickListener((OnItemClickListener) MyFamilyActivity.this);

				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(
						displaymetrics);
				ViewGroup.LayoutParams params = optionMenuList
						.getLayoutParams();
				// Sets the list to three quarters of the screen width using integer division. On a
				// 1080 px wide screen this gives 540 + 270 = 810 px.
				params.width = displaymetrics.widthPixels / 2
						+ displaymetrics.widthPixels / 4;
				optionMenuList.setLayoutParams(params);

				android.view.WindowManager.LayoutParams wmlp = optionMenuDialog
						.getWindow().getAttributes();
				// Anchored to the top right corner, with wmlp.x and wmlp.y offsetting it from that
				// corner.
				wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
				wmlp.x = popupOffsetX;
				wmlp.y = popupOffsetY;
				optionMenuDialog.show();
			}
		});

		// The bottom menu layout depends on which app package is running
		LinearLayout menuRow;
		LinearLayout menuContainer;
		if (context.getPackageName().equals(
				"com.selsadex.xtremum")) {
			leftHeaderImage
					.setImageResource(R.drawable.app_title_logo);
			middleHeaderImage.setVisibility(View.GONE);
			bottomMenusContainer1.setVisibility(View.VISIBLE);
			bottomMenusContainer.setVisibility(View.GONE);
			bottomMenusRow2.setVisibility(View.VISIBLE);
			metroBottomMenusRow2.setVisibility(View.GONE);
			menuRow = (LinearLayout) findViewById(R.id.chlnrBottomMenusRow2);
			menuContainer = bottomMenusContainer1;
			findViewById(R.id.lnrLeftHeader).setClickable(false);
		} else if (context.getPackageName().equals(
				"com.selsadex.metropolis")) {
			bottomMenusContainer1.setVisibility(View.GONE);
			bottomMenusContainer.setVisibility(View.VISIBLE);
			leftHeaderImage.setImageResource(R.drawable.ic_top_back);
			middleHeaderImage.setImageResource(R.drawable.app_logo);
			middleHeaderImage.setVisibility(View.VISIBLE);
			bottomMenusRow2.setVisibility(View.GONE);
			metroBottomMenusRow2.setVisibility(View.VISIBLE);
			chBottomMenusRow2.setVisibility(View.GONE);
			menuContainer = bottomMenusContainer;
			menuRow = metroBottomMenusRow2;
			labsButton = (Button) menuRow
					.findViewById(R.id.btnLabs);
		} else {
			bottomMenusContainer1.setVisibility(View.GONE);
			bottomMenusContainer.setVisibility(View.VISIBLE);
			leftHeaderImage.setImageResource(R.drawable.ic_top_back);
			middleHeaderImage.setVisibility(View.VISIBLE);
			bottomMenusRow2.setVisibility(View.VISIBLE);
			metroBottomMenusRow2.setVisibility(View.GONE);
			menuContainer = bottomMenusContainer;
			menuRow = bottomMenusRow2;
			findViewById(R.id.lnrLeftHeader).setClickable(false);
			labsButton = (Button) menuRow
					.findViewById(R.id.btnLabs);
		}

		// The rate, care-team and help buttons are found inside the chosen row or container,
		// because the layout holds more than one copy of some ids; documents is found from the
		// root.
		rateAppButton = (Button) menuRow
				.findViewById(R.id.btnRateApp);
		careTeamButton = (Button) menuContainer
				.findViewById(R.id.btnCareTeam);
		documentsButton = (Button) findViewById(R.id.btnDocuments);
		helpButton = (Button) menuContainer
				.findViewById(R.id.btnHelp);
		tabStrip = (XtrSlidingTabStrip) findViewById(R.id.indicator);
		// To disable the full tab stretch
		tabStrip.setShouldExpand(false);

		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Selects the new tab's dot, then clears the dot of the tab stored in selectedTab,
				// then stores the new tab.
				Logger.debug("TAG", "onClick, onPageSelected tab= " + position);
				((LinearLayout) tabStrip.getChildAt(0)).getChildAt(position)
						.findViewById(R.id.imgTabIcon)
						.setSelected(true);
				if (selectedTab != null) {
					selectedTab.findViewById(R.id.imgTabIcon)
							.setSelected(false);
				}

				selectedTab = ((LinearLayout) tabStrip.getChildAt(0))
						.getChildAt(position);

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}
		});

		pagerAdapter = new MyFamilyPagerAdapter(getSupportFragmentManager());
		viewPager = (CustomViewPager) findViewById(R.id.viewPagerFamilyMembers);
		// Members can be paged by swiping as well as by the tabs.
		viewPager.setSwipe(true);
		viewPager.setAdapter(pagerAdapter);

		careTeamButton.setOnClickListener(this);
		documentsButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		rateAppButton.setOnClickListener(this);
		searchDoctorButton.setOnClickListener(this);
		appointmentButton.setOnClickListener(this);
		medicationButton.setOnClickListener(this);
		if (labsButton != null) {
			labsButton.setOnClickListener(this);
		}
		aboutUsButton.setOnClickListener(this);
		newsButton.setOnClickListener(this);
		surveysButton.setOnClickListener(this);
		resendButton.setOnClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Rows are plain strings and are matched by their localised text, so these comparisons
		// must use the same resources as the list built in the overflow click handler.
		Object item = optionMenuList.getItemAtPosition(position);

		if (item instanceof String) {
			String menu = (String) item;

			if (menu.equals(getString(R.string.health_profile_textHeader))) {
				int tabPos = viewPager.getCurrentItem();
				long patientId = memberList.get(tabPos).version;
				Intent intent = new Intent(this, ImportHealthProfile.class);
				intent.putExtra("patientId", memberList.get(tabPos).version);
				startActivity(intent);
			} else if (menu.equals(getString(R.string.menu_add_member))) {
				int memberPos = 0;
				// Takes the first member whose referrer equals "Self" and copies its fields into
				// the seven strings as mapped below. The loop stops at the first match.
				for (memberPos = 0; memberPos < memberList.size(); memberPos++) {
					if (memberList.get(memberPos).referrer.equals("Self")) {
						email = memberList.get(memberPos).gender;
						phoneNumber = memberList.get(memberPos).birthDate;
						relationType = memberList.get(memberPos).referrer;
						firstName = memberList.get(memberPos).givenName;
						middleName = memberList.get(memberPos).address;
						lastName = memberList.get(memberPos).familyName;
						gender = memberList.get(memberPos).insurance;
						break;
					}
				}
				Intent intent = new Intent(MyFamilyActivity.this,
						MemberRelationActivity.class);
				intent.putExtra("action", "AddMember");
				intent.putExtra("type", "Manually");
				intent.putExtra("from", "MyFamily");
				intent.putExtra("strEmailId", email);
				intent.putExtra("strPhoneNo", phoneNumber);
				intent.putExtra("strRelationType", relationType);
				intent.putExtra("strFirstName", firstName);
				intent.putExtra("strMiddleName", middleName);
				intent.putExtra("strLastName", lastName);
				intent.putExtra("strGender", gender);
				// Started for result with 102, so onActivityResult can confirm the add.
				startActivityForResult(intent, 102);

			} else if (menu.equals(getString(R.string.menu_add_doctor))) {

				Intent intent = new Intent(MyFamilyActivity.this,
						AddDoctorActivity.class);
				intent.putExtra("from", "MyFamily");
				startActivity(intent);
			} else if (menu.equals(getString(R.string.menu_preferences))) {
				int memberPos = viewPager.getCurrentItem();
				PatientRegistration patient = memberList.get(memberPos);
				Logger.debug("Tag", "MEMBER, name = " + patient.givenName);
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.putExtra("patientId", patient.version);
				intent.putExtra("patientName", patient.givenName);
				intent.putExtra("personId", patient.patientId);
				startActivity(intent);
			}

		}
		optionMenuDialog.dismiss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The log-out call is given a progress dialog created here.
		if (item.getItemId() == R.id.menu_log_out) {
			session.logout(this,
					AppUtils.showProgressDialog(this,
							"Logging out..."));
		} else if (item.getItemId() == R.id.menu_add_member) {
			int memberPos = 0;
			for (memberPos = 0; memberPos < memberList.size(); memberPos++) {
				if (memberList.get(memberPos).referrer.equals("Self")) {
					email = memberList.get(memberPos).gender;
					phoneNumber = memberList.get(memberPos).birthDate;
					relationType = memberList.get(memberPos).referrer;
					firstName = memberList.get(memberPos).givenName;
					middleName = memberList.get(memberPos).address;
					lastName = memberList.get(memberPos).familyName;
					gender = memberList.get(memberPos).insurance;
					break;
				}
			}
			Intent intent = new Intent(MyFamilyActivity.this,
					MemberRelationActivity.class);
			intent.putExtra("action", "AddMember");
			intent.putExtra("type", "Manually");
			intent.putExtra("from", "MyFamily");
			intent.putExtra("strEmailId", email);
			intent.putExtra("strPhoneNo", phoneNumber);
			intent.putExtra("strRelationType", relationType);
			intent.putExtra("strFirstName", firstName);
			intent.putExtra("strMiddleName", middleName);
			intent.putExtra("strLastName", lastName);
			intent.putExtra("strGender", gender);
			startActivityForResult(intent, 102);
		} else if (item.getItemId() == R.id.menu_preferences) {

			int memberPos = viewPager.getCurrentItem();
			PatientRegistration patient = memberList.get(memberPos);
			Logger.debug("Tag", "MEMBER, name = " + patient.givenName);
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("patientId", patient.version);
			intent.putExtra("personId", patient.patientId);
			startActivity(intent);
		}
		// This is a separate if rather than part of the chain above, and every path still falls
		// through to the superclass.
		if (item.getItemId() == R.id.menu_importProfile) {

			int tabPos = viewPager.getCurrentItem();
			long patientId = memberList.get(tabPos).version;
			Intent intent = new Intent(this, ImportHealthProfile.class);
			intent.putExtra("patientId", memberList.get(tabPos).version);
			startActivity(intent);

		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener registered in onResume. repository can be null if onResume never
		// reached the connected branch.
		if (repository != null) {
			repository.removeListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (memberList != null) {
			if (memberList.size() > 0) {
				// Saves the patientId of the member on screen so reload can return to that page
				// after the next resume.
				AppConstants.lastRefreshTime = memberList.get(
						viewPager.getCurrentItem()).patientId;
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		bottomMenuScroll.setBackgroundColor(getResources().getColor(
				R.color.pc_white));
		// Connected: the family list is fetched from the application context and this activity is
		// registered to hear about updates. When members are already loaded, reload runs at once;
		// when the list is in STATE_TWO, the loading bar is shown.
		if (new NetworkChecker(context).isConnected()) {
			familyListContainer.setVisibility(View.VISIBLE);
			partialProfileContainer.setVisibility(View.GONE);
			repository = ((CoreSystemContext) context).getFamilyList(context);
			if (repository.status == FamilyMemberManager.ListMode.STATE_TWO) {
				loadingProgress.setVisibility(View.VISIBLE);
			}
			repository.addListener(this);
			if (repository.members.size() > 0) {
				reload();
			}
		} else {
			// Offline: the list is cleared and a panel shows the stored user name with a
			// create-profile button.
			familyListContainer.setVisibility(View.GONE);
			partialProfileContainer.setVisibility(View.VISIBLE);
			memberList.clear();
			String userName = prefs.getString("USER_NAME");
			((CustomizableTextView) findViewById(R.id.txtMemberName))
					.setText(userName);

			((Button) findViewById(R.id.btnCreateProfile))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String userId = prefs.getString("USERID");
							String personId = prefs.getString("PERSONID");
							String userEmail = prefs
									.getString("USER_NAME");
							String userPassword = AppPreferences
									.getPassword();
							Class<?> cl = null;
							try {
								cl = Class
										.forName("com.selsadex.xtremum.view.RegistrationActivity");
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(
									MyFamilyActivity.this,cl);
							intent.putExtra("action", "CreateProfile");
							intent.putExtra("type", "Manually");
							intent.putExtra("from", "Registration");
							intent.putExtra("userEmail", userEmail);
							intent.putExtra("userPassword", userPassword);
							Logger.info("TAG", "registration uname check="
									+ userEmail);
							// The stored PERSONID and USERID are added only when present, and must
							// be numeric strings for Integer.parseInt.
							if (personId != null) {
								intent.putExtra("personID",
										Integer.parseInt(personId));
							}
							if (userId != null) {
								intent.putExtra("userID",
										Integer.parseInt(userId));
							}
							intent.putExtra("userEmail", userEmail);
							startActivity(intent);
							overridePendingTransition(
									R.anim.bottom_in,
									R.anim.empty_anim);
						}
					});

		}

		if (context.getPackageName().equalsIgnoreCase(
				"com.selsadex.xtremum")) {
			// The banner asks for the stored USER_NAME's status on every resume, so coming back
			// from the mail's link shows it verified. The reply arrives in onSuccess under
			// contactVerifiedAction.
			try {
				JSONObject request = new JSONObject();
				request.put("contact", prefs.getString("USER_NAME"));
				ApiRequests.sendAsync(context, request, 0, contactVerifiedAction,
						AppConstants.patientAppName, TAG, true,
						Request.Priority.IMMEDIATE, MyFamilyActivity.this);
			} catch (JSONException jsonEx) {
				jsonEx.printStackTrace();
			}
		}
		if (getIntent() != null) {

			Bundle data = getIntent().getExtras();
			if (data != null) {
				if (data.containsKey("showPopUp")) {

					boolean createProfile = data.getBoolean("showPopUp");
					// The dialog is shown whenever the key is present at this resume. The extra is
					// removed only when it is true and the counter equals modeNinth, and only then
					// will later resumes stop showing it.
					if (createProfile
							&& (AppConstants.counter == AppConstants.modeNinth)) {
						getIntent().removeExtra("showPopUp");
					}
					getIntent().putExtra("from", getClass().getSimpleName());
					new ProfileDialogHelper(this).show(this
							.getSupportFragmentManager());
				}
			}
		}
		// A one-shot flag on the application context: the confirmation dialog is shown once and
		// the flag is cleared so later resumes skip it.
		if (((CoreSystemContext) context).getRequestsEnabled()) {
			DialogHelper ad = new DialogHelper();
			ad.showMessageDialog(this,
					getString(R.string.profile_created),
					getString(R.string.representative_will_call_you));
			((CoreSystemContext) context).setRequestsEnabled(false);
		}
	}

}
