/*
 * Shows a dialog for setting a patient's reminders: a repeat-mode spinner, rows of
 * hour/minute/am-pm time slots, weekday toggle buttons, day/month/year spinners, a duration and a
 * second-alert choice. newInstance packs the arguments, and onCreateView reads them, fills the
 * spinners, loads stored reminders and then builds the weekday buttons. Edits are tracked in three
 * lists: oldReminders holds what was loaded, newReminders holds what will be scheduled, and
 * removedReminders holds what will be cancelled. On Done, the slots are moved if weekdays changed,
 * removed reminders are cancelled, each new reminder gets its trigger times, and then they are
 * saved or scheduled and the ids are returned to the target fragment.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.reminders.Reminder;
import com.selsadex.controller.reminders.Reminder.ReminderCategory;
import com.selsadex.controller.reminders.ReminderAlarmManager;
import com.selsadex.controller.reminders.ReminderAlarmManager.RepeatMode;
import com.selsadex.controller.reminders.ReminderTime;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.custom.views.CustomizableTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Serves as the click listener for its buttons and the shared selection listener for its spinners;
 * onItemSelected tells the spinners apart by comparing identity.
 */
public class ReminderSettingDialogFragment extends DialogFragment implements OnClickListener, OnItemSelectedListener {

	// views
	LinearLayout setDurationContainer, weekdaysContainer, timeSlotsContainer, pickADateContainer;
	RelativeLayout weekdaysLayout;
	Spinner selectDaySpinner;
	Spinner daySpinner, numberSpinner, durationSpinner, monthSpinner, yearSpinner, secondAlertSpinner;
	/**
	 * A spinner position is used directly as a RepeatMode ordinal (RepeatMode.values()[position]
	 * and mode.ordinal()), so this order must match RepeatMode's declaration order. onItemSelected
	 * also compares these exact strings.
	 */
	private String[] repeatOptions = { "Everyday", "On same day", "A day before", "Pick a date", "Specific days" };
	/**
	 * Positions 0, 1 and 2 map to Calendar.DATE, MONTH and YEAR in buildReminderSchedule; the text
	 * itself is only shown.
	 */
	private String[] durationUnits = { "days  ", "months", "years", };
	private String[] dayStrings, monthStrings, yearStrings;
	private final String[] monthAbbreviations = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (1) maps to "Sun". SPECIFIC_DAYS also
	 * compares these elements by reference.
	 */
	private String[] weekdayAbbreviations = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	/**
	 * The chosen text is stored in the second-alert reminder's description and matched against it
	 * when reloading and when the choice changes.
	 */
	private String[] secondAlertOptions = {"None", "5 min before", "1 day before"};
	CustomizableTextView addMoreSlotText;
	// keep track of weekdays selected
	ArrayList<String> selectedWeekdays, existingWeekdays, deselectedWeekdays;
	/**
	 * Database ids from saveReminders, sent to the target fragment only for the add action.
	 */
	ArrayList<Long> addedReminderIds;
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Size of the green round background, reused as each weekday button's width and height so the
	 * background fits.
	 */
	int bitmapWidth;
	int bitmapHeight;

	// patient details
	long patientId, personId, dataAccessId;
	String patientName, eventDate, actionOnData;
	/**
	 * When true, Cancel closes without sending RESULT_CANCELED to the target fragment.
	 */
	boolean reminderAlreadyEnabled;
	/**
	 * selectedDate follows the day/month/year spinners and is used only by PICK_A_DATE.
	 * eventCalendar stays null if eventDate cannot be parsed.
	 */
	private Calendar selectedDate, eventCalendar;
	private ReminderCategory reminderType;
	/**
	 * The reminder whose repeating flag is true. It does not get a time-slot row, and a change of
	 * repeat mode keeps it in newReminders.
	 */
	Reminder secondAlertReminder;
	/**
	 * A loaded reminder moves from oldReminders to removedReminders on its first edit, and a copy
	 * is queued in newReminders. Reminders in removedReminders are cancelled on Done; those in
	 * newReminders are scheduled.
	 */
	ArrayList<Reminder> newReminders, oldReminders, removedReminders;
	private MetropolisDatabase reminderDataManager;
	private Context appContext;
	private ReminderAlarmManager reminderController;
	/**
	 * Repeat position last applied. onItemSelected discards all slots only when the new position
	 * differs from it.
	 */
	private int previousRepeatIndex;
	/**
	 * Set by every slot added with a view, including the one added on load when none exist; Done
	 * checks it before saving.
	 */
	private boolean reminderAdded;
	ImageButton closeButton, cancelButton, doneButton;

