/*
 * Talks to the XtrWS server over HTTPS and turns its replies into model objects. Request methods
 * build a JSONObject of parameters, URL-encode it onto a base address read from the ipaddress
 * string resource, and pass it to one of the shared transports: getJsonRequest or postJsonRequest,
 * the session-aware sendGetRequest or sendPostRequest, postMultipart for file uploads, or
 * downloadBytes for binary content. Every transport opens its connection through
 * openSecureConnection, which installs the TLS context from createTlsContext. Caught network and
 * JSON errors are printed and give an empty string, an empty list or null to the caller. The parse
 * methods split newline-separated, pipe-delimited text into records, and the instance methods use
 * the LoginManager captured when getInstance first builds the singleton.
 */
package com.selsadex.model;

import com.selsadex.R;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one shared instance for the session-aware instance methods; the static upload, download
 * and parse helpers work without any instance.
 */
public final class ApiClient {
	/**
	 * Tag for the Log calls made by the instance parse methods and downloadFile.
	 */
	private String logTag = "CallServer";
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static ApiClient instance;
	private static Context appContext;
	private String dataPath = "data/data/com.selsadex.ruby/";

	/**
	 * Supplies the current session token when sendGetRequest or sendPostRequest sees a timed-out
	 * session; only the Context constructor sets it.
	 */
	private LoginManager loginManager;
	private AppPreferences prefs;

	/**
	 * Leaves loginManager and prefs null, so an object built this way cannot run the session retry
	 * in sendGetRequest or sendPostRequest.
	 */
	private ApiClient() {
	}

	/**
	 * Both helpers are fetched once here, so they stay bound to whichever context reached
	 * getInstance first.
	 */
	private ApiClient(Context context) {
		loginManager = LoginManager.getInstance(context);
		prefs = AppPreferences.getInstance(context);
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build an instance.
	 */
	public static synchronized ApiClient getInstance(Context context) {
		// Overwritten on every call, even when the instance already exists, so it always holds the
		// most recent caller's context.
		appContext = context;
		// Only the first call builds the instance; the contexts passed by later calls do not
		// change loginManager or prefs.
		if (instance == null) {
			instance = new ApiClient(context);
		}
		return instance;
	}

	// upload attachments
	public static String uploadAttachment(Context context,
			Attachment attachment, String locationId, String objectTypeId,
			String attachmentCategoryId, String sessionToken,
			boolean publishOrder) {
		// The server base address comes from the ipaddress string resource, so every URL built
		// here begins with that value.
		Resources resources = context.getResources();
		String server = resources
				.getString(R.string.ipaddress);
		// Every multipart upload in this class except the user photo posts to this same Upload
		// endpoint; the server tells them apart by the methodName in the JSON.
		String url = server + "XtrWS/Upload";

		// JSON object for data
		JSONObject data = new JSONObject();
		// A JSONException from any put leaves the later keys unset, but the upload still goes
		// ahead with whatever was added before it.
		try {
			data.put("sessionToken", sessionToken);
			data.put("encounterId", attachment.sizeBytes);
			data.put("objectId", attachment.sizeBytes);
			data.put("fileName", attachment.contentType);
			data.put("fileExtension", attachment.localPath);
			data.put("objectTypeId", objectTypeId);
			data.put("attachmentCategoryId", attachmentCategoryId);
			data.put("fileName", attachment.contentType);
			data.put("methodName", "uploadOrDeleteAttachmentToObject");
			// attachment.content must not be null; its length is sent as fileLength, and the same
			// array is sent as the file body below.
			data.put("fileLength", attachment.content.length);

			// Only when publishOrder is true does the request carry publishOrders and the
			// locationId; otherwise locationId is ignored.
			if (publishOrder) {
				data.put("publishOrders", true);
				data.put("locationId", locationId);
			}
		} catch (JSONException e) {
		}

		// The multipart file part is named "doc." followed by attachment.localPath, and the JSON
		// metadata travels in the "param" header set by postMultipart.
		return postMultipart(url, data, "doc." + attachment.localPath,
				attachment.content);
	}

	/**
	 * Asks the ClientAccess endpoint for news and updates newer than lastTimestamp and returns the
	 * raw reply text.
	 */
	public static String fetchNewsAndUpdates(Context context,
			String lastTimestamp) {
		Resources resources = context.getResources();
		String server = resources
				.getString(R.string.ipaddress);
		// The address ends in "=", so the URL-encoded JSON that getJsonRequest appends becomes the
		// value of getNewsAndUpdateWithTimestamp.
		String url = server + "XtrWS/ClientAccess?&getNewsAndUpdateWithTimestamp=";

		// Stays null only if building the JSON throws; once getJsonRequest runs, the result is at
		// least the empty string.
		String response = null;
		// JSON object for data
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("accountCode", AppConstants.emptyTextA);
			data.put("lastTimestamp", lastTimestamp);

			// getJsonRequest catches its own I/O errors, so a network failure shows up here as ""
			// rather than as an exception.
			response = getJsonRequest(data, url);
		} catch (ParseException e) {
		} catch (JSONException e) {
		}
		Log.d("TAG", "RESPONSE, registerRegId = " + response);
		return response;
	}

	// uploadLabTestReport
	public static String uploadLabtestReport(Context context, String fileName,
			String labReportName, long patientId, long patientLabtestId,
			String codeId, String codeDescription, String comment,
			String fileExtension, String sessionToken, byte aData[]) {

		// Uploads a lab report file with its patient and lab-test ids; the metadata goes as JSON
		// and the bytes as the multipart body.
		Resources resources = context.getResources();
		String server = resources
				.getString(R.string.ipaddress);
		String url = server + "XtrWS/Upload";

		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("sessionToken", sessionToken);
			data.put("methodName", "uploadLabtestReport");

			data.put("patientId", patientId);
			data.put("patientLabtestId", patientLabtestId);

			data.put("codeId", codeId);
			data.put("codeDescription", codeDescription);
			data.put("comment", comment);
			data.put("labReportName", labReportName);
			data.put("fileName", fileName);
			data.put("fileExtension", fileExtension);
			// aData must not be null: its length is read here, and a null array would throw before
			// any request is made.
			data.put("fileLength", aData.length);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The multipart part name is "labreport." plus fileExtension, e.g. "labreport.pdf" for an
		// extension of "pdf".
		return postMultipart(url, data, "labreport." + fileExtension, aData);
	}

	// uploadPatientFile
	public static String uploadPatientFile(Context context, String fileName,
			String fileTitle, String fileTags, long contactId, long folderId,
			String fileExtension, String sessionToken, byte aData[]) {

		// Uploads a file into a patient's folder; contactId is sent as patientId and folderId as
		// parentId.
		Resources resources = context.getResources();
		String server = resources
				.getString(R.string.ipaddress);
		String url = server + "XtrWS/Upload";
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("sessionToken", sessionToken);
			data.put("methodName", "uploadFileToPatient");
			data.put("patientId", contactId);
			data.put("parentId", folderId);
			data.put("fileTitle", fileTitle);
			data.put("fileName", fileName);
			data.put("fileExtension", fileExtension);
			data.put("fileLength", aData.length);
			// The fileTags argument is sent under the "comment" key.
			data.put("comment", fileTags);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Part name is "document." plus the extension; the reply text from postMultipart is
		// returned unchanged, or "" on failure.
		return postMultipart(url, data, "document." + fileExtension, aData);
	}

	/**
	 * Fetches recognition records by id through the ClientAccess endpoint and returns the raw
	 * reply text.
	 */
	public static String fetchRecognitionsById(Context context,
			ArrayList<String> recognitionIds) {
		String response = null;
		String url = context.getResources().getString(
				R.string.ipaddress)
				+ "XtrWS/ClientAccess?&getRecognitionById=";
		// Each id becomes a JSON string element, so ids "4" and "7" give ["4","7"], which
		// sendGetArray encodes as %5B%224%22%2C%227%22%5D.
		JSONArray data = new JSONArray(recognitionIds);
		try {
			// sendGetArray appends nothing when the list is empty, so the bare endpoint is
			// requested.
			response = sendGetArray(data, url);
		} catch (ParseException e) {
		}
		Log.d("TAG", "RESPONSE, registerRegId = " + response);
		return response;
	}

