/*
 * Lets the signed-in user pick which users to work with, drawing the list from two chained server
 * calls: the user's own details come first, then that user's existing clients. The choices are
 * saved to the local database, and the app then moves to HomeFragment. The same screen can also
 * upload training sets stored offline, one request at a time, and log the user out when the server
 * reports the account as deactivated. All server replies come back through apiCallback, which
 * routes them by API name. All popup answers come back through onFragmentPopupCallback, which
 * routes them by alert title.
 */
package com.lanravio.kmeter.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.activities.SplashActivity;
import com.lanravio.kmeter.adapters.UserListAdapterWithCheckbox;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.interfaces.FragmentPopupCallback;
import com.lanravio.kmeter.model.TrainingDataModel;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.WNetworkCheck;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public class UserSelectionFragment extends Fragment implements APICallback, FragmentPopupCallback {

    private String TAG = UserSelectionFragment.class.getSimpleName();
    private RestAPI restAPI;
    private List<UserModel> userList;
    private RecyclerView recycleView;
    private Button buttonContinue;
    private EditText edSearchText;
    private ImageView imageSearch;
    private UserListAdapterWithCheckbox adapter;
    private MainActivity mainActivity;
    /**
     * Set date of the training set whose upload is in flight. The addTrainingSet reply handler
     * passes it to deleteTraining to remove that local row.
     */
    private String deleteTrainingDate;
    /**
     * The stored sets not sent yet. Each goes when the reply to the one before it has arrived.
     */
    private List<String> trainingList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_athlete_selection, container, false);
        // init must run before initAction, because initAction attaches listeners to the views that
        // init looks up and starts the server calls that use restAPI and mainActivity.
        init(view);
        initAction();
        return view;
    }

    private void init(View view) {
        restAPI = APICalling.webServiceInterface();
        mainActivity = (MainActivity) getActivity();
        recycleView = view.findViewById(R.id.lvUserList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recycleView.setLayoutManager(mLayoutManager);
        buttonContinue = view.findViewById(R.id.buttonContinue);
        edSearchText = view.findViewById(R.id.edSearchText);
        imageSearch = view.findViewById(R.id.imageSearch);
    }

    private void initAction() {
        // A new list is made on every view creation, so users from an earlier view of this screen
        // are not carried over.
        userList = new ArrayList<>();
        edSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The adapter exists only after the client list reply has called setUserAdapter,
                // so typing before then filters nothing.
                if (adapter != null) {
                    adapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        imageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter exists only once the server lists have loaded; before that, Continue
                // does nothing.
                if (adapter != null) {
                    List<UserModel> selectedItem = adapter.getSelectedItem();
                    CommonMethods.showLogs(TAG, "selected values ----- " + selectedItem.size());
                    MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
                    if (selectedItem.size() > 0) {
                        // The saved selection is replaced as a whole, not merged, and only when at
                        // least one user is checked. With nothing checked the old selection stays
                        // and only a toast is shown.
                        myDatabaseHelper.deleteAllSelectedUser();
                        for (int i = 0; i < selectedItem.size(); i++) {
                            myDatabaseHelper.addSelectedUser(selectedItem.get(i));
                        }
                        Fragment fragment = new HomeFragment();
                        mainActivity.fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                    } else {
                        CommonMethods.showToast(getActivity(), getString(R.string.please_select_user));
                    }
                }
            }
        });

        // Both start together: the user-detail request goes out while the pending-upload check
        // runs, so the sync prompt can appear before the list has loaded.
        callGetUserDetailApi();
        updateDataToServer();
    }

    /**
     * Runs after userList holds the signed-in user and any clients. It rebuilds the adapter and
     * restores the checkmarks saved by an earlier Continue.
     */
    private void setUserAdapter() {
        MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
        List<UserModel> userModelListTmp = myDatabaseHelper.getSelectedUsersList();

        adapter = new UserListAdapterWithCheckbox(getContext(), userList);
        recycleView.setAdapter(adapter);
        if (userModelListTmp != null && userModelListTmp.size() > 0) {
            for (int i = 0; i < userModelListTmp.size(); i++) {
                String userIdTmp = userModelListTmp.get(i).getUserId();
                // Rows with an empty user id are skipped. The others are matched to list entries
                // by userId, which apiCallback copies from the server id.
                if (userIdTmp.length() > 0) {
                    int seletedValue = userModelListTmp.get(i).getSelectedValue();
                    adapter.setSelectedItem(userIdTmp, seletedValue);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateDataToServer() {
        if (getActivity() != null) {
            // The prompt is offered only when some connection exists and the database holds at
            // least one stored training row.
            int status = WNetworkCheck.getConnectivityStatus(getActivity());
            if (status != WNetworkCheck.TYPE_NOT_CONNECTED) {
                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
                List<String> list = myDatabaseHelper.getTrainingListData();
                if (list.size() > 0) {
                    // The sync_with_server string is passed again as the last argument.
                    // onFragmentPopupCallback compares against that string to tell this prompt
                    // from the deactivation alert.
                    mainActivity.show2ButtonAlert(UserSelectionFragment.this, "", getString(R.string.sync_with_server),
                            getString(R.string.date_ok), getString(R.string.cancel), getString(R.string.sync_with_server));
                }
            }
        }
    }

    @Override
    public void onFragmentPopupCallback(String _value, String _title, String _message) {
        if (_title != null && _title.equals(getString(R.string.sync_with_server))) {
            // Only the date_ok answer starts an upload. Any other answer leaves the stored rows
            // for the next time the screen is shown.
            if (_value.equals(getString(R.string.date_ok))) {
                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getContext());
                trainingList = myDatabaseHelper.getTrainingListData();
                // Each stored set is sent as a separate request, the next one only after the
                // previous response, so deleteTrainingDate names the set that a reply is about.
                if (trainingList != null && trainingList.size() > 0) {
                    // remove(0) takes the head of the list, so each reply in apiCallback sends the
                    // next row until the list is empty. With rows A, B and C, A goes now, B after
                    // A's reply and C after B's reply.
                    addTrainingSet(trainingList.remove(0));
                }
            }
        } else if (_title != null && _title.equals(getString(R.string.deactivate_by_admin))) {
            if (getActivity() != null) {
                SharedPreferences sp = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                // Both the single key and then the whole preference file are cleared, so no saved
                // login survives.
                sp.edit().remove("lanravio_id").apply();
                sp.edit().clear().apply();

                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
                myDatabaseHelper.deleteAllData();

                Intent intent = new Intent(getActivity(), SplashActivity.class);
                // CLEAR_TASK with NEW_TASK starts the splash screen in a fresh task, so Back
                // cannot return to this signed-out screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                getActivity().finish();
            }
        }
    }

    /**
     * jsonData is one row from getTrainingListData, stored as a serialized TrainingDataModel. If
     * it cannot be sent, the rows after it wait for the next upload.
     */
    private void addTrainingSet(String jsonData) {
        TrainingDataModel trainingDataModel = new Gson().fromJson(jsonData, TrainingDataModel.class);

        try {
            // The key and value arguments alternate: each field of the stored model is sent under
            // the key the server expects.
            HashMap<String, Object> parm = mainActivity.apiCalling.getHashMapObject(
                    "user_id", trainingDataModel.getUserId(),
                    "coach_id", trainingDataModel.getCoachId(),
                    "set_date", trainingDataModel.getSetDate(),
                    "exercise", trainingDataModel.getExercise(),
                    "exercise_id", trainingDataModel.getExerciseId(),
                    "comment", trainingDataModel.getComment(),
                    "isPublic", trainingDataModel.getIsPublic(),
                    "inertia", trainingDataModel.getInertia(),
                    "vas", trainingDataModel.getVas(),
                    "eps", trainingDataModel.getEps(),
                    "ble_device", trainingDataModel.getBleDevice(),
                    "weight", trainingDataModel.getWeight(),
                    "weight_unit", trainingDataModel.getWeightUnit(),
                    "duration", trainingDataModel.getDuration(),
                    "powerAvg", trainingDataModel.getPowerAvg(),
                    "powerCon", trainingDataModel.getPowerCon(),
                    "powerEcc", trainingDataModel.getPowerEcc(),
                    "peakSpeed", trainingDataModel.getPeakSpeed(),
                    "rep_range", trainingDataModel.getRepRange(),
                    "rep_force", trainingDataModel.getRepForce(),
                    "avg_power", trainingDataModel.getAvgPower(),
                    "concentric_peak_power", trainingDataModel.getConcentricPeakPower(),
                    "eccentric_peak_power", trainingDataModel.getEccentricPeakPower(),
                    "peak_overload", trainingDataModel.getPeakOverload(),
                    "relative_peak_power", trainingDataModel.getRelativePeakPower(),
                    "average_force", trainingDataModel.getAverageForce(),
                    "range_of_motion", trainingDataModel.getRangeOfMotion(),
                    "peak_speed", trainingDataModel.getPeak_speed(),
                    "generated_speed", trainingDataModel.getGeneratedSpeed(),
                    "repetitions", trainingDataModel.getRepetitions(),
                    "rep_time_sec", trainingDataModel.getRepTimeSec(),
                    "average_speed", trainingDataModel.getAverageSpeed()
            );

            CommonMethods.showLogs(TAG, " == " + parm);

            Call<JsonElement> webService = restAPI.postApi(getString(R.string.api_addTrainingSetData), parm);
            if (mainActivity.apiCalling != null) {
                // Recorded just before dispatch, so the reply handler deletes the row that was
                // actually sent.
                deleteTrainingDate = trainingDataModel.getSetDate();
                mainActivity.apiCalling.callAPI(mainActivity.app, webService, getString(R.string.api_addTrainingSetData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callGetMyClientsApi() {
        try {
            // Registers this fragment as the receiver of replies on the app object before the
            // request goes out, so the reply is routed to apiCallback.
            mainActivity.app.setApiCallback(UserSelectionFragment.this);
            HashMap<String, Object> parm = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> webService = restAPI.postApi(getString(R.string.api_getExistingClient), parm);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, webService, getString(R.string.api_getExistingClient));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callGetUserDetailApi() {
        try {
            mainActivity.app.setApiCallback(UserSelectionFragment.this);
            // The signed-in user's id comes from the activity; the reply decides whether the list
            // starts or the deactivation alert is shown.
            HashMap<String, Object> parm = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> webService = restAPI.postApi(getString(R.string.api_getUserDetails), parm);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, webService, getString(R.string.api_getUserDetails));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void apiCallback(JsonObject _jsonObject, String _apiName) {
        // All responses arrive through this one method and are routed by the API name that was
        // passed to callAPI. The names come from the activity, so a reply that lands after this
        // screen was left is still handled.
        if (_apiName.equals(mainActivity.getString(R.string.api_getUserDetails))) {
            // The top-level status is an int: 1 means success, 2 means deactivated, and anything
            // else shows the server message. The nested userdetail status is read as a string, and
            // "0" also triggers deactivation.
            int status = _jsonObject.get("status").getAsInt();
            String msg = _jsonObject.get("msg").getAsString();
            if (status == 1) {
                try {
                    JsonObject jsonObject = _jsonObject.get("userdetail").getAsJsonObject();
                    String statusUser = jsonObject.get("status").getAsString();
                    if (statusUser.equals("0")) {
                        mainActivity.show2ButtonAlert(UserSelectionFragment.this, "", getString(R.string.deactivate_by_admin),
                                getString(R.string.date_ok), "", getString(R.string.deactivate_by_admin));
                    } else {
                        UserModel selectedUser = mainActivity.apiCalling.getDataObject(_jsonObject.getAsJsonObject("userdetail"), UserModel.class);
                        // The server id is copied into userId, because setUserAdapter and the
                        // saved selection match on userId.
                        selectedUser.setUserId(selectedUser.getId());
                        // The list is reset to just the signed-in user, who then stays first,
                        // ahead of the clients appended by the next call.
                        userList.clear();
                        userList.add(selectedUser);

                        // get exist user data
                        callGetMyClientsApi();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (status == 2) {
                mainActivity.show2ButtonAlert(UserSelectionFragment.this, "", getString(R.string.deactivate_by_admin),
                        getString(R.string.date_ok), "", getString(R.string.deactivate_by_admin));
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
        } else if (_apiName.equals(mainActivity.getString(R.string.api_getExistingClient))) {
            int status = _jsonObject.get("status").getAsInt();
            _jsonObject.get("msg").getAsString();
            if (status == 1) {
                try {
                    List<UserModel> userModelList = mainActivity.apiCalling.getDataList(_jsonObject, "userdetail", UserModel.class);
                    userList.addAll(userModelList);
                    setUserAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // If the client call fails but the signed-in user was loaded, the list still shows
                // with that one entry.
                if (userList != null && userList.size() > 0) {
                    setUserAdapter();
                }
            }
        } else if (_apiName.equals(mainActivity.getString(R.string.api_addTrainingSetData))) {
            int status = _jsonObject.get("status").getAsInt();
            String msg = _jsonObject.get("msg").getAsString();
            if (status == 1) {
                try {
                    CommonMethods.showToast(getActivity(), msg);
                    MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(mainActivity);
                    // The local row is deleted only on status 1. A rejected set stays in the
                    // database and is offered again at the next sync prompt.
                    myDatabaseHelper.deleteTraining(deleteTrainingDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), msg);
            }
            // The next row is sent whether this one succeeded or failed, so one rejected set does
            // not stop the rest.
            if (trainingList.size() > 0) {
                addTrainingSet(trainingList.remove(0));
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to the activity only when the activity reference was set in init.
        if (mainActivity != null) {
            mainActivity.setCurrentFragment(3);
        }
    }
}
