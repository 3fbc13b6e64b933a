/*
 * Application subclass that starts Crashlytics through Fabric and creates a folder named after the
 * app_name string when the process starts, and holds the device token and API callback that all
 * activities share.
 */
package com.lanravio.kmeter;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.lanravio.kmeter.utils.WFileUtils;
import com.lanravio.kmeter.webservices.APICallback;

import io.fabric.sdk.android.Fabric;

public class LanravioApp  extends Application {


    /**
     * Stays "" until setDeviceToken runs, so early readers get an empty string rather than null.
     */
    private String deviceToken = "";
    private APICallback apiCallback;

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public APICallback getApiCallback() {
        return apiCallback;
    }

    public void setApiCallback(APICallback apiCallback) {
        this.apiCallback = apiCallback;
    }



    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        WFileUtils.createApplicationFolder(getResources().getString(R.string.app_name));

    }
}
