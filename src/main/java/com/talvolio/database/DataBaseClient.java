package com.talvolio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvolio.utils.MyUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The app's one SQLiteOpenHelper. onCreate runs the bundled script MyUtils.KEY_SQLPATH, which
 * creates the city and search history tables and fills the city table. MyApp calls onCreate on
 * every launch as well, so the script only holds statements that are safe to repeat.
 */
public class DataBaseClient extends SQLiteOpenHelper {
    private static DataBaseClient mInstance;
    private final Context mContext;

    private DataBaseClient(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context.getApplicationContext();
    }

    /**
     * The first call creates the client; later calls return it and ignore their arguments.
     */
    public static synchronized DataBaseClient getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (mInstance == null) {
            mInstance = new DataBaseClient(context, name, factory, version);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 执行sql脚本：每条语句以分号结尾，"--" 开头的行为注释
        db.beginTransaction();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                mContext.getAssets().open(MyUtils.KEY_SQLPATH), StandardCharsets.UTF_8))) {
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                statement.append(trimmed).append(' ');
                if (trimmed.endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            Log.e("DataBaseClient", "读取sql脚本失败", e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
