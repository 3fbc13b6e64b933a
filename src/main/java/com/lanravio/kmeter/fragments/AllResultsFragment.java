/*
 * Shows a paged, searchable list of training sets fetched from the server for a user chosen in the
 * header, and lets the user delete a set or open its reps in WorkoutDataFragment. Every request
 * goes through mainActivity.apiCalling with this fragment registered as callback, and apiCallback
 * tells the responses apart by their tag string. pageNo, previousTotal and loading drive endless
 * scrolling: page 0 replaces the list and higher pages append to it. At start-up the fragment
 * requests page 0 and the signed-in user's details; a successful details reply then requests the
 * client list that fills the user picker.
 */
package com.lanravio.kmeter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.activities.SplashActivity;
import com.lanravio.kmeter.adapters.AllResultAdapter;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.interfaces.FragmentPopupCallback;
import com.lanravio.kmeter.model.TrainingDataModel;
import com.lanravio.kmeter.model.TrainingRepModel;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.utils.CommonMethods;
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

public class AllResultsFragment extends Fragment implements FragmentPopupCallback, APICallback{
	private  EditText edSearchText;
	private  TextView resultTextBack, resultTextName;
	private  ImageView imageSearch,imageCancel;

	private  RecyclerView recycleResults;
	private  LinearLayoutManager linearLayoutManager;
	/**
	 * Backing list shared with the adapter; it is mutated in place and the adapter is then
	 * notified or rebuilt.
	 */
	private  List<TrainingDataModel> resultsList;
	/**
	 * Users offered in the header picker: the signed-in user first, then the clients appended by
	 * the getExistingClient reply.
	 */
	private ArrayList<UserModel> userList;
	
	private  AllResultAdapter adapter;

	/**
	 * 0 means a fresh query whose reply replaces resultsList; higher values append.
	 */
	private int pageNo = 0;

