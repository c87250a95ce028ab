/*
 * Shows a grid of bookable appointment times for one doctor inside AddAppointmentActivity, which
 * is cast to in several places and so must be the host. onCreateView finds the grid and the
 * no-slot text. onActivityCreated then reads the arguments, wires SlotAdapter and the touch and
 * click listeners, and starts LoadSlotsTask when a location is available. The task runs its
 * network calls off the UI thread: it fetches account info for the account id and slot length,
 * then splits each returned range into TimeSlot labels. On the UI thread those labels are merged
 * into the shared slots list that SlotAdapter draws. Tapping a cell moves the highlight and writes
 * the chosen time to the activity's selectedSlot.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.Appointment;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.LoginManager;
import com.selsadex.model.custom.views.CustomScrollView;
import com.selsadex.xtremum.controller.AddAppointmentActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TimeSlotFragment extends Fragment implements View.OnClickListener, TabHost.OnTabChangeListener {
	/**
	 * Static, so one value is shared by every instance; it is overwritten from the arguments each
	 * time onActivityCreated runs.
	 */
	static String selectedDate;
	/**
	 * Slot length in minutes. It is static, so a length read from one doctor's account info stays
	 * as the fallback for the next load.
	 */
	protected static int defaultSlotDuration = 20;
	protected String doctorUserId;
	/**
	 * Doctor id whose accountId and slot length were last loaded. It starts as null, so the first
	 * load always requests account info.
	 */
	protected String cachedDoctorUserId;
	protected int accountId;
	protected int day, year, month;
	private GridView slotGrid;
	private TextView noSlotText;

	Context context;
	private Activity activity;
	private boolean locationAvailable;

	private Button previousButton = null;
	/**
	 * Index into slots of the highlighted entry, or -1 when nothing is selected.
	 */
	private int selectedPosition = -1;
	private AppPreferences preferenceStore;
	protected LoginManager dataStore;
	private String dayPeriod = "";

	protected ProgressBar loadingBar;
	 CustomScrollView scrollView;
	private SlotAdapter slotAdapter;
	/**
	 * Backing list for SlotAdapter. It is cleared in onPreExecute and refilled in onPostExecute,
	 * both on the UI thread.
	 */
	private ArrayList<TimeSlot> slots;
	
	private Appointment appointment;
	private Button selectedButton;
	private ApiClient apiClient;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		context = activity.getApplicationContext();

		apiClient = ApiClient.getInstance(context);
		preferenceStore = AppPreferences.getInstance(context);
		dataStore = LoginManager.getInstance(context);

		scrollView = (CustomScrollView) ((AddAppointmentActivity) activity).findViewById(R.id.scrollView);

		slots = new ArrayList<TimeSlot>();
		appointment = new Appointment();

		Bundle bundle = getArguments();
		selectedDate = bundle.getString("selectedDate");
		doctorUserId = bundle.getString("doctorUserId");
		dayPeriod = bundle.getString("dayPeriod");
		locationAvailable = bundle.getBoolean("isLocationAvailable");

		// The adapter reads slots through getSlot on each call, so later additions appear once
		// notifyDataSetChanged runs.
		slotAdapter = new SlotAdapter(context);
		slotGrid.setAdapter(slotAdapter);

		slotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedButton = (Button) view;
				String time = selectedButton.getText().toString();
				
				// The last selected button is kept in the host activity's extraButton field.
				// Resetting its colours here clears the old highlight at once, before the adapter
				// redraws.
				previousButton = ((AddAppointmentActivity) activity).extraButton;
				
				if (previousButton != null) {
					previousButton.setTextColor(Color.parseColor("#4f4f4f"));
					previousButton.setBackgroundResource(R.drawable.box_bg_white_round);
				}
				// Only one slot stays selected: the old flag is cleared before the new one is set.
				// getView restyles every cell from these flags, so recycled views don't keep stale
				// colours.
				if (selectedPosition != -1)
					slots.get(selectedPosition).selected = false;
				slots.get(position).selected = true;
				
				selectedPosition = position;
				((AddAppointmentActivity) activity).extraButton = selectedButton;
				slotAdapter.notifyDataSetChanged();
				AddAppointmentActivity addAppointmentActivity = (AddAppointmentActivity) activity;
				// Slot text comes from "hh:mm a". The first five characters are "hh:mm", so a slot
				// showing 09:20 becomes "09:20:00 AM". Any text without "am" (in either case, as
				// locales differ) is treated as PM.
				if (time.toLowerCase().contains("am"))
					addAppointmentActivity.selectedSlot = time.substring(0, 5) + ":00 AM";
				else
					addAppointmentActivity.selectedSlot = time.substring(0, 5) + ":00 PM";
			}
		});
		// Keep the surrounding scroll view from scrolling while the grid is touched
		slotGrid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Outer scrolling is off from finger down to finger up or cancel, so dragging inside
				// the grid does not move the page.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					scrollView.setAllowScrolling(false);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					scrollView.setAllowScrolling(true);
				}
				return false;
			}
		});
		// Without a location the task never starts, so slots stays empty and the grid shows no
		// cells.
		if (locationAvailable)
			new LoadSlotsTask().execute(new String[] {dayPeriod});
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time_slot_fragment, container, false);
		slotGrid = (GridView) view.findViewById(R.id.btngridview);
		noSlotText = (TextView) view.findViewById(R.id.txtNoSlot);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onTabChanged(String tabId) {
	}

	/**
	 * Raw AsyncTask: the parameter array is a String[] whose first entry is the day period, and
	 * the result is the response string. doInBackground runs off the UI thread; onPreExecute and
	 * onPostExecute run on it.
	 */
	private final class LoadSlotsTask extends AsyncTask {
		private String period;
		private String message = "";
		/**
		 * Filled on the background thread and merged into slots only in onPostExecute, so the
		 * adapter never sees its list change while drawing.
		 */
		private ArrayList<TimeSlot> loadedSlots = new ArrayList<TimeSlot>();

		@Override
		protected final Object doInBackground(Object[] parameters) {
			String result = fetchSlots((String[]) parameters);
			return result;
		}

		@Override
		protected final void onPostExecute(Object response) {
			super.onPostExecute((String) response);

			if (activity != null) {
				slots.addAll(loadedSlots);
				// A visibility of 0 is View.VISIBLE.
				if (loadingBar.getVisibility() == 0 || noSlotText.getVisibility() == 0) {
					loadingBar.setVisibility(View.INVISIBLE);
				}
				// An empty list shows the no-slot text. A toast appears only when message was set,
				// which happens when the network is missing or the reply cannot be read.
				if (slots.size() == 0) {
					slotGrid.setVisibility(View.INVISIBLE);
					loadingBar.setVisibility(View.INVISIBLE);
					noSlotText.setVisibility(View.VISIBLE);
					if (message != null && !message.equalsIgnoreCase(""))
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				} else {
					slotAdapter.notifyDataSetChanged();
					if (message != null && !message.equalsIgnoreCase(""))
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					slotGrid.setVisibility(View.VISIBLE);
					loadingBar.setVisibility(View.GONE);
					noSlotText.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			slots.clear();
			noSlotText.setVisibility(View.INVISIBLE);
			// The progress bar is looked up in the host activity's layout, not in this fragment's
			// view.
			loadingBar = (ProgressBar) activity.findViewById(R.id.pbLoadingTimeSlot);
			loadingBar.setVisibility(View.VISIBLE);
		}

		private String fetchSlots(String... parameter) {
			String response = "";
			// With no network, the task returns at once but sets message, so onPostExecute shows
			// the empty state plus a toast.
			if (!NetworkHelper.isNetworkConnected(context) || activity == null) {
				message = "Please check internet connectivity";
				return "No Network";
			}
			
			String formattedDate = "";
			// The request date is the activity's date in "dd MMM, yyyy" followed by the current
			// time as "hh:mm:ss a". If formatting throws, formattedDate stays empty and is still
			// sent.
			try {
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
				String currentTime = sdf.format(calendar.getTime());
				formattedDate = ((AddAppointmentActivity)activity).formatDate("dd MMM, yyyy").concat(" " + currentTime);
				appointment.appointmentDate = formattedDate;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// The activity's userId replaces the doctor id taken from the arguments.
				doctorUserId = ((AddAppointmentActivity) activity).userId;
				// Account info is requested only when the doctor changes. A non-success reply
				// leaves the cache id unchanged, so the next load asks again.
				if (cachedDoctorUserId == null || !cachedDoctorUserId.equals(doctorUserId)) {
					Logger.debug("TAG", "LOG, getting accountId");
					String authToken = preferenceStore.getString("TOKEN");
					response = apiClient.fetchAccountInfo(context, doctorUserId, authToken);
					JSONObject responseJSON = new JSONObject(response);
					if (responseJSON.getString("msgToClient").equals(
							context.getResources().getString(R.string.success))) {
						JSONObject replyJSON = new JSONObject(responseJSON.getString("reply"));
						accountId = replyJSON.optInt("accountId");
						// If the key is missing, optInt keeps the current duration.
						defaultSlotDuration = replyJSON.optInt("defaultApptDuration", defaultSlotDuration);
						cachedDoctorUserId = doctorUserId;
					}
				}
				
				period = parameter[0];
				String authToken = preferenceStore.getString("TOKEN");
				response = apiClient.fetchAvailableSlots(context, doctorUserId, formattedDate, authToken, period,
						accountId);
				JSONObject responseJSON = new JSONObject(response);
				String msgtoClient = responseJSON.getString("msgToClient");
				Logger.info("TAG", "msgToClient = " + msgtoClient);
				// A non-success reply returns without setting message, so the list stays empty and
				// no toast appears.
				if (!msgtoClient.equals(context.getResources().getString(R.string.success)))
					return response;
				JSONArray jsonArray = new JSONArray(responseJSON.getString("reply"));
				// Each reply entry is one available range, with startTime and endTime, that
				// addSlotRange splits into slots.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject timeSlotJSON = jsonArray.getJSONObject(i);
					addSlotRange(timeSlotJSON.optString("startTime"), timeSlotJSON.optString("endTime"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				message = "Unable to load time slots";
			}
			return response;
		}

		// Splits the range into slots of defaultSlotDuration minutes on the selected day
		private void addSlotRange(String strStartTime, String strEndTime) {
			try {
				ArrayList<TimeSlot> availableSlotList = new ArrayList<TimeSlot>();
				// Range times are parsed as "dd MMM, yyyy hh:mm:ss a" in US locale. Labels are
				// written as "hh:mm a", which the click handler slices by position.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.US);
				SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
				Calendar calendar = Calendar.getInstance();
				Date startTime = sdf.parse(strStartTime);
				Date endTime = sdf.parse(strEndTime);
				calendar.setTime(startTime);
				// Keeps the time of day from the reply but moves it onto the year, month and day
				// fields. Start and end therefore fall on the same date and can be compared.
				calendar.set(year, month, day);
				long start = calendar.getTimeInMillis();
				calendar.setTime(endTime);
				calendar.set(year, month, day);
				long end = calendar.getTimeInMillis();

				// The range is half-open. For 09:00 to 10:00 with 20 minutes, the slots are 09:00
				// AM, 09:20 AM and 09:40 AM, and 10:00 is excluded. From 09:00 to 09:50 gives the
				// same three. When end is not after start, no slot is added.
				while (start < end) {
					String date = timeFormat.format(new Date(start));
					TimeSlot timeSlot = new TimeSlot(date);
					loadedSlots.add(timeSlot);
					// The step is computed in int milliseconds and then added to the long: 20
					// minutes is 1,200,000.
					start += defaultSlotDuration * 60 * 1000;
				}
				Logger.debug("TAG", "SLOT, availableSlotList " + loadedSlots.size());

			} catch (ParseException e) {
				e.printStackTrace();
				message = "Unable to load time slots";
			}
		}
	}

	/**
	 * Caches the button lookup so recycled cells skip findViewById.
	 */
	static final class SlotViewHolder {
		Button button;
	}

	/**
	 * One grid cell: its display label and whether it is the highlighted choice.
	 */
	private final class TimeSlot {
		String text;
		boolean selected = false;

		public TimeSlot(final String str) {
			selected = false;
			text = str;
		}
	}

	private TimeSlot getSlot(final int position) {
		return slots.get(position);
	}

	public final class SlotAdapter extends BaseAdapter {
		private Context context;
		SlotViewHolder holder;

		public SlotAdapter(final Context con) {
			context = con;
		}

		@Override
		public final int getCount() {
			return slots.size();
		}

		@Override
		public final Object getItem(final int nPosition) {
			return getSlot(nPosition);
		}

		@Override
		public final long getItemId(final int nPosition) {
			return nPosition;
		}

		/**
		 * Every property is rebound on each call, because convertView may still carry another
		 * position's text and colours.
		 */
		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			TimeSlot slot = getSlot(position);
			View v = convertView;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.time_slot_btn_grid_item, parent, false);
				holder = new SlotViewHolder();
				holder.button = (Button) v.findViewById(R.id.grid_btn);
				v.setTag(holder);
			} else {
				holder = (SlotViewHolder) v.getTag();
			}

			// The button neither takes clicks nor focus, so taps reach the grid's
			// OnItemClickListener and don't stop at the button.
			holder.button.setClickable(false);
			holder.button.setFocusable(false);
			// The view id is set to the adapter position.
			holder.button.setId(position);
			holder.button.setText(slot.text);

			holder.button.setTextColor(Color.parseColor("#4f4f4f"));
			holder.button.setBackgroundResource(R.drawable.box_bg_white_round);

			// The selected cell gets the filled background with white text; all others get the
			// plain rounded box.
			if (slot.selected) {
				holder.button.setBackgroundResource(R.drawable.submit_button_bg);
				holder.button.setTextColor(Color.parseColor("#FFFFFF"));
			} else {
				holder.button.setTextColor(Color.parseColor("#4f4f4f"));
				holder.button.setBackgroundResource(R.drawable.box_bg_white_round);
			}
			return v;
		}
	}
}
