/*
 * Starts the app before each test with a stored barometer value of 748.5, location permissions
 * granted and the GPS provider enabled, then drives the records screen and its dialogs as a user
 * would. fillNewRecord and addCatch build a record through the add button's form; the tests then
 * read the note, fishing and weather tables through AppHost.rows and check the preview views.
 * storeCatches and storeWeather seed rows keyed by a note's guid for the edit, delete and preview
 * tests. Other tests run WeatherService directly, or draw and touch the custom views FishView,
 * RatingView and WindDegreesEdit on their own.
 */
package ru.zenrevia.barometr;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.HttpStandIn;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
        // Written after the activity is created; the saved note still holds 748.5, so the value is
        // read no earlier than when a record is saved.
        activity.getSharedPreferences(bar_Service.BAR_SERVICE_SETTING, Context.MODE_PRIVATE).edit()
                .putFloat(bar_Service.BAR_SERVICE_SETTING_VALUE, 748.5f).commit();
        // Granted after start; the only fix is delivered later, while a form is open.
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
        // The rating must be laid out before the tap; tapping its last pixel picks the last star,
        // which is saved as rating 5.
        AppHost.render(rating, 0);
        AppHost.tap(rating, rating.getWidth() - 1, rating.getHeight() / 2);
        // Spinner positions 3 and 7, with catching 1 and 2 and counts 3 and 5, for 8 fish in all.
        addCatch(form, 3, 1, "0.5", "1.5", "3");
        addCatch(form, 7, 2, "1.25", "2.5", "5");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(56.2);
        fix.setLongitude(44.1);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // Delivered while the form is open, so the record takes lat 56.2, lon 44.1 and accuracy 8
        // from it.
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.type(form.getWindow().getDecorView(), R.id.data_edit_Desript, "у коряги");
        return form;
    }

    /**
     * fishPosition is a spinner position; the stored fish id is
     * FishType.getSortedIndex()[fishPosition], while catching is stored as the position itself.
     */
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
        // Rating 5 comes from the tap on the last star.
        assertEquals(Arrays.asList("Плёс", "5", "у коряги"), note.subList(0, 3));
        assertEquals(56.2, Double.parseDouble(note.get(3)), 1e-4);
        assertEquals(44.1, Double.parseDouble(note.get(4)), 1e-4);
        assertEquals("8", note.get(5));
        assertEquals(748.5, Double.parseDouble(note.get(6)), 1e-4);
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, so one is added before computing the moon age for today.
        assertEquals(Functions.Moon_Calc.GetMoonAge(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)), Double.parseDouble(note.get(7)), 1e-3);
        // The guid links the note to its catch rows and to the weather request.
        String guid = note.get(8);
        int[] fishIds = new FishType(activity).getSortedIndex();
        // Rows in insert order, with columns fish, count, catching, min, max, a different order
        // from addCatch's arguments.
        assertEquals(Arrays.asList(
                Arrays.asList("" + fishIds[3], "3", "1", "0.5", "1.5"),
                Arrays.asList("" + fishIds[7], "5", "2", "1.25", "2.5")),
                AppHost.rows("SELECT fish, count, cathing, minweigth, maxweigth FROM fishing WHERE note=? ORDER BY _id", guid));

        // Saving starts WeatherService with the note's guid and its coordinates as floats.
        Intent weather = AppHost.startedService(WeatherService.class);
        assertEquals(guid, weather.getStringExtra("guid"));
        assertEquals(56.2f, weather.getFloatExtra("lat", 0), 1e-4);
        assertEquals(44.1f, weather.getFloatExtra("lon", 0), 1e-4);
        // the list is reloaded with the new record on top, selected in the preview
        LinearLayout table = (LinearLayout) activity.findViewById(R.id.rowsContainer);
        assertEquals(1, table.getChildCount());
        assertEquals("Плёс", ((TextView) activity.findViewById(R.id.mainactivity_Name)).getText().toString());
        // The counts 3 + 5 give "8 шт.".
        assertEquals("8 шт.", ((TextView) activity.findViewById(R.id.mainactivity_FishCount)).getText().toString());
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        AppHost.menu(activity, "Записи");
        AppHost.press(fillNewRecord("Плёс"), BUTTON_NEGATIVE);
        // Cancelling leaves both tables empty, so catches are written only when the form is
        // confirmed.
        assertEquals(0, AppHost.rows("SELECT * FROM note").size());
        assertEquals(0, AppHost.rows("SELECT * FROM fishing").size());
    }

    @Test
    public void savingOnTheMapAddsAMarker() throws Exception {
        // No menu step, so the form is used from the starting map screen.
        AppHost.press(fillNewRecord("Коса"), BUTTON_POSITIVE);
        MapView map = (MapView) activity.findViewById(R.id.mapView);
        map.getController().setCenter(new GeoPoint(56.2, 44.1));
        AppHost.render(map, 0);
        // The map is centred on the record's location, so its marker sits at the centre pixel that
        // is tapped.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0);
        map.getOverlayManager().onSingleTapConfirmed(tap, map);
        AppHost.idle();
        assertEquals("Коса", ((TextView) map.findViewById(R.id.bubble_title)).getText().toString());
    }

    @Test
    public void weatherServiceStoresWeatherCachesIconAndRefreshesPreview() throws Exception {
        AppHost.menu(activity, "Записи");
        AppHost.press(fillNewRecord("Плёс"), BUTTON_POSITIVE);
        Intent request = AppHost.startedService(WeatherService.class);
        // The service is built from the intent the save produced and started directly.
        Robolectric.buildService(WeatherService.class, request).create().startCommand(0, 1);
        // Waits until the first broadcast is weatherCreate; its guid must be the note's.
        AppHost.waitFor(() -> !shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty()
                && "weatherCreate".equals(shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction()));
        assertEquals(request.getStringExtra("guid"),
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getStringExtra("guid"));

        // The expected values come from the same JSON HttpStandIn.weather gives for this point and
        // time.
        JSONObject answer = new JSONObject(HttpStandIn.weather(56.2, 44.1, System.currentTimeMillis()));
        List<List<String>> weather = AppHost.rows("SELECT note, temperature, windspeed, winddeg, icon, sunrise, sunset FROM weather");
        assertEquals(1, weather.size());
        List<String> row = weather.get(0);
        assertEquals(request.getStringExtra("guid"), row.get(0));
        // The answer's temperature is in kelvin; the row must hold celsius, e.g. 285.65 gives
        // 12.5.
        double celsius = answer.getJSONObject("main").getDouble("temp") - 273.15;
        assertEquals(celsius, Double.parseDouble(row.get(1)), 0.01);
        assertEquals(answer.getJSONObject("wind").getDouble("speed"), Double.parseDouble(row.get(2)), 0.01);
        assertEquals(answer.getJSONObject("wind").getDouble("deg"), Double.parseDouble(row.get(3)), 0.01);
        String icon = answer.getJSONArray("weather").getJSONObject(0).getString("icon");
        // Icon, sunrise and sunset are stored just as the answer's strings.
        assertEquals(Arrays.asList(icon, answer.getJSONObject("sys").getString("sunrise"),
                answer.getJSONObject("sys").getString("sunset")), row.subList(4, 7));
        // The icon is cached in the app's files directory as the icon code plus ".png".
        assertTrue(new File(activity.getFilesDir(), icon + ".png").exists());
        // the note is selected, so its preview shows the weather
        assertEquals(new DecimalFormat("###.#").format((float) celsius) + "°",
                ((TextView) activity.findViewById(R.id.weather_temperature)).getText().toString());
    }

    @Test
    public void weatherRequestWithAZeroCoordinateIsDropped() throws Exception {
        // A latitude of 0 must stop the request: no row and no broadcast.
        Intent request = new Intent(activity, WeatherService.class).putExtra("guid", "g1")
                .putExtra("lat", 0f).putExtra("lon", 44.1f);
        Robolectric.buildService(WeatherService.class, request).create().startCommand(0, 1);
        // Half a second gives any background fetch time to run before checking that nothing
        // arrived.
        Thread.sleep(500);
        AppHost.idle();
        assertEquals(0, AppHost.rows("SELECT * FROM weather").size());
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
    }

    /**
     * Seeds one catch row per count for the note: fish id 9, catching 2, weights 0.5 and 1.5.
     */
    private void storeCatches(String guid, int... counts) {
        SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
        for (int count : counts) {
            ContentValues fish = new ContentValues();
            fish.put("note", guid);
            fish.put("fish", 9);
            fish.put("count", count);
            fish.put("cathing", 2);
            fish.put("minweigth", 0.5f);
            fish.put("maxweigth", 1.5f);
            db.insert("fishing", null, fish);
        }
        db.close();
    }

    /**
     * Seeds a weather row with the given temperature, wind speed 3.5 and an empty icon; the other
     * columns keep their defaults.
     */
    private void storeWeather(String guid, float temperature) {
        SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
        ContentValues weather = new ContentValues();
        weather.put("note", guid);
        weather.put("temperature", temperature);
        weather.put("windspeed", 3.5f);
        weather.put("icon", "");
        db.insert("weather", null, weather);
        db.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private LinearLayout table() {
        return (LinearLayout) activity.findViewById(R.id.rowsContainer);
    }

    @Test
    public void longPressSelectsARowWhosePreviewSurvivesARestart() throws Exception {
        // Three notes; the middle one is stored second of three, so it is row 1 of the list
        // whichever way the list is sorted.
        AppHost.storeNote("Старица", 2, "", 0, 0);
        String guid = AppHost.storeNote("Затон", 4, "на закате", 0, 0);
        storeWeather(guid, 12.5f);
        storeCatches(guid, 3, 5);
        AppHost.storeNote("Омут", 1, "", 0, 0);
        AppHost.menu(activity, "Записи");
        table().getChildAt(1).performLongClick();
        AppHost.idle();
        assertEquals("Затон", text(R.id.mainactivity_Name));
        assertEquals(4, ((RatingView) activity.findViewById(R.id.mainactivity_Rating)).Rating());
        assertEquals("12.5°", text(R.id.weather_temperature));
        // The two stored catches give four children in the preview's fish container.
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.mainactivity_FishContainer)).getChildCount());
        // The counts 3 + 5 give "8 шт.".
        assertEquals("8 шт.", text(R.id.mainactivity_FishCount));
        assertEquals("на закате", text(R.id.mainactivity_Desript));

        // Destroyed and started again with no long press: the preview must still show the selected
        // note.
        app.pause().stop().destroy();
        activity = AppHost.start().get();
        assertEquals("Затон", text(R.id.mainactivity_Name));
    }

    /** Long press on the preview, then the edit panel's button with this id once it has faded in. */
    private void editPanelButton(int id) throws Exception {
        activity.findViewById(R.id.mainactivity_panelInfo).performLongClick();
        AppHost.render(activity.getWindow().getDecorView(), 400);
        // The panel must be visible before its button is clicked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainactivity_floatEditPanel).getVisibility());
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    /** Long press on a catch row, then its panel's button with this id. */
    private void catchButton(Dialog form, View row, int id) {
        row.findViewById(R.id.fish_row_view_fishView).performLongClick();
        AppHost.render(form.getWindow().getDecorView(), 400);
        row.findViewById(id).performClick();
        AppHost.idle();
    }

    @Test
    public void editUpdatesNoteInsertsWeatherAndUpdatesDeletesAndAddsCatches() throws Exception {
        String guid = AppHost.storeNote("Затон", 4, "на закате", 0, 0);
        storeCatches(guid, 3, 5);
        // an icon the weather service cached before
        try (FileOutputStream out = activity.openFileOutput("10d.png", Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppHost.menu(activity, "Записи");
        table().getChildAt(0).performLongClick();
        editPanelButton(R.id.mainactivity_buttonEdit);
        Dialog form = AppHost.dialog();
        View edit = form.getWindow().getDecorView();
        AppHost.type(edit, R.id.data_edit_Caption, "Коряжник");
        View rating = edit.findViewById(R.id.data_edit_Rating);
        AppHost.render(rating, 0);
        // A tap on the middle of the rating gives 3 stars.
        AppHost.tap(rating, rating.getWidth() / 2f, rating.getHeight() / 2f);
        AppHost.type(edit, R.id.data_edit_Desript, "ветрено");

        edit.findViewById(R.id.data_edit_btnWeatherEdit).performClick();
        Dialog weatherForm = AppHost.dialog();
        View weather = weatherForm.getWindow().getDecorView();
        AppHost.type(weather, R.id.weatherEdit_temperature, "15");
        AppHost.type(weather, R.id.weatherEdit_windSpeedEdit, "4.5");
        weather.findViewById(R.id.weatherEdit_btnWeatherEdit).performClick();
        Dialog icons = AppHost.dialog();
        LinearLayout iconRows = (LinearLayout) icons.findViewById(R.id.weather_icon_view_Container);
        ((WeatherIconRow) iconRows.getChildAt(1)).getRadioButton().performClick();
        AppHost.press(icons, BUTTON_POSITIVE);
        View dial = weather.findViewById(R.id.weatherEdit_windDegEdit);
        // The dial takes touches after a long press; a touch at the middle of its right edge
        // points east, stored as 90.
        dial.performLongClick();
        MotionEvent east = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dial.getWidth() - 1, dial.getHeight() / 2f, 0);
        dial.dispatchTouchEvent(east);
        AppHost.render(dial, 0);
        AppHost.press(weatherForm, BUTTON_POSITIVE);

        LinearLayout catches = (LinearLayout) edit.findViewById(R.id.data_edit_FishContainer);
        View first = catches.getChildAt(0);
        View second = catches.getChildAt(1);
        // The first catch's count goes from 3 to 7, the second catch is deleted, and a new one is
        // added at spinner position 1 with catching 4 and count 1.
        catchButton(form, first, R.id.fish_row_view_btnEdit);
        Dialog fish = AppHost.dialog();
        AppHost.type(fish.getWindow().getDecorView(), R.id.fish_edit_view_count, "7");
        AppHost.press(fish, BUTTON_POSITIVE);
        catchButton(form, second, R.id.fish_row_view_btnDelete);
        addCatch(form, 1, 4, "2", "3", "1");
        AppHost.press(form, BUTTON_POSITIVE);

        assertEquals(Arrays.asList(Arrays.asList("Коряжник", "3", "ветрено")),
                AppHost.rows("SELECT locationname, rating, description FROM note"));
        // Casting to text shows the stored forms: temperature 15 as the real 15.0, and wind
        // degrees rounded to 90.
        assertEquals(Arrays.asList(Arrays.asList("15.0", "10d", "4.5", "90")),
                AppHost.rows("SELECT CAST(temperature AS TEXT), icon, CAST(windspeed AS TEXT), CAST(ROUND(winddeg) AS INTEGER) FROM weather WHERE note=?", guid));
        int[] fishIds = new FishType(activity).getSortedIndex();
        // The edited row keeps its _id and seeded fish 9, so it comes before the new row.
        assertEquals(Arrays.asList(Arrays.asList("9", "7"), Arrays.asList("" + fishIds[1], "1")),
                AppHost.rows("SELECT fish, count FROM fishing WHERE note=? ORDER BY _id", guid));
        assertEquals("Коряжник", text(R.id.mainactivity_Name));
        assertEquals("15°", text(R.id.weather_temperature));
    }

    @Test
    public void cancelledEditChangesNothing() throws Exception {
        AppHost.storeNote("Затон", 4, "на закате", 0, 0);
        AppHost.menu(activity, "Записи");
        table().getChildAt(0).performLongClick();
        editPanelButton(R.id.mainactivity_buttonEdit);
        Dialog form = AppHost.dialog();
        AppHost.type(form.getWindow().getDecorView(), R.id.data_edit_Caption, "Коряжник");
        AppHost.press(form, BUTTON_NEGATIVE);
        // The typed caption is discarded on cancel.
        assertEquals(Arrays.asList(Arrays.asList("Затон")), AppHost.rows("SELECT locationname FROM note"));
    }

    @Test
    public void deleteRemovesNoteWeatherAndCatchesAndSelectsTheNextRow() throws Exception {
        AppHost.storeNote("Старица", 2, "", 0, 0);
        String guid = AppHost.storeNote("Затон", 4, "на закате", 0, 0);
        storeWeather(guid, 12.5f);
        storeCatches(guid, 3);
        AppHost.menu(activity, "Записи");
        // Row 0 is Затон, since deleting it leaves Старица; the list puts the newest note first.
        table().getChildAt(0).performLongClick();
        editPanelButton(R.id.mainactivity_buttonDelete);
        AppHost.press(AppHost.dialog(), BUTTON_POSITIVE);
        assertEquals(Arrays.asList(Arrays.asList("Старица")), AppHost.rows("SELECT locationname FROM note"));
        // The note's weather and catch rows go with it.
        assertEquals(0, AppHost.rows("SELECT * FROM weather").size());
        assertEquals(0, AppHost.rows("SELECT * FROM fishing").size());
        assertEquals(1, table().getChildCount());
        // The preview moves to the remaining row.
        assertEquals("Старица", text(R.id.mainactivity_Name));
    }

    @Test
    public void aSecondTapWhileACatchEditorIsOpenOpensNoSecondEditor() throws Exception {
        activity.findViewById(R.id.startActivity_addData).performClick();
        AppHost.idle();
        Dialog form = AppHost.dialog();
        View add = form.findViewById(R.id.data_edit_btnAddFish);
        // Two clicks before the looper runs; only one editor may open, so confirming it leaves one
        // catch row.
        add.performClick();
        add.performClick();
        AppHost.idle();
        AppHost.type(AppHost.dialog().getWindow().getDecorView(), R.id.fish_edit_view_count, "2");
        AppHost.press(AppHost.dialog(), BUTTON_POSITIVE);
        LinearLayout catches = (LinearLayout) form.findViewById(R.id.data_edit_FishContainer);
        assertEquals(1, catches.getChildCount());

        int shown = ShadowDialog.getShownDialogs().size();
        catchButton(form, catches.getChildAt(0), R.id.fish_row_view_btnEdit);
        // A second edit click while the editor is open must not add a dialog.
        catches.getChildAt(0).findViewById(R.id.fish_row_view_btnEdit).performClick();
        AppHost.idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AppHost.press(AppHost.dialog(), BUTTON_POSITIVE);
        // Once the editor is closed, the add button opens a new one, so the guard resets.
        add.performClick();
        AppHost.idle();
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    @Config(qualifiers = "ru")
    public void editingWithACommaLocaleKeepsFractionalWeightsAndWindSpeed() throws Exception {
        String guid = AppHost.storeNote("Затон", 4, "", 0, 0);
        storeCatches(guid, 2);
        storeWeather(guid, 12.5f);
        AppHost.menu(activity, "Записи");
        table().getChildAt(0).performLongClick();
        editPanelButton(R.id.mainactivity_buttonEdit);
        Dialog form = AppHost.dialog();
        // The weather and catch editors are opened and confirmed with their values unchanged; the
        // fractions 0.5, 1.5 and 3.5 must come back intact after the comma formatting.
        form.findViewById(R.id.data_edit_btnWeatherEdit).performClick();
        AppHost.press(AppHost.dialog(), BUTTON_POSITIVE);
        LinearLayout catches = (LinearLayout) form.findViewById(R.id.data_edit_FishContainer);
        catchButton(form, catches.getChildAt(0), R.id.fish_row_view_btnEdit);
        AppHost.press(AppHost.dialog(), BUTTON_POSITIVE);
        AppHost.press(form, BUTTON_POSITIVE);

        assertEquals(Arrays.asList(Arrays.asList("0.5", "1.5")),
                AppHost.rows("SELECT CAST(minweigth AS TEXT), CAST(maxweigth AS TEXT) FROM fishing"));
        assertEquals(Arrays.asList(Arrays.asList("3.5")), AppHost.rows("SELECT CAST(windspeed AS TEXT) FROM weather"));
    }

    /**
     * Measures the view to exactly the given size, lays it out at the origin and draws it into a
     * fresh ARGB bitmap, with no window needed.
     */
    private static Bitmap drawn(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFishViewFromALayoutDrawsTheFishItsAttributeNames() {
        // The fish id given as the fish_id attribute "3" must draw the same pixels as
        // setFishId(3).
        FishView fromLayout = new FishView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.fish_id, "3").build());
        FishView set = new FishView(activity);
        set.setFishId(3);
        assertTrue(drawn(set, 300, 60).sameAs(drawn(fromLayout, 300, 60)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void starsLieInsideTheViewAndATapOnTheFirstSelectsIt() {
        RatingView stars = new RatingView(activity, null);
        // MeasureSpec.UNSPECIFIED is 0, i.e. unspecified mode with size 0, so the view picks its
        // own size.
        stars.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap bitmap = drawn(stars, stars.getMeasuredWidth(), stars.getMeasuredHeight());
        int first = bitmap.getWidth();
        // Finds the leftmost column holding a pixel more than half opaque; it must be past column
        // 0, so the first star is not clipped.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 128) first = Math.min(first, x);
            }
        }
        assertTrue("first star clipped at " + first, first > 0);
        // A tap 2 pixels inside that edge, at mid-height, selects one star.
        AppHost.tap(stars, first + 2, bitmap.getHeight() / 2f);
        assertEquals(1, stars.Rating());
    }

    @Test
    public void theRecordsScreenListensForNewWeatherOnceAfterARestart() {
        AppHost.menu(activity, "Записи");
        app.pause().stop().restart().start().resume();
        AppHost.idle();
        // After a restart exactly one receiver listens for weatherCreate, so registrations do not
        // pile up.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("weatherCreate")).size());
    }

    @Test
    public void aWindDirectionSetAfterAnEditIsTheOneShown() {
        WindDegreesEdit dial = new WindDegreesEdit(activity);
        // Laid out at 100 by 100 with no parent.
        dial.layout(0, 0, 100, 100);
        dial.performLongClick();
        // A touch at (99, 50), the middle of the right edge, gives about 90 degrees.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 99, 50, 0));
        AppHost.render(dial, 0);
        assertEquals(90, dial.getDegrees(), 1);
        // A later setDegrees must replace the touched value at the next draw.
        dial.setDegrees(180);
        AppHost.render(dial, 0);
        assertEquals(180, dial.getDegrees(), 0);
    }

    @Test
    public void closingTheAppWithTheNewRecordFormOpenStopsListeningToGps() {
        activity.findViewById(R.id.startActivity_addData).performClick();
        AppHost.idle();
        // Opening the form registers one GPS listener, and destroying the activity with the form
        // open must remove it.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        app.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void twoWeatherRequestsInARowAreFetchedOneAtATime() throws Exception {
        // One service instance gets two start commands in a row, both for the same point.
        WeatherService service = Robolectric.buildService(WeatherService.class).create().get();
        for (String guid : new String[] {"g1", "g2"}) {
            service.onStartCommand(new Intent(activity, WeatherService.class).putExtra("guid", guid)
                    .putExtra("lat", 56.2f).putExtra("lon", 44.1f), 0, 1);
        }
        // Waits until the first answer is stored.
        AppHost.waitFor(() -> !AppHost.rows("SELECT * FROM weather").isEmpty());
        // offline from here, so the second request waits in the queue
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Thread.sleep(1000);
        // After one second offline, only g1 is stored, so the second request was not fetched
        // alongside the first.
        assertEquals(Arrays.asList(Arrays.asList("g1")), AppHost.rows("SELECT note FROM weather"));
    }
}
