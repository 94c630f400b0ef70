/*
 * Shows one selectable weather icon: a radio button, the icon's file name as text, and the icon
 * bitmap read from the app's private files. The owner sets a row id and a listener. When the radio
 * button becomes checked, the row reports its id through that listener. Unchecking the other rows
 * is left to the owner.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;

public class WeatherIconRow extends RelativeLayout {
    /**
     * Stays -1 until the owner assigns the row's position with setRowId.
     */
    private int mRowId = -1;
    private String mWetherIcon="";
    private OnSelectChangeListern listern;
    RadioButton radioButton;

    public WeatherIconRow(Context context) {
        super(context);
        initComponents();
    }

    public WeatherIconRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    private void initComponents(){
        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.weather_icon_row,this);

        radioButton=(RadioButton) findViewById(R.id.weather_icon_row_radioButton);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Only the transition to checked is reported. listern is called without a null
                    // test, so it must be set before the button can be checked.
                    listern.onSelectId(mRowId);
                }
            }
        });
    }

    public int getRowId() {
        return mRowId;
    }

    public void setRowId(int rowId) {
        this.mRowId = rowId;
    }
    /**
     * An empty name marks the "no icon" row, and the label then shows the fixed undefined text
     * instead of a file name. Otherwise a name such as 01d becomes 01d.png. The same label string
     * is the private file the bitmap is read from. If opening or decoding fails, the error is
     * logged and the image is left as it was.
     */
    public void setWetherIcon(String iconName){
        mWetherIcon=iconName;
        String val="Не определено";
        if(!iconName.equals("")) {
            val=iconName + ".png";
        }
        TextView textView=(TextView)findViewById(R.id.weather_icon_row_Text);
        textView.setText(val);

        ImageView weaterImage = (ImageView)findViewById(R.id.weather_icon_row_Icon);

        try {
            FileInputStream input = getContext().openFileInput(val);
            weaterImage.setImageBitmap(BitmapFactory.decodeStream(input));
            input.close();
        }
        catch (Exception e){
            Log.d("!Set wether icon",e.getMessage());
        }
    }
    public String getWetherIcon(){return mWetherIcon;}

    public RadioButton getRadioButton(){
        return radioButton;
    }

    public void setOnSelectChangeListern(OnSelectChangeListern l){
        listern=l;
    }

    public interface OnSelectChangeListern{
        public void onSelectId(int id);
    }
}
