/*
 * Turns location requests for notes into stored weather records. onStartCommand queues each valid
 * request in dataList and starts at most one Timer. The timer task handles the oldest request
 * every 20 seconds: it fetches current weather over HTTP and parses it with WeatherRender. On
 * success, WriteData inserts a row into the weather table, caches the condition icon in private
 * and external storage, and broadcasts the note's guid. Failed requests stay queued for later
 * ticks until they are two hours old, and the timer cancels itself once the queue is empty.
 */
package ru.zenrevia.barometr;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WeatherService  extends Service{

    /**
     * True while a timer is scheduled. onStartCommand sets it and the timer task clears it when it
     * finds the queue empty, so together they decide whether a new timer is needed.
     */
    private boolean isTimerRun=false;

    /**
     * One queued request: the note's guid and id, the coordinates to query, the creation time used
     * for the two-hour expiry, and the parsed weather once a response arrives.
     */
    class LastData{
        /**
         * Formats with at most three fraction digits, so coordinates are compared to about three
         * decimal places.
         */
        private NumberFormat nf = new DecimalFormat("##.###");

        /**
         * Placeholder until a response is parsed. The timer replaces it and writes data only when
         * the new render is valid.
         */
        public WeatherRender weatherRender=new WeatherRender(null);
        public float Lat=0;
        public float Lon=0;
        public String Guid="";
        public int noteId=-1;
        public Date dateCreate=new Date();

        /**
         * True only when both coordinates are exactly zero, which is the value the intent extras
         * default to.
         */
        public boolean EmptyLocation(float curLat, float curLon){
            return (curLat==0 && curLon==0);
        }

        /**
         * Coordinates match when they format identically; for example, 55.75512 and 55.7549 both
         * format as 55.755 and count as the same place.
         */
        public boolean CompareLocation(float curLat, float curLon){
            return (nf.format(curLat).equals(nf.format(Lat)) && nf.format(curLon).equals(nf.format(Lon)));
        }

    }

    // onStartCommand adds to the queue while the timer thread reads and removes from it.
    private List<LastData> dataList=Collections.synchronizedList(new ArrayList<LastData>());

    /**
     * Extra keys read in onStartCommand and written in WriteData. WEATHER_CREATE is the action
     * name of the broadcast sent after a write.
     */
    public static final String WEATHER_LAT= "lat";
    public static final String WEATHER_LON="lon";
    public static final String WEATHER_GUID="guid";
    public static final String WEATHER_CREATE="weatherCreate";
    public static final String WEATHER_NOTE_ID ="none_id";

    public WeatherService(){
    }

    //Записывает полученные данные в свойствах класса в базу
    //Проверяет если иконка такого типа отсутствует - загружает ее в папку приложения
    private void WriteData(LastData ld){
        // A new helper and database are opened for each write and closed in the finally block, so
        // each call stands alone.
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("note", ld.Guid);
        content.put("windspeed", ld.weatherRender.getWindSpeed());
        content.put("winddeg", ld.weatherRender.getWindDegre());
        content.put("icon", ld.weatherRender.getIconName());
        content.put("sunrise", ld.weatherRender.getSunrise());
        content.put("sunset", ld.weatherRender.getSunset());
        content.put("temperature", ld.weatherRender.getTemp());

        try{
            // The row is inserted before the icon step. A failed download therefore keeps the
            // weather record, though it skips the broadcast below.
            db.insert("weather", null, content);
            String path = ld.weatherRender.getIconName()+".png";
            // The private-files cache is checked first. When the icon is already there, neither
            // the download nor the external copy happens.
            if(!fileExits(path))
            {
                String strUrl="http://openweathermap.org/img/w/"+ld.weatherRender.getIconName()+".png";
                URL url=new URL(strUrl);

                //Загружаем изображение
                InputStream in = url.openConnection().getInputStream();
                Bitmap img = BitmapFactory.decodeStream(in);
                in.close();
                // The decoded bitmap is re-encoded as PNG into private storage under the same name
                // that fileExits checks, so later calls find it.
                FileOutputStream out = openFileOutput(path,MODE_PRIVATE);

                //Записываем изображение в кеш
                img.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();


                try {
                    // The external copy is best-effort: its own catch logs any failure, so the
                    // broadcast still goes out.
                    if(Functions.IO.isExternalStorageWritable()){
                        Resources myRes = getResources();
                        String appFolder = myRes.getString(R.string.db_admin_app_folder);
                        String folder = myRes.getString(R.string.db_admin_iconFolder);
                        String basePath =Environment.getExternalStorageDirectory().getAbsolutePath();
                        File iconDir = new File(basePath +"/"+appFolder+"/"+folder);
                        File fhandle = new File(iconDir, path);
                        // The canonical parent must be the icon directory itself, so a name
                        // containing path parts such as ../ cannot place the file elsewhere. When
                        // the check fails, the copy is skipped.
                        boolean inIconDir = fhandle.getCanonicalFile().getParentFile().equals(iconDir.getCanonicalFile());
                        if(inIconDir && !fhandle.getParentFile().exists()){
                            fhandle.getParentFile().mkdirs();
                        }
                        // An existing external file is never overwritten.
                        if(inIconDir && !fhandle.exists()){
                            fhandle.createNewFile();
                            //Сохраняем сезультаты во внешнее хранилище
                            FileOutputStream fOut = new FileOutputStream(fhandle);
                            img.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.close();
                        }
                    }
                }
                catch(Exception e){
                    Log.d("WriteIcon", e.getMessage());
                }
            }
            // Sent only after the insert and the private icon step finish without an exception.
            // The extra carries the note guid so receivers can tell which note changed.
            Intent intent =new Intent(WEATHER_CREATE);
            intent.putExtra(WEATHER_GUID,ld.Guid);
            sendBroadcast(intent);
        }
        catch(Exception e){
            Log.d("!Write weather",e.getMessage());
        }
        finally {
            db.close();
        }
    }

    /**
     * Reports whether a file of that name can be opened in the app's private files. Any failure,
     * including a missing file, yields false.
     */
    private boolean fileExits(String name){
        boolean res=false;
        try{
                FileInputStream sr = openFileInput(name);
                res=sr!=null;
                sr.close();
        }
        catch(Exception e){res=false;}

        return res;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //При перезапуске сервиса системой intent может быть null
        if(intent==null){
            // With no intent nothing is queued, and the return value is left to the base class.
            return super.onStartCommand(intent, flags, startId);
        }
        // Missing extras default to 0 and -1, which the check below treats as having no location.
        float cLat=intent.getFloatExtra(WEATHER_LAT,0);
        float cLon=intent.getFloatExtra(WEATHER_LON,0);
        String cGuid=intent.getStringExtra(WEATHER_GUID);
        int cNoteId=intent.getIntExtra(WeatherService.WEATHER_NOTE_ID, -1);

        // A request is queued only with a non-empty guid and both coordinates non-zero. A point
        // with exactly zero latitude or longitude is also rejected.
        if((cGuid!=null && !cGuid.equals("")) && ( (cLat!=0) &&  (cLon!=0))){
            //Текущие данные
            final LastData cData=new LastData();
            cData.Lat=cLat;
            cData.Lon=cLon;
            cData.Guid=cGuid;
            cData.noteId=cNoteId;
            dataList.add(cData);

                // Only one timer drains the queue; later requests just append to dataList.
                // isTimerRun is set before the timer is scheduled, so a request arriving before
                // its first run starts no second timer.
                if(!isTimerRun) {
                    isTimerRun=true;
                    Timer timer = new Timer();

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The queue is processed one item per tick, oldest first, every 20
                            // seconds starting immediately.
                            //Если список данных пуст, останавливаем таймер
                            if (dataList.size() == 0) {
                                // Clearing the flag lets the next onStartCommand schedule a fresh
                                // timer, while cancelling stops this one.
                                isTimerRun=false;
                                this.cancel();
                            } else {
                                String               strURL;
                                JSONObject           json;
                                URL                  url;
                                HttpURLConnection    coonect;
                                StringBuffer         data;
                                BufferedReader       reader;

                                //Текущий объект
                                LastData curData = dataList.get(0);

                                // 7200000 ms is two hours. The expired request is dropped
                                // unprocessed, and nothing else happens on this tick.
                                if((new Date().getTime()-curData.dateCreate.getTime()) > 7200000)
                                {
                                     //Если погоду загрузить не удалось в течении двух часов
                                    //Удаляем этот объект из массива
                                    dataList.remove(0);
                                }
                                else {//иначе
                                    // When offline, the tick does nothing and the same request is
                                    // tried again 20 seconds later.
                                    if (isOnline()) {
                                        //Производим запрос данных в сети
                                        strURL = "http://api.openweathermap.org/data/2.5/weather?appid=YOUR_OPENWEATHERMAP_APP_ID&land=ru&lat="
                                                + curData.Lat + "&lon=" + curData.Lon;
                                        try {
                                            url = new URL(strURL);
                                            coonect = (HttpURLConnection) url.openConnection();
                                            reader = new BufferedReader(new InputStreamReader(coonect.getInputStream()));
                                            // The whole response body is read line by line into
                                            // one buffer before parsing.
                                            data = new StringBuffer(1024);
                                            String tmp;
                                            while ((tmp = reader.readLine()) != null) {
                                                data.append(tmp).append("\n");
                                            }
                                            reader.close();
                                            coonect.disconnect();

                                            //Полученные данные помещаем в JSON объект
                                            json = new JSONObject(data.toString());
                                            //Проверяем корректность данных
                                            //Если код ответа не 200, то ошибка получения данных
                                            if (json.getInt("cod") != 200) {
                                                // A code other than 200, like any exception below,
                                                // leaves the request at the head of the queue for
                                                // the next tick.
                                                return;
                                            }
                                        } catch (Exception e) {
                                            Log.d("!Read URL", e.getMessage());
                                            return;
                                        }

                                        //Заполняем данные для записи
                                        curData.weatherRender = new WeatherRender(json);
                                        //изменяем данные погоды для заметки
                                        if (curData.weatherRender.isValid()) {
                                            // WriteData catches its own errors, so after a valid
                                            // parse the request is removed even if the insert or
                                            // icon step failed. An invalid render keeps the
                                            // request queued until it expires.
                                            WriteData(curData);
                                            //Удаляем выбранный объект
                                            dataList.remove(0);
                                        }

                                        // Checked again here so the timer stops right after the
                                        // last request is written, instead of waiting for one more
                                        // empty tick.
                                        if (dataList.size() == 0) {
                                            isTimerRun = false;
                                            this.cancel();
                                        }

                                    }
                                }
                            }
                        }
                    }, 0, 20000);
                }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Online means an active network that is connected or connecting. A missing connectivity
     * service or any exception counts as offline.
     */
    private boolean isOnline(){
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        catch (Exception e){
            Log.d("!isOnline",e.getMessage());
        }
        return false;
    }
}
