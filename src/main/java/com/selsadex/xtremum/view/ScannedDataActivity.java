/*
 * Shows the outcome of a QR scan and, on Accept, turns it into a patient registration, a
 * medication save or a lab test save, chosen by the "action" extra. onCreate reads the extras,
 * loads the account's QR prefix and opens the scanner at once. onActivityResult then either parses
 * an XML card payload on the device or takes an encounter id from the scanned text and asks the
 * server for that encounter's data for the chosen action. Each path fills a label-to-values map,
 * and a UI-thread runnable shows the first two labels in the header and the rest in the content
 * area before wiring Accept. onClick sends the held profile, medications or lab tests on, and a
 * pause flag closes the screen when it resumes without a fresh successful scan.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.zxing.client.android.CaptureActivity;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AddressInfo;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LabTest;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.MedicationCache;
import com.selsadex.model.Medication;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.model.PatientRecord2;
import com.selsadex.model.PatientTestPackage;
import com.selsadex.model.Reminder;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.view.PatientRegistration;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * In the shown code the activity registers itself as a click listener only on Accept, and only
 * after scanned data has been put on screen, so onClick's Accept branch never runs before a result
 * has been displayed.
 */
public class ScannedDataActivity extends BaseActivity implements View.OnClickListener {

    /**
     * paused is set in every onPause and cleared only when a scan result arrives with RESULT_OK;
     * onResume closes the screen while it is still set. It starts false so the first onResume
     * after onCreate keeps the screen open.
     */
    private boolean paused = false, stopped = true;

    /**
     * action comes from the launching intent and picks both the server lookup and what Accept
     * does: "AddMember" or "CreateProfile", "AddMedication", or "AddLabtest". scanType is
     * "AadharCodeScan" or "QRCodeScan" depending on which payload was read, and Accept checks it
     * to decide whether card fields go into the registration intent.
     */
    private String action, scanType;
    /**
     * Filled only by the XML card path, with one value per label; Accept reads the first value
     * under "Aadhar ID", "Name" and "Gender" from it.
     */
    private LinkedHashMap<String, ArrayList<String>> scanFields;

    private AppPreferences sessionManager;
    private Context appContext;

    MetropolisDatabase dataStore;
    Button acceptButton;
    private Button reScanButton, cancelButton;

    LinearLayout headerLayout, contentLayout;
    /**
     * Account configuration value under "QR_CODE_URL". A scan whose text contains it is treated as
     * an encounter link, and the text after it becomes encounterId.
     */
    private String qrUrlPrefix;
    private PatientLabTestStore labTestService;
    private MedicationCache medicationService;
    /**
     * Taken from the "patientId" extra; Bundle.getLong leaves it at 0 when the key is absent.
     */
    Long patientId = 0L;
    /**
     * Lab tests read from the encounter reply. After a save reply it is rebuilt to hold only the
     * tests whose codeId came back, each now carrying its saved id.
     */
    ArrayList<LabTest> labTests;
    /**
     * Medications read from the encounter reply, in reply order. The save reply's
     * patientMedications array is matched to this list by position, so its order matters.
     */
    ArrayList<Medication> medications;
    /**
     * Holds the same LabTest objects as labTests, keyed by codeId parsed as a number, so the save
     * reply can find each local test by its codeId. Two tests with the same codeId leave only the
     * later one here.
     */
    LinkedHashMap<Long, LabTest> labTestsByCode;
    private ArrayList<PatientRecord2> labTestDetails;

    // Lab test details keyed by lab test id
    private LinkedHashMap<Long, HashMap<Long, PatientRecord2>> pendingDetailsByTest;
    // New lab test ids that had pending details
    private ArrayList<Long> resultLabTestIds;

    // Profile handed to the registration screen
    private PatientRegistration registrationProfile;

    /**
     * Text after qrUrlPrefix in the scanned data, trimmed; sent with patientId to whichever server
     * lookup the action picks.
     */
    private String encounterId;

    /**
     * Opens the ZXing capture screen in QR-only mode under request code 103, which
     * onActivityResult matches. Used on create and by Re-scan; a rescan replaces the shown rows
     * only once its new result has been parsed.
     */
    final void launchScanner() {
        Intent intent = new Intent(getApplicationContext(),
                CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE",
                "QR_CODE_MODE");

        startActivityForResult(intent, 103);
    }