	/**
	 * This method sets the id of the patient whose reminder details are to be shown
	 * 
	 * @param patientId the id of the patient
	 */
	public static ReminderSettingDialogFragment newInstance(long patientId, long personId, String patientName, String reminderType, String eventDate, String actionOnData, long dataAccessId, boolean isReminderAlreadyEnabled) {
		// this is used for creating an instance of this dialog fragment from outside
		// this class
		ReminderSettingDialogFragment fragment = new ReminderSettingDialogFragment();

		// These keys must match the ones read in onCreateView. reminderType must be the exact name
		// of a ReminderCategory constant, because ReminderCategory.valueOf throws
		// IllegalArgumentException for any other string.
		Bundle args = new Bundle();
		args.putLong("patientId", patientId);
		args.putLong("personId", personId);
		args.putString("patientName", patientName);
		args.putString("reminderType", reminderType);
		args.putString("eventDate", eventDate);
		args.putString("actionOnData", actionOnData);
		args.putLong("dataAccessId", dataAccessId);
		args.putBoolean("isReminderAlreadyEnabled", isReminderAlreadyEnabled);

		// set the argument bundle, so that it will be available inside the fragment
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept early for the host; onCreateView sets it again from getActivity before using it.
		this.activity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must run before the dialog's content is set, which DialogFragment does
		// after this method returns.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		View dialogView = inflater.inflate(R.layout.reminder_setting_dialog, container, false);
		selectDaySpinner = (Spinner) dialogView.findViewById(R.id.spnrSelectDay);
		numberSpinner = (Spinner) dialogView.findViewById(R.id.spnrNumber);
		durationSpinner = (Spinner) dialogView.findViewById(R.id.spnrDuration);
		daySpinner = (Spinner) dialogView.findViewById(R.id.spnrDay);
		monthSpinner = (Spinner) dialogView.findViewById(R.id.spnrMonth);
		yearSpinner = (Spinner) dialogView.findViewById(R.id.spnrYear);
		secondAlertSpinner = (Spinner) dialogView.findViewById(R.id.spnrSecondAlertOption);
		weekdaysContainer = (LinearLayout) dialogView.findViewById(R.id.lnrWeekdays);
		weekdaysLayout = (RelativeLayout) dialogView.findViewById(R.id.rltWeekdaysContainer);
		timeSlotsContainer = (LinearLayout) dialogView.findViewById(R.id.lnrTimeSlotsContainer);
		setDurationContainer = (LinearLayout) dialogView.findViewById(R.id.lnrSetDuration);
		closeButton = (ImageButton) dialogView.findViewById(R.id.imgCloseSetDate);
		cancelButton = (ImageButton) dialogView.findViewById(R.id.imgCancel);
		doneButton = (ImageButton) dialogView.findViewById(R.id.imgDone);
		pickADateContainer = (LinearLayout) dialogView.findViewById(R.id.lnrPickADateContainer);

		addMoreSlotText = (CustomizableTextView) dialogView.findViewById(R.id.txtAddMoreSlot);

		// The cast requires ic_round_green_bg to be a bitmap drawable; only its pixel size is
		// kept.
		BitmapDrawable bitmapDrawable = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_round_green_bg));
		bitmapWidth = bitmapDrawable.getBitmap().getWidth();
		bitmapHeight = bitmapDrawable.getBitmap().getHeight();

		Bundle args = getArguments();

		if (args != null) {
			patientId = args.getLong("patientId");
			personId = args.getLong("personId");
			patientName = args.getString("patientName");
			// Throws if the argument is missing or does not name a constant.
			reminderType = ReminderCategory.valueOf(args.getString("reminderType"));
			eventDate = args.getString("eventDate");
			actionOnData = args.getString("actionOnData");
			dataAccessId = args.getLong("dataAccessId");
			reminderAlreadyEnabled = args.getBoolean("isReminderAlreadyEnabled");
			// If parsing fails, eventCalendar stays null. ON_SAME_DAY, A_DAY_BEFORE and the
			// second-alert spinner all read it.
			java.util.Date eventTime = AppUtils.parseDate(eventDate, "dd MMM, yyyy HH:mm:ss aa");
			if (eventTime != null) {
				eventCalendar = Calendar.getInstance();
				eventCalendar.setTime(eventTime);
			}
		}
		selectedDate = Calendar.getInstance();
		activity = getActivity();
		appContext = activity.getApplicationContext();
		selectedWeekdays = new ArrayList<>();
		existingWeekdays = new ArrayList<>();
		deselectedWeekdays = new ArrayList<>();
		addedReminderIds = new ArrayList<>();
		newReminders = new ArrayList<>();
		oldReminders = new ArrayList<>();
		removedReminders = new ArrayList<>();
		reminderDataManager = MetropolisDatabase.getInstance(appContext);
		reminderDataManager.getDatabase();
		reminderController = ReminderAlarmManager.getInstance(appContext);
		// The order matters. selectSpinnerItem does nothing until a spinner has an adapter, so
		// setupSpinners must run first. loadExistingReminders fills existingWeekdays, which
		// addWeekdayButtons reads to mark days as already selected.
		setupSpinners();
		loadExistingReminders();
		addWeekdayButtons();

		// attach listeners
		closeButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		addMoreSlotText.setOnClickListener(this);

		return dialogView;
	}

	/**
	 * Linear search by equals. It returns 0 when there is no match, so an unknown day name is
	 * treated as the first entry ("Sun").
	 */
	private static int indexOf(String[] array, String item) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(item)) { return i; }
		}
		return 0;
	}

	/**
	 * Builds a reminder without a time-slot row and queues it in newReminders. It is used for
	 * edited copies of loaded reminders (isRepeat false) and for the second alert (isRepeat true).
	 * The Calendar is stored as given, not copied, so later changes to it reach this reminder.
	 */
	private Reminder createReminder(Calendar selectedTime, boolean isRepeat) {
		Reminder reminder = new Reminder();
		reminder.nextAlarmTime = patientId;
		reminder.timestamp = personId;
		reminder.title = patientName;
		reminder.manager = reminderType;

		reminder.calendar = selectedTime;
		reminder.repeating = isRepeat;

		reminder.label = buildReminderMessage(selectedTime);
		Logger.debug("TAG", "SelectedDate, addReminderWithoutView address= " + reminder);// debug
		newReminders.add(reminder);
		return reminder;
	}

	/**
	 * Like createReminder, but it also adds an editable time-slot row (isLive true) and sets
	 * reminderAdded. The repeating flag is left at its default.
	 */
	private Reminder addReminderWithView(Calendar selectedTime) {
		Reminder reminder = new Reminder();
		reminder.nextAlarmTime = patientId;
		reminder.timestamp = personId;
		reminder.title = patientName;
		reminder.manager = reminderType;

		reminder.calendar = selectedTime;
		reminder.label = buildReminderMessage(selectedTime);

		Logger.debug("TAG", "SelectedDate, addReminder address= " + reminder);// debug

		addTimeSlotView(reminder, true);
		newReminders.add(reminder);
		reminderAdded = true;
		return reminder;
	}

	/**
	 * Each call creates a new adapter and registers the fragment as listener. Time-slot spinners
	 * replace that listener right after this call.
	 */
	private void setSpinnerItems(Spinner spinner, String[] data) {
		SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.custom_simple_spinner_item, R.layout.simple_custom_drop_down_item_white_bg, new ArrayList<Object>(Arrays.asList(data)));

		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
	}

	private void loadExistingReminders() {
		// Non-repeating reminders become slots. A repeating one is treated as the second alert and
		// taken out of the list.
		oldReminders.addAll(reminderDataManager.getReminders(personId, reminderType, dataAccessId, actionOnData));

		previousRepeatIndex = 0;
		for (int i = 0; i < oldReminders.size(); i++) {
			Reminder reminder = oldReminders.get(i);

			if (!reminder.repeating) {

				// Only the first stored trigger time sets the slot's clock time, even when a
				// reminder has several (one per weekday).
				long triggerTime = reminder.times.get(0).triggerTime;
				Calendar selectedTime = Calendar.getInstance();
				selectedTime.setTimeInMillis(triggerTime);
				reminder.calendar = selectedTime;
				addTimeSlotView(reminder, false);
				// Only the last non-repeating reminder decides the restored repeat mode and its
				// weekdays or picked date.
				if (i == oldReminders.size() - 1) {
					RepeatMode mode = reminder.category;
					previousRepeatIndex = mode.ordinal();

					if (mode == RepeatMode.SPECIFIC_DAYS) {
						ArrayList<ReminderTime> times = reminder.times;
						for (int j = 0; j < times.size(); j++) {
							ReminderTime eachTime = times.get(j);

							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(eachTime.triggerTime);
							// DAY_OF_WEEK runs from 1 (Sunday) to 7, so a Tuesday trigger gives 3
							// and the entry "Tue".
							int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // between 1 - 7
							String day = weekdayAbbreviations[dayOfWeek - 1];
							existingWeekdays.add(day);
						}

					} else if (mode == RepeatMode.PICK_A_DATE) {
						selectedDate = reminder.calendar;

					}
				}
			} else {
				// this is the second alert reminder
				secondAlertReminder = reminder;
				// The description holds the option text chosen earlier, so the matching entry is
				// preselected.
				selectSpinnerItem(secondAlertSpinner, secondAlertReminder.description);
				oldReminders.remove(reminder);
				// After the removal the next element shifts into index i. Decrementing means the
				// loop's i++ revisits that index instead of skipping it. For example, with [A, S,
				// B], removing S at 1 puts B at 1, and B is checked next.
				i--;
			}
		}

		// previousRepeatIndex already equals this position, so when onItemSelected reports it, the
		// loaded slots are kept rather than replaced.
		selectDaySpinner.setSelection(previousRepeatIndex);
		// loading date spinner items with current value of selectedDate calendar object
		selectSpinnerItem(daySpinner, twoDigits(selectedDate.get(Calendar.DAY_OF_MONTH)));
		selectSpinnerItem(monthSpinner, monthAbbreviations[selectedDate.get(Calendar.MONTH)]);
		// twoDigits leaves years unchanged (2024 stays "2024"). A year outside 1900–2099 has no
		// entry, so selectSpinnerItem falls back to position 0.
		selectSpinnerItem(yearSpinner, twoDigits(selectedDate.get(Calendar.YEAR)));

		// No time slot was loaded, so start with one slot at the current time. This also sets
		// reminderAdded.
		if (oldReminders.size() == 0) {
			Calendar selectedTime = Calendar.getInstance();
			addReminderWithView(selectedTime);
		}
	}

	/**
	 * Always moves at least one day before checking, then stops at the first date whose
	 * DAY_OF_WEEK - 1 equals index. From a Monday (2) toward index 4 ("Thu"), it adds 3 days. The
	 * caller only invokes it when the day differs.
	 */
	private static void advanceToWeekday(int index, Calendar localSelectedTime) {
		do {
			localSelectedTime.add(Calendar.DAY_OF_MONTH, 1);
		} while (localSelectedTime.get(Calendar.DAY_OF_WEEK) - 1 != index);

	}

	private void populateDayOptions(Spinner daySpinner, int selectedMonth, int selectedYear) {
		// populate day spinner options according to the selected month and year
		Calendar cal = Calendar.getInstance();
		// Day 28 is set first so that changing the month cannot roll the date forward. For
		// example, the 31st moved to February would become a March date.
		cal.set(Calendar.DAY_OF_MONTH, 28); // day 28 exists in every month
		cal.set(Calendar.MONTH, selectedMonth);
		cal.set(Calendar.YEAR, selectedYear);
		// Days in the chosen month and year, for example 29 for February 2024 and 28 for February
		// 2023.
		int dayOptionCount = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayStrings = new String[dayOptionCount];
		for (int i = 0; i < dayOptionCount; i++) {
			String value = "" + (i + 1);
			if (i + 1 < 10) {
				value = "0" + (i + 1);
			}
			dayStrings[i] = value;
		}
		// Replaces both dayStrings and the spinner's adapter; callers clamp the selected day using
		// the new dayStrings.length.
		setSpinnerItems(daySpinner, dayStrings);

	}

	/**
	 * isLive is false for loaded reminders. It decides whether an edit must first move the
	 * reminder out of oldReminders. The params objects are created per call, so margin changes
	 * apply only to this slot.
	 */
	private void addTimeSlotView(final Reminder reminder, final boolean isLive) {
		final int viewMargin = AppUtils.dpToPx(appContext, 10);

		final LinearLayout.LayoutParams childViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		childViewParams.gravity = Gravity.CENTER_HORIZONTAL;
		final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.bottomMargin = (viewMargin);
		rowParams.gravity = Gravity.CENTER_HORIZONTAL;

		// runOnUiThread runs the block immediately when already on the UI thread, as during
		// onCreateView and clicks.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// check if there is an old row
				LinearLayout timeSlotRow;
				if (timeSlotsContainer.getChildCount() > 0) {
					timeSlotRow = (LinearLayout) timeSlotsContainer.getChildAt(timeSlotsContainer.getChildCount() - 1);
					// Rows hold two slots. A third slot starts a new row with no side margin. A
					// second slot in a row gets a left margin to separate it from the first.
					if (timeSlotRow.getChildCount() == 2) {
						// create a new row
						timeSlotRow = new LinearLayout(activity);
						timeSlotRow.setLayoutParams(rowParams);
						timeSlotRow.setOrientation(LinearLayout.HORIZONTAL);
						timeSlotsContainer.addView(timeSlotRow);
					} else {
						// keep the view in the same row, set the childviewParams left margin
						childViewParams.leftMargin = viewMargin;
					}
				} else {
					// create a new row
					timeSlotRow = new LinearLayout(activity);
					timeSlotRow.setLayoutParams(rowParams);
					timeSlotRow.setOrientation(LinearLayout.HORIZONTAL);
					timeSlotsContainer.addView(timeSlotRow);

					// set the childrenViewParams right margin
					childViewParams.rightMargin = viewMargin;
				}

				Calendar selectedTime = reminder.calendar;

				// Thirteen entries "00"–"12". The listener maps "12" back to Calendar.HOUR 0, so
				// "00" and "12" both set hour 0.
				final String[] hours = new String[13];
				final String[] minutes = new String[60];
				final String[] amPm = new String[2];

				// add time slot childView
				final View timeSlotView = (View) inflater.inflate(R.layout.row_reminder_time, null);

				// hours
				for (int i = 0; i < 13; i++) {
					String value = String.valueOf(i);

					if (i < 10) {
						value = "0" + i;
					}
					hours[i] = value;
				}

				// minutes
				for (int i = 0; i < minutes.length; i++) {
					String value = String.valueOf(i);

					if (i < 10) {
						value = "0" + i;
					}
					minutes[i] = value;
				}

				// am pm
				amPm[0] = "am";
				amPm[1] = "pm";

				// set the values of the spinner
				final Spinner hourSpinner, minSpinner, amPmSpinner;
				hourSpinner = (Spinner) timeSlotView.findViewById(R.id.spnrHour);
				minSpinner = (Spinner) timeSlotView.findViewById(R.id.spnrMinute);
				amPmSpinner = (Spinner) timeSlotView.findViewById(R.id.spnrAMPM);

				setSpinnerItems(hourSpinner, hours);
				setSpinnerItems(minSpinner, minutes);
				setSpinnerItems(amPmSpinner, amPm);

				// Calendar.HOUR is 0–11, so 0 is shown as "12". For example, 12:30 pm (HOUR 0,
				// AM_PM 1) shows "12", "30", "pm".
				final int selectedHourNum = selectedTime.get(Calendar.HOUR);
				String hourText = twoDigits(selectedHourNum == 0 ? 12 : selectedHourNum);
				selectSpinnerItem(hourSpinner, hourText);
				selectSpinnerItem(minSpinner, twoDigits(selectedTime.get(Calendar.MINUTE)));
				// Calendar.AM_PM is 0 for AM and 1 for PM, which matches amPm's indexes.
				selectSpinnerItem(amPmSpinner, amPm[selectedTime.get(Calendar.AM_PM)]);

				hourSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						int selectedHour = Integer.parseInt(hours[pos]);
						Reminder reminderToEdit = reminder;
						Calendar localSelectedTime = reminderToEdit.calendar;
						// "12" is shown for hour 0 of the half day
						localSelectedTime.set(Calendar.HOUR, selectedHour == 12 ? 0 : selectedHour);
						Logger.debug("TAG", "SelectedDate, localSelectedTime.getTime = " + localSelectedTime.getTime()); // debug
						Logger.debug("TAG", "SelectedDate, reminder address= " + reminder);// debug
						Logger.debug("TAG", "SelectedDate, reminderToEdit address= " + reminderToEdit);// debug
						// On the first edit of a loaded reminder, it is queued for cancellation
						// and replaced by a new reminder sharing the same Calendar. Later edits
						// still change the old object's calendar, which that shared Calendar
						// carries into the replacement.
						if (!isLive && oldReminders.contains(reminderToEdit)) {
							Logger.debug("TAG", "SelectedDate," + "object contains in oldReminderList");
							removedReminders.add(reminderToEdit);
							oldReminders.remove(reminderToEdit);
							reminderToEdit = createReminder(localSelectedTime, false);
						}
						reminderToEdit.calendar = localSelectedTime;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

				minSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						int selectedMin = Integer.parseInt(minutes[pos]);
						Reminder reminderToEdit = reminder;
						Calendar localSelectedTime = reminderToEdit.calendar;
						// Minutes map one-to-one: position 7 is "07", which sets minute 7.
						localSelectedTime.set(Calendar.MINUTE, selectedMin);
						Logger.debug("TAG", "SelectedDate, localSelectedTime.getTime = " + localSelectedTime.getTime()); // debug
						Logger.debug("TAG", "SelectedDate, reminder address= " + reminder);// debug
						Logger.debug("TAG", "SelectedDate, reminderToEdit address= " + reminderToEdit);// debug
						if (!isLive && oldReminders.contains(reminderToEdit)) {
							Logger.debug("TAG", "SelectedDate," + "object contains in oldReminderList");
							removedReminders.add(reminderToEdit);
							oldReminders.remove(reminderToEdit);
							reminderToEdit = createReminder(localSelectedTime, false);
						}
						reminderToEdit.calendar = localSelectedTime;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

				amPmSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						Reminder reminderToEdit = reminder;
						Calendar localSelectedTime = reminderToEdit.calendar;
						// The position is 0 for "am" and 1 for "pm", the same values
						// Calendar.AM_PM uses.
						localSelectedTime.set(Calendar.AM_PM, pos);
						Logger.debug("TAG", "SelectedDate, reminder address= " + reminder);// debug
						Logger.debug("TAG", "SelectedDate, reminderToEdit address= " + reminderToEdit);// debug
						if (!isLive && oldReminders.contains(reminderToEdit)) {
							Logger.debug("TAG", "SelectedDate," + "object contains in oldReminderList");
							removedReminders.add(reminderToEdit);
							oldReminders.remove(reminderToEdit);
							reminderToEdit = createReminder(localSelectedTime, false);
						}
						reminderToEdit.calendar = localSelectedTime;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

				timeSlotView.setLayoutParams(childViewParams);
				timeSlotRow.addView(timeSlotView);
			}
		});

	}

	/**
	 * Pads only values below 10: 7 gives "07", and 12 and 2024 are unchanged.
	 */
	private static String twoDigits(int n) {
		String value = String.valueOf(n);

		if (n < 10) {
			value = "0" + n;
		}
		return value;
	}

	private String buildReminderMessage(Calendar selectedTime) {
		String message = "";

		// Only medication reminders get text, for example HOUR 10 and MINUTE 30 give "Medication
		// Due at 10:30" followed by AppUtils.getAmPm. Hour and minute are written unpadded. Every
		// other category gets an empty label.
		switch (reminderType) {
		case MEDICATION_REMINDER:
			message = "Medication Due at " + selectedTime.get(Calendar.HOUR) + ":" + selectedTime.get(Calendar.MINUTE) + AppUtils.getAmPm(selectedTime);
			break;
		case APPOINTMENT_REMINDER:
			message = "";
			break;
		case IMAGING_REMINDER:
			message = "";
			break;
		case LABTEST_REMINDER:
			message = "";
			break;
		default:
			break;
		}
		return message;
	}

	private void addWeekdayButtons() {

		// layout params for each weekday button
		final LinearLayout.LayoutParams childViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		childViewParams.gravity = Gravity.CENTER;
		childViewParams.width = bitmapWidth;
		childViewParams.height = bitmapHeight;
		childViewParams.leftMargin = childViewParams.rightMargin = (AppUtils.dpToPx(appContext, 4));
		for (int i = 0; i < weekdayAbbreviations.length; i++) {
			final String day = weekdayAbbreviations[i];
			final CustomizableTextView btn = new CustomizableTextView(activity);

			AppUtils.dpToPx(activity, 30);
			btn.setText(day.substring(0, 1));
			btn.setTextAppearance(activity, R.style.TextView_16_4f4f4f);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// get the isSelected value
					CustomizableTextView button = (CustomizableTextView) v;
					// The tag holds the button's current selected state and must always be a
					// Boolean; it is set for every button before it is added.
					boolean isSelectedNow = (Boolean) button.getTag();
					if (isSelectedNow) {
						// we just toggled from selected to unselected
						if (existingWeekdays.contains(day)) {
							if (!deselectedWeekdays.contains(day)) {
								deselectedWeekdays.add(day);
							}
						} else {
							selectedWeekdays.remove(day);
						}
						button.setBackgroundColor(getResources().getColor(R.color.pc_white));
						button.setTextColor(getResources().getColor(R.color.pc_black_4f4f4f));
						button.setTag(Boolean.valueOf(false)); // update the tag
					} else {
						// we just toggled from unselected to selected
						if (!existingWeekdays.contains(day)) {
							selectedWeekdays.add(day);
						} else {
							if (deselectedWeekdays.contains(day)) {
								deselectedWeekdays.remove(day);
							}
						}
						button.setBackgroundResource(R.drawable.ic_round_green_bg);
						button.setTextColor(getResources().getColor(R.color.pc_white));
						button.setTag(Boolean.valueOf(true));
					}
				}
			});
			btn.setGravity(Gravity.CENTER);
			// Stored days start green and selected; all others start unselected.
			if (existingWeekdays.contains(day)) {
				// set isSelected = true
				btn.setTag(Boolean.valueOf(true));
				btn.setBackgroundResource(R.drawable.ic_round_green_bg);
				btn.setTextColor(getResources().getColor(R.color.pc_white));
			} else {
				// set isSelected = false
				btn.setTag(Boolean.valueOf(false));
			}
			btn.setLayoutParams(childViewParams);
			weekdaysContainer.addView(btn);

		}
	}

	private void setupSpinners() {

		setSpinnerItems(selectDaySpinner, repeatOptions);
		setSpinnerItems(durationSpinner, durationUnits);
		setSpinnerItems(secondAlertSpinner, secondAlertOptions); 

		// setup number spinner items
		String[] numbers = new String[100];
		for (int i = 0; i < 100; i++) {
			numbers[i] = "" + (i + 1);
		}
		setSpinnerItems(numberSpinner, numbers);

		// setup day, month and year spinner items
		dayStrings = new String[31];
		monthStrings = new String[12];
		yearStrings = new String[200];// start from 1900

		for (int i = 0; i < dayStrings.length; i++) {
			String value = "" + (i + 1);
			if (i + 1 < 10) {
				value = "0" + (i + 1);
			}
			dayStrings[i] = value;
		}
		for (int i = 0; i < monthStrings.length; i++) {
			// The month spinner shows localized, trimmed names. Its position, not its text, is
			// used as Calendar.MONTH.
			monthStrings[i] = AppUtils.localize(monthAbbreviations[i]).trim();
		}
		for (int i = 0; i < yearStrings.length; i++) {
			// 200 entries cover 1900 to 2099; the year listener parses the text back to an int.
			String value = "" + (i + 1900);
			yearStrings[i] = value;
		}
		setSpinnerItems(daySpinner, dayStrings);
		setSpinnerItems(monthSpinner, monthStrings);
		setSpinnerItems(yearSpinner, yearStrings);

		// attach listeners
		selectDaySpinner.setOnItemSelectedListener(this);

	}

	/**
	 * Selects the first item equal to itemToSelect, or position 0 when nothing matches or
	 * itemToSelect is null. If the spinner has no adapter yet, it does nothing.
	 */
	private static void selectSpinnerItem(Spinner spinner, String itemToSelect) {
		// This method preselects the spinner item with item as the argument
		int pos = 0;

		SpinnerAdapter adapter = (SpinnerAdapter) spinner.getAdapter();
		if (adapter != null) {
			ArrayList<Object> data = adapter.items;

			for (int i = 0; i < data.size(); i++) {
				if (itemToSelect instanceof String) {
					if (adapter.getItem(i).equals(itemToSelect)) {
						pos = i;
						break;
					}
				}

			}

			spinner.setSelection(pos, true);
		}
	}

	/**
	 * Items must be CharSequences, since both views cast getItem to one. Each layout must contain
	 * android.R.id.text1.
	 */
	public final class SpinnerAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		ArrayList<Object> items;
		private Activity activity;
		int layoutResId, dropDownLayoutResId;

		public SpinnerAdapter(Activity activity, int layoutResId, int dropDownLayoutResId, ArrayList<Object> data) {
			this.activity = activity;
			items = data;
			this.layoutResId = layoutResId;
			this.dropDownLayoutResId = dropDownLayoutResId;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// inflate the view
			View view = inflater.inflate(layoutResId, parent, false);
			view.setBackgroundResource(R.drawable.dropdown_bg);

			TextView txtItem = (TextView) view.findViewById(android.R.id.text1);
			txtItem.setText((CharSequence) getItem(position));
			// Text appearance uses the enclosing fragment's activity, not this adapter's own
			// field.
			txtItem.setTextAppearance(ReminderSettingDialogFragment.this.activity, R.style.TextView_Header_20_5e5e5e);
			txtItem.setGravity(Gravity.CENTER);

			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view;
			// inflate the view
			view = inflater.inflate(dropDownLayoutResId, parent, false);
			TextView txtItem = (TextView) view.findViewById(android.R.id.text1);
			txtItem.setText((CharSequence) getItem(position));
			txtItem.setTextAppearance(ReminderSettingDialogFragment.this.activity, R.style.TextView_Header_20_5e5e5e);
			return view;

		}

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.imgCloseSetDate) {
			pickADateContainer.setVisibility(View.GONE);
			selectDaySpinner.setVisibility(View.VISIBLE);
			// Returns the repeat spinner to "Everyday". If that differs from the previous mode,
			// onItemSelected discards the current slots.
			selectDaySpinner.setSelection(0);
		} else if (view.getId() == R.id.imgCancel) {
			if (!reminderAlreadyEnabled) {
				// report the cancellation to the target fragment
				Fragment targetFragment = getTargetFragment();
				// Requires a target fragment to have been set; it is told the enable was
				// abandoned.
				targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
			}
			dismiss();
		} else if (view.getId() == R.id.imgDone) {

			int selectedRepeatIndex = selectDaySpinner.getSelectedItemPosition();
			// SPECIFIC_DAYS with no day picked, none unpicked and none stored would produce no
			// trigger times, so Done is refused and the dialog stays open.
			if (RepeatMode.values()[selectedRepeatIndex] == RepeatMode.SPECIFIC_DAYS && selectedWeekdays.size() == 0 && deselectedWeekdays.size() == 0 && existingWeekdays.size() == 0) {
				AppUtils.showToast(appContext, getString(R.string.reminder_select_weekday));
				return;
			}

			// mark the old reminders for deletion and build the schedule for the new reminders
			moveOldReminders();
			saveRemovedReminders();
			buildReminderSchedule();

			// reminderAdded is set by any slot added with a view, including the one added on load
			// when none exist. Without it, newly chosen weekdays or a pending new reminder nothing
			// is saved, though the success message still shows.
			if (reminderAdded || selectedWeekdays.size() > 0 || newReminders.size() > 0) {

				// we have atleast one reminder that needs to be scheduled, otherwise, nothing will
				// be saved
				saveReminders();
				// exchange data with the target fragment, but only when the action is add
				long[] ids = new long[addedReminderIds.size()];
				for (int i = 0; i < addedReminderIds.size(); i++) {
					// For the update action, saveReminders adds no ids, so this array is empty.
					ids[i] = ((Long) addedReminderIds.get(i)).longValue();
				}
				// actionOnData must be non-null here, since equals is called on it.
				if (actionOnData.equals(AppConstants.addAction)) {
					Intent intent = new Intent();
					intent.putExtra("addedReminders", ids);
					Fragment targetFragment = getTargetFragment();
					targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				}

			}
			AppUtils.showToast(appContext, getString(R.string.ReminderSetSuccessfullyMsg));
			dismiss();
		} else if (view.getId() == R.id.txtAddMoreSlot) {
			Calendar selectedTime = Calendar.getInstance();
			addReminderWithView(selectedTime);
		}
	}

	/**
	 * Only cancels the alarms via the alarm manager. Reminders moved in moveOldReminders reach
	 * here too, after already being cancelled there.
	 */
	private void saveRemovedReminders() {
		for (int i = 0; i < removedReminders.size(); i++) {
			Reminder eachReminder = (Reminder) removedReminders.get(i);
			reminderController.cancelReminder(eachReminder);
		}

	}

	private void moveOldReminders() {
		// Runs only when the weekday selection changed. Each stored reminder is cancelled, queued
		// for removal, and recreated as a new slot at its first trigger time, so it gets trigger
		// times for the new weekday set.
		if (deselectedWeekdays.size() > 0 || selectedWeekdays.size() > 0) {

			for (int i = 0; i < oldReminders.size(); i++) {
				Reminder eachReminder = (Reminder) oldReminders.get(i);
				reminderController.cancelReminder(eachReminder);

				long triggerTime = eachReminder.times.get(0).triggerTime;
				Calendar selectedTime = Calendar.getInstance();
				selectedTime.setTimeInMillis(triggerTime);
				removedReminders.add(eachReminder);
				addReminderWithView(selectedTime);
			}

		}
	}

	private void saveReminders() {
		// call add reminder for all the newReminders
		for (int i = 0; i < newReminders.size(); i++) {
			Reminder nextNewReminder = newReminders.get(i);
			// Updates only reschedule, with the caller's dataAccessId attached. Any other action
			// saves through the database and keeps the returned id for the target fragment.
			if (actionOnData.equals(AppConstants.updateAction)) {
				// call scheduleReminder without saving it in db
				nextNewReminder.dataAccessId = dataAccessId;
				reminderController.scheduleReminder(nextNewReminder, AppConstants.addAction);
			} else {
				long id = reminderDataManager.saveReminder(nextNewReminder, AppConstants.addAction);
				addedReminderIds.add(id);
			}
		}
	}

	private void buildReminderSchedule() {
		for (int i = 0; i < newReminders.size(); i++) {
			Reminder reminder = newReminders.get(i);
			// Every reminder, including the second alert, takes its category from the repeat
			// spinner's current position.
			final int selectedRepeatIndex = selectDaySpinner.getSelectedItemPosition();
			RepeatMode repeatMode = RepeatMode.values()[selectedRepeatIndex];
			reminder.category = repeatMode;
			Calendar selectedTime = reminder.calendar;
			reminder.label = buildReminderMessage(selectedTime);

			ArrayList<ReminderTime> times = new ArrayList<>();
			final Calendar maximumDate = Calendar.getInstance();
			// One request code is shared by a single-time reminder. SPECIFIC_DAYS draws a fresh
			// code for each day it schedules.
			int requestCode = ((CoreSystemContext) appContext).nextAlarmRequestId();
			Calendar setDurationTargetDate = Calendar.getInstance();
			final int selectedSetDuration = durationSpinner.getSelectedItemPosition();
			// For example, "3" with "months" puts the target date three months from now. Only
			// DAILY and SPECIFIC_DAYS store it, in lastUpdated.
			final int numberOfDuration = Integer.parseInt((String) numberSpinner.getSelectedItem());
			switch (selectedSetDuration) {
			case 0:
				setDurationTargetDate.add(Calendar.DATE, numberOfDuration);
				break;
			case 1:
				setDurationTargetDate.add(Calendar.MONTH, numberOfDuration);
				break;
			case 2:
				setDurationTargetDate.add(Calendar.YEAR, numberOfDuration);
				break;
			}
			long setDurationTargetTimestamp = setDurationTargetDate.getTimeInMillis();
			if (!reminder.repeating) {

				switch (repeatMode) {
				case DAILY:
				{

					// set the time of day
					maximumDate.set(Calendar.HOUR, selectedTime.get(Calendar.HOUR));
					// HOUR_OF_DAY is set after HOUR, so it is the field that decides the hour. The
					// result is today's date at the slot's time, with seconds cleared.
					maximumDate.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
					maximumDate.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
					maximumDate.set(Calendar.SECOND, 0);

					// set the new selectedTime
					Calendar localSelectedTime = maximumDate;

					Logger.debug("TAG", "SelectedDate, localSelectedTime.getTime = " + localSelectedTime.getTime());// debug
					Logger.debug("TAG", "SelectedDate, reminder address= " + reminder);// debug

					ReminderTime scheduledTime = new ReminderTime();
					scheduledTime.requestCode = requestCode;
					scheduledTime.triggerTime = localSelectedTime.getTimeInMillis();
					times.add(scheduledTime);

					// set the lastUpdated timestamp
					reminder.lastUpdated = setDurationTargetTimestamp;
					break;
				}
				case PICK_A_DATE:
				{

					// set the time for the selected date
					maximumDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
					maximumDate.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
					maximumDate.set(Calendar.DATE, selectedDate.get(Calendar.DATE));
					maximumDate.set(Calendar.HOUR, selectedTime.get(Calendar.HOUR));
					maximumDate.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
					maximumDate.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
					maximumDate.set(Calendar.SECOND, 0);

					// set the new selectedTime
					Calendar localSelectedTime = maximumDate;

					Logger.debug("TAG", "SelectedDate, localSelectedTime.getTime = " + localSelectedTime.getTime());// debug
					Logger.debug("TAG", "SelectedDate, reminder address= " + reminder);// debug

					ReminderTime scheduledTime = new ReminderTime();
					scheduledTime.requestCode = requestCode;
					scheduledTime.triggerTime = localSelectedTime.getTimeInMillis();
					times.add(scheduledTime);

					break;
				}

				case SPECIFIC_DAYS:
				{
					int oldReminderIndex = 0;
					// Walks newly picked days first (k below selectedWeekdays.size()), then stored
					// days through oldReminderIndex, skipping any that were unpicked. With 2 new
					// and 3 stored days, k runs 0–4 and indexes 0–2 of existingWeekdays.
					for (int k = 0; k < selectedWeekdays.size() + existingWeekdays.size(); k++) {
						Calendar localSelectedTime = Calendar.getInstance();

						String day;
						if (k < selectedWeekdays.size()) {
							day = (String) selectedWeekdays.get(k);
						} else {
							day = (String) existingWeekdays.get(oldReminderIndex);
							++oldReminderIndex;
							if (deselectedWeekdays.contains(day)) {
								continue;
							}
						}

						// get the day of the week
						String selectedDay = weekdayAbbreviations[localSelectedTime.get(Calendar.DAY_OF_WEEK) - 1];

						localSelectedTime.set(Calendar.HOUR, selectedTime.get(Calendar.HOUR_OF_DAY));
						// HOUR_OF_DAY is set last, so it decides the hour.
						localSelectedTime.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
						localSelectedTime.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
						localSelectedTime.set(Calendar.SECOND, 0);

						// Both strings are elements of weekdayAbbreviations, so reference
						// comparison holds when the days match. If today is Wednesday and day is
						// "Fri", advanceToWeekday moves the date two days ahead.
						if (day != selectedDay) {
							advanceToWeekday(indexOf(weekdayAbbreviations, day), localSelectedTime);
						}

						Logger.debug("TAG", "SelectedDate, localSelectedTime.getTime = " + localSelectedTime.getTime());// debug
						Logger.debug("TAG", "SelectedDate, reminder address= " + reminder);// debug

						requestCode = ((CoreSystemContext) appContext).nextAlarmRequestId();
						ReminderTime scheduledTime = new ReminderTime();
						scheduledTime.requestCode = requestCode;
						scheduledTime.triggerTime = localSelectedTime.getTimeInMillis();
						times.add(scheduledTime);

						// set the lastUpdated timestamp
						reminder.lastUpdated = setDurationTargetTimestamp;

					}

					break;
				}

				case ON_SAME_DAY:
				{
					// Uses the event's date with the slot's time, so eventCalendar must have been
					// parsed.
					maximumDate.set(Calendar.YEAR, eventCalendar.get(Calendar.YEAR));
					maximumDate.set(Calendar.MONTH, eventCalendar.get(Calendar.MONTH));
					maximumDate.set(Calendar.DATE, eventCalendar.get(Calendar.DATE));
					maximumDate.set(Calendar.HOUR, selectedTime.get(Calendar.HOUR));
					maximumDate.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
					maximumDate.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
					maximumDate.set(Calendar.SECOND, 0);

					// set the new selectedTime
					Calendar localSelectedTime = maximumDate;

					Logger.debug("TAG", "SelectedDate, localSelectedTime.getTime = " + localSelectedTime.getTime());// debug
					Logger.debug("TAG", "SelectedDate, reminder address= " + reminder);// debug

					ReminderTime scheduledTime = new ReminderTime();
					scheduledTime.requestCode = requestCode;
					scheduledTime.triggerTime = localSelectedTime.getTimeInMillis();
					times.add(scheduledTime);
					break;
				}

				case A_DAY_BEFORE:
				{
					// Works on a copy so eventCalendar stays unchanged. Calendar.add rolls across
					// month boundaries, so an event on 1 March gives 28 or 29 February.
					Calendar previousDayOfEventCalendar = AppUtils.copyCalendar(eventCalendar);
					previousDayOfEventCalendar.add(Calendar.DAY_OF_MONTH, -1);
					maximumDate.set(Calendar.YEAR, previousDayOfEventCalendar.get(Calendar.YEAR));
					maximumDate.set(Calendar.MONTH, previousDayOfEventCalendar.get(Calendar.MONTH));
					maximumDate.set(Calendar.DATE, previousDayOfEventCalendar.get(Calendar.DATE));
					maximumDate.set(Calendar.HOUR, selectedTime.get(Calendar.HOUR));
					maximumDate.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
					maximumDate.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
					maximumDate.set(Calendar.SECOND, 0);

					// set the new selectedTime
					Calendar localSelectedTime = maximumDate;

					Logger.debug("TAG", "SelectedDate, localSelectedTime.getTime = " + localSelectedTime.getTime());// debug
					Logger.debug("TAG", "SelectedDate, reminder address= " + reminder);// debug

					ReminderTime scheduledTime = new ReminderTime();
					scheduledTime.requestCode = requestCode;
					scheduledTime.triggerTime = localSelectedTime.getTimeInMillis();
					times.add(scheduledTime);
					break;
				}
				default:
					break;
				}
			} else {
				// second alert: use the reminder's own time
				ReminderTime scheduledTime = new ReminderTime();
				scheduledTime.requestCode = requestCode;
				scheduledTime.triggerTime = selectedTime.getTimeInMillis();
				times.add(scheduledTime);

			}
			reminder.times = times;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Spinner spinner = (Spinner) parent;
		String selectedItem = (String) spinner.getSelectedItem();

		// Only shows or hides the sections each mode needs. "Pick a date" replaces the repeat
		// spinner with the date picker, and the close button brings it back.
		if (spinner == selectDaySpinner) {
			// set the visibility of the appropriate containers
			if (selectedItem.equals("Everyday")) {
				weekdaysLayout.setVisibility(View.GONE);
				setDurationContainer.setVisibility(View.VISIBLE);
				pickADateContainer.setVisibility(View.GONE);
				selectDaySpinner.setVisibility(View.VISIBLE);
			} else if (selectedItem.equals("On same day")) {
				weekdaysLayout.setVisibility(View.GONE);
				setDurationContainer.setVisibility(View.GONE);
				pickADateContainer.setVisibility(View.GONE);
				selectDaySpinner.setVisibility(View.VISIBLE);
			} else if (selectedItem.equals("A day before")) {
				weekdaysLayout.setVisibility(View.GONE);
				setDurationContainer.setVisibility(View.GONE);
				pickADateContainer.setVisibility(View.GONE);
				selectDaySpinner.setVisibility(View.VISIBLE);
			} else if (selectedItem.equals("Pick a date")) {
				weekdaysLayout.setVisibility(View.GONE);
				setDurationContainer.setVisibility(View.GONE);
				pickADateContainer.setVisibility(View.VISIBLE);
				selectDaySpinner.setVisibility(View.GONE);
			} else if (selectedItem.equals("Specific days")) {
				weekdaysLayout.setVisibility(View.VISIBLE);
				setDurationContainer.setVisibility(View.VISIBLE);
				pickADateContainer.setVisibility(View.GONE);
				selectDaySpinner.setVisibility(View.VISIBLE);
			}

			// On a change of mode, every loaded reminder is queued for cancellation, and pending
			// new ones are dropped except the second alert. Newly picked weekdays and all slot
			// rows are cleared, and one fresh slot at the current time is started.
			if (position != previousRepeatIndex) {
				// repeat mode changed: discard the existing time slots and start with a fresh one
				removedReminders.addAll(oldReminders);
				boolean keepSecondAlert = newReminders.contains(secondAlertReminder);
				newReminders.clear();
				if (keepSecondAlert) {
					newReminders.add(secondAlertReminder);
				}
				oldReminders.clear();
				selectedWeekdays.clear();
				timeSlotsContainer.removeAllViews();
				Calendar selectedTime = Calendar.getInstance();
				addReminderWithView(selectedTime);
			}

			previousRepeatIndex = position;

		} else if (spinner == daySpinner) {
			// pick the selected date spinner data
			selectedDate.set(Calendar.DATE, position + 1);// position is zero based, so add 1 to get
			// the correct date, but calendar.set starts from 1
		} else if (spinner == monthSpinner) {
			// pick the selected date spinner data
			int selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);
			selectedDate.set(Calendar.MONTH, position);
			// populate day spinner options according to the selected month and year
			int selectedMonth = position;
			// The year spinner's current text is parsed, so its adapter must already hold year
			// strings.
			int selectedYear = Integer.parseInt((String) yearSpinner.getSelectedItem());
			populateDayOptions(daySpinner, selectedMonth, selectedYear);
			selectSpinnerItem(daySpinner, twoDigits(Math.min(selectedDay, dayStrings.length)));

		} else if (spinner == yearSpinner) {
			// pick the selected date spinner data
			int selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);
			selectedDate.set(Calendar.YEAR, Integer.parseInt(selectedItem));
			// populate day spinner options according to the selected month and year
			int selectedMonth = monthSpinner.getSelectedItemPosition();
			int selectedYear = Integer.parseInt(selectedItem);
			populateDayOptions(daySpinner, selectedMonth, selectedYear);
			selectSpinnerItem(daySpinner, twoDigits(Math.min(selectedDay, dayStrings.length)));
		} else if (spinner == secondAlertSpinner) {
			// The offset is applied to a copy of the event time, for example event 10:00 with "5
			// min before" gives 9:55. "None" leaves the copy unchanged but creates no reminder.
			Calendar localSelectedTime = AppUtils.copyCalendar(eventCalendar);
			if (selectedItem.equals("None")) {

			} else if (selectedItem.equals("5 min before")) {
				localSelectedTime.add(Calendar.MINUTE, -5);
			} else if (selectedItem.equals("1 day before")) {
				localSelectedTime.add(Calendar.DATE, -1);
			}
			if (secondAlertReminder != null) {
				// A different choice queues the current second alert for cancellation and drops it
				// from scheduling.
				if (!secondAlertReminder.description.equals(selectedItem)) {
					removedReminders.add(secondAlertReminder);
					newReminders.remove(secondAlertReminder);
					secondAlertReminder = null;
				}
			}
			if (secondAlertReminder == null) {
				if (!selectedItem.equals("None")) {
					// The new alert is created with repeating true, which buildReminderSchedule
					// and loadExistingReminders use to recognise it. Its description stores the
					// option text for reselection on reload.
					secondAlertReminder = createReminder(localSelectedTime, true);
					secondAlertReminder.description = selectedItem;
				}

			}

		}
	}

	/**
	 * Selection state is left unchanged when a spinner reports no selection.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
