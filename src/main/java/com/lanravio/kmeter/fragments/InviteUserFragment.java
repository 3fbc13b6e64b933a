/*
 * Shows the profile of a local user passed in the fragment arguments (name, email, age, weight)
 * and loads that user's training sets, page by page, into a RecyclerView. It also lets the user
 * send an invite request by email. onCreateView builds the views, fills the header from the
 * arguments and requests page 0; after that, the scroll listener asks for later pages. Each
 * request first registers this fragment as the app's API callback, so every response reaches
 * apiCallback, tagged with the endpoint name. The pageNo, loading and previousTotal fields are
 * shared by the scroll listener and apiCallback to decide when to fetch more pages and whether to
 * replace or extend the list.
 */
package com.lanravio.kmeter.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.adapters.InviteUserAdapter;
import com.lanravio.kmeter.model.ServerUserModel;
import com.lanravio.kmeter.model.TrainingLocalDataModel;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.utils.CommonMethods;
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

public class InviteUserFragment extends Fragment implements APICallback
{
    private MainActivity mainActivity;
    private TextView inviteTextBack;
    private TextView inviteTextName;
    private TextView inviteTextWeight;
    private TextView inviteTextAge;
    private EditText inviteEditEmail;
    private TextView inviteTextSet;
    private Button inviteButtonRequest;

    private RecyclerView recycleInvites;
    private RestAPI restAPI;
    private ServerUserModel userData;
    private UserModel loginUserData;
    private LinearLayoutManager linearLayoutManager;
    private InviteUserAdapter adapter;

    /**
     * The adapter's backing list; it is only cleared or appended in place, so the adapter keeps
     * the same reference.
     */
    private List<TrainingLocalDataModel> resultsList;
    /**
     * Item count recorded when the last page arrived; the scroll listener compares the current
     * count against it to see whether a load has finished.
     */
    private int previousTotal = 0;

    /**
     * Zero-based index of the last page requested; apiCallback treats page 0 as a fresh load that
     * replaces the list.
     */
    private int pageNo = 0;
    /**
     * Starts true so the first fetch blocks paging until its items arrive (count exceeds
     * previousTotal of 0).
     */
    private boolean loading = true;

