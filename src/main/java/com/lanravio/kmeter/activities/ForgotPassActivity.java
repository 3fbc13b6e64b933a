/*
 * Forgot-password screen. It takes the typed email, checks it with WValidationLib, and posts it to
 * the forgot-password endpoint with this activity registered as the callback. On status 1 the
 * server message is shown and the screen closes. Any other status shows the message and keeps the
 * screen open for another try. The login link simply finishes the activity.
 */
package com.lanravio.kmeter.activities;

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

public class ForgotPassActivity extends BaseActivity implements APICallback{

    private EditText editEmail;
    private RestAPI restAPI;
    private String email;
    private Button buttonSubmit;
    private TextView textLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);

        init();
        initAction();
    }

    private void init()
    {
        restAPI = APICalling.webServiceInterface();

        editEmail   = (EditText)findViewById(R.id.forgotEditEmail);
        buttonSubmit = (Button)findViewById(R.id.buttonSubmit);
        textLogin    = (TextView)findViewById(R.id.forgotTextLogin);
    }

    private void initAction()
    {
        buttonSubmit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Captured before validation because callForgotPassApi reads the email field
                // rather than taking a parameter.
                email = editEmail.getText().toString();

                if(WValidationLib.isEmailAddress(editEmail,getString(R.string.enter_email),getString(R.string.enter_email_valid), true))
                {
                    callForgotPassApi();
                }
            }
        });

        textLogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void callForgotPassApi()
    {
        try {

            // Set before the call starts so the response is routed to this activity's apiCallback.
            app.setApiCallback(this);
            HashMap<String, Object> hashMap = apiCalling.getHashMapObject(
                    "email", email);

            final Call<JsonElement> call = restAPI.postApi(getString(R.string.api_forgotePassword),
                    hashMap);

            if (apiCalling != null) {
                apiCalling.callAPI(app, call, getString(R.string.api_forgotePassword));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void apiCallback(JsonObject _response, String apiName)
    {
        String message;
        int status;
        // Only the response tagged with the forgot-password API name is handled; other names are
        // ignored.
        if (apiName.equals(getString(R.string.api_forgotePassword))) {

            status = _response.get("status").getAsInt();
            message = _response.get("msg").getAsString();
            if (status == 1) {

                try {

                    CommonMethods.showToast(this, message);
                    // Closing after success returns to the screen that opened this one, which the
                    // login link also does.
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(this, message);
            }
        }
    }
}
