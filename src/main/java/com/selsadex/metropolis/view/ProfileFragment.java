/*
 * Lets the user pick the patient from the family list, the lab, and a preferred visit date and
 * time for a lab test order, and writes each choice into fields of the hosting LabTestActivity.
 * onCreateView binds the views, sets the activity's sessionCount to FIRST (lab visit) or SECOND
 * (home visit), and calls resetDateTime to compute the earliest allowed date and the allowed time
 * window. The date picker checks the chosen day against the lab's working hours (loadVisitTimes)
 * or the fixed home visit hours (loadHoursForDay). The time picker then checks the chosen time
 * against that window. Picking a new lab in LabtestSearchActivity clears the chosen time and
 * reloads the working hours.
 */
package com.selsadex.metropolis.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ParseException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.ActionCallback;
import com.selsadex.controller.DatePickerFragment;
import com.selsadex.controller.TimePickerFragment;
import com.selsadex.metropolis.LabTestActivity;
import com.selsadex.metropolis.PageState;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.StateCityAdapter;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.ValueRecord;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.view.DialogHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment for selecting the family member, the lab and the preferred visit
 * date and time of a lab test order.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener,
		ActionCallback {

	/**
	 * Every LabTestActivity cast below assumes the host activity is a LabTestActivity; any other
	 * host throws ClassCastException on the first cast.
	 */
	protected ScrollView scrollView;

	/*
	 * UI components
	 */
	protected Spinner familyMembersSpinner;

	protected RelativeLayout dateTimeLayout;

	protected ImageView dateTimeSelectIcon;

	protected EditText preferredDateEdit;

	protected EditText preferredTimeEdit;

	protected EditText labNameEdit;

	protected EditText labLocationEdit;

	private TextView whatThisText;

	/**
	 * Chosen date and time; selectedMonth is 1-based, unlike Calendar.MONTH, so March is stored as
	 * 3.
	 */
	protected int selectedYear;

	protected int selectedMonth;

	protected int selectedDay;

	protected int selectedHour;

	protected int selectedMinute;

	/**
	 * Day number from 1 for Monday to 7 for Sunday, converted from Calendar.DAY_OF_WEEK. It is
	 * compared with the working-hours day numbers and with sundayValue.
	 */
	protected int dayOfWeek;

	/**
	 * Earliest allowed date, set by resetDateTime and passed to the date picker as minDate;
	 * onDateSet and onTimeSet also write its hour and minute fields.
	 */
	Calendar calendar;

	private int positionId;

	StateCityAdapter adapter;

	private ProgressBar progressBar;

	/*
	 * Application resources
	 */
	Context appContext;

	Activity activity;

	private MetropolisDatabase profileRepository;

	LinearLayout preferredTimeLayout;

	String validationMessage;

	private FamilyMemberManager userSession;

	private LinearLayout labLayout;

	private LinearLayout labTestAndLocationLayout;

	private View horizontalLineLab;

	View horizontalLinePreferredTime;

	private RelativeLayout labVisitOrHomeLayout;

	private CheckBox labVisitCheckBox;

	/**
	 * Bounds of the allowed visit window, filled by loadVisitTimes or loadHoursForDay and read by
	 * onTimeSet through AppUtils.isWithinTimeWindow.
	 */
	int startHour = 0;

	int startMinute = 0;

	int endHour = 0;

	int endMinute = 0;

	/**
	 * Matches the Sunday value of the dayOfWeek mapping, so loadHoursForDay can detect Sunday.
	 */
	private int sundayValue = 7;

	/**
	 * Creates the fragment with an empty arguments bundle; no arguments are read back in this
	 * class.
	 */
	public static ProfileFragment newInstance() {
		ProfileFragment instance = new ProfileFragment();
		instance.setArguments(new Bundle());
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout root's own layout parameters are not applied
		// against the container.
		View view = inflater.inflate(R.layout.profile_fragment_layout, null);

		activity = getActivity();
		appContext = activity.getApplicationContext();
		/*
		 * Initializing database
		 */
		profileRepository = MetropolisDatabase.getInstance(appContext);
		// Builds the UI, loads the family list, and sets the page mode in the activity before the
		// first date and time calculation.
		profileRepository.getDatabase();

		/*
		 * UI View Initialization
		 */
		familyMembersSpinner = (Spinner) view
				.findViewById(R.id.spnrFamilyMembers);
		dateTimeLayout = (RelativeLayout) view.findViewById(R.id.relDateTime);

		scrollView = (ScrollView) view.findViewById(R.id.scrollMiddleView);
		scrollView.setBackgroundColor(getResources().getColor(R.color.White));
		dateTimeLayout.setBackgroundColor(getResources().getColor(
				R.color.color_order_lab_tab_default));

		dateTimeSelectIcon = (ImageView) view
				.findViewById(R.id.imgDateTimeSelect);
		preferredDateEdit = (EditText) view
				.findViewById(R.id.edtPreferredDate);
		progressBar = (ProgressBar) view.findViewById(R.id.pbLoadingSmall);
		preferredTimeEdit = (EditText) view
				.findViewById(R.id.edtPreferredTime);
		labNameEdit = (EditText) view.findViewById(R.id.edtSelectLab);
		labLocationEdit = (EditText) view.findViewById(R.id.edtLabLocation);
		labLayout = (LinearLayout) view.findViewById(R.id.lnrLab);
		labTestAndLocationLayout = (LinearLayout) view
				.findViewById(R.id.lnrLabtestAndLocation);

		preferredTimeLayout = (LinearLayout) view
				.findViewById(R.id.lnrPreferredTime);
		horizontalLineLab = view.findViewById(R.id.horizontalLineLab);
		horizontalLinePreferredTime = view
				.findViewById(R.id.horizontalLinePreferredTime);
		labVisitOrHomeLayout = (RelativeLayout) view
				.findViewById(R.id.rltLabVisitOrHomeVisit);

		labVisitCheckBox = (CheckBox) view
				.findViewById(R.id.checkLabVisitOrHomeVisit);
		whatThisText = (TextView) view.findViewById(R.id.txtWhatThis);
		whatThisText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		/*
		 * Get family list of the user
		 */
		userSession = ((CoreSystemContext) appContext)
				.getFamilyList(appContext);
		// The adapter keeps the current members list; onAction later swaps in a refreshed list.
		adapter = new StateCityAdapter(activity, userSession.members);
		familyMembersSpinner.setAdapter(adapter);
		familyMembersSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// Selections change the activity's patient fields only while the activity
						// reports page 0. The entry's version becomes patientId as a string, its
						// given and family names joined by a space become labCity, and the
						// position is kept as lastIndex for restoring the spinner.
						if (((LabTestActivity) activity).currentPage == 0) {
							PatientRegistration entry = adapter
									.getEntry(position);
							((LabTestActivity) activity).patientId = entry.version
									+ "";
							((LabTestActivity) activity).labCity = entry.givenName
									+ " " + entry.familyName;
							((LabTestActivity) activity).loadingView = entry;
							((LabTestActivity) activity).lastIndex = position;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {

					}
				});

		// While the family list is in STATE_TWO, the spinner may be incomplete. The progress bar
		// stays visible and this fragment listens until onAction delivers the list; onDestroy
		// removes the listener.
		if (userSession.status == FamilyMemberManager.ListMode.STATE_TWO) {
			progressBar.setVisibility(View.VISIBLE);
			userSession.addListener(this);
		}

		// Direct booking skips lab choice entirely and uses home visit hours. Otherwise the order
		// starts in lab visit mode.
		if (((LabTestActivity) activity).directBooking) {
			((LabTestActivity) activity).sessionCount = PageState.SECOND;
			hideLabSection();
		} else {
			((LabTestActivity) activity).sessionCount = PageState.FIRST;
			// Only in the modeEighteenth flow can the user switch to a home visit and open the lab
			// search. In every other flow the lab fields show the activity's lab but are disabled.
			if (((LabTestActivity) activity).actionFlag == AppConstants.modeEighteenth) {
				labVisitOrHomeLayout.setVisibility(View.VISIBLE);
				fillLabFields();
				showLabSection();

				labTestAndLocationLayout.setEnabled(true);
				labTestAndLocationLayout.setClickable(true);
				labTestAndLocationLayout.setFocusable(true);
			} else {
				fillLabFields();
				labNameEdit.setClickable(false);
				labNameEdit.setEnabled(false);

				labLocationEdit.setClickable(false);
				labLocationEdit.setEnabled(false);

				labTestAndLocationLayout.setEnabled(false);
				labTestAndLocationLayout.setClickable(false);
				labTestAndLocationLayout.setFocusable(false);
			}
		}

		preferredDateEdit.setOnClickListener(this);
		preferredTimeEdit.setOnClickListener(this);

		dateTimeSelectIcon.setOnClickListener(this);
		labNameEdit.setOnClickListener(this);
		labLocationEdit.setOnClickListener(this);

		labTestAndLocationLayout.setOnClickListener(this);
		whatThisText.setOnClickListener(this);
		// Checking the box switches to a home visit: the lab section is hidden and sessionCount
		// becomes SECOND. Later date picks then use loadHoursForDay instead of the lab's working
		// hours. The window already loaded is not recomputed until the next date pick.
		labVisitCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							hideLabSection();
							((LabTestActivity) activity).sessionCount = PageState.SECOND;
						} else {
							showLabSection();
							((LabTestActivity) activity).sessionCount = PageState.FIRST;
						}
					}
				});

		// Runs last because resetDateTime reads the sessionCount set above and loadVisitTimes
		// needs the time row views already bound.
		resetDateTime();

		return view;
	}

	/**
	 * Hides the lab row and its divider together so no separator is left behind.
	 */
	final void hideLabSection() {
		labLayout.setVisibility(View.GONE);
		horizontalLineLab.setVisibility(View.GONE);
	}

	final void showLabSection() {
		labLayout.setVisibility(View.VISIBLE);
		horizontalLineLab.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the lab name and location already held by the activity; the location field is made
	 * visible even when empty.
	 */
	private void fillLabFields() {
		labNameEdit.setText(((LabTestActivity) activity).labName);
		labLocationEdit.setText(((LabTestActivity) activity).labLocation);
		labLocationEdit.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the earliest allowed date and reloads the allowed hours for it. Before the
	 * eighteenValue hour it is tomorrow. Otherwise, depending on the minute check, it is tomorrow
	 * or the day after. It is also called after an invalid date or time pick to restore defaults.
	 */
	@SuppressLint("NewApi")
	final void resetDateTime() {
		calendar = Calendar.getInstance();
		int mCurrentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int mCurrentMin = calendar.get(Calendar.MINUTE);

		if (mCurrentHour < AppConstants.eighteenValue)
			calendar.add(Calendar.DATE, 1);
		else if (mCurrentMin < AppConstants.zeroValueC)
			calendar.add(Calendar.DATE, 1);
		else
			calendar.add(Calendar.DATE, 2);

		selectedYear = calendar.get(Calendar.YEAR);
		selectedMonth = calendar.get(Calendar.MONTH) + 1;
		selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
		selectedMinute = calendar.get(Calendar.MINUTE);

		// Converts Calendar's Sunday=1 to Saturday=7 numbering into Monday=1 to Sunday=7. For
		// example, Wednesday (4) becomes 3 and Sunday (1) becomes 7.
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if (dayOfWeek == Calendar.SUNDAY)
			dayOfWeek = 7;
		else
			dayOfWeek = dayOfWeek - 1;

		if (((LabTestActivity) activity).sessionCount == PageState.FIRST)
			loadVisitTimes();
		else
			loadHoursForDay(dayOfWeek);
	}

	/**
	 * Method to load home visit hours for the given day
	 * 
	 * @param selectedDay
	 *            - day of the week
	 */
	final void loadHoursForDay(int selectedDay) {
		// Sunday uses the B set of hour and minute constants; every other day uses the A set. The
		// resulting range is also written into the activity's defaultErrorMessage, which onTimeSet
		// shows when a time falls outside it.
		if (selectedDay == sundayValue) {
			startHour = AppConstants.sixValueB;
			startMinute = AppConstants.thirtyValueB;
			endHour = AppConstants.nineteenValueB;
			endMinute = AppConstants.zeroValueB;
		} else {
			startHour = AppConstants.sixValueA;
			startMinute = AppConstants.thirtyValueA;
			endHour = AppConstants.nineteenValueA;
			endMinute = AppConstants.zeroValueA;
		}

		validationMessage = getString(R.string.home_visit_appointment_time_validation_msg)
				+ " "
				+ AppUtils.formatTime(startHour + ":" + startMinute)
				+ " to "
				+ AppUtils.formatTime(endHour + ":" + endMinute);

		((LabTestActivity) activity).defaultErrorMessage = validationMessage;
	}

	/**
	 * Method to load recommended hours for LAB VISIT - Order Lab Tests
	 */
	final void loadVisitTimes() {
		// Scans the location's working-hours records for one whose subtitle, parsed as an int,
		// equals dayOfWeek. Its code and detail are "H:M" start and end times; "09:30" becomes
		// startHour 9 and startMinute 30.
		ArrayList<ValueRecord> times = profileRepository
				.getWorkingHours(((LabTestActivity) activity).locationId);
		if (times.size() > 0)
			for (int i = 0; i < times.size(); i++) {
				// timeSelected ends false only when a record matches, because the loop breaks
				// right after setting it. With no match, or an empty list, it ends true, which
				// callers treat as the lab being closed that day. The window fields then keep
				// their previous values.
				if (dayOfWeek == Integer.parseInt(times.get(i).subtitle)) {
					((LabTestActivity) activity).timeSelected = false;
					preferredTimeLayout.setVisibility(View.VISIBLE);
					horizontalLinePreferredTime.setVisibility(View.VISIBLE);
					String starttingTime = times.get(i).code;
					String endTime = times.get(i).detail;
					String startHours[] = starttingTime.split(":");
					String endHours[] = endTime.split(":");
					startHour = Integer.parseInt(startHours[0]);
					startMinute = Integer.parseInt(startHours[1]);
					endHour = Integer.parseInt(endHours[0]);
					endMinute = Integer.parseInt(endHours[1]);

					validationMessage = getString(R.string.visit_appointment_time_validation_msg)
							+ " "
							+ AppUtils.formatTime(times.get(i).code)
							+ " to "
							+ AppUtils.formatTime(times.get(i).detail);
					((LabTestActivity) activity).defaultErrorMessage = validationMessage;

					break;
				} else {
					((LabTestActivity) activity).timeSelected = true;
				}

			}
		else {
			((LabTestActivity) activity).timeSelected = true;
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Opens the lab search. Using the fragment's startActivityForResult routes the result to
		// this fragment's onActivityResult under request code 122. actionFlag is forwarded only
		// when positive.
		if (viewId == R.id.lnrLabtestAndLocation || viewId == R.id.edtSelectLab
				|| viewId == R.id.edtLabLocation) {
			Intent intent = new Intent(activity, LabtestSearchActivity.class);
			intent.putExtra("returnLabLocation", true);
			if (((LabTestActivity) activity).actionFlag > 0) {
				intent.putExtra("actionFlag",
						((LabTestActivity) activity).actionFlag);
			}
			// Request code for the lab details result
			startActivityForResult(intent, 122);
			activity.overridePendingTransition(R.anim.bottom_in,
					R.anim.empty_anim);
		} else if (viewId == R.id.edtPreferredDate) {
			((LabTestActivity) activity).setBottomLayoutVisible(false);
			DatePickerFragment mDatePicker = DatePickerFragment
					.newInstance(DatePickerFragment.DatePickerMode.FIRST - 1);
			// The date picker cannot go before the date computed by resetDateTime.
			mDatePicker.minDate = calendar;
			mDatePicker.dateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					boolean flag = true;
					selectedYear = year;
					selectedMonth = monthOfYear + 1;
					selectedDay = dayOfMonth;

					// Builds a calendar on the chosen date only to read its weekday, then applies
					// the same Sunday=7 conversion as resetDateTime.
					Calendar mCalendar = Calendar.getInstance();
					mCalendar.set(Calendar.YEAR, selectedYear);
					mCalendar.set(Calendar.MONTH, monthOfYear);
					mCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
					dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
					if (dayOfWeek == Calendar.SUNDAY)
						dayOfWeek = 7;
					else
						dayOfWeek = dayOfWeek - 1;

					// A date that AppUtils.compareWithToday rejects with 0 shows a toast and
					// restores the default date. flag is false, so the bottom layout stays hidden
					// and the date/time panel stays open.
					if (AppUtils.compareWithToday(selectedYear, selectedMonth,
							selectedDay) == 0) {
						flag = false;
						Toast.makeText(
								appContext,
								getResources().getString(
										R.string.DateValidationMsg),
								Toast.LENGTH_LONG).show();
						resetDateTime();
					} else {
						/*
						 * Set the selected date in the EditText
						 */

						String selectedDate = selectedDay + "/"
								+ selectedMonth + "/"
								+ selectedYear;
						try {
							selectedDate = AppUtils.convertDateFormat(selectedDate,
									"dd/MM/yyyy",
									"dd MMM, yyyy");
							preferredDateEdit.setText(selectedDate);
							((LabTestActivity) activity).selectedDate = selectedDate;
						} catch (ParseException e) {
							e.printStackTrace();
						}

						/*
						 * Reset Default time for selected date
						 */
						Calendar now = Calendar.getInstance();
						selectedHour = now.get(Calendar.HOUR_OF_DAY);
						selectedMinute = now.get(Calendar.MINUTE);

						calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
						calendar.set(Calendar.MINUTE, selectedMinute);

						((LabTestActivity) activity).selectedTime = null;
						preferredTimeEdit
								.setText("");
						((LabTestActivity) activity).hasSelectedLabs = false;

						// In lab visit mode the chosen weekday is checked against the lab's hours.
						// If loadVisitTimes found no record for it, the time row is hidden and an
						// alert names the closed day.
						if (((LabTestActivity) activity).sessionCount == PageState.FIRST) {
							loadVisitTimes();
							if (((LabTestActivity) activity).timeSelected) {
								validationMessage = getString(R.string.lab_closed_msg)
										+ " "
										+ AppUtils.getDayName(dayOfWeek)
										+ getString(R.string.day);
								((LabTestActivity) activity).defaultErrorMessage = validationMessage;

								preferredTimeLayout.setVisibility(View.GONE);
								horizontalLinePreferredTime
										.setVisibility(View.GONE);
								((LabTestActivity) activity)
										.showAlertDialog(((LabTestActivity) activity).defaultErrorMessage);
								flag = true;
							}
						} else {
							loadHoursForDay(dayOfWeek);
						}
					}

					if (flag) {
						dateTimeLayout.setVisibility(View.GONE);
						((LabTestActivity) activity).setBottomLayoutVisible(true);
					}
				}
			};
			mDatePicker.show(((LabTestActivity) activity)
					.getSupportFragmentManager(), "mDatePicker");
		} else if (viewId == R.id.edtPreferredTime) {
			// A time can be picked only after a date, because isValidTime and the window both
			// depend on the chosen day.
			if (preferredDateEdit.getText().toString() != null
					&& preferredDateEdit.getText().toString().length() > 0) {
				((LabTestActivity) activity).setBottomLayoutVisible(false);
				TimePickerFragment mTimePicker = new TimePickerFragment();
				mTimePicker.timeSetListener = new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						boolean flag = true;
						Logger.debug("TAG", "TIME, ProfileFragment, onTimeChanged");
						selectedHour = hourOfDay;
						selectedMinute = minute;

						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);

						// AppUtils.isValidTime checks the full chosen date and time together. On
						// failure a toast is shown and resetDateTime restores the default date and
						// window, and flag keeps the panel open.
						if (!AppUtils.isValidTime(selectedYear, selectedMonth,
								selectedDay, selectedHour, selectedMinute)) {
							flag = false;
							Toast.makeText(
									appContext,
									getResources().getString(
											R.string.TimeValidationMsg),
									Toast.LENGTH_LONG).show();
							resetDateTime();
						} else {
							/*
							 * Set the selected time in the EditText
							 */
							String selectedTime = selectedHour
									+ ":" + selectedMinute;
							try {
								selectedTime = AppUtils.convertDateFormat(selectedTime,
										"HH:mm",
										"hh:mm a");
								preferredTimeEdit.setText(selectedTime);

								((LabTestActivity) activity).selectedTime = selectedTime;
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// hasSelectedLabs is true only when the time lies inside the window
							// from loadVisitTimes or loadHoursForDay. Outside it, the stored
							// defaultErrorMessage is shown when it is non-empty.
							if (AppUtils.isWithinTimeWindow(startHour, startMinute, endHour,
									endMinute, selectedHour, selectedMinute)) {
								((LabTestActivity) activity).hasSelectedLabs = true;
							} else {
								((LabTestActivity) activity).hasSelectedLabs = false;
								if (((LabTestActivity) activity).defaultErrorMessage != null
										&& ((LabTestActivity) activity).defaultErrorMessage
												.length() > 0) {
									((LabTestActivity) activity)
											.showAlertDialog(((LabTestActivity) activity).defaultErrorMessage);
								}
							}
						}

						if (flag) {
							dateTimeLayout.setVisibility(View.GONE);
							((LabTestActivity) activity)
									.setBottomLayoutVisible(true);
						}
					}
				};
				mTimePicker.show(
						((LabTestActivity) activity).getSupportFragmentManager(),
						"mTimePicker");

			} else {
				Toast.makeText(appContext, getString(R.string.SelectPreferredDate), Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.imgDateTimeSelect) {
			// The date/time select icon has no action
		} else if (viewId == R.id.txtWhatThis) {
			// Shows the explanation text in a dialog with a close button and an empty second
			// argument, tagged with dialogActionWhatIsThis.
			DialogHelper helper = new DialogHelper();
			helper.showConfirmDialog(activity,
					getString(R.string.close),
					"",
					getString(R.string.whatsThisMsg),
					AppConstants.dialogActionWhatIsThis);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// When the fragment is restored, the spinner is reselected from the activity's
			// lastIndex, and the location field is shown again if the activity still has a lab
			// location.
			positionId = savedInstanceState.getInt("positionId");
			familyMembersSpinner
					.setSelection(((LabTestActivity) activity).lastIndex);
			if (((LabTestActivity) activity).labLocation != null)
				labLocationEdit.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle
	 * )
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved before calling super so the key is in the bundle that onActivityCreated reads
		// back.
		outState.putInt("positionId", positionId);

		super.onSaveInstanceState(outState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onViewStateRestored(android.os.Bundle)
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for the lab search request code 122 is handled. LabName,
		// LabLocation and LocationID extras are copied into the activity, and LocationID drives
		// the next loadVisitTimes.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 122) {
			String profileLabName = data.getStringExtra("LabName");
			String profileLabLocation = data.getStringExtra("LabLocation");

			((LabTestActivity) activity).labName = profileLabName;
			((LabTestActivity) activity).locationId = data
					.getStringExtra("LocationID");
			((LabTestActivity) activity).labLocation = profileLabLocation;

			labNameEdit.setText(profileLabName);
			labLocationEdit.setVisibility(View.VISIBLE);
			labLocationEdit.setText(profileLabLocation);

			((LabTestActivity) activity).hasSelectedLabs = false;
			((LabTestActivity) activity).selectedTime = null;
			preferredTimeEdit.setText("");
			if (((LabTestActivity) activity).sessionCount == PageState.FIRST) {
				loadVisitTimes();
				// A lab closed on the chosen day gets the closed-day message, as a date pick does.
				if (((LabTestActivity) activity).timeSelected
						&& preferredDateEdit.getText().toString().length() > 0) {
					// Unlike the date pick, no alert dialog is shown here; the message is only
					// stored for later display.
					validationMessage = getString(R.string.lab_closed_msg)
							+ " "
							+ AppUtils.getDayName(dayOfWeek)
							+ getString(R.string.day);
					((LabTestActivity) activity).defaultErrorMessage = validationMessage;
					preferredTimeLayout.setVisibility(View.GONE);
					horizontalLinePreferredTime.setVisibility(View.GONE);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the addListener call in onCreateView so the family manager stops calling
		// onAction on a destroyed fragment.
		if (userSession != null) {
			userSession.removeListener(this);
		}
	}

	@Override
	public final void onAction() {
		// Called by the family manager when the list finishes loading. It hides the spinner's
		// progress bar and re-reads the list from the application context. The new members go into
		// the existing adapter so the current spinner selection callback stays attached.
		progressBar.setVisibility(View.GONE);
		userSession = ((CoreSystemContext) appContext)
				.getFamilyList(appContext);
		adapter.items = userSession.members;
		adapter.notifyDataSetChanged();
	}
}
