/*
 * Runs bar_Service, the statistics screen, the boot broadcast, the widget provider and the moon
 * screen under Robolectric with a pressure sensor added to the device. Earlier runs are simulated
 * by writing the service's bar_Data file and its settings before anything starts. measure lets a
 * fresh service take one sensor reading, and ask sends a numbered query whose reply comes back as
 * a broadcast that the receiver registered in device collects. Screens are opened through
 * AppHost.start and the drawer, drawn into bitmaps and scanned for the views' colours.
 */
package ru.zenrevia.barometr;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Barometer service, statistics screen, boot, widget and moon screen, run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class BarometerTest {
    /**
     * Private action for the reply broadcasts, used both by the PendingIntent built in ask and by
     * the receiver in device, so answers collects only the service's replies.
     */
    private static final String ANSWER = "ru.zenrevia.barometr.test.ANSWER";
    private Application app;
    private SensorManager sensors;
    /**
     * Filled by the receiver on the main looper, so it holds a reply only after AppHost.idle has
     * run.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without this sensor, getDefaultSensor in measure would find no pressure sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(ANSWER));
    }

    /**
     * The preferences file the service keeps its current value and its 1, 6 and 24 hour values in;
     * the tests both read it and seed it.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences(bar_Service.BAR_SERVICE_SETTING, Context.MODE_PRIVATE);
    }

    /** Readings a former run of the service saved: value at (now - minutes ago) for each pair. */
    private void savedReadings(float... minutesAgoAndValue) throws Exception {
        // Each pair becomes one line: epoch milliseconds, a semicolon, the value, then a newline
        // and a carriage return. For example, 70 minutes ago and 747 gives now minus 4200000, then
        // ;747.0.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < minutesAgoAndValue.length; i += 2) {
            text.append(System.currentTimeMillis() - (long) (minutesAgoAndValue[i] * 60000)).append(';')
                    .append(minutesAgoAndValue[i + 1]).append("\n\r");
        }
        // MODE_PRIVATE replaces the file rather than appending, so each test starts from exactly
        // these readings.
        try (FileOutputStream out = app.openFileOutput("bar_Data", Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes());
        }
    }

    /** Starts the service and lets its timer take one reading of hPa from the sensor. */
    private bar_Service measure(float hPa) throws Exception {
        bar_Service service = Robolectric.buildService(bar_Service.class).create().get();
        // Polls until the service has registered with the sensor manager; an event sent earlier
        // would reach no listener.
        AppHost.waitFor(() -> shadowOf(sensors).hasListener(service));
        Sensor pressure = sensors.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Each event carries a single value, the pressure in hPa.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {hPa}).build());
        return service;
    }

    /** Asks the service a query through the PendingIntent it is given and returns the answer. */
    private Intent ask(bar_Service service, int query) {
        answers.clear();
        // The query doubles as the request code, so the PendingIntents for queries 100 and 200
        // stay distinct instead of being shared.
        PendingIntent pi = PendingIntent.getBroadcast(app, query, new Intent(ANSWER), 0);
        // onStartCommand is called directly with both extras, and idle then delivers the
        // broadcast. If the service sends no reply, get(0) throws and the test fails.
        service.onStartCommand(new Intent(app, bar_Service.class).putExtra("query", query).putExtra("pendingIntent", pi), 0, 1);
        AppHost.idle();
        return answers.get(0);
    }

    @Test
    public void serviceReloadsItsFileContinuesAtTheNextSlotAndWritesTheTrend() throws Exception {
        // the 24 h value is the one in slot 0, the first slot searched back
        savedReadings(25 * 60, 741f, 7 * 60, 744f, 70, 747f, 5, 749f);
        // 1000 hPa is 750.06 mmHg, since one hPa is about 0.75006 mmHg.
        measure(1000f);
        SharedPreferences s = settings();
        assertEquals(750.06f, s.getFloat(bar_Service.BAR_SERVICE_SETTING_VALUE, 0), 0.001f);
        // Each span is expected to take a saved reading older than itself: 747 from 70 minutes ago
        // for 1 hour and 744 from 7 hours ago for 6 hours. None of the spans uses the 749 from 5
        // minutes ago.
        assertEquals(747f, s.getFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_1_HOUR, 0), 0.001f);
        assertEquals(744f, s.getFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_6_HOUR, 0), 0.001f);
        assertEquals(741f, s.getFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_24_HOUR, 0), 0.001f);

        // a new instance reads the file back: the new reading sits in slot 4, the next one goes to 5
        Intent all = ask(Robolectric.buildService(bar_Service.class).create().get(), 200);
        // Query 200 returns every slot. The four saved lines fill slots 0 to 3 in file order, an
        // unused slot is an empty string, and result_last_is names the slot the next reading will
        // take.
        String[] slots = all.getStringArrayExtra("result");
        assertEquals(1008, slots.length);
        assertTrue(slots[4].endsWith(";750.06"));
        assertEquals("", slots[5]);
        assertEquals(5, all.getIntExtra("result_last_is", -1));
    }

    @Test
    public void aDestroyedServiceLeavesTheSensorAlone() throws Exception {
        ServiceController<bar_Service> service = Robolectric.buildService(bar_Service.class).create();
        AppHost.waitFor(() -> shadowOf(sensors).hasListener(service.get()));
        service.destroy();
        // After destroy the service must no longer be registered with the sensor manager.
        assertFalse(shadowOf(sensors).hasListener(service.get()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void steadyPressureStillDrawsTheTrendOnScreenAndWidget() throws Exception {
        StartActyvity activity = AppHost.start().get();
        AppHost.menu(activity, "Барометр");
        // In the statistic panel, the trend view is the first child of the plot's parent.
        Bitmap trend = draw(((ViewGroup) activity.findViewById(R.id.drawview).getParent()).getChildAt(0));
        assertTrue(hasColour(trend, activity.getResources().getColor(R.color.staticview_1hour_color), 0, trend.getWidth() - 1));
        // Five equal values of 755 drawn into a 300 by 150 bitmap must still produce light grey
        // pixels.
        Bitmap widget = Functions.Drawing.GrapchisDrawing(app, 300, 150, 755, 755, 755, 755, 755);
        assertTrue(hasColour(widget, Color.LTGRAY, 0, widget.getWidth() - 1));
    }

    @Test
    public void serviceAnswersTheLastReading() throws Exception {
        // 1013.25 hPa is standard atmospheric pressure, which is 760 mmHg.
        bar_Service service = measure(1013.25f);
        // Query 100 returns one reading as text, which RowData splits into date and value; the
        // date must fall within the last minute.
        RowData last = new RowData(ask(service, 100).getStringExtra("result"));
        assertEquals(760.0f, last.getValue(), 0.01f);
        assertTrue(System.currentTimeMillis() - last.getDate() < 60000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statisticsScreenPlotsTheStoredReadingsAndSavesThePinchedScale() throws Exception {
        // Three readings 10 minutes apart, the newest taken 10 minutes ago.
        savedReadings(30, 747f, 20, 748f, 10, 749f);
        settings().edit().putFloat(bar_Service.BAR_SERVICE_SETTING_VALUE, 752f)
                .putFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_1_HOUR, 751f)
                .putFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_6_HOUR, 748f)
                .putFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_24_HOUR, 745f).commit();
        StartActyvity activity = AppHost.start().get();
        AppHost.menu(activity, "Барометр");
        // Android would hand the service's answer to the activity's pending result
        Intent answer = ask(Robolectric.buildService(bar_Service.class).create().get(), 200);
        // Request code 1, and result code 200, the query the answer belongs to.
        shadowOf(activity).callOnActivityResult(1, 200, answer);

        DrawView plot = (DrawView) activity.findViewById(R.id.drawview);
        Bitmap drawn = draw(plot);
        int line = activity.getResources().getColor(R.color.drawview_gr_linecolor);
        int right = plot.getWidth() - plot.getPaddingRight();
        // The plot width between the paddings is split into six cells. For example, with width 600
        // and paddings of 30, right is 570 and a cell is 90 px, so the line is expected between x
        // 394 and 566 and must be absent from 34 to 382.
        float cell = (right - plot.getPaddingLeft()) / 6f;
        // three readings: the line runs over the two newest cells and nowhere left of them
        assertTrue(hasColour(drawn, line, (int) (right - 2 * cell) + 4, right - 4));
        // The 4 and 8 px margins keep both checks a few pixels clear of the cell boundary and the
        // right edge.
        assertFalse(hasColour(drawn, line, plot.getPaddingLeft() + 4, (int) (right - 2 * cell) - 8));

        ViewGroup statistic = (ViewGroup) plot.getParent();
        Bitmap trend = draw(statistic.getChildAt(0));
        // One colour is checked for each of the 24, 6 and 1 hour values seeded as 745, 748 and
        // 751.
        for (int colour : new int[] {R.color.staticview_24hour_color, R.color.staticview_6hour_color, R.color.staticview_1hour_color}) {
            assertTrue(hasColour(trend, activity.getResources().getColor(colour), 0, trend.getWidth() - 1));
        }

        // Bringing two fingers from 200 px apart to 140 px apart must leave 26 stored as
        // DrawView's time interval.
        pinch(plot, 200, 140);
        assertEquals(26, app.getSharedPreferences(DrawView.DRAWVIEW_SETTING, Context.MODE_PRIVATE)
                .getInt(DrawView.DRAWVIEW_SETTING_TIME_INTERVAL, 0));
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Looks for an exact ARGB match in columns fromX to toX inclusive and in every row. fromX is
     * clamped to 0 but toX is not, so callers must keep toX below the width.
     */
    private static boolean hasColour(Bitmap bitmap, int colour, int fromX, int toX) {
        for (int x = Math.max(0, fromX); x <= toX; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) return true;
            }
        }
        return false;
    }

    /** Two fingers put down spanFrom apart and brought together to spanTo, then lifted. */
    private static void pinch(View view, int spanFrom, int spanTo) {
        // Both fingers sit on the horizontal middle line, symmetric about the centre: 200 apart
        // puts them at centre minus 100 and plus 100, and 140 apart at plus and minus 70.
        float y = view.getHeight() / 2f;
        float centre = view.getWidth() / 2f;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, y, centre - spanFrom / 2f));
        // Shifting 1 into the pointer index bits marks pointer 1 as the finger that goes down or
        // up while pointer 0 stays down.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y,
                centre - spanFrom / 2f, centre + spanFrom / 2f));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, y, centre - spanTo / 2f, centre + spanTo / 2f));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y,
                centre - spanTo / 2f, centre + spanTo / 2f));
        // The first down and the last up carry one pointer only.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, y, centre - spanTo / 2f));
        AppHost.idle();
    }

    private static MotionEvent touch(int action, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so the move event's pointers match the ones that
            // went down.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // Both times are 0 and both precisions are 1; the pointer count is the number of x values
        // given.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void bootStartsTheBarometerService() {
        // Checks only that a start of bar_Service was requested, not what the service then did.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertNotNull(AppHost.startedService(bar_Service.class));
    }

    @Test
    public void widgetShowsPressureTimeGraphAndMoonAndOpensTheApp() throws Exception {
        settings().edit().putFloat(bar_Service.BAR_SERVICE_SETTING_VALUE, 751.26f).commit();
        // as a home screen does, each update builds new views, so the widget's own timer thread
        // never changes the view read here
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so comparing the live
        // threads with that prefix before and after shows which timers the widget started.
        Set<Thread> before = timerThreads();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(barWidget.class, R.layout.bar_widget);
        Set<Thread> made = timerThreads();
        made.removeAll(before);
        // each update broadcast reaches a new provider instance, as on Android
        new barWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        Set<Thread> added = timerThreads();
        added.removeAll(before);
        added.removeAll(made);
        // A second update, reaching a fresh provider instance, must start no further timer thread.
        assertTrue(added.isEmpty());
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // 751.26 is shown with one decimal; replacing the comma covers locales that write 751,3.
        assertEquals("751.3", ((TextView) widget.findViewById(R.id.appwidget_value1)).getText().toString().replace(',', '.'));
        assertTrue(((TextView) widget.findViewById(R.id.appwidget_label2)).getText().toString().startsWith("Обновл. "));
        for (int image : new int[] {R.id.image_graph, R.id.appwidget_moon_image}) {
            assertTrue(((ImageView) widget.findViewById(image)).getDrawable() instanceof BitmapDrawable);
        }
        // A tap on the widget must start the app through its launcher activity.
        widget.findViewById(R.id.widget_Layout).performClick();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Disabling the widget must end every timer thread the first update started, checked by
        // polling until none is alive.
        new barWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        AppHost.waitFor(() -> made.stream().noneMatch(Thread::isAlive));
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) threads.add(thread);
        }
        return threads;
    }

    @Test
    public void moonScreenShowsTodaysPhaseAndThePhaseOfAPickedDate() throws Exception {
        StartActyvity activity = AppHost.start().get();
        AppHost.menu(activity, "Луна");
        TextView phase = (TextView) activity.findViewById(R.id.moon_Text);
        Calendar today = Calendar.getInstance();
        // GetMoonAge takes months from 1 to 12, hence the + 1 on Calendar's 0-based month.
        assertEquals(Functions.Moon_Calc.PhaseOfMoon(Functions.Moon_Calc.GetMoonAge(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH))), phase.getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.moon_imageView)).getDrawable());

        CalendarView calendar = (CalendarView) activity.findViewById(R.id.moon_calendarView);
        // CalendarView months are 0-based as well, so the Calendar constants are passed unchanged.
        pickDate(calendar, 2025, Calendar.FEBRUARY, 12);
        assertEquals("Полная луна", phase.getText().toString());
        pickDate(calendar, 2025, Calendar.JANUARY, 29);
        assertEquals("Новая Луна", phase.getText().toString());
    }

    /** What the calendar does when a day is tapped: tells its date-change listener. */
    private static void pickDate(CalendarView calendar, int year, int month, int day) throws Exception {
        // Reaches the listener through the platform's private fields mDelegate and
        // mOnDateChangeListener; if the tested SDK names them differently, getDeclaredField throws
        // and the test errors.
        Field delegate = CalendarView.class.getDeclaredField("mDelegate");
        delegate.setAccessible(true);
        Object calendarDelegate = delegate.get(calendar);
        Field listener = calendarDelegate.getClass().getDeclaredField("mOnDateChangeListener");
        listener.setAccessible(true);
        ((CalendarView.OnDateChangeListener) listener.get(calendarDelegate)).onSelectedDayChange(calendar, year, month, day);
    }
}
