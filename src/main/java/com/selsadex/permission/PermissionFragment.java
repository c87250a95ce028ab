/*
 * Headless fragment that, on attach, reads a request code and permission names from its arguments
 * and collects those not yet granted. If none are missing, it tells the listener right away.
 * Otherwise it requests the missing ones, first showing a rationale dialog with a message chosen
 * by the request code when the system says a rationale is due for any of them. The result callback
 * notifies the listener only when every result is granted. The listener must be set before the
 * fragment attaches, and the instance is retained across configuration changes.
 */
package com.selsadex.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.selsadex.model.AppUtils;

import java.util.ArrayList;

public class PermissionFragment extends Fragment{

    /**
     * Simple class name, usable as the tag when adding the fragment.
     */
    public static final String TAG = PermissionFragment.class.getSimpleName();
    private String[] permissions;

    public PermissionListener listener;

    public static PermissionFragment newInstance() {
        return new PermissionFragment();
    }

    public PermissionFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final Activity activity = (Activity) context;

        Bundle bundle = getArguments();
        // Without arguments the code is 0 and the permission list is empty, so the listener is
        // told at once that everything is granted.
        final int permissionRequestCode = bundle == null? 0: bundle.getInt("permissionRequestCode");
        permissions = bundle == null? new String[]{}: bundle.getStringArray("permissions");

        // Set when any missing permission needs a rationale; one such permission is enough to show
        // the dialog before the whole request.
        final boolean [] signal = {false};
        final ArrayList<String> list = new ArrayList<>();

        for (String permission: permissions) {
            // Only permissions not yet granted are requested; those already granted are left out
            // of the request.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    signal[0] = true;
                }
                list.add(permission);
            }
        }

        if (list.size() > 0) {
            if (signal[0]) {

                String message = "";
                // Codes 100 to 105 each select a message, for example 102 selects the camera text;
                // any other code shows the rationale with an empty message.
                if (permissionRequestCode == 100) {
                    message = "You need to allow access to current location";
                } else if (permissionRequestCode == 102) {
                    message = "You need to allow access to device camera";
                } else if (permissionRequestCode == 103) {
                    message = "You need to allow access to these permissions to take picture and store it to device";
                } else if (permissionRequestCode == 101) {
                    message = "You need to allow access to use call";
                } else if (permissionRequestCode == 104) {
                    message = "You need to allow access to phone state";
                } else if (permissionRequestCode == 105) {
                    message = "You need to allow access to read device contacts";
                }

                AppUtils.showRationale(activity, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The request is sent only from the rationale dialog's click handler, so
                        // it waits until the user clicks.
                        requestPermissions(list.toArray(new String[list.size()]), permissionRequestCode);
                    }
                });
            } else {
                requestPermissions(list.toArray(new String[list.size()]), permissionRequestCode);
            }
        } else {
            // Everything is already granted; with no listener set, the result is dropped.
            if (listener != null)
                listener.onPermissionsGranted();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the same instance, with its listener and fields, outlives a configuration
        // change of the activity.
        setRetainInstance(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code -1 is handed to the base class; every other code, including ones this fragment
            // never sent, reaches the listener check.
            case -1:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                if (listener != null) {
                    // Every result is checked; an empty result means the request was cancelled
                    if (grantResults.length > 0 && allGranted(grantResults)) {
                        listener.onPermissionsGranted();
                    }
                }
                break;
        }
    }

    /**
     * Returns true for an empty array; the caller's length check keeps that case from counting as
     * granted.
     */
    private static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public interface PermissionListener {
        void onPermissionsGranted();
    }
}
