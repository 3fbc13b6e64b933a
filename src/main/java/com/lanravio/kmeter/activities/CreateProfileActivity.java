/*
 * Registration screen that collects name, email and weight with a kg/lb toggle, optionally
 * prefilled from a social sign-in model passed in the intent, and posts them with defaults for the
 * other profile fields to the user register API. The reply comes back through apiCallback. On
 * success it stores the new user id and profile flags in the lanravio_preferences store and opens
 * MainActivity. On rejection it shows a toast saying which kind of account already exists. Cancel
 * goes back to LoginActivity.
 */
package com.lanravio.kmeter.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.model.SocialModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.WValidationLib;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;

public class CreateProfileActivity extends BaseActivity implements APICallback {

    private EditText editName, editEmail, editWeight;
    private TextView textCancel, textKg, textLb;
    private RestAPI restAPI;
    private String email, weight, name;
    /**
     * Both are sent as 0; nothing on this screen changes them.
     */
    private int gender = 0, heightUnit = 0;
    /**
     * 0 means kg and 1 means lb, as set by the unit toggles; the default 0 matches textKg being
     * selected first.
     */
    private int weightUnit;
    private String strTeam = "", dob = "", height = "";
    /**
     * Defaults to an empty model, so getFb_id and getGmail_id can still be called when no social
     * extra was passed.
     */
    private SocialModel loginUserModel = new SocialModel();
    private Button buttonCreate;
    private String sport = "";
    private String club = "";
    private String country = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs BaseActivity's setup, which sets app and apiCalling; the private initAction called
        // below is a separate method, not an override.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        // Views must be found before getIntentValues, because setData writes into them.
        init();
        getIntentValues();
        initAction();
    }

    private void init() {
        restAPI = APICalling.webServiceInterface();
        editName = findViewById(R.id.createEditName);
        editEmail = findViewById(R.id.createEditEmail);
        editWeight = findViewById(R.id.createEditWeight);
        textKg = findViewById(R.id.createTextKg);
        textLb = findViewById(R.id.createTextLb);
        textCancel = findViewById(R.id.createTextCancel);
        buttonCreate = findViewById(R.id.buttonCreate);
    }

    private void getIntentValues() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getSerializableExtra("social") != null) {
                // Throws ClassCastException if the extra holds a different Serializable type.
                loginUserModel = (SocialModel) intent.getSerializableExtra("social");
                setData(loginUserModel);
            }
        }
    }

    private void initAction() {
        // Only the selected state is set here; text colours change only when a toggle is clicked.
        textKg.setSelected(true);
        textLb.setSelected(false);
        buttonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = editEmail.getText().toString();
                weight = editWeight.getText().toString();
                name = editName.getText().toString();
                // Checks run in the order name, email, weight, and each must return true for the
                // next to run, so the request is sent only when all three pass.
                if (WValidationLib.isEmpty(editName, getString(R.string.name_msg), true)) {
                    if (WValidationLib.isEmailAddress(editEmail, getString(R.string.enter_email), getString(R.string.enter_email_valid), true)) {
                        if (WValidationLib.isEmpty(editWeight, getString(R.string.weight_msg), true)) {
                            callApiCreateProfile();
                        }
                    }
                }
            }
        });
        textKg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the unit already selected do nothing; otherwise the code switches
                // weightUnit, swaps the selection and colours and changes the weight hint.
                if (!textKg.isSelected()) {
                    weightUnit = 0;
                    textKg.setSelected(true);
                    textKg.setTextColor(CommonMethods.getColorWrapper(CreateProfileActivity.this, android.R.color.black));
                    textLb.setSelected(false);
                    textLb.setTextColor(CommonMethods.getColorWrapper(CreateProfileActivity.this, android.R.color.white));
                    editWeight.setHint(getString(R.string.weight_in_kg));
                }
            }
        });
        textLb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!textLb.isSelected()) {
                    weightUnit = 1;
                    textKg.setSelected(false);
                    textKg.setTextColor(CommonMethods.getColorWrapper(CreateProfileActivity.this, android.R.color.white));
                    textLb.setSelected(true);
                    textLb.setTextColor(CommonMethods.getColorWrapper(CreateProfileActivity.this, android.R.color.black));
                    editWeight.setHint(getString(R.string.weight_in_lb));
                }
            }
        });
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this screen so that back from login does not return here.
                startActivity(new Intent(CreateProfileActivity.this, LoginActivity.class));
                finish();
            }
        });
    }

    private void setData(SocialModel loginModel) {
        if (loginModel != null) {
            // A non-empty social email is shown and locked, so the email sent matches the social
            // account; the name is only prefilled and stays editable.
            if (loginModel.getEmail() != null && loginModel.getEmail().length() > 0) {
                editEmail.setEnabled(false);
                editEmail.setText(loginModel.getEmail());
            }
            if (loginModel.getName() != null && loginModel.getName().length() > 0) {
                editName.setText(loginModel.getName());
            }
        }
    }

    private void callApiCreateProfile() {
        try {

            // height comes from the shared preferences file and is "" when unset; mode 0 is
            // MODE_PRIVATE.
            SharedPreferences preferences = getSharedPreferences("lanravio_preferences", 0);
            height = preferences.getString("height", "");
            // Set before callAPI so that the application's callback slot refers to this activity
            // for this request.
            app.setApiCallback(this);
            // Arguments alternate key, value. Without the "social" extra the sign-in ids are empty.
            HashMap<String, Object> map = apiCalling.getHashMapObject("email", email, "password", "", "device_token",
                    app.getDeviceToken(), "device_type", "1", "device_id", "0",
                    "username", name, "dob", dob, "first_name", name, "last_name", "",
                    "gender", gender, "weight", weight, "weight_unit", weightUnit, "height", height, "height_unit",
                    heightUnit, "country", country, "country_id", "0", "team", strTeam, "club", club,
                    "sport", sport, "fb_id", loginUserModel.getFb_id(), "gmail_id", loginUserModel.getGmail_id());
            // The api_userRegister string names the endpoint and is also passed to callAPI and
            // compared in apiCallback to route the reply.
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_userRegister), map);
            if (apiCalling != null) {
                apiCalling.callAPI(app, call, getString(R.string.api_userRegister));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void apiCallback(JsonObject jsonObject, String apiName) {
        if (apiName.equals(getString(R.string.api_userRegister))) {
            // status 1 means registered and 0 means rejected; any other value does nothing.
            int status = jsonObject.get("status").getAsInt();
            String msg = jsonObject.get("msg").getAsString();
            if (status == 1) {
                try {
                    String user_id = jsonObject.get("user_id").getAsString();
                    SharedPreferences.Editor editor = getSharedPreferences(
                            "lanravio_preferences", 0).edit();
                    // Long.valueOf throws NumberFormatException for a non-numeric user_id, and the
                    // catch then skips both the save and the navigation.
                    editor.putLong("lanravio_id", Long.valueOf(user_id));
                    editor.putString("email", editEmail.getText().toString());
                    editor.putBoolean("user_verify", false);
                    // The profile counts as complete only if country is set, dob is not
                    // "0000-00-00" and height is not "0"; with country still "" as initialised,
                    // the first test holds and false is stored.
                    if (country.length() == 0 || (dob.length() > 0 && dob.equals("0000-00-00"))
                            || (height.length() > 0 && height.equals("0"))) {
                        editor.putBoolean("user_is_complete", false);
                    } else {
                        editor.putBoolean("user_is_complete", true);
                    }
                    // apply writes to disk in the background, but the in-memory preferences update
                    // at once, so MainActivity sees the new values.
                    editor.apply();
                    CommonMethods.showToast(this, msg);
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (status == 0) {
                // All three flags are read before any is tested, so a status 0 reply must carry
                // each one; they are checked in the order email, gmail, fb, and only the first "1"
                // is reported.
                String email_exist = jsonObject.get("email_exist").getAsString();
                String gmail_exist = jsonObject.get("gmail_exist").getAsString();
                String fb_exist = jsonObject.get("fb_exist").getAsString();
                if (email_exist.equals("1")) {
                    CommonMethods.showToast(this, getString(R.string.email_exist));
                } else if (gmail_exist.equals("1")) {
                    CommonMethods.showToast(this, getString(R.string.gmail_exist));
                } else if (fb_exist.equals("1")) {
                    CommonMethods.showToast(this, getString(R.string.fb_exist));
                } else {
                    CommonMethods.showToast(this, msg);
                }
            }
        }
    }
}
