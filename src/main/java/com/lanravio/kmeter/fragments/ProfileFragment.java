/*
 * Drives the profile screen: it shows the signed-in user's details and subscription plan, lists
 * linked clients or coaches (existing or pending), and handles account actions such as password
 * change, logout and account deletion. Every server request first registers this fragment as the
 * app's API callback and is tagged with a string resource name. apiCallback compares that name to
 * send each response to its own branch, and several branches fire the next request, for example
 * the existing-clients response starts the subscription request. User confirmations come back
 * through onFragmentPopupCallback, which dispatches on the alert title that was passed when the
 * alert was opened. State is shared through the isCoach, isExisting, isEdit and isSubscription
 * flags, the existing and pending lists, and the clientId and coachId picked for removal, so
 * deleteItem must run before a remove confirmation is handled.
 */
package com.lanravio.kmeter.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.activities.SplashActivity;
import com.lanravio.kmeter.adapters.ExistingAdapter;
import com.lanravio.kmeter.adapters.PendingAdapter;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.database.OldDatabase;
import com.lanravio.kmeter.helper.CircularTransform;
import com.lanravio.kmeter.interfaces.FragmentPopupCallback;
import com.lanravio.kmeter.model.ServerUserModel;
import com.lanravio.kmeter.model.SubscriptionCategory;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.model.UserPlanModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.WVDateLib;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/**
 * Create objects and initialize them and setup listeners for click events of the user selected options.
 * show, hide layout objects as per user requirement
 */
public class ProfileFragment extends Fragment implements FragmentPopupCallback, APICallback {