	private  RestAPI restAPI;
	private  MainActivity mainActivity;
	/**
	 * userId and coachId are always set together to the same selected user. setId, setUserId and
	 * removePos are captured by deleteItem and used only once the confirmation comes back.
	 */
	private String userId,setId,setUserId, searchKey = "",coachId ="";
	private int removePos;
	/**
	 * previousTotal is the item count when the last page arrived, and loading stays true from a
	 * request until the count grows past it.
	 */
	private int visibleItemCount,totalItemCount, previousTotal = 0,firstVisibleItem;
	private boolean loading = true;
	private int visibleThreshold = 5;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_athlete_result, container,
				false);
		init(v);
		initAction();
		return v;
	}

	private void init(View v) {
		restAPI = APICalling.webServiceInterface();
		mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.showFooter(true);
		}
		restAPI = APICalling.webServiceInterface();
		mainActivity = (MainActivity) getActivity();

		edSearchText = v.findViewById(R.id.edSearchText);
		resultTextBack = v.findViewById(R.id.resultTextBack);
		resultTextName = v.findViewById(R.id.resultTextName);
		imageSearch = v.findViewById(R.id.imageSearch);
		imageCancel = v.findViewById(R.id.imageCancel);

		recycleResults = v.findViewById(R.id.recycleResults);
		linearLayoutManager = new LinearLayoutManager(getActivity());

		recycleResults.setLayoutManager(linearLayoutManager);
		// Asks for the next page when the remaining unseen rows fall within visibleThreshold. For
		// example, with 20 items, 8 on screen and the first visible at 7, 20 - 8 = 12 <= 7 + 5, so
		// page pageNo+1 is requested.
		recycleResults.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView,
					int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				visibleItemCount = recycleResults.getChildCount();
				totalItemCount = linearLayoutManager.getItemCount();
				firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
				// loading clears only when the item count has grown past previousTotal, so a page
				// that adds no rows leaves loading true and no more pages are requested.
				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
					}
				}
				if (!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					// End of list. Load more items..
					pageNo = pageNo + 1;
					customLoadMoreDataFromApi(pageNo, totalItemCount);
					// Set right after the request so further scroll events do not fire duplicate
					// requests for the same page.
					loading = true;
				}
				Log.e("Yaeye!", "end called"
						+ visibleItemCount + " "
						+ totalItemCount + " "
						+ firstVisibleItem + " "
						+ previousTotal + " "
						+ pageNo);
			}
		});

		edSearchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edSearchText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		edSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key action restarts at page 0 with the searchKey kept current by the
				// TextWatcher.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					pageNo = 0;
					callGetTrainingSetApi(pageNo);
					return true;
				}
				return false;
			}
		});


		// Both lists exist before initAction sends the first requests, whose replies write into
		// them.
		resultsList = new ArrayList<TrainingDataModel>();

		userList = new ArrayList<UserModel>();
	}

	/**
	 * Records the page on the field as well, because apiCallback reads this.pageNo to choose
	 * between replacing and appending.
	 */
	private void customLoadMoreDataFromApi(int pageNo, int totalItemCount) {
		try {
			this.pageNo = pageNo;
			callGetTrainingSetApi(this.pageNo);
			CommonMethods.showLogs("get total counts", " get total counts  " + pageNo + "  " + totalItemCount);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initAction() {
		edSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only records the text; no request is sent until the search action or the search
				// icon.
				searchKey = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		imageCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// setText("") also fires the TextWatcher, which resets searchKey, so the page-0
				// reload runs unfiltered; with the box already empty nothing happens.
				if (edSearchText.getText().toString().length() > 0) {
					edSearchText.setText("");
					pageNo = 0;
					callGetTrainingSetApi(pageNo);
				}
			}
		});


		imageSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				pageNo = 0;
				callGetTrainingSetApi(pageNo);
			}
		});
		resultTextBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() != null)
					((MainActivity) getActivity()).onBackPressed();
			}
		});

		// Starts on the signed-in user's own sets; both requests share the single registered
		// callback and are told apart by tag.
		pageNo = 0;
		userId = mainActivity.appUserId;
		coachId = mainActivity.appUserId;
		callGetTrainingSetApi(pageNo);
		callGetUserDetailApi();

		resultTextName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mainActivity.showUserListAlert(AllResultsFragment.this, "", "", true, false, getString(R.string.select_training_users), "", userList);
			}
		});
	}

	/**
	 * Appended pages only notify the existing adapter; page 0, or the first load, builds a new
	 * adapter over the same resultsList.
	 */
	private void setResultAdapter() {
		if (adapter != null && pageNo > 0) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new AllResultAdapter(getActivity(), resultsList, this);
			adapter.setMode(Attributes.Mode.Single);
			recycleResults.setAdapter(adapter);
		}

	}

	/**
	 * Leaves the header text unchanged when the first name is null or empty.
	 */
	private void setUserName(UserModel userModel) {
		if (userModel.getFirstName() != null && !userModel.getFirstName().equals("")
				&& userModel.getFirstName().length() > 0) {
			resultTextName.setText(String.valueOf(userModel.getFirstName()));
		}
	}

	/**
	 * pos indexes resultsList directly, so it must refer to the list as currently displayed.
	 */
	public void performItemClick(int pos) {
		displayDetails(resultsList.get(pos));
	}

	/**
	 * Copies each rep's seven measures into parallel lists through Double.valueOf, so index i in
	 * every list belongs to rep i, then shows WorkoutDataFragment in frame_container with the set
	 * attached.
	 */
	private void displayDetails(TrainingDataModel temp){
		ArrayList<Double> mForce = new ArrayList<Double>();
		ArrayList<Double> mPowerAvg = new ArrayList<Double>();
		ArrayList<Double> mPowerMxCon = new ArrayList<Double>();
		ArrayList<Double> mPowerMxEcc = new ArrayList<Double>();
		ArrayList<Double> mRange = new ArrayList<Double>();
		ArrayList<Double>mSpeed = new ArrayList<Double>();
		ArrayList<Double>mTime = new ArrayList<Double>();

		List<TrainingRepModel> repList = temp.getTrainingRep();
		for (int i = 0; i < repList.size(); i++) {
			TrainingRepModel model = repList.get(i);
			mTime.add(Double.valueOf(model.getDuration()));
			mPowerAvg.add(Double.valueOf(model.getPowerAvg()));
			mPowerMxCon.add(Double.valueOf(model.getPowerCon()));
			mPowerMxEcc.add(Double.valueOf(model.getPowerEcc()));
			mSpeed.add(Double.valueOf(model.getPeakSpeed()));
			mRange.add(Double.valueOf(model.getRepRange()));
			mForce.add(Double.valueOf(model.getRepForce()));
		}


		WorkoutDataFragment workoutDataFragment = new WorkoutDataFragment();
		FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
		// Adding to the back stack lets Back return to this list instead of leaving the screen.
		transaction.addToBackStack(null);
		workoutDataFragment.setForceArray(mForce);
		workoutDataFragment.setPowerAvgArray(mPowerAvg);
		workoutDataFragment.setPowerMaxConArray(mPowerMxCon);
		workoutDataFragment.setPowerMaxEccArray(mPowerMxEcc);
		workoutDataFragment.setRepRangeArray(mRange);
		workoutDataFragment.setRepSpeedArray(mSpeed);
		workoutDataFragment.setRepTimeArray(mTime);
		workoutDataFragment.setFromResultsList(true);
		workoutDataFragment.trainingSet = temp;
		workoutDataFragment.setFromResultsList(true);
		transaction.replace(R.id.frame_container, workoutDataFragment).commit();
	}




	private void callDeleteTrainingSetApi() {
		try {
			mainActivity.app.setApiCallback(this);
			// setUserId is the owner of the row chosen in deleteItem, which may differ from the
			// user chosen in the header.
			HashMap<String, Object> map = mainActivity.apiCalling.getHashMapObject("user_id", setUserId, "set_id", setId);
			Call<JsonElement> call = restAPI.postApi(getString(R.string.api_deleteTrainingSet), map);
			if(mainActivity.apiCalling!=null)
			mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_deleteTrainingSet));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the selected user, the coach id, the current searchKey and the page number; the reply
	 * arrives in apiCallback under the api_getTraningSetList tag.
	 */
	private void callGetTrainingSetApi(int pageNo) {
		try {
			mainActivity.app.setApiCallback(this);
			HashMap<String, Object> map = mainActivity.apiCalling.getHashMapObject("user_id", userId, "coach_id", coachId, "search_key", searchKey, "page", pageNo);
			Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getTraningSetList), map);
			if(mainActivity.apiCalling!=null)
				mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getTraningSetList));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the signed-in user's clients for the picker; its reply appends to userList.
	 */
	private void callGetMyClientsApi() {
		try {
			mainActivity.app.setApiCallback(this);
			HashMap<String, Object> map = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
			Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getExistingClient), map);
			if(mainActivity.apiCalling!=null)
				mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getExistingClient));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Always asks about the signed-in user, not the user currently selected in the header.
	 */
	private void callGetUserDetailApi() {

		try {
			mainActivity.app.setApiCallback(this);
			HashMap<String, Object> map = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
			Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getUserDetails), map);
			if(mainActivity.apiCalling!=null)
				mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getUserDetails));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Every branch reads "status" and "msg", and status 1 is taken as success.
	 */
	@Override
	public void apiCallback(JsonObject responseObject, String tag) {
		int success;
		String msg;
		if (tag.equals(getString(R.string.api_getTraningSetList))) {
			success = responseObject.get("status").getAsInt();
			msg = responseObject.get("msg").getAsString();
			if (success == 1) {
				try {
					List<TrainingDataModel>  listData = mainActivity.apiCalling.getDataList(responseObject, "userdetail", TrainingDataModel.class);
					// A page-0 reply resets previousTotal as well as the list, so the scroll
					// threshold is measured against the new list.
					if(pageNo == 0){
						previousTotal = 0;
						resultsList.clear();
					}
					resultsList.addAll(listData);
					setResultAdapter();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (success == 0) {
				// An empty first page clears the screen; a failed later page leaves the list as it
				// was.
				if(pageNo == 0){
					previousTotal = 0;
					resultsList.clear();
					setResultAdapter();
				}
			}

		} else if (tag.equals(getString(R.string.api_deleteTrainingSet))) {
			success = responseObject.get("status").getAsInt();
			msg = responseObject.get("msg").getAsString();

			if (success == 1) {
				try {
					CommonMethods.showToast(getActivity(),msg);
					// removePos was stored by deleteItem when the prompt opened, so it indexes the
					// list as it was then.
					resultsList.remove(removePos);
					setResultAdapter();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
					CommonMethods.showToast(getActivity(),msg);
				}
		}else if (tag.equals(getString(R.string.api_getUserDetails))) {
			success = responseObject.get("status").getAsInt();
			msg = responseObject.get("msg").getAsString();
			if (success == 1) {
				try {
					String Status = responseObject.get("userdetail").getAsJsonObject().get("status").getAsString();
					// A "status" of "0" inside userdetail opens the deactivation prompt, whose OK
					// logs the user out.
					if(Status.equals("0")){
						mainActivity.show2ButtonAlert(this, "", getString(R.string.deactivate_by_admin), getString(R.string.date_ok), getString(R.string.cancel), getString(R.string.deactivate_by_admin));

					}else {
						JsonObject jsonObject = responseObject.getAsJsonObject("userdetail");
						UserModel model = mainActivity.apiCalling.getDataObject(jsonObject, UserModel.class);
						// Copies the id into userId and coachId because the picker callback reads
						// getUserId when this entry is chosen.
						model.setUserId(model.getId());
						model.setCoachId(model.getId());

						// The client request is sent only after userList is reset to the signed-in
						// user, so the clients are appended after that entry.
						userList.clear();
						userList.add(model);
						setUserName(model);
						callGetMyClientsApi();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				CommonMethods.showToast(getActivity(),msg);
			}
		}else if (tag.equals(getString(R.string.api_getExistingClient))) {
			success = responseObject.get("status").getAsInt();
			msg = responseObject.get("msg").getAsString();
			if (success == 1) {
				try {
					List<UserModel> listData = mainActivity.apiCalling.getDataList(responseObject, "userdetail", UserModel.class);
					userList.addAll(listData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (userList != null) {
					userList.size();
				}
			}
		}
	}

	/**
	 * Deletion is deferred: the prompt is tagged all_results and the request goes out only when
	 * the answer is "yes".
	 */
	public void deleteItem(int position) {
		setId = resultsList.get(position).getId();
		setUserId = resultsList.get(position).getUserId();
		removePos=position;
		mainActivity.show2ButtonAlert(this, getString(R.string.delete_training_data), getString(R.string.sure_delete_training), getString(R.string.yes), getString(R.string.no),getString(R.string.all_results));
	}

	@Override
	public void onFragmentPopupCallback(String response, String tag, String type) {
		if (tag.equals(getString(R.string.all_results))) {
			if (response.equals(getString(R.string.yes))) {
				callDeleteTrainingSetApi();
			}
		} else if (tag.equals(getString(R.string.select_training_users))) {
			// The response is the chosen user as JSON; the list reloads from page 0 for that user,
			// keeping the current searchKey.
			UserModel model = new Gson().fromJson(response, UserModel.class);
			resultTextName.setText(model.getFirstName());
			pageNo = 0;
			userId = model.getUserId();
			coachId = model.getUserId();
			callGetTrainingSetApi(pageNo);

		} else if (tag.equals(getString(R.string.deactivate_by_admin)) && response.equals(getString(R.string.date_ok))) {
			// OK logs out: the stored preferences and the whole local database are wiped, and the
			// app restarts at the splash screen in a cleared task.
			if (getActivity() != null) {
				getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE).edit().clear().apply();
				new MyDatabaseHelper(getActivity()).deleteAllData();
				Intent intent = new Intent(getActivity(), SplashActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				getActivity().finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mainActivity != null) {
			// Marks footer slot 1 as selected each time the fragment returns to the foreground.
			mainActivity.selectFooterIcon(1);
		}
	}
}
