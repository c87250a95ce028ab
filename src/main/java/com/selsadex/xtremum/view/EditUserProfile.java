/*
 * Lets the user edit the family member currently selected in FamilyMemberManager, using a two-page
 * ViewPager whose first page must pass isFormValid before the second can be shown. onCreate loads
 * the blood group, marital status and gender option lists from the local MetropolisDatabase,
 * prefills the fields from the member, and wires the grids, date picker, age toggle and buttons to
 * shared fields of this activity. Submitting copies those fields back into the same member object
 * and hands it to addOrUpdatePatient, while delete sends a request built here; both replies come
 * back through onSuccess or onError, which close the screen or re-enable submit.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.DatePickerFragment;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.LoginManager;
import com.selsadex.model.Reminder;
import com.selsadex.model.SearchParams;
import com.selsadex.view.PatientRegistration;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the fixed views and as the ApiRequests.ResponseListener for
 * both the save and the delete call, so onSuccess tells the two replies apart by their action
 * string.
 */
public class EditUserProfile extends BaseActivity implements OnClickListener, ApiRequests.ResponseListener
{
	private GridView bloodGroupGrid;
	private GridView maritalStatusGrid;
	private GridView genderGrid;
	private EditText middleNameField;
	private EditText lastNameField;
	private EditText emailField;
	private EditText contactField;
	private TextView birthdayLabel;
	private TextView supportLabel;
	private TextView ageToggle;
	private Button submitButton;
	private LoginManager modelStore;
	private MetropolisDatabase localStore;
	private ProgressBar loadingBar;
	private Typeface lightFont;
	private Typeface regularFont;
	private Typeface semiboldFont;
	private LayoutInflater inflater;
	Context appContext;
	private Context activityContext;
	private Activity parentActivity;
	/**
	 * Sentinel meaning no option is chosen; OptionAdapter only restyles cells when the relevant id
	 * is above it, and the Both-removal loop in onCreate uses it as not found.
	 */
	private int noSelectionId = -1;
	private ImageView backButton;
	private ImageView deleteButton;
	/**
	 * Calendar-style birth date parts, with a zero-based month that is shown plus one; onCreate
	 * overwrites them from the member, and applyBirthDate or syncDobFromAge change them later.
	 */
	int birthMonth = 0;
	int birthDay = 1;
	int birthYear = 1980;
	private String savedValueA = "";
	private String savedValueB = "";
	private String savedValueC = "";
	ViewPager pager;
	ImageButton prevButton;
	ImageButton nextButton;
	EditText firstNameField;
	EditText dobField;
	EditText ageField;
	private AppPreferences session;
	private FamilyMemberManager memberRepository;
	private TextView nameLabel;
	private TextView maritalStatusLabel;
	private TextView genderLabel;
	private TextView bloodGroupLabel;
	/**
	 * Selected option ids, compared with SearchParams.status in OptionAdapter.getView and checked
	 * in isFormValid; they start from the member's flags, createdAt and visitId and are written
	 * back to those same fields on submit.
	 */
	int genderId;
	long bloodGroupId;
	long maritalStatusId;
	/**
	 * Each adapter keeps a reference to its list, and grid clicks index into these same lists by
	 * position, so list order and adapter order always match.
	 */
	ArrayList<SearchParams> genderOptions = new ArrayList<SearchParams>();
	ArrayList<SearchParams> maritalStatusOptions = new ArrayList<SearchParams>();
	ArrayList<SearchParams> bloodGroupOptions = new ArrayList<SearchParams>();
	OptionAdapter bloodGroupAdapter;
	OptionAdapter maritalStatusAdapter;
	OptionAdapter genderAdapter;
	private String draftFirstName = "";
	private String draftLastName = "";
	String firstName = "";
	private String middleName = "";
	private String lastName = "";
	String gender = "";
	String dob = "";
	private String draftMiddleName = "";
	private String draftUnused = "";
	String age = "";
	String maritalStatus = "";
	String bloodGroup = "";
	/**
	 * True while the age field is shown instead of the birth date field; only then does an empty
	 * age fail validation.
	 */
	boolean ageMode;
	private ProgressDialog progressDialog;
	private PatientRegistration member;



	/**
	 * Renders one option list as grid cells and highlights the cell whose status equals the
	 * activity's current id for its selectionType.
	 */
	public final class OptionAdapter extends BaseAdapter
	{
		int selectionType;

		public OptionAdapter(ArrayList<SearchParams> items, int selectionType)
		{
			this.selectionType = selectionType;
			this.items = items;
		}

