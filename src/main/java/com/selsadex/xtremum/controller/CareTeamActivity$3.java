package com.selsadex.xtremum.controller;

import com.selsadex.model.CareTeamMember;
import com.selsadex.model.custom.views.SwipeDeleteHelper;

// Removes a swiped row from the list and the care team, returning the undo for it
final class CareTeamActivity$3 implements SwipeDeleteHelper.SwipeCallback
{
    CareTeamMember selectedDoctor;
    final CareTeamActivity activity;

    CareTeamActivity$3( CareTeamActivity activity) {
        this.activity = activity;
    }

    @Override
    public final SwipeDeleteHelper.UndoAction onSwipe(int position)
    {
        // The member is read before removal, since removing shifts later rows. The position is
        // kept for undo.
        selectedDoctor = activity.adapter.getDoctor(position);
        CareTeamActivity.CareTeamAdapter adapter = activity.adapter;
        adapter.doctors.remove(position);
        adapter.notifyDataSetChanged();
        activity.careTeamManager.removeMember(selectedDoctor);
        return new CareTeamActivity$3$1(this, position);
    }
}
