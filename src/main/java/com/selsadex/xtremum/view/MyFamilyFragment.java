/*
 * Shows one family member's profile card inside the host activity and sends taps on it to that
 * member's detail screens. newInstance puts a member id in the arguments, and onActivityCreated
 * looks that id up in the host MyFamilyActivity, falling back to the copy stored under "member" in
 * ObjectStore, which onSaveInstanceState rewrites. onCreateView must run first, because
 * onActivityCreated fills the views it binds. The photo comes from member.photo when present,
 * otherwise from JsonImageLoader, whose reply reaches onImageLoaded with the member as its data.
 * The fragment adds itself to member.listeners and takes itself out again in onDestroyView.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.callback.BytesCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ObjectStore;
import com.selsadex.controller.image.JsonImageLoader;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.RoundedImageView;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built through newInstance so the member id lives in the arguments bundle, which the framework
 * restores along with the fragment; the framework itself calls the empty constructor.
 */
@SuppressLint("ValidFragment")
public class MyFamilyFragment extends Fragment implements View.OnClickListener, BytesCallback, JsonImageLoader.ImageCallback {
	/**
	 * Application context, assigned in onActivityCreated and null before that.
	 */
	Context context;
	/**
	 * The member on display; the image loader also receives it as callback data, and ObjectStore
	 * keeps a copy under "member".
	 */
	PatientRegistration member;
	private CustomizableTextView memberNameView;
	private TextView birthDateView;
	private TextView bloodGroupView;
	private TextView mrnView;
	private RoundedImageView profileImage;
	private ImageButton appointmentsButton;
	private ImageButton medicationButton;
	private ImageButton labsButton;
	private ImageButton documentsButton;
	String relation;
	private ImageButton shareButton;
	private LinearLayout bottomMenu;
	private RelativeLayout mainContainer;
	private AppPreferences sessionManager;

	JsonImageLoader imageLoader;
	/**
	 * Photo endpoint with the session token attached; getPatientPhoto is left empty and the
	 * patient id goes in requestParams.
	 */
	String thumbUrl;
	JSONObject requestParams;

	public MyFamilyFragment() {
	}

