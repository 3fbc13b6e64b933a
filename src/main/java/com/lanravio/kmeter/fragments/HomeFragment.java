/*
 * Runs the home screen of a Bluetooth LE wheel sensor: it binds to a local service, scans for and
 * connects to the sensor, and turns its packets into live power figures for each repetition.
 * onDeviceReadValue reassembles notifications into packets. onPacketReady converts each sample
 * into wheel speed and kinetic energy and finds each repetition's velocity peak and bottom.
 * reDrawGraph draws the bars during a set, and stopTest derives range, speed and force per rep
 * before opening WorkoutDataFragment. Settings such as inertia counts, warm-up reps, stop
 * condition and voice feedback live in shared preferences, and setInertiaRepsValue reloads them
 * into fields and views after changes; a 3-second watchdog thread, a 10-minute idle-disconnect
 * thread and a one-second CountDownTimer run beside the UI thread and share fields such as
 * running, connected, gettingData and currReps.
 */
package com.lanravio.kmeter.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.activities.SplashActivity;
import com.lanravio.kmeter.adapters.HomePagerAdapter;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.helper.NonScrollViewPager;
import com.lanravio.kmeter.interfaces.FragmentBleCallback;
import com.lanravio.kmeter.interfaces.FragmentPopupCallback;
import com.lanravio.kmeter.model.BLEDeviceScanListModel;
import com.lanravio.kmeter.model.ExerciseModel;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.services.IRedBearServiceEventListener;
import com.lanravio.kmeter.services.RedBearService;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.Constants;
import com.lanravio.kmeter.utils.WNetworkCheck;
import com.lanravio.kmeter.webservices.APICallback;
import com.lanravio.kmeter.webservices.APICalling;
import com.lanravio.kmeter.webservices.RestAPI;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

