/*
 * Holds one patient's shared health data in both directions. On receipt, onSuccess for
 * "getShareDataForShareLogId" keeps the raw array in sharedData and passes each element, by its
 * ShareCategory key, to a parse method. Each parse method builds model objects and routes them
 * through addToList into per-type lists, and then listener.onSyncComplete runs.
 * sendImportOrDiscard posts the kept sharedData back with the chosen action, and the reply shows a
 * toast on the activity's UI thread. For sending, each put method adds one section to a JSONObject
 * the caller supplies and records its category in objectNames; putObjects must run last so its
 * "objects" array lists every section added before it.
 */
package com.selsadex.model;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPatientData implements ApiRequests.ResponseListener {
	public static final String TAG = SharedPatientData.class.getSimpleName();
	/**
	 * Its name is sent as shareStatus, and the stored value picks which toast appears.
	 */
	public  enum ImportAction { IMPORTED, DISCARDED} 
	/**
	 * A non-static inner class, so each instance is tied to an enclosing SharedPatientData;
	 * parseVitals creates these and they go into vitalEntries.
	 */
	public  class VitalEntry{
		long vitalId;
		public String vitalName;
		public Date updatedDate;
		public String vitalValue;
		public String vitalCode;
		boolean isAbnormal;
		
	}
	/**
	 * Must be set before a fetch, because it is dereferenced once per fetch response, even after a
	 * parse error.
	 */
	public interface SyncListener { public void onSyncComplete(); }
	/**
	 * The name of the selected value is sent as vitalDuration by putVitals.
	 */
	public enum DataDuration{R_DATA, TWO_DATA, FOUR_DATA, SIX_DATA} 
	/**
	 * Received keys must match a constant name exactly, because valueOf is case-sensitive. Only
	 * MED, ALL, VIT, PMH, LTRS and CLPDF are parsed; the put methods emit VIT, LTRS, PMH, MED, ALL
	 * and DOCUMENT.
	 */
	public enum ShareCategory{
		PMH, MED, ALL, FHX, HOS, HPI, VIT, EXM, INV, DIA, TRT,
		LAB, RAD, PROC, REF, REC, FLW, ORD_SET, MED_ALL, INV_PRNT,
		LTRP, LTRS, PAT_DEM, PREV_CRT, GHR, SHX, IMU, DOC, CLPDF, DOCUMENT, PT_PCKG
	}
	
	public enum UserRole{
		medpro, doctor, admin, asst_doctor, patient, pharmacist, pharma_admin
	}
	
	/**
	 * Used only for runOnUiThread; toasts and the database use the application context.
	 */
	private Activity activity;
	public long patientId;
	public DataDuration vitalDuration = DataDuration.TWO_DATA;
	
	/**
	 * Received vitals go into vitalEntries as VitalEntry objects, while putVitals shares ids from
	 * this list of Vital objects.
	 */
	public  ArrayList<Vital> phrVitals;
	public ArrayList<Allergy> allergies;
	public ArrayList<LabTest> labs;
	/**
	 * The key is a lab's description followed directly by its recommendedDate, with no separator.
	 * Labs whose joined text is equal share one list; for example "A" with "BC" and "AB" with "C"
	 * both give "ABC".
	 */
	public LinkedHashMap<String, ArrayList<PatientRecord2>> labSubTests;
	
	public ArrayList<Medication> medications;
	public ArrayList<Document2> documents;
	public ArrayList<Alarm> problems;
	public ArrayList<VitalEntry> vitalEntries;
	public ArrayList<SessionInfo> clinicalPdfs;
	public Context context;
	/**
	 * The raw array from the last fetch, sent back unchanged. Before any fetch it is null, and a
	 * null value passed to org.json put removes the key, so "data" is then left out.
	 */
	private JSONArray sharedData;
	/**
	 * The put methods append without checking, so calling one twice lists its category twice.
	 */
	public ArrayList<String> objectNames;
	private LinkedHashMap<String, ArrayList<? extends Object>> extraData;
	public SyncListener listener;
	private MetropolisDatabase dbHelper;
	/**
	 * Remembered by sendImportOrDiscard so the later response shows the matching toast; a second
	 * call before the first reply changes it for both.
	 */
	private ImportAction importAction = ImportAction.IMPORTED;
	/**
	 * parseLabs adds one to importedCount for each sub-test flagged isAbnormal and one to
	 * discardedCount for each other sub-test; both totals add up over every fetch.
	 */
	private int importedCount;
	private int discardedCount;
	
	/**
	 * patientId goes into each parsed allergy and into each problem that putProblems sends.
	 */
	public SharedPatientData(Activity activity, long patientId) {
		super();
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.patientId = patientId;
		extraData = new LinkedHashMap<String, ArrayList<? extends Object>>();
		phrVitals = new ArrayList<Vital>();
		allergies = new ArrayList<Allergy>();
		labs = new ArrayList<LabTest>();
		medications = new ArrayList<Medication>();
		documents = new ArrayList<Document2>();
		problems = new ArrayList<Alarm>();
		vitalEntries = new ArrayList<VitalEntry>();
		clinicalPdfs = new ArrayList<SessionInfo>();
		labSubTests = new LinkedHashMap<String, ArrayList<PatientRecord2>>();
		objectNames = new ArrayList<String>();
		dbHelper = MetropolisDatabase.getInstance(context);
		dbHelper.getDatabase();
	}
	
	/**
	 * Because org.json put drops a key whose value is null, a zero or null id is left out of the
	 * request. For example, a frequencyId of 0 gives no "frequencyId" key.
	 */
	private static Long nullIfZero(Long value) {
		if(value == null || value == 0) {
			return null;
		} else {
			return value;
		}
	}
	
	/**
	 * On failure this returns the current time, never null. An empty string from optString fails
	 * to parse and so becomes "now". Month names and the AM/PM marker are read in English,
	 * whatever the device's default locale.
	 */
	private static Date parseDate(String dateString) {
    	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH);
    	Date MyDate = new Date();
    	try {
			MyDate = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return MyDate;
    }
	
	/**
	 * Every field is read with opt, so a missing field becomes 0, an empty string or false, and
	 * the date falls back as parseDate describes.
	 */
	private void parseVitals(JSONArray vitals) throws JSONException{
		Logger.log("TAG", "DATA, Viatls");
		VitalEntry vital;
		for(int i = 0; i < vitals.length(); i++){
			JSONObject jsonVital = vitals.getJSONObject(i);
			vital = new VitalEntry();
			vital.vitalId = jsonVital.optLong("vitalId");
			vital.vitalCode = jsonVital.optString("vitalCode");
			vital.vitalName = jsonVital.optString("vitalName"); 
			vital.isAbnormal = jsonVital.optBoolean("isAbnormal"); 
			vital.updatedDate = parseDate(jsonVital.optString("updatedDate"));
			vital.vitalValue = jsonVital.optString("vitalValue"); 
			addToList(vital);
		}
	}
	
	/**
	 * An absent id stays null rather than 0. The lookup key is then the text "null", because the
	 * id is joined with an empty string. brandName falls back to drugName and then to an empty
	 * string.
	 */
	private void parseMedications(JSONArray jsonMedications) throws JSONException{
		Medication medication;
		for(int i = 0; i <jsonMedications.length(); i++){
			JSONObject jsonMedication = jsonMedications.getJSONObject(i); 
			medication = new Medication();
			medication.patientId = jsonMedication.optLong("patientId");
			medication.frequencyId = jsonMedication.has("frequencyId") ? jsonMedication.optLong("frequencyId") : null;
			medication.frequencyText = dbHelper.getMlovValueById(medication.frequencyId + "");
			medication.brandName = jsonMedication.has("brandName") ? jsonMedication.optString("brandName") : (jsonMedication.has("drugName") ? jsonMedication.optString("drugName") : "");
			medication.isSubstitute = jsonMedication.optBoolean("isSubstitute");
			medication.dosageId =  jsonMedication.has("dosageId") ? jsonMedication.optLong("dosageId") : null;
			medication.dosage = jsonMedication.optString("dosage"); 
			medication.isDeleted = jsonMedication.optBoolean("isDeleted"); 
			medication.statusId = jsonMedication.has("statusId") ? jsonMedication.optLong("statusId") : null;
			medication.statusText = dbHelper.getMlovValueById(medication.statusId + "");
			medication.drugId = jsonMedication.has("drugId") ? jsonMedication.optLong("drugId") : null;
			addToList(medication);
		}
	}

	/**
	 * Diagnosis fields are stored in Alarm fields: description in title, patientDiagnosisId in
	 * patientId, diagnosedOn in note, codeId in encounterId, isReportedByPatient in isEnabled,
	 * statusId in priority and status in time. putProblems reads them back through the same
	 * mapping, so change both together.
	 */
	private void parseProblems(JSONArray jsonProblems) throws JSONException{
		Alarm alarm;
		for(int i = 0; i <jsonProblems.length(); i++){
			JSONObject jsonProblem = jsonProblems.getJSONObject(i);
			alarm = new Alarm();
			alarm.title = jsonProblem.optString("description");
			alarm.patientId = jsonProblem.optLong("patientDiagnosisId");
			alarm.note = jsonProblem.optString("diagnosedOn");
			alarm.encounterId = jsonProblem.optLong("codeId");
			alarm.isEnabled = jsonProblem.optBoolean("isReportedByPatient"); 
			alarm.priority = jsonProblem.optInt("statusId"); 
			alarm.time = jsonProblem.optString("status");
			addToList(alarm);
		}
	}
	
	/**
	 * subLabtests is required, and getJSONArray throws without it. Each sub-test is stored in a
	 * PatientRecord2: testName in lastName, date in address, testId in firstName, isAbnormal in
	 * isActive, code in email, and the observed number, or failing that the observed text, in
	 * phone.
	 */
	private void parseLabs(JSONArray jsonLabs) throws JSONException{
		LabTest lab;
		for(int i = 0; i <jsonLabs.length(); i++){
			JSONObject jsonLab = jsonLabs.getJSONObject(i); 
			lab = new LabTest();
			lab.codeId = jsonLab.optString("codeId");
			lab.description = jsonLab.optString("description"); 
			lab.recommendedDate = jsonLab.optString("recommendedDate"); 
			lab.isAbnormal = jsonLab.optBoolean("isAbnormal"); 
			lab.labStatusId = jsonLab.optString("labStatusId"); 
			JSONArray subTests = jsonLab.getJSONArray("subLabtests");
			String key = lab.description + lab.recommendedDate;
			
			for(int j = 0; j < subTests.length(); j++){
				JSONObject jsonSubTest = subTests.getJSONObject(j);
				PatientRecord2 subTest = new PatientRecord2();
				subTest.lastName = jsonSubTest.optString("testName");
				subTest.address = jsonSubTest.optString("date");
				subTest.firstName = jsonSubTest.optString("testId");
				subTest.isActive = jsonSubTest.optBoolean("isAbnormal"); 
				subTest.email = jsonSubTest.optString("code");
				if(jsonSubTest.has("observedValueNumber")){
					subTest.phone = jsonSubTest.optString("observedValueNumber");
				}else if(jsonSubTest.has("observedValueText")){
					subTest.phone = jsonSubTest.optString("observedValueText");
					
				}
				if(subTest.isActive){
					importedCount++;
				}else{
					discardedCount++;
				}
				ArrayList<PatientRecord2> records;
				if(labSubTests.containsKey(key)){
					records = labSubTests.get(key);
					
				}else{
					records = new ArrayList<PatientRecord2>();
				}
				records.add(subTest);
				labSubTests.put(key, records);
			}
			addToList(lab);
		}
	}
	
	/**
	 * Every key is read with get, so one missing key throws. That ends processing of the whole
	 * response in onSuccess, not just this category. The file fields are stored in SessionInfo:
	 * patientId in timestamp, isDeleted in synced, filePath in label, fileExtension in tag,
	 * encounterId in lastModified and encounterDate in title.
	 */
	private void parseClinicalDocs(JSONArray jsonDocs) throws JSONException{
		for(int i = 0; i < jsonDocs.length(); i++){
			SessionInfo pdf = new SessionInfo();
			JSONObject object = jsonDocs.getJSONObject(i);
			pdf.timestamp = object.getLong("patientId");
			pdf.synced = object.getBoolean("isDeleted");
			pdf.label = object.getString("filePath");
			pdf.tag = object.getString("fileExtension");
			pdf.lastModified = object.getLong("encounterId");
			pdf.title = object.getString("encounterDate");
			addToList(pdf);
		}
	}
	
	/**
	 * drugId is read twice, into drugCode and drugId. Status text is "Active" or "Inactive" from
	 * isActive, or "Unknown" when the key is absent; in that case activeFlag is null.
	 */
	private void parseAllergies(JSONArray jsonAllergies) throws JSONException{
		Allergy allergy;
		for(int i = 0; i <jsonAllergies.length(); i++){
			JSONObject jsonAllergy = jsonAllergies.getJSONObject(i); 
			allergy = new Allergy();
			allergy.patientId = patientId;
			allergy.drugCode = jsonAllergy.optInt("drugId"); 
			allergy.drgId = jsonAllergy.optLong("allergyTypeId");
			allergy.deleted = jsonAllergy.optBoolean("isDeleted");
			allergy.allergyName = jsonAllergy.optString("allergyName");
			if(jsonAllergy.has("isActive")){
				if(jsonAllergy.optBoolean("isActive")){
					allergy.status = "Active";
					
				}else{
					allergy.status = "Inactive";
				}
			}else{
				allergy.status = "Unknown";
			}
			allergy.activeFlag = jsonAllergy.has("isActive") ? jsonAllergy.optBoolean("isActive") : null;
			allergy.drugId = jsonAllergy.optInt("drugId");
			allergy.extra1 = null;
			allergy.extra2 = null;
			allergy.version=0L;
			addToList(allergy);
		}
	}
	
	/**
	 * The action is stored before the request is sent so that onSuccess can choose the right
	 * toast.
	 */
	public void sendImportOrDiscard(long shareLogId, ImportAction importAction){
		this.importAction = importAction;
			try {
				JSONObject jsonData = new JSONObject();
				jsonData.put("client", "apa");
				jsonData.put("version", "1.0");
				jsonData.put("shareLogId", shareLogId);
				jsonData.put("shareStatus", importAction.toString()); 
			    jsonData.put("data", sharedData);
				ApiRequests.sendAsync(context, jsonData, 1,
						"importOrDiscardSharedData", AppConstants.patientAppName,
						SharedPatientData.TAG, true,
						com.android.volley.Request.Priority.IMMEDIATE, SharedPatientData.this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Types are tested in the order shown; null, and any object of another type, is ignored
	 * without notice.
	 */
	public void addToList(Object object){
		if(object instanceof Medication){
			medications.add((Medication)object);
			Logger.log("TAG", "MEDIC, list size = " + medications.size());
		}else if(object instanceof Alarm){
			problems.add((Alarm)object);
			Logger.log("TAG", "PROB, list size = " + problems.size());
		}else if(object instanceof Allergy){
			allergies.add((Allergy)object);
			Logger.log("TAG", "ALLERGY, list size = " + allergies.size());
		}else if(object instanceof LabTest){
			labs.add((LabTest)object);
			Logger.log("TAG", "LAB, list size = " + labs.size());
		}else if(object instanceof Vital){
			phrVitals.add((Vital)object);
			Logger.log("TAG", "PHR VITAL, list size = " + phrVitals.size());
		}else if(object instanceof VitalEntry){
			vitalEntries.add((VitalEntry)object);
		}else if(object instanceof Document2){
			documents.add((Document2)object);
			Logger.log("TAG", "Document List, list size = " + documents.size());
		}else if(object instanceof SessionInfo){
			clinicalPdfs.add((SessionInfo)object);
			Logger.log("TAG", "Document List, list size = " + clinicalPdfs.size());
		}
	}
	
	/**
	 * On a network error nothing happens, and in particular onSyncComplete is not called.
	 */
	@Override
	public void onError(com.android.volley.VolleyError error) {
		
	}

	@Override
	public void onSuccess(String response, String requestTag) {
		// Each element is an object whose first key names a ShareCategory, and only that key is
		// read. An element whose key is not a constant is skipped.
		if(requestTag.equals("getShareDataForShareLogId")){
			Logger.log("TAG", "SHARED DATA, " + response);
			try {
				// requestTag must be non-null, since equals is called on it.
				sharedData = new JSONArray(response);
				for(int i = 0; i < sharedData.length(); i ++){
					JSONObject object = sharedData.getJSONObject(i);
					Iterator<String> keys = object.keys();
					// An element with no keys is skipped.
					if(keys.hasNext()){
						String key = keys.next();
						ShareCategory category;
						try {
							category = ShareCategory.valueOf(key);
						} catch (IllegalArgumentException e) {
							continue;
						}
						// getString returns a nested array as text as well as a string value, so
						// the value may be a JSON array or a string holding one; either way it is
						// parsed again here.
						JSONArray jsonArray = new JSONArray(object.getString(key));
						switch (category) {
						case MED:
							parseMedications(jsonArray);
							break;
						case ALL:
							parseAllergies(jsonArray);
							break;
						case VIT:
							parseVitals(jsonArray);
							break;
						case PMH:
							parseProblems(jsonArray);
							break;
						case LTRS:
							parseLabs(jsonArray);
							break;
						case CLPDF:
							parseClinicalDocs(jsonArray);
							break;
							
						default:
							break;
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onSyncComplete();
			
		}else if(requestTag.equals("importOrDiscardSharedData")){
			// The toast is posted to the UI thread, and the choice between the two messages uses
			// the importAction saved by the last sendImportOrDiscard.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(importAction == ImportAction.IMPORTED){
						Toast.makeText(context, "Data imported successfully", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(context, "Data discarded successfully", Toast.LENGTH_LONG).show();
					}
				}
			});
		}else if(requestTag.equals("shareData")){
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(context, "Data shared successfully", Toast.LENGTH_LONG).show();
					
				}
			});
		}
		
	}
	
	/**
	 * Only the vital ids and the chosen duration are sent; no vital values are included.
	 */
	public JSONObject putVitals(JSONObject jsonShareData) throws JSONException {
		if(phrVitals.size() > 0){
			objectNames.add(ShareCategory.VIT.toString());
			JSONObject jsonVital = new JSONObject();
			jsonVital.put("vitalDuration", vitalDuration.toString());
			JSONArray jsonVitalIds = new JSONArray();
			for(int i = 0; i < phrVitals.size(); i++){
				jsonVitalIds.put(phrVitals.get(i).vitalId);
			}
			jsonVital.put("vitalIds", jsonVitalIds);
			jsonShareData.put("vitalShareMetadata", jsonVital);
		}
		return jsonShareData;
	}	

	/**
	 * Sub-test ids come from the database results for each lab's patientLabtestId, not from
	 * labSubTests. A record is skipped when its patientId was already seen for any earlier lab,
	 * while the value written is its firstName.
	 */
	public JSONObject putLabs(JSONObject jsonShareData) throws JSONException {
		if(labs.size() > 0){
			objectNames.add(ShareCategory.LTRS.toString());
			JSONObject jsonLabTest = new JSONObject();
			JSONArray jsonLabTestIds = new JSONArray();
			LabTest lab;
			PatientRecord2 subTest;
			ArrayList<PatientRecord2> recordList;
			HashSet<Object> labSet = new HashSet<Object>();
			for(int i = 0; i < labs.size(); i++){
				lab = labs.get(i);
				recordList =  dbHelper.getLabtestResults(lab.patientLabtestId);
				for(int j = 0; j < recordList.size(); j++){
					subTest = recordList.get(j);
					if(labSet.add(subTest.patientId)){
						jsonLabTestIds.put(subTest.firstName);
					}
				}
				
			}
			jsonLabTest.put("subLabTestids", jsonLabTestIds);
			jsonShareData.put("labsShareMetadata", jsonLabTest);
		}
		return jsonShareData;
	}
	
	/**
	 * isReportedByPatient and isAdded are always true. diagnosedOn is sent only when note is
	 * non-empty, and lastTimestamp is converted from the alarm's sound field.
	 */
	public JSONObject putProblems(JSONObject jsonShareData) throws JSONException{
		
		if(problems.size() > 0){
			objectNames.add(ShareCategory.PMH.toString());
			JSONArray jsonProblemsArray = new JSONArray();
			for(int i = 0; i < problems.size(); i++){	
				JSONObject jsonProblem;
				Alarm alarm = problems.get(i);
				jsonProblem = new JSONObject();
				jsonProblem.put("isReportedByPatient", true);
				jsonProblem.put("description", alarm.title); 
				jsonProblem.put("patientId", patientId); 
				jsonProblem.put("statusId", alarm.priority); 
				jsonProblem.put("codeId", alarm.encounterId); 
				jsonProblem.put("patientDiagnosisId", nullIfZero(alarm.patientId));
				jsonProblem.put("lastTimestamp",  AppUtils.convertDateFormat(alarm.sound, "yyyy-MM-dd HH:mm:ss", AppConstants.dateTimeFormat));
				jsonProblem.put("isAdded", true);
				if(alarm.note != null && !alarm.note.equals("")){
					jsonProblem.put("diagnosedOn", alarm.note); 
				}
				jsonProblemsArray.put(jsonProblem);
				
			}
			
			jsonShareData.put("patientDiagnosis", jsonProblemsArray);
		}
		return jsonShareData;
	}
	
	/**
	 * Zero or null ids are dropped through nullIfZero, dosageId is added only when it is non-null,
	 * a null drugId or statusId also drops the key, and isActive is sent as the string "true".
	 */
	public JSONObject putMedications(JSONObject jsonSahreData) throws JSONException{
		if(medications.size() > 0){
			objectNames.add(ShareCategory.MED.toString());
			JSONArray jsonMedications = new JSONArray();
			for(int i = 0; i < medications.size(); i++){
				Medication medication = medications.get(i);
				JSONObject jsonData = new JSONObject();
				jsonData.put("drugId", medication.drugId);
				jsonData.put("brandName", medication.brandName);
				jsonData.put("notes", medication.notes);
				jsonData.put("frequencyId", nullIfZero(medication.frequencyId));
				jsonData.put("durationId", nullIfZero(medication.durationId));
				jsonData.put("doseId", nullIfZero(medication.doseId));
				jsonData.put("doseUnitId", nullIfZero(medication.doseUnitId));
				jsonData.put("patientMedicationId", nullIfZero(medication.patientMedicationId));
				jsonData.put("lastTimestamp", AppUtils.convertDateFormat(medication.lastTimestamp, "yyyy-MM-dd HH:mm:ss", AppConstants.dateTimeFormat));
				if(medication.dosageId != null){
					jsonData.put("dosageId", medication.dosageId);
				}
				jsonData.put("remarkId", nullIfZero(medication.remarkId));
				jsonData.put("isSubstitute", medication.isSubstitute);
				jsonData.put("frequency", medication.frequencyText);
				jsonData.put("duration",  medication.durationText );
				jsonData.put("remark", medication.remarkText);
				jsonData.put("dose", medication.doseText);
				jsonData.put("isActive", "true");
				jsonData.put("statusId", medication.statusId);
				jsonMedications.put(jsonData);
			}
			jsonSahreData.put("patientMedications", jsonMedications);
		}
		return jsonSahreData;
	}
	
	/**
	 * isActive is always sent as true, whatever the allergy's status, and a zero allergyId leaves
	 * out patientAllergyId.
	 */
	public JSONObject putAllergies(JSONObject jsonShareData) throws JSONException{
		if(allergies.size() > 0){
			objectNames.add(ShareCategory.ALL.toString());
			JSONArray jsonAllergies = new JSONArray();
			for(int i = 0; i < allergies.size(); i++){
				Allergy allergy = allergies.get(i);
				JSONObject jsonAllergy = new JSONObject();
				jsonAllergy.put("isUpdated", true); 
				jsonAllergy.put("drugId", allergy.drugId); 
				jsonAllergy.put("allergyName", allergy.allergyName); 
				jsonAllergy.put("allergyTypeId",allergy.drgId);
				jsonAllergy.put("reactionName", allergy.reactionName);
				jsonAllergy.put("genericName", allergy.genericName);
				jsonAllergy.put("isActive",  true);
				jsonAllergy.put("patientAllergyId", nullIfZero(allergy.allergyId));
				jsonAllergy.put("lastTimestamp", AppUtils.convertDateFormat(allergy.lastTimestamp, "yyyy-MM-dd HH:mm:ss", AppConstants.dateTimeFormat));
				jsonAllergies.put(jsonAllergy);
			}
			jsonShareData.put("patientAllergies", jsonAllergies);
		}
		return jsonShareData;
	}
	
	/**
	 * Only each document's fileId is sent.
	 */
	public JSONObject putDocuments(JSONObject jsonShareData) throws JSONException{
		if(documents.size() > 0){
			objectNames.add(ShareCategory.DOCUMENT.toString());
			JSONArray jsonDocuments = new JSONArray(), jsonDocumentIds = new JSONArray();
			for(int i = 0; i < documents.size(); i++){
				jsonDocumentIds.put(documents.get(i).fileId);
			}
			jsonShareData.put("documentIds", jsonDocumentIds);
		}
		return jsonShareData;
	}
	
	/**
	 * Call this after the other put methods; when none has added a section, no "objects" key is
	 * written.
	 */
	public JSONObject putObjects(JSONObject jsonShareData) throws JSONException{
		if(objectNames.size() > 0){
			JSONArray jsonObjects = new JSONArray();
			for(int i = 0; i <  objectNames.size(); i++){
				jsonObjects.put(objectNames.get(i));
			}
			jsonShareData.put("objects", jsonObjects);
		}
		return jsonShareData;
	}
}
