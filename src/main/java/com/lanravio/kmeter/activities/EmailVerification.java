/*
 * Lets a signed-in user check whether their email is verified, resend the verification mail, or
 * submit a new address. initAction reads the stored user id and email from shared preferences, and
 * the three click handlers post either the change-email request (type 1 to resend, 0 to change) or
 * the user-details request. Before each request this activity registers itself as the response
 * callback. apiCallback then branches on the API name. When the details report the email as
 * verified, it saves sign-in flags and replaces this screen with MainActivity.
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
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.WValidationLib;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;

public class EmailVerification extends BaseActivity implements APICallback{

    private EditText editEmail;
    private TextView emailTextVerify,emailTextResend;
    private Button buttonDone;

    private RestAPI restAPI;
    /**
     * Both are read by the request builders at call time, so each click handler sets email before
     * calling callChangeEmailApi.
     */
    private String email,appUserId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.email_verification);

        init();
        initAction();
    }

    private void init()
    {
        restAPI = APICalling.webServiceInterface();

        editEmail           = (EditText)findViewById(R.id.emailEditEmail);
        emailTextVerify     = (TextView)findViewById(R.id.emailTextVerify);
        emailTextResend     = (TextView)findViewById(R.id.emailTextResend);
        buttonDone          = (Button)findViewById(R.id.buttonDone);
    }

    private void initAction()
    {
        final SharedPreferences preferences = getSharedPreferences("lanravio_preferences", MODE_PRIVATE);

        // With no stored id, getLong falls back to 0, so appUserId becomes "0" and that value is
        // what the requests send.
        appUserId = String.valueOf(preferences.getLong("lanravio_id",0));
        email = preferences.getString("email","");

        emailTextVerify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                callGetUserDetailApi();
            }
        });

        emailTextResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A non-empty field is validated before resending to the typed address. An empty
                // field falls back to the stored email, which is sent without validation.
                email = editEmail.getText().toString();
                if(email.length() > 0) {
                    if (WValidationLib.isEmailAddress(editEmail, getString(R.string.enter_email), getString(R.string.enter_email_valid), true)) {
                        // Type 1 marks a resend of the verification mail; the Done button sends
                        // type 0 for an address change.
                        callChangeEmailApi(1);
                    }
                }
                else {
                    email = preferences.getString("email", "");
                    callChangeEmailApi(1);
                }
            }
        });

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                email = editEmail.getText().toString();
                if (WValidationLib.isEmailAddress(editEmail, getString(R.string.enter_email), getString(R.string.enter_email_valid), true)) {
                    callChangeEmailApi(0);
                }
            }
        });
    }

    /**
     * email_type is sent as the "type" field. The user id and address come from the fields, not
     * from parameters.
     */
    private void callChangeEmailApi(int email_type)
    {
        try {

            // Registered before the request starts so the response is delivered to apiCallback on
            // this screen.
            app.setApiCallback(this);

            HashMap<String, Object> hashMap = apiCalling.getHashMapObject(
                    "user_id", appUserId,
                    "email", email,
                    "type", email_type

            );

            final Call<JsonElement> call =
                    restAPI.postApi(getString(R.string.api_changeEmail), hashMap);

            if (apiCalling != null) {
                apiCalling.callAPI(app, call, getString(R.string.api_changeEmail));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callGetUserDetailApi() {

        try
        {
            app.setApiCallback(this);
            HashMap<String, Object> hashMAp = apiCalling.getHashMapObject(
                    "user_id", appUserId
            );
            final Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getUserDetails), hashMAp);
            if (apiCalling != null) {
                apiCalling.callAPI(app, call, getString(R.string.api_getUserDetails));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void apiCallback(JsonObject _response, String apiName) {
        String message;
        int status = 0;
        // apiName is the same resource string passed as the tag to callAPI, so comparing it
        // selects which request answered.
        if (apiName.equals(getString(R.string.api_getUserDetails)))
        {
            status = _response.get("status").getAsInt();
            message = _response.get("msg").getAsString();
            // Status 1 is the success case; any other status only shows the server's msg text.
            if(status == 1)
            {
                try {
                    JsonObject object = _response.get("userdetail").getAsJsonObject();
                    // Only the string "0" counts as unverified; every other value, including an
                    // empty one, is taken as verified.
                    String isEmailVerify = object.get("is_email_veriyfy").getAsString();
                    if (isEmailVerify.equals("0")) {
                        CommonMethods.showToast(this, getString(R.string.please_verify_email));
                    } else {
                        SharedPreferences preferences = getSharedPreferences("lanravio_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();

                        // Writes back the id read at start-up, parsed from its string form,
                        // together with flags that mark the user as verified and complete.
                        editor.putLong("lanravio_id", Long.valueOf(appUserId));
                        editor.putBoolean("user_verify", true);
                        editor.putBoolean("user_is_complete", true);
                        editor.apply();

                        startActivity(new Intent(this, MainActivity.class));
                        // Finishing removes this screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(this, message);
            }
        }
        else if (apiName.equals(getString(R.string.api_changeEmail)))
        {
            status = _response.get("status").getAsInt();
            message = _response.get("msg").getAsString();
            if (status == 1) {

                try {

                    CommonMethods.showToast(this, message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(this, message);
            }
        }
    }
}
