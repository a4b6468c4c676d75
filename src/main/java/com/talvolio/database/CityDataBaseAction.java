package com.talvolio.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvolio.entity.CityEntity;
import com.talvolio.utils.MyApp;

import java.util.LinkedList;

/**
 * Reads the city table that DataBaseClient fills from the bundled script.
 */
public class CityDataBaseAction {
    private static final String COLUMNS = "city_id, name, letter, latitude, longitude";

    /**
     * 城市列表，按首字母分组排序（同一字母的城市相邻）
     */
    public static LinkedList<CityEntity> queryCityList() {
        LinkedList<CityEntity> list = new LinkedList<>();
        SQLiteDatabase db = MyApp.mDataBaseClient.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT " + COLUMNS + " FROM city ORDER BY letter, city_id", null)) {
            while (cursor.moveToNext()) {
                list.add(readCity(cursor));
            }
        }
        return list;
    }

    /**
     * 按名称查询城市，没有则返回null。定位得到的名称带"市"（如"北京市"），也与表中的"北京"对应。
     */
    public static CityEntity queryCityByName(String name) {
        if (name == null) {
            return null;
        }
        SQLiteDatabase db = MyApp.mDataBaseClient.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT " + COLUMNS + " FROM city WHERE name = ? OR name || '市' = ? LIMIT 1",
                new String[]{name, name})) {
            if (cursor.moveToFirst()) {
                return readCity(cursor);
            }
        }
        return null;
    }

    private static CityEntity readCity(Cursor cursor) {
        CityEntity entity = new CityEntity();
        entity.setCity_id(cursor.getInt(0));
        entity.setName(cursor.getString(1));
        entity.setLetter(cursor.getString(2));
        entity.setLatitude(cursor.getDouble(3));
        entity.setLongitude(cursor.getDouble(4));
        return entity;
    }
}