/**
 * Acts as the click listener for the plus, minus, mode and warm-up buttons, and receives dialog
 * results from MainActivity, text-to-speech initialisation, REST replies and device-popup choices
 * through the interfaces it implements.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, FragmentPopupCallback, TextToSpeech.OnInitListener, APICallback, FragmentBleCallback {
    static final String TAG = "HomeFragment";
    private MainActivity mainActivity;
    boolean runReady;
    private String smillis;
    private String hms;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Scanning, connecting and
     * disconnecting all go through it, and it stays null until the asynchronous bind started in
     * initAction completes.
     */
    public RedBearService mBearService;
    private Device mDevice;
    private TextView textConnectDevice, tvSingle_mode_on, textLargeValue, tvExercise, tvGenExercise,
            textXSmallValue, textSmallValue, textMediumValue, textXLargeValue,
            tvInertia, tvReps;

    private TextView textTime, textPowerPercent, textValue, textPowerW, textType;
    private ScrollView homeScrollView;
    /**
     * Lets setInertiaRepsValue start countDownTimer only on its first call; stopTest restarts the
     * timer separately with cancel() followed by start().
     */
    boolean countDownTimerIsRunning;
    /**
     * Timer length in milliseconds, about 11.6 days, so the one-second ticks do not run out in
     * normal use. It must stay declared above countDownTimer, because instance field initializers
     * run in textual order and the timer reads this value when it is built.
     */
    private long countDownTime = 999999999;
    private HorizontalScrollView horizontalScroll;
    /**
     * Set true by each 0xa data packet and set false by the watchdog thread after each 3-second
     * check, so a false value at a check means no data arrived during that interval.
     */
    private boolean gettingData;
    private TextToSpeech tts;
    private TextView textStartPre, textMinus, textReps, textPlus, textLargePlus, textLargeMinus, textMediumPlus, textMediumMinus, textSmallPlus, textSmallMinus;

    private LinearLayout averagePowerLinearLayout, concentricPeakPowerLinearLayout, eccentricPeakPowerLinearLayout;
    private View averagePowerView, concentricPeakPowerView, eccentricPeakPowerView;
    private LinearLayout linearStartPre, llMoreOrLess, llViewMore;
    private ImageView imBack, imNext, img_info, slideDefault, imageWorkSet;
    private Switch switchAutoStart, switchVoice, switchShowResult, turnmodeResult;
    private TextView tvUsername, homePreRepsIso, homePreRepsOne, homePreRepsTwo, homePreRepsThree,
            textXLargeMinus, textXLargePlus, tvapv, textXSmallMinus, textXSmallPlus, tvcon, tvecc;
    private NonScrollViewPager vpPager;
    private RelativeLayout relativeAddExercise, averagePowerLayout, peakPowerLayout;
    private TextView imageExerciseStart, tvMoreOrLess, tvGenUsername;

    private HomePagerAdapter pagerAdapter;
    private ImageView imageProfile;
    private RestAPI restAPI;
    private int exerciseCount;
    private ArrayList<UserModel> userList;

    private ArrayList<ExerciseModel> exerciseList;
    private ArrayList<BLEDeviceScanListModel> deviceList;
    /**
     * Sliding windows used while a set runs: time5Ar and energyAr hold the last five samples for
     * the power slope, and time3Ar and velocityAr hold the last three for the peak fit.
     * onPacketReady refills them with zeros after reset(). Each new sample is appended and index 0
     * removed, so their sizes stay fixed.
     */
    ArrayList<Double> time3Ar = new ArrayList<Double>();
    ArrayList<Double> time5Ar = new ArrayList<Double>();
    ArrayList<Double> velocityAr = new ArrayList<Double>();
    ArrayList<Double> energyAr = new ArrayList<Double>();

    /**
     * Series with one entry per 4-byte sample while running: speed in revolutions per second,
     * cumulative time in seconds and cumulative revolutions. The three grow together, so an index
     * stored in bottArray addresses the same sample in each of them.
     */
    ArrayList velocityArray = new ArrayList();
    ArrayList timeArray = new ArrayList();
    ArrayList rotationArray = new ArrayList();
    /**
     * Holds the rotationArray index of each repetition's lowest-speed sample, appended when the
     * following rep starts; stopTest walks the samples between consecutive entries.
     */
    ArrayList bottArray = new ArrayList();
    /**
     * Per-repetition results: powerMaxConArray gets the rep's largest energy slope when its peak
     * is passed, powerMaxEccArray gets its most negative slope negated, and powerAvgArray gets its
     * average power; the last two are appended when the rep completes. The force, time, range and
     * speed lists below are rebuilt by stopTest.
     */
    ArrayList powerMaxConArray = new ArrayList();
    ArrayList powerMaxEccArray = new ArrayList();
    ArrayList powerAvgArray = new ArrayList();
    ArrayList forceArray = new ArrayList();
    ArrayList repTimeArray = new ArrayList();
    ArrayList repRangeArray = new ArrayList();
    ArrayList repSpeedArray = new ArrayList();

    /**
     * Largest and smallest energy slope in watts seen in the current rep. Both are zeroed after
     * each completed rep, and the 9999 start value is replaced by 0 at the first packet after
     * reset().
     */
    double maxPow = 0;
    double minPow = 9999;
    double startTime = 0;
    double time, cycleTime = 0;

    double pixelsForLandscapeGraph;

    /**
     * peakVel is the highest fitted speed of the current rise and bottVel the lowest measured
     * speed since the last peak, both in revolutions per second. The bottom search restarts at
     * 100000 after each peak, so the next sample always becomes the new bottom.
     */
    double peakVel = 0;
    double bottVel = 0;
    /**
     * Moment of inertia in kg·m², recomputed in setInertiaRepsValue as each size's constant times
     * its count. Every energy and power figure scales linearly with it.
     */
    double inertia = Constants.large;
    /**
     * running gates sample recording in onPacketReady. It is set by the start button and
     * exerciseResult and cleared by stopTest and onPause. isDestroyed ends the loops of both
     * background threads.
     */
    private boolean running, isRunning, isDestroyed;
    /**
     * True while the code looks for the speed peak of a rise and false while it looks for the next
     * bottom, so the peak branch and the rep-complete branch in onPacketReady alternate once per
     * repetition.
     */
    boolean setPeak = false;
    double bottTime, peakTime;
    /**
     * rotationArray index of the current bottom; it is copied into bottArray when the rep
     * completes.
     */
    int bottNum = 0;

    /**
     * Completed repetitions minus warm-up reps. reset() starts it at -preReps, so with preReps 2
     * the first two completed reps take it to -1 and 0, and counted reps start at 1. selectedView
     * recomputes it as powerAvgArray.size() - preReps, which gives the same value while a set
     * records.
     */
    int currReps;
    /**
     * Average-power threshold in watts below which a completed rep ends the set. reset() sets it
     * to maxReps in mode 2 and to 0 otherwise; in mode 3, onPacketReady sets it once three reps
     * follow the warm-ups.
     */
    double powerLimit;
    /**
     * Holds the stop value of the current mode, not only a rep count: reps in mode 0, seconds in
     * mode 1 (also copied to maxTime), minimum watts in mode 2 and a percentage in mode 3.
     */
    double maxReps;
    int smallCount, midCount, largeCount, xlargeCount, xSmallCount;
    /**
     * preReps is the saved warm-up count from 0 to 3. preRepsTempGraph copies it for reDrawGraph,
     * which draws that many leading bars in a lighter colour and leaves them out of the averages.
     */
    int preRepsTempGraph, preReps;
    /**
     * Stop modes: 0 reps, 1 time, 2 minimum watts, 3 percentage of the first three counted reps'
     * power. selectedValue and the "stop_at_mode" preference use the same numbering.
     */
    int stopAtMode, maxTime;
    /**
     * Voice mode 4 speaks lowString or highString when a rep's power falls outside these bounds,
     * and a limit of 0 turns that side off. reDrawGraph draws the band between them.
     */
    double maxLimit, minLimit;
    View powerLimitsSmallGraphView;
    private double maxAveragePower, maxConcentricPeakPower, maxEccentricPeakPower;

    String lowString = "low", highString = "high";

    int[] timearr =
            {10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008,
                    10968, 4008, 4006, 4007, 4008, };

    int[] pulsearr =
            {196, 73, 75, 77, 79,
                    223, 79, 77, 75, 73,
                    196, 69, 67, 65, 63,
                    168, 59, 57, 55, 53,
                    141, 49, 47, 45, 43,
                    114, 39, 37, 35, 33,
                    86, 29, 27, 25, 23,
                    59, 19, 17, 15, 13,
                    31, 9, 7, 5, 3,
                    4, 3, 5, 7, 9,
                    31, 13, 15, 17, 19,
                    59, 23, 25, 27, 29,
                    86, 33, 35, 37, 39,
                    114, 43, 45, 47, 49,
                    141, 53, 55, 57, 59,
                    168, 63, 65, 67, 69,
                    196, 73, 75, 77, 79 };


    int[][] twoDValues =
            {
                    {10, 42, 216, 0, 196, 15, 168, 0, 73, 15, 166, 0, 75, 15, 167, 0, 77, 15, 168, 0, 79},
                    {10, 42, 219, 0, 223, 15, 167, 0, 79, 15, 168, 0, 77, 15, 168, 0, 75, 15, 166, 0, 73},
                    {10, 42, 220, 0, 196, 15, 166, 0, 69, 15, 168, 0, 67, 15, 166, 0, 65, 15, 168, 0, 63},
                    {10, 42, 218, 0, 168, 15, 167, 0, 59, 15, 167, 0, 57, 15, 166, 0, 55, 15, 168, 0, 53},
                    {10, 42, 212, 0, 141, 15, 168, 0, 49, 15, 168, 0, 47, 15, 167, 0, 45, 15, 168, 0, 43},
                    {10, 42, 218, 0, 114, 15, 168, 0, 39, 15, 166, 0, 37, 15, 168, 0, 35, 15, 168, 0, 33},
                    {10, 42, 217, 0, 86, 15, 168, 0, 29, 15, 166, 0, 27, 15, 168, 0, 25, 15, 167, 0, 23},
                    {10, 42, 213, 0, 59, 15, 166, 0, 19, 15, 168, 0, 17, 15, 168, 0, 15, 15, 166, 0, 13},
                    {10, 42, 225, 0, 31, 15, 166, 0, 9, 15, 168, 0, 7, 15, 166, 0, 5, 15, 168, 0, 3},
                    {10, 42, 218, 0, 4, 15, 166, 0, 3, 15, 168, 0, 5, 15, 166, 0, 7, 15, 169, 0, 9},
                    {10, 42, 212, 0, 31, 15, 168, 0, 13, 15, 167, 0, 15, 15, 166, 0, 17, 15, 168, 0, 19},
                    {10, 42, 218, 0, 59, 15, 168, 0, 23, 15, 166, 0, 25, 15, 167, 0, 27, 15, 168, 0, 29},
                    {10, 42, 216, 0, 86, 15, 168, 0, 33, 15, 166, 0, 35, 15, 168, 0, 37, 15, 168, 0, 39},
                    {10, 42, 219, 0, 114, 15, 166, 0, 43, 15, 168, 0, 45, 15, 168, 0, 47, 15, 166, 0, 49},
                    {10, 42, 220, 0, 141, 15, 166, 0, 53, 15, 168, 0, 55, 15, 166, 0, 57, 15, 167, 0, 59},
                    {10, 42, 219, 0, 168, 15, 166, 0, 63, 15, 168, 0, 65, 15, 166, 0, 67, 15, 168, 0, 69},
                    {10, 42, 217, 0, 196, 15, 168, 0, 73, 15, 167, 0, 75, 15, 167, 0, 77, 15, 168, 0, 79},


            };
    /**
     * Total count across all inertia sizes. updateInertiaValues keeps it between 1 and
     * maxInertiaTotal, and setInertiaRepsValue recomputes it from preferences.
     */
    private int inertiaTotal = 1, maxInertiaTotal = 4;
    /**
     * Every energy and power formula in this class multiplies by this value.
     */
    private double M_PI = 3.14;

    /**
     * Selects what is spoken at each rep peak: 1 the rep number, 2 the rep power rounded to 10 W,
     * 3 the peak power rounded to 10 W, 4 low or high against the limits, 5 a speed figure from
     * the rep's distance. It is read from "voice_mode" with default 1.
     */
    int voiceMode;
    /**
     * A value of 1 makes each countdown tick write the wall-clock time into textStartPre; any
     * other value leaves that text alone.
     */
    int clockMode;
    /**
     * Text-to-speech rate, stored as an integer in tenths: the default 9 gives 0.9.
     */
    double voiceSpeed;
    int stopAtReps, stopAtTime, stopAtPower, stopAtPercentPower;
    /**
     * Selects which stop value the shared text field edits, using stopAtMode's numbering; onClick
     * also derives the plus/minus step from it.
     */
    private int selectedValue;
    float heightImage;
    private boolean isLessShow;

    private boolean connected;
    private String deviceName;
    private boolean autoStart;
    private boolean isVoice;
    private boolean showResult;
    private boolean singleturn;

    /**
     * Raised by reset() and consumed by the next onPacketReady call, which rebuilds the sliding
     * windows and peak state on the packet thread before it processes any sample.
     */
    private boolean resetData;
    /**
     * Set true by the first data packet while warm-ups remain (currReps below 0) and set false by
     * the watchdog after a quiet 3-second interval. The start button reads it to show the pre-rep
     * panel at once.
     */
    private boolean wheelRuning;
    private int count;
    // One sensor, so one idle timer for every home screen: a newer screen's start cancels it.
    private static MyThread idleThread;

    /**
     * Holds the last scan result from onDeviceFound. The connect handler reads its name and
     * disconnect passes its address to the service; the fixed serialVersionUID keeps the
     * serialized form compatible.
     */
    public static class Device implements Serializable {
        private static final long serialVersionUID = -5961124837206924220L;
        public String address;
        public int rssi;
        public String name;
        public int bondState;
        public byte[] scanReadData;
        public ParcelUuid[] uuids;
    }

    /**
     * Sets all four margins in pixels and requests a new layout; views whose layout params are not
     * MarginLayoutParams are left as they are. reDrawGraph uses the bottom margin to lift lines
     * and labels to a value's height.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Speaks only when the engine exists and voice feedback is on. QUEUE_FLUSH drops anything
     * still being spoken, so a new rep's announcement replaces a late one. API 21 and up use the
     * overload with an utterance id, and older versions use the HashMap form.
     */
    private void speakOut(String message) {
        if (tts != null && isVoice) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
            else tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Called when the last warm-up rep passes its peak and again when a set stops.
     */
    private void playBeep() {
        try {
            // Each call creates a new ToneGenerator at volume 100 on the music stream, plays a
            // 300 ms tone and releases it after. A failure to create it is only logged.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            tg.startTone(ToneGenerator.TONE_PROP_NACK, 300);
            // The Handler runs on the main looper, so the delayed release works whichever thread
            // called playBeep.
            new Handler(Looper.getMainLooper()).postDelayed(tg::release, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats seconds as two-digit minutes and seconds and drops the fraction: 125.7 becomes
     * "02:05" and 600 becomes "10:00". Minutes above 99 keep all their digits, so 6000 gives
     * "100:00".
     */
    private String minSec(double seconds) {
        int secInt = (int) seconds, sec, min;
        sec = secInt % 60;
        min = secInt / 60;
        return (min > 9 ? ("" + min) : ("0" + min)) + ":" + (sec > 9 ? ("" + sec) : ("0" + sec));
    }

    // returns "b", "c" and "se2"
    private HashMap linearRegression(ArrayList x, ArrayList y) {
        // Ordinary least squares with every x shifted by x[0], so the sums stay small and c is the
        // value at the first x. b is the slope, c the intercept and se2 the residual variance over
        // n - 2. For example, x 0, 1, 2 and y 1, 3, 5 give b = 2, c = 1 and se2 = 0. onPacketReady
        // reads b as watts (energy change per second) and stopTest as range change per second.
        HashMap<String, Double> returnItem = new HashMap<String, Double>();
        // Lists of different lengths yield zeros, which callers then read as a zero slope.
        if (x.size() != y.size()) {
            returnItem.put("b", 0.0);
            returnItem.put("c", 0.0);
            returnItem.put("se2", 0.0);
            return returnItem;
        }
        double xs = 0;
        double ys = 0;
        double xxs = 0;
        double yys = 0;
        double xys = 0;
        int max = x.size();
        double x1, y1;
        for (int i = 0; i < max; i++) {
            x1 = (double) x.get(i) - (double) x.get(0);
            y1 = (double) y.get(i);
            xs += x1;
            xxs += x1 * x1;
            ys += y1;
            xys += x1 * y1;
            yys += y1 * y1;
        }
        // denom is n·Σx² − (Σx)², which is zero when every x is equal, for example a window still
        // holding only its zero fill.
        double denom = (max * xxs - xs * xs);
        double b = (max * xys - xs * ys) / denom;
        double c = ys / max - b * xs / max;
        double se2 = (max * yys - ys * ys - b * b * denom) / (max * (max - 2));
        returnItem.put("b", b);
        returnItem.put("c", c);
        returnItem.put("se2", se2);
        return returnItem;
    }

    // returns "a", "b" and "c"; only points with positive y are used
    private HashMap quadraticRegression(ArrayList x, ArrayList y) {
        // Fits y = a·x² + b·x + c by least squares, solving the three normal equations with
        // Cramer's rule: denom is their determinant and a, b and c are the determinants with one
        // column replaced. For example, points (0,1), (1,2) and (2,5) give sums 3, 5, 9 and 17 for
        // x to x⁴, denom 4, and a = 1, b = 0, c = 1.
        HashMap<String, Double> returnItem = new HashMap<String, Double>();
        if (x.size() != y.size()) {
            returnItem.put("b", 0.0);
            returnItem.put("c", 0.0);
            returnItem.put("se2", 0.0);
            return returnItem;
        }
        double xs = 0;
        double ys = 0;
        double xxs = 0; // sum X squared
        double xys = 0; // sum of X * Y
        double x3s = 0;
        double x4s = 0;
        double x2y = 0;
        int max = x.size();
        double x1, y1;
        int count = 0;
        for (int i = 0; i < max; i++) {
            x1 = (double) x.get(i) - (double) x.get(0);
            y1 = (double) y.get(i);
            // Zero speeds are skipped, so a window that includes a stopped wheel is fitted on
            // fewer points, and count replaces the list size in every sum.
            if (y1 > 0) {
                count++;
                xs += x1;          //sumX
                xxs += x1 * x1;    //sumX2
                x3s += x1 * x1 * x1;    //sumX3
                x4s += x1 * x1 * x1 * x1;    //sumX4
                ys += y1;          //sumY
                xys += x1 * y1;    //sumXY
                x2y += x1 * x1 * y1;    //sumX2Y
            }
        }

        double xsx = xs * xs;
        double xxxx = xxs * xxs;
        double denom = (count * xxs * x4s - count * x3s * x3s - xsx * x4s + 2 * xs * xxs * x3s - xxxx * xxs);
        double a = (count * xxs * x2y - xsx * x2y - count * xys * x3s + xs * xxs * xys + xs * x3s * ys - ys * xxs * xxs) / denom;
        double b = (-count * x3s * x2y + count * x4s * xys - xxxx * xys + xs * xxs * x2y + xxs * x3s * ys - xs * x4s * ys) / denom;
        double c = (x4s * xxs * ys - xs * x4s * xys - x3s * x3s * ys + xs * x3s * x2y + xxs * x3s * xys - xxxx * x2y) / denom;
        returnItem.put("a", a);
        returnItem.put("b", b);
        returnItem.put("c", c);
        return returnItem;
    }


    /**
     * init must run before initAction: init finds the views and starts loading data, and
     * initAction wires listeners onto those views and binds the service.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        init(view);
        initAction();
        return view;
    }

    /**
     * Caches mainActivity for the later handlers, which reach its dialogs, fragment manager and
     * API helpers through it, and starts loading exercises and the user's account status.
     */
    private void init(View view) {
        restAPI = APICalling.webServiceInterface();
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.showFooter(true);
        }

        llViewMore = view.findViewById(R.id.llViewMore);
        tvExercise = view.findViewById(R.id.tvExercise);
        tvUsername = view.findViewById(R.id.tvUsername);
        slideDefault = view.findViewById(R.id.homeImageSlideDefault);
        tvGenUsername = view.findViewById(R.id.homeTextGenName);
        tvGenExercise = view.findViewById(R.id.homeTextGenExercise);
        llMoreOrLess = view.findViewById(R.id.llMoreOrLess);
        textConnectDevice = view.findViewById(R.id.homeTextConnectDevice);
        relativeAddExercise = view.findViewById(R.id.homeRelativeAddExercise);
        linearStartPre = view.findViewById(R.id.homeLinearStartPre);
        textStartPre = view.findViewById(R.id.homeTextStartPre);
        tvSingle_mode_on = view.findViewById(R.id.tvSingle_mode_on);
        switchAutoStart = view.findViewById(R.id.homeSwitchAutoStart);
        switchVoice = view.findViewById(R.id.homeSwitchVoice);
        switchShowResult = view.findViewById(R.id.homeSwitchShowResult);
        turnmodeResult = view.findViewById(R.id.turnmodeResult);
        tvInertia = view.findViewById(R.id.tvInertia);
        tvReps = view.findViewById(R.id.tvReps);
        img_info = view.findViewById(R.id.img_info);
        homeScrollView = view.findViewById(R.id.homeScrollView);
        imageExerciseStart = view.findViewById(R.id.homeImageExerciseStart);
        imBack = view.findViewById(R.id.imBack);
        imNext = view.findViewById(R.id.imNext);
        tvMoreOrLess = view.findViewById(R.id.tvMoreOrLess);
        imLeftDownArrow = view.findViewById(R.id.imLeftDownArrow);
        imRightDownArrow = view.findViewById(R.id.imRightDownArrow);

        homePreRepsIso = view.findViewById(R.id.homePreRepsIso);
        homePreRepsIso.setOnClickListener(this);

        homePreRepsOne = view.findViewById(R.id.homePreRepsOne);
        homePreRepsOne.setOnClickListener(this);

        homePreRepsTwo = view.findViewById(R.id.homePreRepsTwo);
        homePreRepsTwo.setOnClickListener(this);

        homePreRepsThree = view.findViewById(R.id.homePreRepsThree);
        homePreRepsThree.setOnClickListener(this);

        textXSmallValue = view.findViewById(R.id.textXSmallValue);
        textSmallValue = view.findViewById(R.id.textSmallValue);
        textMediumValue = view.findViewById(R.id.textMediumValue);
        textLargeValue = view.findViewById(R.id.textLargeValue);
        textXLargeValue = view.findViewById(R.id.textXLargeValue);

        textXSmallPlus = view.findViewById(R.id.textXSmallPlus);
        textXSmallPlus.setOnClickListener(this);

        textXSmallMinus = view.findViewById(R.id.textXSmallMinus);
        textXSmallMinus.setOnClickListener(this);

        textSmallPlus = view.findViewById(R.id.textSmallPlus);
        textSmallPlus.setOnClickListener(this);

        textSmallMinus = view.findViewById(R.id.textSmallMinus);
        textSmallMinus.setOnClickListener(this);

        textMediumPlus = view.findViewById(R.id.textMediumPlus);
        textMediumPlus.setOnClickListener(this);

        textMediumMinus = view.findViewById(R.id.textMediumMinus);
        textMediumMinus.setOnClickListener(this);

        textLargePlus = view.findViewById(R.id.textLargePlus);
        textLargePlus.setOnClickListener(this);

        textLargeMinus = view.findViewById(R.id.textLargeMinus);
        textLargeMinus.setOnClickListener(this);

        textXLargePlus = view.findViewById(R.id.textXLargePlus);
        textXLargePlus.setOnClickListener(this);

        textXLargeMinus = view.findViewById(R.id.textXLargeMinus);
        textXLargeMinus.setOnClickListener(this);

        textReps = view.findViewById(R.id.textReps);
        textReps.setOnClickListener(this);

        textTime = view.findViewById(R.id.textTime);
        textTime.setOnClickListener(this);

        textPowerW = view.findViewById(R.id.textPowerW);
        textPowerW.setOnClickListener(this);

        textPowerPercent = view.findViewById(R.id.textPowerPercent);
        textPowerPercent.setOnClickListener(this);

        textValue = view.findViewById(R.id.textValue);
        textType = view.findViewById(R.id.textType);

        textPlus = view.findViewById(R.id.textPlus);
        textPlus.setOnClickListener(this);

        textMinus = view.findViewById(R.id.textMinus);
        textMinus.setOnClickListener(this);

        vpPager = view.findViewById(R.id.viewPager);

        deviceList = new ArrayList<>();

        averagePowerView = view.findViewById(R.id.average_power_line);
        concentricPeakPowerView = view.findViewById(R.id.concentric_peak_power_line);
        eccentricPeakPowerView = view.findViewById(R.id.eccentric_peak_power_line);

        averagePowerLinearLayout = view.findViewById(R.id.average_power_linear_layout);
        concentricPeakPowerLinearLayout = view.findViewById(R.id.concentric_peak_power_linear_layout);
        eccentricPeakPowerLinearLayout = view.findViewById(R.id.eccentric_peak_power_linear_layout);
        horizontalScroll = view.findViewById(R.id.homeHorizontalScroll);

        tvapv = view.findViewById(R.id.average_power_value);
        tvcon = view.findViewById(R.id.concentric_peak_power_value);
        tvecc = view.findViewById(R.id.eccentric_peak_power_value);

        powerLimitsSmallGraphView = view.findViewById(R.id.power_limits_view_small);
        averagePowerLayout = view.findViewById(R.id.average_power_relative_layout);
        peakPowerLayout = view.findViewById(R.id.peak_power_relative_layout);

        exerciseList = new ArrayList<>();
        // With no network, the pager is filled from exercises saved in the local database, without
        // the trailing add-custom entry that the API path appends. Otherwise the list arrives
        // later in apiCallback.
        if (getActivity() != null && WNetworkCheck.getConnectivityStatus(getActivity()) == WNetworkCheck.TYPE_NOT_CONNECTED) {
            exerciseList.clear();
            MyDatabaseHelper exerciseDatabase = new MyDatabaseHelper(getContext());
            List<ExerciseModel> modelList = exerciseDatabase.getExercises();
            exerciseList.addAll(modelList);
            setPagerAdapter();
        } else callApiExerciseList();
        // Runs on every view creation. A reply that marks the account inactive leads to the
        // deactivation alert in apiCallback.
        callGetUserDetailApi();
    }

    private void initAction() {
        Intent gattServiceIntent = new Intent(getActivity(), RedBearService.class);
        // Binding is asynchronous: onServiceConnected in conn stores mBearService and attaches the
        // scan listener. The check below therefore matters only when this fragment instance still
        // holds a service from an earlier bind.
        if (getActivity() != null)
            getActivity().bindService(gattServiceIntent, conn, Context.BIND_AUTO_CREATE);

        if (mBearService != null) {
            mBearService.setListener(mIScanDeviceListener);
        }

        // pixelsForLandscapeGraph is the screen height in landscape or the width in portrait,
        // minus 100 dp; a width of 1080 px at density 3 gives 1080 − 300 = 780 px.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeightSP = displayMetrics.heightPixels;
        int screenWidthSP = displayMetrics.widthPixels;

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            pixelsForLandscapeGraph = screenHeightSP - (dpToPx(100));
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            pixelsForLandscapeGraph = screenWidthSP - (dpToPx(100));

        // Loads every saved setting before any switch listener below exists, so the setChecked
        // calls inside it do not reach those listeners on this first pass.
        setInertiaRepsValue();

        // A Thread can be started only once. The isAlive check keeps a view recreated on the same
        // fragment from starting the watchdog twice while it still runs.
        if (!thread.isAlive()) {
            thread.start();
        }

        tvExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen exercise, or the add-custom choice, comes back through
                // onFragmentPopupCallback with the exercise_name tag.
                mainActivity.showExerciseListAlert(HomeFragment.this, "", getString(R.string.add_custom_exercise), false, true, getString(R.string.exercise_name), exerciseList);
            }
        });

        tvUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the saved users plus one extra entry with id "0" and the select-more
                // label; picking that entry opens UserSelectionFragment in
                // onFragmentPopupCallback.
                ArrayList<UserModel> selectedUserList = new ArrayList<>();
                selectedUserList.addAll(userList);
                UserModel userModel = new UserModel();
                userModel.setUserId("0");
                userModel.setFirstName(getString(R.string.select_more_user));
                selectedUserList.add(userModel);

                mainActivity.showUserListAlert(HomeFragment.this, "", "", true, false, getString(R.string.select_training_users), mainActivity.appUserId, selectedUserList);
            }
        });


        textConnectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without fine location permission, this tap only requests permissions with
                // request code 101, adding storage write when that is also missing, and scanning
                // waits for the next tap.
                if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                    }
                } else {
                    // When not connected, a disabled adapter leads to the system enable dialog;
                    // otherwise a scan starts, followed by a 5-second check. When connected, the
                    // device popup opens with a disconnect action instead.
                    if (!connected) {
                        BluetoothAdapter BA = BluetoothAdapter.getDefaultAdapter();
                        if (!BA.isEnabled()) {
                            Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(turnOn, 101);
                        } else {
                            if (mBearService != null) {
                                mBearService.startScanDevice();
                            }

                            // new Handler() binds to the looper of the calling thread, here the
                            // main thread of this click handler, so the 5000 ms check runs there;
                            // it also stops the scan when nothing connected.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Scan timed out without a connection
                                    if (!connected) {
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), getString(R.string.no_device_found), Toast.LENGTH_SHORT).show();
                                                textConnectDevice.setText(getString(R.string.kmeter_not_connected));
                                                textConnectDevice.setBackgroundResource(R.drawable.bg_red_border);
                                                if (mBearService != null)
                                                    mBearService.stopScanDevice();
                                            }
                                        });
                                    }

                                }
                            }, 5000);
                            // The label switches to connecting at once; onDeviceConnectStateChange
                            // or the timeout replaces it.
                            textConnectDevice.setText(getString(R.string.connecting));
                        }


                    } else {
                        mainActivity.showScannedDevicePopup(HomeFragment.this, false, deviceName, deviceList, getString(R.string.disconnect));
                    }
                }
            }
        });

        imBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Steps back one exercise when past the first; at index 0 it wraps to the last
                    // entry, so with five entries 0 becomes 4. Titles equal to dummy_comment show
                    // as blank, and exerciseResult then restarts recording if a set is on screen.
                    if (exerciseCount > 0 && exerciseList.size() > exerciseCount) {
                        exerciseCount = exerciseCount - 1;
                        if (exerciseCount >= 0) {
                            tvExercise.setText(exerciseList.get(exerciseCount).getTitle());
                            tvGenExercise.setText(exerciseList.get(exerciseCount).getTitle());

                            if (exerciseList.get(exerciseCount).getTitle().equals(getString(R.string.dummy_comment))) {
                                tvExercise.setText("");
                                tvGenExercise.setText("");
                            }

                            pagerAdapter.notifyDataSetChanged();
                            vpPager.setCurrentItem(exerciseCount);
                            pagerAdapter.notifyDataSetChanged();
                        }
                    } else {

                        // Wrap target: the last index, size − 1; an empty list leaves
                        // exerciseCount at −1 and changes nothing else.
                        exerciseCount = exerciseList.size();
                        exerciseCount = exerciseCount - 1;
                        if (exerciseCount >= 0) {
                            tvExercise.setText(exerciseList.get(exerciseCount).getTitle());
                            tvGenExercise.setText(exerciseList.get(exerciseCount).getTitle());

                            if (exerciseList.get(exerciseCount).getTitle().equals(getString(R.string.dummy_comment))) {
                                tvExercise.setText("");
                                tvGenExercise.setText("");
                            }

                            pagerAdapter.notifyDataSetChanged();
                            vpPager.setCurrentItem(exerciseCount);
                            pagerAdapter.notifyDataSetChanged();
                        }


                    }
                    exerciseResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });

        imNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Moves forward one entry. With five entries, index 4 becomes 5, which is out
                    // of range, so the else branch wraps to 0.
                    if (exerciseCount >= 0 && exerciseList.size() > exerciseCount) {
                        exerciseCount = exerciseCount + 1;
                        if (exerciseList.size() > exerciseCount) {
                            tvExercise.setText(exerciseList.get(exerciseCount).getTitle());
                            tvGenExercise.setText(exerciseList.get(exerciseCount).getTitle());

                            if (exerciseList.get(exerciseCount).getTitle().equals(getString(R.string.dummy_comment))) {
                                tvExercise.setText("");
                                tvGenExercise.setText("");
                            }

                            pagerAdapter.notifyDataSetChanged();
                            vpPager.setCurrentItem(exerciseCount);
                            pagerAdapter.notifyDataSetChanged();
                        } else {
                            // Wrap around to the first exercise
                            exerciseCount = 0;
                            tvExercise.setText(exerciseList.get(exerciseCount).getTitle());
                            tvGenExercise.setText(exerciseList.get(exerciseCount).getTitle());

                            if (exerciseList.get(exerciseCount).getTitle().equals(getString(R.string.dummy_comment))) {
                                tvExercise.setText("");
                                tvGenExercise.setText("");
                            }

                            pagerAdapter.notifyDataSetChanged();
                            vpPager.setCurrentItem(exerciseCount);
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }
                    exerciseResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tvInertia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showSetUpAlert(HomeFragment.this);
            }
        });

        tvReps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showSetUpStopAlert(HomeFragment.this);
            }
        });

        img_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showSetAlert(HomeFragment.this);
            }
        });

        imageExerciseStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection, the tap only shows MainActivity's alert; with one, it
                // toggles between starting and stopping a set.
                if (connected) {
                    // If the wheel is already turning, the pre-rep panel shows now instead of
                    // waiting for the next packet to show it.
                    if (wheelRuning) {
                        linearStartPre.setVisibility(View.VISIBLE);
                        relativeAddExercise.setVisibility(View.GONE);
                        textStartPre.setVisibility(View.VISIBLE);
                    }
                    // Posting waits until layout is done, and the zero-velocity fling replaces any
                    // fling in progress before the jump to the top.
                    homeScrollView.post(new Runnable() {
                        public void run() {
                            homeScrollView.fling(0);
                            homeScrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });
                    // A tap during a set stops it through stopTest, which may open the results
                    // screen.
                    if (running) {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopTest();
                            }
                        });
                    } else {
                        // The flags are set before reset(), so the next packet is both recorded
                        // and preceded by the window rebuild that resetData requests.
                        running = true;
                        isRunning = true;
                        reset();
                        if (getActivity() == null) return;
                        // Stop idleThread thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing toContinue lets the sleeping idle thread end without
                                // disconnecting; stopTest starts a new one when the set ends.
                                if (idleThread != null) idleThread.toContinue = false;
                                textConnectDevice.setText(deviceName);
                                textConnectDevice.setBackgroundResource(R.drawable.bg_green_border);
                                imageExerciseStart.setText(getString(R.string.stop));
                                averagePowerLayout.setVisibility(View.VISIBLE);
                                peakPowerLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    mainActivity.showAlert(HomeFragment.this);
                }
            }
        });


        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                try {
                    tvExercise.setText(exerciseList.get(i).getTitle());
                    tvGenExercise.setText(exerciseList.get(i).getTitle());
                    // The swiped-to page becomes the current index that imBack, imNext and
                    // setPagerAdapter work from.
                    exerciseCount = i;
                    if (pagerAdapter != null)
                        pagerAdapter.notifyDataSetChanged();

                    // The selected id is saved so that apiCallback selects the same exercise after
                    // the next list download.
                    if (getActivity() != null && exerciseList.get(i).getId() != null) {
                        SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = preferences.edit();
                        prefsEditor.putString("selected_exercise_id", exerciseList.get(i).getId());
                        prefsEditor.apply();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        vpPager.setOnItemClickListener(new NonScrollViewPager.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Only the add-custom entry reacts to a tap, by opening the add dialog; the title
                // returns through onFragmentPopupCallback with the add_exercise tag.
                if (exerciseList.get(pos).getTitle().equals(getString(R.string.add_custom_exercise))) {
                    try {
                        mainActivity.showAlert(HomeFragment.this, getString(R.string.add_exercise), "", "", getString(R.string.add), getString(R.string.exercise_name), true, true, getString(R.string.add_exercise), "");
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        switchAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("auto_start_mode", isChecked);
                    edit.apply();
                    autoStart = isChecked;

                    // Turning auto start on while idle starts a set by clicking the start button
                    // in code. This also happens when a later setInertiaRepsValue call restores a
                    // saved true into an unchecked switch, because setChecked notifies listeners
                    // only when the state changes.
                    if (isChecked && !running) {
                        imageExerciseStart.performClick();
                        setInertiaRepsValue();
                    }
                }
            }
        });

        switchVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("auto_voice_mode", isChecked);
                    edit.apply();
                    isVoice = isChecked;
                    // setInertiaRepsValue sets this switch again to the value just saved; the
                    // state already matches, so the listener is not called a second time.
                    setInertiaRepsValue();
                }
            }
        });

        switchShowResult.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("show_results", isChecked);
                    edit.apply();
                    showResult = isChecked;
                    setInertiaRepsValue();
                }
            }
        });

        //turn mode on button
        turnmodeResult.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("single_turn_mode", isChecked);
                    edit.apply();

                    // Single-turn mode makes stopTest use the full computed range per rep instead
                    // of half of it. Turning it on also shows the indicator and opens the set-up
                    // dialog.
                    if (isChecked){
                        tvSingle_mode_on.setVisibility(View.VISIBLE);
                        mainActivity.showSetAlert(HomeFragment.this);
                    }else tvSingle_mode_on.setVisibility(View.GONE);

                    singleturn = isChecked;
                }
            }
        });

        textValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A lone "0" is cleared so the field never holds zero. setText here calls this
                // watcher again with empty text, which matches nothing, so the nesting ends there;
                // "01" is not affected.
                if (charSequence.toString().equals("0")) {
                  textValue.setText(charSequence.toString().replace("0",""));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        textValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // fetchValues stores the typed value under the selected mode, then the mode and
                // all four stop values are saved and every setting is reloaded.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getActivity() != null)
                        CommonMethods.closeKeyboard(getActivity(), textValue);
                   fetchValues();
                    setStopAtMode();
                    updateStopAtData();
                    setInertiaRepsValue();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Restarts recording for a newly chosen exercise while connected and the live graph is
     * visible, that is, after a start and before stopTest hides it. reset() replaces the series,
     * so reps recorded so far are discarded without a results screen.
     */
    private void exerciseResult() {
        if (connected) {
            if (averagePowerLayout.getVisibility() == View.VISIBLE) {
                running = true;
                isRunning = true;
                reset();
            }
        }
    }

    /**
     * Finds the position of the exercise with this id, falling back to 0 when nothing matches or
     * the list is empty, moves the pager there and restarts recording like exerciseResult.
     */
    private void updateViewPager(String exerciseId) {
        int selectedExerciseCount = 0;
        if (exerciseList != null && exerciseList.size() > 0) {
            for (int i = 0; i < exerciseList.size(); i++) {
                if (exerciseList.get(i).getId().equals(exerciseId)) {
                    selectedExerciseCount = i;
                    break;
                }
            }
        }
        if (pagerAdapter != null) {
            exerciseCount = selectedExerciseCount;
            pagerAdapter.notifyDataSetChanged();
            vpPager.setCurrentItem(selectedExerciseCount);
            pagerAdapter.notifyDataSetChanged();
        }
        exerciseResult();
    }

    // Marks the wheel as stopped when no data arrived during the last 3 seconds
    Thread thread = new Thread() {
        @Override
        public void run() {
            // The loop tests isDestroyed once per 3-second cycle, so the thread can outlive the
            // fragment by up to one sleep.
            while (!isDestroyed) {
                if (!gettingData && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wheelRuning = false;
                            // While warm-ups are still pending, a quiet wheel resets the set and
                            // discards partial warm-up data; after the first counted rep, a pause
                            // keeps the data.
                            if (currReps < 0) {
                                reset();
                            }
                        }
                    });
                }
                // Cleared after the check, so the next check sees true only if a packet arrives
                // during the coming 3 seconds.
                gettingData = false;
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    CommonMethods.showLogs(TAG, e.getMessage());
                }
            }
        }
    };

    // Disconnects the device after a long idle period unless cancelled
    class MyThread extends Thread {
        /**
         * Each instance sleeps once for ten minutes and then checks this flag and isDestroyed; an
         * interrupted sleep goes straight to that check. Setting the flag false at any point
         * before the check cancels the disconnect.
         */
        public boolean toContinue = true;

        @Override
        public void run() {
            try {
                sleep(600000);// 10 minute
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isDestroyed && toContinue) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                    }
                });
            }
        }
    }

    /**
     * Ticks every second from start. onTick only updates displays and the hms and smillis strings,
     * and onFinish does nothing.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(countDownTime, 1000) {

        public void onTick(long millisUntilFinished) {
            // period is the elapsed time since start: when millisUntilFinished is countDownTime −
            // 125000, period is 125000 ms, which gives minutes 2 and seconds 5, so hms is "02:05".
            // Whole hours are subtracted, so minutes stay below 60.
            long period = countDownTime - millisUntilFinished;

            long minutes = TimeUnit.MILLISECONDS.toMinutes(period) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(period));
            hms = String.format("%02d:%02d",
                    minutes,
                    TimeUnit.MILLISECONDS.toSeconds(period) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(period)));
            smillis = String.valueOf(period);

            if (clockMode == 1) {
                DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                Date date = new Date();
                Calendar cal = Calendar.getInstance();
                String timeTime = df.format(date);
                textStartPre.setText(timeTime);

            } else if (!running) {
                CommonMethods.showLogs("countDownTimer   ---   ", preReps + " " + stopAtMode + " " + currReps);
                linearStartPre.setVisibility(View.GONE);
                relativeAddExercise.setVisibility(View.VISIBLE);
                textStartPre.setVisibility(View.GONE);
            }
        }

        public void onFinish() {

        }
    };

    IRedBearServiceEventListener mIScanDeviceListener = new IRedBearServiceEventListener() {
        @Override
        public void onDeviceFound(String address, String name, int rssi, int bondState, byte[] scanReadData, ParcelUuid[] uuids) {
            CommonMethods.showLogs("onDeviceFound", "address : " + address);
            // Ignored while connected. mDevice is replaced for every advertised device, matching
            // or not, so it holds the last one seen. Only names containing the sensor's name
            // string go into deviceList, and they are de-duplicated by name.
            if (!connected) {
                mDevice = new Device();
                mDevice.address = address;
                mDevice.name = name;
                mDevice.rssi = rssi;
                mDevice.bondState = bondState;
                mDevice.scanReadData = scanReadData;
                mDevice.uuids = uuids;

                if (name != null && name.contains("kMeter")) {
                    BLEDeviceScanListModel bleDeviceScanListModel = new BLEDeviceScanListModel();
                    bleDeviceScanListModel.setDeviceAdd(address);
                    bleDeviceScanListModel.setDeviceName(name);

                    boolean isAlreadyExit = false;
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).getDeviceName().equals(name))
                            isAlreadyExit = true;
                    }
                    if (!isAlreadyExit) {
                        deviceList.add(bleDeviceScanListModel);
                    }

                    CommonMethods.showLogs(TAG, "size ============ " + deviceList.size());

                    if (deviceList.size() > 0) {
                        CommonMethods.showLogs(TAG, "size ============ " + deviceList.size());
                        if (deviceList.size() == 1)
                            mainActivity.showScannedDevicePopup(HomeFragment.this, true, getString(R.string.select_ble_device), deviceList, getString(R.string.connect));
                        else
                            mainActivity.showScannedDevicePopup(HomeFragment.this, true, getString(R.string.select_ble_device), deviceList, getString(R.string.connect));
                    }

                    // Scanning stops at the first matching device; later devices appear only after
                    // the popup's refresh, which clears the list and scans again.
                    mBearService.stopScanDevice();
                }

            }
        }

        @Override
        public void onDeviceRssiUpdate(String deviceAddress, int rssi, int l) {
            CommonMethods.showLogs(TAG, "onDeviceRssiUpdate deviceAddress : " + deviceAddress + " , rssi : " + rssi);
        }

        @Override
        public void onDeviceCharacteristicFound() {

        }

        @Override
        public void onDeviceConnectStateChange(String name, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                // on connected
                CommonMethods.showLogs(TAG, "state Connected " + name);

                connected = true;
                // A fresh ten-minute idle timer replaces any running one by clearing the old
                // thread's flag first.
                if (idleThread != null) idleThread.toContinue = false;
                idleThread = new MyThread();
                idleThread.start();

                if (getActivity() == null) return;
                SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putBoolean("connected", true);
                // The name is saved only when present; otherwise the name stored by
                // onFragmentBLECallback stays.
                if (mDevice.name != null && mDevice.name.length() > 0)
                    prefsEditor.putString("device_name", mDevice.name);
                prefsEditor.apply();


                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // connected is tested again inside the runnable because a disconnect may
                        // arrive before the runnable runs.
                        if (connected) {
                            imageExerciseStart.setText(getString(R.string.start));
                            textConnectDevice.setText(deviceName);
                            textConnectDevice.setBackgroundResource(R.drawable.bg_green_border);
                        } else {
                            textConnectDevice.setText(getString(R.string.kmeter_not_connected));
                            textConnectDevice.setBackgroundResource(R.drawable.bg_red_border);
                        }

                        // With auto start on, a set begins as soon as the sensor connects.
                        if (autoStart)
                            imageExerciseStart.performClick();
                    }
                });
            }
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                CommonMethods.showLogs(TAG, "Disconnected " + name);
                // connected and the saved flag are cleared even when no activity is attached; only
                // the views are then left as they were.
                connected = false;
                if (getActivity() == null) return;
                SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putBoolean("connected", false);
                prefsEditor.putString("device_name", "");
                prefsEditor.apply();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // isAdded guards getString, which needs the fragment to be attached to its
                        // activity.
                        if (isAdded()) {
                            textConnectDevice.setText(getString(R.string.kmeter_not_connected));
                            textConnectDevice.setBackgroundResource(R.drawable.bg_red_border);
                            imageExerciseStart.setText(getString(R.string.start));
                        }
                    }
                });
            }
        }

        // Reassembly state kept across notifications: IDLE waits for a packet's first value, and
        // INCOMPLETE waits for the rest of a 21-value data packet. mybuff and mylen hold the
        // partial packet, and myremaining is the count still due. badbytes, toolong and baddata
        // only count rejected input.
        private static final int RX_STATE_IDLE = 1;
        private static final int RX_STATE_INCOMPLETE = 2;
        int rx_state = RX_STATE_IDLE;
        int myremaining, mylen = 0;
        int[] mybuff = new int[512];
        double riseTime = 0;

        private int badbytes = 0;
        private int toolong = 0;
        private int baddata = 0;

        // Reassembles notifications into complete packets
        @Override
        public void onDeviceReadValue(int[] resByteArray) {
            // The last element of each notification is left out: a 22-element notification yields
            // a 21-value packet.
            int barray_len = resByteArray.length - 1;
            CommonMethods.showLogs("HomeFragment", "RX_STATE_IDLE: " + mylen);
            switch (rx_state) {
                case RX_STATE_IDLE:
                    switch (resByteArray[0]) {
                        // A data packet must hold 21 values: the marker plus five 4-value samples.
                        // A shorter first part waits for exactly the missing count, so 13 values
                        // leave myremaining at 8; a longer one is dropped.
                        case 0xa:   //this is the main data magic number
                            mylen = barray_len;
                            System.arraycopy(resByteArray, 0, mybuff, 0, mylen);
                            if (mylen == 21) {
                                rx_state = RX_STATE_IDLE;
                                myremaining = 0;
                                int[] buffer = new int[mylen];
                                System.arraycopy(mybuff, 0, buffer, 0, mylen);
                                onPacketReady(buffer);
                            }
                            else if (mylen < 21) {
                                rx_state = RX_STATE_INCOMPLETE;
                                myremaining = 21 - mylen;
                            } else {
                                rx_state = RX_STATE_IDLE;
                                myremaining = 0;
                                toolong++;
                            }
                            break;
                        // Battery packets are 3 values, the marker plus two bytes. Other lengths
                        // are dropped silently and the state stays idle.
                        case 0xb:
                            mylen = barray_len;
                            System.arraycopy(resByteArray, 0, mybuff, 0, mylen);
                            if (mylen == 3) {
                                rx_state = RX_STATE_IDLE;
                                myremaining = 0;
                                int[] buffer = new int[mylen];
                                System.arraycopy(mybuff, 0, buffer, 0, mylen);
                                onPacketReady(buffer);
                                mylen = 0;
                            }
                            break;
                        // These packets are read and discarded without reaching onPacketReady.
                        case 0xc:
                            mylen = barray_len;
                            System.arraycopy(resByteArray, 0, mybuff, 0, mylen);
                            rx_state = RX_STATE_IDLE;
                            myremaining = 0;
                            mylen = 0;
                            break;
                        default:
                            baddata++;
                            break;
                    }
                    break;
                case RX_STATE_INCOMPLETE:
                    // The continuation is accepted only if its length matches exactly, and all its
                    // values, including its first, are appended after the stored part. On a
                    // mismatch both parts are dropped, and either way the state returns to idle.
                    if (myremaining == barray_len) {
                        System.arraycopy(resByteArray, 0, mybuff, mylen, barray_len);
                        mylen += barray_len;
                        int[] bufferb = new int[mylen];
                        System.arraycopy(mybuff, 0, bufferb, 0, mylen);
                        onPacketReady(bufferb);
                        mylen = 0;

                    } else {
                        badbytes++;
                        CommonMethods.showLogs("HomeFragment", "Bad number of bytes received in state RX_STATE_INCOMPLETE: " + barray_len + " expected: " + myremaining);
                    }
                    myremaining = 0;
                    rx_state = RX_STATE_IDLE;
                    break;
            }
        }

        // Handles a complete packet: 0xb carries the battery level, 0xa the wheel pulse samples
        public void onPacketReady(int[] data) {
            // View changes made from here are posted with runOnUiThread, while the numeric state
            // is updated directly on the calling thread.
            CommonMethods.showLogs(TAG, "onPacketReady receive data" + data.length);

            // The windows are refilled with zeros rather than emptied, so the regressions always
            // get five and three points. The first fits after a start therefore include these zero
            // samples.
            if (resetData) {
                time5Ar = new ArrayList<>();
                energyAr = new ArrayList();
                time3Ar = new ArrayList();
                velocityAr = new ArrayList();
                for (int i = 0; i < 5; i++) {
                    time5Ar.add(0.0);
                    energyAr.add(0.0);
                    if (i < 3) {
                        time3Ar.add(0.0);
                        velocityAr.add(0.0);
                    }
                }
                maxPow = 0;
                minPow = 0;
                startTime = 0;
                riseTime = 0;
                peakVel = 0;
                peakTime = 0;
                bottVel = 0;
                bottTime = 0;
                cycleTime = 0;
                // The first search after a reset is for a peak.
                setPeak = true;
                resetData = false;
            }

            if (data[0] == 0xb) {
                // Battery level is a big-endian 16-bit value, and anything below 5000 (5.0 after
                // dividing by 1000) shows the low-battery toast. For example, bytes 0x12 and 0xC0
                // give 4800, which is 4.8.
                int battery = data[1] << 8 | data[2];
                if (battery / 1000.0 < 5 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.battery_low), Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            } else if (data[0] == 0xa) {
                CommonMethods.showLogs(TAG, "A true");
                gettingData = true;
                CommonMethods.showLogs(TAG, "wheelRuning   " + wheelRuning + "   " + System.currentTimeMillis());
                // The first data after a quiet spell while warm-ups remain shows the pre-rep panel
                // once; wheelRuning keeps later packets from repeating it until the watchdog
                // clears the flag.
                if (!wheelRuning && currReps < 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            linearStartPre.setVisibility(View.VISIBLE);
                            relativeAddExercise.setVisibility(View.GONE);
                            textStartPre.setVisibility(View.VISIBLE);
                            CommonMethods.showLogs(TAG, "wheelRuning enable  " + wheelRuning + "   " + System.currentTimeMillis());
                        }
                    });
                    wheelRuning = true;
                }
                double rotWheel = 0;
                // Each sample is four values: a 16-bit time interval and then a 16-bit pulse
                // count, both big-endian. The & 0xff masks keep each value to one byte.
                for (int i = 1; i < data.length; i += 4) {

                    int v1 = data[i] & 0xff;
                    int v2 =  data[i + 1] & 0xff;
                    int v3 =  data[i + 2] & 0xff;
                    int v4 =  data[i + 3] & 0xff;


                    int microTime = v2 & 0xff | (v1 & 0xff) << 8;
                    int pulses = (v4 & 0xff) | (v3 & 0xff) << 8;


                    // The interval becomes seconds, so 50000 becomes 0.5. Each pulse counts 5.625
                    // degrees, so rot = pulses / 64 revolutions, and 32 pulses in 0.5 s give 0.5
                    // rev and angVel 1.0 rev/s. A sample with no pulses or no time keeps angVel at
                    // 0.
                    time = microTime / 100000.0;
                    double angVel = 0;  // revolutions per second

                    double rot;
                    rot = pulses / (360.0 / 5.625);
                    if ((pulses > 0) && (time > 0)) {
                        angVel = rot / (time);
                    }
                    if (angVel > 0 && time > 0) {
                        // rotWheel sums this packet's sample speeds and is only logged.
                        rotWheel = rotWheel + angVel;
                    }
                    CommonMethods.showLogs("data", "microTime = " + microTime + " pulses = " + pulses + " v1 = " + data[i] + " v2 = " + data[i + 1]
                            + " v3 = " + data[i + 2] + " v4 = " + data[i + 3] + " v=" + v1
                            + " angVel= " + angVel + " repRot= " + rotWheel + " time= " + time + " revs= " + rot);

                    // Samples are stored only while a set runs; otherwise the packet only feeds
                    // the battery check, gettingData and the pre-rep panel.
                    if (running) {

                        velocityArray.add(angVel);

                        // Appending and then removing index 0 keeps the window at three samples.
                        velocityAr.add(angVel);
                        velocityAr.remove(0);

                        if (angVel > 1000) {
                            CommonMethods.showLogs(TAG, "angVel > 1000");
                        }

                        // accumulated revolutions
                        if (rotationArray.size() > 0)
                            rot += (double) rotationArray.get(rotationArray.size() - 1);
                        rotationArray.add(rot);

                        // time becomes cumulative since the set started, just as rot becomes
                        // cumulative revolutions, so timeArray and rotationArray entries are
                        // running totals.
                        if (timeArray.size() > 0) {
                            time += (double) timeArray.get(
                                    timeArray.size() - 1);
                        }

                        timeArray.add(time);
                        time5Ar.add(time);
                        time5Ar.remove(0);
                        time3Ar.add(time);
                        time3Ar.remove(0);

                        // Rotational kinetic energy ½·I·ω² with ω = 2π·angVel rad/s, written as
                        // 2·π·π·I·angVel². For example, I = 0.05 kg·m² at 2 rev/s gives
                        // 2·3.14·3.14·0.05·4 ≈ 3.94 J.
                        double energy = (2 * M_PI) * M_PI * inertia * angVel * angVel;

                        energyAr.add(energy);
                        energyAr.remove(0);

                        // Power is the least-squares slope of energy against time over the last
                        // five samples, in watts: positive while the wheel speeds up and negative
                        // while it slows.
                        double power = (double) linearRegression(time5Ar, energyAr).get("b");


                        if (power > maxPow) maxPow = power;
                        if (power < minPow) minPow = power;
                        // A parabola through the last three speeds gives the peak: its vertex time
                        // −b/2a, measured from the window's first time, and the speed at that
                        // vertex. It replaces peakVel only if it is higher and falls inside the
                        // window, so a vertex at 0.12 s in a window spanning 0.2 s counts, but one
                        // at 0.25 s does not.
                        HashMap regdata = quadraticRegression(time3Ar, velocityAr);
                        double peakT = -1 * (double) regdata.get("b") / (2 * (double) regdata.get("a"));
                        double peakV = (double) regdata.get("a") * peakT * peakT + (double) regdata.get("b") * peakT + (double) regdata.get("c");
                        double peakT2 = (double) time3Ar.get(2) - (double) time3Ar.get(0);
                        if (peakV > peakVel && peakT < peakT2 && peakT > 0) {
                            peakVel = peakV;
                            peakTime = peakT + (double) time3Ar.get(0);

                        }
                        CommonMethods.showLogs("HomeFragment", peakVel + "Time= " + time + " angVel= " + angVel + " Energy= " + energy + " power= " + power + " peaktime= " + peakTime + " maxPower= " + maxPow);

                        // A rise ends when speed falls below 60% of the peak while power is
                        // negative, the peak is above 1 rev/s and a peak is being sought; for
                        // example, peak 5 rev/s and speed 2.9 rev/s. This branch records the rep's
                        // peak power and speaks, and setPeak false then hands over to the bottom
                        // branch below.
                        if (angVel < peakVel * 0.6 && setPeak && power < 0 && peakVel > 1) {
                            // riseEnergy equals the kinetic energy at the peak speed. Before the
                            // first completed rep cycleTime is 0, so twice the rise time stands in
                            // for it; pwr = 2·riseEnergy / cycleTime, so 100 J with a 1 s rise
                            // gives 100 W.
                            double riseEnergy = (2 * 2 * M_PI) * M_PI * inertia * peakVel * peakVel * 0.5;
                            riseTime = peakTime - bottTime;
                            if (cycleTime == 0) cycleTime = (2 * riseTime);
                            double pwr = riseEnergy * 2 / cycleTime;
                            powerMaxConArray.add(maxPow);
                            if (stopAtMode > 0 && getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                            // Feedback starts with the last warm-up rep, when currReps is −1.
                            if (currReps >= -1) {
                                String text = "";
                                // The spoken number is currReps + 1 − stopAtMode, and only while
                                // currReps is at least stopAtMode and below maxReps; in reps mode
                                // 0 with currReps at 0, it says "1".
                                if ((voiceMode == 1) && ((currReps >= stopAtMode) && (currReps < maxReps))) {
                                    text = "" + (currReps + 1 - stopAtMode);
                                } else if (voiceMode == 2) {
                                    // Math.round(pwr / 10) * 10 rounds to the nearest 10 W, so 347
                                    // W becomes 350.
                                    text = "" + (int) (Math.round(pwr / 10) * 10);
                                } else if (voiceMode > 1 && voiceMode < 4) {
                                    text = "" + (int) (Math.round(maxPow / 10) * 10);
                                } else if (voiceMode == 4) {
                                    // Both checks run, so a power above a non-zero maxLimit says
                                    // high even when minLimit also applies; inside the limits the
                                    // text stays empty and nothing audible is spoken.
                                    if ((pwr < minLimit) && (minLimit > 0)) text = lowString;
                                    if ((pwr > maxLimit) && (maxLimit > 0)) text = highString;
                                } else if (voiceMode == 5) {
                                    // Needs at least two bottoms: dist is the revolutions between
                                    // the last two. With dist 8 and cycleTime 2 this gives (8 +
                                    // 64/16)·0.02/2 = 0.12, cut to one decimal as "0.1".
                                    int j = bottArray.size() - 1;
                                    if (j > 0) {
                                        int bottNum1 = (int) bottArray.get(j - 1);
                                        int bottNum2 = (int) bottArray.get(j);
                                        double dist = (double) rotationArray.get(bottNum2) - (double) rotationArray.get(bottNum1);
                                        text = "" + ((dist + dist * dist / 16) * 0.02 / cycleTime);
                                        if (text.contains(".")) text = text.substring(0, text.indexOf(".") + 2);
                                    }
                                }
                                // The speech rate is applied again before each utterance, so a
                                // changed voice_speed takes effect at the next rep.
                                if (tts != null)
                                    tts.setSpeechRate((float) voiceSpeed);
                                CommonMethods.showLogs("HomeFragment", "speakOut " + text);
                                speakOut(text);
                            }
                            // At −1, this is the last warm-up rep, so the beep tells the user that
                            // counted reps follow.
                            if (currReps == -1) {
                                playBeep();
                            }
                            setPeak = false;

                            //Reset Min Value
                            bottVel = 100000;

                            // In percentage mode, the threshold is set once three reps follow the
                            // warm-ups: maxReps% of their average. For example, 90 with 300, 330
                            // and 360 W gives 90·990/300 = 297 W.
                            if (stopAtMode == 3 && powerAvgArray.size() == (preReps + 3)) {
                                CommonMethods.showLogs("PowerLimits", "cal " + powerAvgArray.get(preReps) + " " + (powerAvgArray.get(preReps + 1)) + " " + powerAvgArray.get(preReps + 2) + " " + maxReps);
                                double pwrlow = (double) powerAvgArray.get(preReps) + (double) powerAvgArray.get(preReps + 1) + (double) powerAvgArray.get(preReps + 2);
                                powerLimit = (maxReps * pwrlow) / ((double) (3 * 100));
                            }
                            CommonMethods.showLogs("preReps", "preReps " + preReps);
                        }
                        // Tracks the lowest speed since the peak and where it happened; bottNum is
                        // the index of the sample just appended.
                        if (angVel < bottVel) {
                            bottVel = angVel;
                            bottTime = time;
                            bottNum = rotationArray.size() - 1;
                        }
                        // A new rep starts when speed exceeds three times the bottom while power
                        // is positive after a peak was recorded; for example, bottom 0.5 rev/s and
                        // speed 1.6 rev/s. The bottom found since the peak closes the previous
                        // rep.
                        if ((angVel > bottVel * 3) && (!setPeak && power > 0)) {
                            // cycleTime becomes rise time plus fall time (bottom minus peak), and
                            // Pwr = 4·π²·I·peak² / cycleTime, which is twice the peak energy over
                            // the whole cycle. For example, I = 0.05, peak 5 rev/s and a 2 s cycle
                            // give about 24.6 W.
                            cycleTime = riseTime + bottTime - peakTime;
                            if (riseTime == 0) {
                                CommonMethods.showLogs(TAG, "riseTime == 0");
                            }
                            double Pwr = (2 * 2 * M_PI) * M_PI * inertia * (peakVel * peakVel) / (cycleTime);
                            powerAvgArray.add(Pwr);
                            // The rep's most negative energy slope is stored negated, as a
                            // positive number.
                            powerMaxEccArray.add(-minPow);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reDrawGraph();
                                    }
                                });
                            }
                            // Clearing the peak and power extremes and setting setPeak starts the
                            // search for the next rise.
                            peakVel = 0;
                            setPeak = true;
                            minPow = 0;
                            maxPow = 0;
                            currReps = currReps + 1;
                            // startTime marks the bottom before the first counted rep, and time
                            // mode measures the set from there.
                            if (currReps == 0) startTime = bottTime;
                            // One bottom is recorded per completed rep, in step with
                            // powerAvgArray.
                            bottArray.add(bottNum);

                            if (currReps >= 0) {
                                if (stopAtMode == 1) {
                                    if (getActivity() != null)
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (currReps == 0) {
                                                    textStartPre.setVisibility(View.GONE);
                                                } else if (preReps == 0) {
                                                    textStartPre.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                } else if (getActivity() != null) {
                                    // While below the target, the panel shows the next rep number,
                                    // so currReps 3 shows "4".
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currReps < maxReps) {
                                                textStartPre.setText("" + (currReps + 1));
                                                if (currReps == 0) {
                                                    textStartPre.setVisibility(View.GONE);
                                                } else if (preReps == 0) {
                                                    textStartPre.setVisibility(View.GONE);
                                                }
                                                CommonMethods.showLogs("currReps  ", " " + currReps);

                                            }
                                        }
                                    });

                                }
                                if (stopAtMode > 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                tvReps.setText(getString(R.string.reps_colon) + " " + currReps);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } else if (getActivity() != null) {
                                // During warm-ups the panel shows the pre label followed by the
                                // still-negative count.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        textStartPre.setText(getText(R.string.pre) + " " + currReps + "");
                                    }
                                });
                            }

                            CommonMethods.showLogs("PowerLimits", Pwr + " " + powerLimit + " " + stopAtMode);

                            // SubPhaseAll is the time from the first counted bottom to this one.
                            // In time mode with maxTime 30, a bottom reached 31 s after startTime
                            // ends the set.
                            double SubPhaseAll = bottTime - startTime;
                            if (stopAtMode == 1) {
                                if ((SubPhaseAll >= maxTime) && bottTime > 0) {
                                    stopTest();
                                }
                            } else if (stopAtMode == 2) {
                                // In mode 2, maxReps holds the watt threshold: with 300, a rep of
                                // 280 W ends the set once more than one rep counts.
                                if ((Pwr < maxReps) && bottTime > 0 && currReps > 1)
                                    stopTest();
                            } else if (stopAtMode == 3 && powerLimit > 0) {
                                // Before three counted reps exist powerLimit is still 0, so this
                                // branch is skipped and the final branch compares the count with
                                // the percentage value instead.
                                if ((Pwr < powerLimit && bottTime > 0)) {
                                    stopTest();
                                }
                            } else if (currReps >= maxReps) {
                                // In reps mode the set ends when the count reaches the target.
                                stopTest();
                            }
                        }
                    }
                }
            }
        }
    };

    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBearService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder arg1) {
            // The binder is cast to the service's LocalBinder, so the service must run in this
            // process. The scan listener is attached as soon as the service is available.
            mBearService = ((RedBearService.LocalBinder) arg1).getService();
            if (mBearService != null) {
                mBearService.setListener(mIScanDeviceListener);
            }
        }
    };

    @Override
    public void onClick(View v) {

        if (getActivity() != null)
            CommonMethods.closeKeyboard(getActivity(), textValue);

        // fetchValues runs first, so a value typed but not confirmed is saved under the previously
        // selected mode before a mode button switches the field.
        fetchValues();
        int move = 0;
        // Step sizes follow the edited value: 1 rep, 5 seconds, 10 watts or 1 percent.
        if (selectedValue == 0)
            move = 1;
        else if (selectedValue == 1)
            move = 5;
        else if (selectedValue == 2)
            move = 10;
        else if (selectedValue == 3)
            move = 1;
        else
            move = 1;

        switch (v.getId()) {

            case R.id.textXSmallMinus:
                updateInertiaValues(textXSmallValue, false);
                break;
            case R.id.textXSmallPlus:
                updateInertiaValues(textXSmallValue, true);
                break;
            case R.id.textSmallMinus:
                updateInertiaValues(textSmallValue, false);
                break;
            case R.id.textSmallPlus:
                updateInertiaValues(textSmallValue, true);
                break;
            case R.id.textMediumMinus:
                updateInertiaValues(textMediumValue, false);
                break;
            case R.id.textMediumPlus:
                updateInertiaValues(textMediumValue, true);
                break;
            case R.id.textLargeMinus:
                updateInertiaValues(textLargeValue, false);
                break;
            case R.id.textLargePlus:
                updateInertiaValues(textLargeValue, true);
                break;
            case R.id.textXLargeMinus:
                updateInertiaValues(textXLargeValue, false);
                break;
            case R.id.textXLargePlus:
                updateInertiaValues(textXLargeValue, true);
                break;
            case R.id.textTime:
                // Each mode button stores the mode, shows that mode's saved value in the field,
                // highlights itself and reloads; selectedView saves the mode before
                // setInertiaRepsValue reads it back.
                stopAtMode = 1;
                textValue.setText(String.valueOf(stopAtTime));
                selectedView(stopAtMode, getString(R.string.time_s));
                setInertiaRepsValue();
                break;
            case R.id.textReps:
                stopAtMode = 0;
                textValue.setText(String.valueOf(stopAtReps));
                selectedView(stopAtMode, getString(R.string.reps_colon));
                setInertiaRepsValue();
                break;
            case R.id.textPowerW:
                stopAtMode = 2;
                textValue.setText(String.valueOf(stopAtPower));
                selectedView(stopAtMode, getString(R.string.min_power_w));
                setInertiaRepsValue();
                break;
            case R.id.textPowerPercent:
                stopAtMode = 3;
                textValue.setText(String.valueOf(stopAtPercentPower));
                selectedView(stopAtMode, getString(R.string.min_power));
                setInertiaRepsValue();
                break;
            case R.id.textPlus:
                updateValues(textValue, true, move);
                break;
            case R.id.textMinus:
                updateValues(textValue, false, move);
                break;
            case R.id.homePreRepsOne:
                // Warm-up buttons change preReps at once and save it, but currReps is recomputed
                // only at the next selectedView call.
                preReps = 1;
                selectedOthersRepsView(preReps, true);
                break;
            case R.id.homePreRepsIso:
                preReps = 0;
                selectedOthersRepsView(preReps, true);
                break;
            case R.id.homePreRepsTwo:
                preReps = 2;
                selectedOthersRepsView(preReps, true);
                break;
            case R.id.homePreRepsThree:
                preReps = 3;
                selectedOthersRepsView(preReps, true);
                break;

        }

    }

    /**
     * Empty text counts as 1. Plus always adds the step, while minus subtracts only when the value
     * is above the step, so with step 5 the value 7 becomes 2 and 5 stays 5; values therefore
     * never go below 1. Everything is then saved and reloaded.
     */
    private void updateValues(TextView view, boolean MorP, int move) {
        if (view.getText().toString().equals("")) view.setText("1");

        if (MorP) {
            if (Integer.valueOf(view.getText().toString()) >= 0)
                view.setText(String.valueOf(Integer.valueOf(view.getText().toString()) + move));
        } else {
            if (Integer.valueOf(view.getText().toString()) > move)
                view.setText(String.valueOf(Integer.valueOf(view.getText().toString()) - move));
        }
        fetchValues();
        setStopAtMode();
        updateStopAtData();
        setInertiaRepsValue();
    }

    /**
     * Keeps the total between 1 and maxInertiaTotal: at a total of 4 plus does nothing, and at 1
     * minus does nothing. Minus also needs the chosen size to show more than 0. The new counts are
     * read back from the views, saved and reloaded by submitAndDisplayData.
     */
    private void updateInertiaValues(TextView view, boolean MorP) {
        if (!MorP && inertiaTotal == 1) return;
        if (MorP && inertiaTotal >= maxInertiaTotal) return;

        if (MorP) {
            if (Integer.valueOf(view.getText().toString()) >= 0) {
                int value = (Integer.valueOf(view.getText().toString()) + 1);
                inertiaTotal++;
                view.setText(String.valueOf(value));
            }
        } else {
            if (Integer.valueOf(view.getText().toString()) > 0) {
                int value = (Integer.valueOf(view.getText().toString()) - 1);
                inertiaTotal--;
                view.setText(String.valueOf(value));
            }
        }
        submitAndDisplayData();
    }

    private void updateStopAtData() {
        // Saves all four stop values together, whichever mode is selected.
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("stop_at_reps", stopAtReps);
            edit.putInt("stop_at_time", stopAtTime);
            edit.putInt("stop_at_power", stopAtPower);
            edit.putInt("stop_at_power_percent", stopAtPercentPower);
            edit.apply();
        }
    }

    private void setStopAtMode() {
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("stop_at_mode", stopAtMode);
            edit.apply();
        }
    }

    /**
     * Empty text counts as 1. The value goes to the field matching selectedValue, and then all
     * four stop values are saved.
     */
    private void fetchValues() {
        String value = textValue.getText().toString();
        if (value.equals("")) value = "1";
        if (selectedValue == 0) {
            stopAtReps = Integer.valueOf(value);
        } else if (selectedValue == 1) {
            stopAtTime = Integer.valueOf(value);
        } else if (selectedValue == 2) {
            stopAtPower = Integer.valueOf(value);
        } else if (selectedValue == 3) {
            stopAtPercentPower = Integer.valueOf(value);
        }
        updateStopAtData();
    }

    /**
     * selectedValue is set here for the clicks and fetchValues calls that follow. tvReps shows the
     * rep target only in reps mode and 0 otherwise, and the mode is saved.
     */
    private void selectedView(int val, String type) {
        selectedValue = val;
        textType.setText(type);
        textReps.setSelected(false);
        textTime.setSelected(false);
        textPowerW.setSelected(false);
        textPowerPercent.setSelected(false);
        textReps.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
        textTime.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
        textPowerW.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
        textPowerPercent.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
        if (selectedValue == 0) {
            tvReps.setText(String.valueOf(getString(R.string.reps_colon) + " " +stopAtReps));
            textReps.setSelected(true);
            textReps.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
        } else if (selectedValue == 1) {
            tvReps.setText(String.valueOf(getString(R.string.reps_colon) + " " +0));
            textTime.setSelected(true);
            textTime.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
        } else if (selectedValue == 2) {
            tvReps.setText(String.valueOf(getString(R.string.reps_colon) + " " +0));
            textPowerW.setSelected(true);
            textPowerW.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
        } else if (selectedValue == 3) {
            tvReps.setText(String.valueOf(getString(R.string.reps_colon) + " " +0));
            textPowerPercent.setSelected(true);
            textPowerPercent.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
        }
        setStopAtMode();
        // Recomputes currReps from the completed reps so a mode change keeps the count consistent
        // with powerAvgArray.
        currReps = powerAvgArray.size();
        currReps -= preReps;
    }


    /**
     * preRepsTempGraph changes here, so the next reDrawGraph greys that many bars; the chosen
     * count is saved as "pre_reps_count".
     */
    private void selectedOthersRepsView(final int type, boolean stopReset) {
        try {
            preRepsTempGraph = type;
                homePreRepsIso.setSelected(false);
                homePreRepsOne.setSelected(false);
                homePreRepsTwo.setSelected(false);
                homePreRepsThree.setSelected(false);
                homePreRepsIso.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
                homePreRepsOne.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
                homePreRepsTwo.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
                homePreRepsThree.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
                if (type == 0) {
                    homePreRepsIso.setSelected(true);
                    homePreRepsIso.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
                } else if (type == 1) {
                    homePreRepsOne.setSelected(true);
                    homePreRepsOne.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
                } else if (type == 2) {
                    homePreRepsTwo.setSelected(true);
                    homePreRepsTwo.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
                } else if (type == 3) {
                    homePreRepsThree.setSelected(true);
                    homePreRepsThree.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
                }
            if (getActivity() != null) {
                SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("pre_reps_count", type);
                edit.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the five counts from their views, saves them, and lets setInertiaRepsValue recompute
     * inertia and the label from the saved values.
     */
    private void submitAndDisplayData() {
        xSmallCount = Integer.valueOf(textXSmallValue.getText().toString());
        smallCount = Integer.valueOf(textSmallValue.getText().toString());
        midCount = Integer.valueOf(textMediumValue.getText().toString());
        largeCount = Integer.valueOf(textLargeValue.getText().toString());
        xlargeCount = Integer.valueOf(textXLargeValue.getText().toString());

        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("inertia_xsmall", xSmallCount);
            edit.putInt("inertia_small", smallCount);
            edit.putInt("inertia_mid", midCount);
            edit.putInt("inertia_large", largeCount);
            edit.putInt("inertia_xlarge", xlargeCount);
            edit.apply();
        }
        setInertiaRepsValue();
    }

    /**
     * Central reload: copies every saved setting into fields and views, so handlers change a
     * preference and then call this. It does nothing without an activity.
     */
    private void setInertiaRepsValue() {

        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
            xSmallCount = preferences.getInt("inertia_xsmall", 0);
            smallCount = preferences.getInt("inertia_small", 0);
            midCount = preferences.getInt("inertia_mid", 0);
            largeCount = preferences.getInt("inertia_large", 0);
            xlargeCount = preferences.getInt("inertia_xlarge", 0);

            // inertiaTotal is rebuilt here so updateInertiaValues starts from the saved counts.
            inertiaTotal = (xSmallCount + smallCount + midCount + largeCount + xlargeCount);

            // With no count saved at all, one large unit is saved and used, so inertia is never
            // zero.
            if (xSmallCount == 0 && smallCount == 0 && midCount == 0 && largeCount == 0 && xlargeCount == 0) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("inertia_large", 1);
                editor.apply();
                largeCount = 1;
                inertiaTotal = largeCount;
            }

            // For example, two small and one large give 2·Constants.small + Constants.large.
            inertia = ((Constants.xSmall * xSmallCount) + (Constants.small * smallCount) + (Constants.mid * midCount) + (Constants.large * largeCount) + (Constants.xlarge * xlargeCount));

            preReps = preferences.getInt("pre_reps_count", 1);

            preRepsTempGraph = preReps;
            selectedOthersRepsView(preReps, false);

            stopAtMode = preferences.getInt("stop_at_mode", 0);

            // Time mode copies the time limit into both maxTime and maxReps; maxTime is what the
            // stop check compares against.
            if (stopAtMode == 1) {
                maxTime = preferences.getInt("stop_at_time", 30);
                maxReps = preferences.getInt("stop_at_time", 30);
            } else if (stopAtMode == 2) {
                maxReps = preferences.getInt("stop_at_power", 300);
            } else if (stopAtMode == 3) {
                maxReps = preferences.getInt("stop_at_power_percent", 90);
            } else
                maxReps = preferences.getInt("stop_at_reps", 10);

            voiceMode = preferences.getInt("voice_mode", 1);

            clockMode = preferences.getInt("time_display_mode", 0);

            try {
                // The text-to-speech engine is created once; onInit sets its language when it is
                // ready.
                if (getActivity() != null) if (tts == null)
                    tts = new TextToSpeech(getActivity(), this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            autoStart = preferences.getBoolean("auto_start_mode", false);
            switchAutoStart.setChecked(autoStart);

            isVoice = preferences.getBoolean("auto_voice_mode", true);
            switchVoice.setChecked(isVoice);

            showResult = preferences.getBoolean("show_results", true);
            switchShowResult.setChecked(showResult);

            singleturn = preferences.getBoolean("single_turn_mode",  false);
            turnmodeResult.setChecked(singleturn);
            if (singleturn) tvSingle_mode_on.setVisibility(View.VISIBLE);

            // The countdown is started only on the first reload; stopTest restarts it itself.
            if (!countDownTimerIsRunning)
                countDownTimer.start();

            countDownTimerIsRunning = true;
            voiceSpeed = preferences.getInt("voice_speed", 9) / (double) 10;

            minLimit = preferences.getInt("min_limit", 0);
            maxLimit = preferences.getInt("max_limit", 0);

            // Rounding to the gram, padding with zeros, then cutting three digits after the point,
            // shows 0.05 as "0.050" and 0.005 + 3 * 0.01 as "0.035".
            String inert0 = Math.round(inertia * 1000) / 1000.0 + "0000000";
            if (inert0.length() > 5) {
                String inert = inert0.substring(0, inert0.indexOf(".") + 4);
                tvInertia.setText(TextUtils.concat(getString(R.string.inertia_colon) + " ", Html.fromHtml(inert + " kgm<sup><small>2</small></sup>")));
            } else
                tvInertia.setText(TextUtils.concat(getString(R.string.inertia_colon) + " ", Html.fromHtml(inert0 + " kgm<sup><small>2</small></sup>")));

            textXSmallValue.setText(String.valueOf(xSmallCount));
            textSmallValue.setText(String.valueOf(smallCount));
            textMediumValue.setText(String.valueOf(midCount));
            textLargeValue.setText(String.valueOf(largeCount));
            textXLargeValue.setText(String.valueOf(xlargeCount));

            // All four stop values are reloaded, and the branch below fills the field for the
            // current mode; selectedView there also recomputes currReps and saves the mode again.
            stopAtReps = preferences.getInt("stop_at_reps", 10);
            stopAtTime = preferences.getInt("stop_at_time", 30);
            stopAtPower = preferences.getInt("stop_at_power", 300);
            stopAtPercentPower = preferences.getInt("stop_at_power_percent", 90);

            int mode = preferences.getInt("stop_at_mode", 0);
            if (mode == 1) {
                stopAtTime = preferences.getInt("stop_at_time", 30);
                textValue.setText(String.valueOf(stopAtTime));
                selectedView(mode, getString(R.string.time_s));
            } else if (mode == 2) {
                stopAtPower = preferences.getInt("stop_at_power", 300);
                textValue.setText(String.valueOf(stopAtPower));
                selectedView(mode, getString(R.string.min_power_w));
            } else if (mode == 3) {
                stopAtPercentPower = preferences.getInt("stop_at_power_percent", 90);
                textValue.setText(String.valueOf(stopAtPercentPower));
                selectedView(mode, getString(R.string.min_power));
            } else {
                stopAtReps = preferences.getInt("stop_at_reps", 10);
                textValue.setText(String.valueOf(stopAtReps));
                selectedView(mode, getString(R.string.reps_colon));
            }

            deviceName = preferences.getString("device_name", "");
            // The saved name is shown only when connected is also true; otherwise the label set
            // elsewhere stays.
            if (deviceName.length() > 0) {
                if (connected) {
                    textConnectDevice.setText(deviceName);
                    textConnectDevice.setBackgroundResource(R.drawable.bg_green_border);
                }
            }

            // get user name from local
            MyDatabaseHelper databaseHelper = new MyDatabaseHelper(getActivity());
            // The saved user is used if it has a first name and isComplete() returns 0. Otherwise
            // the first user in the selected list with isComplete() 0 is shown and saved as the
            // new selection.
            userList = databaseHelper.getSelectedUsersList();
            UserModel userModel = databaseHelper.getSelectedUser(preferences.getString("selected_id", ""));

            if (userModel.getFirstName() != null && userModel.getFirstName().length() > 0) {
                if (userModel.isComplete() == 0) {
                    tvUsername.setText(userModel.getFirstName());
                    tvGenUsername.setText(userModel.getFirstName());
                } else if (userList.size() > 0) {
                    for (int i = 0; i < userList.size(); i++) {
                        if (userList.get(i).isComplete() == 0){
                            tvUsername.setText(userList.get(i).getFirstName());
                            tvGenUsername.setText(userList.get(i).getFirstName());

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("selected_id", userList.get(i).getUserId());
                            editor.apply();
                            break;
                        }
                    }
                }
            } else if (userList.size() > 0) {
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).isComplete() == 0) {
                        tvUsername.setText(userList.get(i).getFirstName());
                        tvGenUsername.setText(userList.get(i).getFirstName());

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("selected_id", userList.get(i).getUserId());
                        editor.apply();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onFragmentPopupCallback(String data, String tag, String code) {

        // Results from MainActivity's dialogs are told apart by their tag: exercise choice, user
        // choice, new exercise title, set-up dialogs and the deactivation alert.
        if (tag.equals(getString(R.string.exercise_name))) {

            if (code.equals(getString(R.string.add_custom_exercise))) {
                try {
                    mainActivity.showAlert(HomeFragment.this, getString(R.string.add_exercise), "", "", getString(R.string.add), getString(R.string.exercise_name), true, true, getString(R.string.add_exercise), "");
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // data is the chosen exercise as JSON. The id is saved, the titles are shown and
                // the pager moves to that entry.
                ExerciseModel exerciseModel = new Gson().fromJson(data, ExerciseModel.class);
                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putString("selected_exercise_id", exerciseModel.getId());
                    prefsEditor.apply();
                    tvExercise.setText(exerciseModel.getTitle());
                    tvGenExercise.setText(exerciseModel.getTitle());
                    updateViewPager(exerciseModel.getId());

                }
            }

        } else if (tag.equals(getString(R.string.select_training_users))) {

            UserModel userModel = new Gson().fromJson(data, UserModel.class);
            // The select-more placeholder opens UserSelectionFragment on the back stack; any other
            // user becomes the saved selection.
            if (userModel.getFirstName().equals(getString(R.string.select_more_user))) {
                UserSelectionFragment pushFragment = new UserSelectionFragment();
                FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.frame_container, pushFragment).commit();
            } else {
                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putString("selected_id", userModel.getUserId());
                    prefsEditor.apply();
                }
                tvUsername.setText(userModel.getFirstName());
                tvGenUsername.setText(userModel.getFirstName());
            }

        } else if (tag.equals(getString(R.string.add_exercise))) {

            callApiAddExercise(data);

        } else if (tag.equals(getString(R.string.inertia_colon))) {
            // The set-up dialogs save their own preferences, so only a reload is needed here.
            setInertiaRepsValue();
        } else if (tag.equals(getString(R.string.reps_colon))) {
            setInertiaRepsValue();
        } else if (tag.equals(getString(R.string.deactivate_by_admin))) {
            // For a deactivated account, clears all saved preferences and database data and
            // restarts at SplashActivity in a new task that replaces the current one.
            if (getActivity() == null) return;
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
            sharedPreferences.edit().remove("lanravio_id").apply();

            SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
            preferences.edit().clear().apply();

            MyDatabaseHelper databaseHelper = new MyDatabaseHelper(getActivity());
            databaseHelper.deleteAllData();

            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            if (getActivity() != null)
                getActivity().finish();
        }
    }

    @Override
    public void onFragmentBLECallback(BLEDeviceScanListModel scanListModel, String tag, String disconnectTag) {
        if (scanListModel != null) {

            // Saves the chosen device's name, or its address when it has no name, as the
            // connection label, then asks the service to connect; connected itself is set only
            // when onDeviceConnectStateChange reports the connection.
            if (scanListModel.getDeviceName() != null) {
                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putBoolean("connected", true);
                    prefsEditor.putString("device_name", scanListModel.getDeviceName());
                    prefsEditor.apply();

                    deviceName = scanListModel.getDeviceName();
                    textConnectDevice.setText(scanListModel.getDeviceName());
                    textConnectDevice.setBackgroundResource(R.drawable.bg_green_border);
                }
            } else {
                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putBoolean("connected", true);
                    prefsEditor.putString("device_name", scanListModel.getDeviceAdd());
                    deviceName = scanListModel.getDeviceAdd();
                    prefsEditor.apply();

                }
            }

            mBearService.connectDevice(scanListModel.getDeviceAdd(), false);
        }

        // Refresh clears the list and restarts the scan, because onDeviceFound stops scanning
        // after its first match.
        if (tag != null && tag.equals(getString(R.string.refresh))) {
            deviceList.clear();
            mBearService.stopScanDevice();
            mBearService.startScanDevice();
        }

        // Disconnect from the popup stops a running set first, which may open the results screen,
        // and then disconnects.
        if (disconnectTag != null && disconnectTag.equals(getString(R.string.disconnect))) {
            deviceName = getString(R.string.kmeter_not_connected);
            textConnectDevice.setText(getString(R.string.kmeter_not_connected));
            textConnectDevice.setBackgroundResource(R.drawable.bg_red_border);

            if (running && getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTest();
                    }
                });
            disconnect();
        }

    }

    private ImageView imLeftDownArrow, imRightDownArrow;

    /**
     * Recomputes the averages and maxima of all three power series over the counted reps, then
     * rebuilds one bar per rep in each row and positions the average lines and labels. Any
     * exception is only logged.
     */
    private void reDrawGraph() {
        try {
            double averageAvgPwr = 0, averagePex1Pwr = 0, averagePex2Pwr = 0;
            maxAveragePower = 0;
            maxConcentricPeakPower = 0;
            maxEccentricPeakPower = 0;


            int averageArraySize = powerAvgArray.size();

            // Warm-up entries are skipped: with five entries and two warm-ups, entries 2 to 4 are
            // averaged and the sums are divided by 3.
            if (averageArraySize > preRepsTempGraph) {

                int m = preRepsTempGraph;
                for (; m < averageArraySize; m++) {
                    averageAvgPwr = averageAvgPwr + (double) powerAvgArray.get(m);
                    averagePex1Pwr = averagePex1Pwr + (double) powerMaxConArray.get(m);
                    averagePex2Pwr = averagePex2Pwr + (double) powerMaxEccArray.get(m);

                    if (maxAveragePower < (double) powerAvgArray.get(m)) {
                        maxAveragePower = (double) powerAvgArray.get(m);
                    }
                    if (maxConcentricPeakPower < (double) powerMaxConArray.get(m)) {
                        maxConcentricPeakPower = (double) powerMaxConArray.get(m);
                    }
                    if (maxEccentricPeakPower < (double) powerMaxEccArray.get(m)) {
                        maxEccentricPeakPower = (double) powerMaxEccArray.get(m);
                    }
                }
                averageAvgPwr = averageAvgPwr / ((double) averageArraySize - preRepsTempGraph);
                averagePex1Pwr = averagePex1Pwr / ((double) averageArraySize - preRepsTempGraph);
                averagePex2Pwr = averagePex2Pwr / ((double) averageArraySize - preRepsTempGraph);
            } else {
                // Until a counted rep exists, every average and maximum is 110, which places each
                // line at full scale with an empty label.
                averageAvgPwr = 110;
                averagePex1Pwr = 110;
                averagePex2Pwr = 110;

                maxAveragePower = 110;
                maxConcentricPeakPower = 110;
                maxEccentricPeakPower = 110;
            }


            CommonMethods.showLogs(TAG, averageAvgPwr + " " + averagePex1Pwr + " " + averagePex2Pwr + " " + maxAveragePower + " " + maxConcentricPeakPower + " " + maxEccentricPeakPower);

            // Maxima are cut to whole watts before the scale is computed, so a maximum of 250.9
            // scales by 125/250.
            int averagePowerMaxValue = (int) maxAveragePower;
            int averagePwr1Max = (int) maxConcentricPeakPower;
            int averagePwr2Max = (int) maxEccentricPeakPower;

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup.LayoutParams smallGraphViewParams = powerLimitsSmallGraphView.getLayoutParams();

            // bars scale to 125 dp at the maximum value
            double wattsHeregraph = (double) 125 / (double) averagePowerMaxValue;
            // The limit band starts at minLimit and is as tall as maxLimit − minLimit on the same
            // scale: with a maximum of 250 W, limits 150 and 200 give a 25 dp band 75 dp up.
            double maxMinLimit = wattsHeregraph * minLimit;

            smallGraphViewParams.height = dpToPx((int) ((maxLimit - minLimit) * wattsHeregraph));
            powerLimitsSmallGraphView.setLayoutParams(smallGraphViewParams);

            setMargins(powerLimitsSmallGraphView, 0, 0, 0, dpToPx((int) maxMinLimit));
            setMargins(averagePowerView, 0, 0, 0, dpToPx((int) (wattsHeregraph * averageAvgPwr)));

            setMargins(concentricPeakPowerView, 0, 0, 0, dpToPx((int) (((double) 125 / averagePwr1Max) * averagePex1Pwr)));
            setMargins(eccentricPeakPowerView, 0, 0, 0, dpToPx((int) (((double) 125 / averagePwr2Max) * averagePex2Pwr)));

            if (averageArraySize > preRepsTempGraph) {
                tvapv.setText("" + (int) averageAvgPwr);
                tvcon.setText("" + (int) averagePex1Pwr);
                tvecc.setText("" + (int) averagePex2Pwr);
            } else {
                tvapv.setText("");
                tvcon.setText("");
                tvecc.setText("");
            }
            // Whichever peak average is lower has its label lowered by 40 pixels, so the two
            // labels do not sit at one height.
            if (averagePex1Pwr > averagePex2Pwr) {
                setMargins(tvcon, dpToPx(10), 0, 0,  dpToPx((int) (((double) 125 / averagePwr1Max) * averagePex1Pwr)));
                setMargins(tvecc, dpToPx(10), 0, 0,   dpToPx((int) (((double) 125 / averagePwr2Max) * averagePex2Pwr)) - 40);
            } else {
                setMargins(tvcon, dpToPx(10), 0, 0,  dpToPx((int) (((double) 125 / averagePwr1Max) * averagePex1Pwr)) - 40);
                setMargins(tvecc, dpToPx(10), 0, 0,   dpToPx((int) (((double) 125 / averagePwr2Max) * averagePex2Pwr)));
            }
            setMargins(tvapv,dpToPx(10),  0, 0,  dpToPx((int) (((double) 125 / averagePowerMaxValue) * averageAvgPwr)));

            averagePowerLinearLayout.removeAllViews();
            concentricPeakPowerLinearLayout.removeAllViews();
            eccentricPeakPowerLinearLayout.removeAllViews();

            // One bar is inflated per completed rep in each of the three rows, scaled like the
            // lines.
            for (int i = 0; i < powerAvgArray.size(); i++) {
                View item = inflater.inflate(R.layout.graph_item, null);
                averagePowerLinearLayout.addView(item);

                TextView textView = (TextView) item.findViewById(R.id.text);
                textView.setText(String.valueOf("" + (int) ((double) powerAvgArray.get(i))));
                ViewGroup.LayoutParams params = textView.getLayoutParams();

                // Warm-up bars are drawn in the light colour without a label, at the height of the
                // counted average instead of their own value.
                if (i < preRepsTempGraph) {
                    textView.setBackgroundColor(getResources().getColor(R.color.graph_average_power_color_light));
                    textView.setText("");
                    params.height = dpToPx((int) (wattsHeregraph * averageAvgPwr));
                } else {
                    params.height =  dpToPx((int) (wattsHeregraph * (double) powerAvgArray.get(i)));
                }

                textView.setLayoutParams(params);

                View item2 = inflater.inflate(R.layout.graph_item_2, null);
                concentricPeakPowerLinearLayout.addView(item2);

                TextView textView2 = (TextView) item2.findViewById(R.id.text);
                ViewGroup.LayoutParams params2 = textView2.getLayoutParams();
                try {
                    textView2.setText(String.valueOf("" + (int) ((double) powerMaxConArray.get(i)) + ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (i < preRepsTempGraph) {
                    textView2.setBackgroundColor(getResources().getColor(R.color.graph_average_power_color_light));
                    textView2.setText("");
                    params2.height = dpToPx((int) (((double) 125 / averagePwr1Max) * averagePex1Pwr));
                } else {
                    params2.height = dpToPx((int) (((double) 125 / averagePwr1Max) * (double) powerMaxConArray.get(i)));
                }
                textView2.setLayoutParams(params2);

                View item3 = inflater.inflate(R.layout.graph_item_2, null);
                eccentricPeakPowerLinearLayout.addView(item3);

                TextView textView3 = (TextView) item3.findViewById(R.id.text);
                textView3.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                ViewGroup.LayoutParams params3 = textView3.getLayoutParams();
                if (i < preRepsTempGraph) {
                    textView3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    params3.height = dpToPx((int) (((double) 125 / averagePwr2Max) * averagePex2Pwr));
                } else {
                    params3.height = dpToPx((int) (((double) 125 / averagePwr2Max) * (double) powerMaxEccArray.get(i)));
                }
                textView3.setLayoutParams(params3);

                // From the eighth bar on, the row scrolls to bar width times index after 100 ms,
                // giving the new bars time to be laid out.
                if(i > 6){
                    int width = params3.width * (i);
                    CommonMethods.showLogs("width", " width ------------- "+width);
                    horizontalScroll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            horizontalScroll.smoothScrollTo(width, 0);
                        }
                    }, 100L);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onInit(int status) {

        // On success, selects US English; a missing or unsupported language is only logged. The
        // empty utterance only goes through speakOut's checks.
        if (status == TextToSpeech.SUCCESS) {

            int result = tts.setLanguage(Locale.US);

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                CommonMethods.showLogs("TTS", "Language is not supported");
            } else {
                speakOut("");
            }

        } else {
            CommonMethods.showLogs("TTS", "Initialization Failed");
        }
    }

    /**
     * Ends a set: clears the running flags, restarts the countdown and the idle-disconnect timer,
     * beeps, derives per-rep range, time, speed and force from the sample series, trims warm-up
     * entries, and opens WorkoutDataFragment when every series has data.
     */
    private void stopTest() {
        CommonMethods.showLogs(TAG, "stopTest");
        textStartPre.setVisibility(View.GONE);
        running = false;
        isRunning = false;
        runReady = false;

        // The UI part runs on the UI thread: a new idle thread starts here, so after a set ends
        // the sensor disconnects ten minutes later unless another set begins.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countDownTimer.cancel();
                    countDownTimer.start();
                    if (connected) {
                        imageExerciseStart.setText(getString(R.string.start));
                        if (getActivity() != null) {
                            SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                            deviceName = preferences.getString("device_name", "");
                            textConnectDevice.setText(deviceName);
                            textConnectDevice.setBackgroundResource(R.drawable.bg_green_border);
                        }
                    } else {
                        textConnectDevice.setText(getString(R.string.kmeter_not_connected));
                        textConnectDevice.setBackgroundResource(R.drawable.bg_red_border);
                    }

                    idleThread = new MyThread();
                    idleThread.start();
                }
            });
        playBeep();

        // Without warm-ups, sample 0 becomes the first bottom, so the first rep spans from the
        // start of recording. When a peak was recorded without its rep completing, the extra
        // concentric entry is removed so the three power lists line up.
        if (preReps == 0) bottArray.add(0, 0);

        // Rep stats
        if (powerMaxConArray.size() > powerMaxEccArray.size())
            powerMaxConArray.remove(powerMaxConArray.size() - 1);
        // These lists are rebuilt on every stop, so each results screen only gets the current set.
        repTimeArray = new ArrayList<>();
        repRangeArray = new ArrayList<>();
        repSpeedArray = new ArrayList<>();
        // The walk needs at least one counted rep; without one, only the warm-up trimming below is
        // skipped as well.
        if (currReps > 0) {
            // Three-point windows of range and time over the first half of each rep, used for the
            // speed slope.
            ArrayList rangeWindow = new ArrayList();
            rangeWindow.add(0.0);
            rangeWindow.add(0.0);
            rangeWindow.add(0.0);

            double maxPowPerRep = 0;
            ArrayList timeWindow = new ArrayList();
            timeWindow.add(0.0);
            timeWindow.add(0.0);
            timeWindow.add(0.0);
            forceArray = new ArrayList();
            double maxRepPower = 0;
            double maxRepRange = 0;
            double midRot = 0;
            int midr = 0;

            int j = 0;
            int repTimej = bottArray.size() - 1;

            // Walks every sample from the first recorded bottom to the last; j points at the next
            // bottom, and reaching it closes the previous rep and opens the next one.
            for (int k = (int) bottArray.get(0); k <= (int) bottArray.get(bottArray.size() - 1); k++) {

                if (k == (int) bottArray.get(j)) {

                    if (j > 0) {
                        // Force is the rep's largest kinetic energy times 100 divided by its
                        // range, kept only when positive: 200 J over a range of 15 gives about
                        // 1333.
                        double wattsToCal = (maxPowPerRep * 100) / maxRepRange;
                        if (wattsToCal > 0) forceArray.add(wattsToCal);

                        repSpeedArray.add((maxRepPower));
                        maxRepPower = 0;
                        maxPowPerRep = 0;
                    }

                    // Rep range
                    if (j < repTimej) {
                        // The range comes from half the revolutions between two bottoms: 5 gives
                        // 0.4·25 + 4·5 = 30, stored as 15, or as 30 in single-turn mode. midr is
                        // the middle sample index, which splits the rep into halves.
                        int tMin = (int) bottArray.get(j);
                        int tMax = (int) bottArray.get(j + 1);
                        midr = (tMin + tMax) / 2;
                        midRot = (double) rotationArray.get(midr);
                        double toppedValue = (((double) rotationArray.get(tMax)) - ((double) rotationArray.get(tMin))) / 2;
                        double fullRange = (0.4f * toppedValue * toppedValue) + (4 * toppedValue);
                        maxRepRange = fullRange / 2;
                        if (singleturn) maxRepRange = fullRange;
                        repRangeArray.add(maxRepRange);
                        double repTime = ((double) timeArray.get(tMax)) - ((double) timeArray.get(tMin));
                        repTimeArray.add(repTime); //Rep Time
                    }

                    if (j < repTimej) {
                        j++;
                    }
                }

                // Each sample's kinetic energy feeds the rep's largest energy, which the force
                // uses.
                double velocity = (double) velocityArray.get(k);
                double energy = (2 * M_PI) * M_PI * inertia * velocity * velocity;

                if (energy > maxPowPerRep) maxPowPerRep = energy;
                // Only samples in the first half of the rep, before the midpoint, feed the speed:
                // their distance to the midpoint shrinks over time, so the fitted slope is
                // negative and is negated.
                if (k < midr) {
                    double toppedValue = midRot - ((double) rotationArray.get(k));
                    double repRange = ((0.4f * toppedValue * toppedValue) + (4 * toppedValue)) / 2;

                    rangeWindow.add(repRange);
                    rangeWindow.remove(0);
                    timeWindow.add((double) timeArray.get(k));
                    timeWindow.remove(0);
                    HashMap mphdata = linearRegression(timeWindow, rangeWindow);
                    // The slope divided by 100 becomes repPower, and the rep's largest value goes
                    // into repSpeedArray when the rep closes.
                    double repPower = -1 * (double) mphdata.get("b") / 100;
                    if (repPower > maxRepPower) maxRepPower = repPower;
                }

            }
            // Removes preReps entries from the front of each power list; when more than maxReps
            // entries follow the warm-ups, it removes size − (maxReps + preReps) instead, so 13
            // entries with 2 warm-ups and a target of 10 remove 1.
            int removeCount = preReps;
            if (powerAvgArray.size() - preReps > (int) maxReps) {
                removeCount = powerAvgArray.size() - ((int) maxReps + preReps);
            }

            for (int k = 0; k < removeCount; k++) {
                if (powerAvgArray.size() > 0) powerAvgArray.remove(0);
                if (powerMaxConArray.size() > 0) powerMaxConArray.remove(0);
                if (powerMaxEccArray.size() > 0) powerMaxEccArray.remove(0);
            }

        }

        // The results screen opens only when every series it needs holds data; otherwise the
        // screen just returns to idle.
        if ((powerAvgArray.size() > 0) && (forceArray.size() > 0) && (powerMaxConArray.size() > 0) && (powerMaxEccArray.size() > 0) && (repRangeArray.size() > 0) && (repSpeedArray.size() > 0) && (timeArray.size() > 0)) {
            WorkoutDataFragment historyDetailFragment = new WorkoutDataFragment();
            WorkoutDataFragment.saved = false;
            FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
            transaction.addToBackStack(null);

            // The fragment receives these list objects themselves; reset() later assigns new lists
            // to the fields instead of clearing the old ones.
            historyDetailFragment.setVelocityArray(velocityArray);
            historyDetailFragment.setTimeArray((ArrayList<Double>) timeArray);
            historyDetailFragment.setRotationArray((ArrayList<Double>) rotationArray);
            historyDetailFragment.setForceArray((ArrayList<Double>) forceArray);
            historyDetailFragment.setPowerAvgArray((ArrayList<Double>) powerAvgArray);
            historyDetailFragment.setPowerMaxConArray((ArrayList<Double>) powerMaxConArray);
            historyDetailFragment.setPowerMaxEccArray((ArrayList<Double>) powerMaxEccArray);
            historyDetailFragment.setRepRangeArray((ArrayList<Double>) repRangeArray);
            historyDetailFragment.setRepSpeedArray((ArrayList<Double>) repSpeedArray);
            historyDetailFragment.setRepTimeArray((ArrayList<Double>) repTimeArray);
            historyDetailFragment.setFromResultsList(false);

            transaction.replace(R.id.frame_container, historyDetailFragment).commit();
        }
        // The live graph is hidden and the device label is restored from the saved name or the
        // not-connected state.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                averagePowerLayout.setVisibility(View.GONE);
                peakPowerLayout.setVisibility(View.GONE);

                if (connected) {
                    if (getActivity() != null) {
                        SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                        deviceName = preferences.getString("device_name", "");
                        textConnectDevice.setText(deviceName);
                        textConnectDevice.setBackgroundResource(R.drawable.bg_green_border);
                    }
                } else {
                    textConnectDevice.setText(getString(R.string.kmeter_not_connected));
                    textConnectDevice.setBackgroundResource(R.drawable.bg_red_border);
                }

            }
        });

    }

    /**
     * Starts a new recording: assigns empty lists to every series, starts currReps at −preReps,
     * shows the pre-rep counter and asks onPacketReady to rebuild its windows at the next packet.
     */
    private void reset() {
        resetData = true;
        powerMaxConArray = new ArrayList();
        powerMaxEccArray = new ArrayList();
        powerAvgArray = new ArrayList();
        bottArray = new ArrayList<>();

        velocityArray = new ArrayList();
        timeArray = new ArrayList();
        rotationArray = new ArrayList();
        currReps = 0 - preReps;

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    textStartPre.setText(getText(R.string.pre) + " " + currReps + "");
                    textStartPre.setVisibility(View.VISIBLE);
                }
            });
        // In mode 2 the watt threshold is ready at once; in mode 3 it stays 0 until three counted
        // reps exist.
        if(stopAtMode == 2) powerLimit = maxReps;
        else powerLimit = 0;

        runReady = true;
    }


    /**
     * Converts density-independent pixels to pixels, rounding to the nearest one: 125 dp at
     * density 2.0 gives 250 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return Math.round(px);
    }

    // Disconnect the device to save power usage
    public void disconnect() {
        // This changes views, so it must run on the UI thread. The service keeps one connection,
        // so a screen that did not find the device itself disconnects it too. Without a bound
        // service, only the local state is reset.
        if (mBearService != null)
            mBearService.disconnectDevice(mDevice != null ? mDevice.address : null);

        // Local state is reset even without a bound service; the saved flag is cleared so onResume
        // shows the not-connected state.
        connected = false;
        textConnectDevice.setText(getString(R.string.kmeter_not_connected));
        textConnectDevice.setBackgroundResource(R.drawable.bg_red_border);

        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putBoolean("connected", false);
            prefsEditor.apply();
        }
    }

    /**
     * Rebuilds the adapter on the current list and selects exerciseCount. An empty list or an
     * out-of-range index throws after the adapter is set, and that exception is only logged.
     */
    private void setPagerAdapter() {
        try {
            slideDefault.setVisibility(View.GONE);
            pagerAdapter = new HomePagerAdapter(getActivity(),  exerciseList);
            vpPager.setAdapter(pagerAdapter);

            tvExercise.setText(exerciseList.get(exerciseCount).getTitle());
            tvGenExercise.setText(exerciseList.get(exerciseCount).getTitle());
            vpPager.setCurrentItem(exerciseCount);
            pagerAdapter.notifyDataSetChanged();

            if (getActivity() != null && exerciseList.get(exerciseCount).getId() != null) {
                SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putString("selected_exercise_id", exerciseList.get(exerciseCount).getId());
                prefsEditor.apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void callApiAddExercise(String title) {
        try {

            // Replies arrive through apiCallback, which is registered as the shared callback
            // before each request; the tag tells them apart.
            mainActivity.app.setApiCallback(this);

            // Call API
            HashMap<String, Object> hashMap = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId, "title", title);
            // The reply arrives in apiCallback with the addExercise tag, which downloads the list
            // again on success.
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_addExercise), hashMap);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_addExercise));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callApiExerciseList() {
        try {

            mainActivity.app.setApiCallback(this);

            // Call API
            HashMap<String, Object> hashMap = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            // The reply arrives in apiCallback, which fills the pager and stores each exercise in
            // the local database for offline use.
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getExercise), hashMap);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getExercise));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callGetUserDetailApi() {
        try {

            mainActivity.app.setApiCallback(this);

            // Call API
            HashMap<String, Object> hashMap = mainActivity.apiCalling.getHashMapObject("user_id", mainActivity.appUserId);
            // Only the account status is read from this reply.
            Call<JsonElement> call = restAPI.postApi(getString(R.string.api_getUserDetails), hashMap);
            if (mainActivity.apiCalling != null) {
                mainActivity.apiCalling.callAPI(mainActivity.app, call, getString(R.string.api_getUserDetails));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void apiCallback(JsonObject jsonElement, String tag) {

        // Status 1 with a user detail status "0", or a top-level status 2, shows the deactivation
        // alert; its confirmation returns through onFragmentPopupCallback.
        if (tag.equals(getString(R.string.api_getUserDetails))) {

            int status = jsonElement.get("status").getAsInt();
            String message = jsonElement.get("msg").getAsString();


            if (status == 1) {

                try {

                    JsonObject dataObj = jsonElement.get("userdetail").getAsJsonObject();
                    String statusString = dataObj.get("status").getAsString();
                    if (statusString.equals("0")) {
                        mainActivity.show2ButtonAlert(HomeFragment.this, "", getString(R.string.deactivate_by_admin), getString(R.string.date_ok), "", getString(R.string.deactivate_by_admin));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (status == 2) {
                mainActivity.show2ButtonAlert(HomeFragment.this, "", getString(R.string.deactivate_by_admin), getString(R.string.date_ok), "", getString(R.string.deactivate_by_admin));
            }

        } else if (tag.equals(getString(R.string.api_getExercise))) {

            int status = jsonElement.get("status").getAsInt();
            String message = jsonElement.get("msg").getAsString();


            if (status == 1) {

                try {
                    // The downloaded list replaces the current one, each entry is stored in the
                    // local database, and the previously selected id picks exerciseCount.
                    List<ExerciseModel> exercises = mainActivity.apiCalling.getDataList(jsonElement, "userdetail", ExerciseModel.class);
                    exerciseList.clear();
                    exerciseList.addAll(exercises);

                    if (getActivity() != null) {
                        String selectedExerciseId = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE).getString("selected_exercise_id", "");
                        MyDatabaseHelper exerciseDatabase = new MyDatabaseHelper(getContext());

                        if (exerciseList != null && exerciseList.size() > 0) {
                            for (int i = 0; i < exerciseList.size(); i++) {
                                exerciseDatabase.addExercise(exerciseList.get(i));
                                if (exerciseList.get(i).getId().equals(selectedExerciseId)) {
                                    exerciseCount = i;
                                }
                            }
                        }
                        // An extra add-custom entry is always appended at the end; tapping it in
                        // the pager opens the add dialog.
                        ExerciseModel exerciseModel = new ExerciseModel();
                        exerciseModel.setTitle(getString(R.string.add_custom_exercise));
                        exerciseList.add(exerciseModel);

                        setPagerAdapter();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                CommonMethods.showToast(getActivity(), message);
            }

        }else if (tag.equals(getString(R.string.api_addExercise))) {

            int status = jsonElement.get("status").getAsInt();
            String message = jsonElement.get("msg").getAsString();


            if (status == 1) {

                try {
                    // After a successful add, the whole list is downloaded again, so the new
                    // exercise appears in the pager.
                    callApiExerciseList();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                CommonMethods.showToast(getActivity(), message);
            }

        }

    }

    @Override
    public void onResume() {
        // Every resume starts from the first exercise; a download after this restores the saved
        // selection.
        exerciseCount = 0;
        // The limit band is visible only in voice mode 4, the mode that uses the limits.
        if (voiceMode == 4) powerLimitsSmallGraphView.setVisibility(View.VISIBLE);
        else powerLimitsSmallGraphView.setVisibility(View.GONE);

        int orientation = getResources().getConfiguration().orientation;
        SharedPreferences preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
        // connected is read back from preferences, so the state saved by the service callbacks and
        // disconnect decides what is shown.
        connected = preferences.getBoolean("connected", false);

        if (connected) {
            imageExerciseStart.setText(getString(R.string.start));
            try {
                if (getActivity() != null) {
                    preferences = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    deviceName = preferences.getString("device_name", "");
                    textConnectDevice.setText(deviceName);
                    textConnectDevice.setBackgroundResource(R.drawable.bg_green_border);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With auto start on and no set running, resuming while connected starts a set.
            if (autoStart && !running)
                imageExerciseStart.performClick();

            if (running) {
                imageExerciseStart.setText(getString(R.string.stop));
                averagePowerLayout.setVisibility(View.VISIBLE);
                peakPowerLayout.setVisibility(View.GONE);
            }

        } else {
            textConnectDevice.setText(getString(R.string.kmeter_not_connected));
            textConnectDevice.setBackgroundResource(R.drawable.bg_red_border);
        }

        boolean activityRuning = gettingData;

        super.onResume();

        if (mainActivity != null)
            mainActivity.selectFooterIcon(0);
    }

    /**
     * Stops recording without stopTest, so packets are ignored while paused and no results screen
     * opens.
     */
    @Override
    public void onPause() {
        CommonMethods.showLogs(TAG, "stopTest");
        running = false;
        isRunning = false;
        runReady = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // isDestroyed ends the watchdog loop and blocks the idle thread's disconnect; the
        // text-to-speech engine is shut down and the service unbound before disconnect runs.
        isDestroyed = true;
        countDownTimer.cancel();
        try {
            if (tts != null) {
                tts.shutdown();
            }
            if (getActivity() != null)
                getActivity().unbindService(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }

        disconnect();
        super.onDestroy();
    }

}
