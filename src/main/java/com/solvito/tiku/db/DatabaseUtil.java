/*
 * Keeps one row per recording in the live_vod table of tiku.db, keyed by vodId. queryByVodId reads
 * a row's status and localPath into a LiveVod, and UpdateVodId writes both back to the row with
 * that vodId.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * 应用数据库：直播回放表，按 vodId 记录下载状态和本地路径
 */
public class DatabaseUtil extends SQLiteOpenHelper {
	public static final String DB_NAME = "tiku.db";
	public static final String TABLE_LIVE_VOD = "live_vod";

	public DatabaseUtil(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_LIVE_VOD
				+ " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public LiveVod queryByVodId(String vodId) {
		Cursor cursor = getReadableDatabase().query(TABLE_LIVE_VOD,
				new String[] { "status", "localPath" }, "vodId = ?",
				new String[] { vodId }, null, null, null);
		try {
			// A vodId with no row gives null, not an empty LiveVod.
			if (!cursor.moveToFirst())
				return null;
			LiveVod vod = new LiveVod();
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
			return vod;
		} finally {
			cursor.close();
		}
	}

	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// This only changes a row that already exists. With no row for vodId, nothing is written,
		// because no method here inserts rows.
		getWritableDatabase().update(TABLE_LIVE_VOD, values, "vodId = ?",
				new String[] { vodId });
	}
}
