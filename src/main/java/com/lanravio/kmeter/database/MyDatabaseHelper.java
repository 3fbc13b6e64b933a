/*
 * Stores exercises, selected users and training-data records in a local SQLite file and reads them
 * back as model objects or plain strings. The helper creates three tables on first open and, when
 * an installation at schema version 1 is opened, runs three OldDatabase steps before creating
 * them. Each add method first looks for an existing row by its key column (exercise id, user
 * user_id, training entry_time) and then either inserts or updates. Because of that
 * check-then-write pair, the tables need no uniqueness constraint of their own. The reader methods
 * map columns by position, so they depend on the column order used in onCreate.
 */
package com.lanravio.kmeter.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanravio.kmeter.model.ExerciseModel;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.utils.CommonMethods;

import java.util.ArrayList;
import java.util.List;

public class MyDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Exercise table and column names; getExercises and getSelectedExercise read these by index in
     * the order onCreate declares them, from 0 for id to 7 for entry_time.
     */
    private final String TABLE_EXERCISE = "exercise";
    private final String EX_ID = "id";
    private final String EX_TITLE = "title";
    private final String EX_LOGO = "logo";
    private final String EX_TYPE = "type";
    private final String EX_USER_ID = "user_id";
    private final String EX_DESCRIPTION = "description";
    private final String EX_STATUS = "status";
    private final String EX_ENTRY_TIME = "entry_time";

    /**
     * Training-data table holds one text payload per entry time; entry_time is the key for the
     * add, update and delete methods, and data is column 0, the only column getTrainingListData
     * reads.
     */
    private final String TABLE_TRAINING_DATA = "training_data";
    private final String TRAINING_DATA = "data";
    private final String TRAINING_ENTRY_TIME = "entry_time";

    /**
     * User table columns, declared in onCreate in this order; getSelectedUsersList and
     * getSelectedUser read them by index 0 to 23, so adding a column anywhere but the end shifts
     * every later index.
     */
    private final String TABLE_USER = "user_new";
    private final String USER_ID = "id";
    private final String USER_USER_ID = "user_id";
    private final String USER_STATUS = "status";
    private final String USER_ENTRY_TIME = "entry_time";
    private final String USER_COACH_ID = "coach_id";
    private final String USER_COACH_VERIFY = "coach_verify";
    private final String USER_USER_VERIFY = "user_verify";
    private final String USER_REQUEST_DATE = "request_date";
    private final String USER_ROLE = "role";
    private final String USER_EMAIL = "email";
    private final String USER_USER_NAME = "username";
    private final String USER_FIRST_NAME = "first_name";
    private final String USER_DOB = "dob";
    private final String USER_GENDER = "gender";
    private final String USER_WEIGHT = "weight";
    private final String USER_WEIGHT_UNIT = "weight_unit";
    private final String USER_HEIGHT = "height";
    private final String USER_PROFILE_PIC = "profile_pic";
    private final String USER_TEAM = "team";
    private final String USER_CLUB = "club";
    private final String USER_SPORT = "sport";
    private final String USER_COUNTRY = "country";
    private final String USER_NUMBER = "user_number";
    private final String USER_SET_IS_COMPLETE = "set_is_complete";



    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Lanravio.db";

    /**
     * Only records the file name and version; SQLiteOpenHelper opens the file lazily, so onCreate
     * or onUpgrade runs on the first getWritableDatabase call, not in this constructor.
     */
    public MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every column is TEXT and there is no primary key or unique constraint, so duplicate
        // exercise ids are kept out only by the checkExercise test in addExercise.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_EXERCISE
                + "(" + EX_ID + " TEXT ,"
                + EX_TITLE + " TEXT," + EX_LOGO + " TEXT,"
                + EX_TYPE + " TEXT," + EX_USER_ID + " TEXT,"
                + EX_DESCRIPTION + " TEXT," + EX_STATUS + " TEXT,"
                + EX_ENTRY_TIME + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE);

        // Two text columns only; rows have no id of their own and are told apart solely by
        // entry_time.
        CREATE_TABLE = "CREATE TABLE " + TABLE_TRAINING_DATA
                + "(" + TRAINING_DATA + " TEXT ,"
                + TRAINING_ENTRY_TIME + " TEXT"+ ")";
        db.execSQL(CREATE_TABLE);

        // Twenty-four TEXT columns; user_id rather than id is the lookup key used by every user
        // method below.
        CREATE_TABLE = "CREATE TABLE " + TABLE_USER
                + "(" + USER_ID + " TEXT ,"
                + USER_USER_ID + " TEXT," + USER_STATUS + " TEXT,"
                + USER_ENTRY_TIME + " TEXT," + USER_COACH_ID + " TEXT,"
                + USER_COACH_VERIFY + " TEXT," + USER_USER_VERIFY + " TEXT,"
                + USER_REQUEST_DATE + " TEXT," + USER_ROLE + " TEXT,"
                + USER_EMAIL + " TEXT," + USER_USER_NAME + " TEXT,"
                + USER_FIRST_NAME + " TEXT," + USER_DOB + " TEXT,"
                + USER_GENDER + " TEXT," + USER_WEIGHT + " TEXT,"
                + USER_WEIGHT_UNIT + " TEXT," + USER_HEIGHT + " TEXT,"
                + USER_PROFILE_PIC + " TEXT," + USER_TEAM + " TEXT,"
                + USER_CLUB + " TEXT," + USER_SPORT + " TEXT,"
                + USER_COUNTRY + " TEXT," + USER_NUMBER + " TEXT," + USER_SET_IS_COMPLETE + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE);

    }

    /**
     * Handles only an upgrade from version 1. For example, oldVersion 1 and newVersion 2 runs the
     * three OldDatabase calls on the same open database, in the order user list, training set
     * list, training rep list, and then onCreate builds the current tables. Any other oldVersion
     * leaves the schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("onUpgrade DB onUpgrade", "old version: " + oldVersion + " newVersion:" + newVersion + " getVersion()" + db.getVersion());
        if (oldVersion == 1) {
            OldDatabase oldDatabase = new OldDatabase();
            oldDatabase.getOldUserList(db);
            oldDatabase.getOldTrainingSetList(db);
            oldDatabase.getOldTrainingRepList(db);
            onCreate(db);
        }
    }

    /**
     * Returns the writable database that SQLiteOpenHelper caches, so a caller that closes it
     * closes it for this helper too until the next getWritableDatabase call reopens it.
     */
    public SQLiteDatabase getHelperObject() {
        return this.getWritableDatabase();
    }




    //  /// Start Exercise Table Functions ///

    public void addExercise(ExerciseModel exerciseModel) {
        // Any exception during the lookup or the write is printed and swallowed, so the caller
        // gets no signal that nothing was stored.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            if (!checkExercise(db, exerciseModel.getId())) {

                ContentValues values = new ContentValues();

                values.put(EX_ID,exerciseModel.getId());
                values.put(EX_TITLE,exerciseModel.getTitle());
                values.put(EX_LOGO, exerciseModel.getLogo());
                values.put(EX_TYPE, exerciseModel.getType());
                values.put(EX_USER_ID, exerciseModel.getUserId());
                values.put(EX_DESCRIPTION, exerciseModel.getDescription());
                values.put(EX_STATUS, exerciseModel.getStatus());
                values.put(EX_ENTRY_TIME, exerciseModel.getEntryTime());

                // insert returns the new row id, or -1 if the insert failed; the value is only
                // logged.
                long row = db.insert(TABLE_EXERCISE, null, values);
                CommonMethods.showLogs("inside TABLE EXERCISE", "= " + row);
            } else {
                upDateExerciseTable(db,exerciseModel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Reports whether at least one exercise row has this id; moveToFirst is true exactly when the
     * result set is non-empty. If the query throws, the method returns false, which sends
     * addExercise down the insert path.
     */
    private boolean checkExercise(SQLiteDatabase db, String id) {

        try {
            String query = "SELECT  * FROM " + TABLE_EXERCISE + " WHERE id=?";
            Cursor cursor = db.rawQuery(query, new String[]{id});
            boolean found = cursor.moveToFirst();
            cursor.close();
            return found;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;

    }

    /**
     * Rewrites every column, id included, on all rows whose id matches; the number of rows changed
     * is only logged.
     */
    private void upDateExerciseTable(SQLiteDatabase db, ExerciseModel exerciseModel) {

        try {
            ContentValues values = new ContentValues();

            values.put(EX_ID,exerciseModel.getId());
            values.put(EX_TITLE,exerciseModel.getTitle());
            values.put(EX_LOGO, exerciseModel.getLogo());
            values.put(EX_TYPE, exerciseModel.getType());
            values.put(EX_USER_ID, exerciseModel.getUserId());
            values.put(EX_DESCRIPTION, exerciseModel.getDescription());
            values.put(EX_STATUS, exerciseModel.getStatus());
            values.put(EX_ENTRY_TIME, exerciseModel.getEntryTime());

            int row = db.update(TABLE_EXERCISE, values, EX_ID + "=?", new String[]{exerciseModel.getId()});
            CommonMethods.showLogs("inside update exercise", "= " + row);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Returns every exercise row in whatever order SQLite yields them, as there is no ORDER BY; an
     * empty table gives an empty list, never null.
     */
    public List<ExerciseModel> getExercises() {

        List<ExerciseModel> exerciseList = new ArrayList<>();

        String query = "SELECT  * FROM " + TABLE_EXERCISE;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // moveToFirst is false for an empty result, which skips the do-while entirely; without
        // this guard the loop body would read from a cursor with no current row.
        if (cursor.moveToFirst()) {
            do {
                try {
                    ExerciseModel exercise = new ExerciseModel();

                    exercise.setId(cursor.getString(0));
                    exercise.setTitle(cursor.getString(1));
                    exercise.setLogo(cursor.getString(2));
                    exercise.setType(cursor.getString(3));
                    exercise.setUserId(cursor.getString(4));
                    exercise.setDescription(cursor.getString(5));
                    exercise.setStatus(cursor.getString(6));
                    exercise.setEntryTime(cursor.getString(7));

                    // A row is added only after all eight setters succeed; if one throws
                    // NumberFormatException, that row is left out and the loop moves on to the
                    // next.
                    exerciseList.add(exercise);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return exerciseList;
    }
 /**
  * Returns a model filled from the row whose id equals key. When several rows match, each one
  * overwrites the fields, so the last row wins. When none match, the freshly constructed model
  * comes back with ExerciseModel's defaults, never null.
  */
 public ExerciseModel getSelectedExercise(String key) {

        ExerciseModel exerciseModel = new ExerciseModel();

     String query = "SELECT  * FROM " + TABLE_EXERCISE+" WHERE id=?";
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null key into the text "null", so the query then matches only a
        // row whose id is literally that text.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(key)});

        if (cursor.moveToFirst()) {
            do {
                try {
                    exerciseModel.setId(cursor.getString(0));
                    exerciseModel.setTitle(cursor.getString(1));
                    exerciseModel.setLogo(cursor.getString(2));
                    exerciseModel.setType(cursor.getString(3));
                    exerciseModel.setUserId(cursor.getString(4));
                    exerciseModel.setDescription(cursor.getString(5));
                    exerciseModel.setStatus(cursor.getString(6));
                    exerciseModel.setEntryTime(cursor.getString(7));


                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return exerciseModel;
    }


    /**
     * Removes every row with this id and logs only when at least one was deleted; an unknown id
     * silently changes nothing.
     */
    public void deleteExercise(String id) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            long count = database.delete(TABLE_EXERCISE, EX_ID + "=?", new String[]{id});
            if (count > 0) {
                CommonMethods.showLogs("deleted", " exercise of id : " + id);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties the exercise table but keeps its schema, then closes the database; later helper
     * calls reopen it through getWritableDatabase. Unlike the single-row methods, there is no try
     * block here, so a failure reaches the caller.
     */
    public void deleteAllExercises() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_EXERCISE);
        CommonMethods.showLogs("user table deleted", "");
        db.close();
    }

    // ///////////End of Exercise Table Functions////////////


    //  /// Start Selected User Table Functions ///

    public void addSelectedUser(UserModel userModel) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            if (!checkSelectedUser(db, userModel.getUserId())) {

                ContentValues values = new ContentValues();

                values.put(USER_ID, userModel.getId());
                values.put(USER_USER_ID, userModel.getUserId());
                values.put(USER_STATUS, userModel.getStatus());
                values.put(USER_ENTRY_TIME, userModel.getEntryTime());
                values.put(USER_COACH_ID, userModel.getCoachId());
                values.put(USER_COACH_VERIFY, userModel.getCoachVerify());
                values.put(USER_USER_VERIFY, userModel.getUserVerify());
                values.put(USER_REQUEST_DATE, userModel.getRequestDate());
                values.put(USER_ROLE, userModel.getRole());
                values.put(USER_EMAIL, userModel.getEmail());
                values.put(USER_USER_NAME, userModel.getUsername());
                values.put(USER_FIRST_NAME, userModel.getFirstName());
                values.put(USER_DOB, userModel.getDob());
                values.put(USER_GENDER, userModel.getGender());
                values.put(USER_WEIGHT, userModel.getWeight());
                values.put(USER_WEIGHT_UNIT, userModel.getWeightUnit());
                values.put(USER_HEIGHT, userModel.getHeight());
                values.put(USER_PROFILE_PIC, userModel.getProfilePic());
                values.put(USER_TEAM, userModel.getTeam());
                values.put(USER_CLUB, userModel.getClub());
                values.put(USER_SPORT, userModel.getSport());
                values.put(USER_COUNTRY, userModel.getCountry());
                // The selected value is stored in the user_number column and isComplete in
                // set_is_complete; the readers fetch both back with getInt at indexes 22 and 23.
                values.put(USER_NUMBER, userModel.getSelectedValue());
                values.put(USER_SET_IS_COMPLETE, userModel.isComplete());

                long row = db.insert(TABLE_USER, null, values);
                CommonMethods.showLogs("inside TABLE USER", "= " + row +" "+userModel.getSelectedValue());
            } else {
                updateSelectedUserTable(db,userModel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Reports whether any user row has this user_id; a query that throws yields false, which makes
     * addSelectedUser insert.
     */
    private boolean checkSelectedUser(SQLiteDatabase db, String id) {
        try {
            String query = "SELECT  * FROM " + TABLE_USER + " WHERE user_id=?";
            Cursor cursor = db.rawQuery(query, new String[]{id});
            boolean found = cursor.moveToFirst();
            cursor.close();
            return found;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Rewrites all columns on every row whose user_id matches, so a changed user_id in the model
     * can only be written through rows found by the old value passed in the same model.
     */
    private void updateSelectedUserTable(SQLiteDatabase db, UserModel userModel) {

        try {
            ContentValues values = new ContentValues();

            values.put(USER_ID, userModel.getId());
            values.put(USER_USER_ID, userModel.getUserId());
            values.put(USER_STATUS, userModel.getStatus());
            values.put(USER_ENTRY_TIME, userModel.getEntryTime());
            values.put(USER_COACH_ID, userModel.getCoachId());
            values.put(USER_COACH_VERIFY, userModel.getCoachVerify());
            values.put(USER_USER_VERIFY, userModel.getUserVerify());
            values.put(USER_REQUEST_DATE, userModel.getRequestDate());
            values.put(USER_ROLE, userModel.getRole());
            values.put(USER_EMAIL, userModel.getEmail());
            values.put(USER_USER_NAME, userModel.getUsername());
            values.put(USER_FIRST_NAME, userModel.getFirstName());
            values.put(USER_DOB, userModel.getDob());
            values.put(USER_GENDER, userModel.getGender());
            values.put(USER_WEIGHT, userModel.getWeight());
            values.put(USER_WEIGHT_UNIT, userModel.getWeightUnit());
            values.put(USER_HEIGHT, userModel.getHeight());
            values.put(USER_PROFILE_PIC, userModel.getProfilePic());
            values.put(USER_TEAM, userModel.getTeam());
            values.put(USER_CLUB, userModel.getClub());
            values.put(USER_SPORT, userModel.getSport());
            values.put(USER_COUNTRY, userModel.getCountry());
            values.put(USER_NUMBER, userModel.getSelectedValue());
            values.put(USER_SET_IS_COMPLETE, userModel.isComplete());

            int row = db.update(TABLE_USER, values, USER_USER_ID + "=?", new String[]{userModel.getUserId()});
            CommonMethods.showLogs("inside addUser", "= " + row);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Returns every stored user in SQLite's row order; an empty table yields an empty list.
     */
    public ArrayList<UserModel> getSelectedUsersList() {

        ArrayList<UserModel> selectedUsersList = new ArrayList<>();

        String query = "SELECT  * FROM " + TABLE_USER;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                try {

                    UserModel user = new UserModel();

                    user.setId(cursor.getString(0));
                    user.setUserId(cursor.getString(1));
                    user.setStatus(cursor.getString(2));
                    user.setEntryTime(cursor.getString(3));
                    user.setCoachId(cursor.getString(4));
                    user.setCoachVerify(cursor.getString(5));
                    user.setUserVerify(cursor.getString(6));
                    user.setRequestDate(cursor.getString(7));
                    user.setRole(cursor.getString(8));
                    user.setEmail(cursor.getString(9));
                    user.setUsername(cursor.getString(10));
                    user.setFirstName(cursor.getString(11));
                    user.setDob(cursor.getString(12));
                    user.setGender(cursor.getString(13));
                    user.setWeight(cursor.getString(14));
                    user.setWeightUnit(cursor.getString(15));
                    user.setHeight(cursor.getString(16));
                    user.setProfilePic(cursor.getString(17));
                    user.setTeam(cursor.getString(18));
                    user.setClub(cursor.getString(19));
                    user.setSport(cursor.getString(20));
                    user.setCountry(cursor.getString(21));
                    // These two columns are TEXT, so getInt has SQLite convert the stored text to
                    // an integer, which yields 0 when the text does not begin with a number.
                    user.setSelectedValue(cursor.getInt(22));
                    user.setComplete(cursor.getInt(23));

                    // Reached only when every setter above succeeded; a NumberFormatException
                    // skips this row.
                    selectedUsersList.add(user);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return selectedUsersList;
    }

    /**
     * Looks up by user_id and fills one model; with several matches the last row's values win, and
     * with no match the new, unfilled UserModel is returned rather than null.
     */
    public UserModel getSelectedUser(String key) {

        UserModel user = new UserModel();

        String query = "SELECT  * FROM " + TABLE_USER+" WHERE user_id=?";

        SQLiteDatabase db = this.getWritableDatabase();
        // A null key becomes the text "null" through String.valueOf before it is bound.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(key)});
        if (cursor.moveToFirst()) {
            do {
                try {

                    user.setId(cursor.getString(0));
                    user.setUserId(cursor.getString(1));
                    user.setStatus(cursor.getString(2));
                    user.setEntryTime(cursor.getString(3));
                    user.setCoachId(cursor.getString(4));
                    user.setCoachVerify(cursor.getString(5));
                    user.setUserVerify(cursor.getString(6));
                    user.setRequestDate(cursor.getString(7));
                    user.setRole(cursor.getString(8));
                    user.setEmail(cursor.getString(9));
                    user.setUsername(cursor.getString(10));
                    user.setFirstName(cursor.getString(11));
                    user.setDob(cursor.getString(12));
                    user.setGender(cursor.getString(13));
                    user.setWeight(cursor.getString(14));
                    user.setWeightUnit(cursor.getString(15));
                    user.setHeight(cursor.getString(16));
                    user.setProfilePic(cursor.getString(17));
                    user.setTeam(cursor.getString(18));
                    user.setClub(cursor.getString(19));
                    user.setSport(cursor.getString(20));
                    user.setCountry(cursor.getString(21));
                    user.setSelectedValue(cursor.getInt(22));
                    // If a setter throws NumberFormatException here, the model keeps whatever
                    // fields were already set from this row and the loop continues with the next
                    // match.
                    user.setComplete(cursor.getInt(23));


                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return user;
    }


    /**
     * Deletes every user row with this user_id, not id; logs only when at least one row went.
     */
    public void deleteSelectedUser(String id) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            long count = database.delete(TABLE_USER, USER_USER_ID + "=?", new String[]{id});
            if (count > 0) {
                CommonMethods.showLogs("deleted", " user of id : " + id);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the user table, keeps its schema and closes the database; exceptions are not caught
     * here.
     */
    public void deleteAllSelectedUser() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_USER);
        CommonMethods.showLogs("user table deleted", "");
        db.close();
    }

    // ///////////End of Selected User Table Functions////////////


    //  /// Start Training Data Table Functions ///


    public void addTrainingData(String data, String entryTime) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            if (!checkTraining(db, entryTime)) {

                ContentValues values = new ContentValues();

                values.put(TRAINING_DATA,data);
                values.put(TRAINING_ENTRY_TIME, entryTime);

                long row = db.insert(TABLE_TRAINING_DATA, null, values);
                CommonMethods.showLogs("inside TABLE EXERCISE", "= " + row);
            } else {
                upDateTrainingTable(db,data,entryTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * The parameter holds an entry time, not an id; the method returns true when any training row
     * has that entry_time, and false if the query throws.
     */
    private boolean checkTraining(SQLiteDatabase db, String id) {

        try {
            String query = "SELECT  * FROM " + TABLE_TRAINING_DATA + " WHERE "+TRAINING_ENTRY_TIME+"=?";
            Cursor cursor = db.rawQuery(query, new String[]{id});
            boolean found = cursor.moveToFirst();
            cursor.close();
            return found;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;

    }

    /**
     * Replaces the data on every row with this entry time; writing entry_time again leaves the key
     * unchanged.
     */
    private void upDateTrainingTable(SQLiteDatabase db, String data ,String entryTime) {

        try {
            ContentValues values = new ContentValues();

            values.put(TRAINING_DATA,data);
            values.put(TRAINING_ENTRY_TIME, entryTime);

            int row = db.update(TABLE_TRAINING_DATA, values, TRAINING_ENTRY_TIME + "=?", new String[]{entryTime});
            CommonMethods.showLogs("inside addUser", "= " + row);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Returns only the data column of every training row, in SQLite's row order; entry times are
     * not returned, so callers cannot tell which payload belongs to which time.
     */
    public List<String> getTrainingListData() {

        List<String> trainingList = new ArrayList<>();

        String query = "SELECT  * FROM " + TABLE_TRAINING_DATA;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                try {

                    // Column 0 is data, because onCreate declares data before entry_time.
                    trainingList.add(cursor.getString(0));

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return trainingList;
    }



    /**
     * Removes all training rows with this entry time; a time with no rows is a silent no-op.
     */
    public void deleteTraining(String entryTime) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            long count = database.delete(TABLE_TRAINING_DATA, TRAINING_ENTRY_TIME + "=?", new String[]{entryTime});
            if (count > 0) {
                CommonMethods.showLogs("deleted", " training of id : " + entryTime);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties the training table, keeps its schema and closes the database; no exception is
     * caught.
     */
    public void deleteAllTrainings() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_TRAINING_DATA);
        CommonMethods.showLogs("user table deleted", "");
        db.close();
    }
    /**
     * Empties all three tables while keeping their schemas, then closes the database. The deletes
     * run as three separate statements with no transaction, so if a later one fails the tables
     * already cleared stay empty.
     */
    public void deleteAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_TRAINING_DATA);
        db.execSQL("DELETE FROM " + TABLE_USER);
        db.execSQL("DELETE FROM " + TABLE_EXERCISE);
        CommonMethods.showLogs("user table deleted", "");
        db.close();
    }

    // ///////////End of Training Data Table Functions////////////



}
