/*
 * Form for adding a doctor to the user's care team from a name, phone, email, area and a
 * speciality picked from an autocomplete list. The form is sent to the "addToCareTeam" API, and
 * the user is then routed back according to the "from" extra. On submit, onClick reads and checks
 * the fields, sets validationPending and asks the EmailValidator to check the email. Its
 * onValidationComplete callback then checks the phone and sends the request only while
 * validationPending is set. Focus-loss validation runs the same validator with the flag cleared,
 * so it updates the verdict without submitting. The server reply arrives in onSuccess or onError,
 * and onSuccess either starts the care team screen or returns a result to the caller.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LoginManager;
import com.selsadex.model.Option;
import com.selsadex.view.PopupDialogRight;
import com.selsadex.xtremum.EmailValidator;
import com.selsadex.xtremum.controller.CareTeamActivity;
import com.selsadex.xtremum.controller.LocationAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click, API-response and email-validation callbacks all run on this one activity and share
 * its fields, so the submit flow depends on the order onClick, onValidationComplete, then
 * onSuccess or onError.
 */
public class AddDoctorActivity extends BaseActivity implements View.OnClickListener, ApiRequests.ResponseListener, EmailValidator.ValidationListener {

    private static final String TAG = AddDoctorActivity.class.getSimpleName();
    private Context context;
    private Activity activity;
    private AppPreferences dataHelper;
    private LoginManager profileStore;
    private MetropolisDatabase settingsStore;

    private EditText doctorNameField;
    private EditText phoneField;
    private EditText locationField;
    private ImageView backImage;
    private Button actionButton;

    /**
     * Account setting ENABLE_EMAIL_VALIDATION; only "YES", ignoring case, enables focus-time
     * validation and the tap-for-status icon.
     */
    private String emailValidationSetting;
    /**
     * Taken from the "from" extra; onSuccess recognises MyFamily, CareTeam, AddAppointmentActivity
     * and ShareData.
     */
    private String sourceScreen;

    private ProgressBar loadingBar;
    private ProgressBar buttonLoadingBar;

    /**
     * These four values are captured when submit is clicked and read later by onValidationComplete
     * and onSuccess, so edits made while a request is in flight are not sent.
     */
    private String doctorName;
    private String phoneNumber;
    private String email;
    private String area;
    /**
     * Verdict from onValidationComplete; it starts true when email validation is disabled.
     */
    private boolean emailVerified = false;
    private ProgressBar smallLoadingBar;
    EditText emailField;
    /**
     * Verdict from onEmailValidated; it drives only the popup text and colour.
     */
    boolean emailValid = false;
    /**
     * True only between a submit click and its onValidationComplete, which separates a submit from
     * a focus-loss check.
     */
    boolean validationPending = false;
    ImageView validEmailImage;
    AutoCompleteTextView specialityField;
    private ArrayList<Option> locations;
    private long doctorPersonId;
    private long careTeamId;
    /**
     * Both values are set only by picking a list item; typed speciality text alone leaves
     * specializationId null, so submit shows the empty-input toast.
     */
    String specialization;
    String specializationId;

