/*
 * Shows the signed-in user's profile as an editable form, fills it from user data and from server
 * lists, and sends the edits back to the server. onCreateView calls init, getBundleValues and
 * initAction in that order: init finds the views and creates empty lists, getBundleValues fills
 * the form from an optional "userData" JSON argument, and initAction wires the listeners and
 * starts two requests. Every server reply arrives in apiCallback, which picks its branch by URL
 * string. User details refill the form, team, sport and country lists feed the pickers, and
 * profile or picture updates show a toast. Date and image picks made through MainActivity come
 * back through onFragmentCallback, and the name, unit, gender, country, sport, team and dob fields
 * hold the state that callApiUpdateProfile sends.
 */
package com.lanravio.kmeter.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.adapters.TeamAdapter;
import com.lanravio.kmeter.helper.CircularTransform;
import com.lanravio.kmeter.interfaces.FragmentCallbackManager;
import com.lanravio.kmeter.model.TeamClubSportModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.WVDateLib;
import com.lanravio.kmeter.utils.WValidationLib;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * Fragment used to edit the profile of the signed in user.
 */
public class EditProfileFragment extends Fragment implements FragmentCallbackManager, APICallback {

    private String TAG = "EditProfileFragment";

    /**
     * Host activity, cast in init; it supplies footer control, the date and image pickers, the API
     * plumbing, shared preferences, the back action and the fragment manager used after a save.
     */
    private MainActivity mainActivity;

    /**
     * Builds the Call objects for every request here; mainActivity.apiCalling then runs them.
     */
    private RestAPI restAPI;

    private EditText editName;

    private EditText editEmail;

    private EditText editWeight;

    private EditText editHeight;

    private EditText editCountry;

    private EditText editBorn;

    private EditText editClub;

    private EditText editSport;

    private ImageView imageProfile;

    @SuppressWarnings("unused")
    private ImageView imageCamera;

    @SuppressWarnings("unused")
    private ImageView imageGallery;

    private RelativeLayout editRLCamera;

    private RelativeLayout editRLGallery;

    private TextView editTextMale;

    private TextView editTextFemale;

    private TextView editTextKg;

    private TextView editTextLb;

    private TextView editTextCm;

    private TextView editTextIn;

    private TextView editTextPick;

    private TextView editTextDone;

    private TextView editTextProfile;

    private TextView textCancel;

    private AutoCompleteTextView editTeamName;

    private Spinner spinnerCountry;

    private Spinner spinnerSport;


    /**
     * Team entries from the getClubTeamSport reply, followed by one appended "others" entry; their
     * titles become the suggestions in editTeamName.
     */
    private List<TeamClubSportModel> teamList;

    /**
     * Sport entries shown in spinnerSport; setSportAdapter matches them by title against sport.
     */
    private List<TeamClubSportModel> sportList;

    /**
     * Country entries shown in spinnerCountry; setCountryAdapter matches them by name, not title,
     * against country.
     */
    private List<TeamClubSportModel> countryList;


    /**
     * Latest user JSON used to fill the form, taken first from the arguments and later from the
     * getUserDetails reply.
     */
    private JsonObject userData;

    /**
     * Trimmed form text, read into these fields only when Done is tapped and then sent by
     * callApiUpdateProfile.
     */
    private String name;

    private String email;

    private String weight;

    private String club;

    /**
     * Set from user data and again from each spinnerSport selection, so it holds the label last
     * shown or the server value, whichever came later.
     */
    private String sport;

    private String height;

    /**
     * Set like sport but from spinnerCountry; Done refuses to save while it is null or empty.
     */
    private String country;

    /**
     * Date in server format, taken as is from user data or converted from the picker text by
     * WVDateLib.serverFormat; editBorn holds the local display form separately.
     */
    private String dob;

    // 0: for male & 1: for female
    private int gender;

    // 0: for kg & 1: for lb
    private int weightUnit;

    // 0: for cm & 1: for in
    private int heightUnit;

    /**
     * Local path of the last picked image; callApiUpdateImage reads it to build the upload part.
     */
    private String profileImagePath;

    /**
     * Team text, first from user data and on Done from editTeamName; the save only runs when it is
     * non-empty and not the literal "None".
     */
    private String strTeam;

