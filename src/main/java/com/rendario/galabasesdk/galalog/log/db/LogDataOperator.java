/*
 * Wraps one SQLiteOpenHelper over a single table, log_record, whose columns mirror LogBean's
 * fields. Rows are inserted as given, read back by upload status with the lowest id first, moved
 * between statuses in batches in id order, and written back with only their upload status and
 * time. Ids only grow, so "oldest" throughout means lowest id.
 */
package com.rendario.galabasesdk.galalog.log.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite store of log rows, in a database of the app.
 */
public class LogDataOperator {
    private static final String TABLE = "log_record";

    /**
     * The helper opens or creates the database file on the first getWritableDatabase or
     * getReadableDatabase call, not in the constructor.
     */
    private final SQLiteOpenHelper helper;

    public LogDataOperator(Context context, String databaseName) {
        // Schema version 1; onCreate runs only when the database file does not exist yet.
        helper = new SQLiteOpenHelper(context, databaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids rising and never reuses them, so ordering by id follows
                // insertion order.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, log_source TEXT, log_level TEXT, "
                        + "log_info TEXT, extra_info TEXT, occurrence_time INTEGER, network_type INTEGER, "
                        + "user_id TEXT, server_id TEXT, server_name TEXT, game_version TEXT, package_tag TEXT, "
                        + "upload_status INTEGER, upload_time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Stores the row and sets its id.
     */
    public void insert(LogBean logBean) {
        // Every LogBean field except id is written; null strings become SQL NULL.
        ContentValues values = new ContentValues();
        values.put("log_source", logBean.logSource);
        values.put("log_level", logBean.logLevel);
        values.put("log_info", logBean.logInfo);
        values.put("extra_info", logBean.extraInfo);
        values.put("occurrence_time", logBean.occurrenceTimeStamp);
        values.put("network_type", logBean.networkType);
        values.put("user_id", logBean.userId);
        values.put("server_id", logBean.serverId);
        values.put("server_name", logBean.serverName);
        values.put("game_version", logBean.gameVersion);
        values.put("package_tag", logBean.packageTag);
        values.put("upload_status", logBean.uploadStatus);
        values.put("upload_time", logBean.uploadTime);
        // insertOrThrow raises SQLException rather than returning -1, so once it returns, the id
        // is that of the new row.
        logBean.id = helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
    }

    /**
     * Up to limit rows with that upload status, oldest first.
     */
    public List<LogBean> queryAllByUploadStatus(int uploadStatus, int limit) {
        List<LogBean> logBeans = new ArrayList<>();
        // The try-with-resources closes the cursor even when reading a row throws. When no row
        // matches, the result is an empty list, not null.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM " + TABLE + " WHERE upload_status = ? ORDER BY id LIMIT ?",
                new String[]{String.valueOf(uploadStatus), String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                LogBean logBean = new LogBean();
                // getColumnIndexOrThrow throws if a column is missing, which ends the query with
                // an exception instead of returning partial rows.
                logBean.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                logBean.logSource = cursor.getString(cursor.getColumnIndexOrThrow("log_source"));
                logBean.logLevel = cursor.getString(cursor.getColumnIndexOrThrow("log_level"));
                logBean.logInfo = cursor.getString(cursor.getColumnIndexOrThrow("log_info"));
                logBean.extraInfo = cursor.getString(cursor.getColumnIndexOrThrow("extra_info"));
                logBean.occurrenceTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("occurrence_time"));
                logBean.networkType = cursor.getInt(cursor.getColumnIndexOrThrow("network_type"));
                logBean.userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                logBean.serverId = cursor.getString(cursor.getColumnIndexOrThrow("server_id"));
                logBean.serverName = cursor.getString(cursor.getColumnIndexOrThrow("server_name"));
                logBean.gameVersion = cursor.getString(cursor.getColumnIndexOrThrow("game_version"));
                logBean.packageTag = cursor.getString(cursor.getColumnIndexOrThrow("package_tag"));
                logBean.uploadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("upload_status"));
                logBean.uploadTime = cursor.getLong(cursor.getColumnIndexOrThrow("upload_time"));
                logBeans.add(logBean);
            }
        }
        return logBeans;
    }

    /**
     * Moves up to limit of the oldest rows from one upload status to another; returns how many
     * rows changed.
     */
    public int updateUploadStatus(int fromStatus, int toStatus, int limit) {
        // The inner SELECT picks the oldest matching ids and applies the limit there. Example: ids
        // 1 to 5 at status 0, with fromStatus 0 and limit 3, move ids 1, 2 and 3 to toStatus and
        // return 3.
        SQLiteStatement statement = helper.getWritableDatabase().compileStatement(
                "UPDATE " + TABLE + " SET upload_status = ? WHERE id IN "
                        + "(SELECT id FROM " + TABLE + " WHERE upload_status = ? ORDER BY id LIMIT ?)");
        try {
            // Bind indexes follow the order of the ? marks: 1 is the new status, 2 the old status,
            // 3 the limit.
            statement.bindLong(1, toStatus);
            statement.bindLong(2, fromStatus);
            statement.bindLong(3, limit);
            return statement.executeUpdateDelete();
        } finally {
            // Closed in finally, so the compiled statement is released even when execution throws.
            statement.close();
        }
    }

    /**
     * Writes the upload status and time of each row back, in one transaction.
     */
    public void updateAll(List<LogBean> logBeans) {
        // An empty list commits an empty transaction and changes nothing.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (LogBean logBean : logBeans) {
                ContentValues values = new ContentValues();
                values.put("upload_status", logBean.uploadStatus);
                values.put("upload_time", logBean.uploadTime);
                // An id no longer in the table matches no row and is skipped without error; all
                // other columns keep their stored values.
                db.update(TABLE, values, "id = ?", new String[]{String.valueOf(logBean.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back, so an exception
            // part-way through undoes every earlier update in the batch.
            db.endTransaction();
        }
    }
}
