/*
 * Shows a paged list of the signed-in user's local users and lets them open, remove or skip past
 * those users. On creation it reads the old on-device database, uploads any old users and then
 * their training sets (each with its reps attached), and only then requests page 0 of the server's
 * local-user list; with no old users it requests page 0 at once. Each request registers this
 * fragment as the app's single API callback, and apiCallback routes each reply by the API name
 * string it was sent with. The scroll listener, the replies and setUserAdapter share pageNo,
 * previousTotal and loading to drive endless paging.
 */
package com.lanravio.kmeter.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.adapters.DataAdapter;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.database.OldDatabase;
import com.lanravio.kmeter.helper.CircularTransform;
import com.lanravio.kmeter.interfaces.FragmentPopupCallback;
import com.lanravio.kmeter.model.ServerUserModel;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Both interfaces route back here: popup answers arrive in onFragmentPopupCallback and network
 * replies in apiCallback.
 */
public class DataFragment extends Fragment implements FragmentPopupCallback, APICallback {

    private MainActivity mainActivity;
    private RestAPI restAPI;
    private RecyclerView userRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private DataAdapter adapter;
    /**
     * Holds every loaded page in order and is cleared only when a page-0 reply arrives; the
     * adapter is built on this same list, so notifyDataSetChanged shows rows appended to it.
     */
    private List<ServerUserModel> serverUserList;
    private ImageView profileImagePic;
    private Button btnskip;
    private TextView tvUser, dataTextBack;
    private UserModel userModel;
    /**
     * Keeps the user chosen for removal between showing the confirmation popup and receiving its
     * answer.
     */
    private ServerUserModel serverUserModel;
    /**
     * Rows read from the old local database in initAction; trainingSetList is kept so the reply to
     * the user upload can send it next.
     */
    private JSONArray userList, trainingSetList;

