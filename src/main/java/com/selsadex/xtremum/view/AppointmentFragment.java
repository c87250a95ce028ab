/*
 * Shows one family member's appointments in a single list that switches between upcoming and past
 * entries. A row can be expanded to manage its reminder, and an upcoming row can be swiped away to
 * request cancellation. onActivityCreated wires the views and listeners, then takes the shared
 * AppointmentManager for the member's person id. showUpcoming or the Previous button rebuilds
 * listItems from its allAppointments through isPast, and that same list is what the adapter shows
 * and what row taps and swipes index into. A committed swipe runs CancelAppointmentTask, which
 * marks the appointment cancel-pending locally, posts to the server off the UI thread and redraws
 * the upcoming list.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.VoidCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.reminders.Reminder;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.Appointment;
import com.selsadex.model.AppointmentManager;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MenuItem2;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.SwipeDeleteHelper;
import com.selsadex.xtremum.controller.AppointmentListAdapter;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.controller.ReminderSettingDialogFragment;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own gesture listener and as the VoidCallback the appointment store calls through
 * onDataLoaded once a refresh finishes.
 */
public class AppointmentFragment extends Fragment implements GestureDetector.OnGestureListener, VoidCallback {
	LoginManager sessionManager;
	AppPreferences preferenceManager;
	private ViewFlipper flipper;
	private View rootView;
	ApiClient apiClient;
	MetropolisDatabase databaseHelper;
	AppointmentListAdapter appointmentAdapter;
	String patientName;
	long memberId,personId;
	/**
	 * Hand-off slot between a committed swipe and CancelAppointmentTask, which copies it when the
	 * task object is built.
	 */
	Appointment appointmentToCancel;
	Context context;
	Activity activity;
	private Typeface fontTypeface;
	ListView listView;
	Button upcomingButton, previousButton;
	LinearLayout noDataLayout;
	private ImageView upcomingIndicator, previousIndicator, noDataImage;
	private TextView noAppointmentText, noDataText;
	private ImageView placeholderIcon;
	private ImageButton rightIcon, leftIcon;
	private LinearLayout headerLayout;
	private CustomizableTextView headerLabel;
	ProgressBar loadingBar;
	ArrayList<MenuItem2> listItems;
	ArrayList<Appointment> upcomingAppointments, previousAppointments;
	private GestureDetector gestureDetector;
	/**
	 * Swipe-to-cancel helper over listView; its busy flag is set true to switch swiping off on the
	 * past tab.
	 */
	SwipeDeleteHelper undoBar;
	/**
	 * Row removed by the most recent swipe, kept so undo can reinsert it and commit can cancel its
	 * appointment.
	 */
	MenuItem2 removedItem;
	private int index;
	private String sessionToken;
	ServerErrorMapper messageParser;
	/**
	 * selectedAppointment is the appointment of the last tapped row; pendingAppointment is the one
	 * whose reminder dialog is open, and its reminder flag is switched back off when the dialog
	 * does not return RESULT_OK.
	 */
	Appointment selectedAppointment, pendingAppointment;

	/**
	 * Holds UPCOMING or PREVIOUS; it starts at 0, which equals PREVIOUS, until showUpcoming runs.
	 */
	int viewMode = 0;
	private static final int UPCOMING = 1;
	private static final int PREVIOUS = 0;
	/**
	 * -1 means no row is expanded; together with selectedView it tells a tap which earlier row to
	 * collapse.
	 */
	int selectedPosition = -1;
	View selectedView = null;
	/**
	 * Shared per-person appointment cache whose lists the swipe handler and the cancel task edit
	 * directly.
	 */
	AppointmentManager appointmentStore;

	/**
	 * Builds a 200 ms animation that grows a view from 35 px to its natural height plus 35 px, or
	 * shrinks it to zero and hides it.
	 */
	public static Animation createSlideAnimation(final View view, final boolean expand) {
		try {
			// Calls the view's onMeasure by reflection to get its natural height: height is
			// unbounded and width is capped by the parent's measured width. A failure is only
			// logged, and the last measured height is used.
			Method m = view.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
			m.setAccessible(true);
			m.invoke(view, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getMeasuredWidth(),
							View.MeasureSpec.AT_MOST));
		} catch (Exception e) {
			e.printStackTrace();
		}
		final int measuredHeight = view.getMeasuredHeight();

