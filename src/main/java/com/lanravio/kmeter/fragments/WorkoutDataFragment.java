/*
 * Shows the results of one training set, lets the user attach VAS and EPS ratings, a comment, a
 * user and an exercise, and saves the set or shares a screenshot of it. The owner first hands over
 * the per-repetition arrays through the setters and, for a saved set, trainingSet and
 * setFromResultsList(true). onCreateView then runs init, which ends in setSharedData; that loads
 * user, exercise and inertia and computes averages, maxima and derived values. initAction then
 * wires the listeners and draws per-repetition bar graphs from those values. Results go to the
 * on-screen views and to a detached image layout copy. Saving recomputes averages and adds a new
 * set (locally when offline) or updates a saved one, with server replies arriving in apiCallback.
 */
package com.lanravio.kmeter.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.interfaces.FragmentPopupCallback;
import com.lanravio.kmeter.interfaces.UserInteractCallback;
import com.lanravio.kmeter.model.ExerciseModel;
import com.lanravio.kmeter.model.TrainingDataModel;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.Constants;
import com.lanravio.kmeter.utils.WFileUtils;
import com.lanravio.kmeter.utils.WNetworkCheck;
import com.lanravio.kmeter.utils.WVDateLib;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import retrofit2.Call;

/**
 * Receives list choices through onFragmentPopupCallback, server replies through apiCallback and
 * interaction notices through onUserInteractCallback. The first two change fields that later saves
 * send, and the third stops the pending auto-save.
 */
public class WorkoutDataFragment extends Fragment implements FragmentPopupCallback, APICallback,UserInteractCallback {

    private RestAPI restAPI;

    private TextView textAvgPower;
    private TextView textConcretricPower;
    private TextView textEccentricPower;
    private TextView textPeakOverload;
    private TextView textRelativePeakPower;
    private TextView textAvgForce;
    private TextView textRangeMotion;
    private TextView textAvgSpeed;
    private TextView textPeakSpeed;
    private TextView textGeneratedEnergy;
    private TextView textRepetitions;
    private TextView textRepTime;
    private TextView textInertia;
    private TextView textVas;
    private EditText editComment;
    private ImageView imageProfile;
    private ImageView imageWorkSet;
    private TextView imageNextSet;
    private LinearLayout llViewMore;
    private LinearLayout llMoreOrLess;
    private ScrollView workScrollView;
    private TextView textResult;
    private TextView textDate;

    private LinearLayout lLAvgPower;
    private LinearLayout lLPeakPower;
    private LinearLayout lLAvgForce;
    private LinearLayout lLGraph;

    private TextView tvMoreOrLess;
    private TextView tvAvgPower;
    private TextView tvPeakPower;
    private TextView tvAvgForce;
    private TextView tvInertia;
    private TextView tvReps;

    /**
     * Holds the last screenshot made by showView; being static, it outlives this fragment instance
     * and is shared by every instance.
     */
    public static Bitmap bitScroll;
    public static boolean saved;
    /**
     * Detached copy of result_image_layout, inflated in init with no parent. The fields ending in
     * Image point into it and receive the same results as the on-screen views, except that powers
     * there are truncated instead of rounded.
     */
    private View imageView;
    private RelativeLayout parent;


    private ScrollView resultScrollView;

    private TextView textAvgPowerImage;
    private TextView textConcretricPowerImage;
    private TextView textEccentricPowerImage;
    private TextView textPeakOverloadImage;
    private TextView textRelativePeakPowerForImage;
    private TextView textAvgForceImage;
    private TextView textRangeMotionImage;
    private TextView textAvgSpeedImage;
    private TextView textPeakSpeedImage;
    private TextView textGeneratedEnergyImage;
    private TextView textRepetitionsImage;
    private TextView textRepTimeImage;
    private TextView textInertiaImage;
    private TextView textVasImage;
    private TextView tvAvgPowerImage;
    private TextView tvPeakPowerImage;
    private TextView tvAvgForceImage;
    private TextView tvInertiaImage;
    private TextView tvRepsImage;
    private LinearLayout lLAvgPowerImage;
    private LinearLayout lLPeakPowerImage;
    private LinearLayout lLAvgForceImage;
    private LinearLayout lLGraphImage;
    private View averagePowerViewForImage;
    private LinearLayout averagePowerLinearLayoutForImage;
    private RelativeLayout averagePowerLayoutForImage;
    private TextView tvapvForImage;

    private String coachId;
    private String userId;
    private String userName;
    private String exerciseName;
    private String exerciseId;
    private String dateStr;
    private String deviceName;
    private String inertiaValueString;
    /**
     * Body weight in whole kilograms, used as the divisor of relative peak power. For a new set
     * setSharedData converts it from the stored user value; for a saved set it is taken as stored.
     */
    private int weight;
    private int weightUnit;
    /**
     * VAS and EPS ratings chosen in the popup; -1 means no rating and is shown as N.A. A seek
     * bar's progress is the rating plus one, so progress 0 maps back to -1.
     */
    private int alertValueVas;
    private int alertValueEps;
    private int numReps;
    /**
     * Repetition count loaded from preferences (default 10) for a new set, or from a saved set's
     * repetitions.
     */
    private int stopAtReps;

    private TextView textShare;
    private TextView textEdit;
    private ImageView imLeftDownArrow;
    private ImageView imRightDownArrow;
    private LinearLayout alertLinearWorkOut;

    private EditText alertEditComment;
    private TextView alertTextName;
    private TextView alertTextExercise;
    private TextView alertTextVasValue;
    private TextView alertTextEpsValue;
    private TextView alertTextVas;
    private TextView alertTextEps;
    private SeekBar alertSeekEps;
    private SeekBar alertSeekVas;
    private Button alertButtonSubmit;
    private Button alertButtonCancel;

    /**
     * Screen height in landscape or width in portrait, minus 100 dp, in pixels. drawGraphs uses it
     * only to compare concentric and eccentric bar heights; any other orientation value leaves it
     * at 0.
     */
    double pixelsForLandscapeGraph;

    /**
     * Reused list for the exercise popup; it is cleared and refilled from the database on each
     * tap.
     */
    private ArrayList<ExerciseModel> exerciseList;

    ArrayList<Double> velocityArray = new ArrayList<>();
    ArrayList<Double> timeArray = new ArrayList<>();
    ArrayList<Double> rotationArray = new ArrayList<>();
    /**
     * Per-repetition series handed in through the setters. Entry i of each list belongs to
     * repetition i, and the size of powerAvgArray sets the repetition count for all of them.
     */
    private ArrayList<Double> powerMaxConArray;
    private ArrayList<Double> powerMaxEccArray;
    private ArrayList<Double> powerAvgArray;
    private ArrayList<Double> repRangeArray;
    private ArrayList<Double> repSpeedArray;
    private ArrayList<Double> repTimeArray;
    private ArrayList<Double> forceArray;

    /**
     * True while the extra results section is expanded; flips on each tap of llMoreOrLess together
     * with the label text and the arrow rotation.
     */
    private boolean isLessShow;
    /**
     * The saved set on show when fromResultsList is true. setSharedData reads from it, and
     * choosing another user writes that user's weight, unit, coach, id and name back into it.
     */
    public TrainingDataModel trainingSet;
    /**
     * Chooses both the data source and the save path: a saved set reads trainingSet and is updated
     * on the server, while a new set reads preferences and the database and is added. init reads
     * it, so it must be set before the view is created.
     */
    private boolean fromResultsList;

    private MainActivity mainActivity;

    /**
     * Read from preferences for new sets only; false starts the five-second countdown that saves
     * the set without a tap.
     */
    private boolean showResult;
    /**
     * Largest per-repetition value of each series, found by setSharedData. drawGraphs divides 120
     * dp by these to scale every bar of the matching graph.
     */
    double maxAveragePower = 0;
    double maxConcentricPeakPower = 0;
    double maxEccentricPeakPower = 0;
    double maxAverageForce = 0;

    /**
     * Number of inertia pieces of each size read from preferences for a new set; setSharedData
     * multiplies each count by its Constants value and adds the products.
     */
    int xSmallCount, smallCount, midCount, largeCount, xlargeCount;

    /**
     * inertiaValue as text with zeros appended, so the three-decimal cut in setSharedData has
     * digits to take.
     */
    String total;

    private String TAG = "WorkoutDataFragment";
    /**
     * Set averages and derived values. setSharedData and saveDataToLocal both recompute them from
     * the arrays; inertiaValue starts at 0.01 and keeps that value when a saved set stores no
     * inertia.
     */
    private double conPow = 0, eccPow = 0, avgPow = 0, avgForce = 0,
            peakOverload = 0, relativePeakPow = 0, inertiaValue = .01, peakSpeed = 0,
            repTime = 0, repRange = 0, avgSpeed = 0, workoutTime = 0;
    /**
     * Averages as text with zeros appended, built only by setSharedData. addTrainingSet cuts them
     * to one decimal, so setSharedData must have run before a new set is saved.
     */
    private String peakSpeedString = "", repTimeString = "", repRangeString = "", energyString = "";

