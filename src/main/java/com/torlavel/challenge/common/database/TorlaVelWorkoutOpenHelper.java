/*
 * Opens the SQLite file torlavel.db and creates its single workouts table, whose columns match
 * TorlaVelContract.Workout. On any version change, onUpgrade drops the table and rebuilds it
 * empty, so stored rows are discarded rather than migrated.
 */
package com.torlavel.challenge.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TorlaVelWorkoutOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "torlavel.db";

	/**
	 * Raising this number makes onUpgrade run the next time the database is opened, which deletes
	 * every workout row.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * The UNIQUE constraint on id is what lets replaceOrThrow in bulkInsert overwrite a row that
	 * has the same server id; list-like fields such as images are stored as TEXT.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS workouts("
            + " _id INTEGER PRIMARY KEY,"
            + " id TEXT UNIQUE,"
            + " subtype TEXT,"
            + " subtype_id TEXT,"
            + " title TEXT,"
            + " description TEXT,"
            + " short_description TEXT,"
            + " images TEXT,"
            + " playback_urls TEXT,"
            + " previews TEXT,"
            + " duration INTEGER,"
            + " entitlements_required TEXT,"
            + " trainer_name TEXT,"
            + " social_url TEXT,"
            + " difficulty INTEGER,"
            + " program TEXT,"
            + " intensity TEXT,"
            + " pace TEXT,"
            + " style TEXT,"
            + " equipments TEXT,"
            + " trainer_id INTEGER,"
            + " code TEXT,"
            + " air_date INTEGER,"
            + " featured INTEGER,"
            + " calorie_factors TEXT,"
            + " media_type TEXT"
            + ");";

	public TorlaVelWorkoutOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping before the create means the IF NOT EXISTS clause never keeps the old schema.
		db.execSQL("DROP TABLE IF EXISTS workouts");
		db.execSQL(DATABASE_CREATE);
	}
}
