/*
 * Exposes the workouts table through the ContentResolver, with a UriMatcher that tells the list
 * URI apart from the workouts/# item URI. query reads through SQLiteQueryBuilder, insert writes
 * one row, and bulkInsert replaces the whole table inside a single transaction and then notifies
 * observers of the URI. delete and update change nothing and report zero rows.
 */
package com.torlavel.challenge.common.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;

public class WorkoutsProvider extends ContentProvider {

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int WORKOUT_LIST = 1;
    private static final int WORKOUT_ID = 2;

    private TorlaVelWorkoutOpenHelper mHelper = null;


    static {
        URI_MATCHER.addURI(TorlaVelContract.AUTHORITY, "workouts", WORKOUT_LIST);
        // The # wildcard matches only a numeric segment, e.g. workouts/42 matches WORKOUT_ID,
        // while workouts/abc matches nothing.
        URI_MATCHER.addURI(TorlaVelContract.AUTHORITY, "workouts/#", WORKOUT_ID);
    }

    @Override
    public boolean onCreate() {
        // Only the helper object is built here; SQLite opens the file lazily on the first call to
        // getReadableDatabase or getWritableDatabase.
        mHelper = new TorlaVelWorkoutOpenHelper(getContext());

        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Both URI kinds query the whole table, and the id in workouts/# is not added to the WHERE
        // clause, so the rows come back filtered only by the caller's selection.
        switch (URI_MATCHER.match(uri)) {
            case WORKOUT_LIST:
            case WORKOUT_ID:
                qb.setTables(TorlaVelContract.Workout.TABLE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // A null projection returns all columns; a sortOrder such as SORT_NEWEST_FIRST is used as
        // the ORDER BY clause.
        return qb.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        String retval = null;

        // Any URI that is not matched leaves retval null.
        switch (URI_MATCHER.match(uri)) {
            case WORKOUT_LIST:
                retval = TorlaVelContract.Workout.CONTENT_TYPE;
                break;
            case WORKOUT_ID:
                retval = TorlaVelContract.Workout.CONTENT_ITEM_TYPE;
                break;
        }

        return retval;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri retval = null;
        SQLiteDatabase database = mHelper.getWritableDatabase();

        // Only the list URI writes a row, and the method returns null in every case, so callers
        // get no row URI back.
        switch (URI_MATCHER.match(uri)) {
            case WORKOUT_LIST:
                database.insert(TorlaVelContract.Workout.TABLE, null, values);
                break;
            default:
                break;
        }

        return retval;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = "";
        switch (URI_MATCHER.match(uri)) {
            case WORKOUT_LIST:
                table = TorlaVelContract.Workout.TABLE;
                break;
            default:
                break;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The delete and all the replaces share one transaction, so if any row fails,
        // endTransaction runs without the success mark and rolls back the delete as well, leaving
        // the old rows in place.
        db.beginTransaction();
        int numInserted = values.length;
        // Existing rows are replaced wholesale by the new batch
        db.delete(table, null, null);
        try {
            for (ContentValues cv : values) {
                // replaceOrThrow overwrites any row that has the same unique id and returns the
                // new rowid; the check turns a returned -1 into an exception that aborts the
                // batch.
                long newID = db.replaceOrThrow(table, null, cv);
                if (newID <= 0)
                    throw new SQLException("Failed to insert row into " + uri);
            }
            db.setTransactionSuccessful();
            // Observers are notified only after the success mark is set; the commit itself happens
            // in endTransaction.
            getContext().getContentResolver().notifyChange(uri, null);
        } finally {
            db.endTransaction();
        }

        // This returns the length of the input array, which is reached only when every row was
        // written.
        return numInserted;
    }

    /**
     * Reports zero rows; in this provider, rows change only through insert and bulkInsert.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