    /**
     * Auto-save countdown, created only when show_results is false and null otherwise, which is
     * why cancelTimer checks it.
     */
    private CountDownTimer cTimer = null;

    /**
     * Builds the screen in a fixed order: init finds the views and runs setSharedData, which
     * computes averages and maxima, and only then initAction wires listeners and calls drawGraphs,
     * which scales bars by those maxima. The setters and setFromResultsList therefore have to be
     * called before this runs.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_workout, container, false);
        init(v);
        // Must follow init, because the listeners and graphs use views and values that init
        // prepares.
        initAction();
        return v;
    }

    /**
     * Attaches every click and text listener and ends by drawing the graphs, which need the values
     * computed during init.
     */
    private void initAction() {
        llMoreOrLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the expanded state: the label switches between more and less, both
                // arrows turn by 180 degrees, and the scroll view jumps to the bottom or the top.
                if (!isLessShow) {
                    isLessShow = true;
                    tvMoreOrLess.setText(getResources().getString(R.string.less));
                    imLeftDownArrow.setRotation(180);
                    imRightDownArrow.setRotation(180);
                    // Posting queues the scroll on the view's message queue, so it runs after the
                    // current layout pass rather than before the new content has been measured.
                    workScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            workScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                } else {
                    isLessShow = false;
                    tvMoreOrLess.setText(getResources().getString(R.string.more));
                    imLeftDownArrow.setRotation(0);
                    imRightDownArrow.setRotation(0);
                    workScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            workScrollView.fullScroll(View.FOCUS_UP);
                        }
                    });
                }
            }
        });
        textResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToBack();
            }
        });
        imageNextSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDataToLocal();
            }
        });
        textShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage write permission this tap only asks for it and takes no
                // screenshot.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQUEST_CODE);
                } else {
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    boolean isResearchMode = sharedPreferences.getBoolean("research_mode", false);
                    // With the research_mode preference on, a tap does nothing. Otherwise the app
                    // folder is created when missing and showView captures and shares the results.
                    if (!isResearchMode) {
                        if (!WFileUtils.directoryExist(getResources().getString(R.string.app_name))) {
                            WFileUtils.createApplicationFolder(getResources().getString(R.string.app_name));
                        }

                        showView();

                    }
                }
            }
        });
        // Tapping the popup container hides it without saving anything; saving from the popup
        // happens only through Submit.
        alertLinearWorkOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertLinearWorkOut.setVisibility(View.GONE);
            }
        });
        // Mirrors every edit of the on-screen comment into the popup's comment box, so the popup
        // opens with the current text. Submit copies the text back the other way, which fires this
        // watcher once more with the same text.
        editComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                alertEditComment.setText(editComment.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // For a new set the popup comment starts empty; for a saved set it keeps the stored
        // comment that setSharedData loaded.
        textEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertLinearWorkOut.setVisibility(View.VISIBLE);
                if(!fromResultsList){
                    alertEditComment.setText("");
                }
                setPopupWorkOutData();
            }
        });

        imageWorkSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToBack();
            }
        });
        // Swaps in the profile screen in the activity's container and puts the transaction on the
        // back stack, so Back returns to these results.
        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileFragment profileFragment = new ProfileFragment();
                FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.frame_container, profileFragment).commit();
            }
        });
        // Each of the three tabs passes exactly one flag set to 1, so one graph layout is visible
        // at a time.
        lLAvgPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTabsClick(1,0,0);
            }
        });
        lLPeakPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTabsClick(0,1,0);
            }
        });
        lLAvgForce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTabsClick(0,0,1);
            }
        });
        // Runs once per view creation; each call appends another set of bars to the graph rows.
        drawGraphs();

    }

    /**
     * Hides each graph layout whose flag is 0 and shows each whose flag is 1, giving lLGraph that
     * tab's background. If several flags were 1, the last one checked would set the background:
     * force over peak over average.
     */
    private void handleTabsClick(int isAvgPower ,int isPeakPower, int isAvgForce)
    {
        if (isAvgPower == 0) {
            averagePowerLayout.setVisibility(View.GONE);
        } else {
            lLGraph.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.bottom_round_grey));
            averagePowerLayout.setVisibility(View.VISIBLE);
        }

        if (isPeakPower == 0) {
            peakPowerLayout.setVisibility(View.GONE);
        } else {
            lLGraph.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.bottom_round_grey_medium));
            peakPowerLayout.setVisibility(View.VISIBLE);
        }

        if (isAvgForce == 0) {
            averageForceLayout.setVisibility(View.GONE);
        } else {
            lLGraph.setBackground(CommonMethods.getDrawableWrapper(getActivity(), R.drawable.bottom_round_grey_light));
            averageForceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the edit popup from the current fields and attaches its listeners. It runs on each tap
     * of Edit; setOnClickListener and setOnSeekBarChangeListener replace the previous listener, so
     * listeners do not pile up.
     */
    private void setPopupWorkOutData() {
        alertTextVasValue.setText(String.valueOf(alertValueVas));
        alertTextEpsValue.setText(String.valueOf(alertValueEps));
        // A bar's progress is the value + 1. A value of -1 is then shown as "N.A" with a grey bar.
        alertSeekVas.setProgress(alertValueVas + 1);
        alertSeekEps.setProgress(alertValueEps + 1);

        // The N.A styling is applied here directly, because setProgress notifies only a listener
        // that is already attached, and on the first open the seek bar listeners are attached
        // further down.
        if (alertValueVas == -1) {
            alertTextVasValue.setText("N.A");
            setSeekBarColor(false, alertSeekVas, alertTextVasValue, alertTextVas, 0, false);
        }
        if (alertValueEps == -1) {
            alertTextEpsValue.setText("N.A");
            setSeekBarColor(false, alertSeekEps, alertTextEpsValue, alertTextEps, 0, true);

        }
        // Names are written only when known, so an empty or null value leaves the popup's current
        // text.
        if (exerciseName != null && exerciseName.length() > 0) {
            alertTextExercise.setText(exerciseName);
        }
        if (userName != null && userName.length() > 0) {
            alertTextName.setText(userName);
        }

        // Submit applies the popup to the screen, keeps the ratings for later sets and saves this
        // set.
        alertButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    CommonMethods.closeKeyboard(getActivity(), alertEditComment);
                }
                alertLinearWorkOut.setVisibility(View.GONE);

                // For -1 the main VAS text shows N.A; otherwise it copies the number beside the
                // bar, which setSeekBarColor keeps equal to alertValueVas.
                if (alertValueVas == -1) {
                    textVas.setText("N.A");
                } else {
                    textVas.setText(alertTextVasValue.getText().toString());
                }
                editComment.setText(alertEditComment.getText().toString());

                // These are the keys setSharedData reads for a new set, so the next set starts
                // with the same VAS and EPS, or with -1 when none was set.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putInt("vas", alertValueVas);
                edit.putInt("eps", alertValueEps);
                edit.apply();
                // Saving after the steps above means the saved comment and ratings are the ones
                // just confirmed in the popup.
                saveDataToLocal();

            }
        });

        alertButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    CommonMethods.closeKeyboard(getActivity(), editComment);
                }
                alertLinearWorkOut.setVisibility(View.GONE);
            }
        });
        // Opens the list of selected training users; the choice comes back through
        // onFragmentPopupCallback with the select_training_users string as its source.
        alertTextName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
                ArrayList<UserModel> usersList = myDatabaseHelper.getSelectedUsersList();
                mainActivity.showUserListAlert(WorkoutDataFragment.this, "", "", true, false, getString(R.string.select_training_users), mainActivity.appUserId, usersList);
            }
        });
        // Clearing before refilling means each open lists the database's exercises once; the
        // choice comes back through onFragmentPopupCallback tagged with the exercise_name string.
        alertTextExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exerciseList.clear();

                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getContext());
                List<ExerciseModel> exercises = myDatabaseHelper.getExercises();

                exerciseList.addAll(exercises);

                mainActivity.showExerciseListAlert(WorkoutDataFragment.this, "", getString(R.string.add_custom_exercise), false,
                        false, getString(R.string.exercise_name), exerciseList);
            }
        });

        // Progress 0 switches the rating to N.A and -1; any other progress p sets the rating to p
        // - 1, so progress 6 gives 5.
        alertSeekEps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (progress == 0) {
                    setSeekBarColor(false, seekBar, alertTextEpsValue, alertTextEps, progress, true);
                } else {
                    setSeekBarColor(true, seekBar, alertTextEpsValue, alertTextEps, progress, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Same mapping as the EPS bar, written into alertValueVas.
        alertSeekVas.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (progress == 0) {
                    setSeekBarColor(false, seekBar, alertTextVasValue, alertTextVas, progress, false);
                } else {
                    setSeekBarColor(true, seekBar, alertTextVasValue, alertTextVas, progress, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Reports this screen to the activity as fragment number 9 each time it comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mainActivity != null) {
            mainActivity.setCurrentFragment(9);
        }
    }

    /**
     * Leaves the screen the way the Back key would, and does nothing once the fragment has no
     * activity.
     */
    private void moveToBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Styles one rating row and sets its value. visible makes the bar white and stores progress -
     * 1 in alertValueEps or alertValueVas, chosen by isEps. Otherwise the bar turns grey, the text
     * reads N.A and the rating becomes -1.
     */
    private void setSeekBarColor(boolean visible, SeekBar seekBar, TextView textValue, TextView textHeader, int progress, boolean isEps) {
        if (visible) {
            seekBar.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            seekBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
            seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));

            // Progress 1 gives 0 and progress 11 gives 10, undoing the +1 applied in
            // setPopupWorkOutData.
            textValue.setText(String.valueOf(progress - 1));
            textValue.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.black));
            textValue.setBackgroundResource(R.drawable.round_white_bg);
            textHeader.setTextColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.white));
            if (isEps) {
                // The rating is parsed back from the text just written, so the text and the field
                // hold the same number.
                alertValueEps = Integer.valueOf(textValue.getText().toString());
            } else {
                alertValueVas = Integer.valueOf(textValue.getText().toString());
            }
        } else {
            seekBar.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            seekBar.setProgressTintList(ColorStateList.valueOf(Color.GRAY));
            seekBar.setThumbTintList(ColorStateList.valueOf(Color.GRAY));

            textValue.setText("N.A");
            textValue.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.colorGrey));
            textValue.setBackgroundColor(CommonMethods.getColorWrapper(getActivity(), android.R.color.transparent));
            textHeader.setTextColor(CommonMethods.getColorWrapper(getActivity(), R.color.colorGrey));
            if (isEps) {
                alertValueEps = -1;
            } else {
                alertValueVas = -1;
            }
        }
    }


    /**
     * Looks up all views, prepares the detached result image copy and the graph sizing, and calls
     * setSharedData last, because it writes into the views found here.
     */
    private void init(View v) {
        restAPI = APICalling.webServiceInterface();

        mainActivity = (MainActivity) getActivity();

        parent = (RelativeLayout) v.findViewById(R.id.parent);

        // Inflated with a null parent, so the result image views exist and can be filled but are
        // not part of the screen.
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageView = vi.inflate(R.layout.result_image_layout, null);

        textAvgPower = (TextView) v.findViewById(R.id.workTextAvgPower);
        textConcretricPower = (TextView) v.findViewById(R.id.workTextConcretricPower);
        textEccentricPower = (TextView) v.findViewById(R.id.workTextEccentricPower);
        textPeakOverload = (TextView) v.findViewById(R.id.workTextPeakOverload);
        textRelativePeakPower = (TextView) v.findViewById(R.id.workTextRelativePeakPower);
        textAvgForce = (TextView) v.findViewById(R.id.workTextAvgForce);
        textRangeMotion = (TextView) v.findViewById(R.id.workTextRangeMotion);
        textAvgSpeed = (TextView) v.findViewById(R.id.workTextAvgSpeed);
        textPeakSpeed = (TextView) v.findViewById(R.id.workTextPeakSpeed);
        textGeneratedEnergy = (TextView) v.findViewById(R.id.workTextGeneratedEnergy);
        textRepetitions = (TextView) v.findViewById(R.id.workTextRepetitions);
        textRepTime = (TextView) v.findViewById(R.id.workTextRepTime);
        textInertia = (TextView) v.findViewById(R.id.workTextInertia);
        textVas = (TextView) v.findViewById(R.id.workTextVas);
        imageProfile = (ImageView) v.findViewById(R.id.workImageProfile);
        imageWorkSet = (ImageView) v.findViewById(R.id.workImageWorkSet);
        imageNextSet = (TextView) v.findViewById(R.id.workImageNextSet);
        llViewMore = (LinearLayout) v.findViewById(R.id.llViewMore);
        editComment = (EditText) v.findViewById(R.id.workEditComment);
        // The keyboard offers a Done action and capitalises sentences in both comment boxes.
        editComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editComment.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        llMoreOrLess = v.findViewById(R.id.llMoreOrLess);
        workScrollView = v.findViewById(R.id.workScrollView);

        lLAvgPower = (LinearLayout) v.findViewById(R.id.workLLAvgPower);
        lLPeakPower = (LinearLayout) v.findViewById(R.id.workLLPeakPower);
        lLAvgForce = (LinearLayout) v.findViewById(R.id.workLLAvgForce);
        lLGraph = (LinearLayout) v.findViewById(R.id.workLLGraph);

        textResult = (TextView) v.findViewById(R.id.workTextResult);
        tvMoreOrLess = v.findViewById(R.id.tvMoreOrLess);
        textDate = (TextView) v.findViewById(R.id.workTextDate);

        tvAvgPower = v.findViewById(R.id.tvAvgPower);
        tvPeakPower = v.findViewById(R.id.tvPeakPower);
        tvAvgForce = v.findViewById(R.id.tvAvgForce);
        tvInertia = v.findViewById(R.id.tvInertia);
        tvReps = v.findViewById(R.id.tvReps);

        textShare = v.findViewById(R.id.workTextShare);
        textEdit = v.findViewById(R.id.workTextEdit);
        imLeftDownArrow = v.findViewById(R.id.imLeftDownArrow);
        imRightDownArrow = v.findViewById(R.id.imRightDownArrow);

        alertLinearWorkOut = v.findViewById(R.id.alertLinearWorkOut);
        alertEditComment = v.findViewById(R.id.editComment);
        alertEditComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        alertEditComment.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        alertTextName = v.findViewById(R.id.textName);
        alertTextExercise = v.findViewById(R.id.textExercise);
        alertTextVasValue = v.findViewById(R.id.textVasValue);
        alertTextEpsValue = v.findViewById(R.id.textEpsValue);
        alertTextVas = v.findViewById(R.id.textVas);
        alertTextEps = v.findViewById(R.id.textEps);
        alertSeekEps = v.findViewById(R.id.seekEps);
        alertSeekVas = v.findViewById(R.id.seekVas);
        alertButtonSubmit = v.findViewById(R.id.buttonSubmit);
        alertButtonCancel = v.findViewById(R.id.buttonCancel);

        exerciseList = new ArrayList<>();

        // Hands this fragment to the activity; its onUserInteractCallback cancels the pending
        // auto-save.
        mainActivity.showUserInteract(this);

        resultScrollView = imageView.findViewById(R.id.resultScrollView);

        // Same ids as the screen layout, looked up in the detached image copy.
        textAvgPowerImage = (TextView) imageView.findViewById(R.id.workTextAvgPower);
        textConcretricPowerImage = (TextView) imageView.findViewById(R.id.workTextConcretricPower);
        textEccentricPowerImage = (TextView) imageView.findViewById(R.id.workTextEccentricPower);
        textPeakOverloadImage = (TextView) imageView.findViewById(R.id.workTextPeakOverload);
        textRelativePeakPowerForImage = (TextView) imageView.findViewById(R.id.workTextRelativePeakPower);
        textAvgForceImage = (TextView) imageView.findViewById(R.id.workTextAvgForce);
        textRangeMotionImage = (TextView) imageView.findViewById(R.id.workTextRangeMotion);
        textAvgSpeedImage = (TextView) imageView.findViewById(R.id.workTextAvgSpeed);
        textPeakSpeedImage = (TextView) imageView.findViewById(R.id.workTextPeakSpeed);
        textGeneratedEnergyImage = (TextView) imageView.findViewById(R.id.workTextGeneratedEnergy);
        textRepetitionsImage = (TextView) imageView.findViewById(R.id.workTextRepetitions);
        textRepTimeImage = (TextView) imageView.findViewById(R.id.workTextRepTime);
        textInertiaImage = (TextView) imageView.findViewById(R.id.workTextInertia);
        textVasImage = (TextView) imageView.findViewById(R.id.workTextVas);
        tvAvgPowerImage = imageView.findViewById(R.id.tvAvgPower);
        tvPeakPowerImage = imageView.findViewById(R.id.tvPeakPower);
        tvAvgForceImage = imageView.findViewById(R.id.tvAvgForce);
        tvInertiaImage = imageView.findViewById(R.id.tvInertia);
        tvRepsImage = imageView.findViewById(R.id.tvReps);
        lLAvgPowerImage= (LinearLayout) imageView.findViewById(R.id.workLLAvgPower);
        lLPeakPowerImage= (LinearLayout) imageView.findViewById(R.id.workLLPeakPower);
        lLAvgForceImage= (LinearLayout) imageView.findViewById(R.id.workLLAvgForce);
        lLGraphImage = (LinearLayout) imageView.findViewById(R.id.workLLGraph);

        averagePowerViewForImage = imageView.findViewById(R.id.average_power_line);
        averagePowerLinearLayoutForImage = (LinearLayout) imageView.findViewById(R.id.average_power_linear_layout);
        averagePowerLayoutForImage = (RelativeLayout) imageView.findViewById(R.id.average_power_relative_layout);

        tvapvForImage = (TextView) imageView.findViewById(R.id.average_power_value);

        // Views for the three graphs: a line and a value label for each average, and a row layout
        // that drawGraphs fills with one bar per repetition.
        averagePowerView = v.findViewById(R.id.average_power_line);
        concentricPeakPowerView = v.findViewById(R.id.concentric_peak_power_line);
        eccentricPeakPowerView = v.findViewById(R.id.eccentric_peak_power_line);
        averageForceView = v.findViewById(R.id.average_force_line);
        tvapv = v.findViewById(R.id.average_power_value);
        tvcon = v.findViewById(R.id.concentric_peak_power_value);
        tvecc = v.findViewById(R.id.eccentric_peak_power_value);
        tvafv = v.findViewById(R.id.average_force_value);

        averagePowerLinearLayout = v.findViewById(R.id.average_power_linear_layout);
        concentricPeakPowerLinearLayout = v.findViewById(R.id.concentric_peak_power_linear_layout);
        eccentricPeakPowerLinearLayout = v.findViewById(R.id.eccentric_peak_power_linear_layout);
        averageForceLinearLayout = v.findViewById(R.id.average_force_linear_layout);

        averagePowerLayout = v.findViewById(R.id.average_power_relative_layout);
        peakPowerLayout = v.findViewById(R.id.peak_power_relative_layout);
        averageForceLayout = v.findViewById(R.id.average_force_relative_layout);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // Example: in portrait, 1080 px wide at density 3, this gives 1080 - 300 = 780 px.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pixelsForLandscapeGraph = height - dpToPx(100);
        }else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pixelsForLandscapeGraph = width - dpToPx(100);
        }
        setSharedData();
    }
    private RelativeLayout averagePowerLayout;
    private RelativeLayout peakPowerLayout;
    private RelativeLayout averageForceLayout;

    private View averagePowerView;
    private View concentricPeakPowerView;
    private View eccentricPeakPowerView;
    private View averageForceView;

    private TextView tvapv;
    private TextView tvcon;
    private TextView tvecc;
    private TextView tvafv;

    private LinearLayout averagePowerLinearLayout;
    private LinearLayout concentricPeakPowerLinearLayout;
    private LinearLayout eccentricPeakPowerLinearLayout;
    private LinearLayout averageForceLinearLayout;


    /**
     * Sets the view's margins in pixels and asks for a new layout; a view whose layout params
     * carry no margins is left untouched.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Loads the user, exercise and inertia of the set, computes averages, maxima and derived
     * values from the arrays, and writes them to both the screen and the image copy. It is called
     * from init and again after a user is chosen, so it resets its sums first. Everything runs
     * inside one try, so an exception at any step skips all later steps.
     */
    private void setSharedData() {
        try {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);

            if (fromResultsList) {
                // A saved set that is null or has an empty user id leaves every field at its
                // current value.
                if (trainingSet != null && trainingSet.getUserId().length() > 0) {
                    // A saved set's weight is in kilograms already; weightUnit records the unit the
                    // user entered.
                    weight = Integer.parseInt(trainingSet.getWeight());
                    weightUnit = Integer.valueOf(trainingSet.getWeightUnit());
                    if (trainingSet.getFirstName() != null && trainingSet.getFirstName().length() > 0) {
                        userName = trainingSet.getFirstName();
                    }
                    if (trainingSet.getExercise() != null && trainingSet.getExercise().length() > 0) {
                        exerciseName = trainingSet.getExercise();
                    }
                    if (trainingSet.getExerciseId() != null && trainingSet.getExerciseId().length() > 0) {
                        exerciseId = trainingSet.getExerciseId();
                    }
                    if (trainingSet.getUserId() != null && trainingSet.getUserId().length() > 0) {
                        userId = trainingSet.getUserId();
                    }
                    if (trainingSet.getCoachId() != null && trainingSet.getCoachId().length() > 0) {
                        coachId = trainingSet.getCoachId();
                    }
                    if (trainingSet.getComment() != null && trainingSet.getComment().length() > 0) {
                        editComment.setText(trainingSet.getComment());
                    }
                    // A date that cannot be converted leaves the date text unchanged, while
                    // dateStr still holds the stored value.
                    try {
                        dateStr = trainingSet.getSetDate();
                        textDate.setText(WVDateLib.convertDate(dateStr));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (trainingSet.getRepetitions() != null && trainingSet.getRepetitions().length() > 0) {
                        stopAtReps = Integer.valueOf(trainingSet.getRepetitions());
                    }
                    if (trainingSet.getVas() != null && trainingSet.getVas().length() > 0) {
                        alertValueVas = Integer.valueOf(trainingSet.getVas());
                    }
                    if (trainingSet.getEps() != null && trainingSet.getEps().length() > 0) {
                        alertValueEps = Integer.valueOf(trainingSet.getEps());
                    }
                    // Parsed from text; a saved set without inertia keeps the 0.01 default.
                    if (trainingSet.getInertia() != null && trainingSet.getInertia().length() > 0) {
                        inertiaValue = Double.valueOf(trainingSet.getInertia());
                    }
                    if (trainingSet.getBleDevice() != null && trainingSet.getBleDevice().length() > 0) {
                        deviceName = trainingSet.getBleDevice();
                    }
                    // Also fills the popup's comment box, so Edit shows the saved comment.
                    if (trainingSet.getComment() != null && trainingSet.getComment().length() > 0) {
                        editComment.setText(trainingSet.getComment());
                        alertEditComment.setText(trainingSet.getComment());
                    }
                }
            } else {
                // A new set takes the selected user, exercise, device and inertia pieces from
                // preferences.
                String coachUserId = sharedPreferences.getString("selected_id", "");
                String exerciseSelectedId = sharedPreferences.getString("selected_exercise_id", "");
                deviceName = sharedPreferences.getString("device_name", "");
                xSmallCount = sharedPreferences.getInt("inertia_xsmall", 0);
                smallCount = sharedPreferences.getInt("inertia_small", 0);
                midCount = sharedPreferences.getInt("inertia_mid", 0);
                largeCount = sharedPreferences.getInt("inertia_large", 0);
                xlargeCount = sharedPreferences.getInt("inertia_xlarge", 0);

                // Defaults used when nothing is stored: 10 repetitions, and -1 (no rating) for EPS
                // and VAS.
                stopAtReps = sharedPreferences.getInt("stop_at_reps", 10);
                alertValueEps = sharedPreferences.getInt("eps", -1);
                alertValueVas = sharedPreferences.getInt("vas", -1);

                showResult = sharedPreferences.getBoolean("show_results", true);
                if(!showResult){
                    startTimer();
                }

                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
                // Looks up the selected user. An empty user id skips the weight and name steps, so
                // weight keeps its previous value.
                UserModel userModelCoach = myDatabaseHelper.getSelectedUser(coachUserId);

                if (userModelCoach.getUserId().length() > 0) {
                    weight = Integer.parseInt(userModelCoach.getWeight());
                    // Unit code 1 is converted with 0.453592 and truncated: a stored 180 gives
                    // (int) 81.6 = 81 kg.
                    if(userModelCoach.getWeightUnit().equals("1")){
                        weight = (int) (weight*0.453592);
                    }
                    weightUnit = Integer.valueOf(userModelCoach.getWeightUnit());
                    if (userModelCoach.getFirstName() != null && userModelCoach.getFirstName().length() > 0) {
                        userName = userModelCoach.getFirstName();
                    }
                }

                ExerciseModel selectedExercise = myDatabaseHelper.getSelectedExercise(exerciseSelectedId);

                if (selectedExercise.getTitle() != null && selectedExercise.getTitle().length() > 0) {
                    exerciseName = selectedExercise.getTitle();
                }
                if (selectedExercise.getId() != null && selectedExercise.getId().length() > 0) {
                    exerciseId = selectedExercise.getId();
                }

                // When the selected user is the app user, both ids are the app user, unless that
                // user has a coach, who then becomes coachId. When the selected user is coached by
                // the app user, the app user is the coach and the selected user the athlete.
                if (userModelCoach.getUserId().equals(mainActivity.appUserId)) {
                    userId = mainActivity.appUserId;
                    coachId = mainActivity.appUserId;
                    if (userModelCoach.getCoachId() != null && userModelCoach.getCoachId().length() > 0) {
                        coachId = userModelCoach.getCoachId();
                    }
                } else {
                    // In any other case userId and coachId keep whatever they held before.
                    if (userModelCoach.getCoachId().equals(mainActivity.appUserId)) {
                        coachId = mainActivity.appUserId;
                        userId = userModelCoach.getUserId();
                    }
                }

                try {
                    dateStr = WVDateLib.getCurrentDate();
                    textDate.setText(WVDateLib.convertDate(dateStr));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With no pieces configured, one large piece is assumed and stored, so later sets
                // start from the same default.
                if (xSmallCount == 0 && smallCount == 0 && midCount == 0 && largeCount == 0 && xlargeCount == 0) {
                    largeCount = 1;
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt("inertia_large", largeCount);
                    edit.apply();
                }

                // Example: one mid piece and two small pieces give Constants.mid + 2 ×
                // Constants.small.
                inertiaValue = ((xSmallCount * Constants.xSmall) + (smallCount * Constants.small) + (midCount * Constants.mid) + (largeCount * Constants.large) + (xlargeCount * Constants.xlarge));
            }

            total = inertiaValue + "0000000";

            if (total.length() > 5) {
                // The cut keeps the point and three decimals: 0.05 is padded to 0.050000000 and
                // cut to 0.050.
                inertiaValueString = total.substring(0, total.indexOf(".") + 4);
            } else {
                inertiaValueString = total;
            }

            // The same inertia text goes to two on-screen views and their two image copies.
            if(total.length() > 5) {
                tvInertia.setText(String.valueOf(Html.fromHtml(total.substring(0, total.indexOf(".")+4) + " kgm<sup><small>2</small></sup>")));
                textInertia.setText(String.valueOf(Html.fromHtml( total.substring(0, total.indexOf(".")+4) + " kgm<sup><small>2</small></sup>")));
                textInertiaImage.setText(String.valueOf(Html.fromHtml( total.substring(0, total.indexOf(".")+4) + " kgm<sup><small>2</small></sup>")));
                tvInertiaImage.setText(String.valueOf(Html.fromHtml( total.substring(0, total.indexOf(".")+4) + " kgm<sup><small>2</small></sup>")));
            }else {
                tvInertia.setText(String.valueOf(Html.fromHtml(total + " kgm<sup><small>2</small></sup>")));
                textInertia.setText(String.valueOf(Html.fromHtml(total + " kgm<sup><small>2</small></sup>")));
                textInertiaImage.setText(String.valueOf(Html.fromHtml(total + " kgm<sup><small>2</small></sup>")));
                tvInertiaImage.setText(String.valueOf(Html.fromHtml(total + " kgm<sup><small>2</small></sup>")));
            }

            if (alertValueVas == -1) {
                textVas.setText("N.A");
            } else {
                textVas.setText(String.valueOf(alertValueVas));
            }

            // The repetition count comes from powerAvgArray; the other series are read at the same
            // indices.
            numReps = powerAvgArray.size();

            tvReps.setText(String.valueOf(numReps));
            tvRepsImage.setText(String.valueOf(numReps));

            // Reset before summing, because a second call would otherwise add onto the previous
            // totals and maxima.
            maxAveragePower = 0;
            maxConcentricPeakPower = 0;
            maxEccentricPeakPower = 0;
            maxAverageForce = 0;


            avgPow = 0;
            conPow = 0;
            eccPow = 0;
            avgForce = 0;
            peakSpeed = 0;
            repTime = 0;
            repRange = 0;

            // An exception in the loop, such as a series shorter than powerAvgArray, ends it with
            // the sums gathered so far; the averages below still divide by numReps.
            try {

                for (int i = 0; i < numReps; i++) {
                    // Loop that summarizes all values in an array
                    avgPow = avgPow + powerAvgArray.get(i);
                    conPow = conPow + powerMaxConArray.get(i);
                    eccPow = eccPow + powerMaxEccArray.get(i);
                    avgForce = avgForce + forceArray.get(i);
                    peakSpeed = peakSpeed + repSpeedArray.get(i);
                    repTime = repTime + repTimeArray.get(i);
                    repRange = repRange + repRangeArray.get(i);

                    // Maxima start at 0, so a series of only negative values leaves its maximum at
                    // 0.
                    if (maxAveragePower < powerAvgArray.get(i)) {
                        maxAveragePower = powerAvgArray.get(i);
                    }
                    if (maxAverageForce < forceArray.get(i)) {
                        maxAverageForce = forceArray.get(i);
                    }
                    if (maxConcentricPeakPower < powerMaxConArray.get(i)) {
                        maxConcentricPeakPower = powerMaxConArray.get(i);
                    }
                    if (maxEccentricPeakPower < powerMaxEccArray.get(i)) {
                        maxEccentricPeakPower = powerMaxEccArray.get(i);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Plain means over the repetitions: three reps of 180, 200 and 220 W give avgPow 200
            // W.
            avgPow = avgPow / numReps;
            conPow = conPow / numReps;
            eccPow = eccPow / numReps;
            avgForce = avgForce / numReps;
            peakSpeed = peakSpeed / numReps;
            repTime = repTime / numReps;
            repRange = repRange / numReps;

            // Generated Energy Calculation
            double energy = (avgPow * repTime * numReps) / 1000.0;


            // Example: avgPow 200 W, repTime 1.5 s and 10 repetitions give 200 × 1.5 × 10 / 1000 =
            // 3.0 kJ.
            String avgPow1 = String.valueOf(avgPow);
            String conPow1 = String.valueOf(conPow);
            String eccPow1 = String.valueOf(eccPow);
            String avgForce1 = String.valueOf(avgForce);
            // The appended zeros make sure digits follow the point for the one-decimal cuts below
            // and in addTrainingSet.
            peakSpeedString = String.valueOf(peakSpeed) + "000000";
            repTimeString = String.valueOf(repTime) + "000000";
            repRangeString = String.valueOf(repRange) + "00000";
            energyString = String.valueOf(energy) + "00000";

            // A new set shows the averages just computed, rounded to whole units; a saved set
            // shows the averages stored with it instead.
            if (!fromResultsList) {
                textAvgPower.setText (String.valueOf((int)Math.round(avgPow)  + " W"));
                tvAvgPower.setText(String.valueOf((int)Math.round(avgPow)  + " W"));
                textConcretricPower.setText(String.valueOf((int)Math.round(conPow) + " W"));
                textEccentricPower.setText (String.valueOf((int)Math.round(eccPow) + " W"));
                tvPeakPower.setText (String.valueOf((int)Math.round(conPow)  + " W/" + (int)Math.round(eccPow) + " W"));
                textAvgForce.setText(String.valueOf((int)Math.round(avgForce) + " N"));
                tvAvgForce.setText(String.valueOf((int)Math.round(avgForce) + " N"));
            } else {
                if (trainingSet != null) {
                    textAvgPower.setText(String.valueOf((int)Math.round(Double.valueOf(trainingSet.getAvgPower())) + " W"));
                    tvAvgPower.setText(String.valueOf((int)Math.round(Double.valueOf(trainingSet.getAvgPower())) + " W"));
                    textConcretricPower.setText(String.valueOf((int)Math.round(Double.valueOf(trainingSet.getConcentricPeakPower())) + " W"));
                    textEccentricPower.setText(String.valueOf((int)Math.round(Double.valueOf(trainingSet.getEccentricPeakPower())) + " W"));
                    tvPeakPower.setText(String.valueOf((int)Math.round(Double.valueOf(trainingSet.getConcentricPeakPower())) + " W/" + (int)Math.round(Double.valueOf(trainingSet.getEccentricPeakPower())) + " W"));
                    textAvgForce.setText(String.valueOf((int) Math.round(Double.valueOf(trainingSet.getAverageForce())) + " N"));
                    tvAvgForce.setText(String.valueOf((int) Math.round(Double.valueOf(trainingSet.getAverageForce())) + " N"));
                }
            }

            // The cut keeps one decimal without rounding: a range of 47.86 becomes 47.8 cm.
            textRangeMotion.setText(String.valueOf(repRangeString.substring(0, repRangeString.indexOf(".") + 2) + " cm"));
            textPeakSpeed.setText(String.valueOf(peakSpeedString.substring(0, peakSpeedString.indexOf(".") + 2) + " m/s"));
            textGeneratedEnergy.setText(String.valueOf(energyString.substring(0, energyString.indexOf(".") + 2) + " kJ"));
            textRepetitions.setText(String.valueOf("" + numReps));
            textRepTime.setText(String.valueOf(repTimeString.substring(0, repTimeString.indexOf(".") + 2) + " s"));


            // The image copy casts to int, which drops the fraction: 245.7 W shows as 245 W here
            // while the screen shows 246 W.
            textAvgPowerImage.setText(String.valueOf((int)avgPow + " W"));
            tvAvgPowerImage.setText(String.valueOf((int)avgPow + " W"));
            textConcretricPowerImage.setText(String.valueOf((int)conPow + " W"));
            textEccentricPowerImage.setText(String.valueOf((int)eccPow + " W"));
            tvPeakPowerImage.setText(String.valueOf((int)conPow + " W/" + (int)eccPow + " W"));
            textAvgForceImage.setText(String.valueOf((int)avgForce + " N"));
            tvAvgForceImage.setText(String.valueOf((int)avgForce + " N"));

            textRangeMotionImage.setText(String.valueOf(repRangeString.substring(0, repRangeString.indexOf(".") + 2) + " cm"));
            textPeakSpeedImage.setText(String.valueOf(peakSpeedString.substring(0, peakSpeedString.indexOf(".") + 2) + " m/s"));
            textGeneratedEnergyImage.setText(String.valueOf(energyString.substring(0, energyString.indexOf(".") + 2) + " kJ"));
            textRepetitionsImage.setText(String.valueOf("" + numReps));
            textRepTimeImage.setText(String.valueOf(repTimeString.substring(0, repTimeString.indexOf(".") + 2) + " s"));

            // Example: eccentric 330 W over concentric 300 W gives (1.1 - 1) × 100 = 10 %.
            peakOverload = ((eccPow / conPow) - 1) * 100;
            // Example: 300 W concentric at 75 kg gives 4.0 W/kg.
            relativePeakPow = conPow / weight;
            // Example: a range of 50 gives 50 × 0.02 = 1.0, and over a rep time of 1.25 s that is
            // 0.8 m/s.
            avgSpeed = (repRange * .02) / repTime;
            workoutTime = repTime*numReps;

            // Padded like the averages, so the one-decimal cuts that follow find digits after the
            // point.
            String peakOverload1 = String.valueOf(peakOverload) + "000000";
            String relativePeakPow1 = String.valueOf(relativePeakPow) + "000000";
            String avgSpeed1 = String.valueOf(avgSpeed) + "00000";
            workoutTime = repTime*numReps;

            // Setting up calculations
            textPeakOverload.setText(String.valueOf(peakOverload1.substring(0, peakOverload1.indexOf(".") + 2) + " %"));
            textRelativePeakPower.setText(relativePeakPow1.substring(0, relativePeakPow1.indexOf(".") + 2) + " W/kg");
            textAvgSpeed.setText(String.valueOf(avgSpeed1.substring(0, avgSpeed1.indexOf(".") + 2) + " m/s"));

            // The image copy receives the same one-decimal texts as the screen.
            textPeakOverloadImage.setText(String.valueOf(peakOverload1.substring(0, peakOverload1.indexOf(".") + 2) + " %"));
            textRelativePeakPowerForImage.setText(relativePeakPow1.substring(0, relativePeakPow1.indexOf(".") + 2) + " W/kg");
            textAvgSpeedImage.setText(String.valueOf(avgSpeed1.substring(0, avgSpeed1.indexOf(".") + 2) + " m/s"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the choice from either list popup, told apart by comparing from with the string
     * resource the popup was opened with; value is the chosen item as JSON.
     */
    @Override
    public void onFragmentPopupCallback(String value, String from, String keyFields) {
        if (from.equals(getString(R.string.exercise_name))) {
            ExerciseModel selectedExercise = new Gson().fromJson(value, ExerciseModel.class);
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Stored so that later new sets start with this exercise; the current set uses the
            // fields assigned just below.
            edit.putString("selected_exercise_id", selectedExercise.getId());
            edit.apply();
            exerciseName = selectedExercise.getTitle();
            exerciseId = selectedExercise.getId();
            alertTextExercise.setText(selectedExercise.getTitle());

        } else if (from.equals(getString(R.string.select_training_users))) {
            // Only the id and first name are taken from the popup's JSON; for a saved set, weight,
            // unit and coach are looked up from the database.
            UserModel selectedUser = new Gson().fromJson(value, UserModel.class);
            userId = selectedUser.getUserId();
            userName = selectedUser.getFirstName();
            // For a saved set, the chosen user's weight in kg, unit and coach are written into
            // trainingSet so the setSharedData call below picks them up. For a new set, the choice
            // goes to preferences, where setSharedData reads it.
            if (fromResultsList) {
                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
                UserModel selectUser = myDatabaseHelper.getSelectedUser(userId);
                trainingSet.setWeight("1".equals(selectUser.getWeightUnit()) ? String.valueOf((int) (Integer.parseInt(selectUser.getWeight()) * 0.453592)) : selectUser.getWeight());
                trainingSet.setWeightUnit(selectUser.getWeightUnit());
                trainingSet.setCoachId(selectUser.getCoachId());
                trainingSet.setUserId(userId);
                trainingSet.setFirstName(userName);
            } else {
                if (getActivity() != null) {
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("selected_id", selectedUser.getUserId());
                    edit.apply();
                }
            }
            // Recomputes weight, ids and the displayed values for the newly chosen user. VAS, EPS
            // and the comment keep the values already set in the popup.
            int vas = alertValueVas, eps = alertValueEps;
            String comment = alertEditComment.getText().toString();
            setSharedData();
            alertValueVas = vas;
            alertValueEps = eps;
            alertEditComment.setText(comment);
            // The popup name is set last, after setSharedData has rebuilt the other fields.
            alertTextName.setText(selectedUser.getFirstName());
        }
    }

    // Recomputes the set averages and saves the training set
    public void saveDataToLocal() {
        // Repeats the averaging of setSharedData but leaves the maxima, padded strings and screen
        // texts alone, so it relies on setSharedData having run for this view.
        try {
            numReps = powerAvgArray.size();
            avgPow = 0;
            conPow = 0;
            eccPow = 0;
            avgForce = 0;
            peakSpeed = 0;
            repTime = 0;
            repRange = 0;

            try {

                for (int i = 0; i < numReps; i++) {
                    // Loop that summarizes all values in an array
                    avgPow = avgPow + powerAvgArray.get(i);
                    conPow = conPow + powerMaxConArray.get(i);
                    eccPow = eccPow + powerMaxEccArray.get(i);
                    avgForce = avgForce + forceArray.get(i);
                    peakSpeed = peakSpeed + repSpeedArray.get(i);
                    repTime = repTime + repTimeArray.get(i);
                    repRange = repRange + repRangeArray.get(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            avgPow = avgPow / numReps;
            conPow = conPow / numReps;
            eccPow = eccPow / numReps;
            avgForce = avgForce / numReps;
            peakSpeed = peakSpeed / numReps;
            repTime = repTime / numReps;
            repRange = repRange / numReps;

            // Same derived formulas as setSharedData, applied to the fresh averages.
            peakOverload = ((eccPow / conPow) - 1) * 100;
            relativePeakPow = conPow / weight;
            avgSpeed = (repRange * .02) / repTime;
            workoutTime = repTime*numReps;

            // A saved set is updated by its set_id; a new one is added, or stored locally when
            // offline. Both send the comment currently on screen.
            if (fromResultsList) {
                updateTrainingSet(editComment.getText().toString(), 1);
            } else {
                addTrainingSet(editComment.getText().toString(), 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the whole new set: metadata, every per-repetition series and the derived values. The
     * one-decimal texts come from the padded strings built in setSharedData, so a rep time of
     * 1.2345 s is sent as 1.2.
     */
    private void addTrainingSet(String comment, int isPublic) {
        String repTimeString1 = String.valueOf(repTimeString);
        String timeStr = repTimeString1.substring(0, repTimeString1.indexOf(".") + 2);

        String rangeOfMotion1 = String.valueOf(repRangeString);
        String rangeMotionStr = rangeOfMotion1.substring(0, rangeOfMotion1.indexOf(".") + 2);

        String generatedSpeeed1 = String.valueOf(energyString);
        String genSpeedStr = generatedSpeeed1.substring(0, generatedSpeeed1.indexOf(".") + 2);

        String pk = String.valueOf(peakSpeedString);
        String pp = pk.substring(0, pk.indexOf(".") + 2);

        // Registers this fragment before the request, so the reply reaches apiCallback here.
        mainActivity.app.setApiCallback(this);
        try {
            // The arguments alternate key and value. A field added here is not stored offline
            // unless it is also set on trainingData below.
            HashMap values = mainActivity.apiCalling.getHashMapObject("user_id", userId, "coach_id", coachId, "set_date", dateStr, "exercise", exerciseName, "exercise_id", exerciseId, "comment", comment, "isPublic", isPublic,
                    "inertia", inertiaValue, "vas", alertValueVas, "eps", alertValueEps, "ble_device", deviceName, "weight", weight, "weight_unit", weightUnit, "duration", repTimeArray,
                    "powerAvg", powerAvgArray, "powerCon", powerMaxConArray, "powerEcc", powerMaxEccArray, "peakSpeed", repSpeedArray, "rep_range", repRangeArray, "rep_force", forceArray,
                    "avg_power", avgPow, "concentric_peak_power", conPow, "eccentric_peak_power", eccPow, "peak_overload", peakOverload, "relative_peak_power", relativePeakPow,
                    "average_force", avgForce, "range_of_motion", rangeMotionStr, "peak_speed", pp, "generated_speed", genSpeedStr, "repetitions", numReps, "rep_time_sec", timeStr,
                    "average_speed", avgSpeed);
            CommonMethods.showLogs("values ", " == " + values);

            // Without a connection the set is kept in the local database as JSON, passed with its
            // date, and no request is made; nothing in this branch leaves the screen. A missing
            // activity skips the check and takes the network branch.
            if (getActivity() != null && WNetworkCheck.getConnectivityStatus(getActivity()) == WNetworkCheck.TYPE_NOT_CONNECTED) {
                MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getContext());
                TrainingDataModel trainingData = new TrainingDataModel();
                trainingData.setUserId(String.valueOf(userId));
                trainingData.setCoachId(String.valueOf(coachId));
                trainingData.setSetDate(dateStr);
                trainingData.setExercise(exerciseName);
                trainingData.setExerciseId(exerciseId);
                trainingData.setComment(comment);
                trainingData.setIsPublic(String.valueOf(isPublic));
                trainingData.setInertia(String.valueOf(inertiaValue));
                trainingData.setVas(String.valueOf(alertValueVas));
                trainingData.setEps(String.valueOf(alertValueEps));
                trainingData.setBleDevice(deviceName);
                trainingData.setWeight(String.valueOf(weight));
                trainingData.setWeightUnit(String.valueOf(weightUnit));
                trainingData.setDuration(repTimeArray);
                trainingData.setPowerAvg(powerAvgArray);
                trainingData.setPowerCon(powerMaxConArray);
                trainingData.setPowerEcc(powerMaxEccArray);
                trainingData.setPeakSpeed(repSpeedArray);
                trainingData.setRepRange(repRangeArray);
                trainingData.setRepForce(forceArray);
                trainingData.setAvgPower(String.valueOf(avgPow));
                trainingData.setConcentricPeakPower(String.valueOf(conPow));
                trainingData.setEccentricPeakPower(String.valueOf(eccPow));
                trainingData.setPeakOverload(String.valueOf(peakOverload));
                trainingData.setRelativePeakPower(String.valueOf(relativePeakPow));
                trainingData.setAverageForce(String.valueOf(avgForce));
                trainingData.setRangeOfMotion(rangeMotionStr);
                trainingData.setPeak_speed(pp);
                trainingData.setGeneratedSpeed(genSpeedStr);
                trainingData.setRepetitions(String.valueOf(numReps));
                trainingData.setRepTimeSec(timeStr);
                trainingData.setAverageSpeed(String.valueOf(avgSpeed));
                myDatabaseHelper.addTrainingData(new Gson().toJson(trainingData), dateStr);
            } else {
                CommonMethods.showLogs(TAG, values.toString());
                // Posts to the add endpoint; the reply arrives in apiCallback under the same API
                // name string.
                Call<JsonElement> call = restAPI.postApi(getString(R.string.api_addTrainingSetData), values);
                if (mainActivity.apiCalling != null){
                    mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_addTrainingSetData));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates a saved set by set_id with its metadata and relative peak power only; the
     * per-repetition series and the other results are not sent. Unlike addTrainingSet it has no
     * offline branch.
     */
    private void updateTrainingSet(String comment, int isPublic) {
        mainActivity.app.setApiCallback(this);
        try {
            HashMap values = mainActivity.apiCalling.getHashMapObject("set_id", trainingSet.getId(), "user_id", userId, "coach_id", coachId, "set_date", dateStr, "exercise", exerciseName, "exercise_id", exerciseId, "comment", comment, "isPublic", isPublic,
                    "inertia", inertiaValue, "vas", alertValueVas, "eps", alertValueEps, "ble_device", deviceName, "weight", weight, "weight_unit", weightUnit, "relative_peak_power", relativePeakPow);
            CommonMethods.showLogs("values ", " == " + values);
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_updateTrainingSet), values);
            if (mainActivity.apiCalling != null){
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_updateTrainingSet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes replies by API name. Status 1 on add marks the user complete and goes back; on update
     * it shows the server message and goes back. Any other status shows the server's msg and stays
     * on this screen.
     */
    @Override
    public void apiCallback(JsonObject jsonElement, String apiName) {
        if (apiName.equals(getString(R.string.api_addTrainingSetData))) {
            int status = jsonElement.get("status").getAsInt();
            String successMessage = jsonElement.get("msg").getAsString();
            if (status == 1) {
                try {
                    // Marks the user complete before leaving, so the rotation state is current
                    // when the next set begins.
                    updateUserIsCompleteStatus();
                    moveToBack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), successMessage);
            }
        } else if (apiName.equals(getString(R.string.api_updateTrainingSet))) {
            int status = jsonElement.get("status").getAsInt();
            String successMessage = jsonElement.get("msg").getAsString();
            if (status == 1) {
                try {
                    if (getActivity() != null) {
                        CommonMethods.showToast(getActivity(), successMessage);
                        moveToBack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonMethods.showToast(getActivity(), successMessage);
            }
        }
    }

    /**
     * Rotates through the selected training users. The user of this set is marked complete. Once
     * all are complete, the list is sorted by selected value, the first user becomes the selected
     * user for the next set and every mark is cleared.
     */
    private void updateUserIsCompleteStatus() {
        MyDatabaseHelper myDatabaseHelper = new MyDatabaseHelper(getActivity());
        UserModel selectedUser = myDatabaseHelper.getSelectedUser(userId);
        selectedUser.setComplete(1);
        myDatabaseHelper.addSelectedUser(selectedUser);

        ArrayList<UserModel> userModels = myDatabaseHelper.getSelectedUsersList();

        int countComplete = 0;
        for (int i = 0; i < userModels.size(); i++) {
            if (userModels.get(i).isComplete() == 1) {
                countComplete = countComplete + 1;
            }
        }

        // Example: with users A, B and C selected, finishing sets for A and B changes nothing;
        // finishing C makes all three complete and starts a new round.
        if (userModels.size() == countComplete) {
            Collections.sort(userModels, new Comparator<UserModel>() {
                @Override
                public int compare(UserModel one, UserModel other) {
                    return one.getSelectedValue().compareTo(other.getSelectedValue());
                }
            });
            if (getActivity() != null) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // Only the preference changes here; the fields of this fragment keep the current
                // user.
                edit.putString("selected_id", userModels.get(0).getUserId());
                edit.apply();
            }
            for (int y = 0; y < userModels.size(); y++) {
                UserModel u = userModels.get(y);
                u.setComplete(0);
                myDatabaseHelper.addSelectedUser(u);
            }
        }
    }

    public void hideView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new TimerTask() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * Runs the capture on the UI thread, where views must be drawn; the TimerTask serves only as a
     * Runnable.
     */
    public void showView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (!WFileUtils.directoryExist(getResources().getString(R.string.app_name))) {
                                                    WFileUtils.createApplicationFolder(getResources().getString(R.string.app_name));
                                                }
                                                // Sizes the bitmap to the scroll view's first child,
                                                // so the whole scrollable content is captured and
                                                // not only the visible part.
                                                bitScroll = getBitmapFromView(
                                                        workScrollView,
                                                        workScrollView.getChildAt(0).getHeight(),
                                                        workScrollView.getChildAt(0).getWidth());
                                                saveBitmap(bitScroll);
                                            }
                                        }
            );
        }
    }

    /**
     * Writes the bitmap as a PNG named with the current time into the image directory and opens
     * the share sheet for it. Any failure is logged, and nothing is shared.
     */
    public void saveBitmap(Bitmap bitmap) {
        File imagePath = new File(WFileUtils.DIR_IMAGE);
        if (!(imagePath.exists())) {
            // mkdir creates only the last folder level.
            imagePath.mkdir();
        }
        // kk gives the hour as 01 to 24.
        String name = "kMeter-Workout-" + DateFormat.format("yyyy-MM-dd-kk-mm-ss", new Date()) + ".png";
        File newFile = new File(imagePath + "/" + name);
        FileOutputStream fout;
        try {
            fout = new FileOutputStream(newFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();

            CommonMethods.showToast(getActivity(), getString(R.string.screenshot_saved));
            CommonMethods.showLogs("ImageSave",
                    "Saveimage "
                            + newFile.getAbsolutePath());
            share(newFile.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
            CommonMethods.showLogs("GREC", e.getMessage() + e);
        }
    }

    /**
     * Sends the image through ACTION_SEND. From Android M on it uses a content URI from the app's
     * FileProvider, whose authority is the package name plus .fileprovider; older versions use a
     * file URI.
     */
    private void share(String file) {
        try {
            Uri uri = null;
            File newFile = new File(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity() != null) {
                    uri = FileProvider.getUriForFile(
                            getActivity(),
                            FacebookSdk.getApplicationContext().getPackageName() + ".fileprovider",
                            newFile);
                }
            } else {
                uri = Uri.fromFile(newFile);
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Add the URI
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The MIME type is resolved from the URI through the content resolver; passing null
            // data sets only the type.
            sendIntent.setDataAndType(null,
                    getActivity().getContentResolver().getType(uri));
            // The read grant lets the receiving app open the content URI; NO_HISTORY keeps the
            // launched activity out of the history stack once it is left.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(sendIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the view into a new ARGB bitmap of the given size: first the view's background, or the
     * primary colour when it has none, then the view itself. Height is the first parameter here
     * but the second argument to createBitmap.
     */
    private Bitmap getBitmapFromView(View view, int height, int width) {
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(CommonMethods.getColorWrapper(getActivity(), R.color.colorPrimary));
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Each setter stores the caller's list itself, so later changes by the caller show up here.
     * They must be called before onCreateView, because setSharedData and drawGraphs read the lists
     * during view creation.
     */
    public void setVelocityArray(ArrayList<Double> velocityArray) {
        this.velocityArray = velocityArray;
    }

    public void setTimeArray(ArrayList<Double> timeArray) {
        this.timeArray = timeArray;
    }

    public void setRotationArray(ArrayList<Double> rotationArray) {
        this.rotationArray = rotationArray;
    }

    public void setPowerMaxConArray(ArrayList<Double> powerMaxConArray) {
        this.powerMaxConArray = powerMaxConArray;
    }

    public void setPowerMaxEccArray(ArrayList<Double> powerMaxEccArray) {
        this.powerMaxEccArray = powerMaxEccArray;
    }

    public void setPowerAvgArray(ArrayList<Double> powerAvgArray) {
        this.powerAvgArray = powerAvgArray;
    }

    public void setForceArray(ArrayList<Double> forceArray) {
        this.forceArray = forceArray;
    }

    public void setRepTimeArray(ArrayList<Double> repTimeArray) {
        this.repTimeArray = repTimeArray;
    }

    public void setRepRangeArray(ArrayList<Double> repRangeArray) {
        this.repRangeArray = repRangeArray;
    }

    public void setRepSpeedArray(ArrayList<Double> repSpeedArray) {
        this.repSpeedArray = repSpeedArray;
    }

    /**
     * Must be set before the view is created; init reads it through setSharedData.
     */
    public void setFromResultsList(boolean fromResultsList) {
        this.fromResultsList = fromResultsList;
    }

    /**
     * Draws the three graphs from the values set by setSharedData: average lines placed by bottom
     * margin and one bar per repetition. Bars are appended, so each call adds to the existing
     * rows.
     */
    private void drawGraphs(){

        // Maxima are truncated to whole numbers before the factors are formed: a maximum of 250.7
        // W becomes 250 and the factor 0.48.
        int avgPower = (int) maxAveragePower;
        int conPower = (int) maxConcentricPeakPower;
        int eccPower = (int) maxEccentricPeakPower;
        int avgforce = (int) maxAverageForce;

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Scale factors that map the largest value of each series to 120 dp
        double divisibleAvgPow = 120.0 / avgPower;
        setMargins(averagePowerViewForImage, 0, 0, 0, dpToPx((int) (avgPow * divisibleAvgPow)));
        setMargins(averagePowerView, 0, 0, 0, dpToPx((int) (avgPow * divisibleAvgPow)));


        double divisibleConPow = 120.0 / conPower;
        setMargins(concentricPeakPowerView, 0, 0, 0, dpToPx((int) (conPow * divisibleConPow)));

        double divisibleEccPow = 120.0 / eccPower;
        setMargins(eccentricPeakPowerView, 0, 0, 0, dpToPx((int) (eccPow * divisibleEccPow)));

        double divisibleAvgFor = 120.0 / avgforce;
        setMargins(averageForceView, 0, 0, 0, dpToPx((int) (avgForce * divisibleAvgFor)));

        tvapvForImage.setText(""+(int) avgPow);
        tvapv.setText(""+(int) avgPow);
        tvcon.setText(""+ (int) conPow);
        tvecc.setText(""+(int) eccPow);
        tvafv.setText(""+(int) avgForce);

        // Both values use the same pixel factor, so this compares con / max con with ecc / max
        // ecc; the label of the lower line is moved 40 px further down.
        int conMaxPow = (int) (conPow * (pixelsForLandscapeGraph / conPower));
        int eccMaxPow = (int) (pixelsForLandscapeGraph / eccPower * eccPow);
        if (conMaxPow > eccMaxPow) {
            setMargins(tvcon, dpToPx(10), 0, 0, dpToPx((int) (conPow * divisibleConPow)));
            // The 40 is subtracted after dpToPx, so it counts pixels, not dp.
            setMargins(tvecc, dpToPx(10), 0, 0, dpToPx((int) (eccPow * divisibleEccPow)) - 40);
        } else {
            setMargins(tvcon, dpToPx(10), 0, 0, dpToPx((int) (conPow * divisibleConPow)) - 40);
            setMargins(tvecc, dpToPx(10), 0, 0, dpToPx((int) (eccPow * divisibleEccPow)));
        }
        setMargins(tvapvForImage, dpToPx(10), 0, 0, dpToPx((int) (avgPow * divisibleAvgPow)));
        setMargins(tvapv, dpToPx(10), 0, 0, dpToPx((int) (avgPow * divisibleAvgPow)));

        setMargins(tvafv, dpToPx(10), 0, 0, dpToPx((int) (avgForce * divisibleAvgFor)));


        // One bar per repetition in each graph; each height is the value times its series' factor,
        // turned into pixels.
        for (int i = 0; i < powerAvgArray.size(); i++) {

            View view = vi.inflate(R.layout.graph_item, null);
            averagePowerLinearLayout.addView(view);
            TextView tv = (TextView) view.findViewById(R.id.text);
            ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
            // Example: 200 W with factor 0.48 gives 96 dp.
            int dynamicHeight = (int) (powerAvgArray.get(i) * divisibleAvgPow);
            layoutParams.height = dpToPx(dynamicHeight);
            tv.setLayoutParams(layoutParams);
            tv.setText(""+(int) powerAvgArray.get(i).doubleValue());


            // The image copy gets only average power bars, each fixed at 25 dp wide.
            View viewForImage = vi.inflate(R.layout.graph_item, null);
            averagePowerLinearLayoutForImage.addView(viewForImage);
            TextView tvForImage = (TextView) viewForImage.findViewById(R.id.text);
            ViewGroup.LayoutParams layoutParamsForImage = tvForImage.getLayoutParams();
            if (powerAvgArray.size() > i) {
                int dynamicHeightForImage = (int) (powerAvgArray.get(i) * divisibleAvgPow);
                layoutParamsForImage.height = dpToPx(dynamicHeightForImage);
                layoutParamsForImage.width = dpToPx(25);
                tvForImage.setLayoutParams(layoutParamsForImage);
                tvForImage.setText("" + (int) powerAvgArray.get(i).doubleValue());
            }

            // Each graph gets one bar per repetition

            View view1 = vi.inflate(R.layout.graph_item_2, null);
            concentricPeakPowerLinearLayout.addView(view1);
            TextView tv1 = (TextView) view1.findViewById(R.id.text);
            ViewGroup.LayoutParams layoutParams1 = tv1.getLayoutParams();
            if (powerMaxConArray.size() > i) {
                int dynamicHeight1 = (int) (divisibleConPow * powerMaxConArray.get(i));
                layoutParams1.height = dpToPx(dynamicHeight1);
                tv1.setLayoutParams(layoutParams1);
                tv1.setText("" + (int) powerMaxConArray.get(i).doubleValue());
            }

            View view2 = vi.inflate(R.layout.graph_item_2, null);
            eccentricPeakPowerLinearLayout.addView(view2);
            TextView tv2 = (TextView) view2.findViewById(R.id.text);
            // Eccentric bars get the background colour and no value text, while the concentric
            // bars carry the numbers.
            tv2.setBackgroundColor(getResources().getColor(R.color.background_color));
            if (powerMaxEccArray.size() > i) {
                ViewGroup.LayoutParams layoutParams2 = tv2.getLayoutParams();
                int dynamicHeight2 = (int) (powerMaxEccArray.get(i) * divisibleEccPow);
                layoutParams2.height = dpToPx(dynamicHeight2);
                tv2.setLayoutParams(layoutParams2);
            }

            View view3 = vi.inflate(R.layout.graph_item, null);
            averageForceLinearLayout.addView(view3);
            TextView tv3 = (TextView) view3.findViewById(R.id.text);
            ViewGroup.LayoutParams layoutParams3 = tv3.getLayoutParams();
            // Force bars use graph_item like average power; the concentric and eccentric bars use
            // graph_item_2.
            if (forceArray.size() > i) {
                int dynamicHeight3 = (int) (forceArray.get(i) * divisibleAvgFor);
                layoutParams3.height = dpToPx( dynamicHeight3);
                tv3.setLayoutParams(layoutParams3);
                tv3.setText("" + (int) forceArray.get(i).doubleValue());
            }
        }
    }

    /**
     * Converts dp to whole pixels for this display: 120 dp at density 2.0 gives 240 px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }


    /**
     * Any interaction report cancels the auto-save, whatever isInteract says; saving then waits
     * for an explicit tap.
     */
    @Override
    public void onUserInteractCallback(boolean isInteract) {
        cancelTimer();
    }

    /**
     * Counts down 5 s with 1 s ticks that do nothing, and saves the set at the end unless it is
     * cancelled first.
     */
    private void startTimer() {
        cTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
               saveDataToLocal();
            }
        };
        cTimer.start();
    }

    /**
     * The timer exists only when show_results is false, hence the null check.
     */
    private void cancelTimer() {
        if(cTimer != null)
            cTimer.cancel();
    }
}
