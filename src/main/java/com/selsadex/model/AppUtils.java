package com.selsadex.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.R;
import com.selsadex.controller.PinnedTrustManager;
import com.selsadex.locale.AppLocale;
import com.selsadex.permission.PermissionFragment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Static helpers shared by the screens of both apps: dates and times, sizes, keyboard, dialogs
 * and toasts, permissions, photos and files, links to other apps, input checks and the pinned
 * TLS set-up.
 */
public final class AppUtils {

	private static final String TAG = AppUtils.class.getSimpleName();

	/** Request code of the camera intent; the screens' onActivityResult handle it. */
	private static final int REQUEST_TAKE_PHOTO = 101;
	/** Request code of the file picker intent. */
	private static final int REQUEST_PICK_FILE = 104;
	/** Request code used when a location permission is asked for. */
	private static final int REQUEST_LOCATION_PERMISSION = 100;

	/** Weekday names, Monday first. */
	private static final String WEEKDAYS[] = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday", "Sunday" };

	/**
	 * File the last camera intent writes to; screens save and restore it with their state so the
	 * result can still be read after a restart.
	 */
	public static String currentPhotoPath;

	/**
	 * Whether the device is online, as reported to ServerCommunicator's callbacks.
	 */
	public enum ConfigType {
		NO_NETWORK, CONNECTED
	}

	private AppUtils() {
	}

	/**
	 * Called by each screen as it is created: puts the app's locale back as the process default,
	 * so dates are formatted the same way on every screen.
	 */
	public static void init() {
		if (AppLocale.defaultLocale != null && !AppLocale.defaultLocale.equals(Locale.getDefault())) {
			Locale.setDefault(AppLocale.defaultLocale);
		}
	}

	// ---- network and TLS ----

	public static ConfigType getNetworkStatus(Context context) {
		return NetworkHelper.isNetworkConnected(context) ? ConfigType.CONNECTED : ConfigType.NO_NETWORK;
	}

	/**
	 * The trust managers for every connection to the web service: the platform's chain check plus
	 * the public-key pins in string resource ssl_pins (comma-separated Base64 SHA-256 of the
	 * server's encoded public key).
	 */
	public static TrustManager[] getTrustManagers() {
		List<PinnedTrustManager.Pin> pins = new ArrayList<PinnedTrustManager.Pin>();
		String pinList = CoreSystemContext.getInstance().getString(R.string.ssl_pins);
		int index = 0;
		for (String pin : pinList.split(",")) {
			if (pin.trim().length() > 0) {
				pins.add(new PinnedTrustManager.Pin("pin" + index++, pin.trim()));
			}
		}
		return new TrustManager[] { new PinnedTrustManager(pins) };
	}

