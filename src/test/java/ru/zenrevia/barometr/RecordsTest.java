package ru.zenrevia.barometr;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Records: add, weather, list and preview, edit, delete, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private ActivityController<StartActyvity> app;
    private StartActyvity activity;
    private LocationManager locationManager;

    @Before
    public void startApp() throws Exception {
        app = AppHost.start();
        activity = app.get();
        activity.getSharedPreferences(bar_Service.BAR_SERVICE_SETTING, Context.MODE_PRIVATE).edit()
                .putFloat(bar_Service.BAR_SERVICE_SETTING_VALUE, 748.5f).commit();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** FAB, caption, five stars, two catches, a GPS fix and a description; returns the form. */
    private Dialog fillNewRecord(String caption) {
        activity.findViewById(R.id.startActivity_addData).performClick();
        AppHost.idle();
        Dialog form = AppHost.dialog();
        AppHost.type(form.getWindow().getDecorView(), R.id.data_edit_Caption, caption);
        View rating = form.findViewById(R.id.data_edit_Rating);
        AppHost.render(rating, 0);
        AppHost.tap(rating, rating.getWidth() - 1, rating.getHeight() / 2);
        addCatch(form, 3, 1, "0.5", "1.5", "3");
        addCatch(form, 7, 2, "1.25", "2.5", "5");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(56.2);
        fix.setLongitude(44.1);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.type(form.getWindow().getDecorView(), R.id.data_edit_Desript, "у коряги");
        return form;
    }

    private void addCatch(Dialog form, int fishPosition, int catching, String min, String max, String count) {
        form.findViewById(R.id.data_edit_btnAddFish).performClick();
        Dialog fish = AppHost.dialog();
        View editor = fish.getWindow().getDecorView();
        ((Spinner) editor.findViewById(R.id.fish_edit_view_fishSelect)).setSelection(fishPosition);
        ((Spinner) editor.findViewById(R.id.fish_edit_view_cathingSelect)).setSelection(catching);
        AppHost.type(editor, R.id.fish_edit_view_minWeigth, min);
        AppHost.type(editor, R.id.fish_edit_view_maxWeigth, max);
        AppHost.type(editor, R.id.fish_edit_view_count, count);
        AppHost.press(fish, BUTTON_POSITIVE);
    }

    @Test
    public void addRecordStoresNoteAndCatchesAndAsksForWeather() throws Exception {
        AppHost.menu(activity, "Записи");
        AppHost.press(fillNewRecord("Плёс"), BUTTON_POSITIVE);

        List<List<String>> notes = AppHost.rows("SELECT locationname, rating, description, lat, lon, accuracy,"
                + " barometr, moonage, guid FROM note");
        assertEquals(1, notes.size());
        List<String> note = notes.get(0);
        assertEquals(Arrays.asList("Плёс", "5", "у коряги"), note.subList(0, 3));
        assertEquals(56.2, Double.parseDouble(note.get(3)), 1e-4);
        assertEquals(44.1, Double.parseDouble(note.get(4)), 1e-4);
        assertEquals("8", note.get(5));
        assertEquals(748.5, Double.parseDouble(note.get(6)), 1e-4);
        Calendar now = Calendar.getInstance();
        assertEquals(Functions.Moon_Calc.GetMoonAge(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)), Double.parseDouble(note.get(7)), 1e-3);
        String guid = note.get(8);
        int[] fishIds = new FishType(activity).getSortedIndex();
        assertEquals(Arrays.asList(
                Arrays.asList("" + fishIds[3], "3", "1", "0.5", "1.5"),
                Arrays.asList("" + fishIds[7], "5", "2", "1.25", "2.5")),
                AppHost.rows("SELECT fish, count, cathing, minweigth, maxweigth FROM fishing WHERE note=? ORDER BY _id", guid));

        Intent weather = AppHost.startedService(WeatherService.class);
        assertEquals(guid, weather.getStringExtra("guid"));
        assertEquals(56.2f, weather.getFloatExtra("lat", 0), 1e-4);
        assertEquals(44.1f, weather.getFloatExtra("lon", 0), 1e-4);
        // the list is reloaded with the new record on top, selected in the preview
        LinearLayout table = (LinearLayout) activity.findViewById(R.id.rowsContainer);
        assertEquals(1, table.getChildCount());
        assertEquals("Плёс", ((TextView) activity.findViewById(R.id.mainactivity_Name)).getText().toString());
        assertEquals("8 шт.", ((TextView) activity.findViewById(R.id.mainactivity_FishCount)).getText().toString());
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        AppHost.menu(activity, "Записи");
        AppHost.press(fillNewRecord("Плёс"), BUTTON_NEGATIVE);
        assertEquals(0, AppHost.rows("SELECT * FROM note").size());
        assertEquals(0, AppHost.rows("SELECT * FROM fishing").size());
    }
}
