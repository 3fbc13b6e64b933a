/*
 * Gathers the app's shared constants in one place: file names, string keys for stored settings and
 * user fields, inertia step values, the help texts shown to the user, and a helper that turns a
 * Calendar month into a three-letter label. Everything here is static and final except getMonth,
 * which is a pure function, so nothing is shared between calls. Code elsewhere matches on the
 * string values, not the constant names, so a constant can be renamed safely but changing a value
 * changes which entry is read or written.
 */
package com.lanravio.kmeter.utils;

import java.util.Calendar;

/**
 * Holds only static members and no instance state, so callers reference fields directly as
 * Constants.NAME.
 */
public class Constants {
    /**
     * The CSV and XLS file names come in pairs that share a base name ("raw_data",
     * "lanravio_workout") and differ only in extension.
     */
    public static final String FILE_DIR_NM = "lanravio";
    public static final String TEMP_FILE_NM = "raw_data.csv";
    public static final String TEMP_FILE_NM_XLS = "raw_data.xls";
    public static final String TEMP_FILE_RESULTS = "lanravio_workout.csv";
    public static final String TEMP_FILE_RESULTS_XLS = "lanravio_workout.xls";
    /**
     * APP_USER_ID, USER_ID and SELECTED_USER_ID are three separate keys ("lanravio_id", "id",
     * "selected_id"), so a value stored under one is not found under another.
     */
    public static final String APP_USER_ID = "lanravio_id";
    /**
     * PREFERENCE_NAME is a store name rather than a key inside a store; the other string keys are
     * separate values and must not reuse this string.
     */
    public static final String PREFERENCE_NAME = "lanravio_preferences";
    public static final String FIRST_TIME_OPENED = "first_time_opened";
    public static final String LOG_PRINTED = "log_printed";
    public static final String PRE_REPS_COUNT = "pre_reps_count";
    /**
     * EPS and VAS are short lowercase keys; the same literal written anywhere else refers to the
     * same entry.
     */
    public static final String EPS = "eps";
    public static final String VAS = "vas";
    public static final String MAX_LIMIT = "max_limit";
    public static final String MIN_LIMIT = "min_limit";
    public static final String RESEARCH_MODE = "research_mode";

    public static final String VOICE_MODE = "voice_mode";
    public static final String VOICE_SPEED = "voice_speed";

    /**
     * INERTIA_TOTAL and the five INERTIA_*_COUNT keys are distinct strings, so each count is
     * stored independently of the total.
     */
    public static final String INERTIA_TOTAL = "inertia_total";
    public static final String INERTIA_SMALL_COUNT = "inertia_small";
    public static final String INERTIA_XSMALL_COUNT = "inertia_xsmall";
    public static final String INERTIA_MID_COUNT = "inertia_mid";
    public static final String INERTIA_LARGE_COUNT = "inertia_large";
    public static final String INERTIA_XLARGE_COUNT = "inertia_xlarge";
    /**
     * The five doubles are listed out of order; sorted they rise as xSmall 0.005 < small 0.01 <
     * mid 0.025 < large 0.05 < xlarge 0.07, so xSmall is half of small and large is twice mid.
     */
    public static final double small = 0.01;
    public static final double xSmall = 0.005;
    public static final double mid = 0.025;
    public static final double large = 0.05;
    public static final double xlarge = 0.07;
    public static final String AUTO_START_MODE = "auto_start_mode";
    public static final String AUTO_VOICE_MODE = "auto_voice_mode";
    public static final String CONNECTED_STATUS = "connected";
    public static final String DEVICE_NAME = "device_name";

    /**
     * The value "id" is very generic, so any lookup that uses the bare literal "id" reaches the
     * same entry as USER_ID.
     */
    public static final String USER_ID = "id";
    public static final String USER_NAME = "user_name";
    public static final String USER_EMAIL = "email";
    public static final String USER_BODY_WEIGHT = "weight";
    public static final String USER_BODY_WEIGHT_UNIT = "weight_unit";

    public static final String STOP_AT_MODE = "stop_at_mode";
    public static final String USER_HEIGHT = "height";
    public static final String USER_HEIGHT_UNIT = "height_unit";
    public static final String USER_DOB = "dob";

    /**
     * These four keys match the stop modes that STOP_AT_INFO describes: a rep count, a number of
     * seconds, a fixed power level and a power percentage.
     */
    public static final String STOP_AT_REPS = "stop_at_reps";
    public static final String STOP_AT_TIME = "stop_at_time";
    public static final String STOP_AT_POWER = "stop_at_power";
    public static final String STOP_AT_POWER_PERCENT = "stop_at_power_percent";
    public static final String USER_GENDER = "gender";
    public static final String USER_CLUB = "club";
    public static final String USER_TEAM = "team";
    public static final String USER_VERIFY = "user_verify";
    public static final String USER_IS_COMPLETE = "user_is_complete";
    public static final String RELATIVE_PEAK_POWER_DISPLAY = "relative_peak_power_display";
    public static final String SPEED_DISPLAY = "speed_display";
    public static final String OVERLOAD_DISPLAY = "overload_display";
    public static final String REPS_DISPLAY = "reps_display";
    public static final String AVERAGE_POWER_DISPLAY = "average_power_display";
    public static final String PEAK_POWER_DISPLAY = "peak_power_display";
    public static final String RANGE_OF_MOTION_DISPLAY = "range_of_motion_display";
    public static final String ENERGY_DISPLAY = "energy_display";
    public static final String FORCE_DISPLAY = "force_display";
    public static final String WORKOUT_TIME_DISPLAY = "workout_time_display";
    public static final String USER_DETAILS = "user_details";
    public static final String WORKOUT_LIST_DATA = "workout_list_data";
    public static final String SELECTED_USER_ID = "selected_id";
    public static final String SELECTED_USER_NAME = "selected_user_name";
    public static final String SELECTED_EXERCISE_ID = "selected_exercise_id";
    public static final String SHOW_RESULTS = "show_results";
    public static final String SINGLE_TURN = "single_turn_mode";
    public static final String TIME_DISPLAY_MODE = "time_display_mode";

