/*
 * Lets the user enter an MRN, pick a hospital account from autocomplete suggestions, and request
 * an OTP for importing a health record. The adapter calls getSuggestions, which fetches matching
 * accounts for the typed MRN and query into mAccounts. onItemClick then reads the chosen account
 * code from that same list by position. The import button checks both values and sends an OTP
 * request. A success carrying that request's tag opens ImportHealthOTP with the MRN, patient id
 * and account code as extras.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.controller.SearchListAdapter;
import com.selsadex.controller.SuggestionSource;
import com.selsadex.model.Account2;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.custom.views.CustomizableAutoCompleteTextView;
import com.selsadex.xtremum.AlertDialogHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportHealthProfile extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
        AdapterView.OnItemClickListener, SearchListAdapter.ResultsListener, SuggestionSource, ApiRequests.ResponseListener {
    private final String mTag = ImportHealthProfile.class.getSimpleName();
    private EditText mMrnEditText;
    private CustomizableAutoCompleteTextView mHospitalSearch;
    private Button mImportButton;
    private ImageView mBackButton;
    private SearchListAdapter mAccountAdapter;
    private ArrayList<Account2> mAccounts;
    private Context mContext;
    private Context mAppContext;
    private String mToken;
    private Typeface mRegularFont;
    private Typeface mSemiboldFont;
    private AppPreferences mSessionManager;
    private ProgressBar mProgressBar;
    private String mPatientId;
    private String mMrn;
    private String mDoctorAccountCode;
    /**
     * mPageSize is fixed at 20 and onCreate sets mPageNo to 1, so suggestions always come from the
     * first page of results.
     */
    private int mPageSize;
    private int mPageNo;
    private String mOtpRequestType;

    public ImportHealthProfile() {
        mPageSize = 20;
        mMrn = "";
        mDoctorAccountCode = "";
        mOtpRequestType = "sendOtpForImportHealthRecord";
    }

    final void closeScreen() {
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }

    @Override
    public final ArrayList<?> getSuggestions(final Context context, final String query) {
        // The search depends on both the MRN typed so far and the text typed in the hospital
        // field.
        final String mrn = mMrnEditText.getText().toString();
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("mrn", mrn);
            jsonObject.put("pageSize", mPageSize);
            jsonObject.put("pageNo", mPageNo);
            jsonObject.put("searchString", query);

            // The reply is read as a JSON array of accounts; a null or empty reply leaves the list
            // empty.
            final String accountListResult = ApiRequests.sendSync(context, jsonObject, "getAccountListForMRN", AppConstants.patientAppName, mTag, com.android.volley.Request.Priority.IMMEDIATE);
            // The same list object is cleared and refilled on each call and returned to the
            // adapter. onItemClick indexes into it, so its order must match what the dropdown
            // shows.
            mAccounts.clear();
            if ((accountListResult != null) && !accountListResult.equals("")) {
                final JSONArray response = new JSONArray(accountListResult);
                for (int iLoop = 0; iLoop < response.length(); iLoop++) {
                    final JSONObject jsonObject1 = response.getJSONObject(iLoop);
                    final Account2 account = new Account2();
                    account.doctorAccountCode = jsonObject1.optString("doctorAccountCode");
                    account.accountName = jsonObject1.optString("accountName");
                    mAccounts.add(account);
                }
            }
        } catch (Exception e) {
            // On any failure the list is returned empty and the message is logged.
            mAccounts.clear();
            Logger.error(mTag, e.getMessage());
        }

        return mAccounts;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // closeScreen adds the slide-down exit animation after the default back handling.
        closeScreen();
    }

    @Override
    public void onClick(final View view) {
        if (view == mImportButton) {
            // The MRN is checked first, then the account code, and each failure shows its own
            // toast instead of sending.
            mMrn = mMrnEditText.getText().toString().trim();
            if ((mMrn != null) && (mMrn.length() > 0)) {
                // mDoctorAccountCode starts as an empty string, so until a suggestion is picked
                // this branch shows the clinic toast.
                if ((mDoctorAccountCode != null) && (mDoctorAccountCode.trim().length() > 0)) {
                    try {
                        final JSONObject jsonObject = new JSONObject();
                        jsonObject.put("mrn", mMrn);
                        jsonObject.put("phrPatientId", mPatientId);
                        jsonObject.put("doctorAccountCode", mDoctorAccountCode);
                        // accountCode is added only when AppConstants.emptyTextA holds non-blank
                        // text.
                        if ((AppConstants.emptyTextA != null) && (AppConstants.emptyTextA.trim().length() > 0)) {
                            jsonObject.put("accountCode", AppConstants.emptyTextA);
                        }

                        // The request is tagged with mOtpRequestType, which onSuccess matches
                        // before moving to the OTP screen.
                        ApiRequests.sendAsync(mAppContext, jsonObject, 1, mOtpRequestType, AppConstants.patientAppName, mTag, true, com.android.volley.Request.Priority.IMMEDIATE, this);
                    } catch (Exception e) {
                        Logger.error(mTag, e.getMessage());
                    }
                } else {
                    AppUtils.showToast(this, getResources().getString(R.string.PleaseEnterCLINICSMsg));
                }
            } else {
                AppUtils.showToast(this, getResources().getString(R.string.PleaseEnterMRNMsg));
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        AppUtils.init();

        setContentView(R.layout.activity_import_health_profile);
        mRegularFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        mSemiboldFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
        mContext = this;
        mAppContext = mContext.getApplicationContext();
        mSessionManager = AppPreferences.getInstance(mAppContext);
        mToken = mSessionManager.getString("TOKEN");
        mAccounts = new ArrayList<>();
        final Bundle bundle = getIntent().getExtras();
        // The patient id arrives as a long and is stored as text. Without the extra it stays null
        // and is left out of the request body.
        if ((bundle != null) && bundle.containsKey("patientId")) {
            mPatientId = String.valueOf(bundle.getLong("patientId"));
        }

        mPageNo = 1;
        mMrnEditText = (EditText) findViewById(R.id.edt_mrnNumber);
        mImportButton = (Button) findViewById(R.id.btnImport);
        mHospitalSearch = (CustomizableAutoCompleteTextView) findViewById(R.id.autoHospitalSearch);
        mProgressBar = (ProgressBar) findViewById(R.id.pbLoading);
        mMrnEditText.setTypeface(mRegularFont);// to use openSans-Regular font
        mImportButton.setTypeface(mSemiboldFont);// to use openSans-semibold font
        mBackButton = (ImageView) findViewById(R.id.imgBack);
        // hospital search suggestions
        mAccountAdapter = new SearchListAdapter(mContext, mToken, R.layout.labtest_autocomplete_list_item, "getAccountListForMRN", mProgressBar);
        mAccountAdapter.suggestionSource = this;
        mHospitalSearch.setText("");// to clear previous values
        mHospitalSearch.setAdapter(mAccountAdapter);
        mImportButton.setOnClickListener(this);
        mAccountAdapter.resultListener = this;
        // All three views share this listener, but onFocusChange acts only on the button and the
        // hospital search.
        mMrnEditText.setOnFocusChangeListener(this);
        mImportButton.setOnFocusChangeListener(this);
        mHospitalSearch.setOnFocusChangeListener(this);
        mHospitalSearch.setOnItemClickListener(this);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                closeScreen();
            }
        });
    }

    /**
     * Shows the request error in an alert.
     */
    @Override
    public void onError(final com.android.volley.VolleyError error) {
        final AlertDialogHelper alertDialog = new AlertDialogHelper();
        alertDialog.showAlert(this, ErrorMessages.errorMessage(error), null);
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        if ((v == mImportButton) || (v == mHospitalSearch)) {
            // Runs on both gaining and losing focus. A blank MRN sends focus back to the MRN field
            // and shows a toast.
            if (mMrnEditText.getText().toString().trim().length() <= 0) {
                AppUtils.showToast(this, getResources().getString(R.string.PleaseEnterMRNMsg));
                mImportButton.clearFocus();
                mHospitalSearch.clearFocus();
                mMrnEditText.requestFocus();
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        // The clicked position is used as an index into mAccounts, the list last filled by
        // getSuggestions; an empty list leaves the code unchanged.
        if (mAccounts.size() > 0) {
            mDoctorAccountCode = mAccounts.get(position).doctorAccountCode;
        }
    }

    @Override
    public void onResultsChanged(final ArrayList<?> results) {

    }

    @Override
    public void onSuccess(final String resultString, final String requestTag) {
        // Only the OTP request's tag leads on; the three values go as extras under the keys
        // ImportHealthOTP reads.
        if (requestTag.equals(mOtpRequestType)) {
            final Intent i = new Intent(ImportHealthProfile.this, ImportHealthOTP.class);
            i.putExtra("mrn", mMrn);
            i.putExtra("phrPatientId", mPatientId);
            i.putExtra("doctorAccountCode", mDoctorAccountCode);
            startActivity(i);
        }
    }
}
