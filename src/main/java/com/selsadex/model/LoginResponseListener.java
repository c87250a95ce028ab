/*
 * Handles the JSON reply to an interactive login and decides which screen comes next. When
 * msgToClient equals the success string, the reply field is parsed as a nested JSON object. The
 * token, ids, verification flags, names and phone are stored, caches are cleared, and if the user
 * differs from the last one the family list and social-login fields are reset. The next screen
 * depends on phone verification, partial registration, AppConstants.counter and the app's package
 * name. Any other msgToClient clears the token and shows a toast that explains the failure.
 * LoginManager.loginWithProgressBar fixes every field at construction.
 */
package com.selsadex.model;

import com.selsadex.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ErrorMessages;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginResponseListener implements com.android.volley.Response.Listener<JSONObject> {
    final LoginManager loginManager;
    /**
     * Application context; it is cast to CoreSystemContext and used for resources and intents.
     */
    final Context context;
    /**
     * The login screen: it starts the next screen and is finished after success.
     */
    final Activity activity;
    /**
     * May be null; it is hidden when the login completes or fails.
     */
    final ProgressBar bar;
    /**
     * The credentials as typed; they are written to storage only when the login succeeds.
     */
    final String userName;
    final String password;

    LoginResponseListener(LoginManager loginManager, Context context,
                          Activity activity, ProgressBar bar, String userName,
                          String password) {
        this.loginManager = loginManager;
        this.context = context;
        this.activity = activity;
        this.bar = bar;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public final void onResponse(JSONObject response) {

        JSONObject jsonObject;
        try {
            jsonObject = response;
            // Success needs an exact, case-sensitive match with the success string resource; any
            // other value, or the same text in another case, takes the failure branch.
            if (jsonObject.getString("msgToClient").equals(
                    context.getResources().getString(R.string.success))) {
                if (activity != null) {
                    // runOnUiThread runs the task at once when already on the UI thread and posts
                    // it otherwise. It is issued before the reply is parsed, so the bar is hidden
                    // and the activity finished even if the parsing below fails.
                    activity.runOnUiThread(new HideBarAndFinishTask(this));
                }
                JSONObject objReply = null;
                try {
                    // The reply field holds a JSON document as a string, so it is parsed a second
                    // time into objReply. A missing or malformed reply jumps to the catch at the
                    // end of this block, which skips all storage and navigation.
                    final String reply = jsonObject.getString("reply");
                    objReply = new JSONObject(reply);

                    loginManager.token = objReply.getString("token");
                    Logger.debug("TOKEN", "token in if loop received");

                    Logger.info("response", "login response received");

                    ((CoreSystemContext) context).loggedOut = false;
                    ((CoreSystemContext) context.getApplicationContext()).clearAllCaches();
                    // Stored under TOKEN, the key that logout sends and clearSession sets to null;
                    // caches were cleared and loggedOut reset just before.
                    loginManager.preferences.putString("TOKEN",
                            loginManager.token.toString());
                    final int userId;
                    final int personId;
                    // This inner try covers id parsing and the preference writes. If a JSON field
                    // is missing, the writes after it are skipped, but the navigation below still
                    // runs on whatever values storage already holds.
                    try {
                        userId = Integer.parseInt(objReply
                                .getString("userId"));
                        personId = Integer.parseInt(objReply
                                .getString("personId"));

                        Logger.info("personId",
                                "person id after login = " + personId);
                        Logger.info("userId", "user id after login = " + userId);


                        final String stringID = loginManager.preferences
                                .getString("USERID");
                        // A missing USERID counts as 0. For example, a stored "42" with a reply
                        // userId of "42" gives isSameUser true and the family data is kept, while
                        // a reply of "57" gives false and triggers the reset below. If parsing
                        // stops before this line, isSameUser keeps its value from the previous
                        // login.
                        final int storedUserId = stringID != null ? Integer
                                .parseInt(stringID) : 0;
                        loginManager.isSameUser = userId == storedUserId;
                        loginManager.preferences.putBoolean(
                                "isLoggedIn", true);


                        // These three flags are copied from the reply; the routing below reads
                        // IS_PHONE_VERIFIED and IS_REGISTERPARTIAL back to choose the next screen.
                        loginManager.preferences.putBoolean(
                                "IS_PHONE_VERIFIED",
                                objReply.getBoolean("isCellPhoneVerified"));
                        loginManager.preferences.putBoolean(
                                "IS_EMAIL_VERIFIED",
                                objReply.getBoolean("isEmailVerified"));
                        loginManager.preferences.putBoolean(
                                "IS_REGISTERPARTIAL",
                                objReply.getBoolean("isRegistrationPartial"));


                        loginManager.preferences.putString(
                                "USERID",
                                String.valueOf(userId));

                        loginManager.preferences.putString(
                                "PERSONID",
                                String.valueOf(personId));
                        loginManager.preferences.putString(
                                "USER_NAME", userName);
                        // The password is stored through the static AppPreferences.setPassword
                        // rather than the instance preferences, and
                        // LoginManager.loginWithStoredCredentials reads it back with getPassword.
                        AppPreferences.setPassword(password);

                        String name = null;
                        // fname and lname are optional in the reply. Each is stored only when
                        // present, so an absent one leaves the previously stored value in place.
                        if (objReply.has("fname")) {
                            loginManager.preferences.putString(
                                    "FIRSTNAME",
                                    objReply.getString("fname"));
                            name = objReply.getString("fname");
                        }
                        if (objReply.has("lname")) {
                            loginManager.preferences.putString(
                                    "LASTNAME",
                                    objReply.getString("lname"));
                            name += " " + objReply.getString("lname");
                        }

                        // The phone number is written only when the reply carries it.
                        if (objReply.has("personalCellPhone")) {
                            String userPhoneNum = objReply.getString("personalCellPhone");

                            loginManager.preferences.putString(
                                    "USER_PHONE", userPhoneNum);
                        }

                        loginManager.preferences
                                .getString("CITY");

                        // A single commit persists every write made in this try.
                        loginManager.preferences.commit();

                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A different user makes the cached family list stale, so it is dropped and
                    // fetched again through the application, and the previous user's social-login
                    // fields are cleared and committed.
                    if (!loginManager.isSameUser) {
                        ((CoreSystemContext) loginManager.context).familyList = null;
                        ((CoreSystemContext) loginManager.context).getFamilyList(loginManager.context);

                        loginManager.preferences.putString(
                                "socialuserID", null);
                        loginManager.preferences.putString(
                                "socialUserFName", null);
                        loginManager.preferences.putString(
                                "socialUserLName", null);
                        loginManager.preferences.putString(
                                "socialuserGender", null);
                        loginManager.preferences.putString(
                                "socialuserDOB", null);
                        loginManager.preferences.putString(
                                "socialuserEmail", null);
                        loginManager.preferences.commit();
                    }
                    // The value of AppConstants.counter at this moment selects the destination in
                    // the fully registered branch below.
                    int i = AppConstants.counter;
                    // An unverified phone overrides every other route: the user goes to the OTP
                    // activity with from set to Login.
                    if (!loginManager.preferences.getBoolean(
                            "IS_PHONE_VERIFIED", false)) {
                        // Send the user to OTP screen

                        try {
                            // Every destination is looked up by name with Class.forName, so a
                            // missing class only prints a stack trace and no screen is started.
                            Class<?> className = Class
                                    .forName("com.selsadex.xtremum.controller.SetOTPActivity");

                            Intent intent = new Intent(context, className);
                            intent.putExtra("from", "Login");
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } else if (!loginManager.preferences.getBoolean(
                            "IS_REGISTERPARTIAL", false)) {
                        // The reply's own isCellPhoneVerified is checked again. If it is false,
                        // the user goes to the OTP activity under the app's package; if true, to
                        // the family screen. NEW_TASK with CLEAR_TOP reuses an existing instance
                        // of that screen and removes the activities above it.
                        if (i == AppConstants.modeSecond) {
                            try {
                                if(!objReply.getBoolean("isCellPhoneVerified")){
                                    Class<?> className = Class
                                            .forName(loginManager.context.getPackageName()+".controller.SetOTPActivity");
                                    Intent intent = new Intent(context, className);
                                    intent.putExtra("from", "Login");
                                    activity.startActivity(intent);
                                }else {
                                    Class<?> className = Class
                                            .forName("com.selsadex.xtremum.view.MyFamilyActivity");
                                    Intent intent = new Intent(context,
                                            className);
                                    intent.getComponent();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent);
                                }
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        } else if (i ==
                                AppConstants.modeFourth) {
                            // Opens the care-team screen for a result; CLEAR_TOP is set first and
                            // NEW_TASK then added, so both flags apply.
                            try {
                                Class<?> className = Class
                                        .forName("com.selsadex.xtremum.controller.CareTeamActivity");
                                Intent intent = new Intent(context,
                                        className);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivityForResult(intent, 0);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }

                        } else if (i == AppConstants.modeEighth) {
                            // No new screen: RESULT_OK with an empty intent is set, so an activity
                            // that started login for a result receives success when this one
                            // finishes below.
                            Intent returnIntent = new Intent();
                            activity.setResult(Activity.RESULT_OK,
                                    returnIntent);

                        } else if (i == AppConstants.modeNinth) {

                            // Forwards the appointment details the login screen was started with.
                            // Without extras, the appointment screen opens with only the action.
                            // Keys read with getString that are absent are still added as null,
                            // except from, isFromSelsadex and doctorPersonId, which are copied
                            // only when present.
                            Bundle bundle = activity.getIntent().getExtras();
                            try {
                                Class<?> className = Class
                                        .forName(context
                                                .getPackageName()
                                                + ".controller.AddAppointmentActivity");
                                Intent intent = new Intent(context,
                                        className);
                                intent.putExtra("action",
                                        AppConstants.addAction);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                if (bundle != null) {
                                    intent.putExtra("fName",
                                            bundle.getString("fName"));
                                    intent.putExtra("lName",
                                            bundle.getString("lName"));
                                    intent.putExtra("userId",
                                            bundle.getString("userId"));
                                    intent.putExtra("doctorId",
                                            bundle.getString("doctorId"));
                                    intent.putExtra(
                                            "specializationID",
                                            bundle.getString("specializationID"));
                                    intent.putExtra("specialization",
                                            bundle.getString("specialization"));
                                    if (bundle.containsKey("from")) {
                                        intent.putExtra("from",
                                                bundle.getString("from"));
                                    }

                                    if (bundle.containsKey("isFromSelsadex")) {
                                        intent.putExtra("isFromSelsadex",
                                                bundle.getBoolean("isFromSelsadex"));
                                    }
                                    if (bundle.containsKey("doctorPersonId")) {
                                        intent.putExtra("doctorPersonId",
                                                bundle.getString("doctorPersonId"));
                                    }
                                    intent.putExtra("cellphone",
                                            bundle.getString("cellphone"));
                                    intent.putExtra("email",
                                            bundle.getString("email"));
                                }
                                activity.startActivityForResult(intent, 0);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }

                        } else if (i == AppConstants.modeTenth) {
                            try {
                                Class<?> className = Class.forName(
                                        "com.selsadex.xtremum.view.ShareDataImportActivity");
                                Intent intent = new Intent(context,
                                        className);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(intent);

                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }

                        } else if(i==AppConstants.modeCallMeBack){
                            // Only a non-null locationId is forwarded to the call-back screen,
                            // which opens with the bottom-in animation.
                            Bundle bundle =activity.getIntent().getExtras();
                            try{
                                Class<?> className = Class
                                        .forName(
                                                "com.selsadex.manipal.view.CallMeBack");
                                Intent intent = new Intent(context,
                                        className);
                                if (bundle != null) {
                                    if(bundle.getString("locationId") != null){
                                        intent.putExtra("locationId", bundle.getString("locationId"));
                                    }
                                }
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);

                            } catch (ClassNotFoundException e) {
                                Logger.info("TAG", String.valueOf(e));
                            }

                        } else if (i == AppConstants.modeThirteenth || i == AppConstants.modeFourteenth) {
                            // Both counter values lead to the same health-package screen. When
                            // extras exist, action and isDirect are always copied, with isDirect
                            // false if absent; the package details are forwarded only when
                            // testPackageId is present.
                            Bundle bundle = activity.getIntent().getExtras();
                            try {
                                Class<?> className = Class
                                        .forName(context.getPackageName() + ".controller.RequestHealthPackagesActivity");
                                Intent intent = new Intent(context, className);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (bundle != null) {
                                    intent.putExtra("action", bundle.getString("action"));
                                    intent.putExtra("isDirect", bundle.getBoolean("isDirect"));
                                    if (bundle.containsKey("testPackageId")) {
                                        intent.putExtra("testPackageId", bundle.getInt("testPackageId"));
                                        intent.putExtra("testPackageName", bundle.getString("testPackageName"));
                                        intent.putExtra("testPackageCode", bundle.getString("testPackageCode"));
                                        intent.putExtra("locationId", bundle.getString("locationId"));
                                        intent.putExtra("cityName", bundle.getString("cityName"));
                                        intent.putExtra("cityId", bundle.getInt("cityId"));
                                        intent.putExtra("charges", bundle.getFloat("charges"));
                                    }
                                }
                                activity.startActivityForResult(intent, 0);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else if (i == AppConstants.modeSixteenth || i == AppConstants.modeSeventeenth) {
                            // The seventeenth value opens the lab-test-or-package screen under
                            // controller, and the sixteenth opens the lab test screen at the
                            // package root. Lab details are forwarded only when LabName is
                            // present.
                            Bundle bundle = activity.getIntent().getExtras();
                            try {
                                Class<?> className = null;
                                if (i == AppConstants.modeSeventeenth) {
                                    className = Class
                                            .forName(context.getPackageName() + ".controller.LabTestORHealthPackageActivity");
                                } else {
                                    className = Class
                                            .forName(context
                                                    .getPackageName() + ".LabTestActivity");
                                }
                                Intent intent = new Intent(context,
                                        className);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (bundle != null) {
                                    intent.putExtra("action", bundle.getString("action"));
                                    intent.putExtra("isDirect", bundle.getBoolean("isDirect"));
                                    if (bundle.containsKey("LabName")) {
                                        intent.putExtra("LabName", bundle.getString("LabName"));
                                        intent.putExtra("LocationID", bundle.getString("LocationID"));
                                        intent.putExtra("LabLocation", bundle.getString("LabLocation"));
                                        intent.putExtra("CityID", bundle.getInt("CityID"));
                                    }
                                }
                                activity.startActivityForResult(intent, 0);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else if (i == AppConstants.modeFifteenth) {
                            // Opens the lab reports screen for a result, with CLEAR_TOP and
                            // NEW_TASK.
                            try {
                                Class<?> className = Class
                                        .forName(context.getPackageName() + ".view.MyLabReportsActivity");
                                Intent intent = new Intent(context, className);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivityForResult(intent, 0);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else if(i == AppConstants.modeSeventh){
                            // Opens the feedback screen with the bottom-in animation.
                            try{
                                final Class<?> className = Class
                                        .forName(loginManager.context.getPackageName()+".view.Feedback");
                                final Intent intent = new Intent(context, className);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
                            } catch (ClassNotFoundException e) {
                                Logger.info("TAG", String.valueOf(e));
                            }

                        } else if (i == AppConstants.modeEighteenth) {
                            // Forwards the lab name, location id and location from the launching
                            // extras to the add-lab-test screen.
                            Bundle bundle = activity.getIntent().getExtras();
                            try {
                                Class<?> className = Class
                                        .forName(context.getPackageName() + ".view.AddLabTestActivity");
                                Intent intent = new Intent(context, className);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("LabName", bundle.getString("LabName"));
                                intent.putExtra("LocationID", bundle.getString("LocationID"));
                                intent.putExtra("LabLocation", bundle.getString("LabLocation"));
                                activity.startActivityForResult(intent, 0);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else if (i == AppConstants.modeTwentieth) {
                            // Opens the help screen for a result.
                            try {
                                Class<?> className = Class
                                        .forName(context.getPackageName() + ".view.HelpActivity");
                                Intent intent = new Intent(context, className);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivityForResult(intent, 0);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // For any other counter value, one package name opens its home screen
                            // with NEW_TASK and CLEAR_TASK, which replaces the whole task; other
                            // packages only close the login screen.
                            if (loginManager.context
                                    .getPackageName()
                                    .equalsIgnoreCase(
                                            "com.selsadex.manipalcampusclinics")) {
                                Class<?> className = null;
                                try {
                                    className = Class
                                            .forName(loginManager.context
                                                    .getPackageName()
                                                    + ".controller.HomeScreen");
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(context, className);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(
                                        R.anim.bottom_in,
                                        R.anim.empty_anim);

                            }
                        }

                        // Closes the login screen after whichever counter branch ran, including
                        // the branch that only sets a result.
                        activity.finish();

                    } else {
                        // Partially registered users are routed by package name alone. One package
                        // opens the family screen with showPopUp and from set to Login; another
                        // opens its home screen in a fresh task; any other package just finishes.
                        try {
                            Class<?> className;
                            if (loginManager.context
                                    .getPackageName()
                                    .equalsIgnoreCase("com.selsadex.xtremum")) {
                                className = Class
                                        .forName(loginManager.context
                                                .getPackageName()
                                                + ".view.MyFamilyActivity");

                                Intent intent = new Intent(context, className);
                                intent.putExtra("showPopUp", true);
                                intent.putExtra("from", "Login");
                                // putExtras copies every extra of the launching intent, so a from
                                // or showPopUp key there replaces the value set just above.
                                intent.putExtras(activity.getIntent());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(
                                        R.anim.bottom_in,
                                        R.anim.empty_anim);
                                activity.finish();
                            } else if (loginManager.context
                                    .getPackageName()
                                    .equalsIgnoreCase(
                                            "com.selsadex.manipalcampusclinics")) {
                                className = Class
                                        .forName(loginManager.context
                                                .getPackageName()
                                                + ".controller.HomeScreen");
                                Intent intent = new Intent(context, className);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(
                                        R.anim.bottom_in,
                                        R.anim.empty_anim);
                                activity.finish();
                            } else {
                                activity.finish();
                            }
                        } catch (ClassNotFoundException e) {
                            Logger.info("TAG", String.valueOf(e));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Failure: only the in-memory token is cleared, and the stored TOKEN preference is
                // left as it was.
                Logger.debug("TOKEN", "token in else loop cleared");
                loginManager.token = null;
                final String message;

                // For this code, the message states the lock duration, taken from the account
                // configuration value USER_ENABLE_TIME_SPAN and treated as minutes.
                if (jsonObject.getString("msgToClient").equalsIgnoreCase(
                        "1402")) {
                    MetropolisDatabase db = MetropolisDatabase
                            .getInstance(loginManager.context);
                    db.getDatabase();
                    String mintueSpan = db
                            .getAccountConfigValueByCode("USER_ENABLE_TIME_SPAN");

                    // Spans of 60 or more are shown in whole hours by integer division, so 120
                    // gives 2 hours and 90 gives 1 hour. A span of 45 is shown as 45 minutes, and
                    // an empty value gives the generic wording.
                    if (!AppUtils.isEmpty(mintueSpan)
                            && Integer.parseInt(mintueSpan) >= 60) {
                        int hourSpan = Integer.parseInt(mintueSpan) / 60;
                        message = "We have temporarily locked your account after 3 invalid login attempts. Please try again after "
                                + hourSpan + " hours";
                    } else if (!AppUtils.isEmpty(mintueSpan)) {
                        message = "We have temporarily locked your account after 3 invalid login attempts. Please try again after "
                                + mintueSpan + " minutes";
                    } else {
                        message = "We have temporarily locked your account after 3 invalid login attempts. Please try again after few minutes";
                    }

                } else {
                    // Other codes are turned into text by ErrorMessages.messageForCode.
                    message = ErrorMessages
                            .messageForCode(jsonObject.getString("msgToClient"));
                }

                Toast.makeText(loginManager.context,
                        message , Toast.LENGTH_LONG).show();

                // Only the bar is reset; the login screen stays open for another attempt.
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }

            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
