/*
 * Shows a family member's profile: header details taken from the host activity's member, four
 * summary cards (problems, medications, allergies, vitals) in a horizontal pager, and shortcuts to
 * detail fragments. onActivityCreated binds the views, fetches the four models from the
 * application context by the member's version, registers as a listener on each model still
 * loading, and renders every card. The load callbacks then mark their model loaded and re-render
 * that card on the UI thread. onResume refreshes the header whenever the screen returns. Tapping
 * the photo opens a Camera/Gallery dialog, and the choice passes through PhotoSourceClickListener
 * and PhotoPermissionListener to a cropper whose result comes back to onActivityResult.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsadex.BaseFragment;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.BatchCallback;
import com.selsadex.callback.ItemsCallback;
import com.selsadex.callback.NoticeListCallback;
import com.selsadex.callback.ResultCallback;
import com.selsadex.model.Allergy;
import com.selsadex.model.AllergyManager;
import com.selsadex.model.Alarm;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.ApiClient;
import com.selsadex.model.DiagnosisModel;
import com.selsadex.model.FileCache;
import com.selsadex.model.FileMeta;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Medication;
import com.selsadex.model.MedicationCache;
import com.selsadex.model.Vital;
import com.selsadex.model.VitalMeasurement;
import com.selsadex.model.VitalsModel;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.RoundedImageView;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.widget.sidemenubar.SideMenuFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each callback interface serves one model: ResultCallback the problems model, NoticeListCallback
 * medications, ItemsCallback allergies and BatchCallback vitals. Each callback re-renders its card
 * from the model's own list rather than from the list it receives.
 */
