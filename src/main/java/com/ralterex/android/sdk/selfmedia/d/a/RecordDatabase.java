/*
 * A single SQLiteOpenHelper over one table whose rows are DownloadRecords. insert adds a row,
 * update rewrites one by its id, and findBy and deleteBy select by any column name and value.
 * getInstance keeps one process-wide instance on the application context, so every caller shares
 * the same helper and database connection.
 */
package com.ralterex.android.sdk.selfmedia.d.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ralterex.android.sdk.selfmedia.b.DownloadRecord;

/**
 * The table of apps the SDK downloads, from the download to the activation. Columns are named by
 * the code; values always go in as parameters. The addresses to ping on activation are kept
 * space-separated.
 */
public class RecordDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "download_record";
    /**
     * The column order findBy reads by position (0 for id, 11 for submittarget, 12 for
     * submitdata), matching the DownloadRecord constructor's parameter order.
     */
    private static final String[] COLUMNS = {"id", "downloadid", "packagename", "savepath",
            "appkey", "uuid", "requestid", "adid", "slotid", "initbackdata", "requestbackdata",
            "submittarget", "submitdata"};
    private static RecordDatabase instance;

    private RecordDatabase(Context context) {
        super(context, "ralterex_download.db", null, 1);
    }

    public static synchronized RecordDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the instance from holding on to a short-lived
            // Activity.
            instance = new RecordDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps row ids from being reused after deletes.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " downloadid INTEGER, packagename TEXT, savepath TEXT, appkey TEXT, uuid TEXT,"
                + " requestid TEXT, adid TEXT, slotid TEXT, initbackdata TEXT,"
                + " requestbackdata TEXT, submittarget TEXT, submitdata TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues toValues(DownloadRecord record) {
        ContentValues values = new ContentValues();
        // The id column is left out, so insert lets SQLite assign it and update leaves the row's
        // id unchanged.
        values.put("downloadid", record.getDownloadId());
        values.put("packagename", record.getPackageName());
        values.put("savepath", record.getSavePath());
        values.put("appkey", record.getAppKey());
        values.put("uuid", record.getUuid());
        values.put("requestid", record.getRequestId());
        values.put("adid", record.getAdId());
        values.put("slotid", record.getSlotId());
        values.put("initbackdata", record.getInitBackData());
        values.put("requestbackdata", record.getRequestBackData());
        String[] target = record.getSubmitTarget();
        values.put("submittarget", target == null ? null : TextUtils.join(" ", target));
        values.put("submitdata", record.getSubmitData());
        return values;
    }

    /** Returns the new row's id. */
    public long insert(DownloadRecord record) {
        // SQLiteDatabase.insert returns -1 when the row can't be written.
        return getWritableDatabase().insert(TABLE, null, toValues(record));
    }

    public void update(DownloadRecord record) {
        getWritableDatabase().update(TABLE, toValues(record), "id = ?",
                new String[]{String.valueOf(record.getId())});
    }

    public void deleteBy(String column, String value) {
        // Removes every row whose column equals the value, not only the first.
        getWritableDatabase().delete(TABLE, column + " = ?", new String[]{value});
    }

    /** The first record whose column holds the value, or null. */
    public DownloadRecord findBy(String column, String value) {
        Cursor c = getReadableDatabase().query(TABLE, COLUMNS, column + " = ?",
                new String[]{value}, null, null, "id", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // NULL gives a null array, and an empty string gives a zero-length array.
            String[] target = c.isNull(11) ? null : TextUtils.split(c.getString(11), " ");
            return new DownloadRecord(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                    c.getString(8), c.getString(9), c.getString(10), target, c.getString(12));
        } finally {
            c.close();
        }
    }
}
