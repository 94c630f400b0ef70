/*
 * On the first open of barometr.db it creates the three record tables through SQLiteOpenHelper at
 * version 1, and onUpgrade changes nothing.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the records: note, its weather and its catches; weather and fishing rows point at
 * the note's guid.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "barometr.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id is nullable and has no default, so a row may lack any of them;
        // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row.
        db.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, locationname TEXT, lat REAL, lon REAL,"
                + " accuracy INTEGER, datecreate INTEGER, moonage REAL, barometr REAL, rating INTEGER,"
                + " description TEXT, guid TEXT, isdelete INTEGER)");
        db.execSQL("CREATE TABLE weather (_id INTEGER PRIMARY KEY AUTOINCREMENT, note TEXT, windspeed REAL,"
                + " winddeg REAL, icon TEXT, sunrise INTEGER, sunset INTEGER, temperature REAL)");
        db.execSQL("CREATE TABLE fishing (_id INTEGER PRIMARY KEY AUTOINCREMENT, note TEXT, fish INTEGER,"
                + " count INTEGER, maxweigth REAL, minweigth REAL, cathing INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
