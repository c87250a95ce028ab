/*
 * Part of the stand-in for the apps' web service (stubs/server): places - the city, state and
 * zip-code search, the address of a zip code, a doctor's locations, and the search for doctors,
 * hospitals, laboratories, pharmacies, blood banks and ambulances with their details.
 */
package com.selsadex.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Master lists (seeded): "cities" (key cityId; cityName, stateId), "states" (key stateId;
 * stateName, countryName), "zipcodes" (key zipcodeId; zipcode, cityId). The platform's doctors
 * are the sync table Doctor, placed by UserLocation at Location rows (with
 * UserLocationWorkingHours); every other search hit is a "providers" row (key providerId;
 * searchType, name, isVerified, email, cellPhone, specializationId and degree for doctors, and
 * either accountId - an Account whose Location rows are its places (primary ones first) and whose
 * AccountContact rows its phones - or its own street, area, city, state, country, zipcode, latitude, longitude). A
 * provider doctor is no platform doctor; his personId is his providerId.
 */
final class PlacesArea implements Area {
	private static final String[] TYPES = { "HOSPITAL", "PHARMACY", "DOCTOR", "LABORATORY", "BLOODBANK", "AMBULANCE" };

	@Override
	public void register(Routes r) {
		r.open("searchCity", c -> search(c, "cities", "cityName"));
		r.open("searchState", c -> search(c, "states", "stateName"));
		r.open("searchZipcode", c -> search(c, "zipcodes", "zipcode"));
		r.auth("getMasterAddressByZipcode", PlacesArea::getMasterAddressByZipcode);
		r.auth("getUserRelatedLocations", PlacesArea::getUserRelatedLocations);
		r.open("searchLocationOf", PlacesArea::searchLocationOf);
		r.open("getDoctorInfo", PlacesArea::getDoctorInfo);
		r.open("getAccountInfoForPatientApp", PlacesArea::getAccountInfo);
	}

