/*
 * Reads the users, trainingSet and trainingRep tables of a caller-supplied SQLite database into
 * JSON arrays and can empty all three tables. Each reader runs a SELECT, walks the cursor from the
 * first row, and turns each row into a JSONObject whose values are all read as strings by column
 * position. Every reader returns an empty array when the query fails or finds no rows.
 * deleteOldData closes the database it is given, so callers read first and delete last.
 */
package com.lanravio.kmeter.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanravio.kmeter.utils.CommonMethods;

import org.json.JSONArray;
import org.json.JSONObject;

public class OldDatabase {

	/**
	 * Column order in these create statements matches the positional indexes the readers use; for
	 * example, users column 5 is gender and trainingSet column 9 is weight.
	 */
	String query_users = "create table users(_id integer primary key autoincrement,name text,weight text,height text,dob text,gender integer,weightUnit integer,heightUnit integer,team text,club text)";
	String query_trainingSet = "create table trainingSet(_id integer primary key autoincrement,userId integer,date text,exercise text,comment text,isPublic integer,inertia double,vas integer,device text,weight integer)";
	String query_trainingRep = "create table trainingRep(setId integer,duration double,powerAvg double,powerCon double,powerEcc double,peakSpeed double,range double,force double)";

	/**
	 * Builds one object per user with keys id, name, weight, height, dob, gender, weightUnit,
	 * heightUnit, team and club. If the query itself throws, such as when the table is absent, the
	 * exception is swallowed and the empty array is returned.
	 */
	public JSONArray getOldUserList(SQLiteDatabase database) {
		JSONArray jsonArray = new JSONArray();
		try {
			Cursor cursor = database.rawQuery("SELECT * FROM users", null);
			// moveToFirst is false for an empty result, so the loop body and the log line are
			// skipped and the empty array is returned.
			if (cursor.moveToFirst()) {
				do {
					// The per-row try means a row whose read or put fails is left out while the
					// loop moves on to the next row.
					try {
						String id = cursor.getString(0);
						String name = cursor.getString(1);
						String weight = cursor.getString(2);
						String height = cursor.getString(3);
						String dob = cursor.getString(4);
						String gender = cursor.getString(5);
						String weightUnit = cursor.getString(6);
						String heightUnit = cursor.getString(7);
						String team = cursor.getString(8);
						String club = cursor.getString(9);

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("id", id);
						jsonObject.put("name", name);
						jsonObject.put("weight", weight);
						jsonObject.put("height", height);
						jsonObject.put("dob", dob);
						jsonObject.put("gender", gender);
						jsonObject.put("weightUnit", weightUnit);
						jsonObject.put("heightUnit", heightUnit);
						jsonObject.put("team", team);
						jsonObject.put("club", club);
						jsonArray.put(jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());

				Log.v("user list", jsonArray.toString());
			}
			cursor.close();
		} catch (Exception e) {
		}
		return jsonArray;
	}

	/**
	 * Same pattern as the user reader, over trainingSet, with keys id, userId, date, exercise,
	 * comment, isPublic, inertia, vas, device and weight.
	 */
	public JSONArray getOldTrainingSetList(SQLiteDatabase database) {
		JSONArray jsonArray = new JSONArray();
		try {
			Cursor cursor = database.rawQuery("SELECT * FROM trainingSet", null);
			if (cursor.moveToFirst()) {
				do {
					try {
						String id = cursor.getString(0);
						String userId = cursor.getString(1);
						String date = cursor.getString(2);
						String exercise = cursor.getString(3);
						String comment = cursor.getString(4);
						String isPublic = cursor.getString(5);
						String inertia = cursor.getString(6);
						String vas = cursor.getString(7);
						String device = cursor.getString(8);
						String weight = cursor.getString(9);

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("id", id);
						jsonObject.put("userId", userId);
						jsonObject.put("date", date);
						jsonObject.put("exercise", exercise);
						jsonObject.put("comment", comment);
						jsonObject.put("isPublic", isPublic);
						jsonObject.put("inertia", inertia);
						jsonObject.put("vas", vas);
						jsonObject.put("device", device);
						jsonObject.put("weight", weight);

						jsonArray.put(jsonObject);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
				Log.v("trainingSet list", jsonArray.toString());
			}
			cursor.close();
		} catch (Exception e) {
		}
		return jsonArray;
	}

	/**
	 * Returns only the reps whose setId column equals the given value, or an empty array when the
	 * set has none.
	 */
	public JSONArray getOldTrainingRepListById(SQLiteDatabase database,
			long setId) {

		JSONArray jsonArray = new JSONArray();
		try {
			Cursor cursor = database.rawQuery(
					"SELECT * FROM trainingRep where setId=" + setId, null);
			if (cursor.moveToFirst()) {
				do {
					try {

						// trainingRep has no id column of its own, so column 0 is the owning set
						// id.
						String id_set_id = cursor.getString(0);
						String duration = cursor.getString(1);
						String powerAvg = cursor.getString(2);
						String powerCon = cursor.getString(3);
						String powerEcc = cursor.getString(4);
						String peakSpeed = cursor.getString(5);
						String range = cursor.getString(6);
						String force = cursor.getString(7);

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("setId", id_set_id);
						jsonObject.put("duration", duration);
						jsonObject.put("powerAvg", powerAvg);
						jsonObject.put("powerCon", powerCon);
						jsonObject.put("powerEcc", powerEcc);
						jsonObject.put("peakSpeed", peakSpeed);
						jsonObject.put("range", range);
						jsonObject.put("force", force);

						jsonArray.put(jsonObject);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
				Log.v("trainingRep list", jsonArray.toString());
			}
			cursor.close();
		} catch (Exception e) {
		}
		return jsonArray;
	}

	/**
	 * Returns every rep across all sets and gives each one a generated "id", since the table has
	 * no key column.
	 */
	public JSONArray getOldTrainingRepList(SQLiteDatabase database) {

		JSONArray jsonArray = new JSONArray();
		try {
			Cursor cursor = database.rawQuery("SELECT * FROM trainingRep", null);
			if (cursor.moveToFirst()) {
				// The counter starts at 0 and advances only when a row reaches the put, so three
				// readable rows get ids 0, 1 and 2.
				int id = 0;
				do {
					try {

						String id_set_id = cursor.getString(0);
						String duration = cursor.getString(1);
						String powerAvg = cursor.getString(2);
						String powerCon = cursor.getString(3);
						String powerEcc = cursor.getString(4);
						String peakSpeed = cursor.getString(5);
						String range = cursor.getString(6);
						String force = cursor.getString(7);

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("id", id++);
						jsonObject.put("setId", id_set_id);
						jsonObject.put("duration", duration);
						jsonObject.put("powerAvg", powerAvg);
						jsonObject.put("powerCon", powerCon);
						jsonObject.put("powerEcc", powerEcc);
						jsonObject.put("peakSpeed", peakSpeed);
						jsonObject.put("range", range);
						jsonObject.put("force", force);

						jsonArray.put(jsonObject);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
				Log.v("trainingRep list", jsonArray.toString());
			}
			cursor.close();
		} catch (Exception e) {
		}
		return jsonArray;
	}
	
	/**
	 * Removes all rows from the three tables but keeps the tables, then closes the database, so
	 * the caller must not use the handle afterwards. A null database does nothing. If a DELETE
	 * throws, the earlier DELETEs stay applied and close is skipped.
	 */
	public void deleteOldData(SQLiteDatabase database){
		String TAG = "deleteOldData";
		if(database != null){
			try {
				database.execSQL("DELETE FROM users");
				database.execSQL("DELETE FROM trainingSet");
				database.execSQL("DELETE FROM trainingRep");
				CommonMethods.showLogs(TAG,  " Old data is deleted success");
				database.close();
			} catch (SQLException e) {
				
			}
		}
	}
}
