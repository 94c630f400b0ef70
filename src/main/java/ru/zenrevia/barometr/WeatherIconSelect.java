/*
 * Builds a single-choice list of the weather icons cached in the app's private files: one blank
 * row for "no icon", then one WeatherIconRow per .png file. Each row's id is its child index.
 * Every row's listener unchecks all the other rows, which gives radio-group behaviour across
 * separately inflated rows. getSelectIcon reads the choice back by scanning for the checked row.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WeatherIconSelect extends RelativeLayout {
    LinearLayout container;

    public WeatherIconSelect(Context context){
        super(context);
        initComponents();
    }

    public WeatherIconSelect(Context context, AttributeSet attrs){
        super(context,attrs);
        initComponents();
    }

    private void initComponents(){
        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.weather_icon_view,this);
        container=(LinearLayout)findViewById(R.id.weather_icon_view_Container);

        // Example: the files 01d.png, notes.db and 10n.png give row 0 (blank), row 1 (01d) and row
        // 2 (10n). Non-PNG files are skipped, and row order follows the order fileList returns.
        String[] fileNames=getContext().fileList();
        WeatherIconRow wetherIconRow;
        wetherIconRow=new WeatherIconRow(getContext());
        container.addView(wetherIconRow);
        for(int i=0;i<fileNames.length;i++){
            if(fileNames[i].endsWith(".png")){
                String icon=fileNames[i].replace(".png","");
                wetherIconRow=new WeatherIconRow(getContext());
                wetherIconRow.setWetherIcon(icon);
                container.addView(wetherIconRow);
            }
        }
        // Ids are assigned only after all rows are added, so each id equals the row's index in
        // container. The listener relies on this when it compares ids.
        for(int i=0;i<container.getChildCount();i++){
            wetherIconRow=(WeatherIconRow) container.getChildAt(i);
            wetherIconRow.setRowId(i);
            wetherIconRow.setOnSelectChangeListern(new WeatherIconRow.OnSelectChangeListern() {
                @Override
                public void onSelectId(int id) {
                        WeatherIconRow cont;
                        for(int c = 0; c < container.getChildCount(); c++){
                            cont=(WeatherIconRow)container.getChildAt(c);
                            if(cont.getRowId()!=id){
                                cont.getRadioButton().setChecked(false);
                            }
                    }
                }
            });
        }

    }

    /**
     * Row 0 is skipped, so choosing the blank row and choosing nothing both return an empty
     * string. Otherwise the icon name of the first checked row is returned.
     */
    public String getSelectIcon(){
        String wetherIcon="";
        WeatherIconRow wetherIconRow;
        for(int i=0;i<container.getChildCount();i++)
        {
            wetherIconRow=(WeatherIconRow) container.getChildAt(i);
            if(i==0){
                continue;
            }
            if(wetherIconRow.getRadioButton().isChecked()) {
                wetherIcon=wetherIconRow.getWetherIcon();
                break;
            }
        }
          return wetherIcon;
    }
}