	/** {"searchQuery","pageNo","maxNoOfSearchResult"}: the list's rows whose name contains the query. */
	private static Reply search(Call call, String table, String nameKey) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject row : Rows.search(call, table, nameKey)) {
			out.put(Store.wire(row));
		}
		return Reply.ok(out);
	}

	/** {"zipcodeId"}: {"cityId","cityName","stateId","stateName"} of a zip code; 1204 for an unknown one. */
	static Reply getMasterAddressByZipcode(Call call) throws Exception {
		Store store = call.store;
		JSONObject zip = store.get("zipcodes", call.needNum("zipcodeId"));
		if (zip == null) {
			throw new Fault(Codes.NO_DATA, "no zip code " + call.str("zipcodeId"));
		}
		JSONObject out = new JSONObject();
		JSONObject city = store.get("cities", zip.optLong("cityId"));
		JSONObject state = city == null ? null : store.get("states", city.optLong("stateId"));
		if (city != null) {
			out.put("cityId", city.optLong("cityId")).put("cityName", city.optString("cityName"));
		}
		if (state != null) {
			out.put("stateId", state.optLong("stateId")).put("stateName", state.optString("stateName"));
		}
		return Reply.ok(out);
	}

	/** The live Location rows where a doctor's user works (UserLocation). */
	private static List<JSONObject> userLocations(Store store, long userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject ul : store.find("UserLocation", "user_id", userId)) {
			JSONObject loc = store.get("Location", ul.optLong("location_id"));
			if (loc != null) {
				out.add(loc);
			}
		}
		return out;
	}

	/** {"userId"}: [{"locationId","locationName","locationTypeCode"}] where a doctor works. */
	static Reply getUserRelatedLocations(Call call) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject loc : userLocations(call.store, call.needNum("userId"))) {
			out.put(new JSONObject().put("locationId", loc.optLong("location_id"))
					.put("locationName", loc.optString("location_name"))
					.put("locationTypeCode", Master.mlovCode(call.store, loc.optString("locationType"))));
		}
		return Reply.ok(out);
	}

	/**
	 * The places of a platform doctor (his locations), an account provider (the account's
	 * locations) or another provider (the row itself). Each has street, area, city, state,
	 * country, zipcode, latitude and longitude.
	 */
	private static List<JSONObject> places(Store store, JSONObject doctor, JSONObject provider) {
		if (doctor != null) {
			return userLocations(store, doctor.optLong("user_id"));
		}
		if (provider.optLong("accountId") == 0) {
			return Collections.singletonList(provider);
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		int primaries = 0;
		for (JSONObject loc : store.find("Location", "account_id", provider.optLong("accountId"))) {
			boolean primary = Master.mlovCode(store, loc.optString("isPrimary")).equals("PRIM");
			out.add(primary ? primaries++ : out.size(), loc);
		}
		return out;
	}

	/** Kilometres between two points (haversine). */
	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * {"name","searchType","latitude"?,"longitude"?,"city"?|"state"?,"isVerified"?,
	 * "specializationId"?,"isFromSelsadex"?,"pageSize","pageNo"}: providers of the type whose name
	 * contains the text, with a place in that city or state, verified ones only when isVerified,
	 * platform ones only when isFromSelsadex; each shows its place nearest to the given point with
	 * the distance in km, nearest first (by name without a point).
	 */
	static Reply searchLocationOf(Call call) throws Exception {
		Store store = call.store;
		String type = call.need("searchType");
		if (!Arrays.asList(TYPES).contains(type)) {
			throw new Fault(Codes.INVALID_DATA, "no search type " + type);
		}
		String name = call.str("name").toLowerCase();
		double lat = call.json.optDouble("latitude"), lon = call.json.optDouble("longitude");
		boolean near = !Double.isNaN(lat) && !Double.isNaN(lon);
		String city = call.str("city"), state = city.length() > 0 ? "" : call.str("state");
		long specialization = call.num("specializationId", 0);
		List<JSONObject> hits = new ArrayList<JSONObject>();
		List<JSONObject[]> candidates = new ArrayList<JSONObject[]>();
		if (type.equals("DOCTOR")) {
			for (JSONObject d : store.rows("Doctor")) {
				candidates.add(new JSONObject[] { d, null });
			}
		}
		for (JSONObject p : store.find("providers", "searchType", type)) {
			candidates.add(new JSONObject[] { null, p });
		}
		for (JSONObject[] c : candidates) {
			JSONObject hit = c[0] != null ? doctor(store, c[0]) : provider(store, c[1]);
			if (!hit.optString("name").toLowerCase().contains(name)
					|| (call.flag("isVerified") && !hit.optBoolean("isVerified"))
					|| (call.flag("isFromSelsadex") && !hit.optBoolean("isFromSelsadex"))
					|| (specialization != 0 && hit.optLong("specializationId") != specialization)) {
				continue;
			}
			JSONObject best = null;
			double distance = 0;
			for (JSONObject place : places(store, c[0], c[1])) {
				if (!place.optString("city").equalsIgnoreCase(city.length() > 0 ? city : place.optString("city"))
						|| !place.optString("state").equalsIgnoreCase(state.length() > 0 ? state : place.optString("state"))) {
					continue;
				}
				double d = near ? km(lat, lon, place.optDouble("latitude"), place.optDouble("longitude")) : 0;
				if (best == null || d < distance) {
					best = place;
					distance = d;
				}
			}
			if (best == null) {
				continue;
			}
			hit.put("area", best.optString("area")).put("latitude", best.optDouble("latitude"))
					.put("longitude", best.optDouble("longitude")).put("distance", distance);
			hits.add(hit);
		}
		Collections.sort(hits, Comparator.comparingDouble((JSONObject h) -> h.optDouble("distance"))
				.thenComparing(h -> h.optString("name")));
		long size = Math.max(1, call.num("pageSize", 20));
		long from = (Math.max(1, call.num("pageNo", 1)) - 1) * size;
		JSONArray out = new JSONArray();
		for (long i = from; i < hits.size() && i < from + size; i++) {
			out.put(hits.get((int) i));
		}
		return Reply.ok(out);
	}

	/** A platform doctor as a search hit (id = doctorId, personId = his user id). */
	private static JSONObject doctor(Store store, JSONObject d) throws JSONException {
		JSONObject spec = store.get("DoctorSpecialization", d.optLong("specialization_id"));
		return new JSONObject().put("id", d.optLong("doctor_id")).put("doctorId", d.optLong("doctor_id"))
				.put("userId", d.optString("user_id")).put("personId", d.optString("user_id"))
				.put("name", (d.optString("fname") + " " + d.optString("lname")).trim())
				.put("specializationId", d.optLong("specialization_id"))
				.put("specialization", spec == null ? "" : spec.optString("specialization"))
				.put("degree", d.optString("degree")).put("cellPhone", d.optString("cellphone"))
				.put("email", d.optString("email")).put("isVerified", true).put("isFromSelsadex", true)
				.put("hasPhoto", false).put("locationCount", userLocations(store, d.optLong("user_id")).size());
	}

	/** A provider as a search hit (id = providerId). */
	private static JSONObject provider(Store store, JSONObject p) throws JSONException {
		JSONObject hit = new JSONObject().put("id", p.optLong("providerId")).put("name", p.optString("name"))
				.put("isVerified", p.optBoolean("isVerified")).put("isFromSelsadex", p.optLong("accountId") != 0)
				.put("hasPhoto", false).put("locationCount", places(store, null, p).size());
		for (String k : new String[] { "email", "cellPhone" }) {
			if (p.optString(k).length() > 0) {
				hit.put(k, p.optString(k));
			}
		}
		if (p.optString("searchType").equals("DOCTOR")) {
			JSONObject spec = store.get("DoctorSpecialization", p.optLong("specializationId"));
			hit.put("doctorId", p.optLong("providerId")).put("personId", p.optString("providerId")).put("userId", "")
					.put("specializationId", p.optLong("specializationId")).put("degree", p.optString("degree"))
					.put("specialization", spec == null ? "" : spec.optString("specialization"));
		}
		return hit;
	}

	/** Adds a contact in the apps' shape unless its text is blank. */
	private static void contact(JSONArray out, String text, String equipment, String use, boolean primary)
			throws JSONException {
		if (text != null && text.trim().length() > 0) {
			out.put(new JSONObject().put("isPrimary", primary).put("contact", text.trim())
					.put("telecomEquipmentTypeMlovCode", equipment).put("telecomUseCodeMlovCode", use));
		}
	}

	/** The phones and e-mail of a provider (its account's contacts when it is an account). */
	private static JSONArray contacts(Store store, JSONObject p) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : store.find("AccountContact", "account_id", p.optLong("accountId", -1))) {
			contact(out, c.optString("contact"), "PH", "WP", c.optInt("is_primary") == 1);
		}
		contact(out, p.optString("cellPhone"), "CP", "PRN", out.length() == 0);
		contact(out, p.optString("email"), "X_400", "NET", false);
		return out;
	}

	/**
	 * {"doctorId"} (platform doctor) or {"personId"} (either kind): {"locations":[{"locationId",
	 * "locationName","userId","userLocationWorkingHours":[...],"street","area","city","state",
	 * "country","zipcode"}],"contacts":[...]}; 1204 for an unknown doctor.
	 */
	static Reply getDoctorInfo(Call call) throws Exception {
		Store store = call.store;
		JSONObject doctor = call.num("doctorId", 0) != 0 ? store.get("Doctor", call.num("doctorId", 0))
				: store.first("Doctor", "user_id", call.num("personId", 0));
		JSONObject provider = doctor != null ? null : store.get("providers", call.num("personId", 0));
		if (doctor == null && (provider == null || !provider.optString("searchType").equals("DOCTOR"))) {
			throw new Fault(Codes.NO_DATA, "no doctor " + call.json);
		}
		String userId = doctor == null ? "" : doctor.optString("user_id");
		JSONArray locations = new JSONArray();
		for (JSONObject place : places(store, doctor, provider)) {
			JSONObject loc = address(place, doctor == null ? provider : null).put("userId", userId);
			JSONArray hours = new JSONArray();
			for (JSONObject h : store.find("UserLocationWorkingHours", "user_id", userId)) {
				if (h.optLong("location_id") == place.optLong("location_id")) {
					hours.put(new JSONObject().put("weekday", h.optInt("weekday")).put("userId", userId)
							.put("locationId", h.optLong("location_id")).put("workingHoursTypeId", "")
							.put("isHoliday", false).put("fromTime", h.optString("from_time"))
							.put("toTime", h.optString("to_time")));
				}
			}
			locations.put(loc.put("userLocationWorkingHours", hours));
		}
		JSONArray contacts = new JSONArray();
		if (doctor != null) {
			contact(contacts, doctor.optString("cellphone"), "CP", "PRN", true);
			contact(contacts, doctor.optString("workphone"), "PH", "WP", false);
			contact(contacts, doctor.optString("email"), "X_400", "NET", false);
		} else {
			contacts = contacts(store, provider);
		}
		return Reply.ok(new JSONObject().put("locations", locations).put("contacts", contacts));
	}

	/**
	 * A place as {"locationId","locationName","street","area","city","state","country","zipcode"}
	 * (a provider's own place takes its id and name).
	 */
	private static JSONObject address(JSONObject place, JSONObject own) throws JSONException {
		JSONObject a = new JSONObject();
		a.put("locationId", own != null ? own.optLong("providerId") : place.optLong("location_id"));
		a.put("locationName", own != null ? own.optString("name") : place.optString("location_name"));
		for (String k : new String[] { "street", "area", "city", "state", "country", "zipcode" }) {
			a.put(k, place.optString(k));
		}
		return a;
	}

	/**
	 * {"id"}: a provider's {"accountLocationList":[{"locationId","locationName","street","area",
	 * "city":{"cityName"},"state":{"stateName"},"country":{"countryName"},"zipcode":{"zipcode"}}],
	 * "accountContactList":[...]}; 1204 for an unknown one.
	 */
	static Reply getAccountInfo(Call call) throws Exception {
		Store store = call.store;
		JSONObject p = store.get("providers", call.needNum("id"));
		if (p == null) {
			throw new Fault(Codes.NO_DATA, "no provider " + call.str("id"));
		}
		JSONArray list = new JSONArray();
		for (JSONObject place : places(store, null, p)) {
			JSONObject a = address(place, p.optLong("accountId") == 0 ? p : null);
			a.put("city", new JSONObject().put("cityName", a.remove("city")));
			a.put("state", new JSONObject().put("stateName", a.remove("state")));
			a.put("country", new JSONObject().put("countryName", a.remove("country")));
			a.put("zipcode", new JSONObject().put("zipcode", a.remove("zipcode")));
			list.put(a);
		}
		return Reply.ok(new JSONObject().put("accountLocationList", list).put("accountContactList", contacts(store, p)));
	}
}