    /**
     * Required empty public constructor
     */
    public EditProfileFragment() {
    }

    /**
     * The call order matters: getBundleValues writes into views that init looks up, and initAction
     * uses mainActivity, which init assigns.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        init(view);
        getBundleValues();
        initAction();
        return view;
    }

    /**
     * Method used to initialize all the classes and variables which required later
     * @param view the inflated layout
     */
    private void init(View view) {
        restAPI = APICalling.webServiceInterface();
        // getActivity can be null when the fragment is not attached, so the footer call is
        // guarded; later code still dereferences mainActivity directly.
        mainActivity = (MainActivity) getActivity();
        if(mainActivity!=null){
            mainActivity.showFooter(false);
        }
        textCancel = (TextView) view.findViewById(R.id.editTextCancel);
        editName = (EditText) view.findViewById(R.id.editEditName);
        editEmail = (EditText) view.findViewById(R.id.editEditEmail);
        editWeight = (EditText) view.findViewById(R.id.editEditWeight);
        editHeight = (EditText) view.findViewById(R.id.editEditHeight);
        editBorn = (EditText) view.findViewById(R.id.editEditBorn);
        editClub = (EditText) view.findViewById(R.id.editEditClub);
        editCountry = (EditText) view.findViewById(R.id.editEditCountry);
        editSport = (EditText) view.findViewById(R.id.editEditSport);
        imageProfile = (ImageView) view.findViewById(R.id.editImageProfile);
        // These two image views are looked up but get no listener; taps on the camera and gallery
        // choices are caught by the RelativeLayouts below.
        imageCamera = (ImageView) view.findViewById(R.id.editImageCamera);
        imageGallery = (ImageView) view.findViewById(R.id.editImageGallery);
        editTextDone = (TextView) view.findViewById(R.id.editTextDone);
        editTextProfile = (TextView) view.findViewById(R.id.editTextProfile);
        editTextMale = (TextView) view.findViewById(R.id.editTextMale);
        editTextFemale = (TextView) view.findViewById(R.id.editTextFemale);
        editTextKg = (TextView) view.findViewById(R.id.editTextKg);
        editTextLb = (TextView) view.findViewById(R.id.editTextLb);
        editTextPick = (TextView) view.findViewById(R.id.editTextPick);
        editTextCm = (TextView) view.findViewById(R.id.editTextCm);
        editTextIn = (TextView) view.findViewById(R.id.editTextIn);
        editRLCamera = (RelativeLayout) view.findViewById(R.id.editRLCamera);
        editRLGallery = (RelativeLayout) view.findViewById(R.id.editRLGallery);
        spinnerCountry = (Spinner) view.findViewById(R.id.editSpinnerCountry);
        spinnerSport = (Spinner) view.findViewById(R.id.editSpinnerSport);
        editTeamName = (AutoCompleteTextView) view.findViewById(R.id.editEditTeamName);

        // The lists are created once here and refilled in place by apiCallback with clear and
        // addAll, so each adapter built from them holds the same list object.
        teamList = new ArrayList<>();
        sportList = new ArrayList<>();
        countryList = new ArrayList<>();

    }

    /**
     * Method used to get bundle value from the arguments
     */
    private void getBundleValues() {
        // Arguments are optional; with no "userData" string, or an empty one, the form stays blank
        // until the getUserDetails reply arrives.
        if (getArguments() != null) {
            final String userDataStr = getArguments().getString("userData", "");
            if (userDataStr != null && userDataStr.length() > 0) {
                // The string must hold a JSON object, since Gson's getAsJsonObject throws for any
                // other element type.
                userData = new JsonParser().parse(userDataStr).getAsJsonObject();
                setUserDetails(userData);
            }
        }
    }

