/*
 * Compound form for one caught fish: it inflates its layout and fills a fish spinner with
 * icon-and-name rows from FishType in sorted order. Getters and setters cover the fish, catching
 * method, weight range and count fields. The fish spinner works by position, and inds maps each
 * position to its fish id, so getFishId and setFishId translate both ways. fishRows is static and
 * shared by every instance, and each constructor clears and refills it.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class FishEdit extends RelativeLayout {
    /**
     * Shared by all instances and backing every FishAdapter, so building a new FishEdit replaces
     * the rows that earlier ones show.
     */
    private static final List<FishRow> fishRows = new ArrayList<FishRow>();
    /**
     * inds[i] is the fish id shown at spinner position i.
     */
    private int[] inds;
    Spinner fishSelect;

    public FishEdit(Context context) {
        super(context);
        initConnection();
    }

    public FishEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConnection();
    }

    /**
     * Must run before any getter or setter, since they look up views in the layout inflated here,
     * and fishSelect is assigned here.
     */
    public void initConnection(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fish_edit_view, this);
        int i;
        FishType fishType = new FishType(getContext());
        inds = fishType.getSortedIndex();
        // Cleared first so repeated construction does not duplicate entries.
        fishRows.clear();
        for (i = 0; i< inds.length; i++){
            // FishType acts as a cursor: setId selects the entry whose bitmap and text are read
            // next.
            fishType.setId(inds[i]);
            fishRows.add(new FishRow(fishType.getBitmap(),fishType.getText()));
        }
        fishSelect = (Spinner) findViewById(R.id.fish_edit_view_fishSelect);
        ArrayAdapter<FishRow> fishAdapter = new FishAdapter(getContext());
        fishSelect.setAdapter(fishAdapter);
    }

    private static class FishRow{
        public final Bitmap img;
        public final String name;

        public FishRow(Bitmap img, String name) {
            this.img = img;
            this.name = name;
        }
    }

    /**
     * The closed spinner and its dropdown use the same row layout, reusing a recycled view when
     * one is passed in.
     */
    private class FishAdapter extends ArrayAdapter<FishRow> {
        public FishAdapter(Context context) {
            super(context, R.layout.fishname_row, fishRows);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FishRow row = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fishname_row, null);
            }
            final ImageView img = (ImageView) convertView.findViewById(R.id.fishName_img);
            img.setImageBitmap(row.img);
            final TextView text = (TextView) convertView.findViewById(R.id.fishName_text);
            text.setText(row.name);
            return convertView;
        }


        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            FishRow row = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fishname_row, null);
            }
            final ImageView img = (ImageView) convertView.findViewById(R.id.fishName_img);
            img.setImageBitmap(row.img);
            final TextView text = (TextView) convertView.findViewById(R.id.fishName_text);
            text.setText(row.name);
            return convertView;

        }
    }

    /**
     * Puts both spinners back on their first item and empties the three text fields.
     */
    public void ClearData()
    {
        fishSelect.setSelection(0);
        Spinner catchingId = (Spinner) findViewById(R.id.fish_edit_view_cathingSelect);
        catchingId.setSelection(0);
        ((EditText) findViewById(R.id.fish_edit_view_minWeigth)).setText("");
        ((EditText) findViewById(R.id.fish_edit_view_maxWeigth)).setText("");
        ((EditText) findViewById(R.id.fish_edit_view_count)).setText("");
    }

    /**
     * Empty or non-numeric text yields 0; the weight getters below behave the same.
     */
    public int getFishCount()
    {
        int res = 0;
        try{
            res = Integer.parseInt(((EditText)findViewById(R.id.fish_edit_view_count)).getText().toString());
        }catch (Exception e){
        }
        return res;
    }
    public void setFishCount(int fishCount)
    {
        ((EditText)findViewById(R.id.fish_edit_view_count)).setText("" + fishCount);
    }

    public float getMaxWeigth()
    {
        float res = 0;
        try{
            res = Float.parseFloat(((EditText)findViewById(R.id.fish_edit_view_maxWeigth)).getText().toString());
        }catch (Exception e){
        }
        return res;
    }
    public void setMaxWeigth(float maxWeigth)
    {
        // At most one decimal place and no forced zeros, e.g. 2.0 shows as "2" and 2.34 as "2.3".
        // A comma of the default locale becomes a dot, which getMaxWeigth can parse.
        NumberFormat nf = new DecimalFormat("###.#");
        ((EditText)findViewById(R.id.fish_edit_view_maxWeigth)).setText(nf.format(maxWeigth).replace(",", "."));
    }

    public float getMinWeigth()
    {
        float res = 0;
        try{
            res = Float.parseFloat(((EditText)findViewById(R.id.fish_edit_view_minWeigth)).getText().toString());
        }catch (Exception e){
        }
        return res;
    }
    /**
     * Same one-decimal, dot-separated formatting as setMaxWeigth.
     */
    public void setMinWeigth(float minWeigth)
    {
        NumberFormat nf = new DecimalFormat("###.#");
        ((EditText)findViewById(R.id.fish_edit_view_minWeigth)).setText(nf.format(minWeigth).replace(",", "."));
    }

    /**
     * The catching spinner position is used directly as the id, with no mapping like inds.
     */
    public int getCathingId()
    {
        int res;
        Spinner catchingId = (Spinner) findViewById(R.id.fish_edit_view_cathingSelect);
        res = catchingId.getSelectedItemPosition();
        return res;
    }
    public void setCathingId(int cathingId)
    {
        Spinner catchingId = (Spinner) findViewById(R.id.fish_edit_view_cathingSelect);
        catchingId.setSelection(cathingId);
    }

    public int getFishId()
    {
        int res;
        int index = fishSelect.getSelectedItemPosition();
        res = inds[index];
        return res;
    }
    /**
     * Reverse lookup through inds; an id that is not present selects position 0.
     */
    public void setFishId(int fishId)
    {
        int index = 0;
        int i;
        for (i = 0; i< inds.length; i++){
            if(fishId == inds[i]) {
                index = i;
                break;
            }
        }
        fishSelect.setSelection(index);
    }
}
