/*
 * Part of the stand-in for the apps' web service (stubs/server): news and updates (recognitions)
 * with their pictures, and the members' feedback.
 */
package com.selsadex.stubserver;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News items are the rows of the sync table Recognition (recognition_type = Mlov id of
 * RecognitionType NEWS or AWARD; eventDate in "dd MMMM, yyyy HH:mm:ss a"; image and thumbUrl
 * under {base}XtrWS/files/). Feedback is kept in "feedback" (key feedbackId; personId, locationId,
 * comment, answers = the accountLocationFeedbackResponces as sent), one row per person and
 * location, replaced by a later answer.
 */
final class NewsArea implements Area {

	@Override
	public void register(Routes r) {
		r.open("getNewsAndUpdateWithTimestamp", NewsArea::getNews);
		r.open("getRecognitionById", NewsArea::getRecognitionById);
		r.auth("addOrUpdateFeedback", NewsArea::addOrUpdateFeedback);
	}

	/** A Recognition row as the apps read a news item. */
	private static JSONObject item(Call call, JSONObject row) throws JSONException {
		return new JSONObject().put("recognitionId", row.optLong("recognition_id"))
				.put("recogntionTypeId", row.optLong("recognition_type"))
				.put("accountId", row.optString("account_id"))
				.put("recognitionName", row.optString("recognition_name"))
				.put("recognitionDescription", row.optString("description"))
				.put("lastTimestamp", Dates.format(Store.ts(row))).put("isDeleted", Store.deleted(row))
				.put("recognitionDate", row.optString("eventDate")).put("image", call.expand(row.optString("image")))
				.put("thumbnailImage", call.expand(row.optString("thumbUrl")));
	}

	/**
	 * {"accountCode"?,"lastTimestamp"?}: the news changed after lastTimestamp (deleted ones too;
	 * without it the live ones), of that account and of none.
	 */
	static Reply getNews(Call call) throws Exception {
		long since = Dates.parse(call.str("lastTimestamp"));
		JSONObject account = Master.account(call.store, call.str("accountCode"));
		JSONArray out = new JSONArray();
		for (JSONObject row : since < 0 ? call.store.rows("Recognition") : call.store.all("Recognition")) {
			String owner = row.isNull("account_id") ? "" : row.optString("account_id");
			if (Store.ts(row) > since
					&& (account == null || owner.length() == 0 || owner.equals(account.optString("account_id")))) {
				out.put(item(call, row));
			}
		}
		return Reply.ok(out);
	}

	/** [id,...] (a JSON array): those news items, deleted ones marked; unknown ids are left out. */
	static Reply getRecognitionById(Call call) throws Exception {
		if (call.array == null) {
			throw new Fault(Codes.INVALID_DATA, "no id list");
		}
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < call.array.length(); i++) {
			ids.add(call.array.get(i).toString().trim());
		}
		JSONArray out = new JSONArray();
		for (JSONObject row : call.store.all("Recognition")) {
			if (ids.contains(row.optString("recognition_id"))) {
				out.put(item(call, row));
			}
		}
		return Reply.ok(out);
	}

	/**
	 * {"personId"?,"locationId"?,"comment"?,"accountLocationFeedbackResponces":[{"questionId",
	 * "answerModeId"?,"scoreId"?,"scoreText"?}]}: stores the answers of a member of the caller's
	 * family (the caller's own person by default) about a location. Each question must exist and
	 * each scoreId be an Mlov of the question's answer list; at least one answer (1400).
	 * {"feedbackId"}.
	 */
	static Reply addOrUpdateFeedback(Call call) throws Exception {
		Store store = call.store;
		JSONObject person = Family.person(store, call.userId(), call.num("personId", call.userId()));
		String locationId = call.str("locationId");
		if (locationId.length() > 0 && store.get("Location", locationId) == null) {
			throw new Fault(Codes.INVALID_DATA, "no location " + locationId);
		}
		JSONArray answers = call.json.optJSONArray("accountLocationFeedbackResponces");
		if (answers == null || answers.length() == 0) {
			throw new Fault(Codes.INVALID_DATA, "no answers");
		}
		for (int i = 0; i < answers.length(); i++) {
			JSONObject a = answers.getJSONObject(i);
			JSONObject q = store.get("Questions", a.optString("questionId"));
			JSONObject score = store.get("Mlov", a.optString("scoreId", ""));
			if (q == null || (a.has("scoreId") && (score == null || (q.optLong("answer_from_id") != 0
					&& score.optLong("mlov_type_id") != q.optLong("answer_from_id"))))) {
				throw new Fault(Codes.INVALID_DATA, "bad answer " + a);
			}
		}
		long personId = person.optLong("personId");
		JSONObject row = null;
		for (JSONObject f : store.find("feedback", "personId", personId)) {
			row = f.optString("locationId").equals(locationId) ? f : row;
		}
		if (row == null) {
			row = store.insert("feedback", "feedbackId", new JSONObject().put("personId", personId).put("locationId", locationId));
		}
		row.put("comment", call.str("comment")).put("answers", answers);
		store.put(row);
		return Reply.ok(new JSONObject().put("feedbackId", row.optLong("feedbackId")));
	}
}
