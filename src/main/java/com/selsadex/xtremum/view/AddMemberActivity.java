/*
 * Runs a two-page form that collects a family member's name, birthdate or age, blood group,
 * gender, email, phone and city, then submits them through the family-member repository. initViews
 * wires every view and reads the relation, names, gender and marital status from the launching
 * intent. It prefills the name fields by relation and loads lookup labels and ids from the
 * database, which selectLookupItem turns into the static ids sent with the request. Page one must
 * pass validateInput before either the next button or a swipe can leave it. The add button copies
 * the fields into a PatientRegistration, checks email, phone and gender, and submits only when
 * emailAvailable is true. On success it stores the request on the application context, starts a
 * background photo upload and finishes the activity.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ApiRequests;
import com.selsadex.model.AddressInfo;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.FileCache;
import com.selsadex.model.LocationItem;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Reminder;
import com.selsadex.model.SearchParams;
import com.selsadex.model.custom.views.RoundedImageView;
import com.selsadex.view.PatientRegistration;
import com.selsadex.view.PopupDialogRight;
import com.selsadex.xtremum.EmailValidator;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.controller.TextSpinnerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * Acts as its own click, spinner, string-result and email-validation listener, so every callback
 * writes into the shared fields below.
 */
public class AddMemberActivity extends BaseActivity implements OnClickListener,
		OnItemSelectedListener, StringCallback, EmailValidator.ValidationListener {

	// MARK: - TypeFace
	private Typeface openSansTypeface;

	// MARK: - Layout Components
	private TextView titleText;
	private ImageView backImage;
	private ViewPager formPager;
	private TextView nameLabel;
	private TextView bloodGroupLabel;
	private TextView birthdayLabel;
	private TextView ageToggleLabel;
	private TextView emailLabel;
	private TextView sameAsEmailLabel;
	private TextView phoneLabel;
	private TextView sameAsPhoneLabel;
	private EditText firstNameField;
	private EditText middleNameField;
	private EditText lastNameField;
	private EditText dobField;
	private EditText ageField;
	private EditText emailField;
	private EditText phoneField;
	private RoundedImageView profileImage;
	private RelativeLayout loadingLayout;
	private ProgressBar emailProgress;
	private ImageView validEmailIcon;
	private LinearLayout genderButtonsLayout;
	private Button maleButton;
	private Button femaleButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	
	private Button oPlusButton;
	private Button oMinusButton;
	private Button aPlusButton;
	private Button aMinusButton;
	private Button abPlusButton;
	private Button abMinusButton;
	private Button bPlusButton;
	private Button bMinusButton;
	
	/**
	 * The array is built while the eight named button fields are still null, so every slot starts
	 * null until initViews fills it with findViewById. All blood-group code reads this array
	 * rather than the named fields.
	 */
	private Button []bloodGroupButtons = new Button[] {oPlusButton, oMinusButton, 
			aPlusButton, aMinusButton, abPlusButton, abMinusButton,
			bPlusButton, bMinusButton};
	
	private LinearLayout cityLayout;
	private TextView selectLocationLabel;
	private Spinner citySpinner;
	private Button addMemberButton;
	
	// MARK: - Request Variables
	int personId;
	/**
	 * personId and patientId are filled from the submit response; patientId keeps its earlier
	 * value, 0 at first, when the response has no "patientId" key.
	 */
	long patientId;
	/**
	 * Filled from the intent extras; the add button does nothing unless actionType equals
	 * "AddMember", and sourceScreen is passed straight to addOrUpdatePatient.
	 */
	private String actionType = "";
	private String requestType = "";
	private String sourceScreen = "";
	private String userName = "";
	
	/**
	 * emailAvailable gates submission: it is set true when email validation is off, or by
	 * onValidationComplete. emailValid only picks the text and colour of the popup shown from the
	 * email icon.
	 */
	private boolean emailAvailable = false;
	private boolean emailValid = false;
	
	// MARK: - Cities
	private ArrayList<LocationItem> cities = new ArrayList<LocationItem>();

	// MARK: - Parameters
	String emailAddress = "";
	String firstName = "";
	String middleName = "";
	String lastName = "";
	String gender = "";
	String dateOfBirth = "";
	String phoneNumber = "";
	String blankText = "";
	String ageText = "";
	String maritalStatus = "";
	String bloodGroup = "";
	String relationType = "";
	
	/**
	 * lookupItems is replaced by each loadLookupItems call, while lookupLabels and lookupIds are
	 * parallel lists that keep growing across calls; selectLookupItem searches them by position.
	 */
	ArrayList<SearchParams> lookupItems = new ArrayList<SearchParams>();
	ArrayList<String> lookupLabels = new ArrayList<String>();
	ArrayList<Integer> lookupIds = new ArrayList<Integer>();

	/**
	 * Account config value; "YES" in any case turns on the email check that runs when the email
	 * field loses focus.
	 */
	private String emailValidationFlag;

	// MARK: - Core Classes
	Context appContext;
	private FamilyMemberManager memberRepository;
	private EmailValidator emailValidator;
	private MetropolisDatabase database;
	private AppPreferences preferenceStore;
	private LoginManager profileStore;
	PatientRegistration memberRequest;
	DatePicker datePicker;
	private FileCache appConfig;
	Bitmap photoBitmap;
	private String currentPhotoPath;
	/**
	 * These ids are static, so they outlive this activity. Gender, marital status and relation ids
	 * are reset to 0 for each form; any other id that is not re-selected keeps the value from an
	 * earlier member, or 0.
	 */
	static int bloodGroupId = 0;
	static int maritalStatusId, genderId, contactTypeId, phoneTypeId;
	static int optionalTypeId = 0, addressTypeId = 0, identityTypeId = 0,
			languageTypeId = 0, relationTypeId;

	/**
	 * Values from the intent, with hyphens already removed from the phone; the "same as mine"
	 * labels copy them back into the fields.
	 */
	String originalEmail;
	String originalPhone;
	/**
	 * Initial date for the date picker, the first day of January 1980, with a zero-based month as
	 * Calendar uses. onDateSet replaces all three, while updateDobFromAge replaces only the year.
	 */
	int dobDay = 1;
	int dobMonth = 0;
	int dobYear = 1980;
	String selectedCityId;
	/**
	 * ageEntryMode is true while the age field is shown in place of the birthdate field.
	 * cityAutoSelectPending swallows the spinner's first selection callback so that setting the
	 * adapter does not overwrite saved preferences.
	 */
	private boolean ageEntryMode;
	private boolean cityAutoSelectPending;

	/**
	 * Rejects a picked date that is later than today with a toast. Otherwise it writes the date as
	 * "d /m /yyyy" with a one-based month, fills the age field and remembers the pick.
	 */
	private OnDateSetListener dateSetListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int day) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			Calendar rightNow = Calendar.getInstance(); // Today
			int currentYear = rightNow.get(Calendar.YEAR);
			int currentMonth = rightNow.get(Calendar.MONTH);
			int currentDay = rightNow.get(Calendar.DAY_OF_MONTH);
			// Compares year, then month, then day against today: picking tomorrow sets the flag,
			// while picking today passes because the day is not greater.
			boolean field = false;
			if (year > currentYear) {
				field = true;
			} else {
				if (year == currentYear) {
					if (month > currentMonth) {
						field = true;
					} else {
						if (month == currentMonth && day > currentDay) {
							field = true;
						}
					}
				}
			}
			if (field) {
				Toast.makeText(appContext, "Please select valid date", Toast.LENGTH_LONG).show();
			} else {
				// The month index is shifted to one-based, so day 5, month index 2 and year Y give
				// "5 /3 /Y". This is the shape the submit code parses with "dd /MM /yyyy".
				String date = day + " /" + (month + 1) + " /" + year;
				dobField.setText(date);
				
				Calendar dob = Calendar.getInstance();
				dob.set(year, month, day);	
				// Age is the difference in years, less one when the birthday has not yet come this
				// year.
				int age = rightNow.get(Calendar.YEAR) - dob.get(Calendar.YEAR);					
				// Uses day-of-year numbers: someone born on day 200 of a year, checked on day 150,
				// has not had this year's birthday, so the plain year difference drops by one.
				int todaysDay = rightNow.get(Calendar.DAY_OF_YEAR);
				int birthDay = dob.get(Calendar.DAY_OF_YEAR);
				if (birthDay > todaysDay) {
					age--;
				}
				// Kept so the picker reopens on this date and so updateDobFromAge can rebuild the
				// birthdate from the same day and month.
				dobYear = year;
				dobDay = day;
				dobMonth = month;
				ageField.setText("" + age);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_in_right,	R.anim.empty_anim);

		AppUtils.init();

		setContentView(R.layout.activity_addmember);

		appContext = (Context) getApplicationContext();
		appConfig = FileCache.getInstance(appContext);
		preferenceStore = AppPreferences.getInstance(appContext);
		profileStore = LoginManager.getInstance(appContext);
		database = MetropolisDatabase.getInstance(appContext);
		emailValidationFlag = database.getAccountConfigValue("ENABLE_EMAIL_VALIDATION", AppConstants.emptyTextA);

		// MARK: - Initialize Typeface
		openSansTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
	
		cities.clear();
		// Replaces the list with the database's primary locations; initViews builds the city
		// spinner from it only when it is non-empty.
		cities = database.getPrimaryLocations();
		initViews();
	}

	/**
	 * Finds every view, installs the listeners, applies intent extras and relation rules, and
	 * loads lookup ids. It is also run again from onActivityResult for request code 102, which
	 * repeats all of this and resets the gender, marital and relation ids.
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.txtMemberTitleName);
		backImage = (ImageView) findViewById(R.id.imgBack);
		formPager = (ViewPager) findViewById(R.id.viewPagerUserRegistration);
		nameLabel = (TextView) findViewById(R.id.txtMemberName);
		bloodGroupLabel = (TextView) findViewById(R.id.txtMemberBloodGroup);
		birthdayLabel = (TextView) findViewById(R.id.txtMemberBirthday);
		ageToggleLabel = (TextView) findViewById(R.id.txtMemberAge);
		// The underline makes the age toggle and the two "same as mine" labels read as links.
		ageToggleLabel.setPaintFlags(ageToggleLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		emailLabel = (TextView) findViewById(R.id.txtMemberEmail);
		sameAsEmailLabel = (TextView) findViewById(R.id.txtSameAsMineMemberEmail);
		sameAsEmailLabel.setPaintFlags(sameAsEmailLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		phoneLabel = (TextView) findViewById(R.id.txtMemberPhone);
		sameAsPhoneLabel = (TextView) findViewById(R.id.txtSameAsMineMemberPhone);
		sameAsPhoneLabel.setPaintFlags(sameAsPhoneLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		firstNameField = (EditText) findViewById(R.id.edtMemberFirstName);
		middleNameField = (EditText) findViewById(R.id.edtMemberMiddleName);
		firstNameField.requestFocus();
		lastNameField = (EditText) findViewById(R.id.edtMemberLastName);
		dobField = (EditText) findViewById(R.id.edtMemberDOB);
		ageField = (EditText) findViewById(R.id.edtMemberAge);
		emailField = (EditText) findViewById(R.id.edtMemberEmail);
		phoneField = (EditText) findViewById(R.id.edtMemberPhone);
		loadingLayout = (RelativeLayout) findViewById(R.id.rltPbLoading);
		emailProgress = (ProgressBar) findViewById(R.id.pbLoadingEmail);
		validEmailIcon = (ImageView) findViewById(R.id.imgValidEmail);
		
		// MARK: - Inititalize blood group buttons
		bloodGroupButtons[0] = (Button) findViewById(R.id.btnMemberOPlus);
		bloodGroupButtons[1] = (Button) findViewById(R.id.btnMemberOMinus);
		bloodGroupButtons[2] = (Button) findViewById(R.id.btnMemberAPlus);
		bloodGroupButtons[3] = (Button) findViewById(R.id.btnMemberAMinus);
		bloodGroupButtons[4] = (Button) findViewById(R.id.btnMemberABPlus);
		bloodGroupButtons[5] = (Button) findViewById(R.id.btnMemberABMinus);
		bloodGroupButtons[6] = (Button) findViewById(R.id.btnMemberBPlus);
		bloodGroupButtons[7] = (Button) findViewById(R.id.btnMemberBMinus);
		
		// MARK: - Initialize location layouts
		selectLocationLabel = (TextView) findViewById(R.id.txtSelectLocation);
		cityLayout = (LinearLayout) findViewById(R.id.lnrCity);
		citySpinner = (Spinner) findViewById(R.id.spnrCity);
		// The city row starts hidden and is shown only when the app's package name equals the one
		// checked below; the comparison ignores case.
		cityLayout.setVisibility(View.GONE);

		if (appContext.getPackageName()
				.equalsIgnoreCase("com.selsadex.metropolis")) {
			selectLocationLabel.setVisibility(View.VISIBLE);
			cityLayout.setVisibility(View.VISIBLE);
		}

		addMemberButton = (Button) findViewById(R.id.btnAddMember);
		genderButtonsLayout = (LinearLayout) findViewById(R.id.lnrGenderBtns);
		maleButton = (Button) findViewById(R.id.btnUserMale);
		femaleButton = (Button) findViewById(R.id.btnUserFemale);
		prevButton = (ImageButton) findViewById(R.id.imgbtnPrev);
		nextButton = (ImageButton) findViewById(R.id.imgbtnNext);

		// Another exact package-name match switches the title, back icon and arrow icons to their
		// white variants.
		if (this.getPackageName().equals("com.selsadex.xtremum")) {
			titleText.setTextColor(getResources().getColor(
					R.color.White));
			backImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_top_back));
			nextButton
					.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_down_arrow_round_white));
			prevButton
					.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_down_arrow_round_white));
		}
		// Returning to page one needs no validation; the arrows swap so only "next" shows.
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextButton.setVisibility(View.VISIBLE);
				prevButton.setVisibility(View.INVISIBLE);
				formPager.setCurrentItem(0);
				AppUtils.showKeyboard(firstNameField, AddMemberActivity.this);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves to page two only after validateInput passes, which also rebuilds the
				// birthdate from any age entered.
				if (validateInput()) {
					nextButton.setVisibility(View.INVISIBLE);
					prevButton.setVisibility(View.VISIBLE);
					formPager.setCurrentItem(1);
					AppUtils.showKeyboard(emailField, AddMemberActivity.this);
				}
			}
		});

		titleText.setTypeface(openSansTypeface);
		firstNameField.setTypeface(openSansTypeface);
		middleNameField.setTypeface(openSansTypeface);
		lastNameField.setTypeface(openSansTypeface);
		nameLabel.setTypeface(openSansTypeface);
		bloodGroupLabel.setTypeface(openSansTypeface);
		dobField.setTypeface(openSansTypeface);
		ageField.setTypeface(openSansTypeface);
		birthdayLabel.setTypeface(openSansTypeface);
		ageToggleLabel.setTypeface(openSansTypeface);
		bloodGroupButtons[0].setTypeface(openSansTypeface);
		bloodGroupButtons[1].setTypeface(openSansTypeface);
		bloodGroupButtons[2].setTypeface(openSansTypeface);
		bloodGroupButtons[3].setTypeface(openSansTypeface);
		bloodGroupButtons[4].setTypeface(openSansTypeface);
		bloodGroupButtons[5].setTypeface(openSansTypeface);
		bloodGroupButtons[6].setTypeface(openSansTypeface);
		bloodGroupButtons[7].setTypeface(openSansTypeface);
		addMemberButton.setTypeface(openSansTypeface);

		// A swipe to page two runs the same validation as the next button; on failure the pager
		// snaps back to page one, so swiping cannot skip it.
		formPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						if (position == 1) {
							if (validateInput()) {
								nextButton.setVisibility(View.INVISIBLE);
								prevButton.setVisibility(View.VISIBLE);
								formPager.setCurrentItem(1);
							} else {
								formPager.setCurrentItem(0);
							}
						} else {
							nextButton.setVisibility(View.VISIBLE);
							prevButton.setVisibility(View.INVISIBLE);
							formPager.setCurrentItem(position);
						}
					}
				});

		// The validator updates the icon and progress bar itself and reports back through
		// onValidationComplete and onEmailValidated on this activity.
		emailValidator = new EmailValidator(this, database, validEmailIcon,
				emailProgress, this);

		userName = preferenceStore.getString("USER_NAME");
		// Validation is installed only when the flag is "YES" and the stored user name differs
		// from the email field's text at setup time. In every other case emailAvailable is set
		// true at once and submission is never held back for the email.
		if (emailValidationFlag != null
				&& emailValidationFlag.equalsIgnoreCase("YES")
				&& userName != null
				&& !userName.equalsIgnoreCase(emailField.getText().toString())) {
			emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Fires when focus leaves the email field, validating whatever text it then
					// holds.
					if (!emailField.hasFocus()) {
						String email = emailField.getText().toString();
						emailValidator.validate(email);
					}
				}
			});
		} else {
			emailAvailable = true;
		}

		validEmailIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Anchors the popup at the icon's on-screen position; the message and its colour,
				// green or red, follow the last emailValid result.
				int[] location = new int[2];
				validEmailIcon.getLocationOnScreen(location);
				Point p = new Point();
				p.x = location[0];
				p.y = location[1];

				String messageArray[];
				String message;
				if (emailValid) {
					message = "Valid Email Id";
				} else {
					message = "Invalid Email Id";
				}
				messageArray = new String[1];
				messageArray[0] = message;

				PopupDialogRight showPopUp = new PopupDialogRight();
				if (emailValid) {
					showPopUp.showMessagePopup(AddMemberActivity.this, p,
							message, new PopupDialogRight.ViewInitializer() {

								@Override
								public void initView(View mPopUpView) {
									TextView txtContent = (TextView) mPopUpView
											.findViewById(R.id.txtPopUpMessagge);
									txtContent.setTextColor(getResources()
											.getColor(
													R.color.txt_green));
								}
							});
				} else {
					showPopUp.showMessagePopup(AddMemberActivity.this, p,
							message, new PopupDialogRight.ViewInitializer() {

								@Override
								public void initView(View mPopUpView) {
									TextView txtContent = (TextView) mPopUpView
											.findViewById(R.id.txtPopUpMessagge);
									txtContent.setTextColor(getResources()
											.getColor(R.color.Red));
								}
							});
				}
			}
		});
		// These views share the activity's onClick, which tells them apart by object identity.
		backImage.setOnClickListener(this);
		dobField.setOnClickListener(this);
		birthdayLabel.setOnClickListener(this);
		ageToggleLabel.setOnClickListener(this);
		bloodGroupButtons[0].setOnClickListener(this);
		bloodGroupButtons[1].setOnClickListener(this);
		bloodGroupButtons[2].setOnClickListener(this);
		bloodGroupButtons[3].setOnClickListener(this);
		bloodGroupButtons[4].setOnClickListener(this);
		bloodGroupButtons[5].setOnClickListener(this);
		bloodGroupButtons[6].setOnClickListener(this);
		bloodGroupButtons[7].setOnClickListener(this);
		maleButton.setOnClickListener(this);
		femaleButton.setOnClickListener(this);
		cityLayout.setOnClickListener(this);
		citySpinner.setOnItemSelectedListener(this);
		addMemberButton.setOnClickListener(this);
		sameAsEmailLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailField.setText(originalEmail);
				// Puts the cursor after the copied email.
				emailField.setSelection(originalEmail.length());
				emailField.requestFocus();
				AppUtils.showKeyboard(phoneField, AddMemberActivity.this);
			}
		});
		sameAsPhoneLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneField.setText(originalPhone);
				// The cursor goes to the end of the copied phone but never past position 10.
				if (originalPhone.length() <= 10) {
					phoneField.setSelection(originalPhone.length());
				} else {
					phoneField.setSelection(10);
				}
				AppUtils
						.hideKeyboard(phoneField, AddMemberActivity.this);
			}
		});

		// The repository comes from the application object, so the application context must be a
		// CoreSystemContext.
		memberRepository = ((CoreSystemContext) appContext)
				.getFamilyList(appContext);
		// City names are collected with nulls dropped, then passed through a TreeSet, which sorts
		// them and removes repeats, so "B", "A", "B" become "A", "B".
		if (cities.size() > 0) {
			// Populate cities
			ArrayList<LocationItem> objects = cities;
			ArrayList<String> cityNames = new ArrayList<String>();
			for (LocationItem order : objects) {
				String routine = order.city;
				if (routine != null) {
					cityNames.add(routine);
				}
			}
			Set<String> setItems = new TreeSet<String>(cityNames);
			cityNames.clear();
			cityNames.addAll(setItems);
			TextSpinnerAdapter adapter = new TextSpinnerAdapter(appContext,
					R.layout.layout_spnr_item_lab_test, cityNames);
			// Set before setAdapter, because attaching the adapter triggers an automatic first
			// selection that onItemSelected must not save.
			cityAutoSelectPending = true;
			citySpinner.setAdapter(adapter);
			// Preselects the city saved in preferences when it is in the list; otherwise the
			// spinner keeps its default first item.
			String city = preferenceStore.getString("CITY", null);
			if (city != null) {
				int cityIndex = cityNames.indexOf(city);
				if (cityIndex != -1) {
					citySpinner.setSelection(cityIndex);
				}
			}
		}

		// Without extras, every string keeps its empty default, and the relation rules below fall
		// through to a title of "Add ".
		Bundle b = getIntent().getExtras();
		if (b != null) {
			actionType = b.getString("action");
			requestType = b.getString("type");
			sourceScreen = b.getString("from");
			emailAddress = b.getString("strEmailId");
			phoneNumber = b.getString("strPhoneNo");
			// Removes every hyphen, so "98-76" becomes "9876".
			if (phoneNumber.contains("-")) {
				phoneNumber = phoneNumber.replace("-", "");
				
			}
			originalEmail = emailAddress;
			originalPhone = phoneNumber;
			relationType = b.getString("strRelationType");
			firstName = b.getString("strFirstName");
			middleName = b.getString("strMiddleName");
			lastName = b.getString("strLastName");
			gender = b.getString("strGender");
			maritalStatus = b.getString("strMarritalStatus");
		}
		
		String title = "Add ";
		lastNameField.setText(lastName);
		
		// Only "Other" and "Child" make the gender buttons visible here; "Other" also clears the
		// last name that was just prefilled.
		if (relationType.equalsIgnoreCase("Other") || relationType.equalsIgnoreCase("Child")) {
			if (relationType.equalsIgnoreCase("Other")) {
				lastNameField.setText("");
			}
			genderButtonsLayout.setVisibility(View.VISIBLE);
		}

		// For "Son" and "Daughter" the passed first name becomes the new member's middle name.
		if (relationType.equalsIgnoreCase("Son") || relationType.equalsIgnoreCase("Daughter")) {
			middleNameField.setText(firstName);
			firstNameField.requestFocus();
		}
		
		// A female spouse gets the passed first name as middle name; any other spouse gets an
		// empty middle name.
		if (relationType.equalsIgnoreCase("Spouse")) {
			if (gender.equalsIgnoreCase("Female")) {
				middleNameField.setText(firstName);
			} else {
				middleNameField.setText("");
			}
		}
		
		if (relationType.equalsIgnoreCase("Mother")) {
			middleNameField.setText(middleName);
			lastNameField.setText(lastName);
		}

		// The title joins "Add " and the relation text, for example "Add Spouse".
		titleText.setText(title + relationType);
		// For "Self" the layout's own label texts stay; every other relation gets "Name" and
		// "Birthdate".
		if (relationType.equalsIgnoreCase("Self")) {
		} else {
			if (gender.equalsIgnoreCase("Female")) {
				nameLabel.setText("Name");
			} else {
				nameLabel.setText("Name");
			}
			birthdayLabel.setText("Birthdate");
		}

		memberRequest = new PatientRegistration();
		datePicker = new DatePicker(appContext);
		lookupItems.clear();
		lookupLabels.clear();
		lookupIds.clear();
		// These static ids are reset before the lookups load. The four loads then fill the shared
		// lists in order: gender, marital status, blood group, relation. selectLookupItem takes
		// the first label that matches across all of them.
		genderId = 0;
		maritalStatusId = 0;
		relationTypeId = 0;
		loadLookupItems(AppConstants.genderType);
		loadLookupItems(AppConstants.maritalStatusType);
		loadLookupItems(AppConstants.bloodGroupType);
		loadLookupItems(AppConstants.relationType);
		// These search only the lists built above, so contactTypeId and phoneTypeId change only if
		// a matching label is present there.
		selectLookupItem(AppConstants.telecomUseCodeType, "X_400");
		selectLookupItem(AppConstants.telecomEquipmentType, "CP");

		// A non-empty marital status maps to "Married" only when it equals "Married" in any case;
		// anything else maps to "Single".
		if (!maritalStatus.equals("")) {
			if (maritalStatus.equalsIgnoreCase("Married")) {
				selectLookupItem(AppConstants.maritalStatusType, "Married");
			} else {
				selectLookupItem(AppConstants.maritalStatusType, "Single");
			}
		}
		if (gender != null && !gender.equals("")) {
			// "Male" or "0" selects the male id; any other non-empty gender text selects the
			// female id.
			if (gender.equalsIgnoreCase("Male")	|| gender.equalsIgnoreCase("0")) {
				selectLookupItem(AppConstants.genderType, "Male");
			} else {
				selectLookupItem(AppConstants.genderType, "Female");
			}
		}
		// Looks up the relation id from the relation text, ignoring case and spaces.
		selectLookupItem(AppConstants.relationType, relationType);

		final AddMemberPagerAdapter pagerAdapter = new AddMemberPagerAdapter();

		formPager.setAdapter(pagerAdapter);
		formPager.setCurrentItem(0);
	}

	/**
	 * Rebuilds the birthdate from the age field, then checks the first failing rule among first
	 * name, birthdate, blood group, age required in age mode, and age from 0 to 120. Only that
	 * rule's toast is shown. It also stores firstName, which the submit code reuses.
	 */
	private boolean validateInput() {
		boolean valid = true;

		firstName =  firstNameField.getText().toString();
		ageText =  ageField.getText().toString();
		if (ageField.getText().length() > 0) {
			updateDobFromAge();
		} else {
			// With no age, the birthdate is cleared and the birthdate check fails. Picking a date
			// always fills the age field, so a valid pick keeps an age here.
			dobField.setText("");
		}
		dateOfBirth =  dobField.getText().toString();

		if (firstName.length() == 0) {
			Toast.makeText(appContext, "Please enter first name", Toast.LENGTH_LONG).show();
			valid = false;
		} else if (dateOfBirth.length() == 0) {
			Toast.makeText(appContext,
					getResources().getString(R.string.SelectTheBirthdateMsg), 1).show();
			valid = false;
		} else if (bloodGroup.length() == 0) {
			Toast.makeText(appContext, getResources().getString(R.string.SelectBloodGroupMsg), Toast.LENGTH_LONG).show();
			valid = false;
		} else if (ageText.length() == 0 && ageEntryMode) {
			Toast.makeText(appContext, "Please enter age", Toast.LENGTH_LONG).show();
			valid = false;
		} else if (ageText.length() > 0) {
			// For example, an age of "130" fails here, while "0" and "120" pass.
			if (Integer.parseInt(ageText) < 0 || Integer.parseInt(ageText) > 120) {
				Toast.makeText(appContext, "Please enter age between 0 to 120", Toast.LENGTH_LONG).show();
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Sets the year to the current year minus the age and keeps the stored day and month. With the
	 * defaults and an age of 30, it writes "1 /1 /" followed by the current year minus 30.
	 */
	private void updateDobFromAge() {
		Calendar rightNow = Calendar.getInstance(); // Today
		int currentYear = rightNow.get(Calendar.YEAR);
		int age = Integer.parseInt(ageField.getText().toString());
		int birthYear = currentYear - age;
		dobYear = birthYear;
		dobField.setText(dobDay + " /" + (dobMonth + 1) + " /" + birthYear);
	}
	
	/**
	 * Compares view ids so that exactly the clicked button gets the filled background and white
	 * text, and all others are reset to white background and black text.
	 */
	private void highlightBloodGroupButton(int bloodGroupButtonId) {
		for (int i = 0; i < bloodGroupButtons.length; i++) {
			if (bloodGroupButtons[i].getId() == bloodGroupButtonId) {
				bloodGroupButtons[i].setBackgroundResource(R.drawable.submit_button_bg);
				bloodGroupButtons[i].setTextColor(Color.parseColor("#ffffff"));
			} else {
				bloodGroupButtons[i].setBackgroundResource(R.drawable.edt_bg_white_square);
				bloodGroupButtons[i].setTextColor(Color.parseColor("#000000"));
			}
		}
	}

	/**
	 * Fetches one lookup type and appends chosen entries to the shared label and id lists. Gender
	 * keeps the entry whose query is "Male" and the one labelled "F". Marital status keeps labels
	 * "M" and "S". Both store the query text as the label. Blood group and relation keep every
	 * entry's query. The telecom types keep only the labels tested below, and a type with no
	 * branch adds nothing.
	 */
	private void loadLookupItems(String lookupType) {
		MetropolisDatabase database = MetropolisDatabase.getInstance(appContext);
		database.getDatabase();
		lookupItems = database.getMlovItemsByType(lookupType);

		for (SearchParams item : lookupItems) {
			if (lookupType.equals(AppConstants.telecomEquipmentType)) {
				if (item.label.equals("CP")) {
					lookupLabels.add(item.label);
					lookupIds.add(item.status);
				} else {
					if (item.label.equals("X_400")) {
						lookupLabels.add(item.label);
						lookupIds.add(item.status);
					}
				}
			} else {
				if (lookupType.equals(AppConstants.telecomUseCodeType)) {
					if (item.label.equals("PRN")) {
						lookupLabels.add(item.label);
						lookupIds.add(item.status);
					}
				} else {
					if (lookupType.equals(AppConstants.genderType)) {
						if (item.query.equals("Male")) {
							lookupLabels.add(item.query);
							lookupIds.add(item.status);
						} else {
							if (item.label.equals("F")) {
								lookupLabels.add(item.query);
								lookupIds.add(item.status);
							}
						}
					} else {
						if (lookupType.equals(AppConstants.maritalStatusType)) {
							if (item.label.equals("M")) {
								lookupLabels.add(item.query);
								lookupIds.add(item.status);
							} else {
								if (item.label.equals("S")) {
									lookupLabels.add(item.query);
									lookupIds.add(item.status);
								}
							}
						} else {
							if (lookupType.equals(AppConstants.bloodGroupType)) {
								lookupLabels.add(item.query);
								lookupIds.add(item.status);
							} else {
								if (lookupType.equals(AppConstants.addressType)) {
									if (item.label.equals("H")) {
										lookupLabels.add(item.query);
									}
									lookupIds.add(item.status);
								} else {
									if (lookupType.equals(AppConstants.relationType)) {
										lookupLabels.add(item.query);
										lookupIds.add(item.status);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Matches labels ignoring case and spaces, so "Grand Father" matches "grandfather". The first
	 * match stores its id in the static field for the given type and stops. When nothing matches,
	 * that id keeps its previous value.
	 */
	private void selectLookupItem(String lookupType, String znsLabel) {
		for (int i = 0, count = lookupIds.size(); i < count; i++) {
			if (lookupLabels.get(i).toString().toLowerCase().replace(" ", "")
					.equals(znsLabel.toLowerCase().replace(" ", ""))) {
				int lookupId = lookupIds.get(i).intValue();				
				if (lookupType.equals(AppConstants.genderType)) {
					genderId = lookupId;
				} else if (lookupType.equals(AppConstants.bloodGroupType)) {
					bloodGroupId = lookupId;
				} else if (lookupType.equals(AppConstants.maritalStatusType)) {
					maritalStatusId = lookupId;
				} else if (lookupType.equals(AppConstants.telecomEquipmentType)) {
					contactTypeId = lookupId;
				} else if (lookupType.equals(AppConstants.telecomUseCodeType)) {
					phoneTypeId = lookupId;
				} else if (lookupType.equals(AppConstants.addressType)) {
					optionalTypeId = lookupId;
				} else if (lookupType.equals(AppConstants.searchCityKey)) {
					addressTypeId = lookupId;
				} else if (lookupType.equals(AppConstants.searchStateKey)) {
					identityTypeId = lookupId;
				} else if (lookupType.equals(AppConstants.searchZipcodeKey)) {
					languageTypeId = lookupId;
				} else if (lookupType.equals(AppConstants.relationType)) {
					relationTypeId = lookupId;
				}
				break;
			}
		}
	}

	/**
	 * Has two pages whose views are already in the activity layout; instantiateItem finds them by
	 * id rather than inflating new ones.
	 */
	final class AddMemberPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == (View) obj;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			int viewID = 0;
			switch (position) {
			case 0: {
				viewID = R.id.scrollViewPageFirst;
				break;
			}
			case 1: {
				viewID = R.id.scrollViewPageSecond;
				break;
			}
			}
			View view = findViewById(viewID);
			return view;
		}
	}

	/**
	 * Every exit path (back arrow, system back, "ok" result, successful submit) goes through here
	 * so the slide-out animation always plays.
	 */
	final void closeActivity() {
		this.finish();
		overridePendingTransition(R.anim.empty_anim,
				R.anim.slide_out_right);
	}

	final void showLoading(boolean show) {
		if (show) {
			loadingLayout.setVisibility(View.VISIBLE);
		} else {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onValidationComplete(boolean available) {
		emailAvailable = available;
	}

	@Override
	public void onEmailValidated(boolean response) {
		emailValid = response;
	}

	@Override
	public void onResult(String result) {
		if (result != null && result.equalsIgnoreCase("ok")) {
			closeActivity();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 101) {
			photoBitmap = AppUtils.loadBitmap(currentPhotoPath);
			if (photoBitmap != null) {
				profileImage.setImageBitmap(photoBitmap);
			}
		} else if (resultCode == RESULT_OK
				&& requestCode == 102) {			
			Logger.log("TAG", "user Nnme value = " + data.getStringExtra("userName"));
			initViews();
		}
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	@Override
	public void onClick(View v) {
		if (v == backImage) {
			closeActivity();
		} else if (v == dobField) {
			firstNameField.clearFocus();
			// Opens on the last picked or default date; the listener validates and stores the
			// choice.
			DatePickerDialog _date = new DatePickerDialog(this, dateSetListener,
					dobYear, dobMonth, dobDay);
			_date.show();				
		} else if (v == ageToggleLabel) {
			firstNameField.clearFocus();
			// The label's own text tracks the mode. Leaving age mode rebuilds the birthdate from
			// the age, or clears it when the age is empty.
			if (ageToggleLabel.getText().toString().equals("or Age")) {
				ageField.setVisibility(View.VISIBLE);
				dobField.setVisibility(View.GONE);
				ageField.requestFocus();
				birthdayLabel.setText("Age");
				ageToggleLabel.setText("or Birthday");
				ageEntryMode = true;
				AppUtils.showKeyboard(ageField, AddMemberActivity.this);
				if (ageField.getText().length() > 0) {
					ageField.setSelection(ageField.getText().length());
				}
			} else {
				ageField.setVisibility(View.GONE);
				dobField.setVisibility(View.VISIBLE);
				dobField.requestFocus();
				birthdayLabel.setText("Birthday");
				ageToggleLabel.setText("or Age");
				ageEntryMode = false;
				AppUtils.hideKeyboard(ageField, this);
				if (ageField.getText().length() > 0) {
					updateDobFromAge();
				} else {
					dobField.setText("");
				}
			}
		} else if (v == bloodGroupButtons[0]) {
			highlightBloodGroupButton(bloodGroupButtons[0].getId());
			// Each blood-group button sets both the lookup id and the blood-group text;
			// validateInput reads only the text.
			selectLookupItem(AppConstants.bloodGroupType,"O+");
			bloodGroup = "O+";
		} else if (v == bloodGroupButtons[1]) {
			highlightBloodGroupButton(bloodGroupButtons[1].getId());
			selectLookupItem(AppConstants.bloodGroupType ,"O-");
			bloodGroup = "O-";
		} else if (v == bloodGroupButtons[2]) {
			highlightBloodGroupButton(bloodGroupButtons[2].getId());
			selectLookupItem(AppConstants.bloodGroupType,"A+");
			bloodGroup = "A+";
		} else if (v == bloodGroupButtons[3]) {
			highlightBloodGroupButton(bloodGroupButtons[3].getId());
			selectLookupItem(AppConstants.bloodGroupType,"A-");
			bloodGroup = "A-";
		} else if (v == bloodGroupButtons[4]) {
			highlightBloodGroupButton(bloodGroupButtons[4].getId());
			selectLookupItem(AppConstants.bloodGroupType,"AB+");
			bloodGroup = "AB+";
		} else if (v == bloodGroupButtons[5]) {
			highlightBloodGroupButton(bloodGroupButtons[5].getId());
			selectLookupItem(AppConstants.bloodGroupType,"AB-");
			bloodGroup = "AB-";
		} else if (v == bloodGroupButtons[6]) {
			highlightBloodGroupButton(bloodGroupButtons[6].getId());
			selectLookupItem(AppConstants.bloodGroupType,"B+");
			bloodGroup = "B+";
		} else if (v == bloodGroupButtons[7]) {
			highlightBloodGroupButton(bloodGroupButtons[7].getId());
			selectLookupItem(AppConstants.bloodGroupType,"B-");
			bloodGroup = "B-";
		} else if (v == cityLayout) {
			citySpinner.performClick();
		} else if (v == addMemberButton) {
			// With any other action the button does nothing.
			if (actionType != null && actionType.equals("AddMember")) {
				AppUtils.hideKeyboard(v, this);
				// firstName is not re-read here; it keeps the value from the last validateInput,
				// which must have passed for page two to be reachable.
				middleName = middleNameField.getText().toString();
				lastName = lastNameField.getText().toString();
				dateOfBirth =  dobField.getText().toString();
				emailAddress =  emailField.getText().toString();
				phoneNumber =  phoneField.getText().toString();
				memberRequest.givenName = firstName;
				if (middleName == null && middleName == "") {
					memberRequest.setAddress("");
				} else {
					memberRequest.setAddress(middleName);
				}
				memberRequest.familyName = lastName;

				try {
					// Parses the stored "d /m /yyyy" text and rewrites it as "dd MMM, yyyy" plus "
					// 12:00:00 AM", so "5 /3 /Y" becomes "05 Mar, Y 12:00:00 AM" (the month name
					// follows the default locale). A parse failure is logged and leaves this field
					// unchanged.
					if (dateOfBirth.length() > 0) {
						Date parsedDate = new SimpleDateFormat("dd /MM /yyyy").parse(dateOfBirth);
						Logger.log("TAG", "DOB, dateObj = " + parsedDate.toString());
						String format = new SimpleDateFormat(
								"dd MMM, yyyy").format(parsedDate).concat(
								" 12:00:00 AM");
						memberRequest.city = format;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// The blood group, gender, marital status and relation texts are carried in these
				// request fields.
				memberRequest.visitType = bloodGroup;
				memberRequest.insurance = gender;
				memberRequest.phone = maritalStatus;
				memberRequest.referrer = relationType;

				// Reuses any existing AddressInfo, or creates one, and blanks its street, state
				// and zip.
				AddressInfo info = memberRequest.addressInfo;
				if (info == null) {
					info = new AddressInfo();
				}
				info.street = "";
				info.stateName = "";
				info.zipcodeName = "";

				memberRequest.addressInfo = info;
				// The email entry is added first and the phone entry second; the two assignments
				// after the ids read them back by index 0 and 1, so this order matters.
				ArrayList<Reminder> list = new ArrayList<Reminder>();
				Reminder email = new Reminder();
				email.selected = true;
				email.type = emailAddress;
				email.value = "X_400";
				email.notes = "NET";

				list.add(email);
				Reminder phone = new Reminder();
				phone.selected = true;
				phone.type = phoneNumber;
				phone.value = "CP";
				phone.notes = "PRN";
				list.add(phone);
				memberRequest.tags = list;
				memberRequest.flags = genderId;
				memberRequest.createdAt = bloodGroupId;
				memberRequest.visitId = maritalStatusId;
				memberRequest.updatedAt = relationTypeId;
				memberRequest.gender = list.get(0).type;
				memberRequest.birthDate = list.get(1).type;

				// The request is fully built before these checks. The first failing one shows a
				// toast and nothing is sent. The order is: empty email, empty phone, no gender,
				// bad email format, bad phone format, then email availability.
				if (emailAddress.length() == 0) {
					Toast.makeText(appContext, "Please enter email address",
							Toast.LENGTH_LONG).show();
				} else if (phoneNumber.length() == 0) {
					Toast.makeText(appContext, "Please enter phone number",
							Toast.LENGTH_LONG).show();
				} else if (gender.length() == 0) {
					Toast.makeText(appContext, "Please select a gender",
							Toast.LENGTH_LONG).show();
				} else if (!AppUtils.isValidEmail(emailAddress)) {
					Toast.makeText(appContext, "Please enter valid email.",
							Toast.LENGTH_LONG).show();
				} else if (!AppUtils.isValidPhone(phoneNumber)) {
					Toast.makeText(appContext, "Please enter valid phone.",
							Toast.LENGTH_LONG).show();
				} else if (emailAvailable) {
					// The loading overlay stays up until one of the two callbacks hides it;
					// selectedCityId is the last city the spinner reported.
					showLoading(true);
					memberRepository
							.addOrUpdatePatient(
									memberRequest,
									sourceScreen,
									selectedCityId,
									new ApiRequests.ResponseListener() {
										@Override
										public void onSuccess(
												final String response,
												String tag) {
											try {
												// "personId" must be present or parsing jumps to the
												// catch; "patientId" is optional.
												JSONObject obj = new JSONObject(response);
												personId = obj.getInt("personId");
												if (obj.has("patientId")) {
													patientId = obj.getLong("patientId");
												}
												memberRequest.ssn = selectedCityId;
												memberRequest.patientId = personId;
												memberRequest.version = patientId;

												// Upload the chosen photo in the background
												Thread imageUpdateThread = new Thread(
														new Runnable() {

															@Override
															public void run() {
																if (photoBitmap != null) {
																	try {
																		ApiClient.getInstance(appContext);
																		String uploadResponse = ApiClient
																				.uploadUserPhoto(
																						getResources().getString(R.string.ipaddress),
																						photoBitmap,
																						personId);
																		Logger.log("TAG","RESPONSE for upload image = " + uploadResponse);
																		JSONObject obj = new JSONObject(uploadResponse);
																		String msg = obj.getString("msgToClient");
																		if (msg.equals(getResources().getString(
																						R.string.success))
																				|| msg.equals(getResources()
																						.getString(
																								R.string.successwithresponse))) {																							
																		}
																	} catch (JSONException e) {
																		e.printStackTrace();
																	}
																}
															}
														});
												imageUpdateThread.start();
											} catch (JSONException e) {
												e.printStackTrace();
											}
											// Runs even after a JSON error: the request is left on
											// the application object, RESULT_OK is set and the
											// screen closes.
											CoreSystemContext indepContext = (CoreSystemContext) appContext;
											indepContext.viewSecond = memberRequest;
											setResult(RESULT_OK);
											closeActivity();
											showLoading(false);
										}

										@Override
										public void onError(VolleyError errorResponse) {
											showLoading(false);
											Toast.makeText(appContext,getString(R.string.PleaseTryAgainMsg),Toast.LENGTH_LONG).show();
										}
									});
				} else {
					// Reached while the email check has not reported it available. Clearing focus
					// fires the focus listener, which starts the check again when validation is
					// on.
					Toast.makeText(this,
							"Please wait email is verifying",
							Toast.LENGTH_LONG).show();
					emailField.clearFocus();
				}
			}
		} else if (v == maleButton) {
			// Sets the gender text checked on submit and the gender id, and swaps the two buttons'
			// highlight.
			gender = "Male";
			if(gender.equalsIgnoreCase("Male")){
				maleButton.setBackgroundResource(R.drawable.submit_button_bg);
				maleButton.setTextColor(Color.parseColor("#ffffff"));
				femaleButton.setBackgroundResource(R.drawable.edt_bg_white_square);
				femaleButton.setTextColor(Color.parseColor("#000000"));
				
				selectLookupItem(AppConstants.genderType ,"Male");
				gender = "Male";
			}
		} else if (v == femaleButton) {
			gender = "Female";
			if(gender.equalsIgnoreCase("Female")){
				femaleButton.setBackgroundResource(R.drawable.submit_button_bg);
				femaleButton.setTextColor(Color.parseColor("#ffffff"));
				maleButton.setBackgroundResource(R.drawable.edt_bg_white_square);
				maleButton.setTextColor(Color.parseColor("#000000"));
				
				selectLookupItem(AppConstants.genderType, "Female");
				gender = "Female";
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Finds the first LocationItem whose city equals the chosen name and records its id before
		// the auto-select check. That way even the automatic first selection gives submit a city
		// id.
		if (parent.getId() == R.id.spnrCity) {
			// Each selection by the user saves the chosen city, resets the coordinates to "0.0",
			// and blanks area, state and address.
			String city = parent.getItemAtPosition(position).toString();
			LocationItem selectedCity = null;
			for (LocationItem item : cities) {
				if (city.equals(item.city)) {
					selectedCity = item;
					break;
				}
			}
			selectedCityId = selectedCity.locationId;
			if (cityAutoSelectPending) {
				cityAutoSelectPending = false;
				return;
			}
			preferenceStore.putString("LAB_CITY_ID", String.valueOf(selectedCity.locationId));
			preferenceStore.putString("CITY", city);
			preferenceStore.putString("LATITUDE", "0.0");
			preferenceStore.putString("LONGITUDE", "0.0");
			preferenceStore.putString("AREA", null);
			preferenceStore.putString("STATE", null);
			preferenceStore.putString("ADDRESS", "");
			preferenceStore.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the photo path saved below and, when one was set, reloads its bitmap into the
		// profile image.
		currentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		if (currentPhotoPath != null && currentPhotoPath.length() > 0) {
			photoBitmap = AppUtils.loadBitmap(currentPhotoPath);
			profileImage.setImageBitmap(photoBitmap);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the photo path is kept across recreation; the loaded bitmap itself is not saved.
		outState.putString("mCurrentPhotoPath", currentPhotoPath);
		super.onSaveInstanceState(outState);
	}
	
}