	// get Doctors with lucene
	public static ArrayList<? extends Object> searchDoctors(Context context,
			String searchQuery, String specialisationId) {
		// The list is raw-typed and filled only with UserProfile objects; callers get an empty
		// list on a failed call or any reply other than success.
		ArrayList records = new ArrayList<UserProfile>();
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("name", searchQuery);
			// The specialization filter is added only when an id is given; a null id searches
			// across all specializations.
			if (specialisationId != null) {
				data.put("doctorSpecializationId", specialisationId);
			}
			data.put("isFromSelsadex", true);

			// Only the first page is asked for, with the page size taken from
			// AppConstants.twentyValue.
			data.put("pageSize", AppConstants.twentyValue);
			data.put("pageNo", 1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String server = context.getResources().getString(
				R.string.ipaddress);

		String lastUrl = server + "XtrWS/ClientAccess?&searchDoctorWithLucene=";

		// An empty string comes back on any network or HTTP failure, and new JSONObject("") below
		// then throws JSONException, which leaves the list empty.
		String response = getJsonRequest(data, lastUrl);
		Log.d("TAG", "Response for getDoctorWithLucene = " + response);

		// UPDATE THE LIST WITH NEW DATA
		Log.i("TAG", "DATA, fetchDoctorDetails response = " + response);

		try {
			JSONObject jsonObject = new JSONObject(response);
			String msgToClient = jsonObject.getString("msgToClient");
			Log.d("TAG", "msgToClient = " + msgToClient);
			// Only a msgToClient equal to the success string resource is parsed; any other message
			// returns the empty list silently.
			if (msgToClient.equals(context.getResources().getString(
					R.string.success))) {
				String reply = jsonObject.getString("reply");

				// The reply field is itself a JSON array serialized as a string, so it is parsed a
				// second time.
				JSONArray jsonArray = new JSONArray(reply);
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject jsonObj = jsonArray.getJSONObject(index);

					UserProfile userProfile = new UserProfile();
					// optString and optBoolean give "" and false for missing keys, so a sparse
					// record still yields a UserProfile with those defaults.
					userProfile.bloodGroup = jsonObj.optString("id");
					userProfile.maritalStatus = jsonObj.optString("userId");
					userProfile.middleName = jsonObj.optString("name");
					userProfile.gender = jsonObj.optString("lname");
					userProfile.email = jsonObj.optString("specializationId");
					userProfile.cellPhone = jsonObj.optString("specialization");
					userProfile.active = jsonObj.optBoolean("isFromSelsadex");
					userProfile.dirty = jsonObj.optBoolean("hasPhoto");
					userProfile.homePhone = jsonObj.optString("personId");
					userProfile.zipCode = jsonObj.optString("email");
					records.add(userProfile);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return records;
	}

	/**
	 * Parses name|type|flags lines into ResultInfo records, skipping lines that have fewer than
	 * three fields.
	 */
	public static ArrayList<ResultInfo> parseResultInfos(String raw) {
		ArrayList<ResultInfo> records = new ArrayList<ResultInfo>();
		String SPPattern = "\n";
		// String.split drops trailing empty strings, so a trailing newline at the end of raw adds
		// no extra line.
		String[] splitByLine = raw.split(SPPattern);
		for (int lineIndex = 0; lineIndex < splitByLine.length; lineIndex++) {
			// The pipe is escaped because split takes a regular expression, in which a bare "|"
			// would split between every character.
			String splitByRow[] = splitByLine[lineIndex].split("\\|");
			// Lines with fewer than three fields, blank lines included, are skipped; fields past
			// the third are ignored.
			if (splitByRow.length >= 3) {
				ResultInfo record = new ResultInfo();
				record.name = splitByRow[0];
				record.type = splitByRow[1];
				// A non-numeric third field throws NumberFormatException out of this method, since
				// nothing here catches it.
				record.flags = Integer.parseInt(splitByRow[2]);
				records.add(record);
			}
		}
		return records;
	}

	/**
	 * Parses status|label|query|maxResults|offset lines into SearchParams, skipping lines with
	 * fewer than five fields.
	 */
	public static ArrayList<SearchParams> parseSearchParams(String raw) {
		ArrayList<SearchParams> records = new ArrayList<SearchParams>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);
		for (int lineIndex = 0; lineIndex < splitByLine.length; lineIndex++) {
			String splitByRow[] = splitByLine[lineIndex].split("\\|");
			// Because split drops trailing empty fields, a line such as "1|a|b|5|" has only four
			// parts and is skipped.
			if (splitByRow.length >= 5) {
				SearchParams record = new SearchParams();
				record.status = Integer.parseInt(splitByRow[0]);
				record.label = splitByRow[1];
				record.query = splitByRow[2];
				record.maxResults = Integer.parseInt(splitByRow[3]);
				record.offset = Integer.parseInt(splitByRow[4]);

				records.add(record);
			}
		}
		return records;
	}

	/**
	 * Parses six-field lines into Allergy2 records; the first, third and sixth fields must be
	 * integers or NumberFormatException escapes.
	 */
	public static ArrayList<Allergy2> parseAllergies(String raw) {
		ArrayList<Allergy2> records = new ArrayList<Allergy2>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);
		for (int lineIndex = 0; lineIndex < splitByLine.length; lineIndex++) {
			String splitByRow[] = splitByLine[lineIndex].split("\\|");
			if (splitByRow.length >= 6) {
				Allergy2 record = new Allergy2();
				record.id = Integer.parseInt(splitByRow[0]);
				record.name = splitByRow[1];
				record.count = Integer.parseInt(splitByRow[2]);
				record.code = splitByRow[3];
				record.description = splitByRow[4];
				record.order = Integer.parseInt(splitByRow[5]);

				records.add(record);
			}
		}

		return records;
	}

	/**
	 * Parses nine-field service-type lines into LabRecord; fields 0, 6 and 8 are parsed as
	 * integers.
	 */
	public static ArrayList<LabRecord> parseLabRecords(String raw) {
		ArrayList<LabRecord> records = new ArrayList<LabRecord>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);
		for (int lineIndex = 0; lineIndex < splitByLine.length; lineIndex++) {
			String splitByRow[] = splitByLine[lineIndex].split("\\|");
			// A line whose last field, isDeleted, is empty loses it in split and has only eight
			// parts, so that line is skipped.
			if (splitByRow.length >= 9) {
				LabRecord record = new LabRecord();
				record.serviceTypeId = Integer.parseInt(splitByRow[0]);
				record.serviceTypeName = splitByRow[1];
				record.description = splitByRow[2];
				record.backgroundImage = splitByRow[3];
				record.foregroundImage = splitByRow[4];
				record.url = splitByRow[5];
				record.isStdService = Integer.parseInt(splitByRow[6]);

				record.lastTimestamp = splitByRow[7];
				record.isDeleted = Integer.parseInt(splitByRow[8]);
				records.add(record);
			}
		}

		return records;
	}