    /**
     * Method used to set the action over the views
     */
    private void initAction() {
        // When the activity's isFirstLogin flag is false the Cancel text is hidden; apiCallback
        // reads the same flag after a save to choose between moving on and going back.
        if (!mainActivity.isFirstLogin) {
            textCancel.setVisibility(View.GONE);
        }

        // The label is read from the row's teamTextName view rather than from sportList, so sport
        // holds the displayed text; this also runs for the selection that setSportAdapter makes in
        // code.
        spinnerSport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.teamTextName);
                sport = textView.getText().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // country takes whatever text the selected row's teamTextName view shows, and that text is
        // what callApiUpdateProfile sends.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.teamTextName);
                country = textView.getText().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each unit or gender pair works as a two-way switch: the chosen option is marked selected
        // with black text and the other turns white. The isSelected guard makes a tap on the
        // option already chosen do nothing, and weightUnit 0 stands for kg, matching the hint.
        editTextKg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editTextKg.isSelected()) {
                    weightUnit = 0;
                    editTextKg.setSelected(true);
                    editTextKg.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                    editTextLb.setSelected(false);
                    editTextLb.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
                    editWeight.setHint(getString(R.string.weight_in_kg));
                }
            }
        });

        // Switching to lb sets weightUnit to 1 and changes the hint only; the number typed in
        // editWeight is left unconverted.
        editTextLb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editTextLb.isSelected()) {
                    weightUnit = 1;
                    editTextKg.setSelected(false);
                    editTextKg.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
                    editTextLb.setSelected(true);
                    editTextLb.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                    editWeight.setHint(getString(R.string.weight_in_lb));
                }
            }
        });

        // The same switch pattern for gender; the int in gender is what the update request sends.
        editTextMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editTextMale.isSelected()) {
                    gender = 0;
                    editTextMale.setSelected(true);
                    editTextMale.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                    editTextFemale.setSelected(false);
                    editTextFemale.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
                }
            }
        });

        editTextFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editTextFemale.isSelected()) {
                    gender = 1;
                    editTextMale.setSelected(false);
                    editTextMale.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
                    editTextFemale.setSelected(true);
                    editTextFemale.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                }
            }
        });

        // Height uses the same switch pattern, with heightUnit 0 for cm and 1 for inches, and the
        // hint follows the choice.
        editTextCm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editTextCm.isSelected()) {
                    heightUnit = 0;
                    editTextCm.setSelected(true);
                    editTextCm.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                    editTextIn.setSelected(false);
                    editTextIn.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
                    editHeight.setHint(getString(R.string.height_in_cm));
                }
            }
        });

        editTextIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editTextIn.isSelected()) {
                    heightUnit = 1;
                    editTextCm.setSelected(false);
                    editTextCm.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
                    editTextIn.setSelected(true);
                    editTextIn.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                    editHeight.setHint(getString(R.string.height_in_in));
                }
            }
        });

        // The host shows the picker with this fragment as the callback; the chosen date is handled
        // in onFragmentCallback under the date_picker tag.
        editTextPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showDatePicker(EditProfileFragment.this);
            }
        });

        // The tag string passed here is the one onFragmentCallback compares against, so the
        // request and the handler must use the same string resource.
        editRLCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.selectImage(EditProfileFragment.this, getString(R.string.take_camera));
            }
        });

        editRLGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.selectImage(EditProfileFragment.this, getString(R.string.choose_gallery));
            }
        });

        // Cancel uses the activity's own back handling; the null check covers a tap after the
        // fragment is detached.
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity()!=null){
                    getActivity().onBackPressed();
                }
            }
        });

        // All fields are read before validation, and the checks run in the order name, email,
        // weight, height and born. The && chain stops at the first failure, and each check carries
        // its own message. For example, with a name entered and the email blank, isEmailAddress
        // fails and the weight check never runs.
        editTextDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = editEmail.getText().toString().trim();
                weight = editWeight.getText().toString().trim();
                height = editHeight.getText().toString().trim();
                name = editName.getText().toString().trim();
                club = editClub.getText().toString().trim();
                strTeam = editTeamName.getText().toString().trim();
                // dob is not read from editBorn; the field is only checked for being non-empty,
                // while dob itself is set from user data or the picker.
                if (WValidationLib.isEmpty(editName, getString(R.string.name_msg), true) &&
                    WValidationLib.isEmailAddress(editEmail, getString(R.string.enter_email),
                                getString(R.string.enter_email_valid), true) &&
                            WValidationLib.isEmpty(editWeight, getString(R.string.weight_msg), true) &&
                            WValidationLib.isEmpty(editHeight, getString(R.string.height_msg), true) &&
                            WValidationLib.isEmpty(editBorn, getString(R.string.dob_msg), true)) {

                    if (country != null && country.length() > 0) {
                        // The appended "others" entry passes this check because only an empty
                        // value or "None" is rejected.
                        if (strTeam != null && strTeam.length() > 0 && !strTeam.equals("None")) {
                            callApiUpdateProfile();
                        } else {
                            CommonMethods.showToast(getActivity(), getString(R.string.team_msg));
                        }
                    } else {
                        CommonMethods.showToast(getActivity(), getString(R.string.country_msg));
                    }
                }
            }
        });

        // Both requests start together and their replies may come back in either order; a spinner
        // is matched to sport or country only when its list arrives after that field is set,
        // because setUserDetails does not reselect spinners.
        callGetUserDetailApi();
        callApiGetClubTeamSport();
    }

    /**
     * Each key is applied only when present and non-empty; missing keys leave the form's current
     * content untouched. Gender and unit strings are parsed with Integer.valueOf, and any value
     * other than "0" selects the second option: gender "1" selects female, and so does "2", which
     * also stores 2 in gender.
     */
    private void setUserDetails(JsonObject userData){
        if (userData.get("first_name") != null && userData.get("first_name").getAsString() != null
                && userData.get("first_name").getAsString().length() > 0) {
            editName.setText(userData.get("first_name").getAsString());
        }
        if (userData.get("email") != null && userData.get("email").getAsString() != null
                && userData.get("email").getAsString().length() > 0) {
            editEmail.setText(userData.get("email").getAsString());
        }
        if (userData.get("gender") != null && userData.get("gender").getAsString() != null
                && userData.get("gender").getAsString().length() > 0) {
            gender = Integer.valueOf(userData.get("gender").getAsString());
            if (userData.get("gender").getAsString().equals("0")) {
                editTextMale.setSelected(true);
                editTextFemale.setSelected(false);
                editTextMale.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                editTextFemale.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
            } else {
                editTextFemale.setSelected(true);
                editTextMale.setSelected(false);
                editTextMale.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
                editTextFemale.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
            }
        }
        if (userData.get("weight") != null && userData.get("weight").getAsString() != null
                && userData.get("weight").getAsString().length() > 0) {
            editWeight.setText(userData.get("weight").getAsString());
            // weight_unit and height_unit are read only when their weight or height is present, so
            // a unit never arrives without its value.
            weightUnit = Integer.valueOf(userData.get("weight_unit").getAsString());
            if (userData.get("weight_unit").getAsString().equals("0")) {
                editTextKg.setSelected(true);
                editTextLb.setSelected(false);
                editTextKg.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                editTextLb.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
            } else {
                editTextLb.setSelected(true);
                editTextKg.setSelected(false);
                editTextKg.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
                editTextLb.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
            }
        }
        if (userData.get("height") != null && userData.get("height").getAsString() != null
                && userData.get("height").getAsString().length() > 0) {
            editHeight.setText(userData.get("height").getAsString());
            heightUnit = Integer.valueOf(userData.get("height_unit").getAsString());
            if (userData.get("height_unit").getAsString().equals("0")) {
                editTextCm.setSelected(true);
                editTextIn.setSelected(false);
                editTextCm.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                editTextIn.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
            } else {
                editTextIn.setSelected(true);
                editTextCm.setSelected(false);
                editTextIn.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
                editTextCm.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
            }
        }

        if (userData.get("team") != null && userData.get("team").getAsString() != null
                && userData.get("team").getAsString().length() > 0) {
            // setTeamAdapter shows the team again when the team list arrives after this.
            strTeam = userData.get("team").getAsString();
            editTeamName.setText(strTeam);
        }

        if (userData.get("club") != null && userData.get("club").getAsString() != null
                && userData.get("club").getAsString().length() > 0) {
            editClub.setText(userData.get("club").getAsString());
        }

        if (userData.get("sport") != null && userData.get("sport").getAsString() != null
                && userData.get("sport").getAsString().length() > 0) {
            // sport is stored for setSportAdapter to match and shown as text in editSport; the
            // spinner position itself is not changed here.
            sport = userData.get("sport").getAsString();
            editSport.setText(userData.get("sport").getAsString());
        }

        if (userData.get("country") != null && userData.get("country").getAsString() != null
                && userData.get("country").getAsString().length() > 0) {
            // country is stored for setCountryAdapter to match by name and is also what Done
            // checks before saving.
            country = userData.get("country").getAsString();
            editCountry.setText(userData.get("country").getAsString());
        }

        if (userData.get("dob") != null && userData.get("dob").getAsString() != null
                && userData.get("dob").getAsString().length() > 0) {
            dob = userData.get("dob").getAsString();
            // The value is stored in dob even when it is "0000-00-00", but then editBorn stays
            // empty, so the Done check on editBorn fails until a date is picked.
            if (!dob.equals("0000-00-00")) {
                // localFormat turns the server date into display text; onFragmentCallback applies
                // serverFormat to go the other way.
                editBorn.setText(WVDateLib.localFormat(userData.get("dob").getAsString()));
            }
        }

        // The URL comes from APICalling.getImageUrl; the default picture shows while loading and
        // on error, and the "add picture" text view is hidden once a picture exists.
        if (userData.get("profile_pic") != null && userData.get("profile_pic").getAsString() != null
                && userData.get("profile_pic").getAsString().length() > 0) {
            editTextProfile.setVisibility(View.GONE);
            Picasso.get()
                    .load(APICalling.getImageUrl(userData.get("profile_pic").getAsString()))
                    .transform(new CircularTransform())
                    .error(R.drawable.user_default)
                    .placeholder(R.drawable.user_default)
                    .into(imageProfile);
        }
    }

    /**
     * Builds the autocomplete suggestions from the team titles and writes strTeam back into
     * editTeamName, so a team from user data shows even when the list arrives later. The
     * getActivity check skips all work when a reply arrives after the fragment has been detached.
     */
    private void setTeamAdapter(){
        if(getActivity()!=null){
            int pos = 0;
            for(int i=0;i<teamList.size();i++){
                if(teamList.get(i).getTitle().equals(strTeam)){
                    pos = i;
                    break;
                }
            }

            editTeamName.setVisibility(View.VISIBLE);
            editTeamName.setText(strTeam);

            try{
                String[] stringArray = new String[teamList.size()];
                for(int i=0; i< teamList.size();i++){
                    stringArray[i] = teamList.get(i).getTitle();
                }

                // This ArrayAdapter constructor needs a layout whose root is a TextView; a
                // threshold of 1 makes suggestions appear after one typed character.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),R.layout.auto_complete_textview,stringArray);

                editTeamName.setThreshold(1);//will start working from first character
                editTeamName.setAdapter(adapter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Finds the first title equal to sport and selects it. The start value 10101 stays when
     * nothing matches, and then the first item is chosen. With titles A, B, C and sport "B", pos
     * is 1; with sport null, equals is false for every title and item 0 is selected.
     */
    private void setSportAdapter(){
        if(getActivity()!=null){
            int pos = 10101;
            for(int i=0;i<sportList.size();i++){
                if(sportList.get(i).getTitle().equals(sport)){
                    pos = i;
                    break;
                }
            }
            TeamAdapter adapter = new TeamAdapter(getActivity(), R.layout.item_team, sportList, false);
            spinnerSport.setAdapter(adapter);
            if(pos!=10101){
                spinnerSport.setSelection(pos);
            } else {
                spinnerSport.setSelection(0);
            }
        }
    }

    /**
     * Same as setSportAdapter but compares getName with country, and builds the TeamAdapter with
     * its last flag set to true.
     */
    private void setCountryAdapter(){
        if(getActivity()!=null){
            int pos = 10101;
            for(int i=0;i<countryList.size();i++){
                if(countryList.get(i).getName().equals(country)){
                    pos = i;
                    break;
                }
            }
            TeamAdapter adapter = new TeamAdapter(getActivity(), R.layout.item_team, countryList, true);
            spinnerCountry.setAdapter(adapter);
            if(pos!=10101){
                spinnerCountry.setSelection(pos);
            } else {
                spinnerCountry.setSelection(0);
            }
        }
    }

    /*===============================================
    =                    Code of API                =
    ===============================================*/

    /**
     * Api used to get the detail of user
     */
    private void callGetUserDetailApi() {
        try {
            // Registers this fragment as the reply receiver on the app object before sending, so
            // the result comes back through apiCallback; the URL string serves as both request
            // path and dispatch key.
            mainActivity.app.setApiCallback(this);
            final HashMap<String, Object> hashMap = mainActivity.apiCalling.getHashMapObject(
                    "user_id", mainActivity.appUserId);

            final Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getUserDetails), hashMap);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getUserDetails));
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, leaving the form as it was with no message
            // to the user.
            e.printStackTrace();
        }
    }

    private void callApiGetClubTeamSport() {
        try {
            mainActivity.app.setApiCallback(this);
            // This request sends the app's device token along with the user id; its reply carries
            // the team, sport and country lists.
            final HashMap<String, Object> hashMap = mainActivity.apiCalling.getHashMapObject(
                    "device_id", mainActivity.app.getDeviceToken(),
                    "user_id", mainActivity.appUserId);

            final Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getClubTeamSport), hashMap);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getClubTeamSport));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Api used to update the profile of signedIn user
     */
    private void callApiUpdateProfile() {
        try {
            mainActivity.app.setApiCallback(this);

            // username and first_name both come from the single name field, and last_name is sent
            // empty. gender and both units go as ints, device_type, device_id and country_id are
            // fixed strings, and dob is whatever the field last held.
            final HashMap<String, Object> hashMap = mainActivity.apiCalling
                    .getHashMapObject("email", email,
                            "user_id", mainActivity.appUserId,
                            "device_token", mainActivity.app.getDeviceToken(),
                            "device_type", "1",
                            "device_id", "0",
                            "username", name,
                            "dob", dob,
                            "first_name", name,
                            "last_name", "",
                            "gender", gender,
                            "weight", weight,
                            "weight_unit", weightUnit,
                            "height", height,
                            "height_unit", heightUnit,
                            "country", country,
                            "country_id", "0",
                            "team", strTeam,
                            "club", club,
                            "sport", sport);

            final Call<JsonElement> call = restAPI.postApi(getString(R.string.api_updateProfile), hashMap);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_updateProfile));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Api used to update the profile image of signIn user
     */
    private void callApiUpdateImage() {
        try {
            mainActivity.app.setApiCallback(this);

            // user_id travels as its own text part beside the picture part.
            final HashMap<String, RequestBody> hashMap = mainActivity.apiCalling
                    .getHashMapObjectPart("user_id", mainActivity.appUserId);

            MultipartBody.Part imagePart = null;
            // With a path, the file's bytes go in the "profile_pic" part under the file's own
            // name; otherwise an empty part with an empty file name is sent.
            if (profileImagePath != null && profileImagePath.length() > 0) {
                File imageFile = new File(profileImagePath);
                RequestBody requestBody = RequestBody
                        .create(MediaType.parse("multipart/form-data"), imageFile);
                imagePart = MultipartBody.Part
                        .createFormData("profile_pic",
                                imageFile.getName(), requestBody);
            } else {
                RequestBody requestBody = RequestBody
                        .create(MediaType.parse("multipart/form-data"), "");
                imagePart = MultipartBody.Part
                        .createFormData("profile_pic", "", requestBody);
            }

            final Call<JsonElement> call = restAPI.postMultiPartApi(getString(R.string.api_uploadProfilePic), hashMap, imagePart);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_uploadProfilePic));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void apiCallback(JsonObject result, String url) {
        // Each branch compares url with the same string resource used when sending. Every reply is
        // read for an int "status" and a string "msg"; status 1 means success, and any other
        // status shows msg as a toast.
        if(url.equals(getString(R.string.api_getClubTeamSport))){
            final int status = result.get("status").getAsInt();
            final String message = result.get("msg").getAsString();
            if (status == 1) {
                try {
                    // The lists sit inside the "userdetail" object under the keys "team", "sport"
                    // and "countries".
                    final JsonObject userDetail = result.get("userdetail").getAsJsonObject();

                    List<TeamClubSportModel> showModels = mainActivity.apiCalling
                            .getDataList(userDetail, "team", TeamClubSportModel.class);
                    teamList.clear();
                    teamList.addAll(showModels);
                    // The "others" entry goes after the server's teams, so it is offered as a
                    // suggestion even when the server sends no teams.
                    TeamClubSportModel model = new TeamClubSportModel();
                    model.setTitle(getString(R.string.others));
                    teamList.add(model);
                    setTeamAdapter();

                    showModels = mainActivity.apiCalling
                            .getDataList(userDetail, "sport", TeamClubSportModel.class);
                    sportList.clear();
                    sportList.addAll(showModels);
                    setSportAdapter();

                    showModels = mainActivity.apiCalling
                            .getDataList(userDetail, "countries", TeamClubSportModel.class);
                    countryList.clear();
                    countryList.addAll(showModels);
                    setCountryAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), message);
            }
        } else if (url.equals(getString(R.string.api_updateProfile))) {
            final int status = result.get("status").getAsInt();
            final String message = result.get("msg").getAsString();
            if (status == 1) {
                try {
                    // A successful save marks the profile complete in private SharedPreferences
                    // under "user_is_complete"; apply writes the value in the background without
                    // blocking.
                    SharedPreferences preferences = mainActivity.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("user_is_complete", true);
                    editor.apply();

                    CommonMethods.showToast(getActivity(), message);
                    // With the flag false, the flag is set true and UserSelectionFragment replaces
                    // the container content; with it true, the screen simply goes back.
                    if (!mainActivity.isFirstLogin) {
                        mainActivity.isFirstLogin = true;
                        mainActivity.fragmentManager.beginTransaction()
                                .replace(R.id.frame_container, new UserSelectionFragment())
                                .commit();
                    } else {
                        mainActivity.onBackPressed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), message);
            }
        } else if (url.equals(getString(R.string.api_uploadProfilePic))) {
            final int status = result.get("status").getAsInt();
            final String message = result.get("msg").getAsString();
            if (status == 1) {
                try {
                    CommonMethods.showToast(getActivity(), message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), message);
            }
        } else if (url.equals(getString(R.string.api_getUserDetails))) {
            final int status = result.get("status").getAsInt();
            final String message = result.get("msg").getAsString();
            if (status == 1) {
                try {
                    // A late reply refills the form through setUserDetails and overwrites any
                    // non-empty values the user has already typed.
                    userData = result.get("userdetail").getAsJsonObject();
                    setUserDetails(userData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), message);
            }
        }
    }

    @Override
    public void onFragmentCallback(String value, String tag) {
        // The tag picks the handler. For a date, the local text is shown, any validation error on
        // editBorn is cleared, and the server form is stored in dob.
        if (tag.equals(getString(R.string.date_picker))) {
            editBorn.setText(value);
            editBorn.setError(null);
            dob = WVDateLib.serverFormat(value);
        } else if (tag.equals(getString(R.string.take_camera))) {
            // Camera and gallery picks both hand their path to setProfileImage.
            setProfileImage(value);
        } else if (tag.equals(getString(R.string.choose_gallery))) {
            setProfileImage(value);
        }
    }

    /**
     * Method used to set the currentFragment value of {@link MainActivity} for current fragment
     */
    @Override
    public void onResume() {
        // This runs on every resume, not only on creation, so the host's current-fragment value is
        // set again when this screen comes back to the front.
        super.onResume();
        if (mainActivity != null) {
            mainActivity.setCurrentFragment(4);
        }
    }

    /**
     * Method used to set profile image into the image view if valid path received
     * @param path local path of the selected image
     */
    private void setProfileImage(String path) {
        // A null or empty path is ignored. Otherwise the local file is shown as a circle, the hint
        // text is hidden, and the upload starts at once, separate from the Done button.
        if (path != null) {
            File file = new File(path);
            try {
                if(path.length() > 0){
                    Picasso.get()
                            .load(file)
                            .transform(new CircularTransform())
                            .error(R.drawable.user_default)
                            .placeholder(R.drawable.user_default)
                            .into(imageProfile);
                    editTextProfile.setVisibility(View.GONE);
                    profileImagePath = path;
                    callApiUpdateImage();
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

}
