/*
 * Displays one weather reading in an inflated layout: temperature, condition icon, wind direction
 * and speed, sunrise and sunset times, barometer value and a moon image. The temperature, icon and
 * wind setters also store their value in a field that the matching getter returns. The row guid
 * and weather id are only held for callers. ClearData returns every display to placeholders and
 * resets those fields, so a reused view shows no stale reading.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherView extends RelativeLayout {
    private float mWindSpeed=0F;
    private float mWindDeg=0F;
    private String mWetherIcon="";
    private float mTemperature=0F;
    private String mRowGuid;
    private int mWeatherId=-1;

    public WeatherView(Context context){
        super(context);
        initComponent();
    }

    public WeatherView(Context context, AttributeSet attrs){
        super(context, attrs);
        initComponent();
    }

    private void initComponent() {
        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.weather_view_layout,this);
    }

    /**
     * Resets the same views the setters fill. The moon goes back to the plain bitmap rather than
     * an age-shaded one, and row guid and weather id become an empty string and -1.
     */
    public void ClearData(){
        TextView textView=(TextView)findViewById(R.id.weather_temperature);
        textView.setText("--");
        mTemperature=0;

        ImageView weaterImage = (ImageView)findViewById(R.id.weather_image);
        weaterImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.no_weather));
        mWetherIcon="";

        ImageView windImage =(ImageView)findViewById(R.id.weather_WindImage);
        windImage.setRotation(0);
        textView=(TextView)findViewById(R.id.weather_windStrSpeed);
        textView.setText("\u0421");
        mWindDeg=0;

        textView=(TextView)findViewById(R.id.weather_windSpeed);
        textView.setText("--");
        mWindSpeed=0;

        textView=(TextView)findViewById(R.id.weather_sunrise);
        textView.setText("--:--");
        textView=(TextView)findViewById(R.id.weather_sunset);
        textView.setText("--:--");
        textView=(TextView)findViewById(R.id.weather_bar);
        textView.setText("--");

        //Moon img
        weaterImage = (ImageView)findViewById(R.id.weather_moonImg);
        weaterImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.moon));

        mRowGuid="";
        mWeatherId=-1;
    }

    /**
     * The image size is the smaller of the view width and its maximum height, so the square moon
     * bitmap fits. Before layout the width is 0, and 100 pixels is used instead.
     * Functions.Drawing.GetMoonImage builds the picture for the given age from the plain moon
     * resource.
     */
    public void setMoonAge(float age){
        ImageView weaterImage = (ImageView)findViewById(R.id.weather_moonImg);
        //Задаем максимальный размер
        float w=Math.min(weaterImage.getWidth(),weaterImage.getMaxHeight());
        if(w==0){
            w=100;
        }
        weaterImage.setImageBitmap(Functions.Drawing.GetMoonImage((int)w,(int)w,age,
                BitmapFactory.decodeResource(getResources(),R.drawable.moon),
                getContext()));
    }

    public void setBar(float barometr){
        TextView textView=(TextView)findViewById(R.id.weather_bar);
        // Shows at most one fraction digit; for example, 745.36 shows as 745.4, and whole numbers
        // show without a point.
        NumberFormat nf=new DecimalFormat("###.#");
        textView.setText(nf.format(barometr));
    }

    public void setSunset(long time){
        SimpleDateFormat df=new SimpleDateFormat("HH:mm");
        // The time is in seconds and is multiplied by 1000 for Date. It is shown as hours and
        // minutes in the device's default time zone.
        Date cur=new Date(time*1000);
        TextView textView=(TextView)findViewById(R.id.weather_sunset);
        textView.setText(df.format(cur));
    }
    public void setSunrise(long time){
        SimpleDateFormat df=new SimpleDateFormat("HH:mm");
        // Uses the same seconds-to-milliseconds conversion and format as setSunset.
        Date cur=new Date(time*1000);
        TextView textView=(TextView)findViewById(R.id.weather_sunrise);
        textView.setText(df.format(cur));
    }
    public void setWindSpeed(float speed){
        mWindSpeed=speed;
        TextView textView=(TextView)findViewById(R.id.weather_windSpeed);
        NumberFormat nf = new DecimalFormat("###.#");
        textView.setText(nf.format(speed));
    }
    public float getWindSpeed(){return mWindSpeed;}
    /**
     * The arrow image is rotated by the raw angle. The label comes from eight 45-degree sectors
     * centred on the compass points: (22,67], (67,112] and so on up to (292,337]. Angles outside
     * those ranges, such as 350 or 10, fall to the final branch and get the same label as 0. For
     * example, 90 lands in (67,112].
     */
    public void setWindDeg(float deg){
        mWindDeg=deg;
        ImageView windImage =(ImageView)findViewById(R.id.weather_WindImage);
        windImage.setRotation(deg);
        TextView textView=(TextView)findViewById(R.id.weather_windStrSpeed);
        String val="C";
        if(deg>22 && deg<=67){
            val="\u0421-\u0412";
        }
        else
        if(deg>67 && deg<=112){
            val="\u0412";
        }
        else
        if(deg>112 && deg<=157){
            val="\u042e-\u0412";
        }
        else
        if(deg>157 && deg<=202){
            val="\u042e";
        }
        else
        if(deg>202 && deg<=247){
            val="\u042e-\u0417";
        }
        else
        if(deg>247 && deg<=292){
            val="\u0417";
        }
        else
        if(deg>292 && deg<=337){
            val="C-\u0417";
        }
        else
        {
            val="C";
        }
        textView.setText(val);
    }
    public float getWindDeg(){return mWindDeg;}


    /**
     * The private-files cache written by WeatherService is tried first. Only if opening or
     * decoding throws does the method fall back to the external icon folder. If neither location
     * has the file, the previous image stays.
     */
    public void setWetherIcon(String iconName){
        mWetherIcon=iconName;
        ImageView weaterImage = (ImageView)findViewById(R.id.weather_image);

        try {
            String path=iconName + ".png";
            FileInputStream input = getContext().openFileInput(path);
            weaterImage.setImageBitmap(BitmapFactory.decodeStream(input));
            input.close();
        }
        catch (Exception e){
            if(Functions.IO.isExternalStorageWritable()){
                try {
                    Resources myRes = getResources();
                    String appFolder = myRes.getString(R.string.db_admin_app_folder);
                    String folder = myRes.getString(R.string.db_admin_iconFolder);
                    String basePath =Environment.getExternalStorageDirectory().getAbsolutePath();
                    File iconDir = new File(basePath +"/"+appFolder+"/"+folder);
                    File fhandle = new File(iconDir, iconName +".png");
                    // The resolved file must sit directly in the icon folder; otherwise the method
                    // returns without loading anything.
                    if(!fhandle.getCanonicalFile().getParentFile().equals(iconDir.getCanonicalFile())){
                        return;
                    }
                    // Creates the icon folder if it is missing, although no file is written here.
                    // A newly made folder just means the exists test below fails.
                    if(!fhandle.getParentFile().exists()){
                        fhandle.getParentFile().mkdirs();
                    }
                    if(fhandle.exists()){
                        FileInputStream fInp= new FileInputStream(fhandle);
                        weaterImage.setImageBitmap(BitmapFactory.decodeStream(fInp));
                        fInp.close();
                    }
                }catch(Exception ex){
                    // Logs both the private-file error and the external one.
                    Log.d("!Set wether icon",e.getMessage() +"; " +ex.getMessage());
                }
            }
        }
    }
    public String getWetherIcon(){return mWetherIcon;}

    /**
     * Shows one fraction digit plus a degree sign; for example, 20.46 shows as 20.5°.
     */
    public void setTemperatute(float temp){
        NumberFormat nf = new DecimalFormat("###.#");

        TextView textView=(TextView)findViewById(R.id.weather_temperature);
        textView.setText(nf.format(temp) + "°");
        mTemperature=temp;
    }
    public float getTemperature(){return mTemperature;}

    public int getWeatherId(){return mWeatherId;}
    public void setWeatherId(int weatherId){mWeatherId=weatherId;}

    public String getRowGuid() {
        return mRowGuid;
    }

    public void setRowGuid(String mRowGuid) {
        this.mRowGuid = mRowGuid;
    }
}
