package com.selsadex.xtremum.controller;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.selsadex.controller.ApiRequests;
import com.selsadex.model.AppConstants;
import com.selsadex.model.CareTeamManager;
import com.selsadex.model.CareTeamMember;
import com.selsadex.model.custom.views.SwipeDeleteHelper;

// Restores a swiped-away doctor, or deletes it for good once the undo is gone
final class CareTeamActivity$3$1 extends SwipeDeleteHelper.UndoAction
{
    /**
     * Position and member are captured at swipe time. undo reinserts at that index, so it must
     * still be within the list size.
     */
    final int position;
    final CareTeamActivity$3 callback;

    CareTeamActivity$3$1( CareTeamActivity$3 callback, int i)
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
        long personId = Long.parseLong(callback.activity.userId);

        ArrayList<CareTeamMember> doctors = new ArrayList<CareTeamMember>();
        doctors.add(member);
        careTeamManager.dbHelper.deleteCareTeam(doctors, personId);

        careTeamManager.removeMember(member);

        JSONObject deleteObj = new JSONObject();
        try
        {
            deleteObj.put("personCareTeamId", member.personCareTeamId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The server reply goes back to the manager, which is passed as the callback.
        ApiRequests.sendAsync(careTeamManager.context, deleteObj, 1, "deleteFromPersonCareTeam", AppConstants.patientAppName, CareTeamManager.TAG, true, com.android.volley.Request.Priority.NORMAL, careTeamManager);
    }
}