    /**
     * Adds one row to lnrContainer: the label as the row's heading and one 14sp text view per
     * value, in list order, so a label holding three values shows three lines under a single
     * heading. Rows are appended, so callers clear the container first to avoid stacking old rows.
     */
    final void addScanSection(LayoutInflater inflater, LinearLayout lnrContainer, String columnName, ArrayList<String> values){

        View scanRow = inflater.inflate(R.layout.row_dialog_scan_result, null);
        TextView headerTextView = (TextView) scanRow.findViewById(R.id.txtEntity1);
        LinearLayout valuesLayout = (LinearLayout) scanRow.findViewById(R.id.lnrValues);

        for(String value: values){
            TextView doctorNameTextView = new TextView(appContext);
            doctorNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            doctorNameTextView.setText(value);
            doctorNameTextView.setTextColor(getResources().getColor(R.color.MyFamilySubtitleColor));
            valuesLayout.addView(doctorNameTextView);
        }

        headerTextView.setText(columnName);

        lnrContainer.addView(scanRow);

    }
    /**
     * Appends value to the list under label, creating the list on first use, so a repeated label
     * collects its values in order instead of replacing them. The LinkedHashMap keeps keys in
     * first-insertion order, which decides which two labels reach the header. Example: adding
     * "Contact no." twice leaves one key holding two numbers.
     */
    static void addEntry(LinkedHashMap<String, ArrayList<String>> scanFields, String label, String value){
        ArrayList<String> list;
        if(scanFields.containsKey(label)){
            list = scanFields.get(label);
        }else {
            list = new ArrayList<>();
        }
        list.add(value);
        scanFields.put(label, list);
    }
    /**
     * Parses a date like "05 Dec, 1990 10:00:00 AM", reformats it as "Dec, 05, 1990" and splits on
     * commas into {"Dec", " 05", " 1990"}, so callers trim each part and pass part 0 to
     * monthToNumber. Month text follows the default locale. Returns null when parsing fails, and
     * callers check for that before using the parts.
     */
    static String[] parseDate(String dateString){


        SimpleDateFormat format = new SimpleDateFormat("dd MMM, yyyy HH:mm:ss aa");
        Date date = null;
        String[] sDate = null;
        String mydate = null;
        try {
            date = format.parse(dateString);
            mydate = new SimpleDateFormat("MMM, dd, yyyy").format(date);
            System.out.print("Date = "+mydate);

            // The output pattern holds exactly two commas, so the split always yields three parts,
            // the last two with a leading space.
            sDate = mydate.split(",");
            Logger.error("TAG", "DATE, Month = "+sDate[0].toUpperCase());
            Logger.error("TAG", "DATE, Day and year = "+sDate[1]+","+sDate[2]);

        } catch (ParseException e1) {

            e1.printStackTrace();
        }
        return sDate;
    }
    /**
     * Maps a three-letter English month abbreviation, ignoring case, to 1 through 12; any other
     * text, such as a full month name or a blank, gives 0. Example: "dec" gives 12.
     */
    static int monthToNumber(String month){
        int monthNumber = 0;
        if(month.equalsIgnoreCase("JAN")){
            monthNumber = 1;
        }else if(month.equalsIgnoreCase("FEB")){
            monthNumber = 2;
        }else if(month.equalsIgnoreCase("MAR")){
            monthNumber = 3;
        }else if(month.equalsIgnoreCase("APR")){
            monthNumber = 4;
        }else if(month.equalsIgnoreCase("MAY")){
            monthNumber = 5;
        }else if(month.equalsIgnoreCase("JUN")){
            monthNumber = 6;
        }else if(month.equalsIgnoreCase("JUL")){
            monthNumber = 7;
        }else if(month.equalsIgnoreCase("AUG")){
            monthNumber = 8;
        }else if(month.equalsIgnoreCase("SEP")){
            monthNumber = 9;
        }else if(month.equalsIgnoreCase("OCT")){
            monthNumber = 10;
        }else if(month.equalsIgnoreCase("NOV")){
            monthNumber = 11;
        }else if(month.equalsIgnoreCase("DEC")){
            monthNumber = 12;
        }
        return monthNumber;
    }
    /**
     * Turns a server date like "05 Dec, 1990 10:00:00 AM" into "05-12-1990" for the Prescription
     * Date row. On a parse failure it prints the stack trace and returns an empty string, so the
     * row is still added but shows no text.
     */
    static String formatDate(String dateString){
        String formattedDate = "";
        SimpleDateFormat format = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
        Date date = null;
        try {
            date = format.parse(dateString);
            formattedDate = new SimpleDateFormat("dd-MM-yyyy").format(date);

        } catch (ParseException e1) {

            e1.printStackTrace();
        }
        return formattedDate;
    }
    /**
     * Built on the application context, so the toast still appears when it is called right after
     * finish(), as the medication save handler does.
     */
    private void showToast( String msg ) {
        Toast toast = Toast.makeText(appContext, msg, Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Builds a DOM document from scanned XML text, or returns null when building or parsing fails,
     * which the caller reports as an unknown code. When the text contains "<?xml", everything up
     * to and including the first ">" is cut off first, so "<?xml ...?><PrintLetterBarcodeData
     * .../>" is parsed starting at "<PrintLetterBarcodeData".
     */
    private static Document parseXml(String xml) {
        Document doc = null;

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Refuse DOCTYPE declarations so no external entities get resolved
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // The platform parser does not support this feature
        }

        Logger.debug("TAG", "CODE, LOGGER = xml + " + xml);

        // The cut ends at the first ">" anywhere in the text, so the declaration has to be the
        // first markup for the element to survive intact.
        if(xml.contains("<?xml"))
            xml = xml.substring(xml.indexOf(">")+1);

        Logger.debug("TAG", "CODE, LOGGER = xml after + " + xml);

        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            InputSource inputSource = new InputSource();
            // The text goes in as a character stream, so no byte encoding is chosen or detected
            // while parsing.
            inputSource.setCharacterStream(new StringReader(xml));

            doc = builder.parse(inputSource);

        }
        catch (ParserConfigurationException e) {
            Logger.error("Error: ", e.getMessage());
        }
        catch (SAXException e) {
            Logger.error("Error: ", e.getMessage());
        }
        catch (IOException e) {
            Logger.error("Error: ", e.getMessage());
        }

        return doc;
    }
    /**
     * Handles the scanner result (103) and the registration result (102). Any result other than
     * RESULT_OK is skipped here, which leaves paused set so onResume closes the screen. For a
     * scan, the card tag is checked first, so text holding both the card tag and the QR prefix
     * takes the card path; text with neither shows "Unknown QR code" and closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 103: // QR Code scan
                    String qrScanData = intent.getStringExtra("SCAN_RESULT");
                    // Must be cleared here: when returning from the scanner, Android calls
                    // onActivityResult before onResume, and a still-set flag would make the resume
                    // close the screen that is about to show this result.
                    paused = false;
                    Logger.debug("TAG", "QRCODE, qrScanData = "+qrScanData);
                    if (qrScanData.contains("PrintLetterBarcodeData")) {
                        scanType = "AadharCodeScan";
                        Document doc = parseXml(qrScanData);
                        // A payload that does not parse closes the screen; break leaves the switch
                        // without reaching the element reads below.
                        if (doc == null) {
                            showToast("Unknown QR code");
                            finish();
                            break;
                        }
                        // Only the first PrintLetterBarcodeData element is read. Under DOM rules a
                        // missing uid, name, gender or yob attribute reads as an empty string, so
                        // each of the four rows is always added.
                        Node mainNode = doc.getElementsByTagName("PrintLetterBarcodeData").item(0);

                        Element element = (Element) mainNode;

                        String uid = element.getAttribute("uid");
                        String name = element.getAttribute("name");
                        String gender = element.getAttribute("gender");
                        String yob = element.getAttribute("yob");

                        // A fresh map for every card scan, so a rescan never mixes rows from an
                        // earlier card. Insertion order puts the ID and Name rows in the header
                        // and Gender and Year of Birth in the content area.
                        scanFields = new LinkedHashMap<>();
                        addEntry(scanFields,"Aadhar ID",element.getAttribute("uid"));
                        addEntry(scanFields,"Name",element.getAttribute("name"));
                        // Gender "M" in exactly that case, or "male" in any case, shows Male;
                        // every other value, an empty attribute included, shows Female.
                        if(element.getAttribute("gender").equals("M") || element.getAttribute("gender").equalsIgnoreCase("MALE")){
                            addEntry(scanFields,"Gender","Male");
                        }else{
                            addEntry(scanFields,"Gender","Female");
                        }
                        addEntry(scanFields,"Year of Birth",element.getAttribute("yob"));

                        // Rebuilds both containers from scratch, sending the first two labels to
                        // the header and the rest to the content area. Accept only gets its
                        // listener here, after the rows exist, so pressing it earlier does
                        // nothing.
                        runOnUiThread (new Runnable() {
                            public void run() {
                                LinkedHashMap<String, ArrayList<String>> fields = scanFields;
                                LayoutInflater inflater = getLayoutInflater();
                                headerLayout.removeAllViews();
                                contentLayout.removeAllViews();
                                int count = 0;
                                Set<String> keys = fields.keySet();
                                for(String key: keys){
                                    if(count<2){
                                        ArrayList<String> values = fields.get(key);
                                        addScanSection(inflater,headerLayout,key,values);
                                    }else{
                                        ArrayList<String> values = fields.get(key);
                                        addScanSection(inflater,contentLayout,key,values);
                                    }
                                    count++;
                                }
                                acceptButton.setOnClickListener(ScannedDataActivity.this);
                            }
                        });
                    }else if (qrScanData.contains(qrUrlPrefix)) {
                        // Encounter-link path: the scanned text is treated as the account prefix
                        // followed by an encounter id.
                        scanType = "QRCodeScan";
                        // The prefix is taken to start the text, and the id is whatever follows
                        // its length. Example: the prefix followed by " E42 " gives encounterId
                        // "E42".
                        encounterId = qrScanData.substring(qrUrlPrefix.length()).trim();


                        // Without an action extra nothing is fetched, the containers stay empty
                        // and Accept stays unwired.
                        if (action != null) {
                            JSONObject requestObject = new JSONObject();
                            try {
                                requestObject.put("encounterId", encounterId);
                                requestObject.put("patientId", patientId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (action.equals("AddMember")
                                    || action.equals("CreateProfile")) {
                                // The profile is filled inside the callback and stored in
                                // registrationProfile only once the whole reply, contacts
                                // included, has been read; a reply that throws part way leaves it
                                // unset.
                                final PatientRegistration profile = new PatientRegistration();
                                // Fetch registration info for the scanned encounter id
                                PatientRegistration.fetchRegistrationInfo(appContext,patientId,encounterId,new ApiRequests.ResponseListener() {
                                    // A failed request leaves the screen as it was: no rows are
                                    // added and Accept is not wired, so the user can only rescan
                                    // or cancel.
                                    @Override
                                    public void onError(VolleyError error) {
                                    }

                                    @Override
                                    public void onSuccess(String response, String requestId) {


                                        // Labels go in this order: Name and Gender first, so they
                                        // fill the header, then date of birth, marital status,
                                        // blood group, address, age and contacts, each only when
                                        // the reply supplies it.
                                        final LinkedHashMap<String, ArrayList<String>> fields = new LinkedHashMap<>();
                                        JSONObject object;
                                        try {
                                            object = new JSONObject(response);
                                            // Reply fields land in PatientRegistration members
                                            // under other names: personId in patientId,
                                            // personAddressId in email, genderId in flags and the
                                            // gender's display text in insurance.
                                            profile.patientId = object.optInt("personId");
                                            profile.email = object.optString("personAddressId");
                                            profile.givenName = object.optString("fname");
                                            profile.familyName = object.optString("lname");

                                            addEntry(fields,"Name",profile.givenName+" "+profile.familyName);

                                            profile.flags = object.optInt("genderId");
                                            // The numeric genderId is turned into display text
                                            // through the local lookup table, passed as a string.
                                            profile.insurance = dataStore.getMlovValueById(profile.flags+"");
                                            addEntry(fields,"Gender",profile.insurance);

                                            // Date of birth is shown day first with a numeric
                                            // month: "05 Dec, 1990 10:00:00 AM" becomes "05 /12
                                            // /1990". When parsing fails, neither the date row nor
                                            // the age row is added.
                                            String[] date = parseDate(object.optString("dateOfBirth"));
                                            if (date != null) {
                                                profile.city = date[1].trim().toString() + " /" + (monthToNumber(date[0].trim())) + " /" + date[2].trim().toString() ;
                                                addEntry(fields,"Date of birth",profile.city);
                                            }

                                            // optString with a null fallback returns null when the
                                            // key is absent, so each of these rows appears only
                                            // for ids the reply carries.
                                            String maritalStatus = object.optString("maritalStatusId", null);
                                            if (maritalStatus != null) {
                                                profile.phone = dataStore.getMlovValueById(maritalStatus);
                                                addEntry(fields,"Marital status",profile.phone);
                                            }
                                            String bloodGroup = object.optString("bloodGroup", null);
                                            if (bloodGroup != null) {
                                                profile.visitType = dataStore.getMlovValueById(bloodGroup);
                                                addEntry(fields,"Blood group",profile.visitType);
                                            }

                                            // The address text is street and area, then the city,
                                            // state, zipcode and country names, each preceded by a
                                            // space and each added only when its id key is
                                            // present. Example: empty street and area with city
                                            // "Alpha" and country "Beta" give " Alpha Beta", which
                                            // passes the trimmed length check and is shown with
                                            // its leading space.
                                            final AddressInfo address = new AddressInfo();
                                            String cAdd = "";

                                            String street = object.optString("street");
                                            if (street == null)
                                                street = "";
                                            String area = object.optString("area");
                                            if (area == null)
                                                area = "";

                                            // With both parts empty this is a single space, which
                                            // the trimmed check keeps out of the address text.
                                            address.street = street + " " + area;
                                            if (!address.street.trim().equals("")) {
                                                cAdd += address.street;
                                            }

                                            String city = object.optString("cityId", null);
                                            if (city != null) {
                                                address.cityId = city;
                                                address.cityName = object.optString("cityName");
                                                cAdd += " " + address.cityName;
                                            }

                                            String state = object.optString("stateId", null);
                                            if (state != null) {
                                                address.stateId = state;
                                                address.stateName = object.optString("stateName");
                                                cAdd += " " + address.stateName;
                                            }

                                            String zipcode = object.optString("zipcodeId", null);
                                            if (zipcode != null) {
                                                address.zipcodeId = zipcode;
                                                address.zipcodeName = object.optString("zipcodeName");
                                                cAdd += " " + address.zipcodeName;
                                            }

                                            String country = object.optString("countryId", null);
                                            if (country != null) {
                                                address.countryId = country;
                                                address.countryName = object.optString("countryName");
                                                cAdd += " " + address.countryName;
                                            }
                                            if(cAdd.trim().length() > 0){
                                                addEntry(fields,"Address",cAdd);
                                            }
                                            profile.addressInfo = address;

                                            StringBuilder builder = new StringBuilder();
                                            // Age is built from the same parsed date. It counts
                                            // whole years and subtracts one while today's
                                            // month and day come before the birth month and day. Born 5
                                            // Dec 1990 and checked 1 Jun 2024: 2024 - 1990 = 34,
                                            // then 33 because the birthday has not yet come.
                                            if (date != null) {
                                                // Day and year are numeric text because parseDate
                                                // produced them from its own output pattern, so
                                                // parseInt does not see month names here.
                                                int y = Integer.parseInt(date[2].trim().toString());
                                                int m = monthToNumber(date[0].trim());
                                                int d = Integer.parseInt(date[1].trim().toString());
                                                Calendar now = Calendar.getInstance();
                                                Calendar birth = Calendar.getInstance();
                                                // Calendar months are zero-based
                                                birth.set(y, m - 1, d);
                                                int diff = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
                                                if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                                                        || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                                                        && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
                                                    diff--;
                                                }
                                                builder.append(diff);
                                                addEntry(fields,"Age",builder.toString());
                                                // The age text is also kept in the profile's notes
                                                // member.
                                                profile.notes = builder.toString();
                                            }

                                            // Contacts
                                            ArrayList<Reminder> tags = new ArrayList<>();
                                            // getJSONArray throws when "contacts" is missing,
                                            // which lands in the catch below and closes the screen
                                            // without showing any rows.
                                            JSONArray contacts = object.getJSONArray("contacts");
                                            for (int i = 0; i < contacts.length(); i++) {
                                                // object is reused for each contact from here on;
                                                // every profile field above has already been read
                                                // from the outer reply.
                                                object = contacts.getJSONObject(i);
                                                Reminder tag = new Reminder();
                                                tag.name = object.optString("personContactId");
                                                tag.selected = object.optBoolean("isPrimary");
                                                tag.type = object.optString("contact");
                                                // Equipment and use types are kept as lookup codes
                                                // rather than display text. The equipment code
                                                // "X_400" marks an email and anything else is shown
                                                // as a contact number; several contacts of one kind
                                                // collect under a single label.
                                                tag.value = dataStore.getMlovCode(object.optString("telecomEquipmentTypeId"));
                                                tag.notes = dataStore.getMlovCode(object.optString("telecomUseCodeId"));
                                                tags.add(tag);

                                                if(tag.value.equals("X_400")) {
                                                    addEntry(fields,"Email",tag.type);
                                                } else {
                                                    addEntry(fields,"Contact no.",tag.type);
                                                }
                                            }
                                            profile.tags = tags;
                                            // Accept hands this profile on to the registration screen.
                                            registrationProfile = profile;
                                            // Posted through runOnUiThread, which runs at once
                                            // when already on the UI thread; same header and
                                            // content split as the card path, using this reply's
                                            // own map.
                                            runOnUiThread (new Runnable() {
                                                public void run() {
                                                    LayoutInflater inflater = getLayoutInflater();
                                                    headerLayout.removeAllViews();
                                                    contentLayout.removeAllViews();
                                                    int count = 0;
                                                    Set<String> keys = fields.keySet();
                                                    for(String key: keys){
                                                        if(count<2){
                                                            ArrayList<String> values = fields.get(key);
                                                            addScanSection(inflater,headerLayout,key,values);
                                                        }else{
                                                            ArrayList<String> values = fields.get(key);
                                                            addScanSection(inflater,contentLayout,key,values);
                                                        }
                                                        count++;
                                                    }
                                                    acceptButton.setOnClickListener(ScannedDataActivity.this);
                                                }
                                            });
                                        }catch(JSONException e){
                                            e.printStackTrace();
                                            // Only an unreadable reply closes the screen; shown data waits for Accept.
                                            finish();
                                        }
                                    }
                                });
                            } else if (action.equals("AddMedication")) {
                                // This instance only serves to call fetchForEncounter; each entry
                                // of the reply becomes a new Medication object.
                                Medication redirectedMedication = new Medication();
                                redirectedMedication.fetchForEncounter(appContext, patientId, encounterId, new ApiRequests.ResponseListener() {

                                    // A failed request adds no rows and leaves Accept unwired.
                                    @Override
                                    public void onError(VolleyError error) {

                                    }

                                    @Override
                                    public void onSuccess(String response, String requestId) {
                                        // The first entry supplies the doctor and prescription
                                        // date rows, each added once, so they fill the header;
                                        // every medication then adds its dosage under its brand
                                        // name in the content area.
                                        final LinkedHashMap<String, ArrayList<String>> fields = new LinkedHashMap<>();
                                        try {
                                            JSONArray arrResponse = new JSONArray(response);
                                            // Cleared before filling so a rescan replaces the list
                                            // Accept will save instead of appending to it.
                                            medications.clear();
                                            for (int i = 0; i < arrResponse.length(); i++) {
                                                JSONObject object = arrResponse.getJSONObject(i);
                                                Medication med = new Medication();
                                                // Id fields go through has() so an absent key gives
                                                // a null Long rather than optLong's 0.
                                                med.patientMedicationId = (object.has("patientMedicationId")) ? object.optLong("patientMedicationId") : null;
                                                med.drugId = (object.has("drugId")) ? object.optLong("drugId") : null;
                                                med.brandName = (object.has("brandName")) ? object.optString("brandName") : null;
                                                med.genericName = (object.has("genericName")) ? object.optString("genericName") : null;
                                                // Every medication is tied to the patient from the
                                                // launching intent, not to any id in the reply.
                                                med.patientId = patientId;
                                                med.frequencyId = (object.has("frequencyId")) ? object.optLong("frequencyId") : null;
                                                med.startDate = object.optString("startDate");
                                                med.notes = object.optString("notes");
                                                med.durationId = (object.has("durationId")) ? object.optLong("durationId") : null;
                                                med.remarkId = (object.has("remarkId")) ? object.optLong("remarkId") : null;
                                                med.doseUnitId = (object.has("doseUnitId")) ? object.optLong("doseUnitId") : null;
                                                med.strength = object.optString("strengthValue");
                                                med.form = object.optString("form");
                                                med.isDeleted = object.optBoolean("isDeleted");
                                                med.isSubstitute = object.optBoolean("isSubstitute");
                                                med.isMimsDrug = object.optBoolean("isMimsDrug");

                                                med.statusId = (object.has("statusId")) ? object.optLong("statusId") : null;
                                                med.doseId = (object.has("doseId")) ? object.optLong("doseId") : null;
                                                med.dosageId = (object.has("dosageId")) ? object.optLong("dosageId") : null;
                                                // Drop the "Take" wording from the dosage text
                                                String dosage = object.optString("dosage");
                                                // Every occurrence is removed and spacing is left as
                                                // is: "Take 1 tablet" becomes " 1 tablet".
                                                if (dosage != null)
                                                    if (dosage.contains("Take"))
                                                        dosage = dosage.replace("Take", "");
                                                med.dosage = dosage;
                                                // Entries read from an encounter start with no
                                                // timestamp.
                                                med.lastTimestamp = null;
                                                Logger.debug("TAG", "TIMESTAMP, lastTimestamp while adding from objec" + med.lastTimestamp);

                                                // Display texts come from the local lookup table by
                                                // id text; an id that is null reaches it as the
                                                // string "null", since null + "" yields that text.
                                                med.remarkText = dataStore.getMlovValueById(med.remarkId + "");
                                                med.doseUnitName = dataStore.getMlovValueById(med.doseUnitId + "");
                                                med.frequencyText = dataStore.getMlovValueById(med.frequencyId + "");
                                                med.durationText =  dataStore.getMlovValueById(med.durationId + "");
                                                med.doseText =  dataStore.getMlovValueById(med.doseId+"");
                                                med.statusText = dataStore.getMlovValueById(med.statusId + "");

                                                if(!fields.containsKey("Prescribed by"))
                                                    addEntry(fields,"Prescribed by",object.optString("doctorFirstName")+" "+object.optString("doctorLastName"));
                                                if(!fields.containsKey("Prescription Date"))
                                                    addEntry(fields,"Prescription Date",formatDate(med.startDate));
                                                // Keyed by brand name, so two medications of the
                                                // same brand share one row that lists both dosages.
                                                addEntry(fields,med.brandName,med.dosage);
                                                medications.add(med);

                                            }
                                            // Same rendering as the other paths. An empty reply
                                            // array leaves both containers empty while Accept is
                                            // still wired, and Accept then saves an empty list.
                                            runOnUiThread (new Runnable() {
                                                public void run() {
                                                    LayoutInflater inflater = getLayoutInflater();
                                                    headerLayout.removeAllViews();
                                                    contentLayout.removeAllViews();
                                                    int count = 0;
                                                    Set<String> keys = fields.keySet();
                                                    for(String key: keys){
                                                        if(count<2){
                                                            ArrayList<String> values = fields.get(key);
                                                            addScanSection(inflater,headerLayout,key,values);
                                                        }else{
                                                            ArrayList<String> values = fields.get(key);
                                                            addScanSection(inflater,contentLayout,key,values);
                                                        }
                                                        count++;
                                                    }

                                                    acceptButton.setOnClickListener(ScannedDataActivity.this);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // An unreadable medication reply closes the screen.
                                            finish();
                                        }
                                    }
                                });

                            } else if (action.equals("AddLabtest")) {
                                // This instance only serves to call fetchForEncounter; each entry
                                // of the reply becomes a new LabTest.
                                LabTest labTest = new LabTest();
                                labTest.fetchForEncounter(appContext, patientId, encounterId, new ApiRequests.ResponseListener() {
                                    @Override
                                    public void onError(VolleyError error) {
                                    }

                                    @Override
                                    public void onSuccess(String response, String requestId) {
                                        // The doctor name, from fname and lname, and the
                                        // recommended date head the rows once; every test then
                                        // adds its description under the single "Labtest" label.
                                        final LinkedHashMap<String, ArrayList<String>> fields = new LinkedHashMap<>();
                                        try {
                                            JSONArray arrResponse = new JSONArray(response);
                                            // Both collections are cleared together so the list
                                            // and the codeId index keep describing the same tests.
                                            labTests.clear();
                                            labTestsByCode.clear();
                                            for (int i = 0; i < arrResponse.length(); i++) {
                                                JSONObject object = arrResponse.getJSONObject(i);

                                                LabTest tmpLabTest = new LabTest();
                                                // Server fields are stored in the LabTest members
                                                // of the same names.
                                                tmpLabTest.patientLabtestId = object.optLong("patientLabtestId");
                                                tmpLabTest.codeId = object.optString("codeId");
                                                tmpLabTest.description = object.optString("description");
                                                tmpLabTest.recommendedDate = object.optString("recommendedDate");

                                                tmpLabTest.isAbnormal = object.optBoolean("isAbnormal");
                                                tmpLabTest.labStatusId = object.optString("labStatusId");
                                                tmpLabTest.lastTimestamp = object.optString("lastTimestamp");
                                                tmpLabTest.notes = object.optString("notes");

                                                if(!fields.containsKey("Prescribed by"))
                                                    addEntry(fields,"Prescribed by",object.optString("fname")+" "+object.optString("lname"));
                                                if(!fields.containsKey("Prescription Date"))
                                                    addEntry(fields,"Prescription Date",formatDate(tmpLabTest.recommendedDate));

                                                labTests.add(tmpLabTest);
                                                // codeId must be numeric text: Long.parseLong throws
                                                // NumberFormatException otherwise, which the
                                                // JSONException handler does not catch. The
                                                // patientLabtestId kept on each test is the key the
                                                // save step later uses to look up pending details.
                                                labTestsByCode.put(Long.parseLong(tmpLabTest.codeId), tmpLabTest);
                                                addEntry(fields,"Labtest",tmpLabTest.description);
                                            }
                                            runOnUiThread (new Runnable() {
                                                public void run() {
                                                    LayoutInflater inflater = getLayoutInflater();
                                                    headerLayout.removeAllViews();
                                                    contentLayout.removeAllViews();
                                                    int count = 0;
                                                    Set<String> keys = fields.keySet();
                                                    for(String key: keys){
                                                        if(count<2){
                                                            ArrayList<String> values = fields.get(key);
                                                            addScanSection(inflater,headerLayout,key,values);
                                                        }else{
                                                            ArrayList<String> values = fields.get(key);
                                                            addScanSection(inflater,contentLayout,key,values);
                                                        }
                                                        count++;
                                                    }

                                                    acceptButton.setOnClickListener(ScannedDataActivity.this);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            // An unreadable lab test reply is only logged; the
                                            // screen is left open and Accept keeps whatever
                                            // listener it had.
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        }
                    }else{
                        // Text with neither the card tag nor the QR prefix.
                        showToast("Unknown QR code");
                        finish();
                    }
                    break;



                // Forwards the registration screen's result data to this screen's caller and
                // closes; only RESULT_OK gets here because of the outer check.
                case 102: // Result from the registration screen
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

            }


        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Accept's work depends on action: profile actions open the registration screen, while
     * AddMedication and AddLabtest post the lists built from the encounter reply. The lists are
     * read at click time, so a completed rescan changes what is sent.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAccept) {
            if (action.equals("AddMember") || action.equals("CreateProfile")) {
                Class c = null;
                try {
                    // The registration activity is looked up by name under the application's
                    // package name.
                    c = Class.forName(appContext.getPackageName() + ".view.RegistrationActivity");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                ((CoreSystemContext)appContext).viewFirst = registrationProfile;
                // The profile reaches the registration screen through the application object's
                // viewFirst member set just above, not through the intent. A card scan does not
                // set registrationProfile, so its fields travel as extras instead.
                Intent intent = new Intent(this, c);
                intent.putExtra("action", action);
                intent.putExtra("type", scanType);
                intent.putExtra("from", "ScanData");
                // Only card scans copy their fields as extras; each of these labels holds exactly
                // one value on that path, so get(0) is that value.
                if(scanType.equals("AadharCodeScan")){
                    intent.putExtra("aadharId",scanFields.get("Aadhar ID").get(0).toString());
                    intent.putExtra("aadharName",scanFields.get("Name").get(0).toString());
                    intent.putExtra("aadharGender",scanFields.get("Gender").get(0).toString());

                }
                // Request code 102 brings the registration result back to onActivityResult, which
                // forwards it and closes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 102);
            } else if (action.equals("AddMedication")) {
                // On success the reply's msgToClient must equal the localized "added" string; only
                // then are server ids copied back and the screen closed with RESULT_OK, otherwise
                // the mapped error text is shown and the screen stays open.
                medicationService.saveMedications(medications, AppConstants.addAction, new ApiRequests.ResponseListener() {

                    @Override
                    public void onError(VolleyError error) {

                    }

                    @Override
                    public void onSuccess(String response, String requestId) {
                        ServerErrorMapper.getInstance();
                        String show = null;
                        try {

                            JSONObject obj = new JSONObject(response);
                            String msgToClient = obj.getString("msgToClient");
                            Logger.info("TAG", "msgToClient = " + msgToClient);

                            if (msgToClient.equals(appContext.getResources().getString(R.string.added))) {
                                // The reply and its patientMedications are JSON text nested inside
                                // string values, so each is parsed again.
                                JSONObject reply = new JSONObject(obj.getString("reply"));
                                JSONArray arrPrescriptions = new JSONArray(reply.getString("patientMedications"));
                                // Matched by position: the i-th saved prescription gives the i-th
                                // local medication its id, so the reply has to list them in
                                // request order. An array shorter than the list throws
                                // JSONException, which shows an empty toast and keeps the screen
                                // open.
                                for (int i = 0; i < medications.size(); i++) {

                                    Medication med = medications.get(i);
                                    obj = arrPrescriptions.getJSONObject(i);

                                    med.patientMedicationId = (obj.has("patientMedicationId")) ? obj.optLong("patientMedicationId") : null;
                                    // Each medication is written back to the local store with its
                                    // new server id.
                                    medicationService.updateMedication(med, AppConstants.addAction);

                                }
                                show = "Medication added successfully";
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // Map the server message to an error text
                                show = ServerErrorMapper.getErrorMessage(msgToClient);
                            }
                        } catch (JSONException e) {
                            // A malformed save reply leaves the screen open and shows an empty
                            // toast.
                            show = "";
                            e.printStackTrace();
                        }

                        showToast(show);
                    }
                });
            }else if (action.equals("AddLabtest")) {
                // The save reply is an array of saved tests carrying codeId and the new
                // patientLabtestId; each one is matched to its local test through labTestsByCode.
                labTestService.saveLabTestsBatch(labTests, new ApiRequests.ResponseListener() {
                    @Override
                    public void onError(VolleyError error) {
                    }

                    @Override
                    public void onSuccess(String response, String requestId) {
                        try {
                            JSONArray arrResponse = new JSONArray(response);

                            // Rebuilt from the reply, so tests whose codeId does not come back are
                            // left out of what is merged and stored locally.
                            labTests.clear();
                            for (int i = 0; i < arrResponse.length(); i++) {
                                JSONObject object = arrResponse.getJSONObject(i);
                                long codeId = object.optLong("codeId");
                                LabTest labTest = labTestsByCode.get(codeId);
                                Long patientLabTestId = object.optLong("patientLabtestId");
                                if(labTest!=null){
                                    // labTest.patientLabtestId still holds the id from the encounter
                                    // fetch. It stays the key into pendingDetailsByTest until it
                                    // is replaced with the saved id below.
                                    Long referenceId = labTest.patientLabtestId;
                                    // Example: a test fetched with id 7 whose details are {1: d}
                                    // and that is saved as 55 gets d.patientLabtestId = 55, its
                                    // details move from key 7 to key 55, and 55 is added to
                                    // resultLabTestIds.
                                    if(pendingDetailsByTest.containsKey(referenceId)){
                                        resultLabTestIds.add(patientLabTestId);
                                        HashMap<Long, PatientRecord2> details = pendingDetailsByTest.get(referenceId);
                                        for(Long detailId: details.keySet()){
                                            PatientRecord2 detail = details.get(detailId);
                                            detail.patientLabtestId = patientLabTestId;
                                            details.put(detailId,detail);
                                        }
                                        pendingDetailsByTest.put(patientLabTestId,details);
                                    }
                                    // The fetch-time key is removed for every matched test,
                                    // whether or not it had details.
                                    pendingDetailsByTest.remove(referenceId);
                                    labTest.patientLabtestId = patientLabTestId;
                                    labTests.add(labTest);
                                }
                            }

                            // The in-memory merge, the database save and closing happen only when
                            // no pending details remain; otherwise the screen stays open after the
                            // save.
                            if (pendingDetailsByTest.size() <= 0) {

                                ((CoreSystemContext) appContext)
                                        .loadLabTests(ScannedDataActivity.this, patientId)
                                        .mergeLoadedData(labTests, new ArrayList<PatientTestPackage>());
                                dataStore.saveLabtests(labTests, patientId);
                                showToast("Patient Lab Test added succesfully");
                                setResult(RESULT_OK);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }


        } else if (v.getId() == R.id.btnReScan) {
            launchScanner();
        } else if (v.getId() == R.id.btnOrder) {
            // The order button has no action here
        } else if (v.getId() == R.id.btnCancel) {
            finish();
        }
    }

    /**
     * Sets up the lookups, lists and buttons, then opens the scanner straight away. All
     * collections are created before launchScanner so the result handlers can clear and fill them
     * without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scan_result);

        appContext = getApplicationContext();
        dataStore = MetropolisDatabase.getInstance(appContext);
        dataStore.getDatabase();
        qrUrlPrefix = dataStore.getAccountConfigValue("QR_CODE_URL", AppConstants.emptyTextA);
        sessionManager = AppPreferences.getInstance(appContext);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            action = b.getString("action");
            patientId = b.getLong("patientId");
        }
        medications = new ArrayList<>();
        labTestsByCode = new LinkedHashMap<>();
        pendingDetailsByTest = new LinkedHashMap<>();
        labTests = new ArrayList<>();
        labTestDetails = new ArrayList<>();
        resultLabTestIds = new ArrayList<>();
        // Both services are bound to patientId, so the extras have to be read before this point.
        medicationService = ((CoreSystemContext) appContext).getPatientMedications(appContext, patientId);
        labTestService = ((CoreSystemContext) appContext).loadLabTests(appContext, patientId);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        reScanButton = (Button) findViewById(R.id.btnReScan);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        headerLayout = (LinearLayout) findViewById(R.id.lnrHeader);
        contentLayout = (LinearLayout) findViewById(R.id.lnrContent);
        // Re-scan and Cancel get their own listeners here; Accept is wired later, once scanned
        // data is on screen.
        reScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScanner();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Scanning starts at once; the screen shows only empty containers until a result has been
        // parsed.
        launchScanner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        // Up navigation closes the screen before the default handling runs.
        if (i.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(i);
    }

    /**
     * Every pause marks the screen, including the one caused by opening the scanner or the
     * registration screen; onActivityResult clears the mark for a successful scan.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Closes the screen when it returns from a pause that no successful scan cleared, such as a
     * cancelled scan, a registration screen that did not return RESULT_OK, or coming back from the
     * background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }
}
