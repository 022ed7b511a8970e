package com.dalsanix.connect.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission requests for one activity.
 */
public class PermissionHelper {

    /**
     * Every request and dialog goes through this activity, so its onRequestPermissionsResult gets
     * the answer.
     */
    private final Activity mActivity;

    public PermissionHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns true only if the permission is already held. Otherwise it asks for it and returns
     * false, and the result arrives in the activity's onRequestPermissionsResult under
     * permissionCode.
     */
    public boolean isPermissionGranted(String permission, int permissionCode) {
        if (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Asks for one permission only. Each call while it is still missing opens the system
        // prompt again.
        ActivityCompat.requestPermissions(mActivity, new String[]{permission}, permissionCode);
        // False means the answer is still pending, not that it was refused.
        return false;
    }

    /**
     * After a denial: a plain denial only gets a toast, since the app may ask again; when Android
     * will no longer ask ("don't ask again"), a dialog offers the app's settings screen.
     */
    public void checkPermissionDenied(String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
            Toast.makeText(mActivity, "Permission denied", Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(mActivity)
                    .setMessage("This permission is needed to continue. Please allow it in the app settings.")
                    .setPositiveButton("SETTINGS", (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // NEW_TASK opens the settings page in a task of its own rather than above
                        // this activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A "package:" URI naming this app selects its own details page in the
                        // settings.
                        intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
                        mActivity.startActivity(intent);
                    })
                    .setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }
}