		if (expand) {
			// Expanding starts from zero height, so the row does not flash at full size before the
			// first frame.
			view.getLayoutParams().height = 0;
		} else {
			view.getLayoutParams().height = measuredHeight;
		}
		view.setVisibility(View.VISIBLE);

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				int newHeight;
				if (expand) {
					// At interpolatedTime 0.5 with a measured height of 100 this gives 85; the
					// final frame is 135.
					newHeight = (int) (measuredHeight * interpolatedTime) + 35;
				} else {
					newHeight = (int) (measuredHeight * (1 - interpolatedTime));
				}

				view.getLayoutParams().height = newHeight;
				view.requestLayout();

				// Only a finished collapse hides the view, so the height-zero row stops taking a
				// list slot.
				if (interpolatedTime == 1 && !expand) {
					view.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setDuration(200);
		return animation;
	}

	/**
	 * Tries the server format first, then the "dd MMM, yyyy hh:mm:ss a" form; if both fail, the
	 * second ParseException reaches the caller.
	 */
	private static Date parseDate(String dateString) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return format.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
			format = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
			return format.parse(dateString);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		context = activity.getApplicationContext();
		// The host must be MyFamilyMemberMasterActivity, which supplies the member name and ids;
		// any other host throws ClassCastException here.
		MyFamilyMemberMasterActivity testMainMenuActivity = ((MyFamilyMemberMasterActivity) this.getActivity());
		patientName = testMainMenuActivity.patientName;
		memberId = testMainMenuActivity.patientId;
		personId = testMainMenuActivity.personId;
		apiClient = ApiClient.getInstance(context);
		databaseHelper = MetropolisDatabase.getInstance(context);
		sessionManager = LoginManager.getInstance(context);
		preferenceManager = AppPreferences.getInstance(context);
		messageParser = ServerErrorMapper.getInstance();
		upcomingAppointments = new ArrayList<Appointment>();
		previousAppointments = new ArrayList<Appointment>();
		// Session token for the cancel request; CancelAppointmentTask swaps it for the login
		// manager's token after a timed-out reply.
		sessionToken = preferenceManager.getString("TOKEN");
		gestureDetector = new GestureDetector(this);
		index = 0;
		fontTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
		// rootView is set in onCreateView, which runs before this callback, so every findViewById
		// here has a layout to search.
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		listView = (ListView) rootView.findViewById(R.id.lstvwAppointment);
		upcomingButton = (Button) rootView.findViewById(R.id.btnUpcoming);
		previousButton = (Button) rootView.findViewById(R.id.btnPrevious);
		upcomingButton.setTypeface(fontTypeface);
		previousButton.setTypeface(fontTypeface);
		upcomingIndicator = (ImageView) rootView.findViewById(R.id.imgTabSelect1);
		previousIndicator = (ImageView) rootView.findViewById(R.id.imgTabSelect2);
		rightIcon = (ImageButton) rootView.findViewById(R.id.imgRightIcon);
		leftIcon = (ImageButton) rootView.findViewById(R.id.imgLeftIcon);
		headerLayout = (LinearLayout) rootView.findViewById(R.id.lnrHeader);
		headerLabel = (CustomizableTextView) rootView.findViewById(R.id.txtHeaderLabel);
		headerLabel.setText("Appointments");
		appointmentAdapter = new AppointmentListAdapter(context);
		listView.setAdapter(appointmentAdapter);
		placeholderIcon = new ImageView(context);
		placeholderIcon.setImageResource(R.drawable.appt);
		noAppointmentText = (TextView) rootView.findViewById(R.id.txtNoAppointment);
		noDataLayout = (LinearLayout) rootView.findViewById(R.id.appointmentNoData);
		noDataImage = (ImageView) rootView.findViewById(R.id.imgNoData);
		noDataImage.setBackgroundResource(R.drawable.ic_appointment_na);
		noDataText = (TextView) rootView.findViewById(R.id.txtNoData);
		noDataText.setText("No Appointment added");
		listItems = new ArrayList<MenuItem2>();

		upcomingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpcoming();
			}

		});

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upcomingButton.setTextColor(getResources().getColor(R.color.default_btn_text_color));
				previousButton.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));
				viewMode = PREVIOUS;
				upcomingIndicator.setVisibility(View.INVISIBLE);
				previousIndicator.setVisibility(View.VISIBLE);
				// Swipe-to-cancel is switched off while the previous list is shown.
				// showUpcoming and undo switch it back on.
				undoBar.busy = true;

				previousAppointments.clear();
				listItems.clear();
				// Every cached appointment is copied and then filtered, so the past tab shows only
				// those for which isPast is true.
				previousAppointments.addAll(appointmentStore.allAppointments);

				if (previousAppointments.size() > 0) {
					for (int i = 0; i < previousAppointments.size(); i++) {
						Appointment appointment = previousAppointments.get(i);

						MenuItem2 item = new MenuItem2();
						item.label = appointment.doctorName;
						item.payload = appointment;
						item.url = appointment.locationLabel;
						item.icon = getResources().getDrawable(R.drawable.appt);

						String reason = appointment.chiefComplaint.trim();
						if (reason.length() > 0) {
							item.path = "Reason: " + reason;
						} else {
							item.path = "";
						}

						String aptDate = appointment.appointmentDate;

						// An item is made for every appointment, but only past ones are added; the
						// subtitle and tag set below still reach the list because the added item
						// is the same object.
						if (AppointmentFragment.isPast(aptDate)) {
							listItems.add(item);
						}

						SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat targetFormat = new SimpleDateFormat("E, dd MMM yyyy");
						Date date;
						try {
							// If the date does not match the server format, the subtitle stays
							// unset and the row shows no date.
							date = originalFormat.parse(aptDate);
							String formattedDate = targetFormat.format(date);
							item.subtitle = formattedDate;
						} catch (Exception e) {

						}

						if (appointment.cancelPending) {
							item.tag = "Cancelation pending";
						}
					}

					// The rows are rebuilt, so any remembered expanded row no longer matches a
					// position.
					selectedPosition = -1;
					selectedView = null;
					appointmentAdapter.remindersMode = PREVIOUS;
					appointmentAdapter.appointments = listItems;

					// All appointments can be upcoming, in which case the past filter leaves the
					// list empty and the no-data panel is shown.
					if (listItems == null || listItems.size() <= 0) {
						showNoData();
					} else {
						listView.setVisibility(View.VISIBLE);
						noDataLayout.setVisibility(View.GONE);
					}

					// Setting the adapter again makes the list redraw from the replaced list.
					listView.setAdapter(appointmentAdapter);

				} else {
					showNoData();
				}

				if (loadingBar != null) {
					loadingBar.setVisibility(View.GONE);
				}

			}
		});

		rightIcon.setVisibility(View.VISIBLE);
		rightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Class activityClass;
				try {
					// Looks up the add screen by name under the app package and opens it with
					// request code 105; if the class is not found, the error is only logged and
					// nothing opens.
					activityClass = Class.forName(context.getPackageName() + ".controller.AddAppointmentActivity");
					Intent addActivity = new Intent(context, activityClass);
					addActivity.putExtra("patientName", patientName);
					addActivity.putExtra("personId", "" + personId);
					addActivity.putExtra("action", AppConstants.addAction);
					addActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(addActivity, 105);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

			}

		});

		leftIcon.setVisibility(View.VISIBLE);

		headerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MyFamilyMemberMasterActivity) activity).goBack();

			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The row belongs to the filtered list shown by the adapter
				selectedAppointment = (Appointment) listItems.get(position).payload;

				// In upcoming mode, collapse the row expanded by the previous tap before expanding
				// the new one; the past tab never expands rows.
				if (selectedPosition != -1) {

					if (viewMode == UPCOMING) {
						RelativeLayout prevSelectedCntntLyt = (RelativeLayout) selectedView
								.findViewById(R.id.relReasonLayout);
						prevSelectedCntntLyt.startAnimation(createSlideAnimation(prevSelectedCntntLyt, false));
					}
				}

				selectedPosition = position;
				selectedView = view;

				// These controls belong to the tapped row, and their listeners are set again on
				// every tap to capture the current selection.
				final ToggleButton rmndrTglBtn = (ToggleButton) selectedView.findViewById(R.id.tbReminders);
				final TextView changeRemindersLink = (TextView) selectedView
						.findViewById(R.id.txtChangeReminders);
				final RelativeLayout currentSelectedCntntLyt = (RelativeLayout) selectedView
						.findViewById(R.id.relReasonLayout);

				if (viewMode == UPCOMING)
					currentSelectedCntntLyt.startAnimation(createSlideAnimation(currentSelectedCntntLyt, true));

				changeRemindersLink.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String appointmentDateString = selectedAppointment.appointmentDate;

						// Remembered so onActivityResult can undo the reminder flag if the dialog
						// is dismissed without RESULT_OK.
						pendingAppointment = selectedAppointment;
						appointmentDateString = AppUtils.convertDateFormat(appointmentDateString,
								"yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy HH:mm:ss aa");

						ReminderSettingDialogFragment reminderSettingDialogFragment = ReminderSettingDialogFragment
								.newInstance(memberId, personId, patientName,
										Reminder.ReminderCategory.APPOINTMENT_REMINDER.toString(), appointmentDateString,
										AppConstants.updateAction, selectedAppointment.appointmentId, true);
						// Request code 118 sends the dialog's result back to this fragment's
						// onActivityResult.
						reminderSettingDialogFragment.setTargetFragment(AppointmentFragment.this, 118);
						reminderSettingDialogFragment.show(getFragmentManager(), "reminderSettings");

					}

				});

				rmndrTglBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Checking the toggle on an appointment without a reminder first opens the
						// dialog in create mode (last argument false); the change link opens it
						// with true.
						if (isChecked) {
							if (!selectedAppointment.isReminderEnabled) {
								String appointmentDateString = selectedAppointment.appointmentDate;

								pendingAppointment = selectedAppointment;
								appointmentDateString = AppUtils.convertDateFormat(appointmentDateString,
										"yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy HH:mm:ss aa");

								Long reminderId = selectedAppointment.appointmentId;

								ReminderSettingDialogFragment reminderSettingDialogFragment = ReminderSettingDialogFragment
										.newInstance(memberId, personId, patientName,
												Reminder.ReminderCategory.APPOINTMENT_REMINDER.toString(),
												appointmentDateString, AppConstants.updateAction, reminderId, false);
								reminderSettingDialogFragment.setTargetFragment(AppointmentFragment.this, 118);
								reminderSettingDialogFragment.show(getFragmentManager(), "reminderSettings");
							}
						}

						// Acts only when the shown state differs from the new one. Example:
						// enabled true, displayable false and isChecked true give false != true,
						// so displayable becomes true and both flags are saved as true. Unchecking
						// saves enabled false and leaves displayable unchanged.
						if ((selectedAppointment.isReminderEnabled && selectedAppointment.canDisplayReminder) != isChecked) {
							if (isChecked) {
								selectedAppointment.canDisplayReminder = isChecked;
							}

							Long appointmentId = selectedAppointment.appointmentId;

							databaseHelper.updateReminderFlags("PatientAppointment", "appointment_id", appointmentId,
									isChecked, selectedAppointment.canDisplayReminder);

							if (isChecked) {
								changeRemindersLink.setVisibility(View.VISIBLE);
							} else {
								changeRemindersLink.setVisibility(View.INVISIBLE);
							}

							selectedAppointment.isReminderEnabled = isChecked;
						}
					}
				});

			}
		});

		// onSwipe removes the row at once and returns an UndoAction; the helper later calls undo
		// to restore it or commit to send the cancellation.
		undoBar = new SwipeDeleteHelper(listView, new SwipeDeleteHelper.SwipeCallback() {

			@Override
			public SwipeDeleteHelper.UndoAction onSwipe(final int position) {

				removedItem = appointmentAdapter.getAppointment(position);
				// The adapter's list is listItems itself, so this removal keeps positions in sync
				// with the tap handler.
				appointmentAdapter.appointments.remove(position);
				appointmentAdapter.notifyDataSetChanged();

				Appointment removedAppointment = (Appointment) removedItem.payload;
				// The appointment is removed from every store collection, picking the upcoming or
				// past list by its past flag, so a redraw before commit does not bring it back.
				appointmentStore.allAppointments.remove(removedAppointment);
				appointmentStore.appointmentsById.remove(removedAppointment.appointmentId);
				if (!removedAppointment.past) {
					appointmentStore.upcomingAppointments.remove(removedAppointment);
				} else {
					appointmentStore.pastAppointments.remove(removedAppointment);
				}

				// Tells the host that data changed, even if the swipe is later undone.
				activity.setResult(Activity.RESULT_OK);

				return new SwipeDeleteHelper.UndoAction() {
					@Override
					public void undo() {
						// Reinserts at the same position and puts the appointment back into the
						// store, then turns swiping back on.
						appointmentAdapter.appointments.add(position, removedItem);
						appointmentAdapter.notifyDataSetChanged();
						appointmentStore.addAppointment((Appointment) removedItem.payload);
						undoBar.busy = false;
					}

					@Override
					public void commit() {
						// The field is read when the task object is built, so a later swipe that
						// replaces it does not affect a task already created.
						appointmentToCancel = (Appointment) removedItem.payload;

						new CancelAppointmentTask().execute(new String[0]);

						Logger.debug("DISCARD", "item " + removedItem.label + " now finally discarded");
					}
				};
			}
		}, SwipeDeleteHelper.SwipeMode.DEFAULT, "Cancel Appointment");

		// The lists are not built yet, so no row is expanded.
		selectedPosition = -1;
		selectedView = null;

		// The application context must be a CoreSystemContext; it returns the store for this
		// person and may still be loading it.
		appointmentStore = ((CoreSystemContext) context).refreshAppointments(context, personId);

		// Registers for onDataLoaded only while a refresh is in progress; onDestroy removes the
		// registration.
		if (appointmentStore.loadState == AppointmentManager.AppointmentLoadState.REFRESHED) {
			appointmentStore.listeners.add(this);
		}

		// With cached data the list shows now; otherwise the loading bar stays up until
		// onDataLoaded calls showUpcoming.
		if (appointmentStore.allAppointments.size() > 0) {
			showUpcoming();
		} else {
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.info("TAG", "Activity Result, requestCode = " + requestCode + " resultCode  = " + resultCode);
		// Any request code that returns RESULT_OK, from the add screen (105) or the reminder
		// dialog (118), rebuilds the upcoming list and passes the result to the host.
		if (resultCode == Activity.RESULT_OK) {
			pendingAppointment = null;
			activity.setResult(Activity.RESULT_OK);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUpcoming();
				}
			});
		} else {
			// A cancelled reminder dialog reverts the flag on the appointment that opened it, and
			// the adapter redraws so the toggle shows off again.
			if (pendingAppointment != null) {
				pendingAppointment.isReminderEnabled = false;
				pendingAppointment = null;
				appointmentAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.patient_appointment, container, false);

		return rootView;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Switches to the upcoming tab and rebuilds listItems from the store, keeping rows where
	 * isPast is false. It does nothing once the fragment is detached, so the task and data
	 * callbacks may call it late. It also turns swipe-to-cancel back on.
	 */
	final void showUpcoming() {
		if (this.getActivity() != null) {
			upcomingButton.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));
			previousButton.setTextColor(getResources().getColor(R.color.default_btn_text_color));
			undoBar.busy = false;
			viewMode = UPCOMING;
			upcomingIndicator.setVisibility(View.VISIBLE);
			previousIndicator.setVisibility(View.INVISIBLE);

			upcomingAppointments.clear();
			listItems.clear();
			upcomingAppointments.addAll(appointmentStore.allAppointments);

			if (upcomingAppointments.size() > 0) {
				for (int i = 0; i < upcomingAppointments.size(); i++) {
					Appointment appointment = upcomingAppointments.get(i);

					MenuItem2 item = new MenuItem2();
					item.label = appointment.doctorName;
					item.payload = appointment;
					item.url = appointment.locationLabel;
					item.icon = getResources().getDrawable(R.drawable.appt);

					String reason = appointment.chiefComplaint.trim();
					if (reason.length() > 0) {
						item.path = "Reason: " + reason;
					} else {
						item.path = "";
					}

					String aptDate = appointment.appointmentDate;

					// An appointment later today counts as upcoming, because isPast compares
					// against today's midnight.
					if (!AppointmentFragment.isPast(aptDate)) {
						listItems.add(item);
					}

					SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat targetFormat = new SimpleDateFormat("E, dd MMM yyyy");
					Date date;
					try {
						date = originalFormat.parse(aptDate);
						String formattedDate = targetFormat.format(date);
						item.subtitle = formattedDate;
					} catch (Exception e) {

					}

					if (appointment.cancelPending) {
						// Marks rows whose cancellation was saved by CancelAppointmentTask but not
						// yet confirmed.
						item.tag = "Cancellation pending";
					}

				}

				selectedPosition = -1;
				selectedView = null;
				appointmentAdapter.remindersMode = UPCOMING;
				appointmentAdapter.appointments = listItems;

				if (listItems == null || listItems.size() <= 0) {
					showNoData();
				} else {
					listView.setVisibility(View.VISIBLE);
					noDataLayout.setVisibility(View.GONE);
				}

				listView.setAdapter(appointmentAdapter);

			} else {
				showNoData();
			}

			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the appointment falls at or before the start of the current day. Both sides go
	 * through parseDate, so either of its two formats is accepted.
	 */
	static boolean isPast(String dateString) {
		Calendar calCurrent = Calendar.getInstance();
		// Setting both HOUR and HOUR_OF_DAY to zero moves the time to midnight whatever the AM/PM
		// field was.
		calCurrent.set(Calendar.HOUR, 0);
		calCurrent.set(Calendar.HOUR_OF_DAY, 0);
		calCurrent.set(Calendar.MINUTE, 0);
		calCurrent.set(Calendar.SECOND, 0);

		Date dateCurrent = null;
		// Today's midnight is formatted and parsed again, which drops the milliseconds that
		// Calendar.getInstance keeps.
		String dateInString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calCurrent.getTime());
		Date dateAppointment = null;

		try {
			dateCurrent = parseDate(dateInString);
			dateAppointment = parseDate(dateString);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Example: at today's midnight, an appointment yesterday at 18:00 is earlier, so compareTo
		// is positive and it is past; today at 09:00 is later, so it is upcoming.
		if (dateCurrent.compareTo(dateAppointment) >= 0) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the list's place in the layout while the no-data panel
	 * shows.
	 */
	final void showNoData() {
		listView.setVisibility(View.INVISIBLE);
		noDataLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {

			// A horizontal fling of more than 120 px at more than 200 px/s changes page. Example:
			// x from 400 to 250 is 150 px right-to-left, so it shows the next page. Exceptions are
			// swallowed and the fling is reported as not handled.
			if ((e1.getX() - e2.getX()) > 120.0F && Math.abs(velocityX) > 200.0F) {
				flipper.showNext();
				return true;
			} else if ((e2.getX() - e1.getX()) > 120.0F && Math.abs(velocityX) > 200.0F) {
				flipper.showPrevious();
				return true;
			}

		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Sends one cancellation request in the background and reports the outcome with a toast and a
	 * redraw of the upcoming list. Its result string is "Success", "Error" or "No Network", or
	 * null when the session timed out or the fragment detached.
	 */
	public final class CancelAppointmentTask extends AsyncTask {

		private String result;
		private String message = "";
		private ProgressBar progressBar;
		/**
		 * Copied when the task is built, which commit does just before execute.
		 */
		private final Appointment appointmentToCancel = AppointmentFragment.this.appointmentToCancel;

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			if (rootView != null) {
				progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
				// This is the same pbLoading view as loadingBar, so the showUpcoming call after
				// the request also hides it.
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		private String cancelAppointment() {

			if (NetworkHelper.isNetworkConnected(context)) {

				// Before the request, the appointment is flagged cancel-pending and saved back to
				// the store and its local storage, so the list can show it as pending right away.
				appointmentToCancel.cancelPending = true;
				appointmentStore.addAppointment(appointmentToCancel);

				ArrayList<Appointment> tmpAppointmentList = new ArrayList<>();
				tmpAppointmentList.add(appointmentToCancel);
				appointmentStore.store.saveAppointments(tmpAppointmentList, appointmentStore.patientId,
						AppConstants.updateAction);

				JSONObject appointmentRequestData = new JSONObject();
				try {
					appointmentRequestData.put("client", "apa");
					appointmentRequestData.put("version", "1.0");

					// The doctor is identified by doctorId when positive, otherwise by
					// doctorPersonId; if neither is set, no doctor field is sent.
					if (appointmentToCancel.doctorId != null && appointmentToCancel.doctorId > 0) {
						appointmentRequestData.put("doctorId", appointmentToCancel.doctorId);
					} else if (appointmentToCancel.doctorPersonId != null) {
						appointmentRequestData.put("doctorPersonId", appointmentToCancel.doctorPersonId);
					}

					appointmentRequestData.put("appoimentId", appointmentToCancel.appointmentId);
					appointmentRequestData.put("canShowTime", true);
					appointmentRequestData.put("locationId", appointmentToCancel.locationId);
					appointmentRequestData.put("chiefComplaint", appointmentToCancel.chiefComplaint);
					appointmentRequestData.put("personId", personId);

					// The server gets the date as "dd MMM, yyyy hh:mm:ss a"; if conversion fails,
					// the stored string is sent as it is.
					SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
					String aptDate = appointmentToCancel.appointmentDate;
					Date date;
					try {
						date = originalFormat.parse(aptDate);
						String formattedDate = targetFormat.format(date);
						aptDate = formattedDate;
					} catch (ParseException e) {
						e.printStackTrace();
					}

					appointmentRequestData.put("appointmentDate", aptDate);
					String apiResponse = apiClient.cancelAppointment(context, appointmentRequestData, sessionToken);
					Logger.info("TAG", "Response of Appt Cancel request :-" + apiResponse);

					JSONObject jsonResponse = new JSONObject(apiResponse);
					String msgToClient = jsonResponse.getString("msgToClient");
					if (getActivity() != null) {
						// The reply's msgToClient is matched against string resources, so the
						// checks need an attached activity; when detached, result stays null.
						if (msgToClient.equals(getResources().getString(R.string.sessionTimedOut))) {
							Logger.info("TAG", "SESSION, timedOut");
							sessionToken = sessionManager.token;
							// After a timeout the request is resent once with the login manager's
							// token. The reply is not read, result stays null and message stays
							// empty.
							if (sessionToken != null && !sessionToken.equalsIgnoreCase("")) {
								apiClient.cancelAppointment(context, appointmentRequestData, sessionToken);
							}
						} else if (msgToClient
								.equals(getResources().getString(R.string.successwithresponse))) {
							Logger.info("TAG", "APPOINTMENT, cancelled");
							result = "Success";
							message = getResources().getString(R.string.CancelApptRequestSentSuccessfullyMsg);

						} else {
							result = "Error";
							message = messageParser.getErrorMessage(msgToClient);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					// A reply that is not valid JSON, or that has no msgToClient, ends here with a
					// generic error.
					result = "Error";
					message = "Unable to cancel appointment";
				}
			} else {
				// Without a connection nothing is marked pending and no request is made.
				result = "No Network";
				message = "No network available";
			}
			return result;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return cancelAppointment();
		}

		@Override
		protected final void onPostExecute(Object result) {
			String resultString = (String) result;
			super.onPostExecute(result);

			// The toast, host result and redraw happen only if the fragment is attached and the
			// bar is still visible, so a showUpcoming that hid it first blocks them.
			if (progressBar != null && getActivity() != null) {
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					if ("Success".equals(resultString)) {
						activity.setResult(Activity.RESULT_OK);
					}

					// Rebuilds the upcoming list from the store, which now holds the
					// cancel-pending flag set before the request.
					showUpcoming();
				}
			}
		}
	}

	/**
	 * Called by the store when its refresh ends. It marks the data as loaded and moves to the UI
	 * thread, because only that thread may touch the views.
	 */
	@Override
	public void onDataLoaded() {
		appointmentStore.loadState = AppointmentManager.AppointmentLoadState.LOADED;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
						showUpcoming();
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (undoBar != null) {
			// Leaving the screen sends any swipe still waiting for undo, which starts its
			// cancellation.
			undoBar.commitPending();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs the same commit again in case the swipe happened after onPause.
		undoBar.commitPending();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (appointmentStore != null) {
			// Stops the store from calling back into a destroyed fragment.
			appointmentStore.listeners.remove(this);
		}
	}

}
