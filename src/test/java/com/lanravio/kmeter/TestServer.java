package com.lanravio.kmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.services.RedBearService;
import com.lanravio.stubserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web API stand-in for the tests and the start: one per test class loader, started before the
 * app's APICalling reads its host, so every test class that opens a screen calls start() first.
 * Beside it, the host's part that the tests share: the phone's providers and service binder, a
 * stored login, the screens opened as the app opens them, and the waits for the server's replies.
 */
public final class TestServer {

    private static ApiServer server;

    public static synchronized ApiServer start() throws IOException {
        if (server == null) {
            // the host is a phone: Retrofit then calls back on the main thread, as the app expects
            System.setProperty("java.vm.name", "Dalvik");
            server = ApiServer.start(0);
            System.setProperty("kmeter.api.host", server.host());
        }
        return server;
    }

    /** Posts a call as another device would, from key and value pairs, and returns the reply. */
    public static JsonObject post(String call, String... keysAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(start().host() + "/Kmeter_api/" + call).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(read(connection)).getAsJsonObject();
    }

    /** Registers an e-mail account and, if asked, follows the link of its verification mail. */
    public static String register(String email, String password, boolean verified) throws IOException {
        String id = post("userRegister", "email", email, "password", password, "first_name", "Ann")
                .get("user_id").getAsString();
        if (verified) {
            ApiServer.Mail mail = start().outbox().get(start().outbox().size() - 1);
            Matcher link = Pattern.compile("http://\\S+").matcher(mail.body());
            link.find();
            read((HttpURLConnection) new URL(link.group()).openConnection());
        }
        return id;
    }

    /**
     * The phone's part for the screens past the login: the manifest's content providers are
     * created and RedBearService's own binder answers bindService.
     */
    public static void host() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RedBearService.class),
                Robolectric.setupService(RedBearService.class).onBind(null));
    }

    /**
     * A verified account on the server, stored on the device as the e-mail login leaves it
     * (user_is_complete, so Main opens on the data screen); returns the account's id.
     */
    public static String logIn(String email) throws Exception {
        String id = register(email, "secret1", true);
        RuntimeEnvironment.getApplication().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE).edit()
                .putLong("lanravio_id", Long.parseLong(id)).putBoolean("user_verify", true)
                .putBoolean("user_is_complete", true).commit();
        return id;
    }

    /** The lifecycle of the MainActivity that openMain opened last. */
    public static ActivityController<MainActivity> mainLifecycle;

    /** Hosts and opens MainActivity for the stored user. */
    public static MainActivity openMain() throws Exception {
        host();
        mainLifecycle = Robolectric.buildActivity(MainActivity.class).setup();
        return mainLifecycle.get();
    }

    /** Runs the main looper for half a second, so that the replies in flight arrive. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** The next app screen that the activity started, or null: Bluetooth's own enable request is none. */
    public static Intent nextScreen(Activity activity) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() == null) { }
        return next;
    }

    /** Runs the main looper until done holds, as replies arrive from the server's thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Opens Main for the stored user, lets its data screen hand on to the athlete selection and
     * that load its list (their answers would replace a screen opened earlier), then taps the
     * footer tab.
     */
    public static MainActivity openTab(int tab) throws Exception {
        MainActivity activity = openMain();
        await(() -> activity.findViewById(R.id.lvUserList) != null
                && ((RecyclerView) activity.findViewById(R.id.lvUserList)).getAdapter() != null);
        activity.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the profile tab and waits for the profile and its plan. */
    public static MainActivity openProfile() throws Exception {
        MainActivity activity = openTab(R.id.imageProfile);
        await(() -> activity.findViewById(R.id.profileTextPlanName) != null
                && ((TextView) activity.findViewById(R.id.profileTextEmail)).length() > 0
                && ((TextView) activity.findViewById(R.id.profileTextPlanName)).length() > 0);
        return activity;
    }

    /** The view of the showing dialog of this type, once the main looper has run; null if none shows. */
    public static View dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && ((DialogFragment) fragment).getDialog().isShowing()) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** Idles the main looper and returns the screen that Main's frame_container shows. */
    public static Fragment shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Taps the view id in the row at position of a list on screen. */
    public static void tapRow(RecyclerView list, int position, int id) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view id in the popup that opened last. */
    public static void tapInPopup(FragmentActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a two-rep set of the user as another device would; the pairs given replace its
     * fields. Its stored results: 310 W, 435 W/510 W, 810 N, 5.5 W/kg at 79 kg.
     */
    public static void postSet(String userId, String... keysAndValues) throws IOException {
        String[] set = {"user_id", userId, "coach_id", userId, "set_date", "2026-12-01 10:00:00",
                "exercise", "Squat", "exercise_id", "1", "comment", "", "isPublic", "1", "inertia", "0.05",
                "vas", "-1", "eps", "-1", "ble_device", "kMeter", "weight", "79", "weight_unit", "0",
                "duration", "[2.0, 2.0]", "powerAvg", "[300.0, 320.0]", "powerCon", "[430.0, 440.0]",
                "powerEcc", "[500.0, 520.0]", "peakSpeed", "[1.0, 1.2]", "rep_range", "[50.0, 52.0]",
                "rep_force", "[800.0, 820.0]", "avg_power", "310.0", "concentric_peak_power", "435.0",
                "eccentric_peak_power", "510.0", "peak_overload", "17.2", "relative_peak_power", "5.5",
                "average_force", "810.0", "range_of_motion", "51.0", "peak_speed", "1.1",
                "generated_speed", "1.2", "repetitions", "2", "rep_time_sec", "2.0", "average_speed", "0.5"};
        Map<String, String> form = new LinkedHashMap<>();
        for (String[] pairs : new String[][]{set, keysAndValues}) {
            for (int i = 0; i < pairs.length; i += 2) {
                form.put(pairs[i], pairs[i + 1]);
            }
        }
        List<String> pairs = new ArrayList<>();
        form.forEach((key, value) -> Collections.addAll(pairs, key, value));
        post("addTrainingSetData", pairs.toArray(new String[0]));
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