    private int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Number of items left below the visible ones that triggers the next page request.
     */
    private int visibleThreshold = 5;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_invite_user, container, false);

        // init must run first because initAction uses the views it finds. The request comes last
        // because it reads userData, which initAction loads from the arguments.
        init(rootView);
        initAction();
        getLocalUserTrainingApi(pageNo);
        return rootView;
    }

    private void init(View rootView)
    {
        restAPI = APICalling.webServiceInterface();
        mainActivity = (MainActivity) getActivity();
        // Hides the activity footer while this screen is shown; getActivity() can return null if
        // the fragment is not attached.
        if (mainActivity != null)
            mainActivity.showFooter(false);

        inviteTextBack = rootView.findViewById(R.id.inviteTextBack);
        inviteTextName = rootView.findViewById(R.id.inviteTextName);
        inviteTextWeight = rootView.findViewById(R.id.inviteTextWeight);
        inviteTextAge = rootView.findViewById(R.id.inviteTextAge);
        inviteEditEmail = rootView.findViewById(R.id.inviteEditEmail);
        inviteTextSet = rootView.findViewById(R.id.inviteTextSet);
        inviteButtonRequest = rootView.findViewById(R.id.inviteButtonRequest);
        recycleInvites = rootView.findViewById(R.id.recycleInvites);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        recycleInvites.setLayoutManager(linearLayoutManager);
        resultsList = new ArrayList<>();

        recycleInvites.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = recycleInvites.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // Example: previousTotal is 0 and page 0 delivers 10 items, so totalItemCount is
                // 10 > 0; loading becomes false and previousTotal becomes 10.
                if (loading)
                {
                    if (totalItemCount > previousTotal)
                    {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }

                // Example: total 10, 6 children visible, first visible 0 gives 4 <= 0 + 5, so the
                // next page is requested. Setting loading back to true stops repeat requests until
                // the item count grows again.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
                {
                    // pageNo is raised before the request so that apiCallback sees a page above 0
                    // and appends to the list instead of clearing it.
                    pageNo = pageNo + 1;
                    customLoadMoreDataFromApi(pageNo, totalItemCount);
                    loading = true;
                }
            }
        });
    }

    private void initAction()
    {

        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            // Both models arrive as Serializable extras under the keys "userData" and
            // "loginUserData".
            userData = (ServerUserModel) bundle.getSerializable("userData");
            loginUserData = (UserModel) bundle.getSerializable("loginUserData");

            if (userData != null)
            {
                if (userData.getName() != null && userData.getName().length() > 0)
                {
                    inviteTextName.setText(userData.getName());
                    inviteTextSet.setText(userData.getName() + "'s " + getString(R.string.training_set));
                }

                if (userData.getEmail() != null && userData.getEmail().length() > 0)
                    inviteEditEmail.setText(userData.getEmail());

                if (userData.getDob() != null && userData.getDob().length() > 0)
                {
                    String dob = userData.getDob();
                    // The date of birth is parsed with the pattern dd/MM/yy; when it is missing,
                    // the label shows 0 years.
                    String age = WVDateLib.getAgeFormatt(dob, "dd/MM/yy");
                    inviteTextAge.setText(age + " " + getString(R.string.years));
                } else
                    inviteTextAge.setText("0" + " " + getString(R.string.years));

                // A weight of 0 leaves the layout's text unchanged; a unit of 0 selects kilograms,
                // and any other unit selects pounds.
                if (userData.getWeight() != 0)
                {
                    if (userData.getWeightUnit() == 0)
                        inviteTextWeight.setText(userData.getWeight() + " " + getString(R.string.kg));
                    else
                        inviteTextWeight.setText(userData.getWeight() + " " + getString(R.string.lb));
                }
            }
        }

        inviteTextBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mainActivity != null)
                    mainActivity.onBackPressed();
            }
        });

        inviteButtonRequest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the empty-field and invalid-format messages, with the flag set to true;
                // the request proceeds only if the field holds a valid address.
                if (WValidationLib.isEmailAddress(inviteEditEmail, getString(R.string.enter_email), getString(R.string.enter_email_valid), true))
                {
                    // The request is sent only when the logged-in user has a non-empty email,
                    // which goes along as the registering user's address.
                    if (loginUserData.getEmail() != null && loginUserData.getEmail().length() > 0)
                        updateLocalUserEmailApi(loginUserData.getFirstName(), loginUserData.getEmail());
                }
            }
        });
    }

    /**
     * Stores the page into the field that apiCallback reads, then fetches it. The log shows the
     * page and the item count when the fetch began.
     */
    private void customLoadMoreDataFromApi(int pageNo, int totalItemCount)
    {
        try
        {
            this.pageNo = pageNo;
            getLocalUserTrainingApi(this.pageNo);
            CommonMethods.showLogs("get total counts", " get total counts  " + pageNo + "  " + totalItemCount);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void updateLocalUserEmailApi(String register_user_name, String register_user_email)
    {
        try
        {
            // Must run before the call so the response is routed to this fragment's apiCallback.
            mainActivity.app.setApiCallback(this);
            // getHashMapObject takes alternating key and value arguments. The local email is read
            // from the editable field, so an address the user typed replaces the stored one.
            HashMap<String, Object> objectHashMap = mainActivity.apiCalling.
                    getHashMapObject("user_id", mainActivity.appUserId
                            , "l_u_id", userData.getLUId()
                            , "device_token", userData.getDeviceToken()
                            , "local_user_email", inviteEditEmail.getText().toString()
                            , "local_user_name", inviteTextName.getText().toString()
                            , "register_user_email", register_user_email
                            , "register_user_name", register_user_name);

            // The endpoint name from resources also serves as the tag given to callAPI, and
            // apiCallback matches on that tag.
            Call<JsonElement> elementCall = restAPI.postApi(getString(R.string.api_updateLocalUserEmail), objectHashMap);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, elementCall, getString(R.string.api_updateLocalUserEmail));
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void getLocalUserTrainingApi(int pageNo)
    {
        try
        {
            // Re-registering here makes sure page responses come to this fragment, even if another
            // screen registered in the meantime.
            mainActivity.app.setApiCallback(this);
            HashMap<String, Object> objectHashMap = mainActivity.apiCalling.
                    getHashMapObject("user_id", mainActivity.appUserId
                            , "page", pageNo
                            , "device_token", userData.getDeviceToken()
                            , "l_u_id", userData.getLUId());

            Call<JsonElement> elementCall = restAPI.postApi(getString(R.string.api_getLocalUserTrainingSet), objectHashMap);
            if (mainActivity.apiCalling != null)
                mainActivity.apiCalling.callAPI(mainActivity.app, elementCall, getString(R.string.api_getLocalUserTrainingSet));
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void apiCallback(JsonObject jsonObject, String apiCalled)
    {
        // Responses are told apart only by the endpoint tag string passed to callAPI.
        if (apiCalled.equals(getString(R.string.api_getLocalUserTrainingSet)))
        {
            // Status 1 carries a "set_list" array, status 0 means no data, and any other value
            // shows a toast on the first page only.
            int status = jsonObject.get("status").getAsInt();
            if (status == 1)
            {
                try
                {
                    List<TrainingLocalDataModel> trainingLocalDataModelList = mainActivity.apiCalling.getDataList(jsonObject, "set_list", TrainingLocalDataModel.class);
                    // On page 0 the counter and list are reset so a reload replaces the old rows;
                    // later pages append to them.
                    if (pageNo == 0)
                    {
                        previousTotal = 0;
                        resultsList.clear();
                    }
                    resultsList.addAll(trainingLocalDataModelList);
                    setInviteAdapter();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            } else if (status == 0)
            {
                // An empty reply on a later page leaves the loaded rows in place; only an empty
                // first page clears the list and refreshes the adapter.
                if (pageNo == 0)
                {
                    previousTotal = 0;
                    resultsList.clear();
                    setInviteAdapter();
                }
            } else
            {
                if (pageNo == 0)
                    CommonMethods.showToast(getActivity(), getString(R.string.no_record_found));
            }
        } else if (apiCalled.equals(getString(R.string.api_updateLocalUserEmail)))
        {
            int status = jsonObject.get("status").getAsInt();

            if (status == 1)
            {
                try
                {
                    // A toast appears only when the server reports email_send as 1; if the field
                    // is absent, the exception is caught and printed.
                    int email_send = jsonObject.get("email_send").getAsInt();
                    if (email_send == 1)
                        CommonMethods.showToast(getActivity(), getString(R.string.request_send_successfully));
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The adapter is created once, bound to resultsList; later calls only notify it, because the
     * list was changed in place.
     */
    private void setInviteAdapter()
    {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        else
        {
            // The fragment itself is passed to the adapter along with the shared list.
            adapter = new InviteUserAdapter(getActivity(), resultsList, this);
            recycleInvites.setAdapter(adapter);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mainActivity != null)
            // 8 identifies this fragment in MainActivity
            mainActivity.setCurrentFragment(8);
    }
}
