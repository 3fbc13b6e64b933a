/*
 * Hosts the app's single fragment container and footer bar, and routes dates, image paths and
 * screenshots back to the fragments that asked for them. onCreate reads the stored user id and
 * profile flags from shared preferences, and these choose the first fragment. Fragments ask for a
 * date picker or an image through showDatePicker or selectImage and pass a
 * FragmentCallbackManager. The activity keeps that callback in one shared field and later delivers
 * the result through it from datePickerCallback or onActivityResult. When an image request lacks
 * runtime permissions, it is resumed from onRequestPermissionsResult using the stored imageType.
 * Screenshots of the workout view are taken on a worker thread after a short delay and written as
 * PNG files.
 */
package com.lanravio.kmeter.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.fragments.AllResultsFragment;
import com.lanravio.kmeter.fragments.DataFragment;
import com.lanravio.kmeter.fragments.EditProfileFragment;
import com.lanravio.kmeter.fragments.HomeFragment;
import com.lanravio.kmeter.fragments.InviteUserFragment;
import com.lanravio.kmeter.fragments.ProfileFragment;
import com.lanravio.kmeter.fragments.UserSelectionFragment;
import com.lanravio.kmeter.fragments.WorkoutDataFragment;
import com.lanravio.kmeter.interfaces.FragmentCallbackManager;
import com.lanravio.kmeter.interfaces.UserInteractCallback;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.Constants;
import com.lanravio.kmeter.utils.DatePickerFragmentDialogue;
import com.lanravio.kmeter.utils.WFileUtils;
import com.lanravio.kmeter.utils.WImageCompress;
import com.lanravio.kmeter.utils.WRuntimePermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements DatePickerFragmentDialogue.DatePickerCallback {

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the camera,
     * document picker and legacy picker results apart.
     */
    private static final int SELECT_CAMERA = 0, SELECT_MEDIA = 1, SELECT_MEDIA_OLD = 2;
    /**
     * Screen ids that fragments pass to selectFooterIcon or setCurrentFragment; onBackPressed and
     * the footer highlight switch on them.
     */
    public final int HOMEFRAGMENT = 0, ALLRESULTFRAGMENT = 1, PROFILEFRAGMENT = 2, USERSELECTIONFRAGMENT = 3,
            EDITPROFILEFRAGMENT = 4, SUBSCRIPTIONFRAGMENT = 5, CUSTOMEXERCISEFRAGMENT = 6,DATAFRAGMENT = 7, INVITEUSERFRAGMENT = 8,WORKOUTFRAGMENT=9;
    public String appUserId;
    public WorkoutDataFragment workoutDataFragment;
    public boolean isFirstLogin;
    public FragmentManager fragmentManager;
    /**
     * Starts at 0, which equals HOMEFRAGMENT, so Back finishes the activity until some fragment
     * records a different screen.
     */
    public int CURRENT_FRAGMENT = 0;
    private LinearLayout parent;
    private View view;
    private Bitmap bitmap;
    /**
     * Reused for every screenshot; getScreenshot resets it before each capture.
     */
    private ByteArrayOutputStream bytearrayoutputstream;
    private File file;
    private FileOutputStream fileoutputstream;
    private String TAG = MainActivity.class.getSimpleName();
    private LinearLayout footermenu;
    private RelativeLayout home, result, imageProfile;
    private TextView tvhome, tvresult, tvprofile;
    private ImageView iconprofile, imghome, imgresult;
    private FragmentCallbackManager fragmentCallbackManager;
    private AllResultsFragment allResultsFragment;
    private EditProfileFragment editProfileFragment;
    private HomeFragment homeFragment;
    private ProfileFragment profileFragment;
    private UserSelectionFragment userSelectionFragment;
    private InviteUserFragment inviteUserFragment;
    /**
     * Stays null until a fragment registers through showUserInteract; onUserInteraction checks for
     * null before calling it.
     */
    private UserInteractCallback userInteractCallback;
    private WRuntimePermissions runtimePermissions;
    private String userDetails;
    /**
     * Remembers which image source was requested so that onRequestPermissionsResult can resume the
     * same flow and results are tagged with it.
     */
    private String imageType;
    private DataFragment dataFragment;
    private Intent intent;
    /**
     * Set by captureImage and read by the SELECT_CAMERA branch of onActivityResult, so the camera
     * result depends on this field surviving until the result arrives.
     */
    private Uri fileUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Reads the same preferences file that onRequestPermissionsResult later reads for
        // research_mode.
        SharedPreferences sharedPreferences = this.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
        // A missing lanravio_id reads as 0, so appUserId becomes "0".
        appUserId = String.valueOf(sharedPreferences.getLong("lanravio_id", 0));
        // Defaults to false, which makes initAction open the edit-profile screen instead of the
        // data screen.
        isFirstLogin = sharedPreferences.getBoolean("user_is_complete", false);
        // Defaults to an empty string and is passed unchanged to the edit-profile fragment as its
        // userData argument.
        userDetails = sharedPreferences.getString("user_details", "");
        bytearrayoutputstream = new ByteArrayOutputStream();
        // Views must be bound before initAction, because initAction attaches click listeners to
        // home, result and imageProfile.
        init();
        initAction();
    }

    private void init() {
        footermenu = findViewById(R.id.footerMenu);
        home = findViewById(R.id.home);
        result = findViewById(R.id.result);
        imageProfile = findViewById(R.id.imageProfile);
        imghome = findViewById(R.id.imgHome);
        imgresult = findViewById(R.id.imgResult);
        iconprofile = findViewById(R.id.iconProfile);
        tvhome = findViewById(R.id.tvHome);
        tvresult = findViewById(R.id.tvResult);
        tvprofile = findViewById(R.id.tvProfile);
        parent = findViewById(R.id.parent);
        // The footer starts hidden; fragments call showFooter(true) to reveal it.
        showFooter(false);
    }

    public void showFooter(boolean isTrue) {
        // The footer is hidden first, so any false argument leaves it GONE and true makes it
        // VISIBLE.
        footermenu.setVisibility(View.GONE);
        if (isTrue)
            footermenu.setVisibility(View.VISIBLE);
    }

    public void selectFooterIcon(int id) {
        try {
            // Also records the screen for onBackPressed, even when the id is not one of the three
            // footer tabs.
            setCurrentFragment(id);
            // All three icons and labels are reset to their plain state first, so only the case
            // below stays highlighted; an id such as EDITPROFILEFRAGMENT leaves all three plain.
            imghome.setImageDrawable(getResources().getDrawable(R.drawable.ic_homeicon));
            imgresult.setImageDrawable(getResources().getDrawable(R.drawable.ic_results));
            iconprofile.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile));
            tvhome.setTextColor(getResources().getColor(R.color.colorBlackAccent));
            tvresult.setTextColor(getResources().getColor(R.color.colorBlackAccent));
            tvprofile.setTextColor(getResources().getColor(R.color.colorBlackAccent));
            switch (id) {
                case HOMEFRAGMENT:
                    imghome.setImageDrawable(getResources().getDrawable(R.drawable.ic_homeicondark));
                    tvhome.setTextColor(getResources().getColor(R.color.colorBlack));
                    break;
                case ALLRESULTFRAGMENT:
                    imgresult.setImageDrawable(getResources().getDrawable(R.drawable.ic_resultsdark));
                    tvresult.setTextColor(getResources().getColor(R.color.colorBlack));
                    break;
                case PROFILEFRAGMENT:
                    iconprofile.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_default));
                    tvprofile.setTextColor(getResources().getColor(R.color.colorBlack));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAction() {
        try {
            // Must exist before selectImage runs, because that method calls its permission checks
            // on API 23 and above.
            runtimePermissions = new WRuntimePermissions(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Fragments are created once here; homeFragment is reused later by onBackPressed,
            // while the footer listeners create fresh instances.
            allResultsFragment = new AllResultsFragment();
            editProfileFragment = new EditProfileFragment();
            homeFragment = new HomeFragment();
            profileFragment = new ProfileFragment();
            userSelectionFragment = new UserSelectionFragment();
            workoutDataFragment = new WorkoutDataFragment();
            dataFragment = new DataFragment();
            inviteUserFragment = new InviteUserFragment();
            fragmentManager = getSupportFragmentManager();
            // A true user_is_complete flag opens the data screen; otherwise the edit-profile
            // screen opens with the stored user details as its argument.
            if (isFirstLogin) {
                // The first screen is not added to the back stack, so Back from it is handled only
                // by onBackPressed.
                fragmentManager.beginTransaction().replace(R.id.frame_container, dataFragment).commit();
            } else {
                Bundle args = new Bundle();
                args.putString("userData", userDetails);
                editProfileFragment.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.frame_container, editProfileFragment).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each footer tap replaces the container with a new fragment and adds the change to the
        // back stack, so the default Back path can pop it.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragment newHome = new HomeFragment();
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.frame_container, newHome).commit();
            }
        });
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllResultsFragment allResultsFrag = new AllResultsFragment();
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.frame_container, allResultsFrag).commit();
            }
        });
        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileFragment newProfile = new ProfileFragment();
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.frame_container, newProfile).commit();
            }
        });
    }


    @Override
    public void datePickerCallback(String date, int mYear, int mMonth, int mDate, String tag) {
        // Only the formatted date string is forwarded, tagged with the date_picker string; the
        // year, month, day and tag arguments are not used.
        fragmentCallbackManager.onFragmentCallback(date, getString(R.string.date_picker));
    }

    public void showDatePicker(FragmentCallbackManager fragmentCallbackManager) {
        try {
            CommonMethods.closeKeyboard(MainActivity.this);
            // The callback field is shared with selectImage, so the most recent caller of either
            // method receives the next result.
            this.fragmentCallbackManager = fragmentCallbackManager;
            DialogFragment newFragment = new DatePickerFragmentDialogue();
            Bundle args = new Bundle();
            // The dialog gets the max_current value under the show key; DatePickerFragmentDialogue
            // reads it, and it later calls back datePickerCallback.
            args.putString(getString(R.string.show), getString(R.string.max_current));
            newFragment.setArguments(args);
            newFragment.show(getSupportFragmentManager(), getString(R.string.date_picker));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectImage(FragmentCallbackManager fragmentCallbackManager, String type) {
        imageType = type;
        try {
            this.fragmentCallbackManager = fragmentCallbackManager;
            // On API 23 and above, storage permission is checked before camera permission for both
            // sources, so a gallery pick also needs camera permission. A missing permission
            // triggers a request, and onRequestPermissionsResult continues from there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (runtimePermissions.checkPermissionForStorage()) {
                    if (runtimePermissions.checkPermissionForCamera()) {
                        // Any type other than the choose_gallery string leads to the camera.
                        if (type.equals(getString(R.string.choose_gallery))) {
                            selectGallery();
                        } else {
                            captureImage();
                        }
                    } else {
                        runtimePermissions.requestPermissionForCamera();
                    }
                } else {
                    runtimePermissions.requestPermissionForStorage();
                }
            } else {
                if (type.equals(getString(R.string.choose_gallery))) {
                    selectGallery();
                } else {
                    captureImage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void captureImage() {
        try {
            // Creates the app folder under the app name if it does not exist yet.
            if (!WFileUtils.directoryExist(getResources().getString(R.string.app_name))) {
                WFileUtils.createApplicationFolder(getResources().getString(R.string.app_name));
            }
            // The current time in milliseconds makes the name, for example image_12345.jpg when
            // the clock reads 12345.
            String fileName = String.valueOf(System.currentTimeMillis());
            File output = new File(WFileUtils.DIR_IMAGE, "image_" + fileName + ".jpg");
            fileUri = FileProvider.getUriForFile(MainActivity.this,
                    getApplicationContext().getPackageName() + ".fileprovider",
                    output);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The intent is launched only when some activity can handle image capture; otherwise a
            // toast shows the no_sdcard message.
            if (intent.resolveActivity(getPackageManager()) != null) {

                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // The camera writes into a new MediaStore image entry whose URI is kept in fileUri
                // for the SELECT_CAMERA branch of onActivityResult.
                fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                // These grants let the camera app read and write the target URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, SELECT_CAMERA);
            } else {
                Toast.makeText(this, getString(R.string.no_sdcard), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectGallery() {
        try {
            if (!WFileUtils.directoryExist(getResources().getString(R.string.app_name))) {
                WFileUtils.createApplicationFolder(getResources().getString(R.string.app_name));
            }
            // On KitKat and above the storage document picker is used, with results under
            // SELECT_MEDIA. Older versions use ACTION_PICK on the external image store, with
            // results under SELECT_MEDIA_OLD, but only when WFileUtils reports an SD card.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, SELECT_MEDIA);
            } else {
                if (WFileUtils.isSdPresent()) {
                    intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, SELECT_MEDIA_OLD);
                } else {
                    CommonMethods.showToast(MainActivity.this, getResources().getString(R.string.no_sdcard));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch turns its result into a file path and delivers it through
        // fragmentCallbackManager, tagged with imageType. Cancelled results are skipped, and so
        // are results without data in the picker branches.
        if (requestCode == SELECT_MEDIA_OLD) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri != null) {
                        // The legacy picker returns a media-store URI, so the file path is read
                        // from its DATA column.
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(projection[0]);
                            String imagePath;
                            try {
                                imagePath = cursor.getString(columnIndex);
                            } finally {
                                cursor.close();
                            }
                            try {
                                CommonMethods.showLogs(TAG, imagePath);
                                fragmentCallbackManager.onFragmentCallback(imagePath, imageType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == SELECT_MEDIA) {
            if (data != null && resultCode == RESULT_OK) {
                try {
                    Uri selectedImageUri = data.getData();
                    if (null != selectedImageUri) {
                        if (selectedImageUri.getPath() != null) {
                            try {
                                // Document URIs are turned into a file path by WFileUtils before
                                // being handed to the fragment.
                                String path = WFileUtils.getFilePath(MainActivity.this, selectedImageUri);
                                CommonMethods.showLogs(TAG, path);
                                fragmentCallbackManager.onFragmentCallback(path, imageType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        CommonMethods.showLogs(TAG, " get file uri is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // The final branch handles any other request code, but it acts only for
                // SELECT_CAMERA with RESULT_OK and a stored fileUri.
                if (requestCode == SELECT_CAMERA && resultCode == RESULT_OK && null != fileUri) {
                    if (fileUri.getPath() != null) {
                        String filePath = WFileUtils.getFilePath(MainActivity.this, fileUri);
                        // The fragment receives the path of the compressed copy returned by
                        // WImageCompress, not the raw camera file.
                        String compressedFilePath = WImageCompress.compressImage(filePath);
                        CommonMethods.showLogs(TAG, "get rotate angle  ---- " + compressedFilePath + "    ");
                        fragmentCallbackManager.onFragmentCallback(compressedFilePath, imageType);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the worker thread started by prepareForScreenShot, after the workout view has been
     * made visible.
     */
    public void getScreenshot() {
        try {
            view = parent.getRootView();
            view.setDrawingCacheEnabled(true);
            // The drawing cache of the root view holds what is on screen, including the footer and
            // the container.
            bitmap = view.getDrawingCache();
            // Resetting the reused stream keeps bytes from an earlier screenshot from being
            // written again ahead of the new image.
            bytearrayoutputstream.reset();
            // For PNG, which is lossless, Bitmap.compress ignores the quality value 60.
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, bytearrayoutputstream);
            File mediaStorageDir = new File(WFileUtils.DIR_IMAGE);
            if (!mediaStorageDir.exists())
                mediaStorageDir.mkdir();

            // The kk pattern gives hours 1 to 24, so the name has one part per second and saves
            // within the same second share a name.
            file = new File(mediaStorageDir + "/" + "Lanravio-Workout-" + DateFormat.format("yyyy-MM-dd-kk-mm-ss", new Date()) + ".png");
            CommonMethods.showLogs("FilePath", file.toString());
            try {
                file.createNewFile();
                fileoutputstream = new FileOutputStream(file);
                fileoutputstream.write(bytearrayoutputstream.toByteArray());
                fileoutputstream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // On a write failure the method returns early, so the view is not hidden and no
                // toast appears.
                return;
            }
            // Undoes the showView call made in prepareForScreenShot.
            workoutDataFragment.hideView();
            // The toast must be shown on the UI thread because this code runs on a worker thread;
            // the TimerTask is used here only as a Runnable.
            runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    CommonMethods.showToast(MainActivity.this, getString(R.string.screenshot_saved));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void prepareForScreenShot() {
        // The view is shown first, and the worker thread waits 500 ms so the screen can redraw
        // before the capture. Waiting on a separate thread keeps the UI thread free.
        workoutDataFragment.showView();
        new Thread() {
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getScreenshot();
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted request has no results and goes straight to super.
        switch (grantResults.length > 0 ? requestCode : -1) {
            // Camera granted: a take_camera request opens the camera, and any other type goes on
            // to the gallery, which may first need storage permission. Denied:
            // requestPermissionForCameraDenied chooses between an explanation dialog and a dialog
            // that points to settings.
            case WRuntimePermissions.CAMERA_REQUEST_CODE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (imageType.equals(getString(R.string.take_camera))) {
                        captureImage();
                    } else {
                        if (runtimePermissions.checkPermissionForStorage()) {
                            selectGallery();
                        } else {
                            runtimePermissions.requestPermissionForStorage();
                        }
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (runtimePermissions.requestPermissionForCameraDenied()) {
                        runtimePermissions.showAlertDialog("Please allow permission to access camera.", WRuntimePermissions.CAMERA_REQUEST_CODE, MainActivity.this);
                    } else {
                        runtimePermissions.openSettingsDialog("Please allow permission to access camera to upload video and images.", MainActivity.this);
                    }
                }
                break;
            // Storage is asked for first in selectImage, so granting it continues the chain: the
            // gallery opens directly, while a camera request may still need camera permission.
            case WRuntimePermissions.STORAGE_REQUEST_CODE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (imageType.equals(getString(R.string.choose_gallery))) {
                        selectGallery();
                    } else {
                        if (runtimePermissions.checkPermissionForCamera()) {
                            captureImage();
                        } else {
                            runtimePermissions.requestPermissionForCamera();
                        }
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (runtimePermissions.requestPermissionForStorageDenied()) {
                        runtimePermissions.showAlertDialog("Please allow permission to access storage.", WRuntimePermissions.STORAGE_REQUEST_CODE, MainActivity.this);
                    } else {
                        runtimePermissions.openSettingsDialog("Please allow permission to access external storage to save video and images.", MainActivity.this);
                    }
                }
                break;
            // Screenshot permission: when it is granted and research_mode is off, a screenshot is
            // taken. The result is then also passed to super for BaseActivity.
            case Constants.REQUEST_CODE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences sharedPreferences = this.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
                    boolean isResearchMode = sharedPreferences.getBoolean("research_mode", false);
                    if (!isResearchMode) {
                        prepareForScreenShot();
                    }
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonMethods.closeKeyboard(MainActivity.this);
    }

    @Override
    public void onBackPressed() {
        // CURRENT_FRAGMENT comes from setCurrentFragment, usually through selectFooterIcon. Home
        // closes the activity, Results and Profile return to the first homeFragment without a
        // back-stack entry, and any other screen uses the default back-stack behaviour.
        switch (CURRENT_FRAGMENT) {
            case HOMEFRAGMENT:
                finish();
                break;
            case ALLRESULTFRAGMENT:
            case PROFILEFRAGMENT:
                fragmentManager.beginTransaction().replace(R.id.frame_container, homeFragment).commit();
                break;
            default:
                super.onBackPressed();
        }
        // The keyboard is closed after every Back press, whichever branch ran.
        CommonMethods.closeKeyboard(MainActivity.this);
    }

    public void showUserInteract(UserInteractCallback userInteractCallback) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.userInteractCallback = userInteractCallback;
    }

    public void setCurrentFragment(int CURRENT_FRAGMENT) {
        this.CURRENT_FRAGMENT = CURRENT_FRAGMENT;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (userInteractCallback != null) {
            userInteractCallback.onUserInteractCallback(true);
        }
    }

}
