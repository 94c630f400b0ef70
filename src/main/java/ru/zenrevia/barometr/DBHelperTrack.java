package ru.zenrevia.barometr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the tracks: the list of day tables and the sessions written into them; the day
 * tables tYYMMDD themselves are made by FragmentMap when it writes a point.
 */
public class DBHelperTrack extends SQLiteOpenHelper {

    public DBHelperTrack(Context context) {
        // Version 1. The day tables are not created here.
        super(context, "tracks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per day table; its _id is what tables_seans.name refers to.
        db.execSQL("CREATE TABLE tables_tarcks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        // name is the _id of the track in tables_tarcks, guid the map fragment that wrote the session
        db.execSQL("CREATE TABLE tables_seans (_id INTEGER PRIMARY KEY AUTOINCREMENT, name INTEGER, guid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
