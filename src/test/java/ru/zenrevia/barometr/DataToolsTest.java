/*
 * Drives the buttons on the Data screen of a started app and checks the records database before
 * and after each one, with the data file at FishBarometr/Data/fishbarometr.dat on external
 * storage. store seeds rows directly into DBHelper's tables. click waits through any progress
 * dialog for the dialog that reports the result, and the three queries take snapshots to compare.
 */
package ru.zenrevia.barometr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Data tools: export, delete all, import, and the error paths, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DataToolsTest {
    /**
     * _id and isdelete are not selected and rows are ordered by guid, so snapshots compare equal
     * whatever ids the re-imported rows get.
     */
    private static final String NOTES = "SELECT locationname, lat, lon, accuracy, datecreate, moonage, barometr, rating, description, guid FROM note ORDER BY guid";
    private static final String WEATHER = "SELECT note, windspeed, winddeg, icon, sunrise, sunset, temperature FROM weather ORDER BY note";
    /**
     * Ordered by note and then by fish, because one note can have several catch rows.
     */
    private static final String FISHING = "SELECT note, fish, count, maxweigth, minweigth, cathing FROM fishing ORDER BY note, fish";
    private StartActyvity activity;
    private File dataFile;

    @Before
    public void openDataTools() throws Exception {
        activity = AppHost.start().get();
        AppHost.menu(activity, "Данные");
        dataFile = new File(Environment.getExternalStorageDirectory(), "FishBarometr/Data/fishbarometr.dat");
    }

    /**
     * Every value except guid, name and temperature is fixed. Each fish id gets one catch row
     * whose count is the id plus 1; for example, fish 3 gives count 4.
     */
    private void store(String guid, String name, float temperature, int... fish) {
        SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
        ContentValues note = new ContentValues();
        note.put("locationname", name);
        note.put("lat", 56.25f);
        note.put("lon", 44.5f);
        note.put("accuracy", 6);
        note.put("datecreate", 1700000000000L);
        note.put("moonage", 12.5f);
        note.put("barometr", 751.5f);
        note.put("rating", 4);
        note.put("description", "с лодки");
        note.put("guid", guid);
        db.insert("note", null, note);
        ContentValues weather = new ContentValues();
        weather.put("note", guid);
        weather.put("windspeed", 3.5f);
        weather.put("winddeg", 180f);
        weather.put("icon", "04d");
        weather.put("sunrise", 1699934000L);
        weather.put("sunset", 1699965000L);
        weather.put("temperature", temperature);
        db.insert("weather", null, weather);
        for (int id : fish) {
            ContentValues catches = new ContentValues();
            catches.put("note", guid);
            catches.put("fish", id);
            catches.put("count", id + 1);
            catches.put("maxweigth", 1.5f);
            catches.put("minweigth", 0.25f);
            catches.put("cathing", 2);
            db.insert("fishing", null, catches);
        }
        db.close();
    }

    /** Clicks the button and waits for the dialog that ends its work, past any progress dialog. */
    private Dialog click(int button) throws Exception {
        // Waiting for a dialog different from this one stops an older result dialog from passing
        // as the new one.
        Dialog before = AppHost.dialog();
        activity.findViewById(button).performClick();
        // A ProgressDialog does not count, because the work it covers ends with a separate result
        // dialog.
        AppHost.waitFor(() -> AppHost.dialog() != before && !(AppHost.dialog() instanceof ProgressDialog));
        return AppHost.dialog();
    }

    private static String message(Dialog dialog) {
        // Reads the text of the platform message view inside the result dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void exportDeleteAllAndImportBringsEverythingBackOnce() throws Exception {
        store("a-guid", "Затон", 12.5f, 3, 7);
        store("b-guid", "Коса", -2.5f, 11);
        List<List<String>> notes = AppHost.rows(NOTES);
        List<List<String>> weather = AppHost.rows(WEATHER);
        List<List<String>> fishing = AppHost.rows(FISHING);

        // the click returns at once, leaving the progress dialog up while the export runs
        activity.findViewById(R.id.db_activity_btnExport).performClick();
        assertTrue(AppHost.dialog() instanceof ProgressDialog);
        AppHost.waitFor(() -> !(AppHost.dialog() instanceof ProgressDialog));
        assertEquals("Экспорт успешно завершен.", message(AppHost.dialog()));
        assertTrue(dataFile.length() > 0);

        // Delete all asks first, and the rows go only after the positive button is pressed.
        click(R.id.db_activity_deleteAll);
        AppHost.press(AppHost.dialog(), BUTTON_POSITIVE);
        assertTrue(AppHost.rows("SELECT _id FROM note UNION ALL SELECT _id FROM weather UNION ALL SELECT _id FROM fishing").isEmpty());

        assertTrue(message(click(R.id.db_activity_btnImport)).startsWith("Импорт успешно завершен."));
        assertEquals(notes, AppHost.rows(NOTES));
        assertEquals(weather, AppHost.rows(WEATHER));
        assertEquals(fishing, AppHost.rows(FISHING));

        // Importing the same file a second time must add no duplicate notes or catches.
        click(R.id.db_activity_btnImport);
        assertEquals(notes, AppHost.rows(NOTES));
        assertEquals(fishing, AppHost.rows(FISHING));
    }

    @Test
    public void errorsShowTheirDialogAndChangeNothing() throws Exception {
        store("a-guid", "Затон", 12.5f, 3);
        assertEquals("Не найден файл данных.", message(click(R.id.db_activity_btnImport)));

        // The folder may not exist yet, because this test has run no export.
        dataFile.getParentFile().mkdirs();
        // A file holding only a header string and one int, which the import refuses; the database
        // must still have its one note.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dataFile))) {
            out.writeUTF("DbVer1");
            out.writeInt(1);
        }
        assertEquals("Файл данных не совместим с текущей базой данных", message(click(R.id.db_activity_btnImport)));
        assertEquals(1, AppHost.rows(NOTES).size());

        dataFile.delete();
        // The file was deleted just before, so its absence after the export shows that nothing was
        // written while storage was unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("Нет доступа к внешней памяти.", message(click(R.id.db_activity_btnExport)));
        assertFalse(dataFile.exists());
        assertEquals("Нет доступа к внешней памяти.", message(click(R.id.db_activity_btnImport)));
        assertEquals(1, AppHost.rows(NOTES).size());
    }
}
