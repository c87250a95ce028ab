/*
 * Runs a three-step lab test booking flow (profile, select lab test, place order) in a
 * CustomViewPager whose swiping stays off, so only the prev and next buttons move between pages.
 * onCreate copies booking details from the intent extras into public fields, which the first-page
 * check in onClick reads before it lets the user advance. Every page change updates currentPage,
 * restyles the tabs and resets the button visibility. Back presses open a confirm dialog, and
 * onResult closes the activity when it gets that dialog's cancel action.
 */
package com.selsadex.metropolis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.metropolis.controller.RecentLabTest;
import com.selsadex.metropolis.controller.TabPagerAdapter;
import com.selsadex.metropolis.view.SelectLabTestFragment;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Attachment;
import com.selsadex.model.ContactInfo;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class LabTestActivity extends BaseActivity implements View.OnClickListener,
		StringCallback
{
	
	
	/**
	 * The first page advances only when patientId, locationId, selectedDate and selectedTime are
	 * non-null and not blank.
	 */
	public String locationId, patientId, selectedDate, selectedTime, labName;
	public String labLocation, labCity;
	
	/**
	 * timeSelected is read only when the date or time string is blank.
	 */
	public boolean timeSelected, directBooking;
	public ArrayList<RecentLabTest> labItems = new ArrayList<>();
	/**
	 * Only lastIndex gets an explicit 0; the other ints start at the default 0.
	 */
	public int sessionCount, actionFlag,
			orderStatus, lastIndex = 0;
	public int requestCode, tabCount;
	public ImageView recentOrderIcon;
	public PatientRegistration loadingView;
	public ProgressBar loadingBar;
	private Context appContext;
	
	/**
	 * Static, so they are shared by every instance; onCreate replaces them with fresh empty lists
	 * and so drops earlier contents.
	 */
	public static ArrayList<ContactInfo> labTestList = null;
	public static ArrayList<Attachment> packageList = null;
	
	/**
	 * Shown in an alert when a failed check leaves validationMessage empty; this class does not
	 * assign it.
	 */
	public String defaultErrorMessage;
	
	/**
	 * Set to 1 in InitializeViews; prev and next move currentPage by this amount.
	 */
	private int pageStep;
	private Button prevButton, nextButton;
	private CustomViewPager pager;
	private LinearLayout tabIndicator, selectTab, profileTab, placeOrderTab;
	private CustomizableTextView selectTabText, profileTabText,
			placeOrderTabText;
	private RelativeLayout bottomLayout;
	private Context activityContext;
	private TextView headerTitle;
	private TabPagerAdapter adapter;
	
	/**
	 * Ranges from 0 to 2 and indexes both tabTitles and the pager.
	 */
	public int currentPage = 0;
	private int tabTotal = 0;
	public boolean hasSelectedLabs = false;
	private String[] tabTitles = { "Profile", "Select labtest", "Place Order" };
	private String validationMessage = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.activity_lab_test);
		appContext = getApplicationContext();
		activityContext = this;
		
		labTestList = new ArrayList<>();
		packageList = new ArrayList<>();
		labTestList.clear();
		packageList.clear();
		
		// With no extras every booking field stays null, and the first-page check then blocks the
		// next button.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			directBooking = bundle.getBoolean("isDirect");
			// The LabName key gates the lab fields. The nested lowercase locationId key adds
			// patient, date and time and replaces labName with selectedLabName, while a non-null
			// LocationID value is kept.
			if (bundle.containsKey("LabName"))
			{
				labName = bundle.getString("LabName");
				labLocation = bundle.getString("LabLocation");
				locationId = bundle.getString("LocationID");
				
				if (bundle.containsKey("locationId"))
				{
					if (locationId == null)
					{
						locationId = bundle
								.getString("locationId");
					}
					patientId = bundle.getString("patientId");
					selectedDate = bundle.getString("selectedDate");
					selectedTime = bundle.getString("selectedTime");
					labName = bundle
							.getString("selectedLabName");
					Logger.debug("Location Id", "" + locationId);
					Logger.debug("PatientId", "" + patientId);
					Logger.debug("Location Id", "" + locationId);
					Logger.debug("date", "" + selectedDate);
				}
			}
			if (bundle.containsKey("actionFlag"))
			{
				actionFlag = bundle.getInt("actionFlag");
				// Replaces the fresh list with the serialized one; this is an unchecked cast, and
				// a missing extra leaves null.
				labTestList = (ArrayList<ContactInfo>) bundle
						.getSerializable("selectedLabTestList");
			}
			
		}
		InitializeViews();
		
	}
	
	
	
	
	
	private void InitializeViews()
	{
		Logger.debug("TAG", "FRAGMENT, setUpUI ");
		View headerview = findViewById(R.id.inHeader);
		headerTitle = (TextView) headerview
				.findViewById(R.id.txtHeaderTitle);
		headerTitle.setText(getResources().getString(
				R.string.book_labTest));
		((RelativeLayout) headerview.findViewById(R.id.rltContainer))
				.setBackgroundColor(getResources().getColor(
						R.color.White));
		pager = (CustomViewPager) findViewById(R.id.pager);
		prevButton = (Button) findViewById(R.id.imgPrev);
		nextButton = (Button) findViewById(R.id.imgNext);
		bottomLayout = (RelativeLayout) findViewById(R.id.lnrbottomlayout);
		loadingBar = (ProgressBar) findViewById(R.id.pbLoadingRecentLabOrder);
		tabIndicator = (LinearLayout) findViewById(R.id.lnrTabIndicator);
		selectTab = (LinearLayout) findViewById(R.id.lnrSelectLabtest);
		profileTab = (LinearLayout) findViewById(R.id.lnrProfile);
		placeOrderTab = (LinearLayout) findViewById(R.id.lnrPlaceOrder);
		selectTabText = (CustomizableTextView) findViewById(R.id.txtSelectLabtest);
		profileTabText = (CustomizableTextView) findViewById(R.id.txtProfile);
		placeOrderTabText = (CustomizableTextView) findViewById(R.id.txtPlaceOrder);
		recentOrderIcon = (ImageView) findViewById(R.id.imgRecentLabOrder);
		
		tabTotal = tabTitles.length;
		adapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles,
				this);
		
		// A limit equal to the page count keeps all three fragments alive, so input on other steps
		// survives paging.
		pager.setOffscreenPageLimit(tabTotal);
		pager.setAdapter(adapter);
		
		pager.setCurrentItem(currentPage);
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		// Hidden on the first page; updateNavigationButtons handles it after each move.
		prevButton.setVisibility(View.GONE);
		recentOrderIcon.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				SelectLabTestFragment.showRecentSearch();
				// Hides the prev/next bar while the recent search shows;
				// setBottomLayoutVisible(true) restores it.
				setBottomLayoutVisible(false);
			}
		});
		pageStep = 1;
		// Builds today's cut-off from AppConstants hour and minute with seconds zeroed, formats it
		// with AppConstants.timeFormat, and shows it on every creation.
		String cutOffMessage = getString(R.string.cut_off_time_msg);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, AppConstants.eighteenValue);
		c.set(Calendar.MINUTE, AppConstants.zeroValueC);
		c.set(Calendar.SECOND, 0);
		Date date = new Date(c.getTimeInMillis());
		SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.timeFormat);
		showAlertDialog(String.format(cutOffMessage, sdf.format(date)));
	}
	
	
	/**
	 * state is the page just entered and isNext the direction. Forward into 1 highlights the
	 * select tab, and back into 1 also resets the place-order tab. Entering 2 highlights place
	 * order, and back into 0 resets the select tab. For example, prev from page 2 gives state 1
	 * with isNext false. The profile tab is never restyled here.
	 */
	private void updateTabStyles(int state, boolean isNext)
	{
		switch (state)
		{
			case 0:
				if (!isNext)
				{
					selectTab.setBackgroundResource(R.drawable.bg_default);
					selectTabText.setTextColor(getResources().getColor(
							R.color.color_order_lab_tab_default_text));
				}
				break;
			
			case 1:
				selectTab.setBackgroundResource(R.drawable.bg_selected);
				selectTabText.setTextColor(getResources().getColor(
						R.color.color_order_lab_tab_selected_text));
				if (!isNext)
				{
					placeOrderTab.setBackgroundColor(getResources().getColor(
							R.color.color_order_lab_tab_default));
					tabIndicator.setBackgroundColor(getResources().getColor(
							R.color.color_order_lab_tab_default));
					placeOrderTabText.setTextColor(getResources().getColor(
							R.color.color_order_lab_tab_default_text));
				}
				break;
			
			case 2:
				placeOrderTab.setBackgroundColor(getResources().getColor(
						R.color.color_order_lab_tab_selected));
				tabIndicator.setBackgroundColor(getResources().getColor(
						R.color.color_order_lab_tab_selected));
				placeOrderTabText.setTextColor(getResources().getColor(
						R.color.color_order_lab_tab_selected_text));
				break;
		}
		
	}
	
	/**
	 * Page 0 shows only next, page 2 only prev, page 1 both; the recent-order icon is hidden on 0
	 * and 2 but not shown again on 1.
	 */
	private void updateNavigationButtons()
	{
		if (currentPage == 1)
		{
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}
		else if (currentPage == 0)
		{
			recentOrderIcon.setVisibility(View.GONE);
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.VISIBLE);
		}
		else if (currentPage == 2)
		{
			recentOrderIcon.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			prevButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sends the header back control to the same confirmation as the system back key.
	 */
	public void BackPress(View v)
	{
		showCancelDialog();
	}
	
	private void showCancelDialog()
	{
		DialogHelper dh = new DialogHelper();
		// The action tag dialogActionCancelProcess is what onResult matches in order to finish.
		dh.showConfirmDialog(this, getString(R.string.no),
				getString(R.string.yes),
				getString(R.string.CancelLabOrderMessage),
				AppConstants.dialogActionCancelProcess);
	}
	
	public final void setHeaderTitle(CharSequence title)
	{
		headerTitle.setText(title);
	}
	
	/**
	 * super is not called, so back never closes the activity directly, only through the
	 * confirmation.
	 */
	@Override
	public void onBackPressed()
	{
		showCancelDialog();
	}
	
	/**
	 * Also sets the global AppConstants.counter to requestCodeA on every call.
	 */
	public final void showAlertDialog(String errorMsg)
	{
		AppConstants.counter = AppConstants.requestCodeA;
		final Dialog dialog = new Dialog(LabTestActivity.this,
				R.style.DialogSlideAnim);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.custom_alert_dialog);
		TextView dialogTitle = (TextView) dialog
				.findViewById(R.id.txtMessage);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialogTitle.setText(errorMsg);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		
		wlp.gravity = Gravity.BOTTOM;
		// Clears the dim flag so the screen behind the bottom-anchored, full-width dialog stays
		// undimmed.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(wlp);
		
		dialog.show();
		// Attaching the listener after show works because setContentView has already built the
		// view.
		dialog.findViewById(R.id.imgClose).setOnClickListener(
				new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
	}
	
	public final void setBottomLayoutVisible(boolean visible)
	{
		if (visible)
		{
			bottomLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			bottomLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final void onResult(String action)
	{
		// Other actions are ignored; the slide-out animation is applied right after finish.
		if (action.equals(AppConstants.dialogActionCancelProcess))
		{
			finish();
			overridePendingTransition(R.anim.empty_anim,
					R.anim.slide_out_right);
		}
		
	}
	
	@Override
	public void onClick(View v)
	{
		// Only next is checked; the page 0 checks run in order and the first failure wins.
		boolean isValidPage = false;
		
		// Page 1 always passes; page 2 has no case, so a next click there takes the error path.
		if (v == nextButton)
		{
			switch (currentPage)
			{
				case 0:
					// For example, patientId of "  " trims to length 0 and gives the
					// SelectFamilyMember toast.
					if (patientId == null || patientId.trim().length() <= 0)
					{
						validationMessage = getString(R.string.SelectFamilyMember);
					}
					else if (locationId == null
							|| locationId.trim().length() <= 0)
					{
						validationMessage = getString(R.string.SelectLabLocation);
					}
					else if (selectedDate == null
							|| selectedDate.trim().length() <= 0)
					{
						// TextUtils.isEmpty is true for null and ""; a date of only spaces with
						// timeSelected true leaves an empty message, so the default alert shows.
						if (TextUtils.isEmpty(selectedDate))
						{
							validationMessage = getString(R.string.SelectPreferredDate);
						}
						else if (timeSelected == true)
						{
							validationMessage = "";
						}
						
					}
					else if (selectedTime == null
							|| selectedTime.trim().length() <= 0)
					{
						if (timeSelected == false)
						{
							validationMessage = getString(R.string.SelectPreferredTime);
						}
						else
						{
							validationMessage = "";
						}
					}
					else if (hasSelectedLabs == false)
					{
						// With no labs chosen the message is empty, so the default alert shows
						// instead of a toast.
						validationMessage = "";
					}
					else
					{
						isValidPage = true;
					}
					break;
				case 1:
					isValidPage = true;
					break;
			}
			if (isValidPage)
			{
				// Advances, restyles, refreshes the adapter around setCurrentItem, then resets the
				// buttons.
				currentPage = currentPage + pageStep;
				updateTabStyles(currentPage, true);
				adapter.notifyDataSetChanged();
				
				pager.setCurrentItem(currentPage);
				adapter.notifyDataSetChanged();
				updateNavigationButtons();
			}
			else
			{
				// A non-empty message shows as a toast, and an empty one falls back to the alert.
				if (!TextUtils.isEmpty(validationMessage))
				{
					Toast.makeText(this, validationMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					showAlertDialog(defaultErrorMessage);
				}
			}
		}
		else if (v == prevButton)
		{
			// There is no lower bound check; hiding prev on page 0 is what keeps currentPage at 0
			// or above.
			currentPage = currentPage - pageStep;
			updateTabStyles(currentPage, false);
			adapter.notifyDataSetChanged();
			pager.setCurrentItem(currentPage);
			adapter.notifyDataSetChanged();
			updateNavigationButtons();
		}
		
	}
	
}