    /**
     * Host activity, cast in init; its fragment manager, alert helpers, appUserId, app object and
     * apiCalling helper are used by nearly every method, so the fragment expects to be attached to
     * a MainActivity.
     */
    private MainActivity mainActivity;
    private ImageView imagePic;
    private TextView textName, textEmail, textTeam, textClub, textSport,
            textHeight, textWeight, textCountry, textAge, textGender, textSubscriptionMsg,
            textPlanName, textPlanUser, textUpgrade, textEditRemove, textEdit, textBack;
    private LinearLayout textChangePassword, linearExisting;
    private TextView textLogout, textDeleteAccount;
    private TextView textExisting, textPending, textAddNew;
    private TextView textClients, textCoaches, profileTextCustomExercise;
    private TextView existingTextClients, existingTextCoaches, existingTextAddNew;
    /**
     * recycleClient is the main list and is shared by the existing and pending adapters;
     * existingRecycleClient lives inside the edit overlay and only ever receives the edit-mode
     * existing adapter.
     */
    private RecyclerView recycleClient, existingRecycleClient;
    private LinearLayout linearClient, existingLinearClient;
    /**
     * Each set*Adapter method nulls both references and then assigns one, so after any of them
     * only the reference for the adapter just attached is non-null.
     */
    private ExistingAdapter existingAdapter;
    private PendingAdapter pendingAdapter;
    private RestAPI restAPI;
    /**
     * isCoach selects the coaches tab over the clients tab, isExisting selects the existing list
     * over the pending list, isEdit is handed to ExistingAdapter and is true only while the edit
     * overlay is built, and isSubscription becomes true once the plan's user limit is reached.
     */
    private boolean isCoach, isExisting, isEdit, isSubscription;
    /**
     * Both lists are created once in init and then cleared and refilled in place by the API
     * responses, so adapters built from them see the same list objects.
     */
    private List<UserModel> existingList;
    private List<UserModel> pendingList;
    /**
     * Raw "userdetail" object from the last successful user-details response; it stays null until
     * then and is handed as a JSON string to the edit profile screen.
     */
    private JsonObject userData;
    /**
     * Social login ids start as empty strings and are only overwritten by setUserData when the
     * server returns a non-empty value; the delete-account flow checks them to decide whether to
     * ask for a password.
     */
    private String fbId = "";
    private String gmailId = "";
    private TextView profileTextPic, textSyncLocalData;
    /**
     * Set by deleteItem from the chosen existing row and read later by callRemoveClientApi,
     * callRemoveCoachApi and the remove-client response, so they must be filled before the removal
     * popup is confirmed.
     */
    private String clientId, coachId;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: init binds the views and creates the lists, initAction sets listeners and
        // fires the user-details and existing-clients requests, and only then the local-user
        // request is sent; its response may reveal the sync button that init hid.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        init(view);
        initAction();
        callGetLocalUserApi();
        return view;
    }

    /**
     * Create objects and initialize them
     *
     * @param view object of the view
     */
    private void init(View view) {
        // Retrofit-style service used to build every POST call; the calls are executed through
        // mainActivity.apiCalling rather than directly here.
        restAPI = APICalling.webServiceInterface();

        // getActivity can return null when the fragment is not attached; only the footer call is
        // guarded, the rest of the fragment uses mainActivity without a check.
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.showFooter(true);

        recycleClient = view.findViewById(R.id.profileRecycleClient);
        // A LayoutManager can be attached to only one RecyclerView, which is why the overlay list
        // below gets its own instance.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recycleClient.setLayoutManager(mLayoutManager);

        imagePic = view.findViewById(R.id.profileImagePic);

        textName = view.findViewById(R.id.profileTextName);
        textEmail = view.findViewById(R.id.profileTextEmail);
        textGender = view.findViewById(R.id.profileTextGender);
        textCountry = view.findViewById(R.id.profileTextCountry);
        textAge = view.findViewById(R.id.profileTextAge);
        textSport = view.findViewById(R.id.profileTextSport);
        textHeight = view.findViewById(R.id.profileTextHeight);
        textClub = view.findViewById(R.id.profileTextClub);
        textWeight = view.findViewById(R.id.profileTextWeight);
        textTeam = view.findViewById(R.id.profileTextTeam);
        profileTextCustomExercise = view.findViewById(R.id.profileTextCustomExercise);
        profileTextPic = view.findViewById(R.id.profileTextPic);

        // edit overlay of existing clients or coaches
        linearExisting = view.findViewById(R.id.editLinearExisting);
        existingLinearClient = view.findViewById(R.id.existingLinearClient);
        existingTextAddNew = view.findViewById(R.id.existingTextAddNew);
        existingTextClients = view.findViewById(R.id.existingTextClients);
        existingTextCoaches = view.findViewById(R.id.existingTextCoaches);

        existingRecycleClient = view.findViewById(R.id.existingRecycleClient);
        RecyclerView.LayoutManager lManager = new LinearLayoutManager(getActivity());
        existingRecycleClient.setLayoutManager(lManager);

        textEditRemove = view.findViewById(R.id.profileTextEditRemove);
        textSubscriptionMsg = view.findViewById(R.id.profileTextSubscriptionMsg);
        textPlanName = view.findViewById(R.id.profileTextPlanName);
        textPlanUser = view.findViewById(R.id.profileTextPlanUser);
        textUpgrade = view.findViewById(R.id.profileTextUpgrade);
        textEdit = view.findViewById(R.id.profileTextEdit);
        textBack = view.findViewById(R.id.profileTextBack);
        textClients = view.findViewById(R.id.profileTextClients);
        textCoaches = view.findViewById(R.id.profileTextCoaches);
        textSyncLocalData = view.findViewById(R.id.profileTextSyncLocalData);
        // Hidden by default; the getLocalUser response shows it only when the server returns at
        // least one user in "user_list".
        textSyncLocalData.setVisibility(View.GONE);
        textChangePassword = view.findViewById(R.id.profileTextChangePassword);
        textLogout = view.findViewById(R.id.profileTextLogout);
        textDeleteAccount = view.findViewById(R.id.profileTextDeleteAccount);
        textExisting = view.findViewById(R.id.profileTextExisting);
        textPending = view.findViewById(R.id.profileTextPending);
        textAddNew = view.findViewById(R.id.profileTextAddNew);
        linearClient = view.findViewById(R.id.profileLinearClient);

        // Empty lists let adapters and setSubscriptionData work before any response arrives; for
        // example with no clients loaded the remaining-user count is the whole plan limit.
        existingList = new ArrayList<>();
        pendingList = new ArrayList<>();
    }

    /**
     * setup listeners for different views
     */
    private void initAction() {

        // Show the existing clients by default
        isExisting = true;
        // Clients tab is the start state, matching the callExistingClientsApi request fired at the
        // end of this method.
        isCoach = false;

        textSyncLocalData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the data screen with "from_profile" set to true and adds the transaction
                // to the back stack, so pressing back returns to this profile screen.
                DataFragment fragment = new DataFragment();
                FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                Bundle args = new Bundle();
                args.putBoolean("from_profile", true);
                fragment.setArguments(args);
                transaction.addToBackStack(null);
                transaction.replace(R.id.frame_container, fragment).commit();
            }
        });

        // select existing client
        textClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCoach also resets isEdit to false and isExisting to true, so switching to the
                // clients tab always lands on the existing list before the request is sent.
                isCoach = false;
                setCoach(isCoach);
                // call get existing clients API
                callExistingClientsApi();
            }
        });

        // select existing coach
        textCoaches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as the clients tab, then the existing coaches are fetched; the coach
                // branch of setCoach also hides the subscription message.
                isCoach = true;
                setCoach(isCoach);
                // call get existing coaches API
                callExistingCoachesApi();
            }
        });

        // select existing client or coaches
        textExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refetches the existing list for whichever tab is active, because the pending
                // view may have replaced the shared list adapter.
                isExisting = true;
                setExisting(isExisting);
                // call get client from coach or coach from client API
                if (isCoach)
                    callExistingCoachesApi();
                else
                    callExistingClientsApi();
            }
        });

        // select pending client or coaches
        textPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode is cleared because the pending list has no edit overlay; the request
                // again depends on the active tab.
                isExisting = false;
                isEdit = false;
                setExisting(isExisting);
                // call get pending clients or coaches API
                if (isCoach) {
                    callCoachesPendingApi();
                } else
                    callClientsPendingApi();
            }
        });

        // Add new coach or client API
        textAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument of these alert helpers is the title that comes back in
                // onFragmentPopupCallback; add_new_coach and add_new_client route the entered
                // email to the matching add API.
                if (isCoach) {
                    mainActivity.showClientAlert(ProfileFragment.this, getString(R.string.add_new_coach), "", "", getString(R.string.send_request), getString(R.string.dummy_coach_email), true, true, getString(R.string.add_new_coach));
                } else {
                    // isSubscription is only set by setSubscriptionData; while it is true the user
                    // limit is reached, so an upgrade alert is shown instead of the add-client
                    // form. Before the subscription response arrives it is still false.
                    if (!isSubscription)
                        mainActivity.showClientAlert(ProfileFragment.this, getString(R.string.add_new_client), "", "", getString(R.string.send_request), getString(R.string.dummy_client_mail), true, true, getString(R.string.add_new_client));
                    else
                        mainActivity.show2ButtonAlert(ProfileFragment.this, getString(R.string.upgrade), getString(R.string.upgrade_plans), "", getString(R.string.okay), getString(R.string.upgrade));
                }
            }
        });


        // change password callback
        textChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The change password alert reports back with the change_password title, which
                // sends the two entered texts to callChangePasswordApi.
                mainActivity.showChangePasswordAlert(ProfileFragment.this);
            }
        });

        // call logout API
        textLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming this alert returns the want_logout title, which triggers
                // callLogoutApi.
                mainActivity.showAlert(ProfileFragment.this, getString(R.string.want_logout), "", getString(R.string.cancel), getString(R.string.logout), "", false, false, getString(R.string.want_logout), "");
            }
        });

        // call delete account API
        textDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a Facebook or Gmail id present the confirmation has no password field;
                // otherwise a password field is shown. Both versions use the delete_account title,
                // so the entered text (if any) reaches callDeleteAccountApi.
                if ((fbId != null && fbId.length() > 0) || (gmailId != null && gmailId.length() > 0))
                    mainActivity.showAlert(ProfileFragment.this, getString(R.string.sure_delete_account), "", getString(R.string.cancel), getString(R.string.delete_account), "", true, false, getString(R.string.delete_account), "");
                else
                    mainActivity.showAlert(ProfileFragment.this, getString(R.string.please_confirm_password), "", getString(R.string.cancel), getString(R.string.delete_account), getString(R.string.password), true, false, getString(R.string.delete_account), "");
            }
        });

        // open edit profile fragment with user data in JSON format
        textEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userData is null until the user-details request succeeds, so tapping Edit before
                // that does nothing; the JSON is passed as a string in the fragment arguments.
                if (userData != null && userData.toString() != null && userData.toString().length() > 0) {
                    EditProfileFragment fragment = new EditProfileFragment();
                    FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                    Bundle args = new Bundle();
                    args.putString("userData", userData.toString());
                    fragment.setArguments(args);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.frame_container, fragment).commit();
                }
            }
        });

        // finish current fragment
        textBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity's back handling so the fragment back stack is popped the same
                // way as the system back button.
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });

        // open edit mode from client view
        textEditRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit overlay only applies to the existing list; taps while the pending list
                // is shown are ignored.
                if (isExisting)
                    showEditView(isCoach);
            }
        });

        // open custom exercise fragment
        profileTextCustomExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the custom exercise screen onto the back stack in the shared frame
                // container.
                CustomExerciseFragment fragment = new CustomExerciseFragment();
                FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.frame_container, fragment).commit();
            }
        });

        // upgrade plan fragment
        textUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the subscription plans screen; the plan text here is refreshed on the next
                // existing-clients response, which re-requests the plan.
                SubscriptionFragment fragment = new SubscriptionFragment();
                FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.frame_container, fragment).commit();
            }
        });

        // call get data APIs after setting listeners
        callGetUserDetailApi();
        callExistingClientsApi();
    }

    /**
     * set layouts as per if user is coach or client
     *
     * @param isCoach true if user is a coach
     */
    private void setCoach(boolean isCoach) {
        // Both branches reset isEdit and isExisting and finish with setExisting(true), so the tab
        // buttons and Add New visibility always match the existing list; only the clients tab
        // shows the subscription message, which setSubscriptionData fills from the client count.
        if (isCoach) {
            isEdit = false;
            isExisting = true;
            textCoaches.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.colorYellowLight));
            textClients.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
            textAddNew.setText(getString(R.string.add_new_coach));
            textSubscriptionMsg.setVisibility(View.GONE);
            linearClient.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.bottom_round_greys_light));
            setExisting(isExisting);
        } else {
            isEdit = false;
            isExisting = true;
            textClients.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.colorYellowLight));
            textCoaches.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
            textAddNew.setText(getString(R.string.add_new_client));
            textSubscriptionMsg.setVisibility(View.VISIBLE);
            linearClient.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.bottom_round_greys));
            setExisting(isExisting);
        }
    }

    /**
     * set layouts as per if client is existing client or not
     *
     * @param isExisting true if user is a existing client
     */
    private void setExisting(boolean isExisting) {
        // Swaps the highlighted backgrounds between the Existing and Pending buttons; Add New is
        // only visible on the existing view because pending requests cannot be created from that
        // list.
        if (isExisting) {
            textExisting.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.round_bg_yellow_border_end));
            textPending.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.round_bg_light_yellow_border_start));
            textAddNew.setVisibility(View.VISIBLE);
        } else {
            textExisting.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.round_bg_light_yellow_border_end));
            textPending.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.round_bg_yellow_border_start));
            textAddNew.setVisibility(View.GONE);
        }
    }

    /**
     * add existing client adapter to recycler view
     */
    private void setClientAdapter() {
        // A new adapter is built on every call and takes isCoach and isEdit as constructor values,
        // so those flags must be set before calling; later flag changes need another call to take
        // effect.
        existingAdapter = null;
        pendingAdapter = null;
        existingAdapter = new ExistingAdapter(getActivity(), existingList, isCoach, isEdit, this);
        recycleClient.setAdapter(existingAdapter);
    }

    /**
     * add existing pending adapter to recycler view
     */
    private void setClientPendingAdapter() {
        pendingAdapter = null;
        existingAdapter = null;
        // Shows pendingList in the same main RecyclerView, replacing the existing adapter there.
        pendingAdapter = new PendingAdapter(getActivity(), pendingList, isCoach, this);
        recycleClient.setAdapter(pendingAdapter);
    }

    /**
     * add existing client adapter in edit mode to recycler view
     */
    private void setEditClientAdapter() {
        existingAdapter = null;
        pendingAdapter = null;
        existingAdapter = new ExistingAdapter(getActivity(), existingList, isCoach, isEdit, this);
        // Called from showEditView after isEdit is set to true, so this adapter is created in edit
        // mode and attached to the overlay list instead of the main one.
        existingRecycleClient.setAdapter(existingAdapter);
    }

    /**
     * reject or accept pending client or coach
     *
     * @param position position on the list
     * @param action   accept or reject request
     */
    public void setPendingAction(int position, String action) {
        // Decides who acts by comparing ids with the app user: if the pending row's coach is the
        // user, the user is a coach answering a client, else if the row's user is the app user, a
        // client is answering a coach; if neither matches nothing is sent. Example: appUserId "7",
        // row coachId "7", userId "12" sends the coach action for client "12".
        if (pendingList.get(position).getCoachId().equals(mainActivity.appUserId)) {
            callCoachActionApi(mainActivity.appUserId, pendingList.get(position).getUserId(), action);
        } else if (pendingList.get(position).getUserId().equals(mainActivity.appUserId)) {
            callClientActionApi(pendingList.get(position).getUserId(), pendingList.get(position).getCoachId(), action);
        }
    }

    /**
     * delete client or coach from list
     *
     * @param position position on the list
     * @param isCoach  true if user is a coach
     */
    public void deleteItem(int position, boolean isCoach) {
        // Ids are saved before the confirmation alert because the alert callback only returns
        // text; the remove API and, for clients, the local selection cleanup read them later.
        clientId = existingList.get(position).getUserId();
        coachId = existingList.get(position).getCoachId();
        if (isCoach) {
            // Title sure_to_remove_coach routes the confirmation to callRemoveCoachApi, while
            // sure_to_remove below routes to callRemoveClientApi; the message includes the row's
            // first name.
            mainActivity.showAlert(ProfileFragment.this, getString(R.string.sure_to_remove_coach) + " " + existingList.get(position).getFirstName() + " " + getString(R.string.remove_access_to_training_data) + getString(R.string.question_mark), "", getString(R.string.no), getString(R.string.yes), "", false, false, getString(R.string.sure_to_remove_coach), "");
        } else {
            mainActivity.showAlert(ProfileFragment.this, getString(R.string.sure_to_remove) + " " + existingList.get(position).getFirstName() + getString(R.string.question_mark), "", getString(R.string.no), getString(R.string.yes), "", false, false, getString(R.string.sure_to_remove), "");
        }
    }

    /**
     * show edit layout of client or coach with remove option
     *
     * @param isCoach true if user is a coach
     */
    private void showEditView(boolean isCoach) {
        // isEdit must be true before setEditClientAdapter runs, because the adapter copies the
        // flag when it is constructed.
        isEdit = true;
        setEditClientAdapter();
        if (isCoach) {
            existingTextAddNew.setText(getString(R.string.add_new_coach));
            existingTextCoaches.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.colorYellowLight));
            existingTextClients.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.whiteOpacity));
            // Coach and client branches differ only in labels, text colours and the overlay
            // background; the overlay list content comes from existingList either way.
            existingLinearClient.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.bottom_round_grey_light));
        } else {
            existingTextAddNew.setText(getString(R.string.add_new_client));
            existingTextClients.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.colorYellowLight));
            existingTextCoaches.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.whiteOpacity));
            existingLinearClient.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.bottom_round_grey));
        }
        // The overlay is shown over the profile, and a tap on its background hides it again; the
        // listener is set again each time the overlay opens.
        linearExisting.setVisibility(View.VISIBLE);
        linearExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearExisting.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Check the alert title and call the API as per it
     *
     * @param text1  text input
     * @param title  title of the alert
     * @param text   text input
     */
    @Override
    public void onFragmentPopupCallback(String text1, String title, String text) {
        // logout API
        if (title.equals(getString(R.string.want_logout))) {
            // Dispatches on the alert title compared with string resources, so an alert only
            // triggers an action when its title is one of the resources checked here.
            callLogoutApi();
        }
        // change password API
        else if (title.equals(getString(R.string.change_password))) {
            // text1 is sent as the new password and text as the old one, following the parameter
            // order of callChangePasswordApi.
            callChangePasswordApi(text1, text);
        }
        // Add new Client
        else if (title.equals(getString(R.string.add_new_client))) {
            // For the add alerts the entered email arrives in text and is sent as the new client's
            // or coach's email.
            callAddClientApi(text);
        }
        // Add new Coach
        else if (title.equals(getString(R.string.add_new_coach))) {
            callAddCoachApi(text);
        }
        // Delete Account
        else if (title.equals(getString(R.string.delete_account))) {
            // For social accounts the alert has no password field, so whatever text it returns is
            // sent as the password alongside fbId and gmailId.
            callDeleteAccountApi(text);
        }
        // Delete Client
        else if (title.equals(getString(R.string.sure_to_remove))) {
            // The edit overlay is closed before the request, because the removal response reloads
            // the main list.
            linearExisting.setVisibility(View.GONE);
            callRemoveClientApi();
        }
        // Delete coach
        else if (title.equals(getString(R.string.sure_to_remove_coach))) {
            linearExisting.setVisibility(View.GONE);
            callRemoveCoachApi();
        }
    }

    /**
     * Set data to the layout
     *
     * @param userData JSON object contain user data
     */
    private void setUserData(JsonObject userData) {
        // Each field is written only when its key is present and its string is non-empty;
        // otherwise the view keeps its earlier text, so a field cleared on the server still shows
        // the old value until the layout is rebuilt.
        if (userData.get("first_name") != null && userData.get("first_name").getAsString() != null && userData.get("first_name").getAsString().length() > 0) {
            textName.setText(userData.get("first_name").getAsString());
        }
        if (userData.get("email") != null && userData.get("email").getAsString() != null && userData.get("email").getAsString().length() > 0) {
            textEmail.setText(userData.get("email").getAsString());
        }
        if (userData.get("profile_pic") != null && userData.get("profile_pic").getAsString() != null && userData.get("profile_pic").getAsString().length() > 0) {
            Picasso.get().load(userData.get("profile_pic").getAsString()).transform(new CircularTransform()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(imagePic);
        }
        if (userData.get("gender") != null && userData.get("gender").getAsString() != null && userData.get("gender").getAsString().length() > 0) {
            // "0" shows male and any other non-empty value shows female.
            if (userData.get("gender").getAsString().equals("0")) {
                textGender.setText(String.valueOf(getString(R.string.gender) + ": " + getString(R.string.male)));
            } else {
                textGender.setText(String.valueOf(getString(R.string.gender) + ": " + getString(R.string.female)));
            }
        }
        if (userData.get("weight") != null && userData.get("weight").getAsString() != null && userData.get("weight").getAsString().length() > 0) {
            // Unit is chosen from "weight_unit": "0" gives kilograms and anything else pounds.
            // Example: weight "70" with unit "0" shows the weight label, ": 70 " and the kg label.
            if (userData.get("weight_unit").getAsString().equals("0")) {
                textWeight.setText(String.valueOf(getString(R.string.weight) + ": " + userData.get("weight").getAsString() + " " + getString(R.string.kg)));
            } else {
                textWeight.setText(String.valueOf(getString(R.string.weight) + ": " + userData.get("weight").getAsString() + " " + getString(R.string.lb)));
            }
        }
        if (userData.get("height") != null && userData.get("height").getAsString() != null && userData.get("height").getAsString().length() > 0) {
            // Same rule for height: "height_unit" "0" appends the cm label and anything else the
            // inch label.
            if (userData.get("height_unit").getAsString().equals("0")) {
                textHeight.setText(String.valueOf(getString(R.string.height) + ": " + userData.get("height").getAsString() + " " + getString(R.string.cm)));
            } else {
                textHeight.setText(String.valueOf(getString(R.string.height) + ": " + userData.get("height").getAsString() + " " + getString(R.string.in)));
            }
        }
        if (userData.get("team") != null && userData.get("team").getAsString() != null && userData.get("team").getAsString().length() > 0) {
            textTeam.setText(String.valueOf(getString(R.string.team) + ": " + userData.get("team").getAsString()));
        }
        if (userData.get("club") != null && userData.get("club").getAsString() != null && userData.get("club").getAsString().length() > 0) {
            textClub.setText(String.valueOf(getString(R.string.club) + ": " + userData.get("club").getAsString()));
        }
        if (userData.get("sport") != null && userData.get("sport").getAsString() != null && userData.get("sport").getAsString().length() > 0) {
            textSport.setText(String.valueOf(getString(R.string.sport) + ": " + userData.get("sport").getAsString()));
        }
        if (userData.get("country") != null && userData.get("country").getAsString() != null && userData.get("country").getAsString().length() > 0) {
            textCountry.setText(String.valueOf(getString(R.string.country) + ": " + userData.get("country").getAsString()));
        }
        if (userData.get("dob") != null && userData.get("dob").getAsString() != null && userData.get("dob").getAsString().length() > 0) {
            // Age is not stored; WVDateLib.getAge derives it from the "dob" string on each
            // display.
            textAge.setText(String.valueOf(getString(R.string.age) + ": " + WVDateLib.getAge(userData.get("dob").getAsString()) + " " + getString(R.string.years)));
        }

        // Only non-empty ids are stored, so a user without social login keeps the initial empty
        // strings and gets the password prompt on account deletion.
        if (userData.get("fb_id") != null && userData.get("fb_id").getAsString() != null && userData.get("fb_id").getAsString().length() > 0)
            fbId = userData.get("fb_id").getAsString();
        if (userData.get("gmail_id") != null && userData.get("gmail_id").getAsString() != null && userData.get("gmail_id").getAsString().length() > 0)
            gmailId = userData.get("gmail_id").getAsString();

        // This second load sends the picture path through APICalling.getImageUrl and targets the
        // same ImageView, so Picasso replaces the earlier request for that view; it also hides
        // profileTextPic once a picture exists.
        if (userData.get("profile_pic") != null && userData.get("profile_pic").getAsString() != null && userData.get("profile_pic").getAsString().length() > 0) {
            profileTextPic.setVisibility(View.GONE);
            Picasso.get().load(APICalling.getImageUrl(userData.get("profile_pic").getAsString())).transform(new CircularTransform()).error(R.drawable.user_default).placeholder(R.drawable.user_default).into(imagePic);
        }
    }

    /**
     * Update the stored selection of the current user in the local database
     *
     * @param userModel user model data of the current user
     */
    private void updateUserSelectionData(UserModel userModel) {
        // Refreshes the locally stored copy of this user with fresh server data while keeping the
        // stored selection value.
        MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
        List<UserModel> selectedModelList = myDatabaseHelper.getSelectedUsersList();
        for (int i = 0; i < selectedModelList.size(); i++) {
            // Stored rows match on userId against the server model's id; for a match the selection
            // value is copied into the new model, its userId is filled, and addSelectedUser writes
            // it back. With no matching row nothing is written.
            if (selectedModelList.get(i).getUserId().equals(userModel.getId())) {
                userModel.setSelectedValue(selectedModelList.get(i).getSelectedValue());
                userModel.setUserId(userModel.getId());
                myDatabaseHelper.addSelectedUser(userModel);
            }
        }
    }

    /**
     * Show current subscription plan and the remaining users message accordingly
     *
     * @param userPlanModels subscription plan data
     * @param subscriptionCategories title and message data
     */
    private void setSubscriptionData(List<UserPlanModel> userPlanModels, List<SubscriptionCategory> subscriptionCategories) {
        try {
            // Only the first plan in the list is used.
            if (userPlanModels.size() > 0) {
                if (userPlanModels.get(0).getTitle() != null && userPlanModels.get(0).getTitle().length() > 0 && userPlanModels.get(0).getTitle() != null && userPlanModels.get(0).getTitle().length() > 0) {
                    // Plan name is the title followed by the subtitle, separated by one space.
                    String plan = userPlanModels.get(0).getTitle() + " " + userPlanModels.get(0).getSubTitle();
                    textPlanName.setText(plan);
                }
                textPlanUser.setText(String.valueOf(userPlanModels.get(0).getUserLimit() + " " + getString(R.string.users)));
                // The limit string is parsed as an integer and compared with the current client
                // count. Example: limit "5" with 3 clients sets isSubscription to false and shows
                // 2 more users; with 5 or more clients isSubscription becomes true and the
                // max-limit message is shown.
                if (Integer.valueOf(userPlanModels.get(0).getUserLimit()) > existingList.size()) {
                    isSubscription = false;
                    int remain = Integer.valueOf(userPlanModels.get(0).getUserLimit()) - existingList.size();
                    textSubscriptionMsg.setText(String.valueOf(getString(R.string.coach_msg) + " " + remain + " " + getString(R.string.more_users)));
                } else if (Integer.valueOf(userPlanModels.get(0).getUserLimit()) <= existingList.size()) {
                    isSubscription = true;
                    textSubscriptionMsg.setText(String.valueOf(getString(R.string.max_coach_limit)));
                }
            } else {
                // With no plan the texts show zero users, but isSubscription keeps its previous
                // value.
                textPlanName.setText(getString(R.string.no_plan));
                textPlanUser.setText(String.valueOf("0" + " " + getString(R.string.users)));
                textSubscriptionMsg.setText(String.valueOf(getString(R.string.coach_msg) + " 0 " + getString(R.string.more_users)));
            }
        } catch (Exception e) {
            // Failures such as a non-numeric user limit are only logged; any text already set in
            // this call stays on screen.
            e.printStackTrace();
        }
    }

    /**
     * Call remove Client API
     */
    private void callRemoveClientApi() {
        try {
            // Every request follows this pattern: register this fragment as the app callback,
            // build key/value params, create the POST call, and run it through apiCalling with the
            // same string resource name that apiCallback uses to pick its branch.
            mainActivity.app.setApiCallback(this);
            // clientId and coachId come from the row chosen in deleteItem.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", clientId, "coach_id", coachId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_removeClient), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_removeClient));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call remove Coach API
     */
    private void callRemoveCoachApi() {
        try {
            mainActivity.app.setApiCallback(this);
            // Removing a coach sends the same two ids as removing a client; only the endpoint
            // differs.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", clientId, "coach_id", coachId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_removeCoach), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_removeCoach));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call client accept pending or reject pending coaches API
     *
     * @param clientId current client ID
     * @param coachId  pending coach ID
     * @param action   accept or reject action
     */
    private void callClientActionApi(String clientId, String coachId, String action) {
        try {
            mainActivity.app.setApiCallback(this);
            // Client side of a pending request: the client id is sent as user_id with the coach id
            // and the accept or reject action.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", clientId, "coach_id", coachId, "action", action);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_clientAction), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_clientAction));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Call coach accept pending or reject pending clients API
     *
     * @param coachId  current coach ID
     * @param clientId pending client ID
     * @param action   accept or reject action
     */
    private void callCoachActionApi(String coachId, String clientId, String action) {
        try {
            mainActivity.app.setApiCallback(this);
            // Coach side: the coach is user_id and the pending client goes in client_id, so the
            // keys differ from the client action.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", coachId, "client_id", clientId, "action", action);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_coachAction), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_coachAction));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call Add new Coach API
     *
     * @param coachEmail new Coach mail
     */
    private void callAddCoachApi(String coachEmail) {
        try {
            mainActivity.app.setApiCallback(this);
            // Sends the app user's id and the email typed into the add-coach alert.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "coach_email", coachEmail);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_addCoach), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_addCoach));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call Add New Client API
     *
     * @param userEmail new Client mail
     */
    private void callAddClientApi(String userEmail) {
        try {
            mainActivity.app.setApiCallback(this);
            // Same as adding a coach, but the email key is user_email.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "user_email", userEmail);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_addClient), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_addClient));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call existing coach of client API
     */
    private void callExistingCoachesApi() {
        try {
            mainActivity.app.setApiCallback(this);
            // Returns the coaches linked to the app user; the response replaces existingList.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getExistingCoach), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getExistingCoach));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call Coach pending API
     */
    private void callCoachesPendingApi() {
        try {
            mainActivity.app.setApiCallback(this);
            // Returns pending coach requests for the app user; the response replaces pendingList.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getPendingCoach), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getPendingCoach));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call existing client of coach API
     */
    private void callExistingClientsApi() {
        try {
            mainActivity.app.setApiCallback(this);
            // Its response refills existingList and then requests the subscription plan, so the
            // remaining-user message uses this count.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getExistingClient), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getExistingClient));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call client pending API
     */
    private void callClientsPendingApi() {
        try {
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getPendingClient), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getPendingClient));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call get user data API
     */
    private void callGetUserDetailApi() {
        try {
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getUserDetails), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getUserDetails));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call get subscription plan data API
     */
    private void callGetUserSubscriptionApi() {
        try {
            mainActivity.app.setApiCallback(this);
            // Requested only from the existing-clients response; the plan and category lists are
            // read from the "data" object.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getSubscriptionPlan), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getSubscriptionPlan));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call change user password API
     *
     * @param password    user new password
     * @param oldPassword user old password
     */
    private void callChangePasswordApi(String password, String oldPassword) {
        try {
            mainActivity.app.setApiCallback(this);
            // Both the new and the old password are sent with the user id; the result is only
            // shown as a toast.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "password", password, "old_password", oldPassword);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_changePassword), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_changePassword));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call delete user account API
     *
     * @param password user password
     */
    private void callDeleteAccountApi(String password) {
        try {
            mainActivity.app.setApiCallback(this);
            // fbId and gmailId are sent as currently held, which is an empty string when they were
            // never set.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "password", password, "fb_id", fbId, "gmail_id", gmailId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_deleteAccount), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_deleteAccount));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call logout user API
     */
    private void callLogoutApi() {
        try {
            mainActivity.app.setApiCallback(this);
            // The device token from the app object is sent with the user id on logout.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "device_type", "1", "device_token", mainActivity.app.getDeviceToken());
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_userLogout), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_userLogout));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call get local user API
     */
    private void callGetLocalUserApi() {
        try {
            mainActivity.app.setApiCallback(this);
            // Only the first page is requested, because the response is used just to check whether
            // any local users exist.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "page", 0);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getLocalUser), params);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getLocalUser));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get respective called APIs data based on the API name in the callback
     *
     * @param resObj  JSON response from the server
     * @param apiName API name from which this callback is called
     */
    @Override
    public void apiCallback(JsonObject resObj, String apiName) {
        // get saved user details
        if (apiName.equals(getString(R.string.api_getUserDetails))) {
            // Every branch reads "status" and treats 1 as success; "msg" holds the text shown in
            // toasts.
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    // Kept in the field so the edit profile screen can receive it later.
                    userData = resObj.get("userdetail").getAsJsonObject();
                    // set data to layout
                    setUserData(userData);

                    // The same "userdetail" JSON is also parsed into a UserModel for the local
                    // selection refresh.
                    UserModel userModel = mainActivity.apiCalling.getDataObject(resObj.getAsJsonObject("userdetail"), UserModel.class);
                    // update data to local database
                    updateUserSelectionData(userModel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // change user password API call
        else if (apiName.equals(getString(R.string.api_changePassword))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    CommonMethods.showToast(getActivity(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // get user existing coaches from server
        else if (apiName.equals(getString(R.string.api_getExistingCoach))) {
            int status = resObj.get("status").getAsInt();
            if (status == 1) {
                try {
                    // The server list replaces existingList in place and a new adapter is
                    // attached.
                    List<UserModel> userModelList = mainActivity.apiCalling.getDataList(resObj, "userdetail", UserModel.class);
                    existingList.clear();
                    existingList.addAll(userModelList);
                    setClientAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // On failure the list is emptied and the adapter rebuilt, so rows from the
                // previous tab or request do not remain.
                existingList.clear();
                setClientAdapter();
            }
        }
        // call existing clients API call
        else if (apiName.equals(getString(R.string.api_getExistingClient))) {
            int status = resObj.get("status").getAsInt();
            if (status == 1) {
                try {
                    List<UserModel> userModelList = mainActivity.apiCalling.getDataList(resObj, "userdetail", UserModel.class);
                    existingList.clear();
                    existingList.addAll(userModelList);
                    setClientAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                existingList.clear();
                setClientAdapter();
            }
            // get remaining plans
            callGetUserSubscriptionApi();
        }
        // call pending or new clients API call
        else if (apiName.equals(getString(R.string.api_getPendingClient))) {
            int status = resObj.get("status").getAsInt();
            if (status == 1) {
                try {
                    List<UserModel> userModelList = mainActivity.apiCalling.getDataList(resObj, "userdetail", UserModel.class);
                    // Pending responses for clients and coaches both refill pendingList and attach
                    // the pending adapter.
                    pendingList.clear();
                    pendingList.addAll(userModelList);
                    setClientPendingAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                pendingList.clear();
                setClientPendingAdapter();
            }

        }
        // call pending or new coaches API call
        else if (apiName.equals(getString(R.string.api_getPendingCoach))) {
            int status = resObj.get("status").getAsInt();
            if (status == 1) {
                try {
                    List<UserModel> userModelList = mainActivity.apiCalling.getDataList(resObj, "userdetail", UserModel.class);
                    pendingList.clear();
                    pendingList.addAll(userModelList);
                    setClientPendingAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                pendingList.clear();
                setClientPendingAdapter();
            }
        }
        // add new client API call
        else if (apiName.equals(getString(R.string.api_addClient))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    // Adding a client or coach only shows the server message; the pending list is
                    // not reloaded here.
                    CommonMethods.showToast(getActivity(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // add new coach API call
        else if (apiName.equals(getString(R.string.api_addCoach))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    CommonMethods.showToast(getActivity(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // accept or reject new coach API call
        else if (apiName.equals(getString(R.string.api_clientAction))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    CommonMethods.showToast(getActivity(), msg);
                    // After accepting or rejecting a coach the view returns to the existing list
                    // and the coaches are reloaded.
                    isEdit = false;
                    isExisting = true;
                    setExisting(isExisting);
                    callExistingCoachesApi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // accept or reject new client API call
        else if (apiName.equals(getString(R.string.api_coachAction))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    // After answering a client request the existing clients are reloaded, which
                    // also refreshes the plan limit message.
                    isEdit = false;
                    isExisting = true;
                    setExisting(isExisting);
                    callExistingClientsApi();
                    CommonMethods.showToast(getActivity(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // remove existing client API call
        else if (apiName.equals(getString(R.string.api_removeClient))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    // The local selection values are compacted before the reload, using the
                    // clientId saved by deleteItem.
                    updateLocalClientList(clientId);
                    isEdit = false;
                    setExisting(true);
                    callExistingClientsApi();
                    CommonMethods.showToast(getActivity(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // remove existing coach API call
        else if (apiName.equals(getString(R.string.api_removeCoach))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    // Unlike client removal, no local selection data is changed; the existing
                    // coaches are reloaded.
                    isEdit = false;
                    setExisting(true);
                    callExistingCoachesApi();
                    CommonMethods.showToast(getActivity(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // get subscription plan data API call
        else if (apiName.equals(getString(R.string.api_getSubscriptionPlan))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    // Plan data is nested one level deeper, under "data", with "user_plan" and
                    // "subscription_category" arrays.
                    JsonObject dataObject = resObj.get("data").getAsJsonObject();
                    List<UserPlanModel> userPlanModels = mainActivity.apiCalling.getDataList(dataObject, "user_plan", UserPlanModel.class);
                    List<SubscriptionCategory> categories = mainActivity.apiCalling.getDataList(dataObject, "subscription_category", SubscriptionCategory.class);
                    setSubscriptionData(userPlanModels, categories);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // user logout API call
        else if (apiName.equals(getString(R.string.api_userLogout))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    if (getActivity() != null) {
                        // Logout wipes the stored preferences, both local databases and the task,
                        // so the app restarts signed out.
                        SharedPreferences userPreferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                        userPreferences.edit().remove("lanravio_id").apply();
                        userPreferences.edit().clear().apply();
                        new MyDatabaseHelper(getActivity()).deleteAllData();
                        // delete old version database
                        MyDatabaseHelper parentDb = new MyDatabaseHelper(getActivity());
                        // Old database data is deleted through the helper object of the current
                        // database helper.
                        new OldDatabase().deleteOldData(parentDb.getHelperObject());
                        Intent home = new Intent(getActivity(), SplashActivity.class);
                        // These flags clear the existing task, so the splash screen starts a new
                        // task and back cannot return to the profile.
                        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(home);
                        getActivity().finish();
                    }
                    // The toast is shown after finish has been called on the activity.
                    CommonMethods.showToast(getActivity(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // delete user account API call
        else if (apiName.equals(getString(R.string.api_deleteAccount))) {
            int status = resObj.get("status").getAsInt();
            String msg = resObj.get("msg").getAsString();
            if (status == 1) {
                try {
                    if (getActivity() != null) {
                        // Account deletion performs the same cleanup as logout, also removing the
                        // "user_verify" entry before clearing all preferences.
                        SharedPreferences userPreferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                        userPreferences.edit().remove("lanravio_id").apply();
                        userPreferences.edit().remove("user_verify").apply();
                        userPreferences.edit().clear().apply();
                        new MyDatabaseHelper(getActivity()).deleteAllData();
                        // delete old version database
                        MyDatabaseHelper parentDb = new MyDatabaseHelper(getActivity());
                        new OldDatabase().deleteOldData(parentDb.getHelperObject());
                        Intent home = new Intent(getActivity(), SplashActivity.class);
                        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(home);
                        getActivity().finish();
                    }
                    CommonMethods.showToast(getActivity(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        }
        // get getLocalUser API call
        else if (apiName.equals(getString(R.string.api_getLocalUser))) {
            int status = resObj.get("status").getAsInt();
            if (status == 1) {
                try {
                    // Only the size of "user_list" is used: any entry shows the sync button, none
                    // or a failed status hides it.
                    List<ServerUserModel> serverUserModels = mainActivity.apiCalling.getDataList(resObj, "user_list", ServerUserModel.class);
                    if (serverUserModels.size() > 0) {
                        textSyncLocalData.setVisibility(View.VISIBLE);
                    } else {
                        textSyncLocalData.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                textSyncLocalData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update order of client score in local databases from high to low value
     *
     * @param clientId client ID of current selected client
     */
    private void updateLocalClientList(String clientId) {
        // The removed client's stored row is read and kept in the list until the others are
        // adjusted, because its selected value is compared with the maximum; it is deleted last.
        MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
        UserModel userModel = myDatabaseHelper.getSelectedUser(clientId);
        // Every stored selected user is passed in along with the removed client's value; the
        // adjusted list is then written back row by row.
        List<UserModel> userModelList = updateOtherValues(myDatabaseHelper.getSelectedUsersList(), clientId, userModel.getSelectedValue());
        for (int i = 0; i < userModelList.size(); i++) {
            // addSelectedUser is used to rewrite rows, as in updateUserSelectionData, so unchanged
            // rows are saved again as well.
            myDatabaseHelper.addSelectedUser(userModelList.get(i));
        }
        myDatabaseHelper.deleteSelectedUser(clientId);
    }

    /**
     * Update order of client score in local databases from high to low value
     * and left one value from highest
     *
     * @param userModelList list of clients
     * @param clientId      ID of remove client
     * @param selectedValue selected value of removed client
     * @return Return updated values of clients
     */
    private List<UserModel> updateOtherValues(List<UserModel> userModelList, String clientId, int selectedValue) {
        // Compacts the stored selection values after a client is removed. Nothing changes when
        // the removed client had no number or the removed value equals the current maximum.
        // Otherwise a value above the removed one drops by one, a lower value stays, and anything
        // at or below 0 is unselected and set to 0.
        // Example: values 1, 2, 3 after removing the client with value 2 become 1, 2.
        for (UserModel model : userModelList) {
            int val = model.getSelectedValue();
            // The removed client's own row is skipped, and the maximum is taken again for each row
            // from the list being modified.
            if (!model.getUserId().equals(clientId) && selectedValue > 0 && (selectedValue != getMaxValue(userModelList))) {
                if (val > selectedValue) {
                    val = val - 1;
                    model.setSelectedValue(val);
                } else if (val >= 1) {
                    // Values between 1 and the removed value are rewritten unchanged.
                    model.setSelectedValue(val);
                } else {
                    model.setSelected(false);
                    model.setSelectedValue(0);
                }
            }
        }
        return userModelList;
    }

    /**
     * Get highest score value of clients
     *
     * @param userModelList list of clients
     * @return Return highest value of clients
     */
    private int getMaxValue(List<UserModel> userModelList) {
        // A new UserModel serves as the Comparator; Collections.max throws NoSuchElementException
        // on an empty list, but this is only called from inside the loop over a non-empty list.
        UserModel model = Collections.max(userModelList, new UserModel());
        return model.getSelectedValue();
    }

    /**
     * highlight the profile footer icon when the fragment is resumed
     */
    @Override
    public void onResume() {
        // Re-highlights footer icon 2 whenever the fragment resumes, including when returning from
        // a screen pushed on the back stack.
        super.onResume();
        if (mainActivity != null)
            mainActivity.selectFooterIcon(2);
    }
}
