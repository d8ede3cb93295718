/*
 * Keeps one SQLite table of file-path and last-modified text rows for the update launcher.
 * SQLiteOpenHelper creates the table on first use and runs onUpgrade step by step for older schema
 * versions. On every open, onOpen resets any last-modified value shaped like a slash-separated
 * date to '0'. Callers add rows with insertRecord, read them with queryRecords, and empty the
 * table with clear.
 */
package com.teltario.UpdateLauncher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemProperties;
import android.provider.BaseColumns;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Evaluated once at class load; verbose logging happens only on builds whose system property
     * marks them debuggable.
     */
    private static final boolean DEBUG = SystemProperties.getInt("ro.debuggable", 0) == 1;
    private static final String TABLE_NAME = "updatelauncher";
    private static final String ENTRY_FILE_PATH = "file_path";
    private static final String ENTRY_LAST_MODIFIED = "last_modified";
    private static final String DATABASE_NAME = "updatelauncher.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
     * migration step belongs there.
     */
    private static final int DATABASE_VERSION = 4;

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails; paths are not
     * checked for duplicates, so inserting the same path twice gives two rows.
     */
    public final long insertRecord(String path, String last_modified) {
        if (DEBUG) Log.v("DatabaseHelper", "DatabaseHelper.insert" +
                " file_path:" + path +
                " | last_modified:" + last_modified);
        ContentValues cv = new ContentValues();
        cv.put(ENTRY_FILE_PATH, path);
        cv.put(ENTRY_LAST_MODIFIED, last_modified);
        return getReadableDatabase().insert(TABLE_NAME, null, cv);
    }

    /**
     * No grouping or ordering is applied; selectionArgs fill the ? placeholders in selection, and
     * the caller owns the returned cursor and must close it.
     */
    public final Cursor queryRecords(String[] columns, String selection, String[] selectionArgs) {
        if (DEBUG) Log.v("DatabaseHelper", "DatabaseHelper.query");
        return getReadableDatabase().query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
    }

    /**
     * Recreating the table right after the drop leaves an empty table with the current schema
     * rather than no table, so later inserts and queries still work.
     */
    public final void clear() {
        if (DEBUG) Log.v("DatabaseHelper", "DatabaseHelper.clear");
        getReadableDatabase().execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(getReadableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (DEBUG) Log.v("DatabaseHelper", "DatabaseHelper.onCreate");
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                BaseColumns._ID + " INTEGER primary key autoincrement, " +
                ENTRY_FILE_PATH + " TEXT, " +
                ENTRY_LAST_MODIFIED + " TEXT);");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (DEBUG) Log.v("DatabaseHelper", "DatabaseHelper.onOpen");
        // Runs on every open, after any upgrade: any value with at least two slashes, such as
        // "1/2/3", matches '%/%/%' and becomes '0', while plain numeric text is left unchanged.
        db.execSQL("UPDATE " + TABLE_NAME + " SET " + ENTRY_LAST_MODIFIED + "='0' WHERE " +
                ENTRY_LAST_MODIFIED + " LIKE '%/%/%';");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version-1 database runs all three blocks in order, so each block can
        // assume the schema the earlier ones left.
        String sql;
        if (DEBUG) Log.v("DatabaseHelper", "DatabaseHelper.onUpgradeDatabase from version " +
                oldVersion + " to " + newVersion);
        if (oldVersion < 2) {
            // Version-1 tables had no last_modified column, so it is added here and every existing
            // row gets '0'.
            sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ENTRY_LAST_MODIFIED + " TEXT;";
            db.execSQL(sql);
            sql = "UPDATE " + TABLE_NAME + " SET " + ENTRY_LAST_MODIFIED + "='0'";
            db.execSQL(sql);
        }
        // SUBSTR counts from 1, so starting at 6 drops the first five characters:
        // '/data/media/0/a.zip' becomes '/media/0/a.zip'.
        if (oldVersion < 3) {
            // strip the leading "/data" from stored paths
            sql = "UPDATE " + TABLE_NAME + " SET " + ENTRY_FILE_PATH + "=SUBSTR(" +
                    ENTRY_FILE_PATH + "," + 6 +
                    ")" + " WHERE " +
                    ENTRY_FILE_PATH + " LIKE '/data/%';";
            if (DEBUG) Log.v("DatabaseHelper", sql);
            db.execSQL(sql);
        }
        // Only rows under /mnt/ are touched, and REPLACE rewrites every occurrence of the prefix:
        // '/mnt/sdcard/a.zip' becomes '/storage/sdcard0/a.zip', while other /mnt/ paths keep their
        // text.
        if (oldVersion < 4) {
            if (DEBUG) Log.v("DatabaseHelper", "UPDATE " + TABLE_NAME +
                    " SET " + ENTRY_FILE_PATH +
                    "=REPLACE(" + ENTRY_FILE_PATH + ",'/mnt/sdcard/','/storage/sdcard0/') WHERE " +
                    ENTRY_FILE_PATH + " LIKE '/mnt/%';");
            db.execSQL("UPDATE " + TABLE_NAME +
                    " SET " + ENTRY_FILE_PATH +
                    "=REPLACE(" + ENTRY_FILE_PATH + ",'/mnt/sdcard/','/storage/sdcard0/') WHERE " +
                    ENTRY_FILE_PATH + " LIKE '/mnt/%';");
        }
    }
}