		private final class OptionViewHolder
		{
			TextView label;

		}

		ArrayList<SearchParams> items;

		@Override
		public int getCount()
		{
			return this.items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Item ids are not used, because the grid click handlers look options up by position
			// instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			OptionViewHolder viewHolder;
			if (convertView == null)
			{
				viewHolder = new OptionViewHolder();
				// A cell is inflated only when no recycled view is offered; its text and font are
				// set here, and the holder is stored as the tag so recycled cells can be restyled
				// below.
				View inflatedView = EditUserProfile.this.inflater.inflate(R.layout.layout_blood_group, null);
				Typeface.createFromAsset(EditUserProfile.this.activityContext.getAssets(), "fonts/OpenSans-Light.ttf");
				Typeface itemFont = Typeface.createFromAsset(EditUserProfile.this.activityContext.getAssets(), "fonts/OpenSans-Regular.ttf");
				viewHolder.label = (TextView) inflatedView;
				viewHolder.label.setText(this.items.get(position).query);
				viewHolder.label.setTypeface(itemFont);

				inflatedView.setTag(viewHolder);
				convertView = inflatedView;

			}
			else
			{
				viewHolder = (OptionViewHolder) convertView.getTag();
			}
			// Picks which activity field holds the current selection for this list; an unknown
			// selectionType keeps the sentinel, so no cell is restyled.
			long selectedId = EditUserProfile.this.noSelectionId;
			if (this.selectionType == SelectionType.BLOOD_GROUP)
			{
				selectedId = EditUserProfile.this.bloodGroupId;
			}
			else if (this.selectionType == SelectionType.GENDER)
			{
				selectedId = EditUserProfile.this.genderId;
			}
			else if (this.selectionType == SelectionType.MARITAL_STATUS)
			{
				selectedId = EditUserProfile.this.maritalStatusId;
			}
			// Highlight the option that matches the current selection
			if (selectedId > EditUserProfile.this.noSelectionId)
			{
				// Example: with bloodGroupId 5, the cell whose status is 5 gets the submit
				// background and white text, and every other cell gets the white square and black
				// text.
				if (this.items.get(position).status == selectedId)
				{
					viewHolder.label.setBackgroundResource(R.drawable.submit_button_bg);
					viewHolder.label.setTextColor(EditUserProfile.this.getResources().getColor(R.color.White));
				}
				else
				{
					viewHolder.label.setBackgroundResource(R.drawable.edt_bg_white_square);
					viewHolder.label.setTextColor(EditUserProfile.this.getResources().getColor(R.color.Black));
				}
			}

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Placed right after super.onCreate to give the slide-in entry animation; the soft
		// keyboard also starts hidden.
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		AppUtils.init();
		this.setContentView(R.layout.activity_edit_profile);
		this.activityContext = this;
		this.appContext = this.getApplicationContext();
		this.parentActivity = this.getParent();
		// The member being edited is the one selected in the shared FamilyMemberManager; every
		// prefill below reads from it and submit writes into the same object.
		this.memberRepository = ((CoreSystemContext) appContext).getFamilyList(appContext);
		this.member = this.memberRepository.selectedMember;
		this.session = AppPreferences.getInstance(appContext);
		this.modelStore = LoginManager.getInstance(appContext);
		this.localStore = MetropolisDatabase.getInstance(appContext);
		this.localStore.getDatabase();
		// Each option list is fetched in two steps: first the mlov type id for the category, then
		// the items of that type.
		String bloodGroupMlovId = this.localStore.getMlovTypeId(AppConstants.bloodGroupType);
		this.bloodGroupOptions = this.localStore.getMlovItems(bloodGroupMlovId);
		String maritalStatusMlovId = this.localStore.getMlovTypeId(AppConstants.maritalStatusType);
		this.maritalStatusOptions = this.localStore.getMlovItems(maritalStatusMlovId);
		String genderMlovId = this.localStore.getMlovTypeId(AppConstants.genderType);
		this.genderOptions = this.localStore.getMlovItems(genderMlovId);
		this.lightFont = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-Light.ttf");
		this.regularFont = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-Regular.ttf");
		this.semiboldFont = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-Semibold.ttf");

		this.inflater = (LayoutInflater) this.activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.loadingBar = (ProgressBar) this.findViewById(R.id.pbLoading);
		this.pager = (ViewPager) this.findViewById(R.id.viewPagerUserRegistration);
		this.nameLabel = (TextView) this.findViewById(R.id.txtUserName);
		this.maritalStatusLabel = (TextView) this.findViewById(R.id.txtUserMaritalStatus);
		this.genderLabel = (TextView) this.findViewById(R.id.txtUserGender);
		this.bloodGroupLabel = (TextView) this.findViewById(R.id.txtUserBloodGroup);
		this.firstNameField = (EditText) this.findViewById(R.id.edtFirstName);
		this.middleNameField = (EditText) this.findViewById(R.id.edtMiddleName);
		this.lastNameField = (EditText) this.findViewById(R.id.edtLastName);
		this.bloodGroupGrid = (GridView) this.findViewById(R.id.gridBloodGroup);
		this.maritalStatusGrid = (GridView) this.findViewById(R.id.gridMaritalStatus);
		this.genderGrid = (GridView) this.findViewById(R.id.gridGender);
		this.emailField = (EditText) this.findViewById(R.id.edtEmail);
		this.contactField = (EditText) this.findViewById(R.id.edtContact);
		this.dobField = (EditText) this.findViewById(R.id.edtUserDOB);
		this.ageField = (EditText) this.findViewById(R.id.edtUserAge);
		this.birthdayLabel = (TextView) this.findViewById(R.id.txtUserBirthday);
		this.supportLabel = (TextView) this.findViewById(R.id.txtSupport);
		this.ageToggle = (TextView) this.findViewById(R.id.txtUserAge);
		this.loadingBar = (ProgressBar) this.findViewById(R.id.pbLoading);

		TextView txtMemberTitleName = (TextView) this.findViewById(R.id.txtMemberTitleName);
		this.backButton = (ImageView) this.findViewById(R.id.imgBack);
		this.deleteButton = (ImageView) this.findViewById(R.id.imgDelete);

		txtMemberTitleName.setText(R.string.edit_your_profile);
		// The helpline value from account config is shown underlined and is later used as the
		// mailto recipient in onClick.
		String appHelpLine = this.localStore.getAccountConfigValueByCode("METROPOLIS_PATIENT_APP_HELPLINE");
		this.supportLabel.setText(appHelpLine);
		this.supportLabel.setPaintFlags(this.supportLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// The gender adapter is built before the Both entry is removed, which still takes effect
		// because the adapter holds the same ArrayList instance as genderOptions.
		this.bloodGroupAdapter = new OptionAdapter(this.bloodGroupOptions,
				SelectionType.BLOOD_GROUP);
		this.maritalStatusAdapter = new OptionAdapter(this.maritalStatusOptions,
				SelectionType.MARITAL_STATUS);
		this.genderAdapter = new OptionAdapter(this.genderOptions,
				SelectionType.GENDER);
		// The gender grid doesn't offer the "Both" option
		int removeGender = this.noSelectionId;
		// Finds the first option whose text is Both, ignoring case; removeGender stays at -1 when
		// there is none, so nothing is removed.
		for (int i = 0; i < this.genderOptions.size(); i++)
		{
			if (this.genderOptions.get(i).query.equalsIgnoreCase("Both"))
			{
				removeGender = i;
				break;
			}
		}
		if (removeGender > this.noSelectionId)
		{
			this.genderOptions.remove(removeGender);
		}

		this.ageToggle.setPaintFlags(this.ageToggle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		this.submitButton = (Button) this.findViewById(R.id.btnUserGetStarted);
		this.prevButton = (ImageButton) this.findViewById(R.id.imgbtnPrev);
		this.nextButton = (ImageButton) this.findViewById(R.id.imgbtnNext);

		// When the app runs under this package name, the title and the arrow buttons switch to
		// their white variants.
		if (this.getPackageName().equals("com.selsadex.xtremum"))
		{
			txtMemberTitleName.setTextColor(this.getResources().getColor(R.color.White));
			this.backButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_top_back));
			this.nextButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_down_arrow_round_white));
			this.prevButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_down_arrow_round_white));
		}

		// Going back to page one shows the next arrow, hides the previous arrow and opens the
		// keyboard on the first name field.
		this.prevButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditUserProfile.this.pager.setCurrentItem(0);
				EditUserProfile.this.nextButton.setVisibility(View.VISIBLE);
				EditUserProfile.this.prevButton.setVisibility(View.INVISIBLE);
				AppUtils.showKeyboard(firstNameField, EditUserProfile.this);
			}
		});

		this.nextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The next arrow only advances when isFormValid passes; otherwise the toast shown
				// by isFormValid is the only feedback.
				if (EditUserProfile.this.isFormValid())
				{
					EditUserProfile.this.nextButton.setVisibility(View.INVISIBLE);
					EditUserProfile.this.prevButton.setVisibility(View.VISIBLE);
					EditUserProfile.this.pager.setCurrentItem(1);
				}
			}
		});

		this.firstNameField.setTypeface(this.lightFont);
		this.middleNameField.setTypeface(this.lightFont);
		this.lastNameField.setTypeface(this.lightFont);
		this.nameLabel.setTypeface(this.regularFont);
		this.maritalStatusLabel.setTypeface(this.regularFont);
		this.genderLabel.setTypeface(this.regularFont);
		this.bloodGroupLabel.setTypeface(this.regularFont);
		this.dobField.setTypeface(this.regularFont);
		this.ageField.setTypeface(this.regularFont);
		this.birthdayLabel.setTypeface(this.regularFont);
		this.ageToggle.setTypeface(this.regularFont);
		this.submitButton.setTypeface(this.regularFont);

		PageAdapter adapter = new PageAdapter();
		this.pager.setAdapter(adapter);
		this.pager.setCurrentItem(0);

		this.bloodGroupGrid.setNumColumns(4);
		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				// The second page is only reachable once the first page is valid
				if (position == 1)
				{
					// A swipe to page 1 is validated again here, and on failure the pager is sent
					// back to page 0, so swiping applies the same checks as the next arrow.
					if (EditUserProfile.this.isFormValid())
					{
						EditUserProfile.this.nextButton.setVisibility(View.INVISIBLE);
						EditUserProfile.this.prevButton.setVisibility(View.VISIBLE);
						EditUserProfile.this.pager.setCurrentItem(1);
					}
					else
					{
						EditUserProfile.this.pager.setCurrentItem(0);
					}
				}
				else
				{
					// Any other page restores the page-one arrow state.
					EditUserProfile.this.nextButton.setVisibility(View.VISIBLE);
					EditUserProfile.this.prevButton.setVisibility(View.INVISIBLE);
					EditUserProfile.this.pager.setCurrentItem(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});

		// && binds tighter than ||, so delete shows when updatedAt is non-zero, or when referrer
		// is non-empty and not Self; a Self profile with updatedAt 0 hides it.
		if (this.member.updatedAt != 0 || !TextUtils.isEmpty(this.member.referrer) && !this.member.referrer.equalsIgnoreCase("Self"))
		{
			this.deleteButton.setVisibility(View.VISIBLE);
		}
		else
		{
			this.deleteButton.setVisibility(View.GONE);
		}

		this.dobField.setOnClickListener(this);
		this.birthdayLabel.setOnClickListener(this);
		this.ageToggle.setOnClickListener(this);

		this.backButton.setOnClickListener(this);
		this.submitButton.setOnClickListener(this);
		this.supportLabel.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
		if (this.member != null)
			this.firstNameField.setText(this.member.givenName);
		// Middle and last names are prefilled only when they are non-blank, and the middle name
		// comes from the member's address field.
		if (this.member.address != null && this.member.address.trim().length() > 0)
		{
			this.middleNameField.setText(this.member.address);
			this.middleName = this.member.address;
		}
		if (this.member.familyName != null && this.member.familyName.trim().length() > 0)
		{
			this.lastNameField.setText(this.member.familyName);
			this.lastName = this.member.familyName;
		}
		Calendar cal = Calendar.getInstance(Locale.US);

		// The member's city field is parsed with AppConstants.dateTimeFormat as the birth date,
		// and its parts seed birthDay, birthMonth and birthYear.
		Date date = AppUtils.parseDate(this.member.city, AppConstants.dateTimeFormat);
		cal.setTime(date);
		this.birthDay = cal.get(Calendar.DAY_OF_MONTH);
		this.birthMonth = cal.get(Calendar.MONTH);
		this.birthYear = cal.get(Calendar.YEAR);
		// Shown as day/month/year with the zero-based month plus one; for example, Calendar.MONTH
		// 2 with day 5 shows 5/3/ followed by the year.
		this.dobField.setText(String.valueOf(this.birthDay) + "/" + String.valueOf(this.birthMonth + 1) + "/" + String.valueOf(this.birthYear));
		cal = Calendar.getInstance(Locale.US);
		// Age is only the difference between calendar years, so a birth year 30 years back gives
		// 30 whether or not this year's birthday has passed.
		int year = cal.get(Calendar.YEAR) - this.birthYear;
		this.ageField.setText(String.valueOf(year));
		this.genderId = this.member.flags;

		this.bloodGroupId = this.member.createdAt;
		this.maritalStatusId = this.member.visitId;

		this.emailField.setText(this.member.gender);
		this.contactField.setText(this.member.birthDate);

		// The adapters are attached after the selected ids are set, so the first render already
		// highlights the member's current options.
		this.bloodGroupGrid.setAdapter(this.bloodGroupAdapter);
		this.genderGrid.setAdapter(this.genderAdapter);
		this.maritalStatusGrid.setAdapter(this.maritalStatusAdapter);

		this.bloodGroupAdapter.notifyDataSetChanged();
		this.genderAdapter.notifyDataSetChanged();
		this.maritalStatusAdapter.notifyDataSetChanged();
		// age, bloodGroup, dob, firstName and gender start from the member's values; maritalStatus
		// is not seeded here and stays empty until a marital status cell is clicked.
		this.age = String.valueOf(year);

		this.bloodGroup = this.member.visitType;
		this.dob = this.member.city;
		this.firstName = this.member.givenName;
		this.gender = this.member.insurance;

		// Each grid click stores both the option's status id and its text, then refreshes that
		// adapter so the highlight moves to the new cell.
		this.bloodGroupGrid.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				EditUserProfile.this.bloodGroupId = EditUserProfile.this.bloodGroupOptions.get(position).status;
				EditUserProfile.this.bloodGroup = EditUserProfile.this.bloodGroupOptions.get(position).query;
				EditUserProfile.this.bloodGroupAdapter.notifyDataSetChanged();

			}
		});
		this.genderGrid.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				EditUserProfile.this.genderId = EditUserProfile.this.genderOptions.get(position).status;
				EditUserProfile.this.gender = EditUserProfile.this.genderOptions.get(position).query;
				EditUserProfile.this.genderAdapter.notifyDataSetChanged();
			}
		});
		this.maritalStatusGrid.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				EditUserProfile.this.maritalStatusId = EditUserProfile.this.maritalStatusOptions.get(position).status;
				EditUserProfile.this.maritalStatus = EditUserProfile.this.maritalStatusOptions.get(position).query;
				EditUserProfile.this.maritalStatusAdapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * Rebuilds the birth date text by subtracting the typed age from the current year while
	 * keeping the stored day and month; age 30 with birthDay 5 and birthMonth 2 gives 5/3/ plus
	 * the year 30 back. Callers check that the field is non-empty before calling, since
	 * Integer.parseInt reads it directly.
	 */
	void syncDobFromAge()
	{
		String syncAge = this.ageField.getText().toString();
		int changedAge = Integer.parseInt(syncAge);
		Calendar cal = Calendar.getInstance(Locale.US);
		int yearValue = cal.get(Calendar.YEAR);
		int monthValue = cal.get(Calendar.MONTH);
		int dateValue = cal.get(Calendar.DATE);
		int year = yearValue - changedAge;
		this.birthYear = year;
		this.dobField.setText(this.birthDay + "/" + (this.birthMonth + 1) + "/" + year);
	}

	/**
	 * Handles a date chosen in the picker. A date after today is rejected with a toast and every
	 * field is left unchanged; otherwise the date is shown, its parts are stored and the age is
	 * set as a year difference.
	 */
	private void applyBirthDate(int year, int month, int day)
	{
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Calendar cal = Calendar.getInstance(Locale.US);
		int yearValue = cal.get(Calendar.YEAR);
		int monthValue = cal.get(Calendar.MONTH);
		int dateValue = cal.get(Calendar.DATE);
		boolean dateInvalid = false;

		// A birth date in the future is rejected
		if (year > yearValue)
			dateInvalid = true;
		else if (year == yearValue)
		{
			// Compares the year, then the zero-based month, then the day against today, so today
			// itself is accepted.
			if (month > monthValue)
				dateInvalid = true;
			else if (month == monthValue)
			{
				if (day > dateValue)
					dateInvalid = true;
			}
		}

		if (dateInvalid)
		{
			Toast.makeText(this.appContext, this.appContext.getString(R.string.please_select_valid_date), Toast.LENGTH_LONG).show();
			return;
		}

		// The text is built as day /month /year, with the month shifted to one-based.
		String birthDate = String.valueOf(day) + " /" + String.valueOf(month + 1) + " /" + String.valueOf(year);
		this.dobField.setText(birthDate);
		Calendar tempCal = Calendar.getInstance(Locale.US);
		tempCal.set(year, month, day);
		int nowYear = cal.get(Calendar.YEAR);
		int birthYear = tempCal.get(Calendar.YEAR);

		int nowDay = cal.get(Calendar.DAY_OF_YEAR);
		int birthDay = tempCal.get(Calendar.DAY_OF_YEAR);
		int age = nowYear - birthYear;

		// The fields are updated only after validation, so a rejected date keeps the previous
		// birth parts.
		this.birthYear = year;
		this.birthDay = day;
		this.birthMonth = month;
		this.ageField.setText(String.valueOf(age));
	}

	/**
	 * Finishes first, then overrides the exit transition with the slide-out animation.
	 */
	private void closeScreen()
	{
		finish();
		this.overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	/**
	 * Serves the two page views that already exist in the activity layout, looked up by id,
	 * instead of inflating new ones; the count is fixed at 2 to match the page 0 and page 1 logic
	 * in onCreate.
	 */
	final class PageAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return 2;
		}

		@Override
		public Object instantiateItem(View collection, int position)
		{
			int resId = 0;
			switch (position)
			{
			case 0:
				resId = R.id.scrollViewPageFirst;
				break;
			case 1:
				resId = R.id.scrollViewPageSecond;
				break;
			}
			return EditUserProfile.this.findViewById(resId);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Pages are matched by identity, which works because instantiateItem returns the view
			// itself as the page key.
			return view == (View) object;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Resets the shared AppConstants.counter, then leaves through the same path as the back
		// button.
		AppConstants.counter = 0;
		this.closeScreen();
	}

	/**
	 * Reads the first name and age and re-derives the birth date when an age is typed. It then
	 * checks, in order, the first name, the gender, the birth date, an age required in age mode,
	 * and an age within 0 to 120; the first failing check shows its toast and returns false. It
	 * also refreshes firstName, age and dob, which submit later relies on.
	 */
	private boolean isFormValid()
	{
		this.firstName = this.firstNameField.getText().toString();
		this.age = this.ageField.getText().toString();

		if (this.ageField.getText().length() > 0)
			this.syncDobFromAge();

		this.dob = this.dobField.getText().toString();

		if (this.firstName.length() == 0)
		{
			Toast.makeText(this.appContext, R.string.please_enter_first_name, Toast.LENGTH_LONG).show();
		}
		else if (this.genderId <= 0)
		{
			Toast.makeText(this.appContext, R.string.please_select_a_gender, Toast.LENGTH_LONG).show();
		}
		else if (this.dob.length() == 0)
		{
			Toast.makeText(this.appContext, getResources().getString(R.string.SelectTheBirthdateMsg), Toast.LENGTH_LONG).show();
		}
		else if (this.age.length() == 0 && this.ageMode)
		{
			Toast.makeText(this.appContext, R.string.please_enter_age, Toast.LENGTH_LONG).show();
		}
		else if (this.age.length() > 0 && (Integer.parseInt(this.age) < 0 || Integer.parseInt(this.age) > 120))
		{
			Toast.makeText(this.appContext, R.string.please_enter_age_between_0_to_120, Toast.LENGTH_LONG).show();
		}
		else
			return true;

		return false;
	}

	/**
	 * Tags which selected-id field an OptionAdapter compares against.
	 */
	public static final class SelectionType
	{
		public static final int BLOOD_GROUP = 1;
		public static final int GENDER = 2;
		public static final int MARITAL_STATUS = 3;
		private static final int[] ALL = { BLOOD_GROUP, GENDER, MARITAL_STATUS };

		protected SelectionType()
		{

		}

	}

	/**
	 * Dispatches clicks on the fixed views by identity; the grid cells and the pager arrows use
	 * their own listeners set in onCreate.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == this.backButton)
		{
			this.closeScreen();
		}
		else if (v == this.dobField)
		{
			this.firstNameField.clearFocus();
			// The picker is capped at the currently held birth date, and its result goes through
			// applyBirthDate for the future-date check.
			DatePickerFragment datePicker = DatePickerFragment.newInstance(DatePickerFragment.DatePickerMode.FIRST - 1);
			Calendar maxCal = Calendar.getInstance();
			maxCal.set(this.birthYear, this.birthMonth, this.birthDay);
			datePicker.maxDate = maxCal;
			datePicker.dateSetListener = new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day)
				{
					applyBirthDate(year, month, day);
				}
			};
			datePicker.show(this.getSupportFragmentManager(), "mDatePicker");
		}
		else if (v == this.ageToggle)
		{
			this.firstNameField.clearFocus();
			// Compares the toggle's current text with the literal or Age; any other text takes the
			// switch-back-to-birthday branch.
			if (this.ageToggle.getText().toString().equals("or Age"))
			{
				this.ageField.setVisibility(View.VISIBLE);
				this.dobField.setVisibility(View.GONE);

				String genderCheck = this.gender;
				// Labels say your when referrer is Self; otherwise they say her for a Female
				// gender text and his for anything else.
				if (!"Self".equalsIgnoreCase(member.referrer)){
					if (genderCheck.equalsIgnoreCase("Female")){
						this.birthdayLabel.setText(this.getString(R.string.her_age));
					}else{
						this.birthdayLabel.setText(this.getString(R.string.his_age));
					}
				}
				else {
					this.birthdayLabel.setText(this.getString(R.string.your_age));
				}

				this.ageToggle.setText(this.getString(R.string.or_birthday));

				this.ageMode = true;
				AppUtils.showKeyboard(this.ageField, EditUserProfile.this);
				// Puts the cursor at the end of any existing age.
				if (this.ageField.getText().length() > 0)
					this.ageField.setSelection(ageField.getText().length());
			}
			else
			{
				this.ageField.setVisibility(View.GONE);
				this.dobField.setVisibility(View.VISIBLE);
				String genderCheck = this.gender;
				if (!"Self".equalsIgnoreCase(member.referrer)){
					if (genderCheck.equalsIgnoreCase("Female")){
						this.birthdayLabel.setText(this.getString(R.string.her_birthday));
					}else{
						this.birthdayLabel.setText(this.getString(R.string.his_birthday));
					}
				}else {
					this.birthdayLabel.setText(this.getString(R.string.your_birthday));
				}
				this.ageToggle.setText(this.getString(R.string.or_age));
				this.ageMode = false;
				AppUtils.hideKeyboard(this.ageField, EditUserProfile.this);
				// Leaving age mode rebuilds the birth date from a typed age, or clears it when the
				// age is empty so that validation then asks for a birth date.
				if (this.ageField.getText().length() > 0)
					this.syncDobFromAge();
				else
					this.dobField.setText("");
			}
		}
		else if (v == this.submitButton)
		{
			this.loadingBar.setVisibility(View.VISIBLE);
			// firstName is not re-read here; it holds the value from the last isFormValid call or
			// from the prefill.
			this.middleName = this.middleNameField.getText().toString();
			this.lastName = this.lastNameField.getText().toString();
			this.dob = this.dobField.getText().toString();
			// The shown day/month/year text is converted to AppConstants.dateTimeFormat, the same
			// format onCreate parsed from the city field.
			this.dob = AppUtils.convertDateFormat(this.dob, "dd/MM/yyyy", AppConstants.dateTimeFormat);
			this.member.givenName = this.firstName;
			
			if (this.middleName != null || this.middleName != "")
				this.member.setAddress(this.middleName);
			 
			this.member.familyName = this.lastName;
			this.member.city = this.dob;

			this.member.insurance = this.gender;
			this.member.visitType = this.bloodGroup;
			this.member.phone = this.maritalStatus;

			// Two Reminder tags carry the member's gender and birthDate values; their order
			// matters because indexes 0 and 1 are read back below.
			ArrayList<Reminder> tagList = new ArrayList<Reminder>();

			Reminder selectedReminderObj = new Reminder();
			selectedReminderObj.selected = true;
			selectedReminderObj.type = this.member.gender;
			selectedReminderObj.value = "X_400";
			selectedReminderObj.notes = "NET";
			tagList.add(selectedReminderObj);

			Reminder reminderObj1 = new Reminder();
			reminderObj1.selected = true;
			reminderObj1.type = this.member.birthDate;
			reminderObj1.value = "CP";
			reminderObj1.notes = "PRN";
			tagList.add(reminderObj1);

			this.member.tags = tagList;

			/* set id of gender, blood group & marital status into patient object */
			this.member.flags = this.genderId;
			this.member.createdAt = this.bloodGroupId;
			this.member.visitId = this.maritalStatusId;

			this.member.gender = tagList.get(0).type;
			this.member.birthDate = tagList.get(1).type;

			this.memberRepository.selectedMember = this.member;
			// Submit stays disabled until onError re-enables it or onSuccess closes the screen, so
			// a second tap can't send a duplicate save.
			this.submitButton.setEnabled(false);

			AppConstants.lastRefreshTime = this.member.patientId;
			// Passes this activity as the listener, so the reply arrives in onSuccess with an
			// action other than deleteMember, or in onError.
			this.memberRepository.addOrUpdatePatient(this.member, EditUserProfile.class.getSimpleName(), this.member.ssn, this);
		}
		else if (v == this.supportLabel)
		{
			// The helpline text becomes the mailto recipient, and a chooser lets the user pick the
			// mail app.
			String appHelpLine = this.supportLabel.getText().toString();

			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", appHelpLine, null));
			this.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
		}

		else if (v == this.deleteButton)
		{

			String msg;
			// The warning text depends on whether the member has an mrn.
			if (!TextUtils.isEmpty(this.member.mrn))
			{
				msg = this.member.givenName + " is already linked with Acme Labs, on deletion records will get deleted from the application";
			}
			else
			{
				msg = this.member.givenName + "'s medical record is entered against this profile, on deletion, records will get deleted from the application";
			}
			AppUtils.showConfirmDialog(this, "Warning !!!", msg, "Delete", "Cancel", new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Runs only when Delete is confirmed; the Cancel listener does nothing.
					EditUserProfile.this.progressDialog = AppUtils.showProgressDialog(EditUserProfile.this, "Deleting profile...");
					FamilyMemberManager repository = EditUserProfile.this.memberRepository;
					PatientRegistration deletedMember = EditUserProfile.this.member;
					ApiRequests.ResponseListener listener = EditUserProfile.this;
					JSONObject params = new JSONObject();
					try
					{
						params.put("patientId", deletedMember.version);
						params.put("locationId", deletedMember.ssn);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					String query = "locationId=" + deletedMember.ssn;
					ApiRequests request = new ApiRequests();
					Context context = repository.context;
					String resourceId = "" + deletedMember.version;
					if (listener == null)
						listener = (ApiRequests.ResponseListener) (Object) request;
					// Builds "/patient/<id>?locationId=<location>"
					String resource = "patient";
					// Example: version 42 and ssn 7 give /patient/42?locationId=7, since
					// File.separator is / on Android.
					String path = "";
					if (resource.trim().length() > 0)
						path = File.separator + resource;
					if (resourceId != null && resourceId.trim().length() > 0)
						path = path + File.separator + resourceId;
					// The deleteMember action tag is how onSuccess recognises this reply.
					request.sendRequest(context, null, 3, query != null ? path + "?" + query : path, "deleteMember", true, Request.Priority.HIGH, listener);
					EditUserProfile.this.progressDialog.dismiss();
				}
			}, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
		}
	}

	@Override
	public void onError(VolleyError error)
	{
		// A failure of either request hides the loading bar, shows a retry alert and re-enables
		// submit.
		if (this.loadingBar != null)
			this.loadingBar.setVisibility(View.GONE);
		AppUtils.showAlert(this, this.getString(R.string.PleaseTryAgainMsg));
		this.submitButton.setEnabled(true);

	}

	@Override
	public void onSuccess(String jsonStr, String action)
	{
		// A delete reply removes the member from the repository's list and id map when its
		// patientId is present, then opens MyFamilyActivity with CLEAR_TOP on the UI thread.
		if (action.equalsIgnoreCase("deleteMember"))
		{
			FamilyMemberManager repository = this.memberRepository;
			PatientRegistration deletedMember = this.member;
			if (repository.membersById.containsKey(deletedMember.patientId))
			{
				repository.members.remove(deletedMember);
				repository.membersById.remove(Long.valueOf(deletedMember.patientId));
			}
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (EditUserProfile.this.progressDialog != null)
						EditUserProfile.this.progressDialog.dismiss();
					AppUtils.showToast(EditUserProfile.this.appContext, "Member profile deleted successfully.");
					Intent intent = new Intent(EditUserProfile.this, MyFamilyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					EditUserProfile.this.startActivity(intent);
				}
			});

		}
		else
		{
			// A save reply stores the member in the repository; for a profile whose trimmed
			// referrer is Self, it also writes FIRSTNAME and LASTNAME to preferences and commits
			// them.
			AppUtils.showToast(this.appContext, this.appContext.getString(R.string.edit_profile_success));
			this.memberRepository.addOrUpdateMember(this.member);
			this.loadingBar.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(this.member.referrer))
			{
				String sefRefering = this.member.referrer.trim();
				if (sefRefering.equals("Self"))
				{
					this.session.putString("FIRSTNAME", this.member.givenName);
					this.session.putString("LASTNAME", this.member.familyName);
					this.session.commit();
				}
			}
			// RESULT_OK is set only on the save path, not after a delete.
			this.setResult(RESULT_OK);
		}
		// Both branches end by closing this screen.
		this.closeScreen();
	}

}
