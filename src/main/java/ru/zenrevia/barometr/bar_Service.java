/*
 * Samples the pressure sensor every 10 minutes, keeps the readings in a ring buffer and shares
 * them. Each timer tick registers the listener, and the first event unregisters it, so one reading
 * is taken per tick. That reading is stored at nextRow, saved with its 1, 6 and 24 hour comparison
 * values to shared preferences, and the whole buffer is rewritten to a private file. onCreate
 * reloads that file to rebuild the buffer and find where the next reading goes. Clients pass a
 * PendingIntent and a query code in the start intent and get the last reading or all slots back
 * through it.
 */
package ru.zenrevia.barometr;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class bar_Service extends Service implements SensorEventListener {

    /**
     * Preference file name and keys also read by barWidget.
     */
    public static final String BAR_SERVICE_SETTING="bar_service_setting";
    public static final String BAR_SERVICE_SETTING_VALUE="bar_service_value";
    public static final String BAR_SERVICE_SETTING_STATISTIC_24_HOUR="bar_service_statistic_24_hour";
    public static final String BAR_SERVICE_SETTING_STATISTIC_6_HOUR="bar_service_statistic_6_hour";
    public static final String BAR_SERVICE_SETTING_STATISTIC_1_HOUR="bar_service_statistic_1_hour";
    public static final String BAR_SERVICE_SETTING_VALUE_DEFAULT="bar_service_value_default";

    private SensorManager sensorManager;
    private Sensor bar;
    private FileOutputStream sw;
    private FileInputStream sr;
    private SharedPreferences mSetting;

    private Timer cTimer=new Timer();
    /**
     * 1008 slots at one reading per 10 minutes hold seven days; slots stay null until first
     * written.
     */
    private RowData[] arrData=new RowData[1008];
    private RowData lastData=new RowData();
    private String fileName="bar_Data";

    /**
     * Slot for the next reading; once the buffer has wrapped, it also holds the oldest reading.
     */
    int nextRow=0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent pi;
        int query=0;
        // A null intent, or a known query code without a PendingIntent, throws, and the catch
        // below absorbs it.
        try {
            pi=intent.getParcelableExtra(FragmentDataList.PARAM_PINTENT);
            query=intent.getIntExtra(FragmentDataList.PARAM_QUERY,0);

            // STATUS_GET_LAST_DATA returns the last reading; STATUS_GET_ALL_DATA returns all slots as
            // strings (empty where unset) plus nextRow, so the receiver can find the oldest entry.
            switch (query){
                case FragmentDataList.STATUS_GET_LAST_DATA:{
                    String str=lastData.toString();
                    Intent resIntent=new Intent().putExtra(FragmentDataList.PARAM_RESULT,str);
                    try {
                        pi.send(this,FragmentDataList.STATUS_GET_LAST_DATA,resIntent);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case FragmentDataList.STATUS_GET_ALL_DATA:{
                    String[] str=new String[arrData.length];
                    for(int i=0;i<arrData.length;i++){
                        if(arrData[i]!=null)str[i]= arrData[i].toString();
                        else str[i]="";
                    }

                    Intent resIntent=new Intent().putExtra(FragmentDataList.PARAM_RESULT,str).putExtra(FragmentDataList.PARAM_RESULT_LAST_ID,nextRow);
                    try {
                        pi.send(this,FragmentDataList.STATUS_GET_ALL_DATA,resIntent);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onCreate() {

        mSetting= getSharedPreferences(BAR_SERVICE_SETTING, Context.MODE_PRIVATE);

        sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
        bar=sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        nextRow=GetNextRowID();

        cTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(bar_Service.this==null) cancel();
                else
                Running();
            }
        },0,600000);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        cTimer.cancel();
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Unregistering first limits each tick to a single reading even though the sensor
            // keeps reporting.
            sensorManager.unregisterListener(this);
            // hPa to mmHg
            float val=event.values[0]*0.75006f;

            Date date=new Date();
            long d=date.getTime();

            // nextRow reaches 1008 after the last slot is written and wraps only here, just before
            // the next write.
            if(nextRow==arrData.length) nextRow=0;
            arrData[nextRow]=new RowData(d,val);
            lastData=arrData[nextRow];
            nextRow++;

            SharedPreferences.Editor editor=mSetting.edit();
            editor.putFloat(BAR_SERVICE_SETTING_VALUE,val);
            editor.putFloat(BAR_SERVICE_SETTING_STATISTIC_1_HOUR,GetValueFromLastDate(1));
            editor.putFloat(BAR_SERVICE_SETTING_STATISTIC_6_HOUR,GetValueFromLastDate(6));
            editor.putFloat(BAR_SERVICE_SETTING_STATISTIC_24_HOUR,GetValueFromLastDate(24));
            editor.apply();

            WriteData();
        } catch (Exception e) {
            Log.d("Bar Service",e.getMessage());
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void Running(){

        sensorManager.registerListener(this,bar,SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void WriteData(){



        try {

            String str="";
            for(int i=0;i<arrData.length;i++){
                if(arrData[i]!=null)
                {
                    // Each filled slot becomes a date;value line ended by \n\r in slot order, the
                    // separators GetNextRowID splits on.
                    str+=arrData[i].getDate()+";"+arrData[i].getValue()+"\n\r";
                }
            }
            // MODE_PRIVATE replaces the file, so it holds only the current buffer.
            sw=openFileOutput(fileName, Context.MODE_PRIVATE);
            sw.write(str.getBytes());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(sw!=null) sw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private int GetNextRowID(){

        int res=0;
        long last=0;

        try {
            sr=openFileInput(fileName);
            // The whole file is read at once and split into lines; only lines with exactly two
            // fields are loaded, each into the slot of its line index.
            byte[] bytes=new byte[sr.available()];
            sr.read(bytes);
            String str=new String(bytes);
            String[] arrStr=str.split("\n\r");

            for(int i=0;i<arrStr.length;i++){
                String[] arrVal=arrStr[i].split(";");
                if(arrVal.length!=2) continue;

                long d=Long.parseLong(arrVal[0]);
                float v=Float.parseFloat(arrVal[1]);

                arrData[i]=new RowData(d,v);
                // The result is the slot after the newest date, wrapping 1008 to 0: a newest entry
                // at slot 1007 sends the next write to slot 0. A missing file is logged and gives
                // 0.
                if(last<d) {
                    last = d;
                    res = i + 1;
                    if (res >= arrData.length) res = 0;
                }

            }

        } catch (IOException e) {
            Log.d("!bar_Service GetNextRow",e.getMessage());
        } finally {
            try {
                if(sr!=null) sr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return  res;
    }

    private float GetValueFromLastDate(int hour){

        Date date=new Date();
        long d=date.getTime();
        // The cutoff is hour hours back in milliseconds; 24 gives 86,400,000, which still fits an
        // int.
        d=d-hour*60*60*1000;

        // Slots are scanned newest to oldest around the ring, first below nextRow, then from the
        // end down to nextRow, so the first reading older than the cutoff is the newest one at
        // least hour hours old.
        for(int i=nextRow-1;i>=0;i--){
            if(arrData[i].getDate()<d) return arrData[i].getValue();
        }
        for(int i=arrData.length-1;i>=nextRow;i--){
            if(arrData[i]!=null)if(arrData[i].getDate()<d) return arrData[i].getValue();
        }
        // With no reading that old, 755 is returned, the same default the widget uses.
        return  755;
    }
}
