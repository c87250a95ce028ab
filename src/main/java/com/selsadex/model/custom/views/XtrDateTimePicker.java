/*
 * A LinearLayout that inflates one of two spinner rows, chosen by the pickerType attribute: 0
 * gives day, month and year, 1 gives hour, minute and am/pm. pickerType is read before init runs.
 * For dates, changing the month or year rebuilds the day list through updateDays so its length
 * fits that month, keeping the old day position when it still fits. Each day selection is reported
 * to the DateSetListener as the year, a month counted from 1, and the day. setDate and setTime
 * push a Date into the spinners, and formatDate and formatTime read them back as text through
 * AppUtils. Only the spinners for the inflated type are assigned, so date methods need a date
 * picker and time methods a time picker.
 */
package com.selsadex.model.custom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.selsadex.R;
import com.selsadex.model.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class XtrDateTimePicker extends LinearLayout {
	private LayoutInflater inflater;
	private View pickerView;

	/**
	 * The day, month and year spinners are assigned only when pickerType is 0, and the hour,
	 * minute and am/pm spinners only when it is 1; the other three stay null.
	 */
	Spinner daySpinner, monthSpinner, yearSpinner;
	Spinner hourSpinner, minuteSpinner, amPmSpinner;
	DateSetListener dateSetListener;
	TimeSetListener timeSetListener;

	/**
	 * These names go through AppUtils.localize, and each spinner position equals the
	 * Calendar.MONTH value, so 0 is January.
	 */
	private final String monthNames[] = {
		"Jan", "Feb", "Mar", "Apr", 
		"May", "Jun", "Jul", "Aug", 
		"Sep", "Oct", "Nov", "Dec"
	};

	private String dayItems[];
	private String monthItems[];
	private String yearItems[];
	private String amPmItems[];
	private String hourItems[];
	private String minuteItems[];
	private Context context;
	/**
	 * This background is set on every spinner unless the pickerBackground attribute supplies
	 * another resource.
	 */
	private int backgroundResId = R.drawable.white_bottom_line_bg;

	/**
	 * 0 selects the date layout and 1 the time layout; the one-argument constructor leaves it at
	 * 0.
	 */
	private int pickerType;

	public XtrDateTimePicker(Context context) {
		super(context);
		init(context);
	}


	public XtrDateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.XtrDateTimePicker);
		// This must be read before init, because init picks the layout and the spinner set from
		// pickerType.
		pickerType = a.getInt(R.styleable.XtrDateTimePicker_pickerType, 0);
		backgroundResId = a.getResourceId(
				R.styleable.XtrDateTimePicker_pickerBackground, backgroundResId);
		a.recycle();
		init(context);
	}


	/**
	 * Twelve labels are built with "12" at index 0, then "01" to "11", so each index equals the
	 * Calendar.HOUR value (0 to 11) that setTime selects.
	 */
	private void initHours() {
		hourItems = new String[12];
		hourItems[0] = "12";

		for (int i = 1; i < hourItems.length; i++) {
			String day = String.valueOf(i);
			if (i < 10) {
				day = "0" + i;
			}

			hourItems[i] = day;
		}


		populateSpinner(hourSpinner, hourItems);
		hourSpinner
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (timeSetListener != null) {
					String hour = (String) hourSpinner.getSelectedItem();
					String minute = (String) minuteSpinner.getSelectedItem();
					String amPm = (String) amPmSpinner.getSelectedItem();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}


	/**
	 * Inflates the layout for pickerType, finds its spinners, applies the background and fills
	 * each spinner with its items and selection listener.
	 */
	private void init(Context context) {
		this.context = context;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int resId = 0;
		switch (pickerType) {
		case 0:
			resId = R.layout.xtr_date_picker;
			break;

		case 1:
			resId = R.layout.xtr_time_picker;
			break;
		}

		// Inflating with attachToRoot false and then calling addView lets this view build the
		// layout params before adding the row as its only child.
		pickerView = inflater.inflate(resId, XtrDateTimePicker.this, false);
		addView(pickerView);

		// This holds the current time, so the first day list has the length of the current month.
		Calendar calendar = Calendar.getInstance();
		switch (pickerType) {
		case 0:
			daySpinner = (Spinner) pickerView.findViewById(R.id.spnrDay);
			monthSpinner = (Spinner) pickerView.findViewById(R.id.spnrMonth);
			yearSpinner = (Spinner) pickerView.findViewById(R.id.spnrYear);

			daySpinner.setBackgroundResource(backgroundResId);
			monthSpinner.setBackgroundResource(backgroundResId);
			yearSpinner.setBackgroundResource(backgroundResId);

			updateDays(calendar);

			monthItems = new String[12];
			for (int i = 0; i < monthItems.length; i++) {
				monthItems[i] = AppUtils.localize(monthNames[i]).trim();
			}

			populateSpinner(monthSpinner, monthItems);
			monthSpinner
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The day is pinned to 28 before the month and year are set, so the calendar
					// cannot roll into the next month, for example when today is the 31st and
					// February is chosen. getActualMaximum then returns the real length of the
					// chosen month.
					String month = "" + monthSpinner.getSelectedItemPosition();
					String year = (String) yearSpinner.getSelectedItem();

					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.DAY_OF_MONTH, 28);
					cal.set(Calendar.MONTH, Integer.parseInt(month));
					cal.set(Calendar.YEAR, Integer.parseInt(year));

					// The position is saved because updateDays installs a new adapter. It is
					// clamped afterwards: if day 31 (position 30) is selected and April is chosen,
					// only 30 items remain, so position 29 ("30") is selected.
					int initialCount = daySpinner.getSelectedItemPosition();

					updateDays(cal);

					if (initialCount < daySpinner.getAdapter().getCount()) {
						daySpinner.setSelection(initialCount);
					} else {
						daySpinner.setSelection(daySpinner.getAdapter().getCount()-1);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// The list covers 1900 to 2099, and the index is the year minus 1900.
			yearItems = new String[200];
			for (int i = 0; i < yearItems.length; i++) {
				yearItems[i] = "" + (1900 + i);
			}

			populateSpinner(yearSpinner, yearItems);
			yearSpinner
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String month = "" + monthSpinner.getSelectedItemPosition();
					String year = (String) yearSpinner.getSelectedItem();

					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.DAY_OF_MONTH, 28);
					cal.set(Calendar.MONTH, Integer.parseInt(month));
					cal.set(Calendar.YEAR, Integer.parseInt(year));

					// This uses the same clamping as the month listener: February 29 in 2024 moves
					// to the 28th when 2023 is chosen.
					int initCount = daySpinner.getSelectedItemPosition();

					updateDays(cal);

					if (initCount < daySpinner.getAdapter().getCount()) {
						daySpinner.setSelection(initCount);
					} else {
						daySpinner.setSelection(daySpinner.getAdapter().getCount()-1);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			break;

		case 1:
			hourSpinner = (Spinner) pickerView.findViewById(R.id.spnrHour);
			minuteSpinner = (Spinner) pickerView.findViewById(R.id.spnrMinute);
			amPmSpinner = (Spinner) pickerView.findViewById(R.id.spnrAMPM);

			hourSpinner.setBackgroundResource(backgroundResId);
			minuteSpinner.setBackgroundResource(backgroundResId);
			amPmSpinner.setBackgroundResource(backgroundResId);

			initHours();
			initMinutes();

			// The index matches Calendar.AM_PM, with 0 for AM and 1 for PM.
			amPmItems = new String[2];
			amPmItems[0] = "am";
			amPmItems[1] = "pm";

			populateSpinner(amPmSpinner, amPmItems);
			amPmSpinner
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (timeSetListener != null) {
						String hour = (String) hourSpinner.getSelectedItem();
						String minute = (String) minuteSpinner
								.getSelectedItem();
						String amPm = (String) amPmSpinner.getSelectedItem();

					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			break;
		}
	}


	/**
	 * @param spnr Spinner to populate
	 * @param items Items that will populate in the spinner
	 */
	private void populateSpinner(Spinner spnr, String items[]) {
		// Every call creates a new adapter, which replaces whatever items the spinner showed
		// before.
		ArrayAdapter<String> adp = new ArrayAdapter<String>(context,
				R.layout.custom_simple_spinner_item_white, items);
		adp.setDropDownViewResource(R.layout.simple_custom_drop_down_item_white_bg);
		spnr.setAdapter(adp);
	}


	/**
	 * Builds zero-padded labels "01" to "N" for the month in cal (29 items for February 2024),
	 * then re-sets the adapter and listener. The listener parses the year and day text and reports
	 * the month position plus 1.
	 */
	private void updateDays(Calendar cal) {
		int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayItems = new String[daysInMonth];

		for (int i = 0; i < daysInMonth; i++) {
			String day = "" + (i + 1);
			if (i + 1 < 10) {
				day = "0" + (i + 1);
			}

			dayItems[i] = day;
		}

		populateSpinner(daySpinner, dayItems);
		daySpinner
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (dateSetListener != null) {
					int year = Integer.parseInt((String) yearSpinner
							.getSelectedItem());
					int month = monthSpinner.getSelectedItemPosition() + 1;
					int day = Integer.parseInt((String) daySpinner
							.getSelectedItem());

					dateSetListener.onDateSet(year, month, day);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}


	/**
	 * Sixty zero-padded labels, "00" to "59", so each index equals the minute.
	 */
	private void initMinutes() {
		minuteItems = new String[60];

		for (int i = 0; i < minuteItems.length; i++) {
			String day = String.valueOf(i);
			if (i < 10) {
				day = "0" + i;
			}

			minuteItems[i] = day;
		}

		populateSpinner(minuteSpinner, minuteItems);
		minuteSpinner
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (timeSetListener != null) {
					String hour = (String) hourSpinner.getSelectedItem();
					String minute = (String) minuteSpinner.getSelectedItem();
					String amPm = (String) amPmSpinner.getSelectedItem();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}


	/**
	 * Builds "day/month/year" from a padded day and an unpadded month number, for example
	 * "05/3/2024", and lets AppUtils convert it from the given input pattern to resultFormat.
	 */
	public final String formatDate(String resultFormat) {
		String day = (String) daySpinner.getSelectedItem();
		String month = (monthSpinner.getSelectedItemPosition() + 1) + "";
		String year = (String) yearSpinner.getSelectedItem();

		return AppUtils.convertDateFormat(day + "/" + month + "/" + year,
				"dd/MM/yyy", resultFormat);
	}


	public final void setDateFromString(String date, String dateFormat) {
		setDate(AppUtils.parseDate(date, dateFormat));
	}


	/**
	 * Builds text such as "03:07 pm" and converts it with the "hh:mm a" pattern.
	 */
	public final String formatTime(String resultFormat) {
		String hour = (String) hourSpinner.getSelectedItem();
		String minuteVal = (String) minuteSpinner.getSelectedItem();
		String AM_PM = (String) amPmSpinner.getSelectedItem();

		return AppUtils.convertDateFormat(hour + ":" + minuteVal + " " + AM_PM,
				"hh:mm a", resultFormat);
	}


	public final void setTimeFromString(String date, String dateFormat) {
		setTime(AppUtils.parseDate(date, dateFormat));
	}


	/**
	 * The listener is called from the day spinner's selection listener, which updateDays installs.
	 */
	public interface DateSetListener {
		/**
		 * @param year The Selected year
		 * @param month The selected month starting from 1
		 * @param day The selected day
		 */
		public void onDateSet(int year, int month, int day);
	}


	public interface TimeSetListener {
	}


	public String getDay() {
		return (String) daySpinner.getSelectedItem();
	}


	/**
	 * This returns the localized month name, not its number.
	 */
	public String getMonth() {
		return (String) monthSpinner.getSelectedItem();
	}


	public String getYear() {
		return (String) yearSpinner.getSelectedItem();
	}


	/**
	 * updateDays runs first, so the day list has the target month's length before index day-1 is
	 * selected. The year is found by its text in the adapter.
	 */
	public void setDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		updateDays(cal);

		daySpinner.setSelection(cal.get(Calendar.DAY_OF_MONTH) - 1);
		monthSpinner.setSelection(cal.get(Calendar.MONTH));

		ArrayAdapter<String> yearAdapter = (ArrayAdapter<String>) yearSpinner
				.getAdapter();
		if (yearAdapter != null) {
			yearSpinner.setSelection(yearAdapter.getPosition(""
					+ cal.get(Calendar.YEAR)));
		}
	}


	public void setDateSetListener(DateSetListener dateSetListener) {
		this.dateSetListener = dateSetListener;
	}


	/**
	 * HOUR (0 to 11) maps straight to the hour index. For example, 15:07 selects "03", "07" and
	 * "pm", and 00:30 selects "12", "30" and "am".
	 */
	public void setTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int hours = cal.get(Calendar.HOUR);

		int minutes = cal.get(Calendar.MINUTE);
		int amPm = cal.get(Calendar.AM_PM);

		hourSpinner.setSelection(hours);
		minuteSpinner.setSelection(minutes);
		amPmSpinner.setSelection(amPm);
	}


	public void setTimeSetListener(TimeSetListener timeSetListener) {
		this.timeSetListener = timeSetListener;
	}
}
