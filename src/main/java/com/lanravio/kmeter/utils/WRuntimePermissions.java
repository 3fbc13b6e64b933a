/*
 * The check methods read the current grant, and the request methods start the system prompt. The
 * Denied methods say whether a rationale should be shown. showAlertDialog leads back into the
 * request methods, while openSettingsDialog sends the user to the app's settings page instead.
 */
package com.lanravio.kmeter.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.lanravio.kmeter.R;

/**
 * Camera and storage permissions of an activity. The answers arrive in the activity's
 * onRequestPermissionsResult with code 20 for the camera and 30 for storage.
 */
public class WRuntimePermissions {

    /**
     * Public so the activity can match them in onRequestPermissionsResult.
     */
    public static final int CAMERA_REQUEST_CODE = 20;
    public static final int STORAGE_REQUEST_CODE = 30;
    /**
     * Used by the checks, requests and rationale queries; the dialogs use their own activity
     * argument instead.
     */
    private final Activity activity;

    public WRuntimePermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForStorage() {
        // Storage access is judged by WRITE_EXTERNAL_STORAGE alone; READ_EXTERNAL_STORAGE is
        // neither checked nor requested here.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForCamera() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForCamera() {
        // One permission per request, so the result arrays for each code hold a single entry.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }

    public void requestPermissionForStorage() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
    }

    /**
     * True when the camera was denied but may still be asked for again with an explanation.
     */
    public boolean requestPermissionForCameraDenied() {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }

    public boolean requestPermissionForStorageDenied() {
        // Also false before the first request and after "don't ask again", so this value alone
        // can't tell those cases apart.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Explains why the permission of requestCode (20 camera, 30 storage) is needed; okay asks for
     * it again.
     */
    public void showAlertDialog(String message, final int requestCode, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any code other than CAMERA_REQUEST_CODE asks for storage again.
                        if (requestCode == CAMERA_REQUEST_CODE) {
                            requestPermissionForCamera();
                        } else {
                            requestPermissionForStorage();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * For a permission denied for good: okay opens the app's system settings page.
     */
    public void openSettingsDialog(String message, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package Uri makes the settings screen open on this app's own details
                        // page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
