/*
 * Parses one current-weather JSON response into the values a note needs: icon code, temperature in
 * Celsius, wind speed and direction, sunrise and sunset times, and city name. Any missing key or
 * type error makes the whole parse fail. isValid then reports false, so callers can ignore the
 * partly filled values.
 */
package ru.zenrevia.barometr;

import android.util.Log;

import org.json.JSONObject;

public class WeatherRender {
    /**
     * Becomes true only after every field has been read, as the last step of the try block.
     */
    private boolean mValid=false;
    protected String mCityName="";
    protected String mIconName="";
    float mTemp=0, mWindSpeed=0, mWindDegre=0;
    long mSunrise=0, mSunset=0;


    public WeatherRender(JSONObject json){
        try {
            mIconName=json.getJSONArray("weather").getJSONObject(0).getString("icon");
            // The response temperature is in kelvin; for example, 293.15 becomes 20.0 after the
            // subtraction below.
            mTemp=(float)json.getJSONObject("main").getDouble("temp");
            //Конвертируем в градусы цельсия
            mTemp=mTemp-273.15f;

            JSONObject concreteData=json.getJSONObject("wind");
            this.mWindSpeed=(float) concreteData.getDouble("speed");
            this.mWindDegre=(float) concreteData.getDouble("deg");

            //Восход/Закат
            concreteData=json.getJSONObject("sys");
            // Sunrise and sunset are kept as the raw numbers from the response. WeatherView
            // multiplies them by 1000, treating them as seconds.
            this.mSunrise=concreteData.getLong("sunrise");
            this.mSunset=concreteData.getLong("sunset");

            mCityName= json.getString("name");
            //Помечаем, что состояние валидно
            mValid=true;
        }
        catch (Exception e){
            Log.d("!WeatherRender",e.getMessage());
            mValid=false;
        }
    }

    public long getSunrise() {
        return mSunrise;
    }

    public long getSunset() {
        return mSunset;
    }

    public float getWindSpeed() {
        return mWindSpeed;
    }

    public float getWindDegre() {
        return mWindDegre;
    }

    public float getTemp() {
        return mTemp;
    }

    public String getIconName() {
        return mIconName;
    }

    public String getCityName() {
        return mCityName;
    }

    public boolean isValid(){return mValid;}
}
