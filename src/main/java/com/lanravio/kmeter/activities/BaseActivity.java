/*
 * Base activity that the app's screens extend to get shared setup and popup handling. On create it
 * caches the application object and an APICalling helper, asks the user to turn Bluetooth on if it
 * is off, and fetches the Firebase instance-id token in the background into both this activity and
 * the application. Each show method stores the caller's callback in one field, packs its arguments
 * into a Bundle and shows a dialog fragment. The matching callback methods, which those fragments
 * call, forward the result to whichever callback was stored last; the scan popup uses its own BLE
 * callback field.
 */
package com.lanravio.kmeter.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.lanravio.kmeter.LanravioApp;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.interfaces.FragmentBleCallback;
import com.lanravio.kmeter.interfaces.FragmentPopupCallback;
import com.lanravio.kmeter.model.BLEDeviceScanListModel;
import com.lanravio.kmeter.model.ExerciseModel;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.popup.AlertChangePassFragment;
import com.lanravio.kmeter.popup.AlertClientFragment;
import com.lanravio.kmeter.popup.AlertCustomFragment;
import com.lanravio.kmeter.popup.AlertDialog;
import com.lanravio.kmeter.popup.AlertExerciseListFragment;
import com.lanravio.kmeter.popup.AlertSetFragment;
import com.lanravio.kmeter.popup.AlertSetUpFragment;
import com.lanravio.kmeter.popup.AlertSetUpStopFragment;
import com.lanravio.kmeter.popup.AlertUserListFragment;
import com.lanravio.kmeter.popup.AlertWithTwoButton;
import com.lanravio.kmeter.popup.ScannedDevicePopup;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.webservices.APICalling;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Implements the callback interface of each popup it shows, so those fragments can report to the
 * hosting activity, which relays the result on.
 */
public class BaseActivity extends AppCompatActivity implements AlertCustomFragment.AlertCustomCallback, AlertChangePassFragment.AlertPasswordCallback, AlertSetUpFragment.AlertSetUpCallback, AlertSetUpStopFragment.AlertSetUpStopCallback, AlertWithTwoButton.AlertTwoButtonCallback, AlertClientFragment.AlertClientCallback, AlertExerciseListFragment.AlertExerciseListFragmentCallback, ScannedDevicePopup.ScannedDevicePopupCallback, AlertUserListFragment.AlertUserListFragmentCallback {

