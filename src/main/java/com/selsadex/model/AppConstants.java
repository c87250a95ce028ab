/*
 * Gathers app-wide values in one class: permission, lookup-type and preference names, action and
 * dialog codes, booking-slot patterns, numeric mode and request codes, and time formats. Every
 * field except bookingSlotsByType and appIconResId is public, static and non-final, so any code
 * can reassign it at run time and all readers see the new value. lastRefreshTime, itemList and
 * counter hold shared run-time state rather than fixed values.
 */
package com.selsadex.model;



import com.selsadex.R;
import java.util.ArrayList;
import java.util.HashMap;

public final class AppConstants {

  /**
   * Zero until some code assigns it; being static, it is shared by every caller for the life of
   * the process.
   */
  public static long lastRefreshTime;

  public static String blankText = "";
  public static String defaultText = "";
  /**
   * Permission names kept as plain strings; a misspelled copy elsewhere still compiles but never
   * equals these values.
   */
  public static String planReadPermission = "PlanRead";
  public static String planWritePermission = "PlanWrite";
  public static String patientAppName = "PatientApp";
  public static String accountSetupPermission = "AccountSetup";
  public static String clientAccessPermission = "ClientAccess";
  public static String medicalHistoryWritePermission = "MedicalHistoryWrite";
  public static String documentWritePermission = "DocumentWrite";
  public static String diagnosisWritePermission = "DiagnosisWrite";
  public static String defaultAccessPermission = "DefaultAccess";
  public static String patientInfoReadPermission = "PatientInfoRead";
  /** First path segment of every web-service address. */
  public static String webServicePath = "XtrWS";
  public static String primaryCode = "PRIM";
  public static String fastDetailsKey = "FAST_DETAILS";
  public static String appSecret = "YOUR_APP_SECRET";
  /**
   * Spelling and case matter here: "Bloodgroup" and "Relation" equal the literals that
   * FamilyMemberManager passes to getMlovTypeId.
   */
  public static String maritalStatusType = "MaritalStatus";
  public static String genderType = "Gender";
  public static String bloodGroupType = "Bloodgroup";
  public static String telecomEquipmentType = "TelecommunicationEquipmentType";
  public static String telecomUseCodeType = "TelecommunicationUseCode";
  public static String addressType = "AddressType";
  public static String relationType = "Relation";
  public static String maleValue = "Male";
  public static String searchZipcodeKey = "searchZipcode";
  public static String searchCityKey = "searchCity";
  public static String searchStateKey = "searchState";
  public static String bookingCutoffTimeKey = "BOOKING_CUTOFF_TIME";
  public static String ptPackageKey = "PT_PCKG";
  public static int defaultPageSize = 100;
  /**
   * Each pattern is four "1"/"0" flags, one per position; for example "TID" marks the first three
   * positions and "QHS" only the last. final fixes only the reference: the double-brace
   * initializer builds an anonymous HashMap subclass whose entries and arrays can still be
   * changed. get returns null for any key not listed.
   */
  public static final HashMap<String, String[]> bookingSlotsByType = new HashMap<String, String[]>() {{
    put("BID", new String[] { "1", "0", "1", "0" });
    put("BIDMA", new String[] { "1", "1", "0", "0" });
    put("BIDAE", new String[] { "0", "1", "1", "0" });
    put("QID", new String[] { "1", "1", "1", "1" });
    put("TID", new String[] { "1", "1", "1", "0" });
    put("QAM", new String[] { "1", "0", "0", "0" });
    put("QHS", new String[] { "0", "0", "0", "1" });
    put("QAMN", new String[] { "0", "1", "0", "0" });
  }};

  /**
   * modeNone and modeZero both equal 0, so a stored 0 cannot tell them apart; the value 1 exists
   * only as modeOne.
   */
  public static int modeNone = 0;

  public static int modeSecond = 2;

  public static int modeThird = 3;

  public static int modeFourth = 4;

  public static int modeFifth = 5;

  public static int modeSixth = 6;

  public static int modeSeventh = 7;

  public static int modeEighth = 8;

  public static int modeNinth = 9;

  public static int modeTenth = 10;

  public static int modeEleventh = 11;

  public static int modeZero = 0;

  public static int modeOne = 1;

  public static int modeTwelfth = 12;

  public static int modeThirteenth = 13;

  public static int modeFourteenth = 14;

  public static int modeFifteenth = 15;

  public static int modeSixteenth = 16;

  public static int modeSeventeenth = 17;

  public static int modeEighteenth = 18;

  public static int modeNineteenth = 19;

  public static int modeTwentieth = 20;

  /** After login: back to the package just shared. */
  public static int modeRegistration = 21;

  /** After login: on to the call-me-back request. */
  public static int modeCallMeBack = 22;

  /**
   * Three distinct consecutive codes, 100 to 102; a new code must differ from all three to be told
   * apart.
   */
  public static int requestCodeA = 100;

  public static int requestCodeB = 101;

  public static int requestCodeC = 102;
  
