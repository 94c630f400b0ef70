/*
 * Drives the app's start activity under Robolectric and checks the map screen end to end: note
 * markers and their bubbles, the zoom, compass and GPS controls, the view kept across a restart,
 * GPS fixes written into a per-day track table, the track list's show, export and delete actions,
 * GPX loading, and the overlay count after a restart. Tests seed the databases first, through
 * AppHost.storeNote or storeTrack, and only then call start(), so the seeded rows exist when the
 * screen loads. start() fills the app, activity and map fields that tapAt, overlay and the tests
 * share. The last test checks the pixel conversion of GoogleFunctions alone and builds no
 * activity.
 */
package ru.zenrevia.barometr;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map, track recording, the track list and GPX loading, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Kept so tests can drive the activity's lifecycle (pause, resume, destroy); start() replaces
     * it, and the activity and map fields with it.
     */
    private ActivityController<StartActyvity> app;
    private StartActyvity activity;
    private MapView map;

    /**
     * Runs before each test and grants to the application, so the permissions already hold when
     * start() creates the activity.
     */
    @Before
    public void permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Must be called after any seeding. It can also be called again after the old activity is
     * destroyed, to build a fresh activity and map from what was stored.
     */
    private void start() throws Exception {
        app = AppHost.start();
        activity = app.get();
        map = (MapView) activity.findViewById(R.id.mapView);
    }

    /** Centres the map on the point, draws it and taps the point. */
    private void tapAt(GeoPoint point) {
        map.getController().setCenter(point);
        // Drawing at the new centre first means the projection on the next line maps the point
        // against the map's current size and position.
        AppHost.render(map, 0);
        Point p = map.getProjection().toPixels(point, null);
        // The tap goes straight to the overlay manager as an ACTION_UP at the point's pixel, which
        // skips gesture detection; whatever overlay sits at that pixel handles it.
        map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0), map);
        AppHost.idle();
    }

    /**
     * Walks the overlays in the map's order and returns the first of the given type, or null when
     * there is none, so a caller that expects the overlay fails on its first call to it.
     */
    private <T> T overlay(Class<T> type) {
        for (Overlay overlay : map.getOverlays()) if (type.isInstance(overlay)) return type.cast(overlay);
        return null;
    }

    @Test
    public void notesAreMarkersWithBubbles() throws Exception {
        // Two notes with distinct coordinates, so each tap below lands on only one marker.
        AppHost.storeNote("Затон", 4, "на закате", 56.1, 45.3);
        AppHost.storeNote("Коса", 2, "песок", 55.0, 43.0);
        start();
        tapAt(new GeoPoint(56.1, 45.3));
        assertEquals("Затон", ((TextView) map.findViewById(R.id.bubble_title)).getText().toString());
        assertEquals("на закате", ((TextView) map.findViewById(R.id.bubble_description)).getText().toString());
        // A stored rating of 4 has to come back as exactly 4 stars, hence the zero tolerance.
        assertEquals(4f, ((RatingBar) map.findViewById(R.id.bubble_rating)).getRating(), 0f);
        tapAt(new GeoPoint(55.0, 43.0));
        // The first bubble may still be a child of the map, and findViewById would return it
        // first, so every child's bubble title is collected and only the presence of the second
        // title is required.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            TextView title = (TextView) map.getChildAt(i).findViewById(R.id.bubble_title);
            if (title != null) titles.add(title.getText().toString());
        }
        assertTrue(titles.contains("Коса"));
    }

    @Test
    public void controlsZoomResetRotationSwitchGpsAndTheViewIsKept() throws Exception {
        start();
        TextView zoom = (TextView) activity.findViewById(R.id.gps_zoomValue);
        activity.findViewById(R.id.gps_zoomIn).performClick();
        AppHost.idle();
        // One zoom-in gives 17, and two zoom-outs then give 15, so each click moves one level; the
        // label follows the map's zoom level.
        assertEquals(17, map.getZoomLevel());
        assertEquals("17", zoom.getText().toString());
        activity.findViewById(R.id.gps_zoomOut).performClick();
        activity.findViewById(R.id.gps_zoomOut).performClick();
        AppHost.idle();
        assertEquals("15", zoom.getText().toString());

        // The map is rotated by 40 degrees, then the compass arrow must reset both the map's
        // orientation and the arrow view's own rotation to 0.
        map.setMapOrientation(40);
        activity.findViewById(R.id.compas_arrow).performClick();
        assertEquals(0f, map.getMapOrientation(), 0f);
        assertEquals(0f, activity.findViewById(R.id.compas_arrow).getRotation(), 0f);

        Switch gps = (Switch) activity.findViewById(R.id.gps_swith);
        gps.performClick();
        MyLocationNewOverlay myLocation = overlay(MyLocationNewOverlay.class);
        // The switch has to turn on both the location dot and following.
        assertTrue(myLocation.isMyLocationEnabled() && myLocation.isFollowLocationEnabled());
        // Pausing the activity has to stop the location overlay, and resuming has to start it
        // again, on the same overlay instance.
        app.pause();
        assertFalse(myLocation.isMyLocationEnabled());
        app.resume();
        assertTrue(myLocation.isMyLocationEnabled());

        // The centre is moved just before the activity is destroyed; the new activity has to
        // reopen at that centre and at zoom 15, so the view is stored and not only held in memory.
        map.getController().setCenter(new GeoPoint(55.5, 44.5));
        app.pause().stop().destroy();
        start();
        assertEquals(15, map.getZoomLevel());
        assertEquals(55.5, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(44.5, map.getMapCenter().getLongitude(), 1e-4);
    }

    /**
     * The name of today's track table: 't' followed by yyMMdd in the default locale and time zone,
     * the name the recording is expected to write and the list to show.
     */
    private static String today() {
        return "t" + new SimpleDateFormat("yyMMdd").format(new Date());
    }

    /** A day table as the map writes it, with one session per list of lat,lon pairs. */
    private static void storeTrack(String name, double[]... sessions) {
        SQLiteDatabase db = new DBHelperTrack(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The table name is concatenated into the SQL, so it must be a plain identifier such as
        // t250101.
        db.execSQL("CREATE TABLE " + name + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lon REAL, time NUMERIC, altitude REAL, seans INTEGER)");
        ContentValues track = new ContentValues();
        track.put("name", name);
        // The track is listed by name in tables_tarcks, and the returned row id links its
        // sessions.
        long trackId = db.insert("tables_tarcks", null, track);
        for (double[] points : sessions) {
            ContentValues seans = new ContentValues();
            // A session's "name" column holds the id of the track row, not a text name.
            seans.put("name", trackId);
            // The guid is the table name plus the array length, e.g. t250101 with six values gives
            // t2501016.
            seans.put("guid", name + points.length);
            long seansId = db.insert("tables_seans", null, seans);
            // The values are read in lat,lon pairs, two at a time, so each array needs an even
            // length.
            for (int i = 0; i < points.length; i += 2) {
                ContentValues point = new ContentValues();
                point.put("lat", points[i]);
                point.put("lon", points[i + 1]);
                // The time grows by i*1000 while i steps by two, so consecutive points are 2000 ms
                // apart.
                point.put("time", 1700000000000L + i * 1000);
                // Every seeded point gets altitude 120.5, the value the export test expects in
                // <ele>.
                point.put("altitude", 120.5);
                point.put("seans", seansId);
                db.insert(name, null, point);
            }
        }
        db.close();
    }

    /**
     * Runs a query on the track database and returns each row as a list of column strings, via
     * AppHost.rows.
     */
    private static List<List<String>> trackRows(String sql) {
        return AppHost.rows(new DBHelperTrack(RuntimeEnvironment.getApplication()), sql);
    }

    @Test
    public void gpsFixesAreRecordedAsTodaysTrackAndOldTablesGo() throws Exception {
        // Eleven tables, t200101 to t200111, with three points each; with today's table that makes
        // twelve listed, two more than are kept.
        for (int day = 1; day <= 11; day++) storeTrack(String.format("t2001%02d", day), new double[] {50, 40, 50.1, 40.1, 50.2, 40.2});
        start();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The shadowed GPS provider is enabled, so the switch can receive fixes from it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((Switch) activity.findViewById(R.id.gps_swith)).performClick();
        // The live track is taken as the first item of the first FolderOverlay before any fix
        // arrives; the assertions expect this same Polyline to gain the points.
        Polyline live = (Polyline) overlay(FolderOverlay.class).getItems().get(0);
        // Each fix is latitude, longitude and altitude, with latitude rising so the rows sort into
        // the same order.
        double[][] fixes = {{56.101, 45.361, 90}, {56.102, 45.362, 91}, {56.103, 45.363, 92}};
        for (int i = 0; i < fixes.length; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fixes[i][0]);
            location.setLongitude(fixes[i][1]);
            location.setAltitude(fixes[i][2]);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(location);
            // fixes in quick succession: their writer threads overlap
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The table is read only once the polyline holds all three fixes.
        AppHost.waitFor(() -> live.getPoints().size() == fixes.length);
        List<List<String>> points = trackRows("SELECT lat, lon, altitude, seans FROM " + today() + " ORDER BY lat");
        assertEquals(3, points.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(fixes[i][0], Double.parseDouble(points.get(i).get(0)), 1e-4);
            assertEquals(fixes[i][1], Double.parseDouble(points.get(i).get(1)), 1e-4);
            assertEquals(fixes[i][2], Double.parseDouble(points.get(i).get(2)), 1e-4);
            // All three rows must carry the same session id as the first row, so one switch-on is
            // one session.
            assertEquals(points.get(0).get(3), points.get(i).get(3));
        }
        // each point drops the oldest tables while more than ten are listed: ten stay, today's the newest
        List<List<String>> tracks = trackRows("SELECT name FROM tables_tarcks ORDER BY _id");
        // Twelve tables pruned to ten: t200101 and t200102 go, the list starts at t200103 and ends
        // with today's table.
        assertEquals(10, tracks.size());
        assertEquals("t200103", tracks.get(0).get(0));
        assertEquals(today(), tracks.get(9).get(0));
        // The dropped table must be gone from sqlite_master as well, not only from the list.
        assertTrue(trackRows("SELECT name FROM sqlite_master WHERE name='t200101'").isEmpty());
    }

    /** Find in the drawer, then the find panel's button with this id. */
    private Dialog findPanel(int button) {
        AppHost.menu(activity, "Поиск");
        // The find panel opens in frame_container and has to be hidden again once a button has
        // opened its dialog, which is then returned.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_container).getVisibility());
        activity.findViewById(button).performClick();
        AppHost.idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.frame_container).getVisibility());
        return AppHost.dialog();
    }

    /** Long press on the track row, then its panel's button once shown; the panel hides again after. */
    private void trackAction(Dialog list, View row, int button) throws Exception {
        row.findViewById(R.id.track_row_ttackName).performLongClick();
        // 400 ms of frames so the panel is on screen before its button is clicked.
        AppHost.render(list.getWindow().getDecorView(), 400);
        row.findViewById(button).performClick();
        // Renders roughly one frame (16 ms) per check until the edit panel is INVISIBLE again, so
        // the next action starts with the panel hidden.
        AppHost.waitFor(() -> {
            AppHost.render(list.getWindow().getDecorView(), 16);
            return row.findViewById(R.id.track_row_editPanel).getVisibility() == View.INVISIBLE;
        });
    }

    @Test
    public void trackListShowsExportsAndDeletesTracks() throws Exception {
        // t250101 has two sessions of three points each; today's table has one session of three
        // points.
        storeTrack("t250101", new double[] {55.125, 44.125, 55.25, 44.25, 55.375, 44.375}, new double[] {55.5, 44.5, 55.625, 44.625, 55.75, 44.75});
        storeTrack(today(), new double[] {56.1, 45.1, 56.2, 45.2, 56.3, 45.3});
        start();
        Dialog list = findPanel(R.id.finds_track);
        LinearLayout rows = (LinearLayout) list.findViewById(R.id.track_list_container);
        // Both tracks are listed, with today's first.
        assertEquals(2, rows.getChildCount());
        View todayRow = rows.getChildAt(0);
        // The label is "трек " plus the table name's digits split as yy.MM.dd: characters 1–3, 3–5
        // and 5 to the end of today().
        assertEquals("трек " + today().substring(1, 3) + "." + today().substring(3, 5) + "." + today().substring(5),
                ((TextView) todayRow.findViewById(R.id.track_row_ttackName)).getText().toString());
        todayRow.findViewById(R.id.track_row_ttackName).performLongClick();
        AppHost.render(list.getWindow().getDecorView(), 400);
        // A long press on today's row leaves its edit panel hidden, so today's track offers no
        // actions.
        assertEquals(View.INVISIBLE, todayRow.findViewById(R.id.track_row_editPanel).getVisibility());

        View row = rows.getChildAt(1);
        trackAction(list, row, R.id.track_row_showInMap);
        // 1200 ms of frames lets the map reach its new centre, which must be the first point of
        // the first session, 55.125, 44.125.
        AppHost.render(activity.getWindow().getDecorView(), 1200);
        assertEquals(55.125, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(44.125, map.getMapCenter().getLongitude(), 1e-4);

        trackAction(list, row, R.id.track_row_export);
        // The export goes under external storage to FishBarometr/Export, named after the table.
        File gpx = new File(Environment.getExternalStorageDirectory(), "FishBarometr/Export/t250101.gpx");
        String xml = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
        // split with limit -1 keeps trailing pieces, so the piece count minus one counts
        // occurrences: two sessions give two <trk>, and six points give six <trkpt.
        assertEquals(2, xml.split("<trk>", -1).length - 1);
        assertEquals(6, xml.split("<trkpt ", -1).length - 1);
        // The first point's coordinates, followed by the stored altitude 120.5 as <ele>.
        assertTrue(xml.contains("<trkpt lat=\"55.125\" lon=\"44.125\"><ele>120.5</ele>"));

        trackAction(list, row, R.id.track_row_delete);
        // Deleting removes the row from the list, the track from tables_tarcks, both of its
        // sessions (only today's one is left) and its day table.
        assertEquals(1, rows.getChildCount());
        assertEquals(Arrays.asList(Arrays.asList(today())), trackRows("SELECT name FROM tables_tarcks"));
        assertEquals(1, trackRows("SELECT * FROM tables_seans").size());
        assertTrue(trackRows("SELECT name FROM sqlite_master WHERE name='t250101'").isEmpty());
    }

    /**
     * Writes a GPX 1.1 document with one track named x holding the given segments at the root of
     * external storage, replacing any file of that name, and returns it.
     */
    private static File gpxFile(String name, String segments) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>x</name>" + segments + "</trk></gpx>");
        }
        return file;
    }

    /** Picks the file in the FileBrowser of the find panel's download button. */
    private void loadGpx(String name) {
        Dialog browser = findPanel(R.id.finds_trackDownload);
        ArrayList<View> found = new ArrayList<>();
        // The entry is found by its visible text; get(0) throws when no view shows the name, which
        // fails the test.
        browser.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AppHost.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGpxFileWithTwoSegmentsIsDrawnAndCentred() throws Exception {
        // Two separate segments of two points each.
        gpxFile("river.gpx", "<trkseg><trkpt lat=\"56.100\" lon=\"45.360\"/><trkpt lat=\"56.101\" lon=\"45.362\"/></trkseg>"
                + "<trkseg><trkpt lat=\"56.0995\" lon=\"45.357\"/><trkpt lat=\"56.099\" lon=\"45.355\"/></trkseg>");
        // A track whose only segment has no points.
        gpxFile("empty.gpx", "<trkseg></trkseg>");
        start();
        AppHost.render(map, 0);
        loadGpx("river.gpx");
        assertEquals("Трек river.gpx успешно загружен.", ShadowToast.getTextOfLatestToast());
        AppHost.render(activity.getWindow().getDecorView(), 1200);
        // After loading, the map has to be centred on the first point of the first segment.
        assertEquals(56.100, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(45.360, map.getMapCenter().getLongitude(), 1e-4);
        // the map scrolls to its centre, which only its parent's drawing applies
        View screen = activity.getWindow().getDecorView();
        // The whole window is drawn into one bitmap.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] origin = new int[2];
        // Projected pixels are relative to the map view, so the map's offset in the window is
        // added to compare them with the window bitmap.
        map.getLocationInWindow(origin);
        // For each segment, the box between its two projected ends must hold at least one blue
        // pixel, so both segments are drawn.
        for (GeoPoint[] segment : new GeoPoint[][] {{new GeoPoint(56.100, 45.360), new GeoPoint(56.101, 45.362)},
                {new GeoPoint(56.0995, 45.357), new GeoPoint(56.099, 45.355)}}) {
            Point a = map.getProjection().toPixels(segment[0], null);
            Point b = map.getProjection().toPixels(segment[1], null);
            assertTrue(hasBlue(drawn, origin[0] + Math.min(a.x, b.x), origin[1] + Math.min(a.y, b.y),
                    origin[0] + Math.max(a.x, b.x), origin[1] + Math.max(a.y, b.y)));
        }

        loadGpx("empty.gpx");
        // A file whose only segment is empty is reported as an empty track.
        assertEquals("Трек empty.gpx пустой.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Scans the inclusive rectangle, clamped to the bitmap, column by column and returns on the
     * first pixel exactly equal to Color.BLUE; blended edge pixels do not count.
     */
    private static boolean hasBlue(Bitmap bitmap, int left, int top, int right, int bottom) {
        for (int x = Math.max(0, left); x <= Math.min(right, bitmap.getWidth() - 1); x++) {
            for (int y = Math.max(0, top); y <= Math.min(bottom, bitmap.getHeight() - 1); y++) {
                if (bitmap.getPixel(x, y) == Color.BLUE) return true;
            }
        }
        return false;
    }

    @Test
    public void leavingAndReturningToTheMapKeepsOneOfEachLayer() throws Exception {
        AppHost.storeNote("Затон", 4, "на закате", 56.1, 45.3);
        start();
        int layers = map.getOverlays().size();
        // A full pause, stop, restart, start and resume cycle must leave the overlay count
        // unchanged, so overlays are not added again on each start.
        app.pause().stop().restart().start().resume();
        AppHost.idle();
        assertEquals(layers, map.getOverlays().size());
    }

    @Test
    public void pixelsOfTheSouthernHalfTurnBackIntoSouthernLatitudes() {
        // Latitude -33.9 and longitude 18.4 at zoom 10 must round-trip within 0.01 degrees,
        // keeping the southern sign.
        PointF pixel = GoogleFunctions.LatLonToPixelF(-33.9f, 18.4f, 10);
        PointF back = GoogleFunctions.PixelsToLatLon(pixel.x, pixel.y, 10);
        // x holds the latitude, y the longitude
        assertEquals(-33.9, back.x, 0.01);
        assertEquals(18.4, back.y, 0.01);
    }
}
