/*
 * Permission helpers meant to be used in a cycle. lacksPermissions decides whether to ask, and
 * checkPermissionArray asks. verifyPermissions judges the results delivered to
 * onRequestPermissionsResult, and openSettingActivity offers the app's Settings page for granting
 * permissions by hand.
 */
package com.obraren.dzcf.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests, and the way to this app's Settings page.
 */
public class PermissionUtils {

    /** True when any of the permissions is not granted. */
    public static boolean lacksPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first missing permission, and an empty array returns false.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /** The answer arrives in the activity's onRequestPermissionsResult with requestCode. */
    public static void checkPermissionArray(Activity activity, String[] permissions, int requestCode) {
        // Returns at once; the user's answer arrives later.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** True when every result is granted; an empty array (an interrupted request) is false. */
    public static boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Reached only when nothing was denied, and the length check separates "all granted" from
        // "nothing returned".
        return grantResults.length > 0;
    }

    /** Shows the message; the dialog's button opens this app's details page in Settings. */
    public static void openSettingActivity(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("去设置", (dialog, which) -> {
                    // A package: Uri carrying this app's own package name opens its details page.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .show();
    }
}
