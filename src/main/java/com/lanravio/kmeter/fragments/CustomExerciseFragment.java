/*
 * Shows the user's custom exercises in a swipeable list and lets them add, rename or delete
 * entries through popups that MainActivity shows. onCreateView wires the views and then asks the
 * server for the list. Popup answers come back in onFragmentPopupCallback, which sends the
 * matching request. Every request first registers this fragment as the app's API callback, and
 * apiCallback routes each reply by its API name. The row picked by editExercise or deleteItem is
 * held in id and removePos until the request and its reply use it.
 */
package com.lanravio.kmeter.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.adapters.ExcerciseAdapter;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.interfaces.FragmentPopupCallback;
import com.lanravio.kmeter.model.ExcerciseModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public class CustomExerciseFragment extends Fragment implements FragmentPopupCallback, APICallback {

    /**
     * Built from APICalling in init; each request method posts through it.
     */
    private RestAPI restAPI;
    private List<ExcerciseModel> exerciseList;
    private RecyclerView recycleExercise;
    private LinearLayoutManager linearLayoutManager;
    private ExcerciseAdapter excerciseAdapter;
    private TextView resultTextBack;
    private ImageView imagePlus;


    /**
     * Together with loading, tracks the item count seen by the scroll listener.
     */
    private int previousTotal = 0;
    /**
     * Starts true, and the scroll listener clears it the first time the count grows; nothing in
     * this class sets it back to true.
     */
    private boolean loading = true;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    private MainActivity mainActivity;
    /**
     * Server id of the row last chosen in editExercise or deleteItem, sent by the edit and delete
     * requests.
     */
    private String id;
    /**
     * Adapter position of the row last chosen; only the delete reply reads it.
     */
    private int removePos;


    /**
     * init must run before initAction, because initAction attaches listeners to the views that
     * init finds and uses mainActivity.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_exercise, container, false);
        init(view);
        initAction();
        return view;
    }

    private void init(View view) {
        restAPI = APICalling.webServiceInterface();
        // Only the footer call checks for null; the click handlers and request methods use
        // mainActivity directly.
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.showFooter(true);
        }

        resultTextBack = view.findViewById(R.id.resultTextBack);
        imagePlus = view.findViewById(R.id.imagePlus);

        recycleExercise = view.findViewById(R.id.recycleExcercise);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recycleExercise.setLayoutManager(linearLayoutManager);
        exerciseList = new ArrayList<>();
        // Reset on each new view, so setResultAdapter builds an adapter for this RecyclerView and
        // list instead of notifying one bound to an earlier view.
        excerciseAdapter = null;

        recycleExercise.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // These counts come from the layout manager on every scroll.
                visibleItemCount = recycleExercise.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();


                // For example, with previousTotal 0 and 10 rows loaded, the first scroll sees 10 >
                // 0, clears loading and stores 10 in previousTotal.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }


                // Logs the counts on every scroll, whatever the loading state.
                Log.e("Yaeye!", "end called" + visibleItemCount + " " + totalItemCount + " " + firstVisibleItem + " " + previousTotal + " ");


            }
        });
    }

    private void initAction() {

        imagePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last two strings are the popup action and its starting text; add_exercise is
                // the same action string that onFragmentPopupCallback matches.
                mainActivity.showAlert(CustomExerciseFragment.this, getString(R.string.add_exercise),
                        "", "", getString(R.string.add),
                        getString(R.string.exercise_name), true, true, getString(R.string.add_exercise), "");
            }
        });

        resultTextBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }

            }
        });

        // Loads the list once the listeners are in place; the reply arrives in apiCallback.
        callGetCustomExerciseApi();


    }

    private void callDeleteCustomExerciseApi() {
        try {
            // Registers this fragment before the call so the reply reaches apiCallback, where the
            // API name passed to callAPI selects the branch.
            mainActivity.app.setApiCallback(this);
            // Sends the user id and the id stored by deleteItem.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId,
                    "id", id);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_removeCustomExercise), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_removeCustomExercise));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callEditCustomExerciseApi(String exerciseName) {
        try {
            mainActivity.app.setApiCallback(this);
            // The id here is the one editExercise stored; the new title comes from the popup text.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId,
                    "title", exerciseName, "id", id);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_editCustomExercise), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_editCustomExercise));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callAddCustomExerciseApi(String exerciseName) {
        try {
            mainActivity.app.setApiCallback(this);
            // Adding sends only the user id and title; no row id is involved.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId,
                    "title", exerciseName);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_addCustomExercise), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_addCustomExercise));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call creates and attaches the adapter, and later calls only tell it that the list
     * changed.
     */
    private void setResultAdapter() {

        if (excerciseAdapter != null) {//to refresh recycleView

            excerciseAdapter.notifyDataSetChanged();


        } else {
            // Built once per view, on the list that view's init made; later calls only notify.
            excerciseAdapter = new ExcerciseAdapter(getActivity(), exerciseList, CustomExerciseFragment.this);
            // In the swipe library, Single mode keeps no more than one row swiped open at a time.
            excerciseAdapter.setMode(Attributes.Mode.Single);
            recycleExercise.setAdapter(excerciseAdapter);
        }
    }


    private void callGetCustomExerciseApi() {
        try {
            mainActivity.app.setApiCallback(this);
            // Only the user id is sent, so the reply holds that user's whole list.
            HashMap<String, Object> params = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getCustomExercise), params);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getCustomExercise));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void apiCallback(JsonObject response, String apiName) {

        // Both keys are read before any branch, so a reply that lacks either one throws here.
        int status = response.get("status").getAsInt();
        String message = response.get("msg").getAsString();

        if (apiName.equals(getString(R.string.api_getCustomExercise))) {
            if (status == 1) {
                try {
                    // Rows are parsed from the data array of the reply.
                    List<ExcerciseModel> responseList = mainActivity.apiCalling.getDataList(response, "data", ExcerciseModel.class);
                    // Refilled in place rather than replaced, because exerciseList is the object
                    // given to the adapter's constructor.
                    exerciseList.clear();
                    exerciseList.addAll(responseList);
                    setResultAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (status == 0) {
                // The current list stays as it was; a status other than 0 or 1 shows nothing.
                CommonMethods.showToast(getActivity(), getString(R.string.no_record_found));
            }
        } else if (apiName.equals(getString(R.string.api_removeCustomExercise))) {
            if (status == 1) {
                try {
                    CommonMethods.showToast(getActivity(), message);
                    // Drops the row by the position recorded in deleteItem, and the phone's copy
                    // that the results' exercise list offers; the list is not fetched again.
                    exerciseList.remove(removePos);
                    new MyDatabaseHelper(getActivity()).deleteExercise(id);
                    setResultAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A failed delete shows the server's message and leaves the list unchanged.
                CommonMethods.showToast(getActivity(), message);
            }

        } else if (apiName.equals(getString(R.string.api_editCustomExercise))) {
            if (status == 1) {
                try {
                    CommonMethods.showToast(getActivity(), getString(R.string.exercise_updated_success));
                    // A successful edit loads the whole list again instead of changing one row.
                    callGetCustomExerciseApi();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (status == 3) {
                CommonMethods.showToast(getActivity(), message);

            } else {
                CommonMethods.showToast(getActivity(), getString(R.string.nothing_updated_success));
            }

        } else if (apiName.equals(getString(R.string.api_addCustomExercise))) {
            if (status == 1) {
                try {
                    CommonMethods.showToast(getActivity(), getString(R.string.exercise_added_success));
                    // As with edit, a new exercise appears only after the list has been loaded
                    // again.
                    callGetCustomExerciseApi();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (status == 3) {
                CommonMethods.showToast(getActivity(), message);

            } else {
                CommonMethods.showToast(getActivity(), getString(R.string.nothing_added_success));
            }

        }
    }

    /**
     * Stores the row's id and position and opens the edit popup filled with its current title; the
     * request waits until onFragmentPopupCallback returns non-empty text.
     */
    public void editExercise(int position) {
        id = exerciseList.get(position).getId();
        String title = exerciseList.get(position).getTitle();
        removePos = position;
        mainActivity.showAlert(CustomExerciseFragment.this, getString(R.string.edit_exercise),
                "", "", getString(R.string.edit),
                getString(R.string.exercise_name), true, true, getString(R.string.edit_exercise), title);
    }


    /**
     * Stores the row's id and position and asks for confirmation; the delete goes ahead only if
     * the answer is the yes string.
     */
    public void deleteItem(int position) {
        id = exerciseList.get(position).getId();
        removePos = position;
        mainActivity.show2ButtonAlert(CustomExerciseFragment.this, getString(R.string.delete_exercise),
                getString(R.string.sure_delete_exercise), getString(R.string.yes), getString(R.string.no),
                getString(R.string.delete_exercise));
    }

    /**
     * Handles the result of a popup shown through the activity.
     */
    @Override
    public void onFragmentPopupCallback(String result, String action, String uniqueId) {

        // Branches on the action string given to the popup; the add and edit branches ignore empty
        // text.
        if (action.equals(getString(R.string.add_exercise))) {
            if (result.length() > 0) {
                callAddCustomExerciseApi(result);
            }
        } else if (action.equals(getString(R.string.delete_exercise))) {
            // Any answer other than the yes string, such as no, sends nothing.
            if (result.equals(getString(R.string.yes))) {
                callDeleteCustomExerciseApi();
            }
        } else if (action.equals(getString(R.string.edit_exercise))) {
            if (result.length() > 0) {
                // Relies on the id that editExercise stored when the popup opened.
                callEditCustomExerciseApi(result);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the activity's current-fragment value is set again whenever
        // this fragment returns to the front.
        if (mainActivity != null) {
            mainActivity.setCurrentFragment(6);
        }
    }

}
