/*
 * Tests the profile editor inside MainActivity, both for a first completion and for a later edit
 * opened from the profile screen. A first completion is reached by clearing user_is_complete
 * before Main opens. Values are typed into the views and Done is clicked, and the saved result is
 * read back from the server's getUserDetails reply. The photo tests stand in for the rest of the
 * device through Robolectric shadows. Permission answers are dispatched to the activity, the
 * camera's picture is written to the URI the app passed, and a gallery document is registered with
 * the content resolver; the picture the server then serves is compared with what was taken or
 * chosen.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

/**
 * Completing and editing the profile, and its photo from the camera or the gallery, against the
 * web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileFragmentTest {

    private MainActivity main;
    private String id;

    @Before
    public void clearFileProviderRoots() throws Exception {
        // FileProvider keeps the roots of the first test's external storage in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must make it accessible before the map is cleared.
        // This runs before each test, so each one builds its roots afresh.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens Main for a new user whose profile is incomplete: on the profile editor. */
    private void open(String email) throws Exception {
        id = TestServer.logIn(email);
        // user_is_complete is set to false before Main starts, so Main opens on the profile
        // editor.
        RuntimeEnvironment.getApplication().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("user_is_complete", false).commit();
        main = TestServer.openMain();
        // the teams, sports and countries have arrived
        TestServer.await(() -> main.findViewById(R.id.editEditTeamName).getVisibility() == View.VISIBLE);
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private JsonObject serverCopy() throws Exception {
        return TestServer.post("getUserDetails", "user_id", id).getAsJsonObject("userdetail");
    }

    @Test
    public void firstCompletionIsSavedAndGoesOnToTheAthletes() throws Exception {
        open("newcomer@example.com");
        assertTrue(TestServer.shown(main) instanceof EditProfileFragment);
        // On a first completion Cancel is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.editTextCancel).getVisibility());
        assertEquals("Ann", ((EditText) main.findViewById(R.id.editEditName)).getText().toString());
        type(R.id.editEditWeight, "80");
        type(R.id.editEditHeight, "182");
        main.findViewById(R.id.editTextPick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months given to updateDate count from zero, so 11 is December; the server must then
        // store 1990-12-25.
        picker.updateDate(1990, 11, 25);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) main.findViewById(R.id.editSpinnerCountry)).setSelection(2);
        // Idling after the spinner selection lets its listener run. Position 2 of the country list
        // is saved as Austria.
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.editEditTeamName, "North Lions");
        main.findViewById(R.id.editTextDone).performClick();
        TestServer.await(() -> TestServer.shown(main) instanceof UserSelectionFragment);

        assertTrue(TestServer.shown(main) instanceof UserSelectionFragment);
        JsonObject user = serverCopy();
        assertEquals("80", user.get("weight").getAsString());
        assertEquals("182", user.get("height").getAsString());
        assertEquals("1990-12-25", user.get("dob").getAsString());
        assertEquals("Austria", user.get("country").getAsString());
        assertEquals("North Lions", user.get("team").getAsString());
        // A successful save also sets the local completion flag.
        assertEquals(true, main.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE)
                .getBoolean("user_is_complete", false));
    }

    @Test
    public void laterEditIsSavedAndGoesBackToTheProfile() throws Exception {
        id = TestServer.logIn("editor@example.com");
        // The profile is already complete on the server, so Main opens normally and the editor has
        // to be reached from the profile.
        TestServer.post("updateProfile", "user_id", id, "first_name", "Ann", "dob", "1990-12-25", "weight", "70",
                "weight_unit", "0", "height", "170", "height_unit", "0", "country", "Austria", "team", "North Lions");
        main = TestServer.openProfile();
        // the edit link works once the profile has loaded; the editor's team field shows once its list has
        TestServer.await(() -> {
            // The edit link is clicked again on every check until the editor shows, since the
            // click takes effect only after the profile has loaded.
            if (TestServer.shown(main) instanceof ProfileFragment)
                TestServer.shown(main).getView().findViewById(R.id.profileTextEdit).performClick();
            return TestServer.shown(main) instanceof EditProfileFragment && main.findViewById(R.id.editEditTeamName).getVisibility() == View.VISIBLE;
        });
        // A later edit shows Cancel, unlike the first completion.
        assertEquals(View.VISIBLE, main.findViewById(R.id.editTextCancel).getVisibility());
        type(R.id.editEditWeight, "154");
        // Choosing lb saves weight_unit 1; the weight is stored as typed, 154, not converted.
        main.findViewById(R.id.editTextLb).performClick();
        main.findViewById(R.id.editTextDone).performClick();
        TestServer.await(() -> TestServer.shown(main) instanceof ProfileFragment);

        assertTrue(TestServer.shown(main) instanceof ProfileFragment);
        JsonObject user = serverCopy();
        assertEquals("154", user.get("weight").getAsString());
        assertEquals("1", user.get("weight_unit").getAsString());
        assertEquals("1990-12-25", user.get("dob").getAsString());
        assertEquals("Austria", user.get("country").getAsString());
    }

    @Test
    public void doneStopsAtTheFirstMissingFieldAndAtNoTeam() throws Exception {
        open("formcheck@example.com");
        main.findViewById(R.id.editTextDone).performClick();
        // Weight is the first field checked, so with everything empty the weight error is set and
        // Done goes no further.
        assertEquals(main.getString(R.string.weight_msg), ((EditText) main.findViewById(R.id.editEditWeight)).getError());

        type(R.id.editEditWeight, "80");
        type(R.id.editEditHeight, "182");
        // The date is typed straight into the field in day/month/year form, without the picker.
        type(R.id.editEditBorn, "25/12/1990");
        // A team named None is refused with a toast. The server's weight stays empty, showing that
        // nothing was saved.
        type(R.id.editEditTeamName, "None");
        main.findViewById(R.id.editTextDone).performClick();
        assertEquals(main.getString(R.string.team_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("", serverCopy().get("weight").getAsString());
    }

    /** Grants the permission last asked for and answers the request, as the user would. */
    private void grant(int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request code tells which request the screen made last; the test fails if it was a
        // different one.
        assertEquals(requestCode, request.requestCode);
        shadowOf(main).grantPermissions(request.requestedPermissions);
        // the system's answer from its permission dialog
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    /** The started activity with this action; Bluetooth's own enable request comes first. */
    private Intent started(String action) {
        Intent intent;
        // Earlier started activities are skipped until one with the wanted action turns up. If
        // none does, getNextStartedActivityForResult returns null and the loop throws.
        while (!action.equals((intent = shadowOf(main).getNextStartedActivityForResult().intent).getAction())) { }
        return intent;
    }

    private static byte[] picture(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed to JPEG at quality 90 gives real, decodable bytes of the
        // given size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Waits for the upload and returns the picture the server serves for the profile. */
    private byte[] served() throws Exception {
        // The toast is checked for null first, because no toast may exist yet.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().equals("Profile picture saved"));
        // Once the picture is set, the editTextProfile view is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.editTextProfile).getVisibility());
        String name = serverCopy().get("profile_pic").getAsString();
        assertTrue(name.length() > 0);
        // The file is fetched over HTTP from the server's uploads path, by the name stored in
        // profile_pic.
        try (java.io.InputStream in = new URL(TestServer.start().host() + "/uploads/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void cameraPhotoIsShownAndUploadedSmaller() throws Exception {
        open("camera-photo@example.com");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registering a resolver for the capture intent gives the app a camera activity it can
        // find and start.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        main.findViewById(R.id.editRLCamera).performClick();
        // The camera button leads to two permission requests in turn. grant checks each request
        // code in the order they arrive.
        grant(30);
        grant(20);
        Intent capture = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera app writes its picture where it was asked to
        try (OutputStream out = main.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A 2048 by 1536 picture is written; the served copy must be 1024 by 768, half on each
            // side, which keeps the 4:3 shape.
            out.write(picture(2048, 1536));
        }
        // The result carries no data intent, since the picture is already at the output URI.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        byte[] uploaded = served();
        Bitmap bitmap = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(1024, bitmap.getWidth());
        assertEquals(768, bitmap.getHeight());
    }

    @Test
    public void galleryPhotoIsShownAndUploaded() throws Exception {
        open("gallery-photo@example.com");
        main.findViewById(R.id.editRLGallery).performClick();
        // The gallery path asks for one permission before its picker opens.
        grant(30);
        Intent pick = started(Intent.ACTION_OPEN_DOCUMENT);
        // A documents-provider URI like one a picker returns; its bytes are registered so the app
        // can read the chosen picture.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        byte[] picture = picture(300, 200);
        shadowOf(main.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(picture));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));

        // The 300 by 200 gallery picture must come back byte for byte unchanged, unlike the
        // camera's smaller copy.
        assertArrayEquals(picture, served());
    }
}
