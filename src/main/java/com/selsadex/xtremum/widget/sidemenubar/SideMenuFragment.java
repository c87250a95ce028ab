/*
 * A side menu for one family member. It reads the member and name from the host
 * MyFamilyMemberMasterActivity and stores the member as selectedMember in the app-wide
 * CoreSystemContext family list. It builds a SideMenuAdapter from resource arrays whose first
 * label is replaced by the member's name. A tap creates the matching screen and hands it to the
 * host's showFragment. A result for request 10001 reloads the edited member from CoreSystemContext
 * to refresh the first label and icon, and MemberPhotoRefresher refreshes the photo. The host must
 * be a MyFamilyMemberMasterActivity and the application context a CoreSystemContext.
 */
package com.selsadex.xtremum.widget.sidemenubar;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selsadex.CoreSystemContext;
import com.selsadex.model.AppConstants;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.controller.SideMenuAdapter;
import com.selsadex.xtremum.view.AllergyFragment;
import com.selsadex.xtremum.view.AppointmentFragment;
import com.selsadex.xtremum.view.DocumentFragment;
import com.selsadex.xtremum.view.FamilyMemberProfile;
import com.selsadex.xtremum.view.ImagingFragment;
import com.selsadex.xtremum.view.LabtestFragment;
import com.selsadex.xtremum.view.MedicationFragment;
import com.selsadex.xtremum.view.MultipleVitalsFragment;
import com.selsadex.xtremum.view.ProblemsFragment;
import com.selsadex.xtremum.view.VisitHistoryFragment;

/**
 * Side menu for one family member. List positions 0 to 9 open a fixed screen each, so the order of
 * the resource arrays must match the switch in onItemClick.
 */
public class SideMenuFragment extends android.support.v4.app.Fragment {
    /**
     * pid stays empty when there is no member; otherwise it holds the member's mrn or the "not
     * assigned" text.
     */
    private String memberName = "", pid = "";
    private ListView menuList;
    PatientRegistration familyMember = null;
    public Activity activity;

    Context context;
    Resources resources;

    /**
     * Slot 0 holds the member's name instead of the resource text, both here and after
     * onActivityResult.
     */
    protected String actionNames[] = null;
    protected String actionLinks[] = null;
    protected String gender = null;
    SideMenuAdapter menuAdapter;

    /**
     * The retained instance keeps the adapter and member across configuration changes; the list
     * view is rebound in onCreateView.
     */
    public SideMenuFragment () {
        super();
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context     = getActivity().getApplicationContext();
        activity    = getActivity();
        resources   = context.getResources();

        familyMember = ((MyFamilyMemberMasterActivity) getActivity()).member;
        // The adapter's gender argument comes from the member's insurance field, and is null when
        // there is no member.
        gender = familyMember != null ? familyMember.insurance : null;

        memberName = ((MyFamilyMemberMasterActivity) getActivity()).patientName;
        // Storing the member here lets onActivityResult read back the edited member later.
        CoreSystemContext coreSystemContext = ((CoreSystemContext) context);
        coreSystemContext.getFamilyList(context).selectedMember = familyMember;

        if (familyMember != null) {
            if (familyMember.mrn != null) {
                pid = familyMember.mrn;
            } else {
                pid = getString(R.string.pid_not_assigned);
            }
        }

        actionLinks = resources.getStringArray(R.array.actions_links);
        actionNames = resources.getStringArray(R.array.actions_names);
        actionNames[0] = memberName;

        menuAdapter = new SideMenuAdapter(this, actionNames, actionLinks, gender, pid);

        MyFamilyMemberMasterActivity masterActivity = (MyFamilyMemberMasterActivity) getActivity();
        // The photo is null when there is no member or the member has no photo.
        menuAdapter.photo = masterActivity.member != null && masterActivity.member.photo != null ? masterActivity.member.photo : null;

        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> list, View v, int position, long id) {
                android.support.v4.app.Fragment fragment = null;

                // Positions past 9 leave fragment null and the click is ignored.
                switch (position) {
                    case 0:
                        fragment = new FamilyMemberProfile();
                    break;
                    case 1:
                        fragment = new AppointmentFragment();
                    break;
                    case 2:
                        fragment = new MedicationFragment();
                    break;
                    case 3:
                        fragment = new LabtestFragment();
                    break;
                    case 4:
                        fragment = new ImagingFragment();
                    break;
                    case 5:
                        fragment = new AllergyFragment();
                    break;
                    case 6:
                        fragment = new ProblemsFragment();
                    break;
                    case 7:
                        fragment = new MultipleVitalsFragment();
                    break;
                    case 8:
                        fragment = new DocumentFragment();
                    break;
                    case 9:
                        // Argument 1001 makes the fragment build its visit history adapter.
                        fragment = new VisitHistoryFragment();
                        Bundle arguments = new Bundle();
                        arguments.putInt("adapterString", 1001);
                        fragment.setArguments(arguments);
                    break;
                }

                if (fragment != null) {
                    // The check skips the click if the fragment is detached or hosted elsewhere;
                    // memberReturn is set before the screen is shown.
                    if (getActivity() != null && getActivity() instanceof MyFamilyMemberMasterActivity) {
                        MyFamilyMemberMasterActivity activity = ((MyFamilyMemberMasterActivity) getActivity());
                        activity.memberReturn = true;
                        activity.showFragment(fragment, 0, 0);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After an OK result for request 10001, the edited member is reread and slot 0 gets the
        // new name and icon: the male value picks the male placeholder, and any other value picks
        // the female one.
        if (resultCode == Activity.RESULT_OK && requestCode == 10001) {
            Context applicationContext = getActivity().getApplicationContext();
            CoreSystemContext coreSystemContext = ((CoreSystemContext) applicationContext);
            PatientRegistration currentMember = coreSystemContext.getFamilyList(applicationContext).selectedMember;
            actionNames[0] = currentMember.givenName;
            String gender = currentMember.insurance;
            menuAdapter.relation = gender;
            menuAdapter.labels = actionNames;
            // relation comes from the insurance field; a null value would throw here.
            if (menuAdapter.relation.equals(AppConstants.maleValue)) {
                menuAdapter.iconIds[0] = R.drawable.family_profile_holder_side_menu;
            } else {
                menuAdapter.iconIds[0] = R.drawable.family_profile_holder_female_side_menu;
            }
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the list is bound here; onActivityCreated fills it once the activity exists.
        View v = inflater.inflate(R.layout.side_menu_list, null);
        menuList = (ListView) v.findViewById(R.id.list);
        return v;
    }

    /**
     * A Runnable for posting to the UI thread. Only the "SideImageSetting" action copies the
     * member's photo into the adapter; any other action does nothing.
     */
    public static final class MemberPhotoRefresher implements Runnable {

        public MemberPhotoRefresher(SideMenuFragment fragment, String action) {
            this.fragment = fragment;
            this.action = action;
        }

        @Override
        public final void run() {
            if (action.equals("SideImageSetting")) {
                fragment.menuAdapter.photo = fragment.familyMember.photo;
                fragment.menuAdapter.notifyDataSetChanged();
            }
        }

        final SideMenuFragment fragment;
        final String action;
    }
}
