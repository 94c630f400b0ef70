package ru.zenrevia.barometr;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import standin.HttpStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: starts the app from its launcher with the server stand-in running,
 * taps, presses dialog buttons and runs the loopers.
 */
class AppHost {
    /** Launches SplashScreenActivity as the home screen does and follows it to StartActyvity. */
    static ActivityController<StartActyvity> start() throws Exception {
        HttpStandIn.start();
        // Storage reads as mounted, so the app's storage checks pass unless a test changes this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Robolectric does not start the next activity itself; the test takes the intent the
        // launcher sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActyvity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Built from the launcher's own intent, so StartActyvity sees exactly what it was sent.
        ActivityController<StartActyvity> app = Robolectric.buildActivity(StartActyvity.class, next).setup();
        idle();
        return app;
    }

    /** Taps the drawer row with this title. */
    static void menu(StartActyvity activity, String title) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        ArrayList<View> found = new ArrayList<>();
        nav.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog. */
    static void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** The next service the app asked to start of this class, with the intent it gave. */
    static Intent startedService(Class<?> service) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each call takes an intent off the queue, so intents skipped for other services are gone
        // afterwards.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** A record as an earlier session stored it; returns its guid. */
    static String storeNote(String name, int rating, String description, double lat, double lon) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues note = new ContentValues();
        String guid = UUID.randomUUID().toString();
        note.put("locationname", name);
        note.put("rating", rating);
        note.put("description", description);
        note.put("lat", lat);
        note.put("lon", lon);
        note.put("datecreate", System.currentTimeMillis());
        note.put("barometr", 752f);
        note.put("moonage", 10f);
        note.put("guid", guid);
        db.insert("note", null, note);
        db.close();
        return guid;
    }

    /** Rows of a query on the app's records database, each as its columns' strings. */
    static List<List<String>> rows(String sql, String... args) {
        return rows(new DBHelper(RuntimeEnvironment.getApplication()), sql, args);
    }

    static List<List<String>> rows(SQLiteOpenHelper helper, String sql, String... args) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<List<String>> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                // Every column is read as text, e.g. a REAL 12.5 comes back as "12.5", so rows
                // compare as lists of strings.
                for (int i = 0; i < cursor.getColumnCount(); i++) row.add(cursor.getString(i));
                rows.add(row);
            }
        }
        // Closed once the cursor is done, so later tests or helpers can open the file again.
        db.close();
        return rows;
    }

    /**
     * Draws the view for ms milliseconds of clock time, so that animations run; a view drawn alone
     * gets a canvas of its own size, as with hardware drawing.
     */
    static void render(View root, int ms) {
        // createBitmap rejects a zero size, and an unlaid view has width and height 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Steps of 16 ms, one frame each: ms = 100 gives seven draws, at t = 0, 16, …, 96.
        for (int t = 0; t <= ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    /** A finger put down and lifted at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events carry time 0 and the same point, so the view sees a short tap with no
            // movement.
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** Types the text into the EditText with this id inside the root. */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that other threads finish, then
     * once more for what they posted to it on the way.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of 25 ms, about 10 s, before the assertion reports a timeout.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.call());
        // One last run of the looper picks up what the other threads posted on their way to the
        // condition.
        idle();
    }
}
