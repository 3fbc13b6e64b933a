/*
 * Signs a user in by email and password or through Google or Facebook, sends the details to the
 * backend through restAPI and apiCalling, and picks the next screen from the reply. Button clicks
 * either call callLoginApi directly or start a provider sign-in whose result comes back through
 * onActivityResult to onSocialSuccess, which stores loginUserModel and calls
 * callCheckSocialLoginApi. A social reply with status 0 and a known email leads on to
 * callApiCreateProfile, so one sign-in can make up to two requests. All replies arrive in
 * apiCallback and are told apart by the same api name string passed to callAPI. Results are kept
 * in the "lanravio_preferences" file under lanravio_id, user_verify, user_is_complete and
 * user_details.
 */
package com.lanravio.kmeter.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.helper.FacebookLogin;
import com.lanravio.kmeter.helper.GoogleLogin;
import com.lanravio.kmeter.helper.SocialUserCallback;
import com.lanravio.kmeter.model.SocialModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.WValidationLib;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;

/**
 * Receives provider sign-in results as SocialUserCallback, Google client events as the two
 * GoogleApiClient listeners, and backend replies as APICallback.
 */
public class LoginActivity extends BaseActivity implements SocialUserCallback, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, APICallback {
    private RestAPI restAPI;
    private ScrollView loginScrollView;
    private EditText editEmail, editPassword;
    private Button buttonSingUp, buttonLogin;
    private LinearLayout linearGmail, linearFb;
    private TextView textForgot;
    /**
     * These profile fields start empty. Only weight and height are refreshed, from preferences in
     * callApiCreateProfile. The rest go to the register request as they are, and the register
     * branch of apiCallback tests country, dob and height for completeness.
     */
    private String email, password, TAG = "LoginActivity", dob = "", height = "", sport = "",
            club = "", country = "", strTeam = "", weight = "";
    /**
     * Sent unchanged as 0 for gender and both units when a profile is created from a social
     * sign-in.
     */
    private int  gender = 0, weightUnit = 0, heightUnit = 0;
    private GoogleSignInOptions gso;
    private FacebookLogin facebookLgn;
    private GoogleLogin googleLogin;
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Request code handed to startResolutionForResult when Play services offers a way to resolve a
     * failed connection.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Set only in onSocialSuccess, just before callCheckSocialLoginApi. callApiCreateProfile and
     * the status-0 social branch read it, so they depend on a social sign-in having run first.
     */
    private SocialModel loginUserModel;
    /**
     * Created in initAction and given every activity result, so Facebook sign-in replies reach the
     * Facebook SDK.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // init must run before initAction, because initAction sets listeners on the views that
        // init looks up; in the other order those fields would still be null.
        init();
        initAction();
    }

    private void init() {
        // Every request method below builds its Call from this interface.
        restAPI = APICalling.webServiceInterface();
        editEmail = findViewById(R.id.loginEditEmail);
        editPassword = findViewById(R.id.loginEditPassword);
        buttonSingUp = findViewById(R.id.buttonSingUp);
        buttonLogin = findViewById(R.id.buttonLogin);
        linearGmail = findViewById(R.id.loginLinearGmail);
        linearFb = findViewById(R.id.loginLinearFb);
        textForgot = findViewById(R.id.loginTextForgot);
        loginScrollView = findViewById(R.id.loginScrollView);
    }

    private void initAction() {
        buttonSingUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                // Finishing removes the login screen from the back stack, so going back from
                // registration leaves the app instead of returning here.
                finish();
            }
        });
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copied into fields because callLoginApi reads email and password from them
                // rather than from the views.
                email = editEmail.getText().toString();
                password = editPassword.getText().toString();
                // With && the password check runs only after the email check passes, and the login
                // request is sent only when both return true.
                if (WValidationLib.isEmailAddress(editEmail, getString(R.string.enter_email), getString(R.string.enter_email_valid), true) && WValidationLib.isPassword(editPassword, getString(R.string.empty_password), getString(R.string.password_msg), true)) {
                    callLoginApi();
                }
            }
        });
        textForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No finish here, so going back from the forgot-password screen returns to login.
                startActivity(new Intent(LoginActivity.this, ForgotPassActivity.class));
            }
        });
        callbackManager = CallbackManager.Factory.create();
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends failures it cannot handle to onConnectionFailed below.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        googleLogin = new GoogleLogin(this, this);
        facebookLgn = new FacebookLogin(this);
        linearGmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Google result is handled in onActivityResult under GoogleLogin.RC_SIGN_IN
                // and passed to googleLogin.handleSignIn.
                googleLogin.processSignIn(mGoogleApiClient);
            }
        });
        linearFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLgn.loginViaFB(LoginActivity.this, callbackManager);
            }
        });
        loginScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonMethods.closeKeyboard(LoginActivity.this, loginScrollView);
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls
                // while the keyboard is closed.
                return false;
            }
        });
    }

    /**
     * call api login
     */
    private void callLoginApi() {
        try {
            // Registers this activity on app before the request, so the reply can come back to
            // apiCallback here.
            app.setApiCallback(LoginActivity.this);
            // Arguments alternate key then value, giving five entries. device_type is always "1"
            // and device_id always "0".
            HashMap<String, Object> params = apiCalling.getHashMapObject("email", email, "password", password, "device_token", app.getDeviceToken(), "device_type", "1", "device_id", "0");
            Call<JsonElement> calling = restAPI.postApi(LoginActivity.this.getString(R.string.api_userLogin), params);
            if (apiCalling != null) {
                // The third argument is the name apiCallback compares against to choose its
                // branch.
                apiCalling.callAPI(app, calling, LoginActivity.this.getString(R.string.api_userLogin));
            }
        } catch (Exception e) {
            // Any failure while building or sending the request is printed and dropped, and the
            // user gets no message.
            e.printStackTrace();
        }
    }