    /**
     * previousTotal is the item count when the last page finished loading. loading starts true, so
     * the first scroll event only records the size of page 0 and requests nothing.
     */
    private int previousTotal = 0;
    private boolean loading = true;
    private int visibleThreshold = 5;
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Page 0 means the next list reply replaces the list and setUserAdapter builds a new adapter;
     * higher pages append.
     */
    private int pageNo = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_data, container, false);
        init(view);
        initAction();
        return view;
    }

    private void init(View view) {
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.showFooter(false);
        }

        restAPI = APICalling.webServiceInterface();
        serverUserList = new ArrayList<ServerUserModel>();
        // A new view's list starts again at page 0; a resume keeps the pages already loaded.
        pageNo = 0;
        userRecyclerView = view.findViewById(R.id.userRecyclerview);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        userRecyclerView.setLayoutManager(linearLayoutManager);

        profileImagePic = view.findViewById(R.id.profileImagePic);
        btnskip = view.findViewById(R.id.btnskip);
        tvUser = view.findViewById(R.id.user_text);

        dataTextBack = view.findViewById(R.id.dataTextBack);

        userRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Counts are re-read on every scroll event, because the adapter grows as pages
                // arrive.
                visibleItemCount = userRecyclerView.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                // A count above previousTotal means the requested page has arrived, so a further
                // load is allowed. For example, a first page of 10 rows gives 10 > 0, which clears
                // loading and stores 10.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }

                // Loads the next page once the rows not yet shown fit within the threshold. For
                // example, with 20 rows, 8 on screen and the first visible at 7, 20 - 8 = 12 <= 7
                // + 5 = 12, so page 1 is requested.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached
                    pageNo++;
                    customLoadMoreDataFromApi(pageNo, totalItemCount);
                    // Set after the request so that later scroll events do not request again until
                    // the item count grows past previousTotal.
                    loading = true;
                }
                Log.e("Yaeye!", "end called" + visibleItemCount
                        + " " + totalItemCount + " " + firstVisibleItem
                        + " " + previousTotal + " " + pageNo);
            }
        });

    }

    private void initAction() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Opened from the profile screen, the fragment shows a back text instead of the skip
            // button.
            boolean fromProfile = bundle.getBoolean("from_profile", false);
            if (fromProfile) {
                btnskip.setVisibility(View.GONE);
                dataTextBack.setVisibility(View.VISIBLE);
            }
        }
        MyDatabaseHelper dbHelper = new MyDatabaseHelper(getActivity());
        OldDatabase oldDatabase = new OldDatabase();
        SQLiteDatabase sqLiteDatabase = dbHelper.getHelperObject();

        // Reads the old database synchronously on the main thread before any request is made.
        userList = oldDatabase.getOldUserList(sqLiteDatabase);
        trainingSetList = oldDatabase.getOldTrainingSetList(sqLiteDatabase);

        // Nests each set's reps under "reps_data" so the sets can be uploaded in one request. A
        // set that throws is logged and left without reps, and the loop goes on to the next set.
        for (int i = 0; i < trainingSetList.length(); i++) {
            try {
                JSONObject jsonObject = trainingSetList.getJSONObject(i);
                JSONArray jsonArray = oldDatabase.getOldTrainingRepListById(sqLiteDatabase, jsonObject.getLong("id"));
                jsonObject.put("reps_data", jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // With old users to upload, the first page is requested only after the upload chain
        // reports success in apiCallback.
        if (userList.length() > 0) {
            CommonMethods.showLogs("user list ", userList.toString());
            CommonMethods.showLogs("trainingSetList ", trainingSetList.toString());

            callAddLocalUserApi(userList.toString());
        } else {
            pageNo = 0;
            callGetLocalUserApi(pageNo);
        }

        btnskip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToSelection();
            }
        });

        dataTextBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainActivity != null) {
                    mainActivity.onBackPressed();
                }

            }
        });

        // Sent right after the list request; both replies come back through apiCallback and are
        // told apart by API name.
        callGetUserDetailApi();

    }

    private void customLoadMoreDataFromApi(int offset, int totalItemCount) {
        try {
            // Stores the offset as the current page, so the reply handler sees which page it
            // belongs to.
            pageNo = offset;
            callGetLocalUserApi(pageNo);
            CommonMethods.showLogs("get total counts", " get total counts " + " " + offset + "  " + totalItemCount);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setUserData() {

        if (userModel != null) {
            if (userModel.getFirstName() != null && userModel.getFirstName().length() > 0) {
                tvUser.setText(userModel.getFirstName());
            }
        }

        if (userModel != null) {
            if (userModel.getProfilePic() != null && userModel.getProfilePic().length() > 0) {

                // Loads the picture URL built by APICalling, cropped to a circle, with the default
                // user drawable shown while loading and on error.
                Picasso.get().load(APICalling.getImageUrl(userModel.getProfilePic()))
                        .transform(new CircularTransform())
                        .error(R.drawable.user_default)
                        .placeholder(R.drawable.user_default)
                        .into(profileImagePic);
            }
        }
    }

    private void setUserAdapter() {
        // On page 0 the adapter is rebuilt and set again, which resets the list view. On later
        // pages the existing adapter is only notified of the appended rows.
        if (pageNo == 0) {
            adapter = null;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new DataAdapter(getActivity(), serverUserList, this);
            userRecyclerView.setAdapter(adapter);
        }
    }

    public void moveToDetail(ServerUserModel serverUserModel) {
        // Passes both the chosen user and the signed-in user's details to the invite screen.
        Fragment fragment = new InviteUserFragment();
        FragmentTransaction fragmentTransaction = mainActivity.fragmentManager.beginTransaction();
        Bundle args = new Bundle();
        args.putSerializable("userData", serverUserModel);
        args.putSerializable("loginUserData", userModel);
        fragment.setArguments(args);
        // Added to the back stack so that Back returns here. moveToSelection adds nothing, so from
        // the selection screen this fragment is not returned to by Back.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.frame_container, fragment).commit();
    }

    public void moveToSelection() {
        Fragment fragment = new UserSelectionFragment();
        mainActivity.fragmentManager.beginTransaction().
                replace(R.id.frame_container, fragment).commit();
    }

    private void callGetUserDetailApi() {
        try {
            // The app holds one callback at a time, so each request re-registers this fragment
            // before it is sent.
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getUserDetails), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getUserDetails));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the old users as one JSON array string, together with the app's device token.
     */
    private void callAddLocalUserApi(String userList) {
        try {
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "user_list", userList, "device_token", mainActivity.app.getDeviceToken());
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_addLocalUser), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_addLocalUser));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the training sets with their nested "reps_data" as one JSON array string, using the
     * activity's device token.
     */
    private void callAddLocalTrainingSetApi(String setList) {
        try {
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "set_list", setList, "device_token", mainActivity.deviceToken);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_addLocalTrainingSetWithReps), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_addLocalTrainingSetWithReps));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callAddLocalTrainingRepApi(String setList) {
        try {
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "set_list", setList, "device_token", mainActivity.deviceToken);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_addLocalTrainingRep), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_addLocalTrainingRep));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server pages the results by the "page" value, starting at 0.
     */
    private void callGetLocalUserApi(int pageNo) {
        try {
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "page", pageNo);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getLocalUser), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getLocalUser));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only shows a confirmation. The prompt string doubles as the popup's identifier, and
     * onFragmentPopupCallback matches on that string before deleting the stored user.
     */
    public void deleteLocalUser(ServerUserModel serverUserModel) {
        this.serverUserModel = serverUserModel;

        mainActivity.showAlert(this, getString(R.string.sure_to_remove_local) + " " + serverUserModel.getName() + getString(R.string.question_mark), "", getString(R.string.no), getString(R.string.yes), "", false,
                false, getString(R.string.sure_to_remove_local), "");
    }

    /**
     * The user's own device token and l_u_id identify the record to delete on the server.
     */
    public void callDeleteLocalUserApi(ServerUserModel serverUserModel) {
        try {
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId,
                    "device_token", serverUserModel.getDeviceToken(),
                    "l_u_id", serverUserModel.getLUId());

            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_deleteLocalUser), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_deleteLocalUser));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentPopupCallback(String type, String message, String popupId) {
        // Only the removal prompt triggers the delete, and it acts on the user stored by
        // deleteLocalUser.
        if (message.equals(getString(R.string.sure_to_remove_local))) {
            callDeleteLocalUserApi(serverUserModel);
        }
    }

    @Override
    public void apiCallback(JsonObject jsonObject, String apiName) {
        // Each branch matches the same resource string that was passed to callAPI when the request
        // was made. A reply without "status" or "msg" throws here, outside the try blocks.
        if (apiName.equals(getString(R.string.api_getUserDetails))) {
            int status = jsonObject.get("status").getAsInt();
            String message = jsonObject.get("msg").getAsString();
            if (status == 1) {
                try {
                    JsonObject details = jsonObject.getAsJsonObject("userdetail");
                    userModel = mainActivity.apiCalling.getDataObject(details, UserModel.class);
                    setUserData();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                CommonMethods.showToast(getActivity(), message);
            }

        } else if (apiName.equals(getString(R.string.api_addLocalUser))) {

            int status = jsonObject.get("status").getAsInt();
            if (status == 1) {

                // Continues the upload chain: sets are sent next if there are any; otherwise the
                // current page of the list is requested.
                if (trainingSetList != null && trainingSetList.length() > 0) {
                    callAddLocalTrainingSetApi(trainingSetList.toString());
                } else {
                    callGetLocalUserApi(pageNo);
                }

            } else {
                CommonMethods.showToast(getActivity(), jsonObject.get("msg").getAsString());
            }

        } else if (apiName.equals(getString(R.string.api_addLocalTrainingSet))) {
            int status = jsonObject.get("status").getAsInt();
            if (status == 1) {

                callGetLocalUserApi(pageNo);
            }

        } else if (apiName.equals(getString(R.string.api_addLocalTrainingSetWithReps))) {
            int status = jsonObject.get("status").getAsInt();
            if (status == 1) {

                callGetLocalUserApi(pageNo);
            } else {
                CommonMethods.showToast(getActivity(), jsonObject.get("msg").getAsString());
            }

        } else if (apiName.equals(getString(R.string.api_addLocalTrainingRep))) {
            int status = jsonObject.get("status").getAsInt();
            if (status == 1) {

                callGetLocalUserApi(pageNo);
            }

        } else if (apiName.equals(getString(R.string.api_getLocalUser))) {

            int status = jsonObject.get("status").getAsInt();

            if (status == 1) {
                try {

                    // Parses the "user_list" array into ServerUserModel rows.
                    List list = mainActivity.apiCalling.getDataList(jsonObject, "user_list", ServerUserModel.class);
                    if (list.size() > 0) {

                        // A page-0 reply resets previousTotal along with the list, so paging
                        // restarts from the new count.
                        if (pageNo == 0) {
                            previousTotal = 0;
                            serverUserList.clear();
                        }
                        serverUserList.addAll(list);

                        setUserAdapter();

                    } else {

                        // An empty list, on any page, replaces this screen with the user selection
                        // screen.
                        moveToSelection();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A failed first page clears the list and moves to selection. A failed later page
                // keeps the rows already loaded.
                if (pageNo == 0) {
                    previousTotal = 0;
                    serverUserList.clear();

                    moveToSelection();
                }
                // Runs even after moveToSelection, so with pageNo 0 a new adapter is still built
                // on the cleared list.
                setUserAdapter();
            }

        } else if (apiName.equalsIgnoreCase(getString(R.string.api_deleteLocalUser))) {
            int status = jsonObject.get("status").getAsInt();
            String message = jsonObject.get("msg").getAsString();
            if (status == 1) {
                // After a delete, the list is reloaded from page 0; the page-0 reply then clears
                // it and resets previousTotal.
                pageNo = 0;
                callGetLocalUserApi(pageNo);
                CommonMethods.showToast(getActivity(), message);
            } else {
                CommonMethods.showToast(getActivity(), message);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's fixed index to the activity each time the fragment resumes,
        // including on return from the invite screen.
        if (mainActivity != null)
            mainActivity.setCurrentFragment(7);
    }
}
