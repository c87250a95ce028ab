package com.selsadex.callback;

/**
 * Receives the care team's notifications: loaded, changed (a doctor added) and a doctor already
 * in the team.
 */
public interface LifecycleCallback {
    void onCareTeamLoaded();

    void onCareTeamChanged();

    void onDoctorAlreadyAdded();
}