    /**
     * call api check social login api
     */
    private void callCheckSocialLoginApi() {
        try {
            app.setApiCallback(LoginActivity.this);
            // Both ids are sent. onSocialSuccess has already set the other provider's id to "", so
            // only one of them carries a value.
            HashMap<String, Object> params = apiCalling.getHashMapObject("gmail_id", loginUserModel.getGmail_id(), "fb_id", loginUserModel.getFb_id(), "email", loginUserModel.getEmail(), "first_name", loginUserModel.getName(), "device_token", app.getDeviceToken(), "device_type", "1", "device_id", "0");
            Call<JsonElement> calling = restAPI.postApi(LoginActivity.this.getString(R.string.api_socialLogin), params);
            if (apiCalling != null) {
                apiCalling.callAPI(app, calling, LoginActivity.this.getString(R.string.api_socialLogin));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * call api create profile
     */
    private void callApiCreateProfile() {
        try {
            // Reads the same preferences file that apiCallback writes. A missing weight or height
            // gives "", which is then sent and later checked.
            SharedPreferences preferences = this.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
            weight = preferences.getString("weight", "");
            height = preferences.getString("height", "");

            app.setApiCallback(LoginActivity.this);
            // The account is created with an empty password and last_name, uses the provider name
            // as both username and first_name, and sends country_id as "0".
            HashMap<String, Object> params = apiCalling.getHashMapObject("email", loginUserModel.getEmail(), "password", "", "device_token", app.getDeviceToken(), "device_type", "1", "device_id", "0", "username", loginUserModel.getName(), "dob", dob, "first_name", loginUserModel.getName(), "last_name", "", "gender", gender, "weight", weight, "weight_unit", weightUnit, "height", height, "height_unit", heightUnit, "country", country, "country_id", "0", "team", strTeam, "club", club, "sport", sport, "fb_id", loginUserModel.getFb_id(), "gmail_id", loginUserModel.getGmail_id());
            Call<JsonElement> calling = restAPI.postApi(LoginActivity.this.getString(R.string.api_userRegister), params);
            if (apiCalling != null) {
                apiCalling.callAPI(app, calling, LoginActivity.this.getString(R.string.api_userRegister));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * api callback
     * @param obj json object
     * @param apiName apiName
     */
    @Override
    public void apiCallback(JsonObject obj, String apiName) {
        // Each branch handles one endpoint. A reply whose name matches none of the three is
        // ignored.
        if (apiName.equals(getString(R.string.api_userLogin))) {
            int status = obj.get("status").getAsInt();
            String msg = obj.get("msg").getAsString();
            // Success: the server id string is parsed to a long, for example "42" to 42L, and
            // stored with user_verify and user_is_complete both true before MainActivity opens. If
            // the id does not parse, the exception is caught before apply, so nothing is saved and
            // the screen stays.
            if (status == 1) {
                try {
                    JsonObject userdetail = obj.get("userdetail").getAsJsonObject();
                    String lanravio_id = userdetail.get("id").getAsString();
                    SharedPreferences appSharedPrefs = this.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                    prefsEditor.putLong("lanravio_id", Long.valueOf(lanravio_id));
                    prefsEditor.putBoolean("user_verify", true);
                    prefsEditor.putBoolean("user_is_complete", true);
                    prefsEditor.apply();
                    CommonMethods.showToast(LoginActivity.this, msg);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (status == 3) {
                int verify = obj.get("is_email_veriyfy").getAsInt();
                if (verify == 0) {
                    JsonObject userdetail = obj.get("userdetail").getAsJsonObject();
                    String lanravio_id = userdetail.get("id").getAsString();
                    String email = userdetail.get("email").getAsString();
                    startActivity(new Intent(this, EmailVerification.class));
                    SharedPreferences appSharedPrefs = this.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                    prefsEditor.putBoolean("user_verify", false);
                    prefsEditor.putBoolean("user_is_complete", true);
                    prefsEditor.putLong("lanravio_id", Long.valueOf(lanravio_id));
                    prefsEditor.putString("email", email);
                    prefsEditor.apply();
                    finish();
                    CommonMethods.showToast(LoginActivity.this, getString(R.string.email_not_verified));
                } else {
                    CommonMethods.showToast(LoginActivity.this, msg);
                }
            } else if (status == 0) {
                CommonMethods.showToast(LoginActivity.this, msg);
            }
            else if (status == 2) {
                CommonMethods.showToast(LoginActivity.this, getString(R.string.user_deleted));
            }


        } else if (apiName.equals(getString(R.string.api_socialLogin))) {
            int status = obj.get("status").getAsInt();
            String msg = obj.get("msg").getAsString();
            // Inside a successful reply, userdetail status 0 only shows msg and saves nothing. Any
            // other value logs the user in.
            if (status == 1) {
                try {
                    JsonObject userdetail = obj.get("userdetail").getAsJsonObject();
                    int verify_status = userdetail.get("is_email_veriyfy").getAsInt();
                    int status1 = userdetail.get("status").getAsInt();
                    String lanravio_id = userdetail.get("id").getAsString();
                    String email = userdetail.get("email").getAsString();
                    if (status1 == 0) {
                        CommonMethods.showToast(LoginActivity.this, msg);
                    } else {
                        SharedPreferences appSharedPrefs = this.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                        prefsEditor.putLong("lanravio_id", Long.valueOf(lanravio_id));
                        prefsEditor.putBoolean("user_verify", true);
                        // These locals hide the fields of the same names, so this branch tests the
                        // server's values and leaves the fields untouched.
                        String dob = userdetail.get("dob").getAsString();
                        String country = userdetail.get("country").getAsString();
                        String height = userdetail.get("height").getAsString();
                        prefsEditor.putString("user_details", userdetail.toString());
                        // The profile counts as incomplete when country is empty, dob is
                        // "0000-00-00" or height is "0". For example, country "X", dob
                        // "0000-00-00" and height "180" store false, while country "X", dob
                        // "1990-01-01" and height "180" store true.
                        if (country.length() == 0 || (dob.length() > 0 && dob.equals("0000-00-00")) || (height.length() > 0 && height.equals("0"))) {
                            prefsEditor.putBoolean("user_is_complete", false);
                        } else {
                            prefsEditor.putBoolean("user_is_complete", true);
                        }

                        prefsEditor.apply();
                        CommonMethods.showToast(LoginActivity.this, msg);
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (status == 0) {
                if (loginUserModel.getEmail() != null && loginUserModel.getEmail().length() > 0) {
                    callApiCreateProfile();
                } else {
                    Intent in = new Intent(LoginActivity.this, CreateProfileActivity.class);
                    in.putExtra("social", loginUserModel);
                    startActivity(in);
                    finish();
                }
            } else {
                CommonMethods.showToast(LoginActivity.this, msg);
            }
        } else if (apiName.equals(getString(R.string.api_userRegister))) {
            int status = obj.get("status").getAsInt();
            String msg = obj.get("msg").getAsString();
            if (status == 1) {
                try {
                    // The new id comes from the top-level user_id, not from userdetail as in the
                    // other two branches.
                    String lanravio_id = obj.get("user_id").getAsString();
                    SharedPreferences appSharedPrefs = this.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                    prefsEditor.putLong("lanravio_id", Long.valueOf(lanravio_id));
                    prefsEditor.putBoolean("user_verify", true);
                    prefsEditor.putString("user_details", obj.get("userdetail").getAsJsonObject().toString());
                    // This test reads the fields, not the reply. Country is never assigned in the
                    // shown code and stays "", so country.length() == 0 holds and user_is_complete
                    // is stored as false.
                    if (country.length() == 0 || (dob.length() > 0 && dob.equals("0000-00-00")) || (height.length() > 0 && height.equals("0"))) {
                        prefsEditor.putBoolean("user_is_complete", false);
                    } else {
                        prefsEditor.putBoolean("user_is_complete", true);
                    }

                    prefsEditor.apply();
                    CommonMethods.showToast(LoginActivity.this, msg);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (status == 0) {
                String email_exist = obj.get("email_exist").getAsString();
                String gmail_exist = obj.get("gmail_exist").getAsString();
                String fb_exist = obj.get("fb_exist").getAsString();
                if (email_exist.equals("1")) {
                    CommonMethods.showToast(LoginActivity.this, getString(R.string.email_exist));
                } else if (gmail_exist.equals("1")) {
                    CommonMethods.showToast(LoginActivity.this, getString(R.string.gmail_exist));
                } else if (fb_exist.equals("1")) {
                    CommonMethods.showToast(LoginActivity.this, getString(R.string.fb_exist));
                } else {
                    CommonMethods.showToast(LoginActivity.this, msg);
                }
            }
        }
    }

    /**
     * on activity result for facebook login and google login
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to callbackManager whatever its request code, so the Facebook SDK can
        // pick out its own. Only RC_SIGN_IN is turned into a Google sign-in result.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GoogleLogin.RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            googleLogin.handleSignIn(result);
        }
    }

    /**
     * on social success
     * @param fb social user
     */
    @Override
    public void onSocialSuccess(SocialModel fb) {
        // A non-empty Facebook id takes priority over a Gmail id. The provider session is signed
        // out right away, and the other id and a missing email are set to "", so the request never
        // sends null for them. A model with neither id is passed on unchanged.
        if (fb.getFb_id() != null && fb.getFb_id().length() > 0) {
            if (facebookLgn != null)
                facebookLgn.facebookLogOut();
            fb.setGmail_id("");
            if (fb.getEmail() == null || fb.getEmail().length() == 0) {
                fb.setEmail("");
            }
        } else if (fb.getGmail_id() != null && fb.getGmail_id().length() > 0) {
            if (googleLogin != null) {
                googleLogin.gmailLogOut();
            }
            fb.setFb_id("");
            if (fb.getEmail() == null || fb.getEmail().length() == 0) {
                fb.setEmail("");
            }
        }
        // Must be assigned before the call, since callCheckSocialLoginApi reads every value from
        // loginUserModel.
        loginUserModel = fb;
        callCheckSocialLoginApi();
    }

    /**
     * on connection failed
     * @param connectionResult connectionResult
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // When Play services offers a resolution, its screen is launched with
        // CONNECTION_FAILURE_RESOLUTION_REQUEST. If that launch fails, the exception is only
        // printed.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            // Without a resolution, only the error code is logged and the user sees nothing.
            CommonMethods.showLogs("", "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    /**
     * Required by ConnectionCallbacks. Nothing needs to happen once the client connects.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    /**
     * Also required by ConnectionCallbacks. A suspended connection is ignored here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }
}
