/*
 * Runs the sign-up screen: it first asks the server for team, sport and country lists, then
 * collects the user's profile and posts it as a registration request. On start, initAction sets
 * default units and gender, wires the toggle and spinner listeners that keep fields such as
 * weightUnit, gender, sport and country current, and then calls callApiGetClubTeamSport. Both
 * network calls register this activity as the app's callback, and apiCallback tells the two
 * replies apart by API name, filling the adapters from the first and, on a successful second,
 * storing the new user id and moving on to email verification. The date picker reports back
 * through datePickerCallback, which fills dob.
 */
package com.lanravio.kmeter.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.adapters.TeamAdapter;
import com.lanravio.kmeter.model.TeamClubSportModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.DatePickerFragmentDialogue;
import com.lanravio.kmeter.utils.WVDateLib;
import com.lanravio.kmeter.utils.WValidationLib;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/**
 * Acts as the callback for both the date picker dialog and the web service layer; neither callback
 * returns a value, so results arrive by writing fields that the sign-up click and the adapters
 * read later.
 */
public class RegisterActivity extends BaseActivity implements DatePickerFragmentDialogue.DatePickerCallback, APICallback {

    private TextView textPick, textSignUp, textLogin, textKg, textLb, textMale, textFemale,textCm,textIn;
    /**
     * Backing lists for the team autocomplete and the sport and country spinners; they are created
     * empty in initAction and refilled in place by apiCallback before each adapter is built from
     * them.
     */
    private List<TeamClubSportModel>teamList,sportList,countryList;
    private RestAPI restAPI;
    private EditText editEmail, editPassword, editConPassword, editWeight, editHeight, editBorn, editClub, editSport, editCountry;
    private EditText editName;
    private AutoCompleteTextView editTeamName;
    /**
     * The click handler captures most of these when Sign Up is pressed, but dob, sport and country
     * are set only by the date picker and spinner listeners and stay null until those fire.
     */
    private String email, password, dob, club, sport, country;
    private String weight, height, name;
    private Spinner spinnerSport, spinnerCountry;
    /**
     * Flags sent as-is to the server: 0 means kg, cm or male and 1 means lb, in or female,
     * matching whichever toggle of each pair is selected.
     */
    private int heightUnit, weightUnit, gender;
    private String TAG = "RegisterActivity";
    private String strTeam;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // init must run before initAction, because the listeners are attached to the views that
        // init looks up.
        init();
        initAction();
    }

    private void init() {
        spinnerSport = findViewById(R.id.registerSpinnerSport);
        spinnerCountry = findViewById(R.id.registerSpinnerCountry);

        editTeamName = findViewById(R.id.registerEditTeamName);
        editName = findViewById(R.id.registerEditName);
        editEmail = findViewById(R.id.registerEditEmail);
        editPassword = findViewById(R.id.registerEditPassword);
        editConPassword = findViewById(R.id.registerEditConPassword);
        editWeight = findViewById(R.id.registerEditWeight);
        editHeight = findViewById(R.id.registerEditHeight);
        editBorn = findViewById(R.id.registerEditBorn);
        editClub = findViewById(R.id.registerEditClub);
        editSport = findViewById(R.id.registerEditSport);
        editCountry = findViewById(R.id.registerEditCountry);
        textPick = findViewById(R.id.registerTextPick);
        textSignUp = findViewById(R.id.registerTextSignUp);
        textLogin = findViewById(R.id.registerTextLogin);

        textKg = findViewById(R.id.registerTextKg);
        textLb = findViewById(R.id.registerTextLb);
        textMale = findViewById(R.id.registerTextMale);
        textFemale = findViewById(R.id.registerTextFemale);

        textCm=findViewById(R.id.registerTextCm);
        textIn=findViewById(R.id.registerTextIn);


    }

    private void initAction() {


        try {

            // Obtained before any request is built; both API methods call restAPI.postApi.
            restAPI = APICalling.webServiceInterface();

            textKg.setSelected(true);
            textLb.setSelected(false);

            textMale.setSelected(true);
            textFemale.setSelected(false);

            textCm.setSelected(true);
            textIn.setSelected(false);

            // These defaults match the toggles selected just above, so a user who touches none of
            // them still sends kg, cm and male.
            gender = 0;
            weightUnit = 0;
            heightUnit = 0;

            teamList = new ArrayList<>();
            sportList = new ArrayList<>();
            countryList = new ArrayList<>();

            // Register Sport Spinner Selection.
            spinnerSport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Takes the label from the selected row's teamTextName view rather than from
                    // sportList, so the stored value is exactly the text that row shows.
                    sport = ((TextView) view.findViewById(R.id.teamTextName)).getText().toString();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Register Country Spinner Selection.
            spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner selection is the only place country is set, and sign-up will not
                    // proceed while it is null or empty.
                    country = ((TextView) view.findViewById(R.id.teamTextName)).getText().toString();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            textKg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the unit that is already selected does nothing; otherwise the pair
                    // is flipped, the text colors swapped and the hint changed so the number typed
                    // is read in kilograms.
                    if (!textKg.isSelected()) {
                        weightUnit = 0;
                        textKg.setSelected(true);
                        textKg.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.black));
                        textLb.setSelected(false);
                        textLb.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.white));
                        editWeight.setHint(getString(R.string.weight_in_kg));
                    }
                }
            });

            textLb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirror of the kg handler, setting weightUnit to 1 and the hint to pounds.
                    if (!textLb.isSelected()) {
                        weightUnit = 1;
                        textKg.setSelected(false);
                        textKg.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.white));
                        textLb.setSelected(true);
                        textLb.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.black));
                        editWeight.setHint(getString(R.string.weight_in_lb));
                    }
                }
            });

            textMale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle pattern for gender, with no hint to update.
                    if (!textMale.isSelected()) {
                        gender = 0;
                        textMale.setSelected(true);
                        textMale.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.black));
                        textFemale.setSelected(false);
                        textFemale.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.white));

                    }
                }
            });

            textFemale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!textFemale.isSelected()) {
                        gender = 1;
                        textMale.setSelected(false);
                        textMale.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.white));
                        textFemale.setSelected(true);
                        textFemale.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.black));

                    }
                }
            });

            textCm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same toggle pattern for height, where 0 is centimetres and 1 inches.
                    if (!textCm.isSelected()) {
                        heightUnit = 0;
                        textCm.setSelected(true);
                        textCm.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.black));
                        textIn.setSelected(false);
                        textIn.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.white));
                        editHeight.setHint(getString(R.string.height_in_cm));
                    }
                }
            });

            textIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!textIn.isSelected()) {
                        heightUnit = 1;
                        textCm.setSelected(false);
                        textCm.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.white));
                        textIn.setSelected(true);
                        textIn.setTextColor(CommonMethods.getColorWrapper(RegisterActivity.this, android.R.color.black));
                        editHeight.setHint(getString(R.string.height_in_in));
                    }
                }
            });


            textPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });

            textSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These are trimmed copies taken at click time; the validators below still
                    // check the EditText views themselves, not these strings.
                    email = editEmail.getText().toString().trim();
                    password = editPassword.getText().toString().trim();
                    weight = editWeight.getText().toString().trim();
                    height = editHeight.getText().toString().trim();
                    name = editName.getText().toString().trim();
                    club = editClub.getText().toString().trim();
                    strTeam = editTeamName.getText().toString().trim();


                    // Each check must return true before the next one runs, so only the first
                    // failing field is reported, in the order name, email, passwords, weight,
                    // height and birth date.
                    if (WValidationLib.isEmpty(editName, getString(R.string.name_msg), true)) {
                        if (WValidationLib.isEmailAddress(editEmail, getString(R.string.enter_email), getString(R.string.enter_email_valid), true)) {
                            if (WValidationLib.isConfirmPasswordValidation(editPassword, editConPassword, getString(R.string.empty_password), getString(R.string.empty_confirm_password), getString(R.string.password_msg), getString(R.string.password_not_match), true)) {
                                if (WValidationLib.isEmpty(editWeight, getString(R.string.weight_msg), true)) {
                                    if (WValidationLib.isEmpty(editHeight, getString(R.string.height_msg), true)) {
                                        if (WValidationLib.isEmpty(editBorn, getString(R.string.dob_msg), true)) {

                                            // Country and team are checked here rather than by the
                                            // validation library; a team typed as exactly None is
                                            // refused, while any other text, including one not in
                                            // teamList, is accepted.
                                            if (country != null && country.length() > 0) {
                                                if (strTeam != null && strTeam.length() > 0 && !strTeam.equals("None")) {
                                                    callApiRegister();

                                                } else {
                                                    CommonMethods.showToast(RegisterActivity.this, getString(R.string.team_msg));

                                                }
                                            } else {
                                                CommonMethods.showToast(RegisterActivity.this, getString(R.string.country_msg));

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                }
            });

            textLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // finish removes this screen, so Back from the login screen does not return to
                    // the form.
                    startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                    finish();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Called outside the try, so the lookup request is still sent even if wiring a listener
        // above threw.
        callApiGetClubTeamSport();
    }

    private void setTeamAdapter(){
        try {
            // Builds a plain array of titles in list order; an empty teamList gives an empty array
            // and no suggestions.
            String[] teamStringArray=new String[teamList.size()];
            for (int i=0;i<teamList.size();i++){
                teamStringArray[i]=teamList.get(i).getTitle();

            }

            ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,
                    R.layout.auto_complete_textview,teamStringArray);

            //Used to specify minimum number of
            //characters the user has to type in order to display the drop down hint.
            editTeamName.setThreshold(1);

            //set adapter
            editTeamName.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setSportAdapter(){
        // The sport adapter passes false as the last argument while the country adapter passes
        // true; both use the item_team row layout.
        TeamAdapter sportAdapter = new TeamAdapter(this, R.layout.item_team, sportList, false);
        spinnerSport.setAdapter(sportAdapter);
    }

    private void setCountryAdapter(){
        TeamAdapter countryAdapter = new TeamAdapter(this, R.layout.item_team, countryList, true);
        spinnerCountry.setAdapter(countryAdapter);
    }

    private void callApiGetClubTeamSport() {
        try {
            // Registering before the request is queued lets the reply be routed to apiCallback.
            app.setApiCallback(this);
            // The request carries only the device token and a fixed user_id of "0".
            HashMap<String, Object> hashParam = apiCalling.getHashMapObject("device_id", app.getDeviceToken(),"user_id", "0");
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getClubTeamSport), hashParam);
            if (apiCalling != null) {
                apiCalling.callAPI(app, call, getString(R.string.api_getClubTeamSport));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void callApiRegister() {
        try {
            app.setApiCallback(RegisterActivity.this);
            // name is sent as both username and first_name with an empty last_name; gender and the
            // two unit flags go as ints, fixed strings fill device_type, device_id and country_id,
            // and fb_id and gmail_id are empty. dob is the server-formatted date from
            // datePickerCallback, not the text shown in editBorn.
            HashMap<String, Object> hashParam = apiCalling.getHashMapObject("email", email, "password", password, "device_token", app.getDeviceToken(), "device_type", "1", "device_id", "0", "username", name, "dob", dob, "first_name", name, "last_name", "", "gender", gender, "weight", weight, "weight_unit", weightUnit, "height", height, "height_unit", heightUnit, "country", country, "country_id", "0", "team", strTeam, "club", club, "sport", sport, "fb_id", "", "gmail_id", "");

            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_userRegister), hashParam);


            if (apiCalling != null) {
                apiCalling.callAPI(app, call, getString(R.string.api_userRegister));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void apiCallback(JsonObject jsonObject, String apiNAme) {

        // Replies are told apart by comparing apiNAme with the same string resources used when
        // each call was made.
        if (apiNAme.equals(getString(R.string.api_getClubTeamSport))) {
            int status = jsonObject.get("status").getAsInt();
            String msg = jsonObject.get("msg").getAsString();
            if (status == 1) {
                try {
                    JsonObject jsonObjectSetting = jsonObject.get("userdetail").getAsJsonObject();

                    // The lists come from the team, sport and countries keys of userdetail; they
                    // share one try, so if an earlier list throws, the later ones are not
                    // refreshed.
                    List<TeamClubSportModel> listTeam=apiCalling.getDataList(jsonObjectSetting, "team", TeamClubSportModel.class);
                    teamList.clear();
                    teamList.addAll(listTeam);
                    // An extra entry titled with the others string is appended after the server's
                    // teams, so it is always the last suggestion.
                    TeamClubSportModel teamClubSportModel=new TeamClubSportModel();
                    teamClubSportModel.setTitle(getString(R.string.others));
                    teamList.add(teamClubSportModel);
                    setTeamAdapter();

                    List<TeamClubSportModel> listSport=apiCalling.getDataList(jsonObjectSetting, "sport", TeamClubSportModel.class);
                    sportList.clear();
                    sportList.addAll(listSport);
                    setSportAdapter();

                    List<TeamClubSportModel> listCountry=apiCalling.getDataList(jsonObjectSetting, "countries", TeamClubSportModel.class);
                    countryList.clear();
                    countryList.addAll(listCountry);
                    setCountryAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                CommonMethods.showToast(this, msg);
            }

        }
        else if (apiNAme.equals(getString(R.string.api_userRegister))) {
            int status = jsonObject.get("status").getAsInt();
            String msg = jsonObject.get("msg").getAsString();
            if (status == 1) {
                try {

                   // user_id arrives as a string and is parsed with Long.valueOf; a non-numeric
                   // value throws, and the screen then stays open with no toast.
                   String user_id= jsonObject.get("user_id").getAsString();
                   SharedPreferences sharedPreferences = RegisterActivity.this.getSharedPreferences("lanravio_preferences", MODE_PRIVATE);
                   SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("lanravio_id", Long.valueOf(user_id));
                    editor.putString("email", editEmail.getText().toString());
                    // Marks the account as registered but unverified; SplashActivity opens the
                    // main screen only when user_verify is true and the stored id is not 0.
                    editor.putBoolean("user_verify",false);
                    editor.putBoolean("user_is_complete",true);
                    editor.apply();
                    CommonMethods.showToast(RegisterActivity.this, msg);
                    startActivity(new Intent(RegisterActivity.this, EmailVerification.class));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (status == 0) {
                // On status 0 the flags are checked in the order email_exist, gmail_exist,
                // fb_exist, and only the first one equal to "1" gets its specific message;
                // otherwise the server's msg is shown. Any other status shows nothing.
                String email_exist = jsonObject.get("email_exist").getAsString();
                String gmail_exist = jsonObject.get("gmail_exist").getAsString();
                String fb_exist = jsonObject.get("fb_exist").getAsString();

                if(email_exist.equals("1")){
                    CommonMethods.showToast(RegisterActivity.this, getString(R.string.email_exist));
                }else if(gmail_exist.equals("1")){
                    CommonMethods.showToast(RegisterActivity.this, getString(R.string.gmail_exist));

                }else if(fb_exist.equals("1")){
                    CommonMethods.showToast(RegisterActivity.this, getString(R.string.fb_exist));

                }else{
                    CommonMethods.showToast(RegisterActivity.this, msg);

                }
            }
        }
    }

    public void showDatePicker() {
        try {

            DialogFragment newFragment = new DatePickerFragmentDialogue();

            Bundle bundle = new Bundle();
            // The dialog's only argument is the max_current string stored under the show key.
            bundle.putString(getString(R.string.show), getString(R.string.max_current));
            newFragment.setArguments(bundle);
            newFragment.show(getSupportFragmentManager(), getString(R.string.date_picker));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void datePickerCallback(String date, int year, int month, int day, String value) {

        try {
            // Shows the picked date as given and clears any error left by the birth-date check,
            // while dob keeps the server format; if serverFormat throws, the field shows the date
            // but dob keeps its previous value.
            editBorn.setText(date);
            editBorn.setError(null);
            dob = WVDateLib.serverFormat(date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
