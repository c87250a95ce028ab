/*
 * Collects a lab-test order. The lab comes from a search screen, and the tests and patient details
 * come from the launching intent. The address is typed in or filled from the device location.
 * onCreate wires the views and the city and state suggestion boxes, and onResume connects a Play
 * services location client and reads the saved token. Tapping the auto-detect icon starts its
 * animation and requests location updates; the first fix stops them, and a LocationGeocodeTask
 * fills area, city and state. Tapping order checks that each field is filled, then PlaceOrderTask
 * posts the order as JSON and closes the screen on a success reply.
 */
package com.selsadex.xtremum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.LocationHelper;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.CodeSearchAdapter;
import com.selsadex.model.ServerErrorMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, Play services connection callback and fused location listener,
 * so every callback below lands on this one instance and shares its fields.
 */
public class LabOrderActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private TextView addressText, labNameLabel, selectedTestLabel, headerText, searchLabText;
    private ImageButton cancelButton;
    private Typeface lightFont, regularFont, buttonFont;
    private Button orderButton;
    private EditText areaInput, pincodeInput;
    /**
     * Set from a clicked suggestion row and reset to zero on any key press in the city box. Being
     * static, it is shared by every instance of this screen and outlives it.
     */
    private static int selectedCityId = 0;
    private static int selectedStateId = 0;
    // Location
    private String longitude = "0.0";
    /**
     * Coordinates are kept as text, and "0.0" marks none known. The geocoding code below writes
     * both fields; reverseGeocode writes them only when it built an address.
     */
    private String latitude = "0.0";
    /**
     * Written on the worker thread by LocationGeocodeTask and read in its onPostExecute on the UI
     * thread. It holds comma-separated parts read by position as area, city, state.
     */
    private String currentAddress = "";
    private String TAG = "LabOrderActivity";
    private AutoCompleteTextView stateInput, cityInput;
    private ImageView autoDetectIcon;
    private LocationHelper playServicesChecker;
    private GoogleApiClient googleApiClient;
    /**
     * Reused as the current row while onCreate adds one TextView per test name.
     */
    private TextView testTextView = null;

    AppPreferences prefs;
    private LinearLayout testLayout;

    String authToken;
    String patientName;
    String labName = "";
    String labId = "";
    String labEmail = "";
    /**
     * Only displayed, as rows in testLayout. onCreate replaces it with the intent's list, or with
     * null when the intent has no extras.
     */
    ArrayList<String> testNames = new ArrayList<String>();
    /**
     * Sent as the patientLabtestIds array of the order. It keeps its empty list when the intent
     * has no extras.
     */
    ArrayList<String> testIds = new ArrayList<String>();
    String cityName, stateName, pincode, area;
    String cellNumber;
    Context appContext;

    // Request for locations every five seconds or so
    private final static LocationRequest locationRequest = LocationRequest.create()
            .setInterval(5000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    public LabOrderActivity() {
        playServicesChecker = new LocationHelper();
    }

    /**
     * Rejects the whole edit when any inserted char is a surrogate or an other-symbol char. A
     * surrogate is half of a character outside the Basic Multilingual Plane, where most emoji
     * live. Per the InputFilter contract, returning "" drops the insertion and returning null
     * accepts it unchanged. Example: typing a smiley inserts two surrogate chars, so the first one
     * returns "" and nothing is added.
     */
    public static InputFilter emojiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart,
                                   int dend) {
            // Only the newly inserted range src[start, end) is checked; text already in the field
            // is not re-examined.
            for (int index = start; index < end; index++) {
                int type = Character.getType(src.charAt(index));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Converts between a Location and address text off the UI thread. It writes the activity's
     * currentAddress, latitude and longitude fields directly instead of returning a result. Its
     * constructor sets reverseMode, so resolveLocation takes the reverse branch and onPostExecute
     * fills the form.
     */
    protected final class LocationGeocodeTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        private boolean forwardMode;
        private Location location;
        private String addressQuery;
        private boolean reverseMode;

        public LocationGeocodeTask(Context context, Location location) {
            this.context = context;
            this.location = location;
            this.reverseMode = true;
        }

        /**
         * Uses the platform Geocoder when Geocoder.isPresent() reports a backend; otherwise it
         * falls back to the activity's web geocoding helpers. Reverse mode writes currentAddress,
         * and forward mode writes latitude and longitude. It always returns null, since results
         * travel through the outer fields.
         */
        private Void resolveLocation() {
            Geocoder geocoder;
            if (Geocoder.isPresent()) {
                geocoder = new Geocoder(context, java.util.Locale.getDefault());
                // reverse geo-coding
                if (reverseMode) {
                    List<Address> addresses = null;
                    try {
                        // Asks for at most one match. An I/O failure or out-of-range coordinates
                        // leave addresses null, so currentAddress keeps whatever it held before.
                        addresses = geocoder.getFromLocation(location.getLatitude(),
                                location.getLongitude(), 1);
                    } catch (IOException | IllegalArgumentException e) {
                    }
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        // With more than one address line, the text is rebuilt as sub-locality,
                        // locality and admin area joined by commas, the three-part form
                        // onPostExecute splits. With a single line, that line is used whole and
                        // its comma-separated parts are read by position.
                        currentAddress = (address.getMaxAddressLineIndex() > 0) ? address
                                .getSubLocality() + ","
                                + address.getLocality() + "," + address.getAdminArea()
                                : address.getAddressLine(0);
                    }
                } else {
                    // forward geo-coding
                    if (forwardMode) {
                        try {
                            // Takes the first of up to five matches. An empty match list resets
                            // both coordinates to "0.0", while an I/O failure leaves them
                            // unchanged.
                            List<Address> addressList = geocoder.getFromLocationName(addressQuery,
                                    5);
                            if (addressList.size() > 0) {
                                Address address = addressList.get(0);
                                latitude = String.valueOf(address.getLatitude());
                                longitude = String.valueOf(address.getLongitude());
                            } else {
                                longitude = "0.0";
                                latitude = "0.0";
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                }
            } else {
                if (reverseMode) {
                    // Without a platform geocoder, the web API is queried over HTTP.
                    // reverseGeocode returns "" on any failure, which onPostExecute treats as no
                    // address.
                    currentAddress = reverseGeocode(location.getLatitude(), location.getLongitude());
                } else {
                    if (forwardMode) {
                        forwardGeocode(addressQuery);
                    }
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on the worker thread, so the blocking Geocoder and HTTP calls in
            // resolveLocation stay off the UI thread.
            return resolveLocation();
        }

        @Override
        protected void onPostExecute(Void arg0) {
            // Runs on the UI thread, so the views can be touched here. The icon animation is
            // stopped whether or not an address was found.
            if (this.reverseMode) {
                if (currentAddress.length() > 0) {
                    // Fills the fields only while the icon animation still runs. A user who
                    // cancelled detection by tapping the icon again does not get the form
                    // overwritten by a late result.
                    if (((AnimationDrawable) autoDetectIcon.getBackground()).isRunning()) {
                        // Parts are read by position: area first, then city, then state. This
                        // matches the three-part string built in resolveLocation and
                        // reverseGeocode; a part the address lacks is left empty.
                        String components[] = Arrays.copyOf(currentAddress.split(","), 3);
                        areaInput.setText(components[0]);
                        cityInput.setText(components[1]);
                        cityInput.clearFocus();
                        stateInput.setText(components[2]);
                        stateInput.clearFocus();
                        Logger.log(TAG, currentAddress);
                    }
                }
                ((AnimationDrawable) autoDetectIcon.getBackground()).stop();

            } else {
                if (forwardMode) {
                    latitude.equals("0.0");
                }
            }
        }
    }

    /**
     * Unregisters this activity from the fused location API. It is called after the first fix and
     * when the user cancels detection. googleApiClient must be non-null here, which holds because
     * updates are only requested on a connected client.
     */
    private void stopLocationUpdates() {
        // Stop the updates
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }

    }

    /**
     * Gives an autocomplete box server-backed suggestions. The adapter gets the server base URL,
     * the search type as its API key parameter, and the JSON keys holding the id and name for city
     * or state. Any other type leaves idKey and nameKey as the adapter sets them.
     */
    private void setupSuggestions(AutoCompleteTextView view, final String type) {
        CodeSearchAdapter adapter = new CodeSearchAdapter(this);
        adapter.baseUrl = getResources().getString(R.string.ipaddress);
        adapter.apiKeyParam = type;

        if (type.equals(AppConstants.searchCityKey)) {
            adapter.idKey = "cityId";
            adapter.nameKey = "cityName";

        } else if (type.equals(AppConstants.searchStateKey)) {
            adapter.idKey = "stateId";
            adapter.nameKey = "stateName";
        }

        view.setAdapter(adapter);

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Any touch opens the suggestion list. Returning false lets the normal touch
                // handling for focus and cursor still run.
                view.showDropDown();
                return false;
            }
        });

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {

                if (type.equals(AppConstants.searchCityKey)) {
                    // The id is looked up in the shared AppConstants.itemList by clicked position,
                    // so that list must hold the rows the adapter is showing at that moment. The
                    // row's status field is what gets stored as the id.
                    selectedCityId = AppConstants.itemList.get(pos).status;
                } else if (type.equals(AppConstants.searchStateKey)) {
                    selectedStateId = AppConstants.itemList.get(pos).status;
                }

            }
        });

        // Any key press, deletes included, clears the stored id. An edited name then counts as
        // unpicked until a row is clicked again. Returning false lets the key still edit the text.
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {

                if (type.equals(AppConstants.searchCityKey)) {
                    selectedCityId = 0;

                } else if (type.equals(AppConstants.searchStateKey)) {
                    selectedStateId = 0;
                }
                return false;
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs. The auto-detect tap checks isConnected, so detection then just animates
        // without requesting updates.
        Logger.log(TAG, "Connection Failed");
    }

    /**
     * Posts the order on a worker thread behind a spinner dialog. submitOrder leaves its outcome
     * in serverMessage and toastMessage rather than returning it, and onPostExecute reads both on
     * the UI thread.
     */
    public final class PlaceOrderTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private ApiClient apiClient;
        private ServerErrorMapper errorHelper;
        private String serverMessage, toastMessage;

        public PlaceOrderTask() {
            progressDialog = new ProgressDialog(LabOrderActivity.this);
            serverMessage = "";
            toastMessage = "";
        }

        @SuppressLint("SimpleDateFormat")
        private String submitOrder() {
            // With no network, nothing is sent: serverMessage stays "", so onPostExecute shows the
            // offline text and leaves the form open.
            if (NetworkHelper.isNetworkConnected(LabOrderActivity.this)) {
                JSONObject jsonObj = new JSONObject();
                try {
                    // Builds the request body from fields filled in onClick and onCreate. The ids
                    // go as a JSON array in the order the intent gave them.
                    JSONArray patientLabtestIds = new JSONArray(testIds);
                    jsonObj.put("name", patientName);
                    jsonObj.put("cellPhoneNo", cellNumber);
                    jsonObj.put("area", area);
                    jsonObj.put("cityName", cityName);
                    jsonObj.put("zipCodeName", pincode);
                    jsonObj.put("patientLabtestIds", patientLabtestIds);
                    jsonObj.put("accountName", labName);
                    jsonObj.put("accountEmail", labEmail);
                    Logger.log("LabOrder", String.valueOf(jsonObj));

                    // The base URL ends in "token=". The token and the "&addOrderForLab=" fragment
                    // are handed to sendPostRequest as separate arguments.
                    String requestUrl = getResources().getString(
                            R.string.ipaddress)
                            + "XtrWS/PatientApp?token=";
                    String uri = "&addOrderForLab=";

                    Logger.log("TAG", "Requested Json Object :-" + jsonObj);
                    apiClient = ApiClient.getInstance(LabOrderActivity.this);
                    String response = apiClient.sendPostRequest(jsonObj, requestUrl, uri, authToken,
                            getApplicationContext());
                    Logger.log("TAG", "Response of Lab Order :-" + response);
                    // The reply must be a JSON object with a msgToClient string. A parse failure
                    // or a missing key lands in the JSONException catch, leaving serverMessage as
                    // "", which onPostExecute treats as failure.
                    JSONObject thresholdResponse = new JSONObject(response);

                    serverMessage = thresholdResponse.getString("msgToClient");
                    // Either of the two success strings from resources counts as success. Any
                    // other message is turned into user text by ServerErrorMapper.
                    if (!(serverMessage.equals(getResources().getString(R.string.success))
                            || serverMessage.equals(getResources().getString(
                            R.string.successwithresponse)))) {
                        errorHelper = ServerErrorMapper.getInstance();
                        toastMessage = "" + ServerErrorMapper.getErrorMessage(serverMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                toastMessage = "No internet connectivity available";
            }
            return null;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected String doInBackground(String... params) {
            String returnValue = submitOrder();
            return returnValue;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the outcome toast, so the spinner never stays up
            // after the request ends.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only a success reply closes the screen. Every other outcome shows its message and
            // leaves the form as entered.
            if (serverMessage.equals(getResources().getString(R.string.success))
                    || serverMessage.equals(getResources().getString(
                    R.string.successwithresponse))) {
                toastMessage = "Order placed successfully";
                Toast.makeText(LabOrderActivity.this, "" + toastMessage, Toast.LENGTH_LONG).show();
                closeScreen();
            } else {
                Toast.makeText(LabOrderActivity.this, "" + toastMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner on the UI thread before doInBackground starts, so the user cannot
            // interact with the form while the request runs.
            super.onPreExecute();
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

    }

    /**
     * Finishes with a slide-out exit animation. It is the single exit path for the cancel button,
     * the back key and a successful order.
     */
    private void closeScreen() {
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
    }

    /**
     * Fallback reverse geocoder that calls the Google Maps geocoding web API and builds short
     * locality text from the first result. It returns "" on any network or JSON error, on a non-OK
     * status, or when fewer than three matching components are found. On success it also stores
     * the coordinates in latitude and longitude. The network I/O blocks, so it must run off the UI
     * thread, as LocationGeocodeTask does.
     */
    public String reverseGeocode(double lat, double lon) {
        StringBuilder jsonResult = new StringBuilder();
        String address = "";
        try {
            // Locale.ENGLISH keeps %f using a dot as decimal separator regardless of the device
            // locale. Example: 12.5 and 77.25 become latlng=12.500000,77.250000. The language
            // parameter is the default locale's country code.
            String baseURL = String
                    .format(Locale.ENGLISH, "http://maps.googleapis.com/maps/api/geocode/json?"
                                    + "latlng=%1$f,%2$f&sensor=true&language="
                                    + Locale.getDefault().getCountry(), lat,
                            lon);
            HttpGet httpget = new HttpGet(baseURL);
            HttpClient httpclient = new DefaultHttpClient();
            InputStream inputStream = httpclient.execute(httpget).getEntity().getContent();
            int readByte;
            // Reads the body one byte at a time, turning each byte into one char of jsonResult.
            while ((readByte = inputStream.read()) != -1) {
                jsonResult.append((char) readByte);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject = new JSONObject(jsonResult.toString());
            ArrayList<String> jsonArray = new ArrayList<String>();

            // Any case of "OK" is accepted. Any other status leaves address as "".
            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                JSONArray results = jsonObject.getJSONArray("results");
                int size = results.length();
                if (size > 0) {
                    JSONObject jsonresObj = results.getJSONObject(0);
                    ArrayList<String> addressComponentLongname = new ArrayList<String>();
                    JSONArray addressComponents = jsonresObj.getJSONArray("address_components");

                    for (int i = 0; i < addressComponents.length(); i++) {
                        JSONObject addressComponent = addressComponents.getJSONObject(i);
                        JSONArray addressComponentTypes = addressComponent.getJSONArray("types");
                        // only the first type of each component is checked
                        if (addressComponentTypes.length() > 0) {
                            // Only the first type of each component is checked. Components whose
                            // first type is sublocality or locality have their long_name
                            // collected, in the order the API lists them.
                            String addressComponentType = (String) addressComponentTypes.get(0);
                            if ((addressComponentType.equals("sublocality")
                                    || addressComponentType.equals("locality"))
                                    && addressComponentType.length() > 0) {

                                addressComponentLongname.add(addressComponent.getString("long_name"));
                            }
                        }

                    }
                    int length = addressComponentLongname.size();
                    // Needs at least three collected names. The text is built from the
                    // second-to-last, last and third-to-last names, in that order.
                    if (length > 2) {
                        address = addressComponentLongname.get(length - 2) + ", "
                                + addressComponentLongname.get(length - 1)
                                + addressComponentLongname.get(length - 3);
                    }
                    // Coordinates are stored only together with a built address, so a failed
                    // lookup keeps the previous values.
                    if (address.length() > 0) {
                        latitude = String.valueOf(lat);
                        longitude = String.valueOf(lon);
                    }

                }
            }

        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {

            e1.printStackTrace();
        } catch (JSONException e1) {

            e1.printStackTrace();
        }
        return address;
    }

    /**
     * Looks an address up through the geocoding web API and stores the first result's lng and lat
     * as text. The address is URL-encoded with Uri.encode. Network errors are swallowed and leave
     * jsonResult empty, so the parse below throws and both fields keep their previous values. The
     * call blocks, so it belongs off the UI thread.
     */
    public void forwardGeocode(String address) {
        StringBuilder jsonResult = new StringBuilder();
        HttpGet httpget = new HttpGet(
                "http://maps.google.com/maps/api/geocode/json?address=" + Uri.encode(address) + "&sensor=false");
        HttpClient httpclient = new DefaultHttpClient();
        try {
            InputStream inputStream = httpclient.execute(httpget).getEntity().getContent();
            int readByte;
            while ((readByte = inputStream.read()) != -1) {
                jsonResult.append((char) readByte);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {

        }
        Logger.log("CAPTURE LOCATION", "Response from google maps url = " + jsonResult.toString());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(jsonResult.toString());
            // An empty results array makes getJSONObject(0) throw JSONException. The catch below
            // handles it, so longitude is only changed when a full result exists.
            longitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location").getDouble("lng") + "";
            latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location").getDouble("lat") + "";

            Logger.log("TAG", "latitude = " + latitude);
            Logger.log("TAG", "longitude = " + longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returned result is used only when its result code equals AppConstants.defaultPageSize;
        // requestCode is not checked. The lab name, id and email all come from the same extras
        // bundle.
        if (resultCode == AppConstants.defaultPageSize) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                searchLabText.setText(extras.getString("labName"));
                labName = extras.getString("labName");
                // The id arrives as an int extra and is stored as text. A missing key gives
                // Bundle's default 0, stored as "0".
                labId = String.valueOf(extras.getInt("labId"));
                labEmail = extras.getString("labEmail");
            } else {
                Logger.log(TAG, "Bundle is empty");
            }

        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();

    }

    @Override
    public void onClick(View view) {
        if (view == cancelButton) {
            closeScreen();
        } else if (view == orderButton) {
            // Field text is copied into the activity's fields at click time, and PlaceOrderTask
            // reads those copies later on its worker thread.
            cityName = cityInput.getText().toString();
            stateName = stateInput.getText().toString();
            pincode = pincodeInput.getText().toString();
            area = areaInput.getText().toString();
            // Checks run in the order lab, city, state, pincode, area, and the first empty one
            // shows a toast and stops. A lab counts as chosen only once the search screen returned
            // a non-empty email.
            if (labEmail.equals("") || labEmail == null) {

                Toast.makeText(appContext, "Please select value for lab",
                        Toast.LENGTH_LONG).show();
            } else if (cityName.equals("") || cityName == null) {

                Toast.makeText(appContext, "Please select value for city",
                        Toast.LENGTH_LONG).show();
            } else if (stateName.equals("") || stateName == null) {

                Toast.makeText(appContext, "Please select value for state",
                        Toast.LENGTH_LONG).show();
            } else if (pincode.equals("") || pincode == null) {

                Toast.makeText(appContext, "Please select value for pincode",
                        Toast.LENGTH_LONG).show();
            } else if (area.equals("") || area == null) {

                Toast.makeText(appContext, "Please select value for area",
                        Toast.LENGTH_LONG).show();
            } else {

                // A new task is created on each tap because an AsyncTask instance can execute only
                // once.
                new PlaceOrderTask().execute();
            }

        } else if (view == autoDetectIcon) {
            // The running state of the icon's background animation serves as the on/off state of
            // location detection.
            AnimationDrawable autoDetectAnimation = (AnimationDrawable) autoDetectIcon
                    .getBackground();
            if (autoDetectAnimation.isRunning()) {
                // Stop the updates
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    stopLocationUpdates();
                }
                autoDetectAnimation.stop();
                autoDetectIcon.setBackgroundResource(R.drawable.auto_detect_anim);
            } else {
                autoDetectAnimation.start();
                // If the client is not connected yet, the animation starts but no updates are
                // requested, and only another tap stops it.
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                            locationRequest, this);
                }
            }
        } else if (view == searchLabText) {
            // Opens the master search screen preset to laboratory search, clearing activities
            // above it in the task. The chosen lab comes back through onActivityResult.
            Intent loadMasterSearch = new Intent(this, MasterSearchActivity.class);
            loadMasterSearch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loadMasterSearch.putExtra("AUTO_LOAD_SEARCH", true);
            loadMasterSearch.putExtra("AUTO_SEARCH_TYPE",
                    MasterSearchFragment.SearchCategory.LABORATORY.toString());
            startActivityForResult(loadMasterSearch, 100);
        }

    }

    @Override
    public void onConnected(Bundle arg0) {
        // Only logs. Location updates start when the user taps the auto-detect icon, not on
        // connection.
        Logger.log(TAG, "Connected to location service");
    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the right, paired with the slide-out exit in closeScreen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
        AppUtils.init();
        // Keeps the soft keyboard hidden when the screen opens, even though it starts with input
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.lab_order_layout);
        appContext = this.getApplicationContext();
        buttonFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        cancelButton = (ImageButton) findViewById(R.id.imgCancel);
        addressText = (TextView) findViewById(R.id.txt_address);
        labNameLabel = (TextView) findViewById(R.id.txt_select_lab);
        selectedTestLabel = (TextView) findViewById(R.id.txt_selected_test);
        headerText = (TextView) findViewById(R.id.txtHeader);
        searchLabText = (TextView) findViewById(R.id.txt_search_lab);
        areaInput = (EditText) findViewById(R.id.edt_area);
        pincodeInput = (EditText) findViewById(R.id.edt_pincode);

        autoDetectIcon = (ImageView) findViewById(R.id.imgAutoDetectLab);
        orderButton = (Button) findViewById(R.id.btn_order);
        orderButton.setTypeface(buttonFont);
        stateInput = (AutoCompleteTextView) findViewById(R.id.at_state);
        cityInput = (AutoCompleteTextView) findViewById(R.id.at_City);
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        lightFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
        addressText.setTypeface(regularFont);
        labNameLabel.setTypeface(regularFont);
        selectedTestLabel.setTypeface(regularFont);
        headerText.setTypeface(regularFont);
        areaInput.setTypeface(regularFont);
        pincodeInput.setTypeface(regularFont);
        orderButton.setTypeface(regularFont);
        cancelButton.setOnClickListener(this);
        autoDetectIcon.setBackgroundResource(R.drawable.auto_detect_anim);
        searchLabText.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        autoDetectIcon.setOnClickListener(this);
        stateInput.setPaintFlags(stateInput.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cityInput.setPaintFlags(cityInput.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        stateInput.setTypeface(lightFont);
        cityInput.setTypeface(lightFont);
        testLayout = (LinearLayout) findViewById(R.id.lin_select_test_layout);
        // cityText is bound to the at_state view and stateText to at_City. Each box still gets the
        // search type matching its view id: state for at_state, city for at_City.
        AutoCompleteTextView cityText = (AutoCompleteTextView) findViewById(R.id.at_state);
        setupSuggestions(cityText, AppConstants.searchStateKey);
        AutoCompleteTextView stateText = (AutoCompleteTextView) findViewById(R.id.at_City);
        setupSuggestions(stateText, AppConstants.searchCityKey);

        // Only the area field gets the emoji filter; the other inputs accept any text.
        areaInput.setFilters(new InputFilter[]{emojiFilter});
        prefs = AppPreferences.getInstance(appContext);

        Bundle extras = getIntent().getExtras();
        // Cleared first so that no test rows are drawn when the intent carries no extras.
        testNames = null;
        if (extras != null) {
            testNames = extras.getStringArrayList("testName");
            // Bundle returns null for a missing key, so testIds can become null here even though
            // it started as an empty list.
            testIds = extras.getStringArrayList("testId");
            patientName = extras.getString("patientName");
            cellNumber = extras.getString("cellNo");
            Logger.log(TAG, "Test Name :" + testNames);
        }
        if (testNames != null) {
            // Adds one styled TextView per test name to testLayout, in the order the intent gave
            // them.
            for (int i = 0; i < testNames.size(); i++) {
                testTextView = new TextView(this);
                testTextView.setText(testNames.get(i).toString());
                testTextView.setTypeface(regularFont);
                testTextView.setTextColor(Color.parseColor("#4f4f4f"));
                testTextView.setTextSize(17f);
                testLayout.addView(testTextView);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lab_order, menu);
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is only logged and detection keeps running.
        if (location != null) {
            Logger.log("Tag", "LOCATION, in onLocationChanged, latitude  = "
                    + location.getLatitude());
            Logger.log(TAG, "LOCATION, in onLocationChanged, longitude = " + location.getLongitude());
            // Stops updates on the first fix so only one geocode task runs per detection. The icon
            // animation keeps running until that task's onPostExecute stops it.
            stopLocationUpdates();

            // Passes this activity as the Geocoder context; the task writes its results back into
            // this activity's fields.
            new LocationGeocodeTask(this, location).execute();
        } else {
            Logger.log(TAG, "LOCATION, in onLocationChanged, location is null");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnects when the screen leaves the foreground; onResume builds and connects a new
        // client.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Rebuilds the location client and rereads the saved token on each resume, so an order placed
     * afterwards uses whatever AppPreferences holds under "TOKEN".
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This code appears only in the error toast; the branch itself is chosen by
        // LocationHelper.isPlayServicesAvailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // connect is asynchronous, and onConnected or onConnectionFailed reports the outcome later
        // on this same activity.
        if (LocationHelper.isPlayServicesAvailable(this)) {
            googleApiClient = new GoogleApiClient.Builder(appContext).addApi(LocationServices.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

            googleApiClient.connect();
        } else {
            Toast.makeText(appContext, "Google Play Service Error " + resultCode, Toast.LENGTH_LONG)
                    .show();
        }

        if (googleApiClient != null) {
            googleApiClient.connect();
        }

        // Fetch the saved token
        authToken = prefs.getString("TOKEN");

    }

}