  /**
   * In Java date-pattern syntax hh is the 1 to 12 hour and a the AM/PM marker, so both patterns
   * need the marker to be unambiguous.
   */
  public static String dateTimeFormat = "dd MMM, yyyy hh:mm:ss a";
  public static String timeFormat = "hh:mm a";
  /**
   * 30 × 1000 ms, built on the same 1000 ms unit as oneSecondMillis.
   */
  public static long thirtySecondsMillis = 30000L;
  public static long oneSecondMillis = 1000L;
  public static String medDoseUnitType = "MedDoseUnit";
  public static String medQuantityUnitType = "MedQuantityUnit";
  public static String userLocationWorkingHoursKey = "user_location_working_hours";
  public static String userLocationKey = "user_location";

  public static int fourValue = 4;
  public static int zeroValue = 0;

  public static String tokenKey = "TOKEN";

  public static String firstNameKey = "FIRSTNAME";
  public static String lastNameKey = "LASTNAME";
  public static String userIdKey = "USERID";
  public static String personIdKey = "PERSONID";


  public static String displayMessageAction =  "com.selsadex.ruby.DISPLAY_MESSAGE";
  public static String actionKey = "Action";
  
  public static String recognitionIdKey = "RecognitionId";
  public static String sharedByKey = "SharedBy";

  public static String newsDeleteAction = "NEWSDEL";
  public static String newsAddAction = "NEWSADD";
  public static String newsUpdateAction = "NEWSUPT";
  public static String prescriptionAction = "PRESCRIPTION";
  public static String summaryAction = "SUMMARY";
  public static String addAppointmentAction = "ADD_APPT";
  public static String cancelAppointmentAction = "CAN_APPT";
  public static String resolveAppointmentAction = "RES_APPT";
  public static String addImageAction = "ADD_IM";
  public static String helpAction = "HELP";

  /**
   * The suffix carries its own leading colon, so wrapping text x between the two gives
   * "RUBY:x:RUBY:" with no extra separator.
   */
  public static String rubyPrefix = "RUBY:";
  public static String rubySuffix = ":RUBY:";

  public static int twentyValue = 20;
  

  /**
   * Different value of action key.
   */
  public static String actionParamKey = "action";
  /**
   * Lowercase, unlike the uppercase action codes above; String.equals is case-sensitive, so
   * "update" never matches "UPDATE".
   */
  public static String updateAction = "update";
  public static String addAction = "add";
  public static String cancelAction = "cancel";
  public static String activeStatus = "Active";
  public static String discontinuedStatus = "Discontinued";

  public static int hundredValue = 100;

  public static final int appIconResId = R.drawable.app_icon;

  public static String emptyTextA = "";
  public static String emptyTextB = "";
  /**
   * Groups A and B hold the same four values, 6, 30, 19 and 0, as separate fields; changing one
   * group leaves the other as it was.
   */
  public static int sixValueA  = 6;
  public static int thirtyValueA = 30;
  public static int nineteenValueA = 19;
  public static int zeroValueA = 0;
  
  public static int sixValueB  = 6;
  public static int thirtyValueB = 30;
  public static int nineteenValueB = 19;
  public static int zeroValueB = 0;
  public static int eighteenValue = 18;
  public static int zeroValueC = 0;

  /**
   * Keys for home visit booking and online chat from and to times.
   */
  public static String homeVisitBookingFromTimeKey = "HOME_VISIT_BOOKING_FROM_TIME";
  public static String homeVisitBookingToTimeKey = "HOME_VISIT_BOOKING_TO_TIME";
  public static String sundayHomeVisitFromTimeKey = "SUNDAY_HOME_VISIT_BOOKING_FROM_TIME";
  public static String sundayHomeVisitToTimeKey = "SUNDAY_HOME_VISIT_BOOKING_TO_TIME";
  public static String onlineChatMonSatFromTimeKey = "ONLINE_CHAT_MON_TO_SAT_FROM_TIME";
  public static String onlineChatMonSatToTimeKey = "ONLINE_CHAT_MON_TO_SAT_TO_TIME";
  public static String onlineChatSunFromTimeKey = "ONLINE_CHAT_SUN_FROM_TIME";
  public static String onlineChatSunToTimeKey = "ONLINE_CHAT_SUN_TO_TIME";
  /**
   * Equals only this exact three-letter text, not "Sunday" or a different case.
   */
  public static String sundayLabel = "Sun";


  public static String emptyTextC = "";

  /**
   * Dialog actions.
   */
  public static String dialogActionLogout = "DIALOG_ACTION_LOGOUT";
  public static String dialogActionCancelProcess = "DIALOG_ACTION_CANCEL_PROCESS";
  public static String dialogActionOpenSetting = "DIALOG_ACTION_OPEN_SETTING_SCREEN";
  public static String dialogActionRateUs = "DIALOG_ACTION_RATE_US";
  public static String dialogActionWhatIsThis = "DIALOG_ACTION_WHAT_IS_THIS";
  public static String dialogActionOnlineChat = "DIALOG_ACTION_ONLINE_CHAT";
  
  public static String enablePiwikKey = "ENABLE_PIWIK";
  
  /**
   * Null until assigned, so readers must check before iterating; being static, the list is shared
   * by all screens for the life of the process.
   */
  public static ArrayList<SearchParams> itemList;
  
  /**
   * Starts at 0 and is shared by all callers for the life of the process.
   */
  public static int counter;

}
