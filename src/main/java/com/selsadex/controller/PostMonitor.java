/*
 * Started service that, on creation, launches a background thread. While the running flag is true,
 * that thread loads the care team for the stored user id and then sends eight refresh requests for
 * each family member. onDestroy clears the flag, but the loop checks it only at the top of each
 * pass, so the current pass and its sleep finish first. The context is assigned in onCreate before
 * the thread starts, and the poll thread reads it from there.
 */
package com.selsadex.controller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.view.PatientRegistration;

import java.util.concurrent.atomic.AtomicBoolean;

public class PostMonitor extends Service {

    /** Context */
    private Context context;

    /** Running */
    private AtomicBoolean running = new AtomicBoolean(true);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null means the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        // The thread starts only after context is set, because pollTask reads context on its own
        // thread.
        new Thread(pollTask).start();
    }

    /**
     *
     * Runnable that refreshes the data of the user and of every family member, then sleeps a minute
     *
     */
    private Runnable pollTask = new Runnable() {

        @Override
        public void run() {

            Logger.log("SERVICE", "SERVICE, waked up and started polling");

            while (running.get()) {

            String userId = AppPreferences.getInstance(context).getString("USERID");

            // The care team load is skipped while no user id is stored or the id is blank; a
            // non-numeric id makes Long.parseLong throw on the poll thread.
            if (userId != null && userId.trim().length() > 0) {

                ((CoreSystemContext)context).getCareTeam(context, Long.parseLong(userId));
            }

            long memberId = 0;

            for (PatientRegistration patientRegistration: ((CoreSystemContext)context).getFamilyList(context).membersById.values()) {

                // Here memberId and patientId both take the member's patientId, so all eight
                // requests use the same id.
                memberId = patientRegistration.patientId;
                long patientId = patientRegistration.patientId;

                Logger.log("SERVICE", "SERVICE, in while with memberId = " + patientId);

                ((CoreSystemContext)context).getPatientMedications(context, memberId);

                ((CoreSystemContext)context).getPatientProblems(context, memberId);

                ((CoreSystemContext)context).refreshAppointments(context, patientId);

                ((CoreSystemContext)context).getPatientAllergies(context, memberId);

                ((CoreSystemContext)context).getPatientVitals(context, memberId);

                ((CoreSystemContext)context).loadLabTests(context, memberId);

                ((CoreSystemContext)context).getPatientImaging(context, memberId);

                ((CoreSystemContext)context).getPatientDocuments(context, memberId);
            }

            // 1000 ms × 60 = 60,000 ms between passes; a stop requested during this sleep takes
            // effect only once it ends.
            SystemClock.sleep(1000L * 60L);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        running.set(false);
    }
}
