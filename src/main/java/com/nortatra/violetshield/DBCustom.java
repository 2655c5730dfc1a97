package com.nortatra.violetshield;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's presets: cusprogram holds one row per preset, cuselement its frequencies.
 */
public class DBCustom extends SQLiteOpenHelper {

    public DBCustom(Context context) {
        super(context, "custom.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising, so the last row read is always the newest preset.
        db.execSQL("CREATE TABLE cusprogram (cus_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "cus_name TEXT, cus_temp1 TEXT)");
        db.execSQL("CREATE TABLE cuselement (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "cus_id INTEGER, ele_name TEXT, ele_freq TEXT, ele_temp1 TEXT, ele_temp2 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so there is nothing to migrate.
    }
}
