/*
 * Builds a feedback form from question rows in the local database, one inflated view per answer
 * mode (star rating, drop-down, date or free text), and keeps the answers in a map keyed by
 * question id. Answer listeners replace their question's entry and set hasChanges. Submit runs a
 * background task that turns the map into JSON and posts it with the stored token, retrying once
 * with the login manager's token on a session timeout. A city spinner supplies the location id
 * sent with the answers, and one shared date picker panel writes into whichever date field opened
 * it.
 */
package com.selsadex.metropolis.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.LabTestSpinnerAdapter;
import com.selsadex.model.Address2;
import com.selsadex.model.AppConstants;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LocationItem;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Report;
import com.selsadex.model.SearchParams;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.xtremum.view.DialogHelper;
import com.selsadex.xtremum.view.ThanksActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Database helper shared by the whole screen: onCreate loads locations through it, and
     * loadQuestions reads the question rows and, for each rating or drop-down question, its option
     * list.
     */
    private MetropolisDatabase database;
    /**
     * Supplies the saved city, the person id and the session token, and receives the city details
     * written in onItemSelected.
     */
    private AppPreferences preferences;
    private LoginManager loginManager;
    /**
     * Sends the submit request from SubmitTask's background thread.
     */
    private ApiClient requestSender;
    private Context appContext;
    private ServerErrorMapper errorMapper;
    /**
     * Id of the location matched to the selected city. It is set only in onItemSelected, so it
     * stays null when no location rows exist, and org.json's put then drops the locationId key
     * from the payload.
     */
    private String locationId;
    /**
     * Question rows in the query's order, with the Report fields reused: name holds the question
     * id, code the question text, minValue the answer mode id, maxValue the answer-from id that
     * keys the option list, unit the explanation flag and description the answer mode code.
     */
    private ArrayList<Report> questions;
    private LinearLayout questionContainer;
    private Button submitButton;
    private RelativeLayout datePickerLayout;
    private DatePicker datePicker;
    protected ArrayList<LocationItem> locationList = new ArrayList<LocationItem>();
    /**
     * Date held by the shared picker; selectedMonth is 1-based, so it is decremented before being
     * passed back to the DatePicker.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private ImageView dateIcon;
    private TextView locationText;
    /**
     * Package-visible, like locations and context, because LocationClickListener reads them to
     * open this spinner from the header location text.
     */
    Spinner stateSpinner;
    private View locationView;
    Context context;
    private LinearLayout stateLayout;
    private LinearLayout cityLayout;
    private View cityDivider;
    /**
     * Date field whose tap last opened the shared picker panel; the date icon handler writes the
     * picked date into it.
     */
    private EditText activeDateField;
    private TextView activeDateLabel;
    /**
     * Kept in city order. onItemSelected finds the entry by the selected city name.
     */
    ArrayList<LocationItem> locations = new ArrayList<LocationItem>();
    /**
     * Answers keyed by question id, parsed from each question label's tag. Listeners put a new
     * object rather than editing the old one, so the last event on a question wins, and as a
     * HashMap the submitted answers follow no question order.
     */
    private HashMap<Integer, Address2> answers = new HashMap<Integer, Address2>();
    /**
     * Filled from preferences just before the payload is built.
     */
    private String personId = "";
    private String logTag = "Feedback";
    /**
     * The star index (0..4) and drop-down position chosen last on any question. The rating text
     * watcher reads selectedRating only when its question has no stored answer yet.
     */
    int selectedRating = 0, selectedDropIndex = 0;
    final String activeValue = "1";
    /**
     * Drop-down label that, compared ignoring case, opens the comment box on questions that allow
     * an explanation.
     */
    final String inactiveValue = "no";
    /**
     * Set right after every write to answers; submit shows the empty-input toast and sends nothing
     * while it is false.
     */
    boolean hasChanges = false;
    /**
     * Formatted date plus the current time, written by applyDate. All date questions share it, so
     * a date answer stores whatever value it holds when that field's text changes.
     */
    protected String selectedDateTime = null;
    /**
     * False until the city spinner's first selection, which onItemSelected treats as a restore
     * rather than a user choice.
     */
    boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init();
        setContentView(R.layout.feedback_activity);
        context = this;
        appContext = getApplicationContext();
        preferences = AppPreferences.getInstance(appContext);
        loginManager = LoginManager.getInstance(appContext);
        requestSender = ApiClient.getInstance(appContext);
        database = MetropolisDatabase.getInstance(appContext);
        database.getDatabase();

        locations.clear();
        // Only non-deleted locations whose isPrimary matches the mlov id of the primary code,
        // sorted by city; that order also decides which row findLocationByCity returns for a
        // repeated city name.
        String lSql = "select * from Location where isDeleted=0 and isPrimary=(select mlov_id from mlov where code='" + AppConstants.primaryCode + "') order by city asc";
        locations = database.getLocationsByQuery(lSql);
        locationView = this.findViewById(R.id.inLocation);
        stateSpinner = (Spinner) locationView.findViewById(R.id.spnrState);
        stateLayout = (LinearLayout) locationView.findViewById(R.id.lnrState);
        cityLayout = (LinearLayout) locationView.findViewById(R.id.lnrCity);
        // The city row and its divider stay hidden; the spinner inside the state row is the one
        // filled with city names.
        cityLayout.setVisibility(View.GONE);
        cityDivider = locationView.findViewById(R.id.horizontalLineCity);
        cityDivider.setVisibility(View.GONE);
        stateLayout.setOnClickListener(this);
        stateSpinner.setOnItemSelectedListener(this);

        // With no location rows the spinner gets no adapter, so onItemSelected never runs and
        // locationId stays null; the header text then shows the not-available toast instead.
        if (locations.size() > 0) {
            ArrayList<String> arrayList = collectCities(locations);
            LabTestSpinnerAdapter<String> adb = new LabTestSpinnerAdapter<String>(context, arrayList);
            stateSpinner.setAdapter(adb);
            // Restores the saved city. The spinner reports its first selection through
            // onItemSelected once laid out, whether that is this index or the default position 0,
            // and the initialized flag keeps that first call from being saved again.
            String cityName = preferences.getString("CITY", null);
            if (cityName != null) {
                int index = arrayList.indexOf(cityName);
                if (index != -1) {
                    stateSpinner.setSelection(index);
                }
            }
        }

        View header = findViewById(R.id.inHeader);
        TextView heading = (TextView) header.findViewById(R.id.txtHeaderTitle);
        locationText = (TextView) header.findViewById(R.id.txtlocation);
        locationText.setVisibility(View.VISIBLE);
        heading.setText("Feedback");

        // The header location text opens the city spinner through LocationClickListener.
        locationText.setOnClickListener(new LocationClickListener(this));

        questionContainer = (LinearLayout) findViewById(R.id.linearLayoutForQuestion);
        submitButton = (Button) findViewById(R.id.btnSubmit);
        datePickerLayout = (RelativeLayout) findViewById(R.id.relDate);
        datePicker = (DatePicker) findViewById(R.id.datePickerDate);
        dateIcon = (ImageView) findViewById(R.id.imgDateTimeSelect);
        dateIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Runs last because date questions call initDatePicker, which needs datePicker already
        // found, and every question view is added to questionContainer.
        loadQuestions();
    }

    // Distinct city names, sorted alphabetically
    private static ArrayList<String> collectCities(ArrayList<LocationItem> list) {
        ArrayList<String> lList = new ArrayList<String>();
        for (LocationItem location : list) {
            String lName = location.city;
            if (lName != null) {
                lList.add(lName);
            }
        }
        // The TreeSet drops duplicates and sorts by natural String order, which is case-sensitive;
        // for example rows with cities B, A, B give [A, B].
        Set<String> lSet = new TreeSet<String>(lList);
        lList.clear();
        lList.addAll(lSet);
        return lList;
    }

    /**
     * Reads the non-deleted questions with their answer mode code, then inflates one view per
     * question into questionContainer and wires listeners that write into answers. An answer
     * records the question's answer mode id as kind, plus an option status in line2 or free text
     * in note.
     */
    private void loadQuestions() {
        ArrayList<Report> data = null;
        MetropolisDatabase metLabDatabase = database;
        data = new ArrayList<Report>();
        String sql = "select q.questions_id,q.question,q.answer_mode_id,q.answer_from_id,q.hasExplaination,m.code from questions q join mlov m on q.answer_mode_id=m.mlov_id where q.isDeleted=0";
        // Raw query on the open database; the cursor is closed once all rows are copied.
        Cursor c = metLabDatabase.getDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                Report param = new Report();
                // Column order follows the select list: id, text, answer mode id, answer-from id,
                // explanation flag, mode code.
                param.name = c.getString(0);
                param.code = c.getString(1);
                param.minValue = c.getInt(2);
                // A null answer-from id leaves maxValue untouched, and that value is still used
                // below to look up options.
                if (!c.isNull(3))
                    param.maxValue = c.getInt(3);
                param.unit = c.getString(4);
                param.description = c.getString(5);
                data.add(param);
            } while (c.moveToNext());
        }
        c.close();
        questions = data;
        if (questions != null) {
            for (int i = 0; i < questions.size(); i++) {
                View view = null;
                // The mode code picks the layout by exact match: RATING, DROP_DOWN_L, DATE or
                // TEXT.
                if (questions.get(i).description.equals("RATING")) {
                    view = (View) getLayoutInflater().inflate(R.layout.feedback_rating, questionContainer, false);
                    final TextView txtQuestion = (TextView) view
                            .findViewById(R.id.txtQuestion);
                    txtQuestion.setText(questions.get(i).code);
                    // The tag carries the question id string, which the answer listeners parse
                    // with Integer.parseInt to key answers; a non-numeric id would throw inside
                    // the listener.
                    txtQuestion.setTag(questions.get(i).name);
                    // The five stars read options by index, btn1 at 0 up to btn5 at 4, so a rating
                    // question needs at least five options in its list.
                    final ArrayList<SearchParams> options = database
                            .getMlovItems(String.valueOf(questions.get(i).maxValue));
                    final ImageButton btn1 = (ImageButton) view
                            .findViewById(R.id.btn1);
                    final ImageButton btn2 = (ImageButton) view
                            .findViewById(R.id.btn2);
                    final ImageButton btn3 = (ImageButton) view
                            .findViewById(R.id.btn3);
                    final ImageButton btn4 = (ImageButton) view
                            .findViewById(R.id.btn4);
                    final ImageButton btn5 = (ImageButton) view
                            .findViewById(R.id.btn5);
                    final EditText edtRating = (EditText) view
                            .findViewById(R.id.edtRating);
                    final LinearLayout lnrRatingComment = (LinearLayout) view
                            .findViewById(R.id.lnrRatingComment);

                    // Final copy of the loop index for the anonymous listeners.
                    final int ratingIndex = i;
                    btn5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Five stars: stores options[4]'s status with an empty note and fills
                            // every star.
                            selectedRating = 4;
                            Address2 answer = new Address2();
                            answer.line2 = String.valueOf(options.get(4).status);
                            answer.note = "";
                            answer.kind = questions.get(ratingIndex).minValue;
                            answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                            btn5.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn4.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn3.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn2.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn1.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            hasChanges = true;
                            // Hides the comment box: slide_up plays, then the box goes GONE when
                            // it ends; this also runs when the box is already hidden.
                            Animation rotate = AnimationUtils.loadAnimation(context,
                                    R.anim.slide_up);
                            if (rotate != null) {
                                rotate.reset();
                                if (lnrRatingComment != null) {
                                    lnrRatingComment.clearAnimation();
                                    lnrRatingComment.startAnimation(rotate);
                                }
                                rotate.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        lnrRatingComment.setVisibility(View.GONE);

                                    }
                                });
                            }
                            // Clearing the comment fires the text watcher with empty text, which
                            // it ignores, so the stored answer keeps its empty note.
                            edtRating.setText("");
                        }
                    });

                    btn4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Four stars: options[3]'s status with an empty note, the fifth star
                            // emptied, and the comment box hidden and cleared as for five stars.
                            selectedRating = 3;
                            Address2 answer = new Address2();
                            answer.line2 = String.valueOf(options.get(3).status);
                            answer.note = "";
                            answer.kind = questions.get(ratingIndex).minValue;
                            answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                            btn5.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn4.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn3.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn2.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn1.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            hasChanges = true;
                            Animation rotate = AnimationUtils.loadAnimation(context,
                                    R.anim.slide_up);
                            if (rotate != null) {
                                rotate.reset();
                                if (lnrRatingComment != null) {
                                    lnrRatingComment.clearAnimation();
                                    lnrRatingComment.startAnimation(rotate);
                                }
                                rotate.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        lnrRatingComment.setVisibility(View.GONE);

                                    }
                                });
                            }
                            edtRating.setText("");
                        }
                    });

                    btn3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Three stars: options[2]'s status with an empty note, the top two
                            // stars emptied, and the comment box hidden and cleared.
                            selectedRating = 2;
                            Address2 answer = new Address2();
                            answer.line2 = String.valueOf(options.get(2).status);
                            answer.note = "";
                            answer.kind = questions.get(ratingIndex).minValue;
                            answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                            btn5.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn4.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn3.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn2.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn1.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            hasChanges = true;
                            Animation rotate = AnimationUtils.loadAnimation(context,
                                    R.anim.slide_up);
                            if (rotate != null) {
                                rotate.reset();
                                if (lnrRatingComment != null) {
                                    lnrRatingComment.clearAnimation();
                                    lnrRatingComment.startAnimation(rotate);
                                }
                                rotate.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        lnrRatingComment.setVisibility(View.GONE);

                                    }
                                });
                            }
                            edtRating.setText("");
                        }
                    });

                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Two stars: options[1]'s status, with the top three stars emptied.
                            selectedRating = 1;
                            Address2 answer = new Address2();
                            answer.line2 = String.valueOf(options.get(1).status);
                            // Keeps any comment already typed, so moving between the two lowest
                            // stars does not lose it.
                            answer.note = edtRating.getText().toString();
                            answer.kind = questions.get(ratingIndex).minValue;
                            answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                            btn5.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn4.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn3.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn2.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            btn1.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            hasChanges = true;
                            // Low ratings open the comment box when the question allows an explanation
                            if (questions.get(ratingIndex).unit.equals("1") && lnrRatingComment.getVisibility() == View.GONE) {
                                Animation rotate = AnimationUtils.loadAnimation(context,
                                        R.anim.slide_down);
                                if (rotate != null) {
                                    rotate.reset();
                                    if (lnrRatingComment != null) {
                                        lnrRatingComment.clearAnimation();
                                        lnrRatingComment.startAnimation(rotate);
                                    }
                                    rotate.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Made visible as the slide_down starts so the
                                            // animation is seen; the box then stays shown until a
                                            // tap on three or more stars hides it.
                                            lnrRatingComment.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                        }
                                    });
                                }
                            }
                        }
                    });
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // One star: options[0]'s status with the current comment, only the
                            // first star filled.
                            selectedRating = 0;
                            Address2 answer = new Address2();
                            answer.line2 = String.valueOf(options.get(0).status);
                            answer.note = edtRating.getText().toString();
                            answer.kind = questions.get(ratingIndex).minValue;
                            answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                            btn5.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn4.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn3.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn2.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_white));
                            btn1.setImageDrawable(getResources().getDrawable(
                                    R.drawable.star_fill));
                            hasChanges = true;
                            // Same rule as two stars: the box opens only when the explanation flag
                            // is "1" and the box is hidden, so tapping between low stars does not
                            // replay the animation.
                            if (questions.get(ratingIndex).unit.equals("1") && lnrRatingComment.getVisibility() == View.GONE) {
                                Animation rotate = AnimationUtils.loadAnimation(context,
                                        R.anim.slide_down);
                                if (rotate != null) {
                                    rotate.reset();
                                    if (lnrRatingComment != null) {
                                        lnrRatingComment.clearAnimation();
                                        lnrRatingComment.startAnimation(rotate);
                                    }
                                    rotate.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            lnrRatingComment.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                        }
                                    });
                                }
                            }
                        }
                    });

                    edtRating.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            // Blank or whitespace-only text leaves the stored answer as it is, so
                            // deleting a comment does not clear a note already stored.
                            if (charSequence.toString().trim().length() > 0) {
                                Address2 answer = new Address2();
                                // Pairs the comment with the option of the star stored for this
                                // question.
                                Address2 previous = answers.get(Integer.parseInt(txtQuestion.getTag().toString()));
                                // For example, after a two-star tap the stored line2 is kept; a
                                // comment typed before any star takes options[selectedRating], and
                                // selectedRating may come from another question's tap.
                                answer.line2 = previous != null ? previous.line2 : String.valueOf(options.get(selectedRating).status);
                                answer.note = edtRating.getText().toString();
                                answer.kind = questions.get(ratingIndex).minValue;
                                answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                                hasChanges = true;
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });

                    edtRating.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (v.getId() == R.id.edtRating) {
                                // Disallow the touch request for parent scroll on touch of child view
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_UP:
                                        v.getParent().requestDisallowInterceptTouchEvent(false);
                                        break;
                                }
                            }
                            // Returning false lets the EditText handle the touch itself; only the
                            // parent's interception is toggled, and it is released again on
                            // ACTION_UP.
                            return false;
                        }
                    });
                } else if (questions.get(i).description.equals("DROP_DOWN_L")) {
                    // Drop-down question: the spinner labels come from the option list, and
                    // spinner positions index that list.
                    view = (View) getLayoutInflater().inflate(R.layout.feedback_dropdown, questionContainer, false);
                    final TextView txtQuestion = (TextView) view.findViewById(R.id.txtQuestion);
                    txtQuestion.setText(questions.get(i).code);
                    txtQuestion.setTag(questions.get(i).name);
                    final ArrayList<SearchParams> options = database.getMlovItems(String.valueOf(questions.get(i).maxValue));
                    final Spinner spnrDropDown = (Spinner) view.findViewById(R.id.spnrFeedback);
                    final EditText edtDropDown = (EditText) view.findViewById(R.id.edtDropDown);
                    final LinearLayout lnrDropDownComment = (LinearLayout) view.findViewById(R.id.lnrDropDownComment);
                    LabTestSpinnerAdapter<String> adb = new LabTestSpinnerAdapter<String>(context, collectOptionLabels(options));
                    spnrDropDown.setAdapter(adb);

                    final int dropIndex = i;
                    // A spinner also reports its initial position once laid out, so each drop-down
                    // question stores its first option and sets hasChanges without a user tap.
                    spnrDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            selectedDropIndex = position;
                            // Only questions whose explanation flag is "1" show or hide the
                            // comment box: a label equal to inactiveValue, ignoring case, slides
                            // it down, and any other label slides it up and clears the text.
                            if (questions.get(dropIndex).unit.equals("1")) {
                                if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(inactiveValue)) {
                                    Animation rotate = AnimationUtils.loadAnimation(context,
                                            R.anim.slide_down);
                                    if (rotate != null) {
                                        rotate.reset();
                                        if (lnrDropDownComment != null) {
                                            lnrDropDownComment.clearAnimation();
                                            lnrDropDownComment.startAnimation(rotate);
                                        }
                                        rotate.setAnimationListener(new Animation.AnimationListener() {

                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                                lnrDropDownComment.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {

                                            }
                                        });
                                    }
                                } else {
                                    Animation rotate = AnimationUtils.loadAnimation(context,
                                            R.anim.slide_up);
                                    if (rotate != null) {
                                        rotate.reset();
                                        if (lnrDropDownComment != null) {
                                            lnrDropDownComment.clearAnimation();
                                            lnrDropDownComment.startAnimation(rotate);
                                        }
                                        rotate.setAnimationListener(new Animation.AnimationListener() {

                                            @Override
                                            public void onAnimationStart(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                lnrDropDownComment.setVisibility(View.GONE);

                                            }
                                        });
                                    }
                                    // Clearing triggers the text watcher with empty text, which it
                                    // ignores.
                                    edtDropDown.setText("");
                                }
                            }
                            // Written after the box is handled and always with an empty note, so
                            // changing the option discards a comment stored earlier; the comment
                            // is stored again only when its text changes.
                            Address2 answer = new Address2();
                            answer.line2 = String.valueOf(options.get(position).status);
                            answer.note = "";
                            answer.kind = questions.get(dropIndex).minValue;
                            answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                            hasChanges = true;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    edtDropDown.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            if (charSequence.toString().trim().length() > 0) {
                                Address2 answer = new Address2();
                                // Pairs the comment with the spinner's current option, read from
                                // the spinner itself rather than from the shared
                                // selectedDropIndex.
                                answer.line2 = String.valueOf(options.get(spnrDropDown.getSelectedItemPosition()).status);
                                answer.note = edtDropDown.getText().toString();
                                answer.kind = questions.get(dropIndex).minValue;
                                answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                                hasChanges = true;
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });

                    edtDropDown.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (v.getId() == R.id.edtDropDown) {
                                // Disallow the touch request for parent scroll on touch of child view
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_UP:
                                        v.getParent().requestDisallowInterceptTouchEvent(false);
                                        break;
                                }
                            }
                            return false;
                        }
                    });
                } else if (questions.get(i).description.equals("DATE")) {
                    // Date question: a read-only field opens the shared picker panel, and the
                    // answer is the formatted date with a time of day.
                    view = (View) getLayoutInflater().inflate(R.layout.feedback_date_picker, questionContainer, false);
                    final TextView txtQuestion = (TextView) view
                            .findViewById(R.id.txtQuestion);
                    txtQuestion.setText(questions.get(i).code);
                    txtQuestion.setTag(questions.get(i).name);
                    final EditText edtDate = (EditText) view.findViewById(R.id.edtDatePicker);
                    // Not focusable but clickable, so a tap runs the click listener below instead
                    // of opening the keyboard.
                    edtDate.setFocusable(false);
                    edtDate.setClickable(true);
                    // Also resets the one shared DatePicker and the selected date to today for
                    // each date question.
                    initDatePicker(edtDate);
                    // initDatePicker has just written today's date, so unless formatting failed
                    // this stores it as the default answer; it is done here because the text
                    // watcher is attached only afterwards and would not see that text.
                    if (edtDate.getText().toString().trim().length() > 0) {
                        Address2 answer = new Address2();
                        answer.line2 = "";
                        answer.note = selectedDateTime;
                        answer.kind = questions.get(i).minValue;
                        answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                        hasChanges = true;
                    }

                    edtDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Remembers which field and label the date icon handler should update.
                            activeDateField = edtDate;
                            activeDateLabel = txtQuestion;
                            datePickerLayout.setVisibility(View.VISIBLE);
                        }
                    });

                    final int dateIndex = i;
                    edtDate.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            if (charSequence.toString().trim().length() > 0) {
                                Address2 answer = new Address2();
                                answer.line2 = "";
                                // Stores selectedDateTime rather than the field text; applyDate
                                // sets it before calling setText, so it already holds the new date
                                // when this runs.
                                answer.note = selectedDateTime;
                                answer.kind = questions.get(dateIndex).minValue;
                                answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                                hasChanges = true;
                            }
                        }


                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });


                } else if (questions.get(i).description.equals("TEXT")) {
                    // Free-text question reusing the date layout: the right-hand image is hidden
                    // and the field stays focusable, so it takes typed text.
                    view = (View) getLayoutInflater().inflate(R.layout.feedback_date_picker, questionContainer, false);
                    final TextView txtQuestion = (TextView) view.findViewById(R.id.txtQuestion);
                    txtQuestion.setText(questions.get(i).code);
                    txtQuestion.setTag(questions.get(i).name);
                    final EditText edtDate = (EditText) view.findViewById(R.id.edtDatePicker);
                    ImageView imgRight = (ImageView) view.findViewById(R.id.imgRight);
                    imgRight.setVisibility(View.GONE);
                    final int Index = i;
                    edtDate.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            if (charSequence.toString().trim().length() > 0) {
                                Address2 answer = new Address2();
                                answer.line2 = "";
                                // The typed text becomes the note with an empty line2, so the
                                // payload carries scoreText and no scoreId.
                                answer.note = edtDate.getText().toString();
                                answer.kind = questions.get(Index).minValue;
                                answers.put(Integer.parseInt(txtQuestion.getTag().toString()), answer);
                                hasChanges = true;
                            }
                        }


                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });

                    edtDate.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (v.getId() == R.id.edtDatePicker) {
                                // Disallow the touch request for parent scroll on touch of child view
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_UP:
                                        v.getParent().requestDisallowInterceptTouchEvent(false);
                                        break;
                                }
                            }
                            return false;
                        }
                    });
                }
                // Views are appended in query order.
                questionContainer.addView(view);
            }
        }
    }

    // Resets the picker to today, which is also the latest selectable date
    @SuppressLint("NewApi")
    private void initDatePicker(EditText edtDate) {
        Calendar c = Calendar.getInstance();
        selectedYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so for example its 2 becomes 3 here, and init below
        // subtracts 1 again.
        selectedMonth = 1 + c.get(Calendar.MONTH);
        selectedDay = c.get(Calendar.DATE);
        // Fills the field and selectedDateTime with today.
        applyDate(selectedDay + "/" + selectedMonth + "/" + selectedYear, edtDate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Caps the picker at today; setMaxDate exists from API 11, hence the version check and
            // the NewApi suppression.
            datePicker.setMaxDate(c.getTimeInMillis());
        }
        // Moves the picker to today and attaches the listener that keeps selectedYear,
        // selectedMonth and selectedDay in step with it.
        datePicker.init(selectedYear, selectedMonth - 1, selectedDay, dateChangedListener);
    }


    private final DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(final DatePicker view, final int year,
                                  final int monthOfYear, final int dayOfMonth) {
            // Only the fields change here; the date field is updated when the date icon is tapped.
            selectedYear = year;
            selectedMonth = monthOfYear + 1;
            selectedDay = dayOfMonth;
        }
    };

    /**
     * Turns a day/month/year string into the display format, writes it to the field and keeps it
     * with the current time in selectedDateTime.
     */
    private void applyDate(String dob, EditText edtDate) {
        try {
            String edtDob = AppUtils.convertDateFormat(dob, "dd/MM/yyyy", "dd MMM, yyyy");
            // 12-hour time with an AM/PM marker, taken from the current clock rather than from the
            // picker.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
            String reportDate = sdf.format(System.currentTimeMillis());
            // The display date, a space, then the time string; this is set before setText so the
            // field's text watcher reads the new value.
            selectedDateTime = edtDob + " " + reportDate;
            edtDate.setText(edtDob);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Option labels for a drop-down, taken from each option's query field; null labels are
     * skipped.
     */
    private static ArrayList<String> collectOptionLabels(ArrayList<SearchParams> list) {
        ArrayList<String> searchOptions = new ArrayList<String>();
        for (SearchParams option : list) {
            String optionName = option.query;
            if (optionName != null) {
                searchOptions.add(optionName);
            }
        }
        return searchOptions;
    }

    /**
     * Finishes with the slide-out transition; shared by the system back button and the header back
     * handler.
     */
    private void closeScreen() {
        finish();
        this.overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
    }

    /**
     * Has the public void method taking a View that an android:onClick layout attribute needs.
     */
    public void BackPress(View v) {
        closeScreen();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    public void onClick(View view) {
        // Submit: sends only after some answer was written, otherwise shows the empty-input toast.
        if (view == submitButton) {
            if (hasChanges) {
                new SubmitTask().execute();
            } else {
                Toast.makeText(appContext, getResources().getString(R.string.Feedback_EmptyInputValidationMsg), Toast.LENGTH_LONG).show();
            }
        } else if (view == dateIcon) {
            // Date icon: hides the panel and checks the picked date with
            // AppUtils.compareWithToday. A result of 2 shows the past-date message and resets the
            // active field and the picker to today; any other result writes the picked date into
            // the active field.
            datePickerLayout.setVisibility(View.GONE);
            int dateDiff = AppUtils.compareWithToday(selectedYear, selectedMonth, selectedDay);
            if (dateDiff == 2) {
                Toast.makeText(context, getResources().getString(R.string.PastDateValidationMsg), Toast.LENGTH_LONG).show();
                initDatePicker(activeDateField);
            } else {
                applyDate(selectedDay + "/" + selectedMonth + "/" + selectedYear, activeDateField);
            }
        }
    }

    /**
     * Sends the answers off the main thread while a progress dialog shows, then opens the thanks
     * screen on a success message or toasts the mapped server error, and closes the feedback
     * screen in both cases.
     */
    public final class SubmitTask extends AsyncTask<Object, Void, Object> {
        ProgressDialog ringProgressDialog;

        /**
         * Builds and posts the payload and returns the server reply text, or an empty string when
         * answers is empty; on a JSONException it returns whatever reply it already had.
         */
        private String buildPayload() {
            String response = "";
            if (answers.size() > 0) {
                try {
                    JSONObject message = null;
                    JSONArray answerArray = new JSONArray();
                    for (Map.Entry<Integer, Address2> entry : answers.entrySet()) {
                        int questionId = entry.getKey();
                        Address2 reqAnswer = entry.getValue();
                        JSONObject obj = new JSONObject();
                        // Each answer becomes questionId and answerModeId, plus scoreId when line2
                        // is non-blank and scoreText when note is non-blank; for example a star
                        // with no comment sends those three keys, and a text answer sends
                        // questionId, answerModeId and scoreText.
                        obj.put("questionId", questionId);
                        obj.put("answerModeId", reqAnswer.kind);
                        if (reqAnswer.line2.trim().length() > 0) {
                            obj.put("scoreId", reqAnswer.line2);
                        }
                        if (reqAnswer.note.trim().length() > 0) {
                            obj.put("scoreText", reqAnswer.note);
                        }
                        answerArray.put(obj);
                    }
                    // If getString returns null, String.valueOf turns it into the text "null".
                    personId = String.valueOf(preferences
                            .getString("PERSONID"));
                    JSONObject object = new JSONObject();
                    object.put("locationId", locationId);
                    object.put("personId", personId);
                    object.put("accountLocationFeedbackResponces", answerArray);
                    object.put("enterpriseCode", AppConstants.emptyTextB);
                    String token = preferences
                            .getString("TOKEN");
                    response = postPayload(token, object);
                    // Parsed here only to check for a timed-out session; getString throws if
                    // msgToClient is missing, which leaves the first reply as the result.
                    message = new JSONObject(response);
                    String checkResponse = message.getString("msgToClient");
                    if (checkResponse
                            .equals(getResources().getString(R.string.sessionTimedOut))) {
                        Logger.log("TAG", "SESSION, timedOut");
                        // Retry once with the refreshed session token
                        String updatedToken = loginManager.token;
                        // Without a usable token the timed-out reply is returned as is; the retry
                        // happens at most once and its reply is not checked here.
                        if (updatedToken != null && !updatedToken.equalsIgnoreCase("")) {
                            response = postPayload(updatedToken, object);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        /**
         * The base URL ends in token= and the action suffix is passed separately with the token;
         * ApiClient.sendPostRequest puts the request together and returns the reply text.
         */
        private String postPayload(String token, JSONObject object) {
            String url = getResources().getString(R.string.ipaddress)
                    + "XtrWS/PatientApp?token=";
            String postEndUrl = "&addOrUpdateFeedback=";
            String response = requestSender.sendPostRequest(object, url,
                    postEndUrl, token, appContext);
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread before the work starts; touches outside the dialog do not
            // cancel it.
            ringProgressDialog = new ProgressDialog(Feedback.this);
            ringProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            ringProgressDialog.setMessage(getResources().getString(
                    R.string.please_wait));
            ringProgressDialog.setCanceledOnTouchOutside(false);
            ringProgressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Runs on the background thread; only the reply string crosses back.
            return buildPayload();
        }

        @Override
        protected void onPostExecute(Object result) {
            String outPut = (String) result;

            super.onPostExecute(outPut);
            // A null reply skips straight to dismissing the dialog and finishing.
            if (outPut != null) {
                try {
                    Logger.log(logTag, "Response Of Appt :-"
                            + outPut);
                    JSONObject response = new JSONObject(outPut);
                    String checkResponse = response.getString("msgToClient");
                    // Either the success or the success-with-response message counts as success.
                    if (checkResponse.equals(getResources().getString(R.string.success)) || checkResponse.equals(getResources().getString(R.string.successwithresponse))) {
                        Intent feedback = new Intent(appContext, ThanksActivity.class);
                        feedback.putExtra("successLabel", getString(R.string.FeedbackLabel));
                        feedback.putExtra("successMessage", getString(R.string.FeedbackMessage));
                        feedback.putExtra("emailVerificationMessage", getString(R.string.FeedbackVerifyEmail));
                        startActivity(feedback);
                    } else {
                        errorMapper = ServerErrorMapper.getInstance();
                        // Other messages are mapped to user text by
                        // ServerErrorMapper.getErrorMessage.
                        Toast.makeText(appContext, "" + ServerErrorMapper.getErrorMessage(checkResponse), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Dismissed only if still showing, before the activity finishes.
            if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
            // Runs on every outcome, a failed parse included, so the screen closes after each
            // submit attempt; after success this leaves ThanksActivity on top.
            finish();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
        // Only the city spinner is handled here; drop-down questions use their own listeners.
        switch (adapter.getId()) {
            case R.id.spnrState:
                // The location is looked up by the selected city name, since the distinct city
                // list need not line up with locations by position.
                String cityName = adapter.getItemAtPosition(position).toString();
                // Looked up by name in locations; the first row with that city, in city order,
                // supplies the id.
                LocationItem location = findLocationByCity(cityName);
                locationId = location.locationId;
                locationText.setText(cityName);
                // The first selection comes from restoring the saved city, so it is not stored again
                if (initialized) {
                    // Saves the chosen city with its id and state, resets latitude and longitude
                    // to 0.0, clears area and address, and commits them together.
                    preferences.putString("LAB_CITY_ID", String.valueOf(location.cityId));
                    preferences.putString("CITY", cityName);
                    preferences.putString("LATITUDE", "0.0");
                    preferences.putString("LONGITUDE", "0.0");
                    preferences.putString("AREA", null);
                    preferences.putString("STATE", location.state);
                    preferences.putString("ADDRESS", "");
                    preferences.commit();
                }
                // Set after the check so only the first selection is skipped.
                initialized = true;
                break;
        }
    }

    /**
     * Linear scan returning the first location whose city equals the name, or null when none does.
     */
    private LocationItem findLocationByCity(String cityName) {
        for (LocationItem item : locations) {
            if (cityName.equals(item.city)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // show the success dialog
        Boolean isChanged = ((CoreSystemContext) appContext)
                .getRequestsEnabled();
        // Shows the profile-created dialog when the application's requests-enabled flag is set,
        // then clears the flag so the dialog appears once; the cast needs the application to be a
        // CoreSystemContext.
        if (isChanged) {
            new DialogHelper().showMessageDialog(this, getString(R.string.profile_created), getString(R.string.representative_will_call_you));
            ((CoreSystemContext) appContext)
                    .setRequestsEnabled(false);
        }
    }

}
