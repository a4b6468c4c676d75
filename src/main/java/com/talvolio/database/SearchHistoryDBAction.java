package com.talvolio.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvolio.utils.MyApp;

import java.util.LinkedList;

/**
 * 搜索历史：最近一次搜索排在最前，同一关键字只保留一条。
 */
public class SearchHistoryDBAction {

    public static void insertHistory(String content) {
        SQLiteDatabase db = MyApp.mDataBaseClient.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM search_history WHERE content = ?", new Object[]{content});
            db.execSQL("INSERT INTO search_history (content) VALUES (?)", new Object[]{content});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static LinkedList<String> queryHistoryList() {
        LinkedList<String> list = new LinkedList<>();
        SQLiteDatabase db = MyApp.mDataBaseClient.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT content FROM search_history ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

    public static void clearHistory() {
        MyApp.mDataBaseClient.getWritableDatabase().execSQL("DELETE FROM search_history");
    }
}
