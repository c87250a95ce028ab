/*
 * Builds JSON requests for provider search, provider details and adding a doctor to a care team,
 * sends each through a started ServerCommunicator, and turns the JSON replies into Element2
 * objects passed back through ServerCallback. Each result handler compares msgToClient with the
 * localized success string. On a match it parses the reply and calls onItemLoaded or
 * onItemsLoaded; otherwise it builds a ServerConnection from the message and calls onStarted.
 * onStatusChanged follows the message handling, even when the message is null or a JSONException
 * was caught. searchItems stores the database in a static field that its AMBULANCE branch reads.
 */
package com.selsadex.xtremum;

import android.content.Context;

import com.selsadex.Logger;
import com.selsadex.controller.server.ServerCallback;
import com.selsadex.controller.server.ServerCommunicator;
import com.selsadex.controller.server.ServerConnection;
import com.selsadex.controller.server.ServerResult;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Reminder;
import com.selsadex.model.entity.Doctor;
import com.selsadex.model.entity.Element2;
import com.selsadex.model.entity.Flagged;
import com.selsadex.model.entity.Folder;
import com.selsadex.model.entity.Item;
import com.selsadex.model.entity.Labeled;
import com.selsadex.model.entity.Starred;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemLoader
{
	/**
	 * Shared database handle, assigned on each searchItems call and read inside that call's result
	 * handler; it is null until searchItems has run once.
	 */
	static MetropolisDatabase database;
	/**
	 * Path and query prefix for the search request; the second ServerCommunicator argument is
	 * empty for this endpoint.
	 */
	private static String searchUrl = "XtrWS/ClientAccess?&searchLocationOf=";
	
	
	/**
	 * Rounds a distance to at most one fractional digit by formatting and parsing it back. For
	 * example, 3.14159 formats as "3.1" and parses to 3.1. NaN, which optDouble returns for a
	 * missing distance, maps to 0, and a ParseException also leaves 0.
	 */
	private static double roundDistance(double number)
	{
		if (Double.isNaN(number)) {
			return 0;
		}
		// Building the BigDecimal from the string keeps the short decimal form, so 0.15 is rounded
		// as exactly 0.15. DecimalFormat's default HALF_EVEN then gives 0.2 rather than a value
		// based on the binary expansion.
		BigDecimal bd = new BigDecimal(String.valueOf(number));
	     DecimalFormat df = new DecimalFormat();
	     double d = 0;
	     df.setMaximumFractionDigits(1);
	     try {
	    	 // parse may return a Long for whole values, such as "3", or a Double; doubleValue
	    	 // handles both. Format and parse use the same default-locale symbols, so grouping
	    	 // such as "1,234.5" reads back as 1234.5.
	    	 d = df.parse(df.format(bd)).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		catch (ClassCastException e) {
		}
		return d;
	}

	// Load Detail List
	public static void loadDetails(final Context context, final Element2 element, final ServerCallback callback)
	{
		// Set in both branches below; which endpoint is used depends only on whether element is a
		// Doctor.
		String url = null;
		// setPram to detail
		JSONObject data = new JSONObject();
		try 
		{
			// Selsadex doctors are identified by doctorId and other doctors by personId. The server
			// is told which one through isFromSelsadex.
			if(element instanceof Doctor)
			{
				if(((Doctor) element).isFromSelsadex){
					data.put("doctorId", ((Doctor) element).timestamp.longValue());
				}else{
					data.put("personId",((Doctor) element).personId);
				}
				data.put("isFromSelsadex", ((Doctor) element).isFromSelsadex);
				url = "XtrWS/ClientAccess?&getDoctorInfo=";
			}
			else
			{
				// Non-doctor elements are identified by their timestamp, which searchItems fills
				// from the search result's id.
				data.put("id", element.timestamp.longValue());
				url = "XtrWS/ClientAccess?&getAccountInfoForPatientApp=";
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		// The handler closes over element and callback and fills the same element object that was
		// passed in.
		new ServerCommunicator(context, url, "", ServerCommunicator.RequestType.TYPE_ONE, data, new ServerCommunicator.ResultCallback() {
			@Override
			public void onResult(ServerResult result) {
				// A null message skips all parsing; only the status is reported at the end.
				if (result.message != null) {
					Logger.debug("TAG", "RESPONSE, response = " +result.message);
					ArrayList<Element2.Section> arrayList = new ArrayList<Element2.Section>();
					try {
						JSONObject object = new JSONObject(result.message);
						String msg = object.getString("msgToClient");
						Logger.info("TAG", "msgToClient2 = "+msg);
						if(msg.equals(context.getResources().getString(R.string.success)))
						{
							try {
								// reply is itself a JSON-encoded string inside the outer object,
								// so it is parsed a second time.
								JSONObject response = new JSONObject(object.getString("reply"));

								JSONArray jsonArray;
								if(element instanceof Doctor) {
									jsonArray = response.optJSONArray("locations");
								}
								else {
									jsonArray = response.optJSONArray("accountLocationList");
								}

								// A missing array becomes empty. element.sections is assigned only
								// inside the loop, so no locations leaves the element's previous
								// sections in place.
								if (jsonArray == null) {
									jsonArray = new JSONArray();
								}
								Logger.debug("Location List", "" + jsonArray.length());
								for (int i = 0; i < jsonArray.length(); i++)
								{
									Element2.Section section;
									JSONObject serverObject = jsonArray.getJSONObject(i);
									section = new Element2.Section();
									// optInt yields 0 when locationId is absent.
									section.position = serverObject.optInt("locationId");
									section.summary = serverObject.optString("locationName");
									if (element instanceof Doctor)
									{
										section.name = serverObject.optString("userId");
										JSONArray workingHoursArray = serverObject.optJSONArray("userLocationWorkingHours");
										ArrayList<Element2.Section.Line> workingHoursLines = new ArrayList<Element2.Section.Line>();

										// section.lines is assigned only inside the inner loop, so
										// a section with no working hours keeps its default lines.
										if (null != workingHoursArray)
										{
											for (int j = 0; j < workingHoursArray.length(); j++)
											{
												JSONObject jsonObject = workingHoursArray.getJSONObject(j);
												Element2.Section.Line workingHours = new Element2.Section.Line(jsonObject.optInt("weekday"),
														jsonObject.optString("userId"),
														jsonObject.optInt("locationId"),
														jsonObject.optString("workingHoursTypeId"),
														jsonObject.optBoolean("isHoliday"),
														jsonObject.optString("fromTime"),
														jsonObject.optString("toTime"));

												workingHoursLines.add(workingHours);
												section.lines = workingHoursLines;
											}
										}
									}
									// Doctor replies carry address parts as flat strings. Account
									// replies nest them as objects with cityName, stateName,
									// countryName and zipcode keys. Both map city, state, country
									// and zipcode to language, format, license and owner.
									if (element instanceof Doctor)
									{
										section.language = serverObject.optString("city");
										section.format = serverObject.optString("state");
										section.license = serverObject.optString("country");
										section.owner = serverObject.optString("zipcode");
										section.source = serverObject.optString("street", "");
										section.reference = serverObject.optString("area", "");
										arrayList.add(section);
										element.sections = arrayList;
									}
									else
									{
										// Any nested object or key that is absent leaves the
										// matching section field at its default.
										JSONObject stateObject = serverObject.optJSONObject("state");
										JSONObject countryObject = serverObject.optJSONObject("country");
										JSONObject cityObject = serverObject.optJSONObject("city");
										JSONObject zipcodeObject = serverObject.optJSONObject("zipcode");
										if (null != cityObject && cityObject.has("cityName")) {
											section.language = cityObject.getString("cityName");
										}
										if (null != stateObject && stateObject.has("stateName")) {
											section.format = stateObject.getString("stateName");
										}
										if (null != countryObject && countryObject.has("countryName")) {
											section.license = countryObject.getString("countryName");
										}
										if (null != zipcodeObject && zipcodeObject.has("zipcode")) {
											section.owner = zipcodeObject.getString("zipcode");
										}
										section.source = serverObject.optString("street", "");
										section.reference = serverObject.optString("area", "");
										arrayList.add(section);
									}
									// element.sections points to the same growing list, so after
									// the loop it holds every parsed section.
									element.sections = arrayList;
								}
								// Contacts sit under contacts for doctors and under
								// accountContactList for accounts; a missing array becomes empty.
								JSONArray jArray;
								if(element instanceof Doctor) {
									jArray = response.optJSONArray("contacts");
								}
								else {
									jArray = response.optJSONArray("accountContactList");
								}
								if (jArray == null) {
									jArray = new JSONArray();
								}
								ArrayList<Reminder> list = new ArrayList<Reminder>();
								for (int i = 0; i < jArray.length(); i++) {
									Reminder pro = null;
									JSONObject sObject = jArray.getJSONObject(i);
									Logger.debug("JSON OBJECT CONTAC", String.valueOf(sObject));
									pro = new Reminder();
									// Each contact maps isPrimary to selected, the contact text to
									// type, the equipment code to value and the use code to notes.
									pro.selected = sObject.optBoolean("isPrimary");
									pro.type = sObject.optString("contact");
									pro.value = sObject.optString("telecomEquipmentTypeMlovCode");
									pro.notes = sObject.optString("telecomUseCodeMlovCode");
									list.add(pro);
								}
								// Called even when no contacts were parsed, so the element then
								// gets an empty list.
								element.setItems(list);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							callback.onItemLoaded(element);
						}
						else {
							// Any non-success message goes to a new ServerConnection, and the
							// caller is signalled through onStarted.
							ServerCallback cb = callback;
							new ServerConnection(msg);
							cb.onStarted();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reported after every handled response, including null messages and caught parse
				// errors.
				callback.onStatusChanged(result.status);
			}
		}).start();
	}

	// Add provider to Care team list
	public static void addToCareTeam(final Context context, final Element2 element, String personId, final ServerCallback callback)
	{
		// element must be a Doctor; every branch below casts it unconditionally.
		JSONObject data = new JSONObject();
		try {
			data.put("personId", personId);
			// doctorId is sent only for Selsadex doctors. doctorPersonId is always sent.
			if(((Doctor) element).isFromSelsadex){
				data.put("doctorId", ((Doctor) element).timestamp.longValue());
			}
			data.put("doctorPersonId", ((Doctor) element).personId);
			data.put("isFromSelsadex", ((Doctor) element).isFromSelsadex);
			// Unlike the other requests, this one uses TYPE_FOUR and splits the address into a
			// base path and a separate addToCareTeam part.
			new ServerCommunicator(context, "XtrWS/PatientApp?token=", "&addToCareTeam=", ServerCommunicator.RequestType.TYPE_FOUR, data, new ServerCommunicator.ResultCallback() {
				@Override
				public void onResult(ServerResult result) {
					if (result.message != null) {
						Logger.debug("TAG", "RESPONSE OF CARE TEAM = " +result.message);
						try {
							JSONObject object = new JSONObject(result.message);
							String msg = object.getString("msgToClient");
							Logger.info("TAG", "msgToClient = "+msg);
							if(msg.equals(context.getResources().getString(R.string.success)))
							{
								callback.onItemLoaded(element);
							}
							else if(msg.equals(context.getResources().getString(R.string.successwithduplicateentry)))
							{
								callback.onFinished();
							}
							else {
								ServerCallback cb = callback;
								new ServerConnection(msg);
								cb.onStarted();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					callback.onStatusChanged(result.status);
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public static void searchItems(final Context context, String name, String longitude, String lattitude, String specializationId, 
			final String searchType, int pageNo, boolean isFromSelsadex, String city,String state, Boolean isVerified, final ServerCallback callback)
	{
		// Stores the instance in the static field before the request so the AMBULANCE branch can
		// look up service types when the reply arrives.
		database = MetropolisDatabase.getInstance(context);
		database.getDatabase();
		JSONObject data = new JSONObject();
		try
		{
			data.put("client", "apa");
			data.put("version", "1.0");

			data.put("name", name);

			if(AppConstants.blankText != null && AppConstants.blankText.trim().length() > 0)
			{
				data.put("versionId", AppConstants.blankText);
			}
			// longitude and lattitude must be non-null here. If either equals "0.0", both are
			// dropped; for example, longitude "0.0" and latitude "12.9" send no coordinates at
			// all.
			if (longitude.equalsIgnoreCase("0.0") || lattitude.equalsIgnoreCase("0.0"))
			{
				longitude = null;
				lattitude = null;
			}
			if(lattitude != null){
				data.put("latitude", lattitude);
			}
			if(longitude != null){
				data.put("longitude", longitude);
			}
			// city takes precedence, and state is sent only when city is null.
			if (city != null)
			{
				data.put("city", city);
			}
			else if(state != null){
				data.put("state", state);
			}
			if(isVerified != null){
				data.put("isVerified", isVerified);
			}
			if(specializationId != null){
				data.put("specializationId", specializationId);
			}
			// The flag is sent only when true; false is expressed by leaving the key out.
			if(isFromSelsadex){
				data.put("isFromSelsadex", isFromSelsadex);
			}
			// distance is fixed at 1, and paging uses AppConstants.twentyValue as the page size
			// together with the caller's pageNo.
			data.put("distance", 1);
			data.put("searchType", searchType);
			data.put("pageSize", AppConstants.twentyValue);
			data.put("pageNo", pageNo);

			new ServerCommunicator(
					context,
					searchUrl,
					"",
					ServerCommunicator.RequestType.TYPE_ONE,
					data,
					new ServerCommunicator.ResultCallback() {
						@Override
						public void onResult(ServerResult result) {
							if (result.message != null) {
								ArrayList<Element2> list = new ArrayList<Element2>();
								Logger.debug("TAG", "RESPONSE, response = " +result.message);
								try {
									JSONObject object = new JSONObject(result.message);
									String msg = object.getString("msgToClient");
									Logger.info("TAG", "msgToClient = "+msg);
									if(msg.equals(context.getResources().getString(R.string.success)))
									{
										try {
											// Here reply is a JSON-encoded array string holding
											// one object per result.
											JSONArray jsonArray = new JSONArray(object.getString("reply"));
											for (int i = 0; i < jsonArray.length(); i++) {
												Element2 element = null;
												JSONObject sObject = jsonArray.getJSONObject(i);
												// searchType must be the exact name of a SearchCategory
												// constant. valueOf throws IllegalArgumentException
												// otherwise, which the JSONException handlers below
												// do not catch.
												MasterSearchFragment.SearchCategory st = MasterSearchFragment.SearchCategory.valueOf(searchType);
												ArrayList<Element2.Section> listOfSections = new ArrayList<Element2.Section>();

												switch (st)
												{
													// HOSPITAL, PHARMACY, LABORATORY and AMBULANCE store
													// latitude in url and longitude in thumbnail. Each
													// keeps isFromSelsadex in its own boolean: selected,
													// archived, active or enabled.
													case HOSPITAL:
														element = new Flagged();
														element.description = sObject.optString("area");
														element.url = sObject.optString("latitude");
														element.thumbnail = sObject.optString("longitude");
														Flagged flagged = (Flagged) element;
														flagged.selected = sObject.optBoolean("isFromSelsadex");
														break;
													case PHARMACY:
														element = new Starred();
														element.description = sObject.optString("area");
														element.url = sObject.optString("latitude");
														element.thumbnail = sObject.optString("longitude");
														Starred starred = (Starred) element;
														starred.archived = sObject.optBoolean("isFromSelsadex");
														break;
													// Doctors keep no coordinates. The personId and
													// isFromSelsadex stored here are what loadDetails
													// and addToCareTeam later send.
													case DOCTOR:
														element = new Doctor();
														((Doctor) element).userId = sObject.optString("userId");
														((Doctor) element).specializationId = sObject.optString("specializationId");
														((Doctor) element).specialization = sObject.optString("specialization");
														((Doctor) element).isFromSelsadex = sObject.optBoolean("isFromSelsadex");
														((Doctor) element).personId = sObject.optString("personId");
														((Doctor) element).degree = sObject.optString("degree");
														element.description = sObject.optString("area");
														if(sObject.has("cellPhone")){
															((Doctor) element).cellphone = sObject.optString("cellPhone");
														}
														break;
													case LABORATORY:
														element = new Labeled();
														element.description = sObject.optString("area");
														element.url = sObject.optString("latitude");
														element.thumbnail = sObject.optString("longitude");
														Labeled labeled = (Labeled) element;
														labeled.active = sObject.optBoolean("isFromSelsadex");
														if(sObject.has("email")){
															labeled.text = sObject.optString("email");
														}
														break;
													// Blood banks receive only the common fields set
													// after the switch.
													case BLOODBANK:
														element = new Folder();
														break;
													case AMBULANCE:
														element = new Item();
														element.description = sObject.optString("area");
														element.url = sObject.optString("latitude");
														element.thumbnail = sObject.optString("longitude");
														Item amb = (Item) element;
														amb.enabled = sObject.optBoolean("isFromSelsadex");
														if(sObject.has("cellPhone")){
															amb.label = sObject.optString("cellPhone");
														}
														if(sObject.has("serviceTypeId")){
															// The raw serviceTypeId is kept, and its decimal
															// string form is resolved to a display value through
															// the shared database.
															amb.timestamp2 = sObject.optLong("serviceTypeId");
															amb.value = database.getMlovValueById(""+sObject.optLong("serviceTypeId"));
														}
														break;
													default:
														break;
												}
												// Fields below apply to every category; visible and
												// count change only when their keys are present.
												element.title = sObject.optString("name");
												element.locked = sObject.optBoolean("hasPhoto");
												if(sObject.has("isVerified")){
													element.visible = sObject.optBoolean("isVerified");
												}
												Logger.debug("Working", "Working");
												// The result's id becomes the timestamp that
												// loadDetails and addToCareTeam send as doctorId or
												// id.
												element.setTimestamp(sObject.optLong("id"));
												Logger.debug("TAG", "RESPONSE, id = " +element.timestamp.longValue());
												Logger.debug("TAG", "RESPONSE, name = " + element.title);
												// A missing distance gives NaN, which roundDistance
												// turns into 0.
												element.score = (roundDistance(sObject.optDouble("distance")));
												if(sObject.has("locationCount")){
													element.count = sObject.optInt("locationCount");
												}
												// email is stored through setName for every
												// category; laboratories also keep it in text.
												if(sObject.has("email")){
													element.setName(sObject.optString("email"));
												}
												list.add(element);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										callback.onItemsLoaded(list);
									}
									else {
										ServerCallback cb = callback;
										new ServerConnection(msg);
										cb.onStarted();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Reported after every handled response, whether or not any items were
							// delivered.
							callback.onStatusChanged(result.status);
						}
					}
					).start();
		} catch (JSONException e1) {
			// A payload error here means no request is started and the callback is never invoked.
			e1.printStackTrace();
		}
	}
}
