/*
 * Shows a star-rating feedback screen with a location picker in the action bar, one five-star row
 * per question from the local database, and a comment box. Each star tap writes or overwrites that
 * question's score in a local feedback table and sets the answered flag. The submit button starts
 * SubmitFeedbackTask only after that flag is set. The task reads every stored score, empties the
 * table and posts the scores with the chosen location, person id and comment. If the reply reports
 * a timed-out session it posts once more with the login manager's token, then reports the outcome
 * and closes the screen.
 */
package com.selsadex.xtremum.view;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.NetworkChecker;
import com.selsadex.model.LocationItem;
import com.selsadex.model.SearchParams;
import com.selsadex.model.Report;
import com.selsadex.model.LoginManager;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.model.Address2;
import com.selsadex.xtremum.R;
import com.selsadex.xtremum.controller.CustomMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends BaseActivity implements View.OnClickListener {

	private LinearLayout questionContainer;
	private ServerErrorMapper errorParser;
	private LoginManager authSession;
	private AppPreferences sessionManager;
	private ApiClient webService;
	/**
	 * Holds the activity itself and is used for resource lookups in the task; the separate context
	 * field holds the application context.
	 */
	private Context activity;
	private MetropolisDatabase database;
	private Spinner locationSpinner;
	/**
	 * Filled by loadQuestions; each entry becomes one rating row whose name is saved as the
	 * question id.
	 */
	private ArrayList<Report> questions;
	/**
	 * Score items of type Score in the order the database returns them; the star handlers read
	 * positions 0 to 4, so at least five must exist or a tap throws.
	 */
	private ArrayList<SearchParams> scoreOptions;
	protected ArrayList<LocationItem> locations;
	private Context context;
	private EditText commentInput;
	/**
	 * Public so the task can replace and dismiss it; onPreExecute creates a fresh dialog each run.
	 */
	public ProgressDialog progressDialog;
	private Button submitButton;
	/**
	 * Index into locations, kept in step with the spinner position because both lists share one
	 * order.
	 */
	private int selectedLocationIndex;
	/**
	 * selectedLocationId stays null until the spinner reports a selection, and that null is what
	 * gets posted.
	 */
	private String selectedLocationId, personId = "";
	private List<RadioGroup> radioGroups;
	private String logTag = "Feedback";
	private static int requestCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Custom Action-bar
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout v = (RelativeLayout) inflator.inflate(
				R.layout.custom_layout_for_contact_us, null);
		TextView titleTextView = (TextView) v.findViewById(R.id.textView1);
		titleTextView.setText("Feedback");
		// The spinner lives in the action bar's custom layout, not in the content view, so it is
		// looked up on the inflated bar view.
		locationSpinner = (Spinner) v.findViewById(R.id.spinner_contact);
		actionBar.setCustomView(v);
		actionBar.setDisplayOptions(16, 16);
		(v.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeScreen();
			}
		});
		// Custom Action-bar
		setContentView(R.layout.feedback);
		// The application context feeds the singletons and the toasts, so they do not keep this
		// activity alive.
		context = getApplicationContext();
		this.activity = this;
		sessionManager = AppPreferences.getInstance(context);
		authSession = LoginManager.getInstance(context);
		database = MetropolisDatabase.getInstance(context);
		database.getDatabase();
		webService = ApiClient.getInstance(context);
		getIntent();

		// These views must be found after setContentView and before loadQuestions, which adds rows
		// to questionContainer.
		questionContainer = (LinearLayout) findViewById(R.id.linearLayoutForQuestion);
		submitButton = (Button) findViewById(R.id.btnSubmit);
		commentInput = (EditText) findViewById(R.id.etCommet_Feedback);
		progressDialog = new ProgressDialog(Feedback.this);
		submitButton.setOnClickListener(this);
		loadQuestions();

		// Only locations not marked deleted and whose type matches the id of the lookup code IPD
		// are offered.
		String getLocationsQuery = "select * from Location where isDeleted=0" + " and locationType=" + "'"
				+ database.getMlovIdByCode("IPD") + "'";
		locations = database.getLocationsByQuery(getLocationsQuery);
		ArrayList<String> allLocationNames = new ArrayList<String>();
		// Names are added in the same order as locations, so a spinner position is also the index
		// of the matching LocationItem.
		for (int i = 0; i < locations.size(); i++) {
			allLocationNames.add(locations.get(i).locationName);
		}
		ArrayAdapter<String> spinnerLocationAdapter = new ArrayAdapter<String>(this,
				R.layout.custom_simple_spinner_item, allLocationNames);
		spinnerLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locationSpinner.setAdapter(spinnerLocationAdapter);
		locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				selectedLocationIndex = position;
				// For example, choosing the third name gives position 2, and
				// locations.get(2).locationId becomes the id that is sent.
				selectedLocationId = locations.get(selectedLocationIndex).locationId;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first start, so the screen closes at once when there
		// is no connection.
		if (!new NetworkChecker(context).isConnected()) {
			finish();
		}
	}



	// ////////////////Question////////////////////////////


	private void loadQuestions() {
		radioGroups = new ArrayList<RadioGroup>();
		scoreOptions = database.getMlovItemsByType("Score");
		questions = database.getQuestions();
		// Each question gets its own inflated row; the star buttons and the text view are final
		// locals captured by that row's five handlers.
		for (int i = 0; i < questions.size(); i++) {
			final LayoutInflater factory = getLayoutInflater();
			final View view = (View) factory.inflate(R.layout.feedback_questions, questionContainer, false);
			final TextView questionText = (TextView) view.findViewById(R.id.txtQuestion);
			// The row shows the question's code, while its name is kept as the tag and later
			// stored as question_id.
			questionText.setText(questions.get(i).code);
			questionText.setTag(questions.get(i).name);
			final ImageButton button1 = (ImageButton) view.findViewById(R.id.btn1);
			final ImageButton button2 = (ImageButton) view.findViewById(R.id.btn2);
			final ImageButton button3 = (ImageButton) view.findViewById(R.id.btn3);
			final ImageButton button4 = (ImageButton) view.findViewById(R.id.btn4);
			final ImageButton button5 = (ImageButton) view.findViewById(R.id.btn5);

			// The five handlers share one pattern: star k fills stars 1 to k, clears the rest and
			// saves scoreOptions.get(k - 1).status for this question.
			button5.setOnClickListener(new View.OnClickListener() {
				// score 4
				@Override
				public void onClick(View v) {

					button5.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));
					button4.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));

					button3.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));
					button2.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));
					button1.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));
					answered = true;
					ContentValues values = new ContentValues();
					values.put("question_id", questionText.getTag().toString());
					values.put("mlov_id", scoreOptions.get(4).status);
					// The table ends up with one row per rated question holding the last score
					// tapped, since a repeat tap replaces the earlier score.
					long id = database.insertRow("feedback", values);
					// the question already has a score: update it instead
					if (id == -1) {
						String[] whereArgs = new String[] { questionText.getTag().toString() };
						database.updateRows("feedback", values, "question_id=?", whereArgs);

					}

				}

			});

			button4.setOnClickListener(new View.OnClickListener() {
				// score 3
				@Override
				public void onClick(View v) {

					// Tapping the fourth star clears only the fifth, so tapping a lower star after
					// a higher one shrinks the rating.
					button5.setImageDrawable(getResources().getDrawable(R.drawable.star_white));
					button4.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));

					button3.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));
					button2.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));
					button1.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));

					ContentValues values = new ContentValues();
					values.put("question_id", questionText.getTag().toString());
					values.put("mlov_id", scoreOptions.get(3).status);
					answered = true;
					long id = database.insertRow("feedback", values);
					if (id == -1) {
						String[] whereArgs = new String[] { questionText.getTag().toString() };
						database.updateRows("feedback", values, "question_id=?", whereArgs);

					}

				}

			});

			button3.setOnClickListener(new View.OnClickListener() {
				// score 2
				@Override
				public void onClick(View v) {

					button5.setImageDrawable(getResources().getDrawable(R.drawable.star_white));
					button4.setImageDrawable(getResources().getDrawable(R.drawable.star_white));

					button3.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));
					button2.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));
					button1.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));

					ContentValues values = new ContentValues();

					answered = true;
					values.put("question_id", questionText.getTag().toString());
					// Worked case: the third star saves scoreOptions.get(2), fills buttons one to
					// three and clears four and five.
					values.put("mlov_id", scoreOptions.get(2).status);
					long id = database.insertRow("feedback", values);
					if (id == -1) {
						String[] whereArgs = new String[] { questionText.getTag().toString() };
						database.updateRows("feedback", values, "question_id=?", whereArgs);

					}

				}

			});
			button2.setOnClickListener(new View.OnClickListener() {
				// score 1
				@Override
				public void onClick(View v) {

					button5.setImageDrawable(getResources().getDrawable(R.drawable.star_white));
					button4.setImageDrawable(getResources().getDrawable(R.drawable.star_white));

					button3.setImageDrawable(getResources().getDrawable(R.drawable.star_white));
					button2.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));
					button1.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));

					ContentValues values = new ContentValues();

					answered = true;
					values.put("question_id", questionText.getTag().toString());
					values.put("mlov_id", scoreOptions.get(1).status);
					long id = database.insertRow("feedback", values);
					if (id == -1) {
						String[] whereArgs = new String[] { questionText.getTag().toString() };
						database.updateRows("feedback", values, "question_id=?", whereArgs);

					}

				}

			});

			button1.setOnClickListener(new View.OnClickListener() {
				// score 0
				@Override
				public void onClick(View v) {

					button5.setImageDrawable(getResources().getDrawable(R.drawable.star_white));
					button4.setImageDrawable(getResources().getDrawable(R.drawable.star_white));

					button3.setImageDrawable(getResources().getDrawable(R.drawable.star_white));
					button2.setImageDrawable(getResources().getDrawable(R.drawable.star_white));
					button1.setImageDrawable(getResources().getDrawable(R.drawable.star_fill));

					ContentValues values = new ContentValues();

					answered = true;
					values.put("question_id", questionText.getTag().toString());
					// The first star is the lowest rating; it maps to the first score item and
					// leaves only itself filled.
					values.put("mlov_id", scoreOptions.get(0).status);
					long id = database.insertRow("feedback", values);
					if (id == -1) {
						String[] whereArgs = new String[] { questionText.getTag().toString() };
						database.updateRows("feedback", values, "question_id=?", whereArgs);

					}

				}

			});

			// Rows are appended in question order, so the screen lists questions as getQuestions
			// returned them.
			questionContainer.addView(view);
		}
	}


	private void closeScreen() {
		finish();
		// Plays the exit animation for the closing screen instead of the default transition.
		overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closeScreen();
	}

	/*********************************************************************/
	/***************** Client side Validation *******************/
	/*********************************************************************/

	boolean answered = false;

	@Override
	public void onClick(View view) {

		if (view == submitButton) {

			questionContainer.getChildCount();

			// answered only changes from false to true, when any star is tapped; questions left
			// unrated are simply absent from the feedback table and are not sent.
			if (answered) {
				new SubmitFeedbackTask().execute();

			}

			else

				Toast.makeText(context, "Please select your option for at least one of the " + "above questions", Toast.LENGTH_LONG)
				.show();
		}

	}


	/**
	 * Runs on a background thread in doInBackground and touches views only in onPreExecute and
	 * onPostExecute, except for reading the comment text while the request is built.
	 */
	public final class SubmitFeedbackTask extends AsyncTask<Object, Object, Object> {

		private String submitFeedback() {

			List<Address2> mylist = new ArrayList<Address2>();
			// Reads columns by position, so the feedback table's first two columns must be the
			// question id and the score id.
			Cursor cursor = database.getDatabase().rawQuery("select * from feedback", null);
			if (cursor.moveToFirst()) {
				do {
					Address2 line = new Address2();
					line.line1 = cursor.getString(0);
					line.line2 = cursor.getString(1);
					mylist.add(line);
				} while (cursor.moveToNext());
			}
			cursor.close();
			// The table is emptied before the request is sent, whatever the request's outcome, so
			// the next screen starts with no stored scores.
			database.getDatabase().execSQL("Delete from feedback");
			String jsonData = "";
			try {

				JSONArray listArray = new JSONArray();

				for (int i = 0; i < mylist.size(); i++) {

					JSONObject obj = new JSONObject();
					obj.put("questionId", mylist.get(i).line1);
					obj.put("scoreId", mylist.get(i).line2);

					listArray.put(obj);
				}
				// The person id is read fresh from preferences on each submit rather than at
				// screen start.
				personId = sessionManager.getString("PERSONID");
				JSONObject feedbackJSONObj = new JSONObject();
				feedbackJSONObj.put("locationId", selectedLocationId);
				feedbackJSONObj.put("personId", personId);
				feedbackJSONObj.put("comment", commentInput.getText().toString());
				feedbackJSONObj.put("accountLocationFeedbackResponces", listArray);
				// The account code comes from a shared constant, not from the user's session.
				feedbackJSONObj.put("accountCode", AppConstants.emptyTextA);
				// The first attempt uses the token stored in preferences.
				jsonData = postFeedback(sessionManager.getString("TOKEN"), feedbackJSONObj);
				JSONObject jobj = new JSONObject(jsonData);

				// getString throws if msgToClient is missing; the catch below then keeps the first
				// reply as the result.
				if (jobj.getString("msgToClient").equals(getResources().getString(R.string.sessionTimedOut))) {
					Logger.log("TAG", "SESSION, timedOut");
					// session expired: retry with the token held by the login manager
					String lastToken = authSession.token;
					// Only a non-empty token from the login manager triggers the second post;
					// otherwise the timed-out reply is returned as is.
					if (lastToken != null && !lastToken.equalsIgnoreCase("")) {
						jsonData = postFeedback(lastToken, feedbackJSONObj);
					}
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
			// This is an empty string if building the request failed before posting. onPostExecute
			// then fails to parse it, shows an error and closes the screen.
			return jsonData;
		}

		// Sends the feedback to the server
		private String postFeedback(String accountToken, JSONObject feedbackJSONObj) {
			// The base address comes from a string resource; the token and the add-or-update
			// action are passed to sendPostRequest separately.
			String feedbackUrl = getResources().getString(R.string.ipaddress) + "XtrWS/PatientApp?token=";
			String sentData = webService.sendPostRequest(feedbackJSONObj, feedbackUrl, "&addOrUpdateFeedback=", accountToken, context);
			return sentData;
		}

		@Override
		protected Object doInBackground(Object... uri) {
			String response = submitFeedback();

			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			// result is the raw reply text from submitFeedback, or an empty string when the
			// request could not be built.
			super.onPostExecute((String) result);
			if (result != null) {
				try {
					Logger.log(logTag, "Response Of Appt :-" + (String) result);
					JSONObject jsonResp = new JSONObject((String) result);
					String msgToClient = jsonResp.getString("msgToClient");
					// Either of two success strings counts as success; any other message goes
					// through the error mapper.
					if (msgToClient.equals(getResources().getString(R.string.success))
							|| msgToClient.equals(getResources().getString(R.string.successwithresponse))) {


						String successMsg = activity.getResources().getString(R.string.feedBack_msg);
						String alertMsg = activity.getResources().getString(R.string.email_message_feedback);
						// On success a separate dialog activity shows the thank-you and email
						// messages, passed as the title, successMsg and alertMsg extras.
						Intent alertIntent = new Intent(Feedback.this, CustomMessageDialog.class);
						alertIntent.putExtra("title", "Feedback");
						alertIntent.putExtra("successMsg", successMsg);
						alertIntent.putExtra("alertMsg", alertMsg);
						startActivity(alertIntent);
						Toast.makeText(getApplication(), "Feedback sent successfully", Toast.LENGTH_LONG).show();


					} else {
						errorParser = ServerErrorMapper.getInstance();
						// The mapper turns the server's message code into the text shown to the
						// user.
						Toast.makeText(context, "" + ServerErrorMapper.getErrorMessage(msgToClient), Toast.LENGTH_LONG).show();

					}
				} catch (JSONException e) {
					Toast.makeText(context, "Feedback could not be sent", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			// The dialog is dismissed in every branch, including a parse failure, before the
			// screen closes.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The screen closes after every submit, successful or not, so a failed send cannot be
			// retried here.
			finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();


			// A new dialog per run, non-cancellable by outside taps, keeps the user from editing
			// ratings while the request is in flight.
			progressDialog = new ProgressDialog(Feedback.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.please_wait));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	

}