	/**
	 * Reformats a date string and splits it on commas, e.g. "05 Mar, 1990 10:15:00 AM" becomes
	 * "Mar, 05, 1990" and then ["Mar", " 05", " 1990"], leading spaces kept.
	 */
	private static String[] splitDate(String date) {
		SimpleDateFormat inputFormat = new SimpleDateFormat( "dd MMM, yyyy HH:mm:ss aa");
		String[] arrayDate = null;
		try {
			Date dateObject = inputFormat.parse(date);
			SimpleDateFormat outputFormat = new SimpleDateFormat("MMM, dd, yyyy");
			String parsedDate = outputFormat.format(dateObject);
			System.out.print("Date = " + parsedDate);
			arrayDate = parsedDate.split(",");

			Logger.info("TAG", "DATE, Month = " + arrayDate[0].toUpperCase());
			Logger.info("TAG", "DATE, Day and year = " + arrayDate[1] + "," + arrayDate[2]); 
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Null when the input does not parse.
		return arrayDate;

	}

	/**
	 * The member id travels in the arguments, not a field, so it is still there after the fragment
	 * is recreated.
	 */
	public static MyFamilyFragment newInstance(long pId) {
		MyFamilyFragment f = new MyFamilyFragment();

		Bundle args = new Bundle();
		args.putLong("memberId", pId);

		f.setArguments(args);

		return f;
	}


	/**
	 * Passes the same spaced name the card shows, member.version as patientId and member.patientId
	 * as personId, plus the action string that tells the target screen what to open.
	 */
	private void launchMemberActivity(String action) {
		final Intent intent = new Intent(context, MyFamilyMemberMasterActivity.class);
		intent.putExtra("patientName", member.givenName + " " + member.address + " " + member.familyName);
		intent.putExtra("patientId", member.version);
		intent.putExtra("personId", member.patientId);
		intent.putExtra("action", action);
		startActivity(intent);
	}

	/**
	 * Returns null instead of throwing when decoding runs out of memory, fails, or imageBytes is
	 * null; BitmapFactory also returns null for bytes it cannot decode.
	 */
	private static Bitmap decodeBitmap (byte[] imageBytes) {
		Bitmap bitmap = null;

		try {
			bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		} catch (OutOfMemoryError outOfMemoryError) {
		} catch (Exception exception) {
		}

		return bitmap;
	}

	/**
	 * Only called for the loader started in onActivityCreated, where the member was passed as
	 * data, so the cast to PatientRegistration holds.
	 */
	@Override
	public final void onImageLoaded (final ImageView imageView, final byte[] imageBytes, final Object data) {
		//  Invoked from a background thread.
		Activity activity = getActivity();
		// Once the fragment is detached there is no activity to post to, so the result is dropped.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run () {
					Logger.debug("TAG", "BITMAP, imageBytes = " + imageBytes);
					PatientRegistration patient = (PatientRegistration) data;
					Bitmap imageBitmap = null;
					if (imageBytes != null) {
						imageBitmap = decodeBitmap(imageBytes);
						// A photo is kept on the member only if it decodes, so later displays
						// never retry bad bytes.
						if (imageBitmap == null)
							patient.setPhoto((byte[]) null);
						else
							patient.setPhoto(imageBytes);
					} else {
						patient.setPhoto((byte[]) null);
						// No bytes: a placeholder chosen by comparing member.insurance with
						// AppConstants.maleValue goes in the background.
						if (patient.insurance.equals(AppConstants.maleValue)) {
							profileImage.setBackgroundResource(R.drawable.family_profile_holder);
						} else
							profileImage.setBackgroundResource(R.drawable.family_profile_holder_female);
					}
					Logger.debug("TAG", "BITMAP, imageBitmap = " + imageBitmap);
					// A null bitmap clears the foreground so the placeholder background shows
					// through.
					imageView.setImageBitmap(imageBitmap);
				}
			});
		}
	}


	/**
	 * Unlike decodeBitmap this decodes without catching errors and sets the bitmap on the calling
	 * thread.
	 */
	@Override
	public final void onBytes (byte[] imageBytes) {
		if (imageBytes != null) {

			//set picture
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			profileImage.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		context = getActivity().getApplicationContext();
		long memberId = getArguments().getLong("memberId");

		// Prefer the host's live member and refresh the stored copy; if the host has none, for
		// example after recreation, use the copy saved earlier.
		member = ((MyFamilyActivity)getActivity()).getPatient(memberId);
		if (member == null) {
			member = (PatientRegistration) ObjectStore.read(context, "member");
		} else {
			ObjectStore.write(context, "member", member);
		}
		// The listener list may be missing on a stored copy, so it is created on first use.
		if (member.listeners == null)
			member.listeners = new ArrayList<>();
		member.listeners.add(this);


		imageLoader = new JsonImageLoader(context);
		imageLoader.callback = this;

		// Request body for the photo download; patientId takes member.version, the same value sent
		// as patientId to the detail screens.
		requestParams = new JSONObject();
		try {
			requestParams.put("client", "apa");
			requestParams.put("version", "1.0");
			requestParams.put("patientId", member.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sessionManager = AppPreferences.getInstance(context);
		String sessionTokenData = sessionManager.getString("TOKEN");
		
		thumbUrl = context.getResources().getString(R.string.ipaddress) + "XtrWS/RegistrationInfoRead?token=" + sessionTokenData + "&getPatientPhoto=";

		memberNameView.setText(member.givenName + " " + member.address + " " + member.familyName);

		String date = member.city;
		String inputDateFormat = "dd MMM, yyyy HH:mm:ss aa";
		String outputDateFormat = "MMM dd, yyyy";
		// member.city is read as a date in inputDateFormat, e.g. "05 Mar, 1990 10:15:00 AM" gives
		// "Mar 05, 1990".
		String newDate = AppUtils.convertDateFormat(date, inputDateFormat, outputDateFormat);
		splitDate(date);

		// INVISIBLE rather than GONE keeps the row's space when there is no blood group.
		if (!member.visitType.equals("")) {
			bloodGroupView.setVisibility(View.VISIBLE);
			String grp = member.visitType.toString();
			bloodGroupView.setText("Blood group : " + grp);
		} else {
			bloodGroupView.setText("");
			bloodGroupView.setVisibility(View.INVISIBLE);
		}
		birthDateView.setText(newDate);


		// A stored photo is shown at once; the network is used only when none is stored.
		if (member.photo != null) {
			byte[] profileImageBytes = member.photo;
			Logger.debug("TAG", "IMAGE, member has imageBytes");
			Bitmap bitmap = decodeBitmap(profileImageBytes);
			profileImage.setImageBitmap(bitmap);
		} else {
			if (member.insurance.equals(AppConstants.maleValue)) {
				profileImage.setBackgroundResource(R.drawable.family_profile_holder);
			} else
				profileImage.setBackgroundResource(R.drawable.family_profile_holder_female);
			// The session token is left out of the log
			Logger.debug("TAG", "DATAEVENT, newsAndUpdate.getThumbUrl() = " + thumbUrl.substring(0, thumbUrl.indexOf("?")));
			// Asynchronous; the result arrives in onImageLoaded, which saves the bytes on the
			// member.
			imageLoader.displayImage(thumbUrl, profileImage, requestParams, member);
		}

		// A missing MRN shows the not-assigned text instead of an empty field.
		if (member.mrn != null) {
			mrnView.setText(member.mrn);
		} else {
			mrnView.setText(getString(R.string.pid_not_assigned));
		}

		// All these views go to onClick, which tells them apart by view id.
		mainContainer.setOnClickListener(this);
		appointmentsButton.setOnClickListener(this);
		medicationButton.setOnClickListener(this);
		labsButton.setOnClickListener(this);
		documentsButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		mainContainer.setOnClickListener(this);
		relation = member.referrer.toString();
		if (relation.equalsIgnoreCase("SELF")) {

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.gravity = Gravity.CENTER;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// Request code 101 with RESULT_OK is the only case handled; any other result leaves the
		// picture as it is.
		if (resultCode == Activity.RESULT_OK && requestCode == 101 && getActivity() != null) {
			// Refresh the profile picture from the member's stored photo
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public final void run () {
					byte[] imageBytes = member.photo;
					Bitmap imageBitmap = null;
					// Only a stored photo redraws the picture; with none, the current image and
					// placeholder stay.
					if (imageBytes != null) {
						imageBitmap = decodeBitmap(imageBytes);
						if (imageBitmap == null) {
							member.setPhoto((byte[]) null);
						} else {
							member.setPhoto(imageBytes);
						}

						profileImage.setImageBitmap(imageBitmap);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		// Each id maps to one action string for MyFamilyMemberMasterActivity; ids not listed do
		// nothing.
		int id = view.getId();
		if (id == R.id.imgAppointments) {
			launchMemberActivity("showAppointments");
		} else if (id == R.id.imgLabs) {
			launchMemberActivity("showLabtest");
		} else if (id == R.id.imgMedication) {
			launchMemberActivity("showMedication");
		} else if (id == R.id.imgDocuments) {
			launchMemberActivity("showDocuments");
		} else if (id == R.id.rltMainContainer) {
			launchMemberActivity("showMemberDetail");
		} else if (id == R.id.imgShare) {
			// The share screen gets only the given name, not the full name.
			final Intent intent = new Intent(context, ShareHealthProfile.class);
			intent.putExtra("patientName", member.givenName);
			intent.putExtra("patientId", member.version);
			intent.putExtra("personId", member.patientId);
			startActivity(intent);
		}

	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.myfamilyfragment_layout, container, false);
		memberNameView = (CustomizableTextView) view.findViewById(R.id.txtMemberName);
		birthDateView = (TextView) view.findViewById(R.id.txtBirthDate);
		bloodGroupView = (TextView) view.findViewById(R.id.txtMemberBloodGrp);
		mrnView = (TextView) view.findViewById(R.id.txtMemberMrn);
		bottomMenu = (LinearLayout) view.findViewById(R.id.lnrBottomMenu);

		appointmentsButton = (ImageButton) view.findViewById(R.id.imgAppointments);
		medicationButton = (ImageButton) view.findViewById(R.id.imgMedication);
		labsButton = (ImageButton) view.findViewById(R.id.imgLabs);
		documentsButton = (ImageButton) view.findViewById(R.id.imgDocuments);
		View horizontalViewTop = view.findViewById(R.id.viewHorizotalBarTop);
		View horizontalViewBottom = view.findViewById(R.id.viewHorizotalBarBottom);

		MetropolisDatabase appDatabase = MetropolisDatabase.getInstance(context);
		appDatabase.getDatabase();
		shareButton = (ImageButton) view.findViewById(R.id.imgShare);
		// A missing setting or "Yes" in any letter case shows the share button; any other value
		// hides it.
		String shareOnCH = appDatabase.getAccountConfigValue("SHOW_SHARE_ON_CH", AppConstants.emptyTextA);
		boolean doShowShare = false;
		if (shareOnCH == null || shareOnCH.equalsIgnoreCase("Yes"))
			doShowShare = true;
		if (doShowShare) {
			shareButton.setVisibility(View.VISIBLE);
		} else {
			shareButton.setVisibility(View.GONE);
		}

		// The package name decides whether the bottom menu and its bars show; the second package
		// also forces the share button visible, overriding the setting above.
		String applicationPackageName = getActivity().getPackageName();
		if (applicationPackageName.equals("com.selsadex.xtremum")) {
			bottomMenu.setVisibility(View.VISIBLE);
			horizontalViewTop.setVisibility(View.VISIBLE);
			horizontalViewBottom.setVisibility(View.VISIBLE);
		} else if (applicationPackageName.equalsIgnoreCase("com.selsadex.manipalcampusclinics")) {
			shareButton.setVisibility(View.VISIBLE);
			bottomMenu.setVisibility(View.VISIBLE);
			horizontalViewTop.setVisibility(View.VISIBLE);
			horizontalViewBottom.setVisibility(View.VISIBLE);
		} else {
			bottomMenu.setVisibility(View.GONE);
			horizontalViewTop.setVisibility(View.GONE);
			horizontalViewBottom.setVisibility(View.GONE);
		}

		profileImage = (RoundedImageView) view.findViewById(R.id.imgMemberProfile);
		mainContainer = (RelativeLayout) view.findViewById(R.id.rltMainContainer);

		// Only low-density screens get new layout params; other densities keep the layout file's
		// values.
		int density = getResources().getDisplayMetrics().densityDpi;
		switch (density) {

			case DisplayMetrics.DENSITY_LOW:
				FrameLayout.LayoutParams mainContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mainContainer.setLayoutParams(mainContainerParams);
				break;
		}
		return view;
	}


	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		Logger.debug("TAG", "SAVED, MyFamilyFragment, onSaveInstanceState");

		// Keeps the stored copy current so onActivityCreated can restore the member when the host
		// cannot supply it.
		ObjectStore.write(context, "member", member);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroyView () {
		// Undoes the registration from onActivityCreated so the member no longer refers to this
		// fragment once its views are gone.
		if (member != null && member.listeners != null)
			member.listeners.remove(this);
		super.onDestroyView();
	}
}