    /**
     * Sent with the Bluetooth enable request, so the result comes back to onActivityResult tagged
     * with 1.
     */
    public static final int REQUEST_CODE = 1;
    /**
     * Set in initAction from getApplicationContext; subclasses read the shared device token and
     * API callback through it.
     */
    public LanravioApp app;
    public APICalling apiCalling;
    /**
     * Filled only when the Firebase token task succeeds, so it stays null until then.
     */
    public String deviceToken;
    /**
     * One slot shared by all non-BLE popups: each show call overwrites it, so with two popups open
     * at once both report to the caller of the most recent show.
     */
    public FragmentPopupCallback fragmentPopupCallback;
    /**
     * Set only by showScannedDevicePopup and read only by onScannedDevicePopupCallback.
     */
    public FragmentBleCallback fragmentBleCallback;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Subclasses that call super.onCreate first get app and apiCalling set before their own
        // setup uses them.
        initAction();

    }

    private void initAction() {
        try {
            // The cast throws ClassCastException if the manifest's application is not LanravioApp;
            // the catch below swallows it and app stays null.
            app = (LanravioApp) getApplicationContext();
            apiCalling=new APICalling(this);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on devices without Bluetooth, so no prompt is shown
            // there or when Bluetooth is already on.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(turnOn, REQUEST_CODE);
            }
            // The token arrives later through the success listener; no failure listener is added,
            // so on failure both token fields keep their old values.
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            deviceToken = instanceIdResult.getToken();
                            CommonMethods.showLogs("deviceToken ---", deviceToken);
                            // Copied to the application so other screens, such as registration,
                            // can read it with getDeviceToken.
                            app.setDeviceToken(deviceToken);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Heading, list, isScanned and from go under keys read from string resources, so
     * ScannedDevicePopup must read the same resource keys.
     */
    public void showScannedDevicePopup(final FragmentBleCallback fragmentBleCallback, boolean isScanned, String heading, ArrayList<BLEDeviceScanListModel> listValues, String from) {
        this.fragmentBleCallback = fragmentBleCallback;
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString(getResources().getString(R.string.title), heading);
            bundle.putSerializable(getResources().getString(R.string.list), listValues);
            bundle.putBoolean(getResources().getString(R.string.show), isScanned);
            bundle.putString(getString(R.string.from), from);
            ScannedDevicePopup fragment = new ScannedDevicePopup();
            fragment.setArguments(bundle);
            // Back press and outside touches do not dismiss it; the popup has to close itself.
            fragment.setCancelable(false);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    /**
     * Relays the chosen device, origin tag and list string to the callback stored by the last
     * showScannedDevicePopup call.
     */
    public void onScannedDevicePopupCallback(BLEDeviceScanListModel bleDeviceScanListModel, String from, String listValues) {
        fragmentBleCallback.onFragmentBLECallback(bleDeviceScanListModel, from, listValues);
    }

    /**
     * Unlike the resource-keyed popups, this one uses literal keys such as "title" and
     * "editValue", which AlertCustomFragment must read exactly; str is stored as from and strValue
     * as the starting edit value.
     */
    public void showAlert(final FragmentPopupCallback fragmentPopupCallback, String title, String subTitle, String cancel, String submit, String hintText, boolean isContinue, boolean isCancelable, String str, String strValue) {
        this.fragmentPopupCallback = fragmentPopupCallback;
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("subtitle", subTitle);
            bundle.putString("cancel", cancel);
            bundle.putString("submit", submit);
            bundle.putBoolean("isContinue", isContinue);
            bundle.putString("hintText", hintText);
            bundle.putBoolean("isCancel", isCancelable);
            bundle.putString("from", str);
            bundle.putString("editValue", strValue);
            AlertCustomFragment fragment = new AlertCustomFragment();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onCustomCallback(String value, boolean iscancel, boolean isContinue, String from) {
        if (iscancel)
            fragmentPopupCallback.onFragmentPopupCallback(value, from, value);
    }


    /**
     * Same literal keys as the text showAlert minus editValue; isActive is stored under
     * "isContinue".
     */
    public void showClientAlert(final FragmentPopupCallback fragmentPopupCallback, String title, String subTitle, String cancel, String submit, String hintText, boolean isActive, boolean isCancelable, String str) {
        this.fragmentPopupCallback = fragmentPopupCallback;
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("subtitle", subTitle);
            bundle.putString("cancel", cancel);
            bundle.putString("submit", submit);
            bundle.putBoolean("isContinue", isActive);
            bundle.putString("hintText", hintText);
            bundle.putBoolean("isCancel", isCancelable);
            bundle.putString("from", str);
            AlertClientFragment fragment = new AlertClientFragment();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onClientCallback(String id, String name, boolean iscancel, boolean isActive, String from) {
        fragmentPopupCallback.onFragmentPopupCallback(id, from, name);

    }


    /**
     * subTitle is stored under the title resource key and title under heading; text1 and text2 go
     * under btn1_text and btn2_text.
     */
    public void show2ButtonAlert(final FragmentPopupCallback fragmentPopupCallback, String title, String subTitle, String text1, String text2, String from) {
        try {
            this.fragmentPopupCallback = fragmentPopupCallback;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString(getResources().getString(R.string.title), subTitle);
            bundle.putString(getResources().getString(R.string.heading), title);
            bundle.putString(getResources().getString(R.string.btn1_text), text1);
            bundle.putString(getResources().getString(R.string.btn2_text), text2);
            bundle.putString(getResources().getString(R.string.from), from);
            AlertWithTwoButton fragment = new AlertWithTwoButton();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onAlertWithTwoButtonCallback(String from, Dialog dialog, boolean isBtn1Click, String listValues) {
        fragmentPopupCallback.onFragmentPopupCallback(from, listValues, listValues);
    }

    /**
     * isPositive and isNegative are stored under the showH and showF keys and modelGlobal under
     * user_colon; listValues goes in through putSerializable.
     */
    public void showUserListAlert(final FragmentPopupCallback fragmentPopupCallback, String title, String subTitle, boolean isPositive, boolean isNegative, String from, String modelGlobal, ArrayList<UserModel> listValues) {
        try {
            this.fragmentPopupCallback = fragmentPopupCallback;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString(getResources().getString(R.string.footer), subTitle);
            bundle.putString(getResources().getString(R.string.heading), title);
            bundle.putBoolean(getResources().getString(R.string.showH), isPositive);
            bundle.putBoolean(getResources().getString(R.string.showF), isNegative);
            bundle.putString(getResources().getString(R.string.from), from);
            bundle.putString(getResources().getString(R.string.user_colon), modelGlobal);
            bundle.putSerializable(getString(R.string.listValues),listValues);

            AlertUserListFragment fragment = new AlertUserListFragment();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onAlertUserListFragmentCallback(UserModel myModel, String fromWhere,String ExNum) {
        fragmentPopupCallback.onFragmentPopupCallback(new Gson().toJson(myModel), ExNum, fromWhere);
    }

    /**
     * Same as showUserListAlert but without the user_colon entry and with ExerciseModel items.
     */
    public void showExerciseListAlert(final FragmentPopupCallback fragmentPopupCallback, String title, String subTitle, boolean isPositive, boolean isNegative, String from, ArrayList<ExerciseModel> listValues) {
        try {
            this.fragmentPopupCallback = fragmentPopupCallback;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString(getResources().getString(R.string.footer), subTitle);
            bundle.putString(getResources().getString(R.string.heading), title);
            bundle.putBoolean(getResources().getString(R.string.showH), isPositive);
            bundle.putBoolean(getResources().getString(R.string.showF), isNegative);
            bundle.putString(getResources().getString(R.string.from), from);
            bundle.putSerializable(getString(R.string.listValues),listValues);
            AlertExerciseListFragment fragment = new AlertExerciseListFragment();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onAlertExerciseListFragmentCallback(ExerciseModel myModel, String fromWhere,String ExNum) {
        fragmentPopupCallback.onFragmentPopupCallback(new Gson().toJson(myModel), ExNum, fromWhere);
    }

    public void showChangePasswordAlert(final FragmentPopupCallback fragmentPopupCallback) {

        try {
            this.fragmentPopupCallback = fragmentPopupCallback;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            AlertChangePassFragment fragment = new AlertChangePassFragment();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onChangeCallback(String value, String fromWhere, boolean isSubmit) {
        CommonMethods.closeKeyboard(this);
        if (isSubmit)
            fragmentPopupCallback.onFragmentPopupCallback(value, getString(R.string.change_password), fromWhere);
    }

    public void showSetUpAlert(final FragmentPopupCallback fragmentPopupCallback) {

        try {
            this.fragmentPopupCallback = fragmentPopupCallback;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            AlertSetUpFragment fragment = new AlertSetUpFragment();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    public void showSetAlert(final FragmentPopupCallback fragmentPopupCallback) {

        try {
            this.fragmentPopupCallback = fragmentPopupCallback;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            AlertSetFragment fragment = new AlertSetFragment();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onSetUpCallback(String s, boolean isSubmit) {
        CommonMethods.showLogs("get value ", s);
        fragmentPopupCallback.onFragmentPopupCallback(s, getString(R.string.inertia_colon), "");
    }

    public void showSetUpStopAlert(final FragmentPopupCallback fragmentPopupCallback) {

        try {
            this.fragmentPopupCallback = fragmentPopupCallback;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            AlertSetUpStopFragment fragment = new AlertSetUpStopFragment();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    /**
     * Overload with no text arguments: shows AlertDialog with an empty Bundle after storing the
     * callback.
     */
    public void showAlert(final FragmentPopupCallback fragmentPopupCallback) {

        try {
            this.fragmentPopupCallback = fragmentPopupCallback;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            AlertDialog fragment = new AlertDialog();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onSetUpStopCallback(int st_inr, int ind, int ind_r, int ind_m, boolean isSubmit) {
        fragmentPopupCallback.onFragmentPopupCallback(st_inr + "", getString(R.string.reps_colon), "");
    }

}