public class FamilyMemberProfile extends BaseFragment implements
		View.OnClickListener, ItemsCallback, NoticeListCallback, ResultCallback,
		BatchCallback {
	public static final String TAG = FamilyMemberProfile.class.getSimpleName();
	public static final Uri PROFILE_URI = new Uri.Builder()
			.scheme("personal_details").authority("profile").build();
	private Context context;
	private View rootView;
	private CustomizableTextView memberNameText;
	private TextView birthDateText;
	private TextView bloodGroupText;
	private TextView mrnText;
	private ImageButton appointmentsButton;
	private ImageButton medicationButton;
	private ImageButton labsButton;
	private ImageButton documentsButton;
	private ImageButton sideMenuButton;
	private ImageButton homeButton;
	private ImageButton shareButton;
	private RoundedImageView profileImage;
	private FamilyMemberProfile.ProfilePagerAdapter pagerAdapter;
	/**
	 * Package-private, like pagePadding, because PagerPaddingListener reads both to reset the
	 * pager's padding when the selected page changes.
	 */
	ViewPager pager;
	private LinearLayout problemContainer, medicationContainer, allergyContainer, vitalsContainer;
	private RelativeLayout problemHeader, medicationHeader, allergyHeader, vitalsHeader;
	/**
	 * Captured in onActivityCreated; the render methods post their work to it and do nothing while
	 * it is still null.
	 */
	private Activity activity;
	private PatientRegistration member;
	private LayoutInflater inflater;
	private ProgressBar problemProgress, medicationProgress, allergyProgress, vitalsProgress;
	private TextView noProblemText, noMedicationText, noAllergyText, noVitalText;
	private LinearLayout noProblemLayout, noMedicationLayout, noAllergyLayout, noVitalLayout;
	private ImageView noProblemImage, noMedicationImage, noAllergyImage, noVitalImage;
	private MedicationCache medicationCache;
	private DiagnosisModel diagnosisModel;
	private AllergyManager allergyManager;
	private VitalsModel vitalsModel;
	/**
	 * Horizontal padding from AppUtils.getPagerPadding, which PagerPaddingListener puts on the
	 * left, or on the right for the last page.
	 */
	int pagePadding;
	private MetropolisDatabase database;
	private ApiClient apiClient;
	private FileCache fileCache;
	private Typeface regularFont, semiboldFont, lightFont;

	/**
	 * Delegates to the host's showFragment only when the host is a MyFamilyMemberMasterActivity;
	 * under any other host, or once detached, the call does nothing.
	 */
	private void showFragment(Fragment fragment, int enter, int exit) {
		if (getActivity() != null
				&& getActivity() instanceof MyFamilyMemberMasterActivity) {
			((MyFamilyMemberMasterActivity) getActivity()).showFragment(fragment, enter,
					exit);
		}
	}

	/**
	 * Retaining the instance keeps fields such as the models and fonts when the activity is
	 * recreated, while the view itself is rebuilt through onCreateView and onActivityCreated.
	 */
	public FamilyMemberProfile() {
		setRetainInstance(true);
	}

	/**
	 * Pages are not inflated: each position returns one of the four card layouts already inside
	 * rootView, so the layout must hold all four containers. Positions 0 to 3 match the indexes
	 * that onClick stores with setPendingPosition.
	 */
	class ProfilePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Nothing is removed, because the pages are the layout's own views, which instantiateItem
		 * hands back rather than adds.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		/**
		 * Maps positions 0 to 3 onto problems, medications, allergies and vitals. The header is
		 * looked up inside each card's own container because every card uses the same lnrHeader
		 * id, and its background is cleared.
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			int viewId = 0;
			switch (position) {
			case 0:
				viewId = R.id.rltProblemContainer;
				break;
			case 1:
				viewId = R.id.rltMedicationContainer;
				break;
			case 2:
				viewId = R.id.rltAllergyContainer;
				break;
			case 3:
				viewId = R.id.rltVitalsContainer;
				break;
			}

			RelativeLayout container = (RelativeLayout) rootView
					.findViewById(viewId);
			View headerLayout = container
					.findViewById(R.id.lnrHeader);
			headerLayout.setBackgroundResource(0);

			return container;
		}

		/**
		 * Each page takes 96% of the pager width, so about 4% of the neighbouring card stays
		 * visible at the edge.
		 */
		@Override
		public float getPageWidth(int position) {
			return 0.96f;
		}

		/**
		 * Returning null means the adapter gives the pager no state to save or restore.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Parses text in the pattern dd MMM, yyyy HH:mm:ss aa, reformats it as MMM, dd, yyyy and
	 * splits on commas. For example, "05 Mar, 1990 10:30:00 AM" becomes "Mar, 05, 1990", which
	 * splits into "Mar", " 05" and " 1990", with the leading spaces kept. On a ParseException the
	 * stack trace is printed and null is returned.
	 */
	private static String[] splitDate(String date) {
		String monthDayYear[] = null;
		SimpleDateFormat format = new SimpleDateFormat(
				"dd MMM, yyyy HH:mm:ss aa");

		try {
			Date checkInDate = format.parse(date);

			SimpleDateFormat sdf = new SimpleDateFormat("MMM, dd, yyyy");
			String dateText = sdf.format(checkInDate);
			System.out.print("Date = " + dateText);

			monthDayYear = dateText.split(",");
			Logger.info("TAG", "DATE, Month = " + monthDayYear[0].toUpperCase());
			Logger.info("TAG", "DATE, Day and year = " + monthDayYear[1] + ","
					+ monthDayYear[2]);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return monthDayYear;
	}

	/**
	 * Needs rootView from onCreateView and a MyFamilyMemberMasterActivity host, since the cast
	 * that reads member is not checked.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		context = activity.getApplicationContext();
		inflater = getLayoutInflater(savedInstanceState);
		database = MetropolisDatabase.getInstance(activity.getApplicationContext());
		database.getDatabase();
		apiClient = ApiClient.getInstance(context);
		fileCache = FileCache.getInstance(context);
		regularFont = Typeface.createFromAsset(context.getAssets(),
				"fonts/OpenSans-Regular.ttf");
		lightFont = Typeface
				.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf");
		semiboldFont = Typeface.createFromAsset(context.getAssets(),
				"fonts/OpenSans-Semibold.ttf");
		this.pagerAdapter = new ProfilePagerAdapter();
		member = ((MyFamilyMemberMasterActivity) activity).member;

		memberNameText = (CustomizableTextView) rootView
				.findViewById(R.id.txtMemberName);
		birthDateText = (TextView) rootView.findViewById(R.id.txtBirthDate);
		bloodGroupText = (TextView) rootView.findViewById(R.id.txtMemberBloodGrp);
		mrnText = (TextView) rootView.findViewById(R.id.txtMemberMrn);
		appointmentsButton = (ImageButton) rootView.findViewById(R.id.imgAppointments);
		medicationButton = (ImageButton) rootView.findViewById(R.id.imgMedication);
		labsButton = (ImageButton) rootView.findViewById(R.id.imgLabs);
		documentsButton = (ImageButton) rootView.findViewById(R.id.imgDocuments);
		sideMenuButton = (ImageButton) rootView.findViewById(R.id.imgSideMenuHandle);
		shareButton = (ImageButton) rootView.findViewById(R.id.imgShare);
		homeButton = (ImageButton) rootView.findViewById(R.id.imgHome);
		profileImage = (RoundedImageView) rootView
				.findViewById(R.id.imgMemberProfile);
		problemContainer = (LinearLayout) rootView
				.findViewById(R.id.lnrProblemContainer);
		medicationContainer = (LinearLayout) rootView
				.findViewById(R.id.lnrMedicationContainer);
		allergyContainer = (LinearLayout) rootView
				.findViewById(R.id.lnrAllergyContainer);
		vitalsContainer = (LinearLayout) rootView.findViewById(R.id.lnrVitalsContainer);
		problemHeader = (RelativeLayout) rootView
				.findViewById(R.id.rltProblemContainer);
		medicationHeader = (RelativeLayout) rootView
				.findViewById(R.id.rltMedicationContainer);
		allergyHeader = (RelativeLayout) rootView
				.findViewById(R.id.rltAllergyContainer);
		vitalsHeader = (RelativeLayout) rootView
				.findViewById(R.id.rltVitalsContainer);
		problemProgress = (ProgressBar) rootView.findViewById(R.id.pbProblemLoading);
		medicationProgress = (ProgressBar) rootView
				.findViewById(R.id.pbMedicationLoading);
		allergyProgress = (ProgressBar) rootView.findViewById(R.id.pbAllergyLoading);
		vitalsProgress = (ProgressBar) rootView.findViewById(R.id.pbVitalsLoading);

		noProblemLayout = (LinearLayout) rootView.findViewById(R.id.lnrNoProblem);
		noMedicationLayout = (LinearLayout) rootView.findViewById(R.id.lnrNoMedication);
		noAllergyLayout = (LinearLayout) rootView.findViewById(R.id.lnrNoAllergy);
		noVitalLayout = (LinearLayout) rootView.findViewById(R.id.lnrNoVitals);

		noProblemText = (TextView) noProblemLayout.findViewById(R.id.txtNoData);
		noMedicationText = (TextView) noMedicationLayout.findViewById(R.id.txtNoData);
		noAllergyText = (TextView) noAllergyLayout.findViewById(R.id.txtNoData);
		noVitalText = (TextView) noVitalLayout.findViewById(R.id.txtNoData);

		noProblemImage = (ImageView) noProblemLayout.findViewById(R.id.imgNoData);
		noMedicationImage = (ImageView) noMedicationLayout.findViewById(R.id.imgNoData);
		noAllergyImage = (ImageView) noAllergyLayout.findViewById(R.id.imgNoData);
		noVitalImage = (ImageView) noVitalLayout.findViewById(R.id.imgNoData);

		noProblemText.setText(getString(R.string.no_problem_added));
		noMedicationText.setText(getString(R.string.no_medication_added));
		noAllergyText.setText(getString(R.string.no_allergy_added));
		noVitalText.setText(getString(R.string.no_vital_added));

		noProblemImage.setBackgroundResource(R.drawable.ic_problem_na);
		noMedicationImage.setBackgroundResource(R.drawable.ic_medication_na);
		noAllergyImage.setBackgroundResource(R.drawable.ic_allergy_na);
		noVitalImage.setBackgroundResource(R.drawable.ic_vital_na);

		// The share button shows when SHOW_SHARE_ON_CH comes back null or equals "Yes" ignoring
		// case, so "yes" shows it and "No" hides it with GONE.
		String isShareVisible = database.getAccountConfigValue("SHOW_SHARE_ON_CH",
				AppConstants.emptyTextA);
		boolean shouldShareBeVisible = isShareVisible == null
				|| isShareVisible.equalsIgnoreCase("Yes");

		if (shouldShareBeVisible) {
			shareButton.setVisibility(View.VISIBLE);
		} else {
			shareButton.setVisibility(View.GONE);
		}

		mrnText.setVisibility(View.VISIBLE);

		appointmentsButton.setOnClickListener(this);
		medicationButton.setOnClickListener(this);
		labsButton.setOnClickListener(this);
		documentsButton.setOnClickListener(this);

		sideMenuButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);

		// The four card containers themselves are the click targets; onClick matches their rlt ids
		// to open the full section and to remember the pager page.
		problemHeader.setOnClickListener(this);
		medicationHeader.setOnClickListener(this);
		allergyHeader.setOnClickListener(this);
		vitalsHeader.setOnClickListener(this);

		profileImage.setOnClickListener(this);

		// All cards share one header layout, so each label and arrow is looked up inside that
		// card's container rather than in rootView.
		CustomizableTextView problemsHeading = (CustomizableTextView) problemHeader
				.findViewById(R.id.txtHeaderLabel);
		problemsHeading.setText("Problems");
		configureHeader(problemHeader);

		CustomizableTextView medicationsHeading = (CustomizableTextView) medicationHeader
				.findViewById(R.id.txtHeaderLabel);
		medicationsHeading.setText("Medications");
		configureHeader(medicationHeader);

		CustomizableTextView allergiesHeading = (CustomizableTextView) allergyHeader
				.findViewById(R.id.txtHeaderLabel);
		allergiesHeading.setText("Allergies");
		configureHeader(allergyHeader);

		CustomizableTextView vitalsHeading = (CustomizableTextView) vitalsHeader
				.findViewById(R.id.txtHeaderLabel);
		vitalsHeading.setText("Vitals");
		configureHeader(vitalsHeader);

		pager = (ViewPager) rootView.findViewById(R.id.pager);
		// Turning clip-to-padding off lets cards draw into the padding set by
		// PagerPaddingListener. An offscreen limit of 4 keeps all four cards attached to the
		// pager.
		pager.setClipToPadding(false);
		pager.setOffscreenPageLimit(4);
		pager.setPageMargin(5);

		pagePadding = AppUtils.getPagerPadding(context);

		pager.setOnPageChangeListener(new PagerPaddingListener(this));

		// member.version keys all four model lookups. Problems, allergies and vitals count as
		// still loading when their state is REFRESHED; each such model gets this fragment as a
		// listener, and its spinner shows only when the model also has no items yet.
		long version = member.version;
		diagnosisModel = ((CoreSystemContext) (context)).getPatientProblems(context, version);
		if (diagnosisModel.syncState == DiagnosisModel.DiagnosisSyncState.REFRESHED) {
			if (diagnosisModel.allDiagnoses.size() == 0) {
				problemProgress.setVisibility(View.VISIBLE);
			}

			diagnosisModel.addListener(this);
		}

		medicationCache = ((CoreSystemContext) (context)).getPatientMedications(context, version);
		// Medications use a different test from the other three models: any state other than
		// LOADED counts as still loading.
		if (medicationCache.loadState != MedicationCache.LoadState.LOADED) {
			if (medicationCache.medications.size() == 0) {
				medicationProgress.setVisibility(View.VISIBLE);
			}

			medicationCache.addListener(this);
		}

		allergyManager = ((CoreSystemContext) (context)).getPatientAllergies(context, version);
		if (allergyManager.loadState == AllergyManager.AllergyLoadState.REFRESHED) {
			if (allergyManager.allAllergies.size() == 0) {
				allergyProgress.setVisibility(View.VISIBLE);
			}
			allergyManager.addListener(this);
		}

		vitalsModel = ((CoreSystemContext) (context)).getPatientVitals(context, version);
		if (vitalsModel.groupId == VitalsModel.VitalsSyncState.REFRESHED) {
			if (vitalsModel.allVitals.size() == 0) {
				vitalsProgress.setVisibility(View.VISIBLE);
			}

			vitalsModel.addListener(this);
		}

		// Rendering now shows whatever the models already hold; the load callbacks render each
		// card again once fresh data arrives.
		renderProblems();
		renderMedications();
		renderAllergies();
		renderVitals();

		// The adapter is set after the cards are filled. The pager then jumps to the page stored
		// by setPendingPosition, so returning from a section's detail screen shows that same card.
		pager.setAdapter(this.pagerAdapter);
		int currentPosition = ((MyFamilyMemberMasterActivity) activity)
				.getPendingPosition();
		pager.setCurrentItem(currentPosition);

		// A member without an mrn shows the pid_not_assigned text instead.
		if (member.mrn != null) {
			mrnText.setText(member.mrn);
		} else {
			mrnText.setText(getString(R.string.pid_not_assigned));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Inflates the whole screen; onActivityCreated finds every view inside this rootView, so it
	 * depends on this having run first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.activity_family_member_details, container,
				false);
		return rootView;
	}

	/**
	 * The instance is retained and onActivityCreated registers again with each new view, so the
	 * registrations end with the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (diagnosisModel != null) {
			diagnosisModel.removeListener(this);
			medicationCache.removeListener(this);
			allergyManager.removeListener(this);
			vitalsModel.listeners.remove(this);
		}
	}

	/**
	 * Re-reads member from the host each time the fragment resumes, so the name, birth date, blood
	 * group and photo follow the host's current member object.
	 */
	@Override
	public void onResume() {
		super.onResume();
		member = ((MyFamilyMemberMasterActivity) activity).member;
		// The name line joins givenName, address and familyName in that order, separated by single
		// spaces.
		memberNameText.setText(member.givenName + " " + member.address + " "
				+ member.familyName);
		// member.city is treated as a date in the pattern dd MMM, yyyy HH:mm:ss aa and shown as
		// MMM dd, yyyy; for example, "05 Mar, 1990 10:30:00 AM" becomes "Mar 05, 1990".
		String dateOfBirth = member.city;
		String formattedBirthDate = AppUtils.convertDateFormat(dateOfBirth,
				"dd MMM, yyyy HH:mm:ss aa", "MMM dd, yyyy");
		splitDate(dateOfBirth);
		birthDateText.setText(formattedBirthDate);
		// visitType holds the blood group. An empty value hides the label with INVISIBLE, which
		// keeps its space in the layout.
		if (!member.visitType.equals("")) {
			bloodGroupText.setVisibility(View.VISIBLE);
			String group = member.visitType;
			// Turns e.g. "A+" into "A +ve"
			String groupText = group.substring(0, group.length() - 1) + " "
					+ group.substring(group.length() - 1, group.length()) + "ve";
			bloodGroupText.setText(getResources().getString(
					R.string.blood_group_) + groupText);
		} else {
			bloodGroupText.setText("");
			bloodGroupText.setVisibility(View.INVISIBLE);
		}
		// Stored photo bytes take precedence. Without them, the placeholder depends on whether
		// gender equals AppConstants.maleValue, and any other value gets the female placeholder.
		if (member.photo != null) {
			byte[] photoBytes = member.photo;
			Logger.debug("TAG", "IMAGE, member has imageBytes");
			Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0,
					photoBytes.length);
			profileImage.setImageBitmap(bitmap);
		} else if (member.gender.equals(AppConstants.maleValue)) {
			profileImage.setBackgroundResource(R.drawable.family_profile_holder);
		} else {
			profileImage.setBackgroundResource(R.drawable.family_profile_holder_female);
		}
	}

	/**
	 * The arrow is shown but made non-focusable and non-clickable, so taps on it fall through to
	 * the header container, whose click listener opens the section.
	 */
	private void configureHeader(RelativeLayout header) {
		ImageButton arrow = (ImageButton) header
				.findViewById(R.id.imgRightIcon);
		arrow.setVisibility(View.VISIBLE);
		arrow.setBackgroundColor(getResources().getColor(
				R.color.pc_white));
		arrow.setFocusable(false);
		arrow.setClickable(false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imgAppointments) {
			((MyFamilyMemberMasterActivity) getActivity()).memberReturn = true;
			// The four shortcut tiles set memberReturn on the host before sliding in their
			// fragment, while the card headers record a pager position instead.
			showFragment(new AppointmentFragment(),
					R.anim.slide_in_right_fragment,
					R.anim.empty_anim_fragment);

		} else if (id == R.id.imgLabs) {
			((MyFamilyMemberMasterActivity) getActivity()).memberReturn = true;
			showFragment(new LabtestFragment(),
					R.anim.slide_in_right_fragment,
					R.anim.empty_anim_fragment);

		} else if (id == R.id.imgMedication) {
			((MyFamilyMemberMasterActivity) getActivity()).memberReturn = true;
			showFragment(new MedicationFragment(),
					R.anim.slide_in_right_fragment,
					R.anim.empty_anim_fragment);

		} else if (id == R.id.imgDocuments) {
			((MyFamilyMemberMasterActivity) getActivity()).memberReturn = true;
			showFragment(new DocumentFragment(),
					R.anim.slide_in_right_fragment,
					R.anim.empty_anim_fragment);

		} else if (id == R.id.rltProblemContainer) {
			((MyFamilyMemberMasterActivity) getActivity()).setPendingPosition(0);
			// The index 0 just stored is the problems page in ProfilePagerAdapter;
			// onActivityCreated restores it with setCurrentItem when this screen is rebuilt, and
			// the other headers store 1 to 3 the same way.
			showFragment(new ProblemsFragment(),
					R.anim.bottom_in_50_percent, 0);
		} else if (id == R.id.rltMedicationContainer) {
			((MyFamilyMemberMasterActivity) getActivity()).setPendingPosition(1);
			showFragment(new MedicationFragment(),
					R.anim.bottom_in_50_percent, 0);
		} else if (id == R.id.rltAllergyContainer) {
			((MyFamilyMemberMasterActivity) getActivity()).setPendingPosition(2);
			showFragment(new AllergyFragment(),
					R.anim.bottom_in_50_percent, 0);

		} else if (id == R.id.rltVitalsContainer) {
			((MyFamilyMemberMasterActivity) getActivity()).setPendingPosition(3);
			showFragment(new MultipleVitalsFragment(),
					R.anim.bottom_in_50_percent, 0);

		} else if (id == R.id.imgSideMenuHandle) {
			((MyFamilyMemberMasterActivity) getActivity()).getSlidingMenu().showMenu(true);

		} else if (id == R.id.imgHome) {
			// Only these two package names get a home screen. Their class
			// <package>.controller.HomeScreen is loaded by name and started with
			// FLAG_ACTIVITY_CLEAR_TOP, and a missing class only prints a stack trace. The current
			// activity finishes on every home tap.
			if (context.getPackageName().equals("com.selsadex.manipal")
					|| context.getPackageName().equals("com.selsadex.metropolis")) {
				Class<?> c;
				try {
					c = Class.forName(context.getPackageName()
							+ ".controller.HomeScreen");
					Intent patientCardIntent = new Intent(activity, c);
					patientCardIntent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ComponentName patientCardIntentName = patientCardIntent
							.getComponent();
					Intent
							.makeRestartActivityTask(patientCardIntentName);
					startActivity(patientCardIntent);
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				}
			}
			activity.finish();
		} else if (id == R.id.imgShare) {
			Intent shareIntent = new Intent(activity,
					ShareHealthProfile.class);
			// The share screen gets givenName, version and patientId under the extra keys
			// patientName, patientId and personId, in that order.
			shareIntent.putExtra("patientName", member.givenName);
			shareIntent.putExtra("patientId", member.version);
			shareIntent.putExtra("personId", member.patientId);
			startActivity(shareIntent);

		} else if (id == R.id.imgMemberProfile) {
			// The menu order matters: the dialog position is passed on to PhotoSourceClickListener,
			// and the chosen label becomes the "option" extra for the cropper.
			final String optionMenu[] = { "Camera", "Gallery" };
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					R.layout.simple_list_item_black_text, optionMenu);
			// The adapter is passed along so that PhotoPermissionListener can read the chosen
			// label back by its dialog position.
			builder.setAdapter(adapter, new PhotoSourceClickListener(this, adapter));
			builder.setTitle("Select image from");
			builder.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK result is handled. The cropped image does not come in the Intent but
		// through the imageBytes field of the application's CoreSystemContext.
		if (resultCode == Activity.RESULT_OK) {
			// 120 is the request code used when PhotoPermissionListener starts the cropper.
			if (requestCode == 120) {
				// The shared field is cleared right after it is read, so a later result cannot
				// decode these same bytes again.
				byte[] imageBytes = ((CoreSystemContext) context).imageBytes;
				((CoreSystemContext) context).imageBytes = null;
				final Bitmap photo = BitmapFactory
						.decodeByteArray(imageBytes, 0, imageBytes.length);
				// decodeByteArray returns null for bytes it cannot decode; the photo, the member
				// and the server are then left unchanged.
				if (photo != null) {
					profileImage.setImageBitmap(photo);
					if (member != null) {
						member.setPhoto(imageBytes);

						// The side menu fragment with tag SideImageSetting refreshes its member
						// photo on its own activity's UI thread, and the host's result is set to
						// RESULT_OK.
						SideMenuFragment sideMenuFragment = (SideMenuFragment) ((MyFamilyMemberMasterActivity) activity)
								.getSupportFragmentManager().findFragmentByTag(
										"SideImageSetting");
						sideMenuFragment.activity.runOnUiThread(new SideMenuFragment.MemberPhotoRefresher(
								sideMenuFragment, "SideImageSetting"));
						activity.setResult(Activity.RESULT_OK);
					}

					// The upload runs on a new thread so the network call stays off the UI thread.
					// It sends the bitmap and the host's personId, cast to int, to the address in
					// the ipaddress string resource, then logs the response and parses it as JSON,
					// printing any JSON error.
					new Thread(new Runnable() {

						@Override
						public void run() {
							String ipAdd = context.getResources().getString(
									R.string.ipaddress);
							String response = ApiClient.uploadUserPhoto(ipAdd,
									photo,
									(int) ((MyFamilyMemberMasterActivity) activity).personId);
							Logger.debug("TAG", "RESPONSE for upload image = "
									+ response);

							try {
								JSONObject responseObj = new JSONObject(response);
								responseObj.getString("msgToClient");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}).start();
				}
			}
		}
	}

	@Override
	public void onItemsLoaded2(ArrayList<Allergy> items) {
		// The work is posted to the UI thread and skipped entirely when getActivity() is null,
		// that is once the fragment is detached.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (allergyProgress != null) {
						allergyProgress.setVisibility(View.GONE);
					}
					// Setting LOADED means that, if the view is rebuilt, the state check in
					// onActivityCreated no longer counts allergies as loading, so neither the
					// spinner nor the listener is set up again.
					allergyManager.loadState = AllergyManager.AllergyLoadState.LOADED;
					renderAllergies();
				}
			});
		}
	}

	@Override
	public void onBatchLoaded(ArrayList<Vital> vitals) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (vitalsProgress != null) {
						vitalsProgress.setVisibility(View.GONE);
					}
					// Vitals follow the same pattern, with LOADED stored in groupId, the field
					// onActivityCreated tests for REFRESHED.
					vitalsModel.groupId = VitalsModel.VitalsSyncState.LOADED;
					renderVitals();
				}
			});
		}
	}

	@Override
	public void onNoticesLoaded(ArrayList<Medication> medications) {

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (medicationProgress != null) {
						medicationProgress.setVisibility(View.GONE);
					}
					// Medications are marked LOADED, the one state that the != LOADED check in
					// onActivityCreated treats as finished.
					medicationCache.loadState = MedicationCache.LoadState.LOADED;
					renderMedications();
				}
			});
		}
	}

	@Override
	public void onResultsLoaded(ArrayList<Alarm> alarms) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (problemProgress != null) {
						problemProgress.setVisibility(View.GONE);
					}
					// Problems follow the same pattern: LOADED stops onActivityCreated from
					// treating the model as still loading.
					diagnosisModel.syncState = DiagnosisModel.DiagnosisSyncState.LOADED;
					renderProblems();
				}
			});
		}
	}

	/**
	 * Rebuilds the problems card from diagnosisModel.allDiagnoses: it clears the container, then
	 * adds at most 5 rows, so 8 problems give rows for the first 5 only, and an empty list shows
	 * the no-problem layout. runOnUiThread runs the work at once when called on the UI thread, as
	 * from the load callbacks.
	 */
	private void renderProblems() {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					problemContainer.removeAllViews();

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					final ArrayList<Alarm> diagnosisA = diagnosisModel.allDiagnoses;
					int size = diagnosisA.size();

					if (size > 0) {
						noProblemLayout.setVisibility(View.INVISIBLE);

						int maxRows = 5;

						for (int i = 0; i < size && i < maxRows; i++) {
							Alarm problem = diagnosisA.get(i);
							View problemLayout = inflater.inflate(
									R.layout.row_problem_card,
									null);

							TextView problemName = (TextView) problemLayout
									.findViewById(R.id.txtName);
							// The row title is the trimmed title when that has non-blank text, and
							// otherwise the body.
							String value = problem.title;
							if (value != null && value.trim().length() > 0) {
								value = value.trim();
							} else {
								value = problem.body;
							}
							problemName.setText(value.trim());

							TextView problemSince = (TextView) problemLayout
									.findViewById(R.id.txtDetail1);
							// The note is read as a date in dd MMM, yyyy HH:mm:ss aa and only its
							// year is shown, so "12 Jan, 2015 09:00:00 AM" gives "Since 2015". A
							// null or empty note hides the line.
							if (problem.note != null
									&& problem.note.length() > 0) {
								String i_cmd_diag_mast_will_result_data = "Since "
										+ AppUtils
												.convertDateFormat(
														problem.note,
														"dd MMM, yyyy HH:mm:ss aa",
														"yyyy");
								problemSince
										.setText(i_cmd_diag_mast_will_result_data);
							} else {
								problemSince.setVisibility(View.GONE);
							}

							problemLayout.setLayoutParams(params);
							problemContainer.addView(problemLayout);
						}
					} else {
						noProblemLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Same rebuild as renderProblems, at most 5 rows, each with a 15-pixel bottom margin.
	 */
	private void renderMedications() {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					medicationContainer.removeAllViews();

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.bottomMargin = 15;

					final ArrayList<Medication> medicationA = medicationCache.medications;

					int size = medicationA.size();
					if (size > 0) {
						noMedicationLayout.setVisibility(View.INVISIBLE);

						final int maxRows = 5;
						for (int i = 0; i < size && i < maxRows; i++) {
							Medication medication = medicationA.get(i);

							View medicationLayout = inflater
									.inflate(
											R.layout.patient_medication_row_title,
											null);

							// The title appends strength and strengthUnit when each is non-blank:
							// brandName "Amoxicillin", strength "250" and unit "mg" give
							// "Amoxicillin 250 mg", while a blank strength with unit "mg" gives
							// "Amoxicillin mg".
							String brandName = medication.brandName;
							if (medication.strength != null
									&& medication.strength.trim().length() > 0) {
								brandName = brandName + " "
										+ medication.strength;
							}
							if (medication.strengthUnit != null
									&& medication.strengthUnit.trim().length() > 0) {
								brandName = brandName + " "
										+ medication.strengthUnit;
							}
							CustomizableTextView brandText = (CustomizableTextView) medicationLayout
									.findViewById(R.id.txtMedicationName);
							brandText.setText(brandName);

							CustomizableTextView formText = (CustomizableTextView) medicationLayout
									.findViewById(R.id.txtMedicationForm);
							TextView remarkTextV = (TextView) medicationLayout
									.findViewById(R.id.txtTopRemarks);
							medicationLayout.findViewById(
									R.id.viewDivider).setVisibility(
									View.VISIBLE);

							// A non-blank form is shown with a "- " prefix, for example "-
							// Tablet"; a blank form hides the view with GONE.
							if (medication.form != null
									&& medication.form.trim().length() > 0) {
								String medicationFormText = "- "
										+ medication.form;
								formText.setText(medicationFormText);
								formText.setVisibility(View.VISIBLE);
							} else {
								formText.setVisibility(View.GONE);
							}

							// Remarks join remarkText and durationText with a space and are then
							// trimmed, so a duration of "5 days" alone reads "5 days". When both
							// are empty the line is hidden.
							String remarkText = "";
							if (medication.remarkText != null
									&& !medication.remarkText
											.equals("")) {
								remarkText = remarkText + medication.remarkText;
							}

							if (medication.durationText != null
									&& !medication.durationText
											.equals("")) {
								remarkText = remarkText + " "
										+ medication.durationText;
							}

							if (remarkText != null
									&& remarkText.trim().length() > 0) {
								remarkTextV.setVisibility(View.VISIBLE);
								remarkTextV.setText(remarkText.trim());
							} else {
								remarkTextV.setVisibility(View.GONE);
							}

							medicationLayout.setLayoutParams(params);

							medicationContainer.addView(medicationLayout);
						}
					} else {
						noMedicationLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Reuses the problem row layout for at most 5 allergies. The name line gets allergyName, and
	 * the detail line gets reactionName with its compound drawables cleared.
	 */
	private void renderAllergies() {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					allergyContainer.removeAllViews();

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					final ArrayList<Allergy> allergyA = allergyManager.allAllergies;
					int s = allergyA.size();
					if (s > 0) {
						noAllergyLayout.setVisibility(View.INVISIBLE);

						int maxRows = 5;
						for (int i = 0; i < s && i < maxRows; i++) {
							Allergy allergyI = allergyA.get(i);

							View problemLayout = inflater.inflate(R.layout.row_problem_card, null);

							TextView problemName = (TextView) problemLayout.findViewById(R.id.txtName);
							problemName.setText(allergyI.allergyName);

							TextView problemSince = (TextView) problemLayout.findViewById(R.id.txtDetail1);
							problemSince.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							problemSince.setText(allergyI.reactionName);

							problemLayout.setLayoutParams(params);
							allergyContainer.addView(problemLayout);
						}
					} else {
						noAllergyLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Shows a single vital group. Groups from database.getVitalGroups are tried in order, and the
	 * first with readings in vitalsModel.byGroup is rendered together with a "more" label, then
	 * the loop stops. If no group has readings, nothing is added and the empty-state layout stays
	 * visible.
	 */
	private void renderVitals() {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					vitalsContainer.removeAllViews();

					HashMap<Integer, LinkedHashMap<Date, LinkedHashMap<Integer, Vital>>> mapA = vitalsModel.byGroup;

					ArrayList<FileMeta> vitalGroupIdNameA = database
							.getVitalGroups();
					int i = 0;
					// Groups without readings are skipped; only the first
					// remaining group is shown
					while (vitalGroupIdNameA.size() > 0
							&& i < vitalGroupIdNameA.size()) {

						FileMeta vitalGroupMeta;

						vitalGroupMeta = vitalGroupIdNameA.get(i);
						// The group's kind serves as its id, both as the key into byGroup and for
						// loading the group's item metadata from the database.
						final int vitalGroupId = vitalGroupMeta.kind;

						LinkedHashMap<Date, LinkedHashMap<Integer, Vital>> vitalPropertyMapA2 = mapA
								.get(vitalGroupId);

						HashMap<Integer, VitalMeasurement> vitalId = database
								.getVitalGroupItemMap(vitalGroupId);

						View vitalLayout;
						TextView btnVitalGroup;
						TextView txtVitalLastUpdated;
						LinearLayout lnrVitalValue;
						ImageView imgNextIcon;
						View viewVerticalLineV;

						vitalLayout = inflater.inflate(R.layout.vital_row, null);

						RelativeLayout rltVitalValueContainer = (RelativeLayout) vitalLayout
								.findViewById(R.id.rltVitalLabel);
						RelativeLayout rltAddVital = (RelativeLayout) vitalLayout
								.findViewById(R.id.rltAddVital);
						imgNextIcon = (ImageView) vitalLayout
								.findViewById(R.id.imgNextIcon);
						viewVerticalLineV = vitalLayout
								.findViewById(R.id.viewDivider);

						imgNextIcon.setVisibility(View.GONE);
						// When there are no readings, this group's inflated
						// row is dropped and the loop moves on to the next group.
						if (vitalPropertyMapA2 == null) {
							rltVitalValueContainer.setVisibility(View.GONE);
							viewVerticalLineV.setVisibility(View.GONE);
							// This visibility is provisional; the child-count check after the loop
							// sets the final empty state.
							noVitalLayout.setVisibility(View.VISIBLE);

						} else {
							rltVitalValueContainer.setVisibility(View.VISIBLE);
							rltAddVital.setVisibility(View.GONE);

							// Set text and textfont
							lnrVitalValue = (LinearLayout) vitalLayout
									.findViewById(R.id.lnrVitals);
							btnVitalGroup = (TextView) vitalLayout
									.findViewById(R.id.txtGroupName);
							txtVitalLastUpdated = (TextView) vitalLayout
									.findViewById(R.id.txtDateTime);

							btnVitalGroup.setTypeface(regularFont);
							txtVitalLastUpdated.setTypeface(regularFont);

							btnVitalGroup.setText(vitalGroupMeta.title);

							lnrVitalValue.setTag(vitalGroupId);
							String lastSaveTimestamp = "";

							// Only the first measurement time is shown
							Iterator<Date> measureTimeIterator = vitalPropertyMapA2
									.keySet().iterator();
							if (measureTimeIterator.hasNext()) {
								// The map is a LinkedHashMap, so the first key is whichever time
								// the model inserted first, and its readings are laid out in their
								// own insertion order.
								Date measureTime = measureTimeIterator.next();
								LinkedHashMap<Integer, Vital> vitalPropertyMapB2 = vitalPropertyMapA2
										.get(measureTime);

								ArrayList<Integer> valueIdA = new ArrayList<Integer>(
										vitalPropertyMapB2.keySet());

								final int vitalPropertyMapB2Size = valueIdA
										.size();

								for (int j = 0; j < vitalPropertyMapB2Size; j++) {
									int vitalPropertyId = valueIdA.get(j);
									Vital vitalPropdata = vitalPropertyMapB2
											.get(vitalPropertyId);

									// Readings whose vitalId has no entry in the group's item map
									// are skipped, so fewer values than readings can appear.
									VitalMeasurement currentVitalMetaData = vitalId
											.get(vitalPropdata.vitalId);
									if (currentVitalMetaData != null) {
										View vitalValue = inflater.inflate(R.layout.vital_value, null);
										// Width 0 with weight 1 shares the row equally among the
										// values shown; three values each take a third.
										vitalValue.setLayoutParams(new LinearLayout.LayoutParams(
												0,
												LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

										TextView btnVitalItemName = (TextView) vitalValue
												.findViewById(R.id.txtVitalName);
										btnVitalItemName.setVisibility(View.GONE);
										TextView tvVitalUnit = (TextView) vitalValue
												.findViewById(R.id.txtVitalUnit);
										TextView txtVitalValue = (TextView) vitalValue
												.findViewById(R.id.txtVitalValue);
										ImageView imgPulse = (ImageView) vitalValue
												.findViewById(R.id.imgPulse);

										btnVitalItemName.setTypeface(semiboldFont);
										tvVitalUnit.setTypeface(lightFont);
										txtVitalValue.setTypeface(lightFont);

										String unit = currentVitalMetaData.unit;
										unit = unit.toUpperCase();

										// A label of PLS shows the pulse icon instead of the
										// upper-cased unit text.
										if (currentVitalMetaData.label
												.equals("PLS")) {
											btnVitalItemName.setVisibility(View.GONE);
											imgPulse.setVisibility(View.VISIBLE);
										} else {
											btnVitalItemName.setText(unit);
											btnVitalItemName.setVisibility(View.VISIBLE);
											imgPulse.setVisibility(View.GONE);
										}

										txtVitalValue
												.setTag(currentVitalMetaData.systolic);

										if (vitalPropdata != null) {
											float valueF = vitalPropdata.value;
											Logger.debug("TAG", "VITAL, value = "
													+ valueF);

											String dateA = vitalPropdata.updatedDate;
											Logger.debug(
													"TAG",
													"VITAL, vitalDetail.getFromValue() = "
															+ currentVitalMetaData.height);
											Logger.debug(
													"TAG",
													"VITAL, vitalDetail.getToValue() = "
															+ currentVitalMetaData.bmi);

											// A value inside the inclusive range from height to
											// bmi gets the normal colour and anything outside gets
											// the abnormal colour; with 60 and 100, a value of 72
											// is normal and 110 is abnormal.
											if (valueF >= currentVitalMetaData.height
													&& valueF <= currentVitalMetaData.bmi) {

												Logger.debug("TAG", "VITAL, in If");
												txtVitalValue
														.setTextColor(context
																.getResources()
																.getColor(
																		R.color.FamilyMemberVitalValue));
											} else {
												Logger.debug("TAG",
														"VITAL, in Else");
												txtVitalValue
														.setTextColor(context
																.getResources()
																.getColor(
																		R.color.AbnormalVitalValue));
											}

											// Whole numbers drop the decimal part, so 98.0 shows
											// as "98" while 98.6 shows as "98.6".
											if (valueF % 1 == 0) {
												int itemIntValue = (int) valueF;
												txtVitalValue.setText(""
														+ itemIntValue);
											} else {
												String itemValue = String
														.valueOf(valueF);
												txtVitalValue.setText(itemValue);
											}

											// Each reading shown overwrites the timestamp, so the
											// last reading shown supplies the last-updated text.
											lastSaveTimestamp = dateA;
										}

										tvVitalUnit
												.setText(currentVitalMetaData.comment);

										// Hides the trailing divider when j reaches the last index
										// of the group's readings.
										if (j == vitalPropertyMapB2Size - 1) {
											vitalValue
													.findViewById(
															R.id.viewVerticalLine)
													.setVisibility(
															View.INVISIBLE);
										}

										lnrVitalValue.addView(vitalValue);
									}
								}
							}
							// The last value shown never gets a trailing divider.
							if (lnrVitalValue.getChildCount() > 0) {
								// This second pass matters when the final reading was skipped for
								// missing metadata, because then the check inside the loop never
								// matched the last child actually shown.
								lnrVitalValue.getChildAt(lnrVitalValue.getChildCount() - 1)
										.findViewById(R.id.viewVerticalLine)
										.setVisibility(View.INVISIBLE);
							}

							// Add more option
							if (getActivity() != null) {
								// The "more" label goes into vitalsContainer now, and the group
								// row is inserted at index 0 afterwards, so the row ends up above
								// it.
								LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								param.gravity = Gravity.CENTER_HORIZONTAL;

								TextView moreOptionView = new TextView(context);
								moreOptionView.setTextColor(Color.BLACK);
								moreOptionView.setText("more");
								moreOptionView.setGravity(Gravity.CENTER_HORIZONTAL);
								moreOptionView
										.setTextColor(getResources()
												.getColor(
														R.color.pc_green_83BF1D));

								moreOptionView.setLayoutParams(param);
								vitalsContainer.addView(moreOptionView);
							}

							// Get time since last saved.
							try {
								// The current time is formatted and re-parsed with the same
								// pattern as the stored timestamp, so both dates lose their
								// milliseconds alike. If no reading set a timestamp, parsing fails
								// and the label keeps its layout text.
								Calendar c = Calendar.getInstance();
								SimpleDateFormat sdf = new SimpleDateFormat(
										"dd MMM, yyyy hh:mm:ss a");
								String todayDate = sdf.format(c.getTime()); // Current
																			// date

								SimpleDateFormat LabTestModel = new SimpleDateFormat(
										"dd MMM, yyyy hh:mm:ss a");
								SimpleDateFormat HomeFormat = new SimpleDateFormat(
										"dd MMM, yyyy hh:mm a");

								Date storedDate = LabTestModel
										.parse(lastSaveTimestamp);
								Date todayDateDate = LabTestModel
										.parse(todayDate);

								long difference = todayDateDate.getTime()
										- storedDate.getTime();

								// Whole days by truncating division of the millisecond gap: a gap
								// of 36 hours gives "1 days ago", and 23 hours gives 0, shown as
								// "today".
								long daysBetween = difference / (1000 * 60 * 60 * 24);
								if (daysBetween != 0) {
									String timeAgoString = daysBetween
											+ " days ago";
									txtVitalLastUpdated.setText(timeAgoString);
								} else {
									String timeAgoString = "today";
									txtVitalLastUpdated.setText(timeAgoString);
								}
							} catch (ParseException e1) {
								e1.printStackTrace();
							}

							// Inserting at index 0 and breaking ends the search after the first
							// group with readings.
							vitalsContainer.addView(vitalLayout, 0);
							break;
						}

						i++;

					}

					// The empty state depends only on whether anything was added, which overrides
					// the provisional VISIBLE set for groups without readings.
					if (vitalsContainer.getChildCount() > 0) {
						noVitalLayout.setVisibility(View.INVISIBLE);
					} else {
						noVitalLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
}
