/*
 * Runs a splash screen that writes default training and voice settings on the first launch, resets
 * the connection state on every launch, and after three seconds opens either the main screen or
 * login, depending on the stored user id and verification flag. The preferences file is the same
 * one RegisterActivity writes. A private helper reads user, training set and rep records from the
 * old database, attaches each set's reps under resp_data, and logs the three lists.
 */
package com.lanravio.kmeter.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.database.OldDatabase;
import com.lanravio.kmeter.utils.CommonMethods;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    private JSONArray userList,trainingSetList,trainingRepList;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init(){
        SharedPreferences sharedPreferences=getSharedPreferences("lanravio_preferences",MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // first_time_opened defaults to true, and it is cleared in the same edit that writes the
        // defaults, so later launches keep any values the user has changed.
        if(sharedPreferences.getBoolean("first_time_opened", true)){
            editor.putBoolean("first_time_opened", false);
            editor.putInt("stop_at_reps", 10);
            editor.putInt("stop_at_time", 30);
            editor.putInt("stop_at_power", 300);
            editor.putInt("stop_at_power_percent", 90);
            editor.putString("weight", "75");
            editor.putString("height", "180");
            editor.putInt("voice_mode", 1);
            editor.putInt("voice_speed", 9);
            editor.putInt("log_printed", 0);
        }
        // These two values are reset on every launch, outside the first-run block, so a connected
        // state from an earlier session is not carried over.
        editor.putBoolean("connected", false);
        editor.putString("device_name", "");
        editor.apply();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences=getSharedPreferences("lanravio_preferences",MODE_PRIVATE);
                String userId=String.valueOf(sharedPreferences.getLong("lanravio_id",0));
                boolean userVerify=sharedPreferences.getBoolean("user_verify",false);
                // The id is stored as a long that defaults to 0, so its string is never empty; the
                // check passes only for a verified user with a non-zero id. For example, a fresh
                // registration stores user_verify false and lands on login.
                if (userId.length()>0 && userVerify && !userId.equals("0")){
                    startActivity(new Intent(SplashActivity.this,MainActivity.class));
                }
                else {
                    startActivity(new Intent(SplashActivity.this,LoginActivity.class));
                }
                // finish removes the splash from the back stack, whichever screen was opened.
                finish();
            }
        }, 3000);
    }

    private void checkLocalData(){
        MyDatabaseHelper myDatabaseHelper=new MyDatabaseHelper(this);
        OldDatabase oldDatabase=new OldDatabase();
        SQLiteDatabase sqLiteDatabase = myDatabaseHelper.getHelperObject();
        userList = oldDatabase.getOldUserList(sqLiteDatabase);
        trainingSetList = oldDatabase.getOldTrainingSetList(sqLiteDatabase);
        // Each set's id is used to fetch its reps; a set whose lookup or put throws is logged and
        // skipped, and the others are left intact.
        for (int i = 0; i<trainingSetList.length(); i++){
            try {
                JSONObject trainSet=trainingSetList.getJSONObject(i);
                long id=trainSet.getLong("id");
                JSONArray repList=oldDatabase.getOldTrainingRepListById(sqLiteDatabase,id);
                trainSet.put("resp_data",repList);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // All reps are then fetched again as one flat list, separate from the copies attached to
        // each set.
        trainingRepList = oldDatabase.getOldTrainingRepList(sqLiteDatabase);

        CommonMethods.showLogs("userList - ", userList.toString());
        CommonMethods.showLogs("------------------------", "--------------------------------------------------");
        CommonMethods.showLogs("trainingSetList - ", trainingSetList.toString());
        CommonMethods.showLogs("------------------------", "--------------------------------------------------");
        CommonMethods.showLogs("trainingRepList - ", trainingRepList.toString());

    }
}