    /**
     * Expects Calendar's zero-based month constants (JANUARY is 0, DECEMBER is 11) and returns an
     * uppercase three-letter abbreviation. A one-based month number is shifted by one, so passing
     * 3 for March returns "APR" because Calendar.APRIL is 3.
     */
    public static String getMonth(int month) {
        switch (month) {
            case Calendar.JANUARY:
                return "JAN";
            case Calendar.FEBRUARY:
                return "FEB";
            case Calendar.MARCH:
                return "MAR";
            case Calendar.APRIL:
                return "APR";
            case Calendar.MAY:
                return "MAY";
            case Calendar.JUNE:
                return "JUN";
            case Calendar.JULY:
                return "JUL";
            case Calendar.AUGUST:
                return "AUG";
            case Calendar.SEPTEMBER:
                return "SEP";
            case Calendar.OCTOBER:
                return "OCT";
            case Calendar.NOVEMBER:
                return "NOV";
            case Calendar.DECEMBER:
                return "DEC";
        }
        // Any value outside 0 to 11, such as 12 or -1, falls through the switch and yields an
        // empty string rather than an exception, so callers get a blank label with no error.
        return "";
    }

    /**
     * The help texts are plain Java strings in which "\n" breaks a line and a leading "\n" after
     * another line's trailing "\n" leaves a blank line between paragraphs.
     */
    public static final String RESULT_LIST_INFO = "Tap a workout to see the results.\n" +
            "\nTo email or delete any number of workouts, first enable selection by pressing 'Select'. " +
            "Then tap the workouts you want to send (tap again to unselect). The check-marked items will be send or deleted when pressing the appropriate button";

    /**
     * Overload is the ratio ECC peak power / CON peak power, so an ECC peak of 600 W against a CON
     * peak of 500 W gives 1.2.
     */
    public static final String RESULT_DETAIL_INFO = "Tap the button beside the graph to switch view between average power (AP), peak power (PP) and average force (AF). " +
            "Rotate the device to display a large graph.\n" +
            "\nAverage power for all reps in set (except pre-reps) both CON and ECC phase.\n" +
            "\nConcentric peak power shows the average of the peak powers from all CON phases (the peak for individual reps are displayed in the graph).\n" +
            "\nEccentric peak power shows the average of the peak powers from all ECC phases (the peak for individual reps are displayed in the graph).\n" +
            "\nAverage overload, ECC peak power / CON peak power\n" +
            "\nRelative peak power = W / kg or W / lbs body weight\n" +
            "\nEnergy: the total work spent in accelerating and braking the wheel\n" +
            "\nAverage rep time: Total time for the set/number of reps\n" +
            "\nRange of motion (ROM): The average motion of the hook during a rep\n" +
            "\nAverage force: Based on calculations from ROM and power.\n" +
            "\nVisual analogue scale (VAS). Subjective estimate of effort or pain.";

    public static final String SAVE_INFO = "Additional parameters that can be saved with the result.\n\n" +
            "Choose the type of workout, or add your own.\n\n" +
            "Set a subjective estimate of effort or pain with the visual analogue scale (VAS).";

    /**
     * The text says power is rounded to the nearest 10 W, so 347 W is read out as 350 W, and a
     * limit of 0 is ignored.
     */
    public static final String VOICE_FEEDBACK_INFO = "You can get feedback on rep count, average power, concentric peak power or " +
            "average speed in each rep. You can alo set limits that generates feedback every time you go over or under the limit.\n" +
            "\nThe power is rounded to the nearest 10 watts. Setting a limit to 0 means that it will be ignored.";

    /**
     * In percentage mode the reference is the average of the first three reps: reps of 400, 420
     * and 380 W give 400 W, so at 90% the workout stops once power falls below 360 W.
     */
    public static final String STOP_AT_INFO = "Stops the workout after a set number of reps, a set number of seconds, " +
            "or when the average power fall below a set level.\n" +
            "\nThe power level can either be a fixed value, e.g. 300W, or a percentage, e.g. 90%. " +
            "In the latter case the average of the three first reps is used as a reference and the workout stops when the power falls below 90% of that value.";

    /**
     * The escaped \' in this text is the same character as a plain ' inside a Java string, so both
     * spellings display identically.
     */
    public static final String SETUP_INFO = "'Inertia' (number of wheels) must be set to get correct Power reading.\n" +
            "\n\'Pre Reps' are not counted and are not used when measuring Power. " +
            "Iso means 0 pre reps and can be used when starting from a locked wheel.\n" +
            "\n'Autostart' will start the workout when the wheel moves and stop when the wheel stops. " +
            "It will reset after 2 s if no rep has been completed.\n" +
            "\n'Research mode' will allow you to send raw sensor data after a set";

    public static final String WORKOUT_LIST_INFO = "Edit the default workouts that you can choose from when saving a set.\n\n" +
            "Tap on a text to edit it. You can also move, insert and delete items.";
    /**
     * REQUEST_CODE is the only int constant here; any code that compares against it should use
     * this field so that both sides keep the same value, 1001.
     */
    public static final int REQUEST_CODE = 1001;
}