	/**
	 * Opens an HTTPS connection that trusts only the pinned server.
	 */
	public static HttpsURLConnection openHttpsConnection(URL url) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, getTrustManagers(), null);
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			throw new IOException("TLS set-up failed: " + e, e);
		}
		return connection;
	}

	/**
	 * Reads the whole stream as UTF-8 text, one "\n" after each line, and closes it.
	 */
	public static String readStream(InputStream input) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		return text.toString();
	}

	// ---- device and app ----

	/**
	 * The key of the local database: the Base64 SHA-256 of the package name, so each app has its
	 * own key and it stays the same from one launch to the next.
	 */
	public static String getDatabasePassword(Context context) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.error(TAG, "No database key: " + e);
			return "";
		}
	}

	/** The Android id of this device, sent when the device is registered. */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The installed versionCode, or 0 when the package cannot be read. */
	public static int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null ? info.versionCode : 0;
	}

	/** The installed versionName, or "" when the package cannot be read. */
	public static String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null && info.versionName != null ? info.versionName : "";
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The device's own phone number as the SIM reports it, or "" when it is unknown or the
	 * phone-state permission is missing.
	 */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = telephony != null ? telephony.getLine1Number() : null;
			return number != null ? number : "";
		} catch (SecurityException e) {
			return "";
		}
	}

	/** True when the GPS or the network location provider is switched on. */
	public static boolean isLocationEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	// ---- sizes ----

	/** Converts density-independent pixels to whole screen pixels. */
	public static int dpToPx(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/** Side padding of a card pager, so the neighbouring cards peek in: 30dp. */
	public static int getPagerPadding(Context context) {
		return dpToPx(context, 30f);
	}

	/** The display's size and density. */
	public static DisplayMetrics getScreenSize(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	// ---- keyboard ----

	/** Focuses the field and opens the soft keyboard for it. */
	public static void showKeyboard(View field, Activity activity) {
		field.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Closes the soft keyboard opened for the field. */
	public static void hideKeyboard(View field, Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
	}

	/**
	 * True when the visible part of the window is clearly smaller than the screen, which is the
	 * case while the soft keyboard is open.
	 */
	public static boolean isKeyboardShown(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		int screenHeight = root.getRootView().getHeight();
		return screenHeight > 0 && (screenHeight - visible.bottom) > screenHeight * 0.15;
	}

	// ---- messages and dialogs ----

	/** A long toast. */
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/** An alert with the message and an OK button; context must be an activity. */
	public static void showAlert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * A two-button question. Each listener is called (with a null view) when its button is
	 * tapped; the dialog closes either way.
	 */
	public static void showConfirmDialog(Activity activity, String title, String message, String positiveText,
			String negativeText, final View.OnClickListener positiveListener,
			final View.OnClickListener negativeListener) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (positiveListener != null) {
							positiveListener.onClick(null);
						}
					}
				}).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (negativeListener != null) {
							negativeListener.onClick(null);
						}
					}
				}).show();
	}

	/**
	 * Explains why a permission is needed; OK goes on to the request.
	 */
	public static void showRationale(Activity activity, String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, okListener).show();
	}

	/** Shows and returns a spinner dialog that the back key cannot close. */
	public static ProgressDialog showProgressDialog(Activity activity, String message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	// ---- permissions ----

	/**
	 * True when the permission is held. Otherwise it is requested with
	 * REQUEST_LOCATION_PERMISSION and false is returned; the activity's
	 * onRequestPermissionsResult goes on when it is granted.
	 */
	public static boolean checkPermission(Activity activity, String permission) {
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[] { permission }, REQUEST_LOCATION_PERMISSION);
		return false;
	}

	/**
	 * Asks for the permissions through a PermissionFragment, which shows the rationale for the
	 * request code when needed and calls the listener once they are granted (at once when they
	 * already are).
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode,
			PermissionFragment.PermissionListener listener) {
		Bundle arguments = new Bundle();
		arguments.putStringArray("permissions", permissions);
		arguments.putInt("permissionRequestCode", requestCode);
		PermissionFragment fragment = PermissionFragment.newInstance();
		fragment.setArguments(arguments);
		fragment.listener = listener;
		activity.getFragmentManager().beginTransaction().add(fragment, PermissionFragment.TAG).commit();
	}

	// ---- dates and times ----

	/**
	 * Re-formats a date text from one pattern to another; a text that does not match is returned
	 * as it is, and null gives "".
	 */
	public static String convertDateFormat(String value, String fromPattern, String toPattern) {
		if (value == null) {
			return "";
		}
		try {
			Date date = new SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(value);
			return new SimpleDateFormat(toPattern, Locale.ENGLISH).format(date);
		} catch (ParseException e) {
			Logger.debug(TAG, "Not a " + fromPattern + " date: " + value);
			return value;
		}
	}

	/**
	 * The date a text stands for, or null when it does not match the pattern.
	 */
	public static Date parseDate(String value, String pattern) {
		if (value == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The current date and time in the given pattern. */
	public static String formatNow(String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
	}

	/** "AM" or "PM" for the calendar's time. */
	public static String getAmPm(Calendar calendar) {
		return calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
	}

	/**
	 * A 24-hour "H:m" (or "H:m:s") time as "hh:mm a", so "8:0" gives "08:00 AM" and "17:30:00"
	 * gives "05:30 PM". Text that is not a time is returned as it is.
	 */
	public static String formatTime(String time) {
		if (time == null) {
			return "";
		}
		String[] parts = time.trim().split(":");
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
			calendar.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
			return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(calendar.getTime());
		} catch (NumberFormatException e) {
			return time;
		}
	}

	/** The weekday name for 1 = Monday ... 7 = Sunday; "" for other numbers. */
	public static String getDayName(int weekday) {
		return weekday >= 1 && weekday <= 7 ? WEEKDAYS[weekday - 1] : "";
	}

	/**
	 * An English month abbreviation ("Jan" ... "Dec") as the month's short name in the app
	 * locale; any other text is returned as it is.
	 */
	public static String localize(String monthAbbreviation) {
		String[] english = new DateFormatSymbols(Locale.ENGLISH).getShortMonths();
		for (int i = 0; i < 12; i++) {
			if (english[i].equalsIgnoreCase(monthAbbreviation)) {
				return DateFormatSymbols.getInstance().getShortMonths()[i];
			}
		}
		return monthAbbreviation;
	}

	/**
	 * Compares a date (month 1 to 12) with today: 0 when it is before today, 1 when it is today,
	 * 2 when it is after today.
	 */
	public static int compareWithToday(int year, int month, int day) {
		Calendar today = Calendar.getInstance();
		int todayValue = today.get(Calendar.YEAR) * 10000 + (today.get(Calendar.MONTH) + 1) * 100
				+ today.get(Calendar.DAY_OF_MONTH);
		int value = year * 10000 + month * 100 + day;
		return value < todayValue ? 0 : (value == todayValue ? 1 : 2);
	}

	/** True unless the date and time (month 1 to 12) are already past. */
	public static boolean isValidTime(int year, int month, int day, int hour, int minute) {
		Calendar chosen = Calendar.getInstance();
		chosen.set(year, month - 1, day, hour, minute, 59);
		return !chosen.before(Calendar.getInstance());
	}

	/** True when hour:minute lies within start..end, both ends included. */
	public static boolean isWithinTimeWindow(int startHour, int startMinute, int endHour, int endMinute, int hour,
			int minute) {
		int time = hour * 60 + minute;
		return time >= startHour * 60 + startMinute && time <= endHour * 60 + endMinute;
	}

	/** A separate calendar set to the same instant and zone. */
	public static Calendar copyCalendar(Calendar calendar) {
		return (Calendar) calendar.clone();
	}

	// ---- text ----

	/** True for null and for text that is empty after trimming. */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/** A phone number is valid when it has exactly ten digits. */
	public static boolean isValidPhone(String phone) {
		return phone != null && phone.trim().matches("\\d{10}");
	}

	/** Trims a name from the server and collapses inner runs of white space; null gives "". */
	public static String sanitize(String text) {
		return text == null ? "" : text.trim().replaceAll("\\s+", " ");
	}

	/** An enum-style name as words, so "LAB_TEST" gives "Lab Test". */
	public static String toTitleCase(String text) {
		StringBuilder result = new StringBuilder();
		for (String word : text.toLowerCase(Locale.ENGLISH).split("[_\\s]+")) {
			if (word.length() > 0) {
				if (result.length() > 0) {
					result.append(' ');
				}
				result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return result.toString();
	}

	/** HTML text as styled text for a TextView; null gives "". */
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		return Html.fromHtml(html == null ? "" : html);
	}

	/** Prices with grouping and two decimals, for example 1,250.00. */
	public static NumberFormat getPriceFormat() {
		NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		return format;
	}

	/**
	 * Cuts a long text to maxLines lines ending in "... " and a tappable moreText that shows the
	 * whole text again. With collapse false the whole text is shown. Call after layout.
	 */
	public static void makeExpandable(final Activity activity, final TextView textView, final int maxLines,
			final String moreText, boolean collapse) {
		if (textView.getTag(R.id.tag_full_text) == null) {
			textView.setTag(R.id.tag_full_text, textView.getText());
		}
		final CharSequence fullText = (CharSequence) textView.getTag(R.id.tag_full_text);
		if (!collapse || textView.getLayout() == null || textView.getLayout().getLineCount() <= maxLines) {
			textView.setText(fullText);
			return;
		}
		int end = textView.getLayout().getLineEnd(maxLines - 1) - moreText.length() - 4;
		SpannableStringBuilder shortText = new SpannableStringBuilder(fullText.subSequence(0, Math.max(0, end)));
		shortText.append("... ");
		int start = shortText.length();
		shortText.append(moreText);
		shortText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				makeExpandable(activity, textView, maxLines, moreText, false);
			}

			@Override
			public void updateDrawState(TextPaint paint) {
				super.updateDrawState(paint);
				paint.setUnderlineText(false);
			}
		}, start, shortText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(shortText);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Shows how many reminders are set: the count view shows the number, or is hidden when there
	 * are none, and the label is marked selected while any are set. Null views are skipped.
	 */
	public static void updateReminderLabel(int count, TextView label, TextView countView) {
		if (countView != null) {
			countView.setText(String.valueOf(count));
			countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
		if (label != null) {
			label.setSelected(count > 0);
		}
	}

	// ---- photos and files ----

	/** Makes sure the shared pictures folder that camera photos go to exists. */
	public static void ensureImageDirectory() {
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!directory.exists() && !directory.mkdirs()) {
			Logger.error(TAG, "Cannot create " + directory);
		}
	}

	/** Starts the camera for a photo into a new file (REQUEST_TAKE_PHOTO). */
	public static void openCamera(Activity activity) {
		Intent intent = cameraIntent();
		if (intent != null) {
			activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		}
	}

	/** Starts the camera with the result going to the fragment (REQUEST_TAKE_PHOTO). */
	public static void openCamera(Fragment fragment) {
		Intent intent = cameraIntent();
		if (intent != null) {
			fragment.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		}
	}

	private static Intent cameraIntent() {
		ensureImageDirectory();
		Context app = CoreSystemContext.getInstance();
		File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"IMG_" + formatNow("yyyyMMdd_HHmmss") + ".jpg");
		currentPhotoPath = photo.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", photo));
		return intent;
	}

	/** Lets the user pick any openable file (REQUEST_PICK_FILE). */
	public static void openFilePicker(Activity activity) {
		activity.startActivityForResult(filePickerIntent(), REQUEST_PICK_FILE);
	}

	/** Lets the user pick a file, with the result going to the fragment (REQUEST_PICK_FILE). */
	public static void openFilePicker(Fragment fragment) {
		fragment.startActivityForResult(filePickerIntent(), REQUEST_PICK_FILE);
	}

	private static Intent filePickerIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/**
	 * Decodes an image file, scaled down by powers of two until neither side exceeds 1024
	 * pixels; null when the file is not an image.
	 */
	public static Bitmap loadBitmap(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / options.inSampleSize > 1024 || bounds.outHeight / options.inSampleSize > 1024) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	/** The bitmap as PNG bytes; null for a null bitmap. */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Downloads and decodes an image (HTTPS through the pinned connection); null on failure. */
	public static Bitmap downloadBitmap(String address) {
		InputStream input = null;
		try {
			URL url = new URL(address);
			input = "https".equalsIgnoreCase(url.getProtocol()) ? openHttpsConnection(url).getInputStream()
					: url.openStream();
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			Logger.error(TAG, "Image download failed: " + e);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Logger.error(TAG, "close: " + e);
				}
			}
		}
	}

	// ---- other apps ----

	/** Opens the dialer with the number filled in. */
	public static void dialNumber(Activity activity, String number) {
		startIfPossible(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())));
	}

	/** Opens a mail app with the address, subject and text filled in. */
	public static void sendEmail(Activity activity, String subject, String body, String address) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address == null ? "" : address.trim())));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startIfPossible(activity, intent);
	}

	/** Shows driving directions between two points in a maps app. */
	public static void openDirections(Activity activity, double fromLatitude, double fromLongitude,
			double toLatitude, double toLongitude) {
		openDirections(activity, fromLatitude + "," + fromLongitude, toLatitude + "," + toLongitude);
	}

	/**
	 * Shows directions from one place to another, each an address or "lat,lng"; an empty start
	 * means the current location.
	 */
	public static void openDirections(Activity activity, String from, String to) {
		try {
			String address = "http://maps.google.com/maps?" + (isEmpty(from) ? "" : "saddr=" + URLEncoder.encode(from, "UTF-8") + "&")
					+ "daddr=" + URLEncoder.encode(to, "UTF-8");
			startIfPossible(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
		} catch (IOException e) {
			Logger.error(TAG, "Directions not opened: " + e);
		}
	}

	/** Opens this app's page in the store app, or in the browser when there is no store app. */
	public static void openStoreListing(Activity activity) {
		String packageName = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			startIfPossible(activity, new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	private static void startIfPossible(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast(activity, "No app found to open this.");
		}
	}
}
