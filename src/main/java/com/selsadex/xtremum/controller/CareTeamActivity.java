/*
 * Shows the signed-in user's care team of doctors as a list sorted by specialization, and lets the
 * user add a doctor, open a doctor's profile or swipe a doctor away. onCreate reads the user id
 * from preferences, gets the shared CareTeamManager from the application context and fills the
 * list through refreshCareTeamList, which copies the manager's careTeam into careTeamDoctors and
 * builds a new CareTeamAdapter. The manager reports back through the LifecycleCallback methods,
 * which hide the spinner on the UI thread and then either refresh the list or show a toast.
 * Doctors chosen on the add screens come back through onActivityResult with request code 108.
 * Swipe deletions go through DoctorSwipeCallback and DoctorUndoAction, which share the activity's
 * adapter, manager and swipe helper.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.NetworkChecker;
import com.selsadex.callback.LifecycleCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.image.JsonImageLoader;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.CareTeamManager;
import com.selsadex.model.CareTeamMember;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Reminder;
import com.selsadex.model.UserProfile;
import com.selsadex.model.custom.views.RoundedImageView;
import com.selsadex.model.custom.views.SwipeDeleteHelper;
import com.selsadex.model.entity.Element2;
import com.selsadex.xtremum.MasterSearchActivity;
import com.selsadex.xtremum.MasterSearchDetailsActivity;
import com.selsadex.xtremum.MasterSearchFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class CareTeamActivity extends BaseActivity implements AdapterView.OnItemClickListener, LifecycleCallback
{
    protected ListView careTeamList;
    protected TextView emptyText;
    protected ProgressBar progressBar;
    /**
     * Sorted copy of the manager's careTeam that backs the adapter; refreshCareTeamList clears and
     * refills this same object rather than replacing it.
     */
    protected ArrayList<CareTeamMember> careTeamDoctors;
    /**
     * Assigned only when a refresh finds at least one member, so it is null until then;
     * onItemClick and the swipe classes read it.
     */
    protected CareTeamAdapter adapter;
    protected Context appContext;
    private Activity activity;
    protected ImageButton addButton;
    protected ImageButton closeButton;
    protected ApiClient doctorStore;
    protected AppPreferences prefs;
    private Typeface regularFont;
    private Typeface lightFont;
    private Typeface semiBoldFont;
    protected MetropolisDatabase database;
    /**
     * User id string read from preferences under USERID; it is parsed with Long.parseLong when
     * fetching the manager and when committing a delete, so it must hold a number.
     */
    protected String userId;
    private String token;
    private LoginManager logoutHandler;
    /**
     * Package-private so DoctorUndoAction can reset its busy flag after an undo.
     */
    SwipeDeleteHelper swipeDeleteHelper;
    /**
     * Shared manager from the application context; onActivityResult may replace it, and onDestroy
     * unregisters this activity from whichever instance is current.
     */
    protected CareTeamManager careTeamManager;
    private ArrayList<Element2> searchItems;

    /**
     * Caches a row's child views so getView calls findViewById only when it inflates a new row.
     */
    private final class ViewHolder
    {
        TextView nameText;
        TextView specializationText;
        ImageView appointmentButton;
        RoundedImageView profileImage;
    }
    /**
     * List adapter over CareTeamMember rows; it also receives finished photo downloads from its
     * own JsonImageLoader.
     */
    public final class CareTeamAdapter extends BaseAdapter implements JsonImageLoader.ImageCallback
    {
            /**
             * The list object passed in, not a copy; refreshCareTeamList passes careTeamDoctors,
             * so removals and inserts by the swipe classes change the activity's list directly.
             */
            ArrayList<CareTeamMember> doctors;
            public JsonImageLoader imageLoader;

            public CareTeamAdapter(ArrayList<CareTeamMember> doctors)
            {
                this.doctors = doctors;
                imageLoader = new JsonImageLoader(appContext);
                // Pointing the loader's callback at this adapter routes completed downloads to
                // onImageLoaded.
                imageLoader.callback = this;
            }
            public final int getCount() {
                return doctors.size();
            }
            public final CareTeamMember getDoctor(int position) {
                return doctors.get(position);
            }
            /**
             * Every row reports id 0, so rows are identified by position only.
             */
            public final long getItemId(int position) {
                return 0;
            }

            public final Object getItem(int position) {
                return getDoctor(position);
            }
            // Called by the image loader once a profile photo download finishes
            public final void onImageLoaded(final ImageView imageView, final byte[] imageBytes, final Object tag)
            {
                // Decoding and setImageBitmap are posted with runOnUiThread because views may only
                // be changed on the UI thread.
                CareTeamActivity.this.runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        Bitmap imageBitmap = null;
                        Logger.log("TAG", "BITMAP, imageBytes = " + imageBytes);
                        if (imageBytes != null)
                        {
                            // Storing the bytes on the CareTeamMember passed as tag lets getView
                            // decode them directly on the next bind instead of downloading again;
                            // tag must be a CareTeamMember or the cast throws.
                            imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            ((CareTeamMember)tag).imageBytes = imageBytes;
                        }
                        // A null bitmap covers both missing bytes and bytes BitmapFactory cannot
                        // decode; in either case the placeholder drawable is shown.
                        if(imageBitmap == null)
                        {
                            imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.doc_placeholder_1);
                            Logger.log("TAG", "BITMAP, in else = " + imageBitmap);
                        }
                        Logger.log("TAG", "BITMAP, imageBitmap = " + imageBitmap);
                        imageView.setImageBitmap(imageBitmap);
                    }
                });
            }
            /**
             * Builds or recycles a row, then fills in the name, specialization and photo of the
             * member at this position.
             */
            public final View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.care_team_row, null);

                    holder = new ViewHolder();
                    holder.nameText = (TextView) convertView.findViewById(R.id.txtDoctorName);
                    holder.specializationText = (TextView) convertView.findViewById(R.id.txtDoctorSpecialization);
                    holder.appointmentButton = (ImageView) convertView.findViewById(R.id.imgDoctorAppointment);
                    holder.profileImage = (RoundedImageView) convertView.findViewById(R.id.imgUserProfile);
                    holder.nameText.setTypeface(lightFont);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Even positions get the white background and odd ones the lighter shade; for
                // example, position 3 gives 3 % 2 = 1, so it is light. The colour is set on every
                // bind, so recycled rows are recoloured correctly.
                if (position == 0 || position % 2 == 0) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.search_list_color_white));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.search_list_color_white_light));
                }
                final CareTeamMember doctor = getDoctor(position);
                if (this.doctors != null) {
                    // The name is "Dr. " followed by whichever of the first and last name are
                    // present; for example, first name A with no last name gives "Dr. A". With
                    // neither name, the row shows an empty name.
                    String name = "";
                    if (doctor.firstName != null && doctor.lastName != null) {
                        name = "Dr. "+ doctor.firstName + " " + doctor.lastName;
                    } else if (doctor.firstName != null) {
                        name = "Dr. "+ doctor.firstName;
                    } else if (doctor.lastName != null) {
                        name = "Dr. "+ doctor.lastName;
                    }
                    holder.nameText.setText(name);
                    holder.specializationText.setText(doctor.specialization);
                    // The listener opens the add-appointment screen with this member's ids and
                    // contact details; the button is hidden just below, so the listener only fires
                    // if that visibility changes.
                    holder.appointmentButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // The target class is resolved by name under the running app's
                                // package; if no such class exists, the ClassNotFoundException is
                                // only printed and nothing opens.
                                Class<?> myClass = Class.forName(getApplicationContext().getPackageName() + ".controller.AddAppointmentActivity");
                                Intent appointmentIntent = new Intent(getApplicationContext(), myClass);
                                long doctorId = doctor.doctorId;
                                long specializationId = doctor.doctorSpecializationId;
                                String specializationName = doctor.specialization;
                                // Ids are sent as string extras, not as longs; userId becomes a
                                // string through concatenation.
                                appointmentIntent.putExtra("doctorID", String.valueOf(doctorId));
                                appointmentIntent.putExtra("specializationID", String.valueOf(specializationId));
                                appointmentIntent.putExtra("specialization", specializationName);
                                appointmentIntent.putExtra("userId",""+doctor.userId);
                                appointmentIntent.putExtra("cellphone",doctor.cellphone);
                                appointmentIntent.putExtra("email",doctor.email);
                                appointmentIntent.putExtra("fromScreen","CareTeamActivity");
                                appointmentIntent.putExtra("action", AppConstants.addAction);
                                // Null names are sent as empty strings so the extras are never
                                // null.
                                appointmentIntent.putExtra("fName", (doctor.firstName == null? "" : doctor.firstName));
                                appointmentIntent.putExtra("lName", (doctor.lastName == null? "" : doctor.lastName));
                                // With CLEAR_TOP, if the target activity is already in the task,
                                // the activities above it are closed and that instance is brought
                                // forward; NEW_TASK is needed because the intent is built on the
                                // application context.
                                appointmentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                appointmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(appointmentIntent);
                            }
                            catch (ClassNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    holder.appointmentButton.setVisibility(View.GONE);
                    // The photo comes from bytes already cached on the member first, then from a
                    // download if hasPhoto is set, and otherwise from the placeholder.
                    if(doctor.imageBytes != null)
                    {
                        Logger.log("TAG", "IMAGE, doctor has imageBytes");
                        Bitmap imageBitmap = BitmapFactory.decodeByteArray(doctor.imageBytes, 0, doctor.imageBytes.length);
                        if(imageBitmap != null) holder.profileImage.setImageBitmap(imageBitmap);
                    }
                    else if(doctor.hasPhoto)
                    {
                            // The request body carries only the member's userId; if the put fails,
                            // the loader receives an empty object.
                            JSONObject photoObj = new JSONObject();
                            try {
                                photoObj.put("userId", doctor.userId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The URL is the server address from resources plus a fixed query, the
                            // same for every member, so only photoObj differs from one member to
                            // the next.
                            String photoUrl = appContext.getResources().getString(R.string.ipaddress) + "XtrWS/ClientAccess?&getUserPhoto=";
                            Logger.log("TAG", "DATAEVENT, newsAndUpdate.getThumbUrl() = " + photoUrl);
                            if (photoUrl == null || photoUrl.equals(""))
                                holder.profileImage.setImageResource(R.drawable.doc_placeholder_1);
                            else
                                imageLoader.displayImage(photoUrl, holder.profileImage, photoObj, doctor);
                    }
                    else
                    {
                        holder.profileImage.setImageResource(R.drawable.doc_placeholder_1);
                    }
                }
                return convertView;
            }
        }
    /**
     * Manager callback after the care team loads; the UI work is posted to the main thread, and
     * nothing happens while progressBar is still null.
     */
    @Override
    public final void onCareTeamLoaded()
    {
        if(progressBar != null) {
            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    refreshCareTeamList();
                }
            });
        }
    }
    /**
     * Performs the same steps as onCareTeamLoaded, hiding the spinner and redrawing the list, when
     * the manager reports a change.
     */
    @Override
    public final void onCareTeamChanged() {
        if(progressBar != null) {
            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    refreshCareTeamList();
                }
            });
        }
    }
    /**
     * Hides the spinner and shows a toast, leaving the list as it is.
     */
    @Override
    public final void onDoctorAlreadyAdded()
    {
        if(progressBar != null) {
            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(appContext, "Doctor already added to care team", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Changes views, so it must run on the UI thread; callers are onCreate, onActivityResult and
     * the runnables posted by the callbacks.
     */
    protected final void refreshCareTeamList()
    {
        // Clearing and refilling keeps the same list object that the current adapter also holds.
        careTeamDoctors.clear();
        careTeamDoctors.addAll(careTeamManager.careTeam);
        if(careTeamDoctors.size()>0)
        {
            // Order by specialization, ignoring anything but letters
            Collections.sort(careTeamDoctors, new Comparator() {
                public final int compare(Object o1, Object o2) {
                    // Only letters are compared, ignoring case; for example, "E.N.T." and
                    // "Dermatology" compare as "ENT" and "Dermatology", so Dermatology sorts
                    // first. Every member needs a non-null specialization or replaceAll throws.
                    String value1 = ((CareTeamMember)o1).specialization.replaceAll("[^a-zA-Z]+", "");
                    String value2 = ((CareTeamMember)o2).specialization.replaceAll("[^a-zA-Z]+", "");
                    return value1.compareToIgnoreCase(value2);
                }
            });
            // A new adapter, and with it a new JsonImageLoader, is created on each non-empty
            // refresh.
            adapter = new CareTeamAdapter(careTeamDoctors);
            careTeamList.setAdapter(adapter);
            careTeamList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        else
        {
            // With no members, the list is hidden and the empty-state text is shown; any earlier
            // adapter stays attached to the hidden list.
            Logger.log("TAG", "in else loop where care team list size = "+careTeamDoctors.size());
            careTeamList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Finishes with the slide-down exit animation, the counterpart of the bottom_in entry
     * animation applied in onCreate.
     */
    private void closeScreen()
    {
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }
    /**
     * Handles only OK results for request code 108, which the add button uses for both of its add
     * screens; all other results are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK)
        {

            if(requestCode == 108)
            {
                // With a "resp" extra, the manager is fetched again from the application context
                // and the list is redrawn at once; without it, this screen asks the manager to add
                // the doctor described by the extras.
                if(data.hasExtra("resp"))
                {
                    careTeamManager = ((CoreSystemContext) appContext).getCareTeam(appContext, Long.parseLong(userId));
                    // The listener is registered only when the fetch reports failure, so a later
                    // load can reach the callbacks; after a successful fetch, the list is drawn
                    // straight away.
                    if(careTeamManager.responseStatus == CareTeamManager.ResultCode.STATUS_FAILURE)
                        careTeamManager.addListener((LifecycleCallback)CareTeamActivity.this);
                    refreshCareTeamList();
                }else
                {
                    // Missing extras default to id 0 and isFromSelsadex true. The spinner stays up
                    // until the manager calls back.
                    long doctorId = data.getLongExtra("doctorId", 0);
                    long doctorPersonId = data.getLongExtra("doctorPersonId", 0);
                    boolean isFromSelsadex = data.getBooleanExtra("isFromSelsadex", true);

                    progressBar.setVisibility(View.VISIBLE);
                    // The listener is added before the request so that the reply reaches one of
                    // the callbacks above, which hide the spinner shown here.
                    careTeamManager.addListener((LifecycleCallback)CareTeamActivity.this);
                    careTeamManager.addToCareTeam(doctorId, doctorPersonId, isFromSelsadex);
                }
            }

        }
    }


    /**
     * Logout hands a progress dialog to LoginManager; Home finishes without the exit animation
     * that closeScreen adds. Both cases also go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.action_logout)
        {
            logoutHandler.logout(activity, AppUtils.showProgressDialog(this, "Logging out..."));
        }
        else if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Shows the logout item only when a TOKEN preference exists; this runs each time the menu is
     * prepared, so it follows changes in sign-in state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.action_logout);
        PreferenceManager.getDefaultSharedPreferences(appContext);
        String receivedToken = this.prefs.getString("TOKEN");
        Logger.log("TAG", "Received Token :-" + (receivedToken != null));
        if (receivedToken == null)
        {
            item.setVisible(false);
        }
        else
        {
            item.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unregisters this activity so the manager held by the application context stops calling back
     * into it after it is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(careTeamManager != null)
            careTeamManager.removeListener((LifecycleCallback) CareTeamActivity.this);
    }
    /**
     * Without a network connection, this opens a home screen class looked up by a fixed name and
     * closes this screen; closeScreen runs even when that class is not found.
     */
    protected void onResume()
    {
        super.onResume();

        if (!new NetworkChecker(appContext).isConnected())
        {
            try{
                Class<?> myClass = Class.forName("com.selsadex.manipal.controller.HomeScreen");
                Intent homeIntent = new Intent(appContext, myClass);
                startActivity(homeIntent);
            }
            catch(ClassNotFoundException e){
                e.printStackTrace();
            }
            closeScreen();
        }
    }
    /**
     * closeScreen runs after the superclass handling to apply the slide-down exit animation.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        closeScreen();
    }
    /**
     * Opens a profile for the tapped row; the screen depends on the running app's package name.
     * Two specific package names get a profile class looked up by name and filled from the local
     * database, and any other package gets MasterSearchDetailsActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        CareTeamMember selectedDoctor = adapter.getDoctor(position);
        if(selectedDoctor != null)
        {
            if(appContext.getPackageName().equalsIgnoreCase("com.selsadex.manipal"))
            {
                // Selects the one doctor row with this id, joined with its specialization and
                // prefix code; the first result fills the intent extras.
                String query = "select d.doctor_id,d.fname,lname,ds.specialization_id,ds.specialization, m.code," +
                        "d.user_id,d.cellphone,d.workphone,d.email,d.degree from doctor d join doctor_specialization " +
                        "ds on d.specialization_id=ds.specialization_id left join mlov m on m.mlov_id=d.prefix_id " +
                        "where d.doctor_id=" + selectedDoctor.doctorId;
                ArrayList<UserProfile> doctor = database.getDoctors(query);
                database.getSpecialization(Integer.parseInt(doctor.get(0).specializationId));
                try
                {
                    // Any exception, including a missing class, is swallowed, so the tap then does
                    // nothing.
                    Class<?> myClass = Class.forName("com.selsadex.manipal.controller.DoctorProfileForManipal");
                    Intent intentToPanel = new Intent(this, myClass);
                    intentToPanel.putExtra("doctorFName", doctor.get(0).firstName);
                    intentToPanel.putExtra("doctorLName", doctor.get(0).lastName);
                    intentToPanel.putExtra("prefix", "Dr.");
                    intentToPanel.putExtra("userID", doctor.get(0).userId);
                    intentToPanel.putExtra("degree", doctor.get(0).degree);
                    intentToPanel.putExtra("specialization", doctor.get(0).specialization);
                    intentToPanel.putExtra("workphone", doctor.get(0).workPhone);
                    intentToPanel.putExtra("cellphone", doctor.get(0).cellPhone);
                    intentToPanel.putExtra("email", doctor.get(0).email);
                    intentToPanel.putExtra("doctorID", doctor.get(0).doctorId);
                    intentToPanel.putExtra("specializationID", doctor.get(0).specializationId);
                    intentToPanel.putExtra("fromScreen", "AllDoctors");
                    intentToPanel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToPanel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentToPanel);
                    overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
                }
                catch (Exception e)
                {
                }
            }
            else if(appContext.getPackageName().equalsIgnoreCase("com.selsadex.manipalcampusclinics"))
            {
                // Uses the same query as the branch above; only the profile class package and the
                // last extra differ.
                String query = "select d.doctor_id,d.fname,lname,ds.specialization_id,ds.specialization, m.code," +
                        "d.user_id,d.cellphone,d.workphone,d.email,d.degree from doctor d join doctor_specialization " +
                        "ds on d.specialization_id=ds.specialization_id left join mlov m on m.mlov_id=d.prefix_id " +
                        "where d.doctor_id=" + selectedDoctor.doctorId;
                ArrayList<UserProfile> doctor = database.getDoctors(query);
                database.getSpecialization(Integer.parseInt(doctor.get(0).specializationId));
                try
                {
                    Class<?> myClass = Class.forName("com.selsadex.manipalcampusclinics.controller.DoctorProfileForManipal");
                    Intent intentToPanel = new Intent(this, myClass);
                    intentToPanel.putExtra("doctorFName", doctor.get(0).firstName);
                    intentToPanel.putExtra("doctorLName", doctor.get(0).lastName);
                    intentToPanel.putExtra("prefix", "Dr.");
                    intentToPanel.putExtra("userID", doctor.get(0).userId);
                    intentToPanel.putExtra("degree", doctor.get(0).degree);
                    intentToPanel.putExtra("specialization", doctor.get(0).specialization);
                    intentToPanel.putExtra("workphone", doctor.get(0).workPhone);
                    intentToPanel.putExtra("cellphone", doctor.get(0).cellPhone);
                    intentToPanel.putExtra("email", doctor.get(0).email);
                    intentToPanel.putExtra("doctorID", doctor.get(0).doctorId);
                    intentToPanel.putExtra("specializationID", doctor.get(0).specializationId);
                    // The extras match the other branch except this one: "from" = "CareTeam" here,
                    // while the branch above sends "fromScreen" = "AllDoctors".
                    intentToPanel.putExtra("from", "CareTeam");
                    intentToPanel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToPanel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentToPanel);
                    overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                // Other apps open the generic details screen, which receives the doctor as a
                // Doctor entity stored in the application context's documentHolder rather than as
                // extras.
                Intent detailIntent = new Intent(this, MasterSearchDetailsActivity.class);
                Element2 searchItem = new com.selsadex.model.entity.Doctor();
                // The doctor id is stored in the timestamp field, or 0 when absent; intValue keeps
                // only the low 32 bits, so ids above the int range change value.
                if(selectedDoctor.doctorId == null)
                {
                    searchItem.setTimestamp((long)0);
                }
                else
                {
                    searchItem.setTimestamp(selectedDoctor.doctorId.intValue());
                }
                // The title follows the same rule as the row name but without the prefix, and is
                // left unset when both names are null.
                if(selectedDoctor.firstName != null && selectedDoctor.lastName != null)
                    searchItem.title = selectedDoctor.firstName + " " + selectedDoctor.lastName;
                else if(selectedDoctor.firstName != null)
                    searchItem.title = selectedDoctor.firstName;
                else if(selectedDoctor.lastName != null)
                    searchItem.title = selectedDoctor.lastName;

                searchItem.url = "";
                searchItem.thumbnail = "";
                searchItem.setItems(new ArrayList<Reminder>());
                searchItem.sections = new ArrayList<>();
                searchItem.score = 0.0;
                searchItem.count = 0;
                // The entity's generic fields carry the photo state: locked holds hasPhoto and
                // data holds any cached photo bytes.
                searchItem.locked = selectedDoctor.hasPhoto;
                searchItem.data = selectedDoctor.imageBytes;
                ((com.selsadex.model.entity.Doctor) searchItem).userId = String.valueOf(selectedDoctor.userId);
                ((com.selsadex.model.entity.Doctor) searchItem).personId = String.valueOf(selectedDoctor.doctorPersonId);
                ((com.selsadex.model.entity.Doctor) searchItem).specialization = selectedDoctor.specialization;
                ((com.selsadex.model.entity.Doctor) searchItem).specializationId = String.valueOf(selectedDoctor.doctorSpecializationId);
                ((CoreSystemContext) getApplicationContext()).documentHolder = searchItem;
                detailIntent.putExtra("from", "CareTeam");
                startActivity(detailIntent);
            }
        }
    }
    /**
     * Stores, views and the manager must be set up before refreshCareTeamList runs, because it
     * uses careTeamList, emptyText and careTeamManager.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        AppUtils.init();
        setContentView(R.layout.contactus);
        appContext = getApplicationContext();
        activity = this;
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf");
        lightFont = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
        semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/seguisb.ttf");
        database = MetropolisDatabase.getInstance(appContext);
        database.getDatabase();
        doctorStore = ApiClient.getInstance(appContext);
        prefs = AppPreferences.getInstance(appContext);
        logoutHandler = LoginManager.getInstance(appContext);

        // USERID must be present and numeric, or Long.parseLong below throws.
        userId = prefs.getString("USERID");
        token = prefs.getString("TOKEN");
        addButton = (ImageButton) findViewById(R.id.imgAdd);
        closeButton = (ImageButton) findViewById(R.id.imgbtnClose);
        emptyText = (TextView) findViewById(R.id.txtNoCareTeamDoctor);
        emptyText.setTypeface(lightFont);
        careTeamList = (ListView) findViewById(R.id.lstCareTeam);
        careTeamList.setOnItemClickListener(this);
        careTeamDoctors = new ArrayList<CareTeamMember>();
        // Swiping a row removes the doctor, with an undo option
        swipeDeleteHelper = new SwipeDeleteHelper(careTeamList, new DoctorSwipeCallback(this), SwipeDeleteHelper.SwipeMode.DEFAULT, "Deleted");
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);

        // Performs the same fetch-and-listen step as onActivityResult: the listener is added only
        // on failure, and refreshCareTeamList then draws whatever the manager holds, possibly
        // nothing.
        careTeamManager = ((CoreSystemContext) appContext).getCareTeam(appContext, Long.parseLong(userId));
        if(careTeamManager.responseStatus == CareTeamManager.ResultCode.STATUS_FAILURE)
            careTeamManager.addListener((LifecycleCallback) CareTeamActivity.this);

        refreshCareTeamList();

        searchItems = new ArrayList<Element2>();

        // Binding Click event to add button.
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The two named packages open their own doctor list by class name; any other app
                // opens MasterSearchActivity preset to doctor search. Both use request code 108,
                // which onActivityResult handles.
                if(appContext.getPackageName().equalsIgnoreCase("com.selsadex.manipal") || appContext.getPackageName().equalsIgnoreCase("com.selsadex.manipalcampusclinics"))
                {
                    try
                    {
                        Class<?> myClass = Class.forName(appContext.getPackageName() + ".controller.AllDoctorsForManipal");
                        Intent appointmentIntent = new Intent(activity, myClass);
                        appointmentIntent.putExtra("from", "CareTeam");
                        startActivityForResult(appointmentIntent, 108);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Intent searchIntent = new Intent(CareTeamActivity.this, MasterSearchActivity.class);
                    searchIntent.putExtra("from", "CareTeam");
                    searchIntent.putExtra("AUTO_LOAD_SEARCH", true);
                    searchIntent.putExtra("AUTO_SEARCH_TYPE", MasterSearchFragment.SearchCategory.DOCTOR.toString());
                    startActivityForResult(searchIntent, 108);
                }
            }
        });
        // Binding Click event to close button.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closeScreen();
            }
        });
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_care_team, menu);
        return true;
    }
    /**
     * Asks the swipe helper to commit any pending deletion before the screen leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (swipeDeleteHelper != null) {
            swipeDeleteHelper.commitPending();
        }
    }

    // Removes a swiped row from the list and the care team, returning the undo for it
    static final class DoctorSwipeCallback implements SwipeDeleteHelper.SwipeCallback
    {
        /**
         * The last swiped member, shared with each DoctorUndoAction this callback creates; those
         * actions read this field rather than keeping their own copy.
         */
        CareTeamMember selectedDoctor;
        final CareTeamActivity activity;

        DoctorSwipeCallback( CareTeamActivity activity) {
            this.activity = activity;
        }

        @Override
        public final SwipeDeleteHelper.UndoAction onSwipe(int position)
        {
            // The member is removed from the adapter's list and from the manager at once, while
            // the database row and server record are deleted only in DoctorUndoAction.commit.
            selectedDoctor = activity.adapter.getDoctor(position);
            CareTeamActivity.CareTeamAdapter adapter = activity.adapter;
            adapter.doctors.remove(position);
            adapter.notifyDataSetChanged();
            activity.careTeamManager.removeMember(selectedDoctor);
            return new DoctorUndoAction(this, position);
        }
    }

    // Restores a swiped-away doctor, or deletes it for good once the undo is gone
    static final class DoctorUndoAction extends SwipeDeleteHelper.UndoAction
    {
        /**
         * The index the member occupied, so undo puts it back in the same place.
         */
        final int position;
        final DoctorSwipeCallback callback;

        DoctorUndoAction( DoctorSwipeCallback callback, int i)
        {
            super();
            this.callback = callback;
            this.position = i;
        }

        @Override
        public final void undo()
        {
            CareTeamActivity.CareTeamAdapter adapter = callback.activity.adapter;
            int index = position;
            CareTeamMember member = callback.selectedDoctor;
            adapter.doctors.add(index, member);
            adapter.notifyDataSetChanged();
            callback.activity.careTeamManager.addOrReplace(callback.selectedDoctor);
            callback.activity.swipeDeleteHelper.busy = false;
        }

        @Override
        public final void commit()
        {
            CareTeamMember selectedDoctor = callback.selectedDoctor;
            CareTeamManager careTeamManager = callback.activity.careTeamManager;
            CareTeamMember member = selectedDoctor;
            // userId must parse as a long here too, or the commit throws before anything is
            // deleted.
            long personId = Long.parseLong(callback.activity.userId);

            ArrayList<CareTeamMember> doctors = new ArrayList<CareTeamMember>();
            doctors.add(member);
            careTeamManager.dbHelper.deleteCareTeam(doctors, personId);

            careTeamManager.removeMember(member);

            JSONObject deleteObj = new JSONObject();
            try
            {
                // The request carries only personCareTeamId; if the put fails, an empty object is
                // sent.
                deleteObj.put("personCareTeamId", member.personCareTeamId);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            ApiRequests.sendAsync(careTeamManager.context, deleteObj, 1, "deleteFromPersonCareTeam", AppConstants.patientAppName, CareTeamManager.TAG, true, com.android.volley.Request.Priority.NORMAL, careTeamManager);
        }
    }

}
