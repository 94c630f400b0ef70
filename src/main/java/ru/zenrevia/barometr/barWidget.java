/*
 * onUpdate builds one RemoteViews and fills it from the pressure value and statistics that
 * bar_Service writes to shared preferences. It makes a tap open SplashScreenActivity and pushes
 * the views to the given widget ids. It also stores the views, manager, context and ids in static
 * fields, which the single timer task reads on every run to refill and push again. onDisabled
 * cancels the timer, so the next onUpdate starts a new one.
 */
package ru.zenrevia.barometr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen widget that shows the stored pressure, a trend graph and a moon image. It redraws
 * from a timer every 10 minutes (600000 ms). Each broadcast reaches a new instance, so the timer
 * and what it reads are shared by all of them.
 */
public class barWidget extends AppWidgetProvider {

    /**
     * Replaced by each onUpdate; the timer task always pushes whichever object is current.
     */
    static RemoteViews views;
    private static Timer cTimer;
    private static Context cContext;
    private static AppWidgetManager cManager;
    private static int[] Ids;
    /**
     * Per instance: a fresh onUpdate instance starts at -1 and so draws the moon into its new
     * views, while timer runs go through the instance that created the task and reuse its lastDay.
     */
    private int lastDay=-1;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        views=new RemoteViews(context.getPackageName(),R.layout.bar_widget);
        SetContextValue(context,views);

        Intent intent = new Intent(context, SplashScreenActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.widget_Layout, pIntent);
        cManager=appWidgetManager;
        Ids=appWidgetIds;
        cContext=context;

        // Only one timer is made until the last widget is removed. Later onUpdate calls only refresh
        // the fields that the timer task reads.
        if (cTimer==null) {
            cTimer=new Timer();
            cTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SetContextValue(cContext,views);
                    cManager.updateAppWidget(Ids, views);

                }
            },0,600000);
        }

        // Pushes right away; the timer's first run, scheduled with no delay, also refills and
        // pushes.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    private void SetContextValue(Context context, RemoteViews view){

        // A missing value reads as 0; the pattern shows at most one decimal, so 755.43 becomes
        // 755.4.
        NumberFormat nf=new DecimalFormat("###.#");
        SharedPreferences mSetting = context.getSharedPreferences(bar_Service.BAR_SERVICE_SETTING, Context.MODE_PRIVATE);
        float val= mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_VALUE,0);
        String str=nf.format(val);
        view.setTextViewText(R.id.appwidget_value1, str);

        Date date=new Date();
        SimpleDateFormat df=new SimpleDateFormat("dd.MM HH:mm");
        str="Обновл. "+df.format(date);
        view.setTextViewText(R.id.appwidget_label2,str);

        // The graph bitmap is 150 by 75 dp in pixels; trend values missing from preferences read
        // as 755.
        int w=(int)Functions.convertDpToPixel(150,context);
        int h=(int)Functions.convertDpToPixel(75,context);

        float val24 = mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_24_HOUR, 755);
        float val6 = mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_6_HOUR, 755);
        float val1 = mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_1_HOUR, 755);
        float valDef = mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_VALUE_DEFAULT, 755);

        Bitmap img= Functions.Drawing.GrapchisDrawing(context,w,h,val,val24,val6,val1,valDef);
        view.setImageViewBitmap(R.id.image_graph,img);

        Calendar curDate=Calendar.getInstance();
        int day=curDate.get(Calendar.DATE);

        // The moon image only changes once per day
        if(day!=lastDay) {
            lastDay=day;
            // Calendar.MONTH counts from 0, so 1 is added to pass a month from 1 to 12.
            float moonAge = (float) Functions.Moon_Calc.GetMoonAge(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH) + 1, day);
            Resources res=context.getResources();
            int size=(int)Functions.convertDpToPixel(50,context);
            img=Functions.Drawing.GetMoonImage(size,size,moonAge,
                    BitmapFactory.decodeResource(res,R.drawable.moon), context);
            view.setImageViewBitmap(R.id.appwidget_moon_image,img);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {
        // Clearing the field lets the next onUpdate create a timer again.
        if (cTimer != null) cTimer.cancel();
        cTimer = null;
    }
}