	/**
	 * Parses seven-field contact lines into Contact, with the seventh field read as an integer
	 * age.
	 */
	public static ArrayList<Contact> parseContacts(String raw) {
		ArrayList<Contact> records = new ArrayList<Contact>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);
		for (int lineIndex = 0; lineIndex < splitByLine.length; lineIndex++) {
			String splitByRow[] = splitByLine[lineIndex].split("\\|");
			if (splitByRow.length >= 7) {
				Contact record = new Contact();
				record.firstName = splitByRow[0];
				record.lastName = splitByRow[1];
				record.email = splitByRow[2];
				record.phone = splitByRow[3];
				record.address = splitByRow[4];
				record.city = splitByRow[5];
				record.age = Integer.parseInt(splitByRow[6]);

				records.add(record);
			}
		}
		return records;
	}

	/**
	 * Parses id|name|code|description lines into CodeItem, the only parser in this class that
	 * keeps trailing empty fields.
	 */
	public static ArrayList<CodeItem> parseCodeItems(String raw) {
		ArrayList<CodeItem> records = new ArrayList<CodeItem>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			// The limit of -1 keeps trailing empty fields, so "5|n|c|" yields four parts and is
			// accepted with an empty description, where the default split would give three and
			// skip it.
			String splitByRow[] = splitByLine[i].split("\\|", -1);
			if (splitByRow.length >= 4) {
				CodeItem record = new CodeItem();

				record.identifier = Integer.parseInt(splitByRow[0]);
				record.name = splitByRow[1];
				record.code = splitByRow[2];
				record.description = splitByRow[3];

				records.add(record);
			}
		}
		return records;
	}

	/**
	 * Parses account-contact lines position by position; a line may carry any number of fields and
	 * only the first nine are stored.
	 */
	public static ArrayList<AccountContact> parseAccountContacts(String raw) {
		ArrayList<AccountContact> records = new ArrayList<AccountContact>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			String splitByRow[] = splitByLine[i].split("\\|");
			// A record is built and added for every line, blank ones included; a blank line yields
			// one empty field, so only accountContactId is set, to "".
			AccountContact record = new AccountContact();

			// Looping over the actual field count means short lines leave the later fields at
			// their defaults instead of failing.
			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					record.accountContactId = splitByRow[0];
					break;
				case 1:
					record.accountId = splitByRow[1];
					break;
				case 2:
					record.locationId = splitByRow[2];
					break;
				case 3:
					record.departmentId = splitByRow[3];
					break;
				case 4:
					record.description = splitByRow[4];
					break;
				case 5:
					record.contact = splitByRow[5];
					break;
				case 6:
					record.isPrimary = splitByRow[6];
					break;
				case 7:
					record.isDeleted = splitByRow[7];
					break;
				case 8:
					record.lastTimestamp = splitByRow[8];
					break;
				}
			}
			records.add(record);
		}
		return records;
	}

	/**
	 * Parses account lines of at least 14 fields into Account2; the optional 15th and 16th fields
	 * carry the enterprise and care-type ids.
	 */
	public static ArrayList<Account2> parseAccounts(String raw) {
		ArrayList<Account2> records = new ArrayList<Account2>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);
		for (int lineIndex = 0; lineIndex < splitByLine.length; lineIndex++) {

			String splitByRow[] = splitByLine[lineIndex].split("\\|");
			// Lines shorter than 14 fields are skipped whole, so a trailing empty code field,
			// dropped by split, loses that account.
			if (splitByRow.length >= 14) {
				Account2 record = new Account2();
				record.accountId = Integer.parseInt(splitByRow[0]);
				record.accountName = splitByRow[1];
				record.street = splitByRow[2];
				record.area = splitByRow[3];
				record.contactWork = splitByRow[4];
				record.email = splitByRow[5];
				record.website = splitByRow[6];

				record.isActive = splitByRow[7];
				record.country = splitByRow[8];
				record.state = splitByRow[9];
				record.city = splitByRow[10];
				record.zipcode = splitByRow[11];
				record.updatedDate = splitByRow[12];
				record.code = splitByRow[13];
				// A line of 14 fields sets neither optional id; "...|code|42" sets enterpriseId to
				// 42; "...|code||9" skips the empty 15th field and sets accountCareTypeId to 9.
				if (splitByRow.length > 14) {
					if (!TextUtils.isEmpty(splitByRow[14])) {
						record.enterpriseId = Long.parseLong(splitByRow[14]);
					}
					if (splitByRow.length > 15
							&& !TextUtils.isEmpty(splitByRow[15])) {
						record.accountCareTypeId = Long.parseLong(splitByRow[15]);
					}
				}

				records.add(record);
			}
		}
		return records;
	}

	/**
	 * Parses location lines by position into LocationItem; every line produces a record, however
	 * many fields it has.
	 */
	public static ArrayList<LocationItem> parseLocations(String raw) {
		ArrayList<LocationItem> records = new ArrayList<LocationItem>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			String splitByRow[] = splitByLine[i].split("\\|");
			// All fields are kept as strings except latitude, longitude and cityId, which are
			// parsed only when present and non-empty.
			LocationItem record = new LocationItem();

			for (int j = 0; j < splitByRow.length; j++) {

				switch (j) {
				case 0:
					record.locationId = splitByRow[0];
					break;
				case 1:
					record.locationName = splitByRow[1];
					break;
				case 2:
					record.street = splitByRow[2];
					break;
				case 3:
					record.area = splitByRow[3];
					break;
				case 4:
					record.accountId = splitByRow[4];
					break;
				case 5:
					record.primaryNumber = splitByRow[5];
					break;
				case 6:
					record.secondaryNumber = splitByRow[6];
					break;
				case 7:
					record.locationEmail = splitByRow[7];
					break;
				case 8:
					record.faxNumber = splitByRow[8];
					break;
				case 9:
					record.isDeleted = splitByRow[9];
					break;
				case 10:
					record.primaryContactType = splitByRow[10];
					break;
				case 11:
					record.secondaryContactType = splitByRow[11];
					break;
				case 12:
					record.country = splitByRow[12];
					break;
				case 13:
					record.state = splitByRow[13];
					break;
				case 14:
					record.city = splitByRow[14];
					break;
				case 15:
					record.zipcode = splitByRow[15];
					break;
				case 16:
					record.lastTimestamp = splitByRow[16];
					break;
				case 17:
					record.url = splitByRow[17];
					break;
				case 18:
					if (splitByRow[18] != null && splitByRow[18].length() > 0) {
						// Double.valueOf accepts forms such as "19.07"; a non-numeric value throws
						// NumberFormatException to the caller.
						record.latitude = Double.valueOf(splitByRow[18]);
					}
					break;
				case 19:
					if (splitByRow[19] != null && splitByRow[19].length() > 0) {
						record.longitude = Double.valueOf(splitByRow[19]);
					}
					break;
				case 20:
					record.locationType = splitByRow[20];
					break;
				// The switch has no case for index 21, so that column is read past without being
				// stored.
				case 22:
					// Whitespace-only city ids are treated as absent here, whereas latitude and
					// longitude only treat the empty string as absent.
					if (splitByRow[22] != null
							&& splitByRow[22].trim().length() > 0) {
						record.cityId = Integer.parseInt(splitByRow[22]);
					}
					break;
				case 23:
					if (splitByRow[23] != null && splitByRow[23].length() > 0) {
						record.isPrimary = splitByRow[23];
					}
					break;
				}
			}
			records.add(record);
		}
		return records;
	}

	/**
	 * Parses account-service lines by position into AccountService, with every field kept as a
	 * string.
	 */
	public static ArrayList<AccountService> parseAccountServices(String raw) {
		ArrayList<AccountService> records = new ArrayList<AccountService>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			String splitByRow[] = splitByLine[i].split("\\|");
			AccountService record = new AccountService();

			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					record.accountServiceId = splitByRow[0];
					break;
				case 1:
					record.serviceId = splitByRow[1];
					break;
				case 2:
					record.serviceName = splitByRow[2];
					break;
				case 3:
					record.serviceTypeId = splitByRow[3];
					break;
				case 4:
					record.description = splitByRow[4];
					break;
				case 5:
					record.notes = splitByRow[5];
					break;
				case 6:
					record.url = splitByRow[6];
					break;
				case 7:
					record.locationId = splitByRow[7];
					break;
				case 8:
					record.qosTypeId = splitByRow[8];
					break;
				case 9:
					record.lastTimestamp = splitByRow[9];
					break;
				case 10:
					record.sequenceNumber = splitByRow[10];
					break;
				case 11:
					record.isDeleted = splitByRow[11];
					break;
				case 12:
					// The code field is assigned only when non-empty; otherwise it keeps the
					// default value of the record.
					if (splitByRow[12] != null && splitByRow[12].length() > 0) {
						record.code = splitByRow[12];
					}
					break;

				}
			}
			records.add(record);
		}
		return records;
	}

	/**
	 * Parses up to five positional fields per line into ContactInfo2; extra fields are ignored and
	 * blank lines still give a record.
	 */
	public static ArrayList<ContactInfo2> parseContactInfos(String raw) {
		ArrayList<ContactInfo2> records = new ArrayList<ContactInfo2>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			String splitByRow[] = splitByLine[i].split("\\|");
			ContactInfo2 record = new ContactInfo2();

			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					record.name = splitByRow[0];
					break;
				case 1:
					record.email = splitByRow[1];
					break;
				case 2:
					record.phone = splitByRow[2];
					break;
				case 3:
					record.address = splitByRow[3];
					break;
				case 4:
					record.notes = splitByRow[4];
					break;

				}
			}
			records.add(record);
		}
		return records;
	}

	/**
	 * Parses account-service contact lines by position; only isPrimary at index 4 is numeric.
	 */
	public static ArrayList<AccountServiceContact> parseServiceContacts(String raw) {
		ArrayList<AccountServiceContact> records = new ArrayList<AccountServiceContact>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			String splitByRow[] = splitByLine[i].split("\\|");
			AccountServiceContact record = new AccountServiceContact();

			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					record.accountServiceContactId = splitByRow[0];
					break;
				case 1:
					record.contact = splitByRow[1];
					break;
				case 2:
					record.telecomUseCodeId = splitByRow[2];
					break;
				case 3:
					record.telecomEquipmentTypeId = splitByRow[3];
					break;
				case 4:
					// A non-numeric or empty isPrimary field throws NumberFormatException, and
					// this method does not catch it.
					record.isPrimary = Integer.parseInt(splitByRow[4]);
					break;
				case 5:
					record.accountServiceId = splitByRow[5];
					break;
				case 6:
					record.isDeleted = splitByRow[6];
					break;
				case 7:
					record.lastTimestamp = splitByRow[7];
					break;
				}
			}
			records.add(record);
		}
		return records;
	}

	/**
	 * Parses enterprise lines by position; the id at index 0 is parsed as a long, so a blank line
	 * throws NumberFormatException rather than giving an empty record.
	 */
	public static ArrayList<Enterprise> parseEnterprises(String raw) {
		ArrayList<Enterprise> records = new ArrayList<Enterprise>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			String splitByRow[] = splitByLine[i].split("\\|");
			Enterprise record = new Enterprise();

			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					record.enterpriseId = Long.parseLong(splitByRow[j]);
					break;
				case 1:
					record.enterpriseCode = splitByRow[j];
					break;
				case 2:
					record.enterpriseName = splitByRow[j];
					break;
				case 3:
					record.contactWork = splitByRow[j];
					break;
				case 4:
					record.email = splitByRow[j];
					break;
				case 5:
					record.website = splitByRow[j];
					break;
				case 6:
					// Only the exact integer 1 counts as active; 0, 2 or any other integer gives
					// false, and non-numeric text throws.
					record.isActive = Integer.parseInt(splitByRow[j]) == 1 ? true
							: false;
					break;
				case 7:
					record.lastTimestamp = splitByRow[j];
					break;
				}
			}
			records.add(record);
		}
		return records;
	}

	/**
	 * Parses service-feature lines by position, logging the raw text and the field counts as it
	 * goes.
	 */
	public static ArrayList<ServiceFeature> parseServiceFeatures(String raw) {
		ArrayList<ServiceFeature> records = new ArrayList<ServiceFeature>();
		String SPPattern = "\n";

		Log.i("TAG", "SERVICE FEATURE Response of sFeature = " + raw);
		String[] splitByLine = raw.split(SPPattern);
		Log.i("TAG", "SERVICE FEATURE splitByLine length = "
				+ splitByLine.length);
		for (int i = 0; i < splitByLine.length; i++) {
			String splitByRow[] = splitByLine[i].split("\\|");
			Log.i("TAG", "SERVICE FEATURE splitByRow length = "
					+ splitByRow.length);
			ServiceFeature record = new ServiceFeature();

			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					record.serviceFeatureId = splitByRow[0];
					break;
				case 1:
					record.serviceId = splitByRow[1];
					break;
				case 2:
					record.keyFeature = splitByRow[2];
					break;
				case 3:
					record.mediaContent = splitByRow[3];
					break;
				case 4:
					String strOrder = splitByRow[4];

					// Fields 4 and 6 are treated as absent when blank or whitespace-only, so they
					// stay at their defaults instead of throwing.
					if (strOrder != null && strOrder.trim().length() > 0) {
						record.isMediaContent = Integer.parseInt(strOrder);
					}
					break;
				case 5:
					record.lastTimestamp = splitByRow[5];
					break;
				case 6:
					String strCount = splitByRow[6];
					if (strCount != null && strCount.trim().length() > 0) {
						record.isDeleted = Integer.parseInt(strCount);
					}
					break;
				case 7:
					// Fields 7 and 8 skip only the empty string; a value of spaces would still
					// reach Integer.parseInt and throw.
					if (splitByRow[7] != null && splitByRow[7].length() > 0) {
						record.parentServiceFeatureId = Integer.parseInt(splitByRow[7]);
					}
					break;
				case 8:
					if (splitByRow[8] != null && splitByRow[8].length() > 0) {
						record.sequenceNumber = Integer.parseInt(splitByRow[8]);
					}
					break;
				}

			}
			records.add(record);
		}

		return records;
	}

	/**
	 * Parses five-field option lines; the third and fifth fields are integers, and lines with
	 * fewer than five fields are skipped.
	 */
	public static ArrayList<Option> parseOptions(String raw) {
		ArrayList<Option> records = new ArrayList<Option>();
		String SPPattern = "\n";
		Log.i("TAG", "doctor speciality = " + raw);
		String[] splitByLine = raw.split(SPPattern);
		for (int lineIndex = 0; lineIndex < splitByLine.length; lineIndex++) {

			String splitByRow[] = splitByLine[lineIndex].split("\\|");
			if (splitByRow.length >= 5) {

				Option record = new Option();
				record.key = splitByRow[0];
				record.value = splitByRow[1];
				record.position = Integer.parseInt(splitByRow[2]);
				record.label = splitByRow[3];
				record.flags = Integer.parseInt(splitByRow[4]);
				records.add(record);
			}
		}

		return records;
	}

	// COMMON METHODS TO SERVER CALLS
	//
	// COMMON METHOD TO FETCH GET RESPONSE
	public static String getJsonRequest(JSONObject data, String url) {
		// Shared GET transport: the JSON is appended URL-encoded to url, and the body is returned
		// with a newline after each line, or "" on a non-200 status or a caught error.
		HttpsURLConnection conn = null;

		String response = "";

		try {
			// A null or empty JSON object leaves the URL as given, so callers whose address ends
			// in "=" then send an empty parameter value.
			if (data != null && data.length() > 0) {
				url = url + URLEncoder.encode(data.toString(), "UTF-8");
			}

			// A malformed address is dropped silently by the first catch, and "" is returned.
			URL urlObj = new URL(url);
			// The address must use https, because openSecureConnection casts the connection to
			// HttpsURLConnection.
			conn = openSecureConnection(urlObj);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", "apa");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setUseCaches(false);

			// getResponseCode sends the request and waits; no connect or read timeout is set here,
			// so the platform defaults apply.
			int responseCode = conn.getResponseCode();
			System.out.println("GET Response Code :: " + responseCode);
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				response = readLines(conn.getInputStream());
				System.out.println(response);

			} else {
				// Any non-200 status, a redirect included, is reported as "" with no error text
				// passed on.
				response = "";
				System.out.println("GET request not worked");
			}
		} catch (MalformedURLException e) {
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}

	// COMMON METHOD TO SEND POST REQUEST
	public static String postJsonRequest(JSONObject data, String url) {
		// Shared POST transport that sends the same JSON twice: URL-encoded in the query string
		// and as the raw request body.
		HttpsURLConnection conn = null;

		String response = "";

		try {
			if (data != null && data.length() > 0) {
				// Encoding uses UTF-8 with form rules, so a space becomes "+" and quotes become
				// %22.
				url = url + URLEncoder.encode(data.toString(), "UTF-8");
			}

			URL urlObj = new URL(url);
			conn = openSecureConnection(urlObj);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "apa");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setUseCaches(false);
			// Both limits are 60000 milliseconds, i.e. 60 seconds to connect and 60 seconds
			// between reads.
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			// setDoOutput must come before getOutputStream, or the connection refuses to hand out
			// a body stream.
			conn.setDoOutput(true);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					conn.getOutputStream());
			// The writer is closed before getResponseCode, so the whole body is sent before the
			// reply is read.
			outputStreamWriter.write(data.toString());
			outputStreamWriter.flush();
			outputStreamWriter.close();

			int responseCode = conn.getResponseCode();
			System.out.println("POST Response Code :: " + responseCode);
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				response = readLines(conn.getInputStream());
				System.out.println(response);

			} else {
				response = "";
				System.out.println("POST request not worked");
			}
		} catch (MalformedURLException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}

	// Upload data
	private static String postMultipart(String url, JSONObject data,
			String fileName, byte imageByteArray[]) {
		// Posts one binary file as multipart form data, with the JSON metadata sent in a "param"
		// request header rather than in the body.
		String response = "";
		HttpsURLConnection conn = null;
		try {
			URL urlObj = new URL(url);
			conn = openSecureConnection(urlObj);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The whole serialized JSON goes into this header, so large metadata makes for a large
			// header line.
			conn.setRequestProperty("param", data.toString());

			// Browser-compatible mode writes the simpler part headers that form-upload servers
			// usually expect.
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// The file is the single part, named "data", with fileName given as its filename; an
			// empty array still sends an empty part.
			entity.addPart("data", new ByteArrayBody(imageByteArray, fileName));
			// The length is taken from the entity before writing, so the header matches the bytes
			// written below.
			conn.addRequestProperty("Content-length",
					"" + entity.getContentLength());
			// The entity supplies the multipart Content-Type with its boundary; without it the
			// server could not split the body.
			conn.addRequestProperty(entity.getContentType().getName(), entity
					.getContentType().getValue());
			OutputStream os = conn.getOutputStream();

			entity.writeTo(conn.getOutputStream());
			os.close();
			conn.connect();
			// A non-200 status gives ""; because every exception is caught below, callers only
			// ever see a string.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				// The lenient reader joins lines without separators, so a reply of "ok\ndone"
				// arrives as "okdone".
				response = readLinesLenient(conn.getInputStream());
			} else {
				response = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	private static String sendGetArray(JSONArray data, String url) {
		// GET transport for a JSON array parameter; same flow as getJsonRequest, but with
		// 60-second timeouts.
		HttpsURLConnection con = null;
		String response = "";

		try {
			// data must not be null here, because its length is read without a check.
			if (data.length() > 0) {
				url = url + URLEncoder.encode(data.toString(), "UTF-8");
			}

			URL requestUrl = new URL(url);
			con = openSecureConnection(requestUrl);
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", "apa");
			con.setRequestProperty("Content-Type", "application/json");
			con.setUseCaches(false);
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);
			int responseCode = con.getResponseCode();
			System.out.println("GET Response Code :: " + responseCode);

			if (responseCode == HttpsURLConnection.HTTP_OK) { // success
				response = readLines(con.getInputStream());
				System.out.println(response);

			} else {
				// On a non-200 status the response keeps its initial "" value.
				System.out.println("GET request not worked");
			}
		} catch (MalformedURLException e1) {
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Reads the whole stream as text, adding "\n" after every line, so "a\nb" comes back as
	 * "a\nb\n".
	 */
	private static String readLines(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes the stream in finally, so it is released even when a read fails partway
				// and the text read so far is returned.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Reads the whole stream with line breaks removed, e.g. "{\"a\":1}\n" becomes "{\"a\":1}";
	 * used for multipart replies.
	 */
	private static String readLinesLenient(InputStream is) {
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			reader = new BufferedReader(new InputStreamReader(is));
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The reader is null only if building it failed, in which case there is nothing to
			// close.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Builds a TLS SSLContext around the trust managers from AppUtils.getTrustManagers, or returns
	 * null if that setup throws.
	 */
	private static SSLContext createTlsContext() {
		TrustManager[] lTrustManager = AppUtils.getTrustManagers();
		try {
			SSLContext lSSLContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// selects the default source.
			lSSLContext.init(null, lTrustManager, null);
			return lSSLContext;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens an HTTPS connection for url and installs the socket factory from createTlsContext when
	 * one could be built.
	 */
	private static HttpsURLConnection openSecureConnection(URL url)
			throws IOException {
		// The cast throws ClassCastException for a non-https URL, before any request is sent.
		HttpsURLConnection lHttpsURLConnection = (HttpsURLConnection) url
				.openConnection();
		SSLContext sslContext = createTlsContext();
		// When the context is null the connection keeps the platform's default socket factory.
		if (sslContext != null) {
			lHttpsURLConnection
					.setSSLSocketFactory(sslContext.getSocketFactory());
		}
		return lHttpsURLConnection;
	}

	/**
	 * Parses recognition lines into NewsItem records, keeping only lines with at least eight
	 * fields.
	 */
	public ArrayList<NewsItem> parseRecognitions(String raw) {
		ArrayList<NewsItem> records = new ArrayList<NewsItem>();
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);
		for (int lineIndex = 0; lineIndex < splitByLine.length; lineIndex++) {
			Log.i(logTag, "splitByLine at " + lineIndex + " = "
					+ splitByLine[lineIndex]);
			String splitByRow[] = splitByLine[lineIndex].split("\\|");
			NewsItem record = new NewsItem();

			Log.d("TAG", "DATA, recognition, length, = " + splitByRow.length);
			// Fields 0, 3 and 7 must be integers or NumberFormatException escapes; field 2, the
			// account id, stays a string.
			if (splitByRow.length >= 8) {
				Log.i(logTag, "Reconization id :-" + splitByRow[0]);
				record.recognitionId = Integer.parseInt(splitByRow[0]);
				record.recognitionName = splitByRow[1];
				record.accountId = splitByRow[2];
				record.recognitionType = Integer.parseInt(splitByRow[3]);
				record.description = splitByRow[4];
				record.image = splitByRow[5];
				record.lastTimestamp = splitByRow[6];
				record.isDeleted = Integer.parseInt(splitByRow[7]);

				// Only lines of exactly ten fields get the thumbnail URL, event date and status; a
				// line of nine or eleven fields keeps their defaults.
				if (splitByRow.length == 10) {
					record.thumbUrl = splitByRow[8];
					record.eventDate = splitByRow[9];
					record.status = MetropolisDatabase.RecordStatus.FIRST - 1;

				}
				records.add(record);
			}
		}

		return records;
	}

	public static String uploadUserPhoto(String urlAdress, Bitmap imageFile,
			int recordId) {
		// Unlike the other uploads, the base address comes from the caller and the endpoint is
		// ClientAccessUpload.
		String url = urlAdress + "XtrWS/ClientAccessUpload";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG quality, so the upload is as large as the encoder
		// produces for this bitmap.
		imageFile.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] bitmapdata = bos.toByteArray();
		JSONObject data = new JSONObject();
		try {
			data.put("methodName", "addOrUpdateUserPhoto");
			data.put("fileLength", bitmapdata.length);
			data.put("personId", recordId);
			// "User-Agent" is sent as a JSON field inside the param header, not as an HTTP header
			// on the connection.
			data.put("User-Agent", "apa");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return postMultipart(url, data, "profilepic.png", bitmapdata);
	}

	/**
	 * Changes the file name and comment of a radiology report through the session-aware POST path
	 * and returns the raw reply.
	 */
	public String updateRadiologyReportInfo(Context context,
			long patientRadiologyReportId, String fileName, String comment,
			String sessionToken) {
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("patientRadiologyReportId", patientRadiologyReportId);
			data.put("fileName", fileName);
			data.put("comment", comment);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// sendPostRequest builds the address as base + sessionToken +
		// "&updateRadiologyReportFileNameOrComment=" + encoded JSON.
		String response = sendPostRequest(data, context.getResources()
				.getString(R.string.ipaddress)
				+ "XtrWS/PatientApp?token=",
				"&updateRadiologyReportFileNameOrComment=", sessionToken,
				context);
		Log.d("TAG", "Response for updatedRadiologyReports = " + response);
		return response;
	}

	/**
	 * Deletes a radiology report by id; despite being a delete, it goes through the GET transport.
	 */
	public String deleteRadiologyReport(Context context,
			long patientRadiologyReportId, String sessionToken) {
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("patientRadiologyReportId", patientRadiologyReportId);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = sendGetRequest(data, context.getResources()
				.getString(R.string.ipaddress)
				+ "XtrWS/PlanWrite?token=", "&deletePatientRadiologyReport=",
				sessionToken, context);
		Log.d("TAG", "Response for deletedRadiologyReports = " + response);
		return response;
	}

	/**
	 * Fetches a patient's radiology reports changed after updatedSince and returns the raw reply
	 * text.
	 */
	public String fetchRadiologyReportsSince(Context context, long patientId,
			String sessionToken, String updatedSince) {
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("patientId", patientId);
			data.put("lastTimestamp", updatedSince);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = sendGetRequest(data, context.getResources()
				.getString(R.string.ipaddress)
				+ "XtrWS/PatientApp?token=",
				"&getPatientRadiologyReportWithTimestamp=", sessionToken,
				context);
		Log.d("TAG", "Response for getPatientRadiologyReportWithTimestamp = "
				+ response);
		return response;
	}

	/**
	 * Marks a patient radiology entry complete through the session-aware POST path.
	 */
	public String markRadiologyComplete(Context context,
			long patientRadiologyId, String sessionToken) {
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("patientRadiologyId", patientRadiologyId);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = sendPostRequest(data, context.getResources()
				.getString(R.string.ipaddress)
				+ "XtrWS/PatientApp?token=", "&markPatientRadiologyComplete=",
				sessionToken, context);
		Log.d("TAG", "Response for markPatientRadiologyComplete = " + response);
		return response;
	}

	/**
	 * Looks up account information for the given person id through the DefaultAccess endpoint.
	 */
	public String fetchAccountInfo(Context context, String personId,
			String sessionToken) {
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("userId", personId);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = sendGetRequest(data, context.getResources()
				.getString(R.string.ipaddress)
				+ "XtrWS/DefaultAccess?token=", "&getAccountInfoByUserId=",
				sessionToken, context);
		Log.d("TAG", "Response for getDoctorAccountId = " + response);
		return response;
	}

	/**
	 * The caller builds the whole JSON payload; this method only adds the endpoint, the token and
	 * the cancelAppointment parameter.
	 */
	public String cancelAppointment(Context context, JSONObject data,
			String sessionToken) {
		String url = context.getResources().getString(
				R.string.ipaddress)
				+ "XtrWS/PatientApp?token=";
		Log.i("TAG", "Json Object = " + data);
		String response = sendPostRequest(data, url, "&cancelAppointment=",
				sessionToken, context);
		Log.d("TAG", "Response for cancelAppointment = " + response);
		return response;
	}

	/**
	 * Requests free time slots from the Daily endpoint and returns the raw reply text for the
	 * caller to parse.
	 */
	public String fetchAvailableSlots(Context context, String timeslotType,
			String date, String sessionToken, String locationIds,
			int appointmentDuration) {
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("userId", timeslotType);
			data.put("dateTime", date);
			data.put("accountId", appointmentDuration);
			data.put("dayPeriod", locationIds);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = sendGetRequest(data, context.getResources()
				.getString(R.string.ipaddress)
				+ "XtrWS/Daily?token=", "&getAvailableTimeSlotForDoctor=",
				sessionToken, context);
		Log.d("TAG", "Response for getAvailableTimeSlotForDoctor = " + response);
		return response;
	}

	public String sendPostRequest(JSONObject data, String urlAddress,
			String subPath, String sessionToken, Context context) {
		// POST path that puts the session token in the URL and, when the reply says the session
		// timed out, repeats the call once with LoginManager's current token.
		String response = "";
		// An Activity is swapped for its application context because only the application object
		// can be cast to CoreSystemContext below.
		if (context instanceof Activity) {
			context = context.getApplicationContext();
		}
		// Any context that is not an Activity is cast as given, so a Service or other context must
		// itself be the CoreSystemContext application; when flagTwo is set no request is made and
		// "" is returned.
		if (((CoreSystemContext) context).flagTwo) {
			return "";
		}
		// With urlAddress ".../PatientApp?token=", token "abc" and subPath "&cancelAppointment=",
		// the address becomes ".../PatientApp?token=abc&cancelAppointment=" before the JSON is
		// appended.
		String finalAddress = urlAddress + sessionToken + subPath;

		try {
			if (data != null && data.length() > 0) {
				finalAddress = finalAddress
						+ URLEncoder.encode(data.toString(), "UTF-8");
			}

			URL urlObj = new URL(finalAddress);
			HttpsURLConnection conn = openSecureConnection(urlObj);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "apa");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setUseCaches(false);
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					conn.getOutputStream());
			// data must not be null at this point, because the body is written from
			// data.toString().
			outputStreamWriter.write(data.toString());
			outputStreamWriter.flush();
			outputStreamWriter.close();

			int responseCode = conn.getResponseCode();
			System.out.println("GET Response Code :: " + responseCode);

			if (responseCode == HttpsURLConnection.HTTP_OK) {
				response = readLines(conn.getInputStream());
				System.out.println(response);

			} else {
				response = "";
				System.out.println("GET request not worked");
			}

			// The session check runs only on a non-empty 200 reply; an empty reply is returned as
			// it stands.
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String msgToClient = jsonObject.getString("msgToClient");

					// The reply is compared with the sessionTimedOut string resource, so the text
					// the server sends has to match that resource exactly.
					if (msgToClient.equals(context.getResources().getString(
							R.string.sessionTimedOut))) {
						Logger.log("TAG", "SESSION, timedOut");
						// session timed out, retry with the current session token

						String token = loginManager.token;
						// Without a stored token the timed-out reply itself is returned to the
						// caller.
						if (token != null && !token.equalsIgnoreCase("")) {

							// The retry goes through getJsonRequest, so it is a single GET without
							// timeouts or body, and its result replaces the first reply even when
							// it is "".
							response = getJsonRequest(data, urlAddress + token
									+ subPath);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (MalformedURLException e) { // no action required
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	public ArrayList<? extends Object> searchSubtests(Context context,
			String searchQuery, String sessionToken) {
		// Raw list filled with PatientRecord2 items; it stays empty on a network failure or any
		// reply other than success.
		ArrayList records = new ArrayList<PatientRecord2>();
		JSONObject data = new JSONObject();
		try {
			// searchQuery must not be null, because toString is called on it here.
			data.put("searchQuery", searchQuery.toString());
			data.put("pageNo", 1);
			data.put("pageSize", AppConstants.twentyValue);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = sendGetRequest(data, context.getResources()
				.getString(R.string.ipaddress)
				+ "XtrWS/PatientApp?token=", "&searchSubTest=", sessionToken,
				context);

		Log.i("TAG", "DATA, fetchSubtest response = " + response);

		try {
			JSONObject jsonObject = new JSONObject(response);
			String msgToClient = jsonObject.getString("msgToClient");
			Log.d("TAG", "msgToClient = " + msgToClient);
			if (msgToClient.equals(context.getResources().getString(
					R.string.success))) {
				String reply = jsonObject.getString("reply");
				// Here reply is a JSON object string whose "data" key holds the array of subtests,
				// unlike searchDoctors where reply is the array itself.
				JSONObject replyObject = new JSONObject(reply);

				JSONArray jsonArray = replyObject.getJSONArray("data");
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject jsonObj = jsonArray.getJSONObject(index);

					PatientRecord2 patient = new PatientRecord2();

					patient.firstName = jsonObj.optString("testId");
					// Only the test name is trimmed; the id and the observed value type are kept
					// as received.
					patient.lastName = jsonObj.optString("testName").trim();
					patient.email = jsonObj.optString("observedValueType");

					records.add(patient);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return records;
	}

	public String downloadFile(String fileURL, int status) {
		// Returns the local path of the downloaded or already cached file, or "" when the URL is
		// empty or a caught error occurs.
		String path = "";
		if (fileURL.length() > 0) {

			try {
				// The file name is the last path segment, e.g. a URL ending "/files/report.pdf"
				// saves to "<external storage>/downloads/report.pdf".
				String extnName[] = fileURL.split("/");
				String extensionName = extnName[extnName.length - 1];
				File downloadPath = Environment.getExternalStorageDirectory();

				File myDir = new File(downloadPath.getAbsolutePath()
						+ "/downloads/");
				// mkdir creates only the last directory level and its result is not checked; a
				// failure shows up later when the file is opened.
				if (!myDir.exists()) {
					myDir.mkdir();
				}

				File file = new File(myDir, extensionName);

				// download when the file is missing or a refresh is requested
				if (!file.exists()
						|| status == MetropolisDatabase.RecordStatus.SECOND - 1) {

					// Reached when no file exists under that name, or when status equals
					// RecordStatus.SECOND - 1, which forces a download that overwrites the
					// existing copy.
					URL url = new URL(fileURL);
					URLConnection connection = url.openConnection();
					InputStream in = connection.getInputStream();
					try {
						BufferedInputStream input = new BufferedInputStream(in);
						// 50 is only the starting capacity; the buffer grows as bytes are
						// appended, so the whole file is held in memory before writing.
						ByteArrayBuffer baf = new ByteArrayBuffer(50);
						int current = 0;

						// The file is read one byte per read() call, buffered by
						// BufferedInputStream, until it returns -1 at end of stream.
						while ((current = input.read()) != -1) {
							baf.append((byte) current);
						}

						/* Write into the image file */
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(baf.toByteArray());
						} finally {
							fos.close();
						}
						// The path is set only after the write succeeds, so a failed write leaves
						// "" as the result.
						path = String.valueOf(file);
					} finally {
						in.close();
					}
				} else {
					// An existing file is reused without any network access when no refresh was
					// asked for.
					path = String.valueOf(file);
				}
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		} else {
			Log.i(logTag, "Error in downloading Image. --------");
		}
		return path;
	}

	/**
	 * Asks the DocumentRead endpoint for the patient's directory id; personId is sent under the
	 * "patientId" key.
	 */
	public String fetchDirectoryId(Context context, long personId,
			String sessionToken) {
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("patientId", personId);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = sendGetRequest(data, context.getResources()
				.getString(R.string.ipaddress)
				+ "XtrWS/DocumentRead?token=", "&getPatientDirectoryId=",
				sessionToken, context);
		Log.d("TAG", "Response for uploadPatientDocumentStep1 = " + response);
		return response;
	}

	/**
	 * Deletes a lab-test report by id through the PlanWrite endpoint, using the GET transport.
	 */
	public String deleteLabtestReport(Context context,
			long patientLabtestReportId, String sessionToken) {
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("patientLabtestReportId", patientLabtestReportId);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = sendGetRequest(data, context.getResources()
				.getString(R.string.ipaddress)
				+ "XtrWS/PlanWrite?token=", "&deletePatientLabtestReport=",
				sessionToken, context);
		Log.d("TAG", "Response for deletePatientLabtestReport = " + response);
		return response;
	}

	public ArrayList<LabelValueRecord> fetchUpdatedTables(Context context) {
		// Asks the server which tables changed since the stored table_info timestamp and returns
		// one LabelValueRecord per table.
		ArrayList<LabelValueRecord> records = new ArrayList<LabelValueRecord>();
		ServerErrorMapper errorMapper = ServerErrorMapper.getInstance();

		// The application context is used for database access, resources and the toast, so it can
		// safely outlive the calling Activity.
		final Context ctx = context.getApplicationContext();
		MetropolisDatabase database = MetropolisDatabase.getInstance(ctx);
		// The database is opened before the last-update timestamp is read from it below.
		database.getDatabase();

		try {

			JSONObject data = new JSONObject();
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("methodName", "getUpdatedTable");
			data.put("accountCode", AppConstants.emptyTextA);
			// versionId is sent only when AppConstants.blankText holds non-whitespace text.
			if (AppConstants.blankText != null
					&& AppConstants.blankText.trim().length() > 0) {
				data.put("versionId", AppConstants.blankText);
			}
			// isNewDevice is always sent as the string "true", not a JSON boolean.
			data.put("isNewDevice", "true");
			String lastTimstamp = database
					.getTableLastUpdate("table_info");

			Log.d("TAG", "Last timestamp getUpdatedTableList = " + lastTimstamp);
			// With no stored timestamp the request omits lastTimestamp.
			if (lastTimstamp != null) {
				data.put("lastTimestamp", lastTimstamp);
			}

			String response = getJsonRequest(
					data,
					ctx.getResources().getString(
							R.string.ipaddress)
							+ ctx.getResources().getString(
									R.string.getUpdatedTable));
			Log.d("TAG", "Response for response = " + response);

			// An empty reply from a failed request throws JSONException here, which is caught
			// below and returns an empty list without a toast.
			JSONObject jsonObject = new JSONObject(response);
			final String msgToClient = jsonObject.getString("msgToClient");
			Log.d("TAG", "Response for msgToClient = " + msgToClient);
			if (msgToClient.equals(ctx.getResources().getString(
					R.string.success))) {
				String reply = jsonObject.getString("reply");
				JSONArray jsonArray = new JSONArray(reply);
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject jsonObj = jsonArray.getJSONObject(index);

					LabelValueRecord record = new LabelValueRecord();
					record.label = jsonObj.getString("updateTableId");
					record.value = jsonObj.getString("tableName");
					record.code = jsonObj.getString("lastTimestamp");
					record.detail = jsonObj.getString("isDeleted");
					// getString returns a number as text, so updateCount 3 arrives as "3" and
					// parses to 3; a non-numeric value throws NumberFormatException out of this
					// method.
					record.order = Integer.parseInt(jsonObj
							.getString("updateCount"));

					records.add(record);

				}
			} else {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// This error branch casts context to Activity, so callers must pass an
						// Activity whenever the server may reply with something other than
						// success.
						Toast.makeText(
								ctx,
								""
										+ ServerErrorMapper
												.getErrorMessage(msgToClient),
								Toast.LENGTH_LONG).show();
					}
				});

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return records;
	}

	public int fetchTotalTableCount(Context context) {
		// Returns the server's total table count for the stored timestamp, or 0 when the call
		// fails.
		int totalTableCount = 0;
		ServerErrorMapper errorMapper = ServerErrorMapper.getInstance();

		final Context ctx = context.getApplicationContext();
		MetropolisDatabase database = MetropolisDatabase.getInstance(ctx);
		database.getDatabase();

		try {

			JSONObject data = new JSONObject();
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("methodName", "getTotalTableCount");
			if (AppConstants.blankText != null
					&& AppConstants.blankText.trim().length() > 0) {
				data.put("versionId", AppConstants.blankText);
			}
			// Reads the same table_info timestamp as fetchUpdatedTables, so both calls describe
			// the same set of changes.
			String lastTimestamp = database
					.getTableLastUpdate("table_info");

			Log.d("TAG", "Last timestamp = " + lastTimestamp);
			if (lastTimestamp != null) {
				data.put("lastTimestamp", lastTimestamp);
			}
			String response = getJsonRequest(
					data,
					ctx.getResources().getString(
							R.string.ipaddress)
							+ ctx.getResources().getString(
									R.string.getTotalTableCount));

			Log.d("TAG", "Response for getTotalTableCount = " + response);

			JSONObject jsonObject = new JSONObject(response);
			final String msgToClient = jsonObject.getString("msgToClient");
			if (msgToClient.equals(ctx.getResources().getString(
					R.string.success))) {
				String reply = jsonObject.getString("reply");
				final JSONObject replyJsonObj = new JSONObject(reply);
				// The value is turned into text before parsing, so either 12 or "12" in the reply
				// gives 12.
				totalTableCount = Integer.parseInt(replyJsonObj.get(
						"totalTableCount").toString());
			} else {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								ctx,
								""
										+ ServerErrorMapper
												.getErrorMessage(msgToClient),
								Toast.LENGTH_LONG).show();
					}
				});

			}

		} catch (JSONException e) {
			e.printStackTrace();
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Unlike fetchUpdatedTables, a JSON failure here, including the empty reply
					// from a failed request, shows a connection-error toast, which also needs an
					// Activity context.
					Toast.makeText(ctx, "Error in connecting server.",
							Toast.LENGTH_LONG).show();
				}
			});

		}
		return totalTableCount;
	}

	public ArrayList<UserProfile> parseDoctors(String raw) {
		// Parses doctor lines by position into UserProfile; only the first twelve fields are
		// stored and every line, blank or not, adds a record.
		ArrayList<UserProfile> records = new ArrayList<UserProfile>();
		Log.i(logTag, "Doctor table data :-" + raw);
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			Log.d(logTag, "DOCTOR, splitByLine for " + i + " = "
					+ splitByLine[i]);
			String splitByRow[] = splitByLine[i].split("\\|");
			UserProfile o = new UserProfile();
			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					o.bloodGroup = splitByRow[0];
					break;
				case 1:
					o.middleName = splitByRow[1];
					break;
				case 2:
					o.gender = splitByRow[2];
					break;
				case 3:
					o.email = splitByRow[3];
					break;
				case 4:
					o.maritalStatus = splitByRow[4];
					break;
				case 5:
					o.country = splitByRow[5];
					break;
				case 6:
					o.firstName = splitByRow[6];
					break;
				case 7:
					o.city = splitByRow[7];
					break;
				case 8:
					o.state = splitByRow[8];
					break;
				case 9:
					o.zipCode = splitByRow[9];
					break;
				case 10:
					o.lastName = splitByRow[10];
					break;
				case 11:
					o.relation = splitByRow[11];
					break;
				}
			}
			records.add(o);
		}

		return records;
	}

	public ArrayList<FileMeta> parseZones(String raw) {
		// Parses five-field lines into FileMeta; fields 0, 2 and 3 are integers, so a blank line
		// throws NumberFormatException.
		ArrayList<FileMeta> records = new ArrayList<FileMeta>();
		Log.i(logTag, "Group table data :-" + raw);
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			Log.d(logTag, "GROUP, splitByLine for " + i + " = "
					+ splitByLine[i]);
			String splitByRow[] = splitByLine[i].split("\\|");
			FileMeta o = new FileMeta();
			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					o.kind = Integer.parseInt(splitByRow[0]);
					break;
				case 1:
					o.title = splitByRow[1];
					break;
				case 2:
					o.sortOrder = Integer.parseInt(splitByRow[2]);
					break;
				case 3:
					o.count = Integer.parseInt(splitByRow[3]);
					break;
				case 4:
					o.lastTimestamp = splitByRow[4];
					break;
				}
			}
			records.add(o);
		}
		return records;
	}

	public String sendGetRequest(JSONObject data, String urlAddress,
			String subPath, String sessionToken, Context context) {
		// GET twin of sendPostRequest: same flagTwo check, token-in-URL address and single retry
		// after a timed-out session.
		String response = "";
		if (context instanceof Activity) {
			context = context.getApplicationContext();
		}
		// The cast has the same rule as in sendPostRequest: a non-Activity context must itself be
		// the CoreSystemContext application.
		if (((CoreSystemContext) context).flagTwo) {
			return "";
		}
		String finalAddress = urlAddress + sessionToken + subPath;

		try {
			if (data != null && data.length() > 0) {
				finalAddress = finalAddress
						+ URLEncoder.encode(data.toString(), "UTF-8");
			}

			URL urlObj = new URL(finalAddress);
			HttpsURLConnection conn = openSecureConnection(urlObj);

			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", "apa");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setUseCaches(false);
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);

			int responseCode = conn.getResponseCode();
			System.out.println("GET Response Code :: " + responseCode);

			if (responseCode == HttpsURLConnection.HTTP_OK) {
				response = readLines(conn.getInputStream());
				System.out.println(response);

			} else {
				response = "";
				System.out.println("GET request not worked");
			}

			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String msgToClient = jsonObject.getString("msgToClient");

					if (msgToClient.equals(context.getResources().getString(
							R.string.sessionTimedOut))) {
						Logger.log("TAG", "SESSION, timedOut");
						// session timed out, retry with the current session token

						String token = loginManager.token;
						// A null or empty stored token leaves the timed-out reply as the result.
						if (token != null && !token.equalsIgnoreCase("")) {

							// The retry appends the same encoded JSON after the new token and
							// subPath.
							response = getJsonRequest(data, urlAddress + token
									+ subPath);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (MalformedURLException e) { // no action required
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	public static byte[] downloadBytesWithParams(Context context,
			String methodName, JSONObject data) {

		// The address is the server base followed directly by methodName, so methodName must carry
		// its own path and parameter name ending in "=".
		String fullURL = context.getResources().getString(
				R.string.ipaddress)
				+ methodName;

		try {
			// data must not be null; if encoding fails the request is still made without the JSON.
			fullURL += URLEncoder.encode(data.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return downloadBytes(fullURL);

	}

	public static byte[] downloadBytes(String fullURL) {
		// Stays null on a non-200 status or any caught error, so callers must check for null
		// before using the bytes.
		byte[] bytes = null;
		try {
			URL lobjURL = new URL(fullURL);

			HttpsURLConnection urlConnection = openSecureConnection(lobjURL);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-Agent", "apa");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setUseCaches(false);

			// No timeouts are set, so the platform defaults apply to this download.
			if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream inputStream = urlConnection.getInputStream();
				try {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// Reads in 4096-byte chunks and writes only the n bytes each read returns, so
					// a short last read adds no stale bytes.
					byte[] buffer = new byte[4096];
					int n = -1;

					while ((n = inputStream.read(buffer)) != -1) {
						output.write(buffer, 0, n);
					}

					bytes = output.toByteArray();
				} finally {
					inputStream.close();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bytes;

	}

	public static byte[] downloadDocument(Context context, String sessionToken,
			String documentId) {
		Resources rsrcs = context.getResources();
		String fullURL = rsrcs.getString(R.string.ipaddress);

		// The token goes straight into the query string, and the file id is sent as JSON in the
		// getFile parameter.
		try {
			fullURL += "XtrWS/DocumentRead?token=" + sessionToken
					+ "&getFile=";

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("fileId", documentId);

			// If building the JSON throws, the URL ends at "getFile=" and downloadBytes still
			// requests it.
			fullURL += URLEncoder.encode(jsonObject.toString(), "UTF-8");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Returns the document bytes, or null when the download fails.
		return downloadBytes(fullURL);

	}

	public static byte[] downloadRadiologyImage(Context context,
			String sessionToken, String radiologyReportId) {
		// Same pattern as downloadDocument, against the PatientInfoRead endpoint and the
		// getRadiologyReportImage parameter.
		Resources rsrcs = context.getResources();
		String fullURL = rsrcs.getString(R.string.ipaddress);

		try {
			fullURL += "XtrWS/PatientInfoRead?token=" + sessionToken
					+ "&getRadiologyReportImage=";

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("patientRadiologyReportId", radiologyReportId);

			fullURL += URLEncoder.encode(jsonObject.toString(), "UTF-8");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return downloadBytes(fullURL);

	}

	public static String uploadRadiologyReport(Context context, String fileName,
			String comment, String reportTypeCode, long encounterId,
			long patientRadiologyId, String fileExtension, String sessionToken,
			byte aData[]) {

		// Uploads a radiology report file; the multipart part is named "imaging." plus the file
		// extension.
		Resources resources = context.getResources();
		String server = resources
				.getString(R.string.ipaddress);
		String url = server + "XtrWS/Upload";

		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("sessionToken", sessionToken);
			data.put("methodName", "uploadRadiologyReport");

			// The encounterId argument is sent under the "patientId" key.
			data.put("patientId", encounterId);
			data.put("patientRadiologyId", patientRadiologyId);

			// The report type code is sent under "codeDescription".
			data.put("codeDescription", reportTypeCode);
			data.put("comment", comment);
			data.put("fileName", fileName);
			data.put("fileExtension", fileExtension);
			// aData must not be null, since its length is read here and the same array is sent as
			// the body.
			data.put("fileLength", aData.length);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return postMultipart(url, data, "imaging." + fileExtension, aData);
	}

	public ArrayList<PatientRecord> parsePatientRecords(String raw) {
		// Parses ten positional fields into PatientRecord; a blank line throws, because field 0
		// goes straight to Integer.parseInt.
		ArrayList<PatientRecord> records = new ArrayList<PatientRecord>();
		Log.i(logTag, "Group table data :-" + raw);
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			Log.d(logTag, "GROUP, splitByLine for " + i + " = "
					+ splitByLine[i]);
			String splitByRow[] = splitByLine[i].split("\\|");
			PatientRecord o = new PatientRecord();
			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					o.recordId = Integer.parseInt(splitByRow[0]);
					break;
				case 1:
					o.title = splitByRow[1];
					break;
				case 2:
					o.subtitle = splitByRow[2];
					break;
				case 3:
					// Count, size, rating and order are parsed only when non-blank after trimming,
					// so blank values keep their defaults.
					if (splitByRow[3] != null
							&& splitByRow[3].trim().length() > 0) {
						o.count = Integer.parseInt(splitByRow[3]);
					}
					break;
				case 4:
					if (splitByRow[4] != null
							&& splitByRow[4].trim().length() > 0) {
						o.size = Integer.parseInt(splitByRow[4]);
					}
					break;
				case 5:
					if (splitByRow[5] != null
							&& splitByRow[5].trim().length() > 0) {
						o.rating = Float.parseFloat(splitByRow[5]);
					}
					break;
				case 6:
					// Only a trimmed "0" gives false; any other text, such as "1" or "yes", gives
					// true.
					o.active = splitByRow[6].trim().equals("0") ? false : true;
					break;
				case 7:
					if (splitByRow[7] != null) {
						o.note = splitByRow[7];
					}
					break;
				case 8:
					o.code = splitByRow[8];
					break;
				case 9:
					if (splitByRow[9] != null
							&& splitByRow[9].trim().length() > 0) {
						o.order = Integer.parseInt(splitByRow[9]);
					}
					break;
				}
			}
			records.add(o);
		}
		return records;
	}

	public ArrayList<UsageStats> parseUsageStats(String raw) {
		// Parses nine numeric fields into UsageStats, reading each empty field as zero.
		ArrayList<UsageStats> records = new ArrayList<UsageStats>();
		Log.i(logTag, "Group table data :-" + raw);
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			Log.d(logTag, "GROUP, splitByLine for " + i + " = "
					+ splitByLine[i]);

			String splitByRow[] = splitByLine[i].split("\\|");
			UsageStats o = new UsageStats();
			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					// Empty fields are rewritten to "0" before parsing, so "10||5" gives endTime
					// 10, startTime 0 and bytesSent 5; trailing empty fields are already dropped
					// by split and keep their defaults.
					if (splitByRow[0].equals("")) {
						splitByRow[0] = "0";
					}
					o.endTime = Long.parseLong(splitByRow[0]);
					break;
				case 1:
					if (splitByRow[1].equals("")) {
						splitByRow[1] = "0";
					}
					o.startTime = Long.parseLong(splitByRow[1]);
					break;
				case 2:
					if (splitByRow[2].equals("")) {
						splitByRow[2] = "0";
					}
					o.bytesSent = Long.parseLong(splitByRow[2]);
					break;
				case 3:
					if (splitByRow[3].equals("")) {
						splitByRow[3] = "0";
					}
					o.bytesReceived = Long.parseLong(splitByRow[3]);
					break;
				case 4:
					if (splitByRow[4].equals("")) {
						splitByRow[4] = "0";
					}
					o.totalBytes = Long.parseLong(splitByRow[4]);
					break;
				case 5:
					if (splitByRow[5].equals("")) {
						splitByRow[5] = "0";
					}
					o.rate = Float.parseFloat(splitByRow[5]);
					break;
				case 6:
					if (splitByRow[6].equals("")) {
						splitByRow[6] = "0";
					}
					o.ratio = Float.parseFloat(splitByRow[6]);
					break;
				case 7:
					if (splitByRow[7].equals("")) {
						splitByRow[7] = "0";
					}
					o.lastUpdated = Long.parseLong(splitByRow[7]);
					break;
				case 8:
					if (splitByRow[8].equals("")) {
						splitByRow[8] = "0";
					}
					o.sampleCount = Integer.parseInt(splitByRow[8]);
					break;
				}

			}
			records.add(o);
		}
		return records;

	}

	public ArrayList<LabResult> parseLabResults(String raw) {
		// Parses thirteen positional fields into LabResult; most numeric fields read an empty
		// value as zero.
		ArrayList<LabResult> records = new ArrayList<LabResult>();
		Log.i(logTag, "Group table data :-" + raw);
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);
		for (int i = 0; i < splitByLine.length; i++) {
			Log.d(logTag, "GROUP, splitByLine for " + i + " = "
					+ splitByLine[i]);
			String splitByRow[] = splitByLine[i].split("\\|");
			LabResult o = new LabResult();
			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					if (splitByRow[0].equals("")) {
						splitByRow[0] = "0";
					}
					o.vitalId = Long.parseLong(splitByRow[0]);
					break;
				case 1:
					o.vitalName = splitByRow[1];
					break;
				case 2:
					o.vitalCode = splitByRow[2];
					break;
				case 3:
					if (splitByRow[3].equals("")) {
						splitByRow[3] = "0";
					}
					o.mlovId = Long.parseLong(splitByRow[3]);
					break;
				case 4:
					if (splitByRow[4].equals("")) {
						splitByRow[4] = "0";
					}
					o.toAge = Long.parseLong(splitByRow[4]);
					break;
				case 5:
					if (splitByRow[5].equals("")) {
						splitByRow[5] = "0";
					}
					o.fromAge = Long.parseLong(splitByRow[5]);
					break;
				case 6:
					o.vitalUnit = splitByRow[6];
					break;
				case 7:
					if (splitByRow[7].equals("")) {
						splitByRow[7] = "0";
					}
					o.minValue = Long.parseLong(splitByRow[7]);
					break;
				case 8:
					if (splitByRow[8].equals("")) {
						splitByRow[8] = "0";
					}
					o.maxValue = Long.parseLong(splitByRow[8]);
					break;
				case 9:
					if (splitByRow[9].equals("")) {
						splitByRow[9] = "0";
					}
					o.isDeleted = Integer.parseInt(splitByRow[9]);
					break;
				case 10:
					if (splitByRow[10].equals("")) {
						splitByRow[10] = "0";
					}
					o.sequenceNumber = Long.parseLong(splitByRow[10]);
					break;
				case 11:
					if (splitByRow[11].equals("")) {
						// The rewrite to "0.0" feeds Float.parseFloat, which gives 0.0 for the
						// steps value.
						splitByRow[11] = "0.0";
					}
					o.steps = Float.parseFloat(splitByRow[11]);
					break;
				case 12:
					// The last field has no empty check, so only a value that parses as a long is
					// accepted here.
					o.vitalTypeId = Long.parseLong(splitByRow[12]);
					break;
				}
			}
			records.add(o);
		}
		return records;
	}

	public ArrayList<ReminderSlot> parseReminderSlots(String raw) {
		// Parses seven-field reminder lines into ReminderSlot; the numeric fields have no empty
		// checks, so a blank or non-numeric field throws NumberFormatException.
		ArrayList<ReminderSlot> records = new ArrayList<ReminderSlot>();
		Log.i(logTag, "Group table data :-" + raw);
		String SPPattern = "\n";
		String[] splitByLine = raw.split(SPPattern);

		for (int i = 0; i < splitByLine.length; i++) {
			Log.d(logTag, "GROUP, splitByLine for " + i + " = "
					+ splitByLine[i]);

			String splitByRow[] = splitByLine[i].split("\\|");
			ReminderSlot o = new ReminderSlot();
			for (int j = 0; j < splitByRow.length; j++) {
				switch (j) {
				case 0:
					o.entryId = Long.parseLong(splitByRow[0]);
					break;
				case 1:
					o.hour = Integer.parseInt(splitByRow[1]);
					break;
				case 2:
					o.minute = Integer.parseInt(splitByRow[2]);
					break;
				case 3:
					o.startTime = Long.parseLong(splitByRow[3]);
					break;
				case 4:
					o.endTime = Long.parseLong(splitByRow[4]);
					break;
				case 5:
					o.repeatCount = Integer.parseInt(splitByRow[5]);
					break;
				case 6:
					o.label = splitByRow[6];
					break;
				}
			}
			records.add(o);
		}
		return records;
	}

}
