/*
 * IntentService that, for each intent it handles, asks the application context to load the care
 * team for the stored user id. It then walks every registered family member and fires eight load
 * requests for each one: medications, problems, appointments, allergies, vitals, lab tests,
 * imaging and documents. onCreate must run first, because the context it stores is the one all
 * later calls go through.
 */
package com.selsadex.controller;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.view.PatientRegistration;

public class DataFetchingService extends IntentService {

    /** Context */
    private Context context;

    public DataFetchingService() {
        // Name given to the IntentService worker thread.
        super("DownloaderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored for onHandleIntent, which casts it to CoreSystemContext, so the application
        // object must be of that type.
        context = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String userId = AppPreferences.getInstance(context).getString("USERID");

        // The care team load is skipped when no user id is stored or the id is blank; a stored id
        // that is not numeric makes Long.parseLong throw.
        if (userId != null && userId.trim().length() > 0) {

            ((CoreSystemContext)context).getCareTeam(context, Long.parseLong(userId));
        }

        long memberId = 0;

        // Each family member gets the same series of requests; appointments are keyed by patientId
        // while the other seven use memberId.
        for (PatientRegistration patientRegistration: ((CoreSystemContext)this.context).getFamilyList(this.context).membersById.values()) {

            memberId = patientRegistration.version;
            long patientId = patientRegistration.patientId;

            Logger.log("SERVICE", "SERVICE, in while with memberId = " + patientId);

            ((CoreSystemContext)this.context).getPatientMedications(this.context, memberId);

            ((CoreSystemContext)this.context).getPatientProblems(this.context, memberId);

            ((CoreSystemContext)this.context).refreshAppointments(this.context, patientId);

            ((CoreSystemContext)this.context).getPatientAllergies(this.context, memberId);

            ((CoreSystemContext)this.context).getPatientVitals(this.context, memberId);

            ((CoreSystemContext)this.context).loadLabTests(this.context, memberId);

            ((CoreSystemContext)this.context).getPatientImaging(this.context, memberId);

            ((CoreSystemContext)this.context).getPatientDocuments(this.context, memberId);
        }
    }

}