    EmailValidator presenter;

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgBack) {
            closeActivity();
        } else if (id == R.id.btnActionPb) {
            doctorName = doctorNameField.getText().toString().trim();
            phoneNumber = phoneField.getText().toString().trim();
            email = emailField.getText().toString().trim();
            area = locationField.getText().toString().trim();
            boolean valid = true;
            // Every field must be non-empty after trimming; for example, a phone of three spaces
            // trims to "" and stops the submit before any email validation.
            if (doctorName == null || phoneNumber == null || email == null || specializationId == null || area == null
                    || doctorName.length() <= 0 || phoneNumber.length() <= 0 || email.length() <= 0 || specializationId.length() <= 0
                    || area.length() <= 0) {
                valid = false;
                Toast.makeText(activity,
                        getResources().getString(R.string.EmptyInputValidationMsg), Toast.LENGTH_LONG).show();
            }
            if (valid) {
                // Set before validate so that onValidationComplete treats this result as a submit
                // and goes on to the phone check and request.
                validationPending = true;
                // The validator receives the untrimmed field text, while the trimmed copy in email
                // is the value that is sent.
                presenter.validate(emailField.getText().toString());

            }
        }
    }

    @Override
    public final void onError(VolleyError volleyError) {
        // Restores the submit button that onValidationComplete swapped for the spinner.
        if (buttonLoadingBar != null) {
            buttonLoadingBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        }

        AppUtils.showToast(context, ErrorMessages.errorMessage(volleyError));
    }

    @Override
    public final void onSuccess(String result, String source) {

        if (buttonLoadingBar != null) {
            buttonLoadingBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        }
        try {
            // If the reply lacks either id, the exception is printed and the ids keep their
            // earlier values (0 on the first add), and routing still continues.
            JSONObject json = new JSONObject(result);
            doctorPersonId=json.getLong("doctorPersonId");
            careTeamId = json.getLong("personCareTeamId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        // From MyFamily, the care team screen is started with the add action and this activity
        // finishes without setting a result.
        if (sourceScreen.equals("MyFamily")) {
            AppUtils.showToast(context, getResources().getString(R.string.DoctorAddedSucessfullyMsg));

            Intent in = new Intent(this, CareTeamActivity.class);
            in.putExtra("action", AppConstants.addAction);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
            finish();
        } else {
            // CareTeam callers receive only resp=Success plus the success toast.
            if (sourceScreen.equals("CareTeam")) {
                intent.putExtra("resp", "Success");
                AppUtils.showToast(context, getResources().getString(R.string.DoctorAddedSucessfullyMsg));
            } else if (sourceScreen.equals("AddAppointmentActivity")) {
                intent.putExtra("resp", "Success");

                // The new doctor is returned as a non-Selsadex doctor with zero ids. The new person
                // id is sent as a String.
                intent.putExtra("doctorID", "0");
                intent.putExtra("userId", "0");
                intent.putExtra("specializationID", specializationId);
                intent.putExtra("isFromSelsadex", false);
                intent.putExtra("doctorPersonId", String.valueOf(doctorPersonId));
                intent.putExtra("specialization", specialization);
                intent.putExtra("fName", doctorName);
                intent.putExtra("cellphone", phoneNumber);

            } else if(sourceScreen.equals("ShareData")){
                intent.putExtra( "personId", doctorPersonId);
                intent.putExtra("isFromSelsadex", false);
                intent.putExtra("email",email);
            }
            // Any other or unrecognised source still returns RESULT_OK, with an empty intent.
            setResult(RESULT_OK, intent);

            try {
                // Blocks the calling thread for 500 ms before finishing.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        AppUtils.init();

        setContentView(R.layout.layout_add_doctor);

        context = getApplicationContext();
        activity = this;
        dataHelper = AppPreferences.getInstance(context);
        profileStore = LoginManager.getInstance(context);
        settingsStore = MetropolisDatabase.getInstance(context);
        // The database is opened before the account setting and the specialization list are read
        // from it.
        settingsStore.getDatabase();
        emailValidationSetting = settingsStore.getAccountConfigValue("ENABLE_EMAIL_VALIDATION", AppConstants.emptyTextA);

        locations = new ArrayList<Option>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sourceScreen = bundle.getString("from");
        }

        View header = findViewById(R.id.inHeader);
        LinearLayout lnrLeftHeader = (LinearLayout) header.findViewById(R.id.lnrLeftHeader);
        ImageView imgLeftHeader = (ImageView) header.findViewById(R.id.imgLeftHeader);
        TextView txtHeaderTitle = (TextView) header.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText("Add Doctor");

        // The header's left control is disabled and hidden; the screen's own back image handles
        // going back.
        lnrLeftHeader.setEnabled(false);
        imgLeftHeader.setVisibility(View.GONE);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        buttonLoadingBar = (ProgressBar) findViewById(R.id.pbLoadingBtn);
        doctorNameField = (EditText) findViewById(R.id.edtDoctorName);
        phoneField = (EditText) findViewById(R.id.edtPhoneNumber);
        emailField = (EditText) findViewById(R.id.edtEmailAddress);
        locationField = (EditText) findViewById(R.id.edtLocation);
        specialityField = (AutoCompleteTextView) findViewById(R.id.autocompleteSpeciality);
        backImage = (ImageView) findViewById(R.id.imgBack);
        actionButton = (Button) findViewById(R.id.btnActionPb);
        actionButton.setText(getString(R.string.add_doctor));
        validEmailImage = (ImageView) findViewById(R.id.imgValidEmail);
        smallLoadingBar = (ProgressBar) findViewById(R.id.pbLoadingSmall);

        backImage.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        // Picking a suggestion stores both the display value and its key and puts the cursor at
        // the end of the text.
        specialityField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Option category = (Option) parent.getItemAtPosition(position);
                specialityField.setText(category.value);
                specialityField.setSelection(category.value.length());
                specialization = category.value;
                specializationId = category.key;

            }
        });
        // The adapter is attached only when specializations exist; with an empty list no
        // suggestions appear, specializationId is never set and every submit fails the empty
        // check.
        locations = settingsStore.getSpecializations();
        if (locations.size() > 0) {
            LocationAdapter adapter = new LocationAdapter(activity, R.layout.layout_autocomplete_item_location, locations);
            specialityField.setAdapter(adapter);
            // Suggestions appear after one typed character.
            specialityField.setThreshold(1);


        }
        // The validator is given the status icon and small spinner along with this activity; its
        // results come back through onValidationComplete and onEmailValidated.
        presenter = new EmailValidator(this, settingsStore, validEmailImage, smallLoadingBar, this);

        if (emailValidationSetting != null && emailValidationSetting.equalsIgnoreCase("YES")) {
            emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus loss, validation runs with validationPending cleared, so it only
                    // refreshes the verdicts and never submits.
                    if (emailField.hasFocus() == false) {
                        validationPending = false;
                        presenter.validate(emailField.getText().toString());
                    }

                }


            });

            validEmailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon's screen coordinates anchor the popup beside it.
                    int[] location = new int[2];
                    validEmailImage.getLocationOnScreen(location);
                    Point anchorPoint = new Point();
                    anchorPoint.x = location[0];
                    anchorPoint.y = location[1];

                    String[] message = new String[1];

                    // The popup text and colour follow emailValid from onEmailValidated, not
                    // emailVerified.
                    if (emailValid) {
                        message[0] = "Valid Email Id";
                    } else {
                        message[0] = "Invalid Email Id";
                    }
                    PopupDialogRight popupDialog = new PopupDialogRight();
                    if (emailValid) {
                        popupDialog.showMessagePopup(AddDoctorActivity.this, anchorPoint, message[0], new PopupDialogRight.ViewInitializer() {
                            @Override
                            public void initView(View view) {
                                TextView txtMessage = (TextView) view.findViewById(R.id.txtPopUpMessagge);
                                txtMessage.setTextColor(getResources().getColor(R.color.txt_green));

                            }
                        });
                    } else {
                        popupDialog.showMessagePopup(AddDoctorActivity.this, anchorPoint, message[0], new PopupDialogRight.ViewInitializer() {

                            @Override
                            public void initView(View view) {
                                TextView txtMessage = (TextView) view.findViewById(R.id.txtPopUpMessagge);
                                txtMessage.setTextColor(getResources().getColor(R.color.Red));

                            }
                        });
                    }

                }
            });


        } else {
            // With validation disabled the email starts as verified, but submit still calls the
            // validator, and its onValidationComplete result replaces this value.
            emailVerified = true;
        }


    }

    @Override
    public final void onValidationComplete(boolean isValid) {

        // Updated for focus-loss checks too, although only a pending submit acts on it.
        emailVerified = isValid;
        if (validationPending == true) {
            if (!emailVerified) {
                Toast.makeText(this, getResources().getString(R.string.EmailValidationMsg), Toast.LENGTH_LONG).show();
            } else if (!AppUtils.isValidPhone(phoneNumber)) {
                Toast.makeText(this, getResources().getString(R.string.PhoneValidationMsg), Toast.LENGTH_LONG).show();
            } else {

                // The button is hidden behind the spinner until onSuccess or onError restores it.
                buttonLoadingBar.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);


                JSONObject json = new JSONObject();
                try {
                    // The whole name goes in fname, while lname, cityName and stateName are sent
                    // empty.
                    json.put("client", "apa");
                    json.put("version", "1.0");
                    json.put("accountCode", AppConstants.emptyTextA);
                    json.put("fname", doctorName);
                    json.put("lname", "");
                    json.put("cellPhoneNo", phoneNumber);
                    json.put("email", email);
                    json.put("area", area);
                    json.put("cityName", "");
                    json.put("stateName", "");
                    json.put("specializationId", specializationId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sent asynchronously at immediate priority with this activity as listener, so the
                // reply arrives in onSuccess or onError.
                ApiRequests.sendAsync(context, json, 1, "addToCareTeam", AppConstants.patientAppName, TAG, true,
                        Request.Priority.IMMEDIATE, this);
            }

            // Cleared after a submit is handled, whatever the outcome, so later focus-loss checks
            // cannot send another request.
            validationPending = false;
        }

    }

    @Override
    public final void onEmailValidated(boolean isValid) {

        // Only the status-icon popup reads this value; submission depends on emailVerified
        // instead.
        emailValid = isValid;

    }
}
