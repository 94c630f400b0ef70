package ru.zenrevia.barometr;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Form for a new record: caption, rating, catch rows and description as in DataEdit, and a record
 * card showing whether GPS is on and the coordinates so far.
 */
public class DataAdd extends DataEdit {
    /**
     * Zero until a location arrives; clearData sets them back to zero.
     */
    private float mLat = 0;
    private float mLon = 0;
    private int mAccurecy = 0;
    private DataCompactView locationView;

    public DataAdd(Context context) {
        super(context, R.layout.data_add_layout);
        // DataEdit's catch dialogs use this shared editor, which otherwise only the records screen makes.
        FragmentDataList.mFishEdit = new FishEdit(context);
        locationView = (DataCompactView) findViewById(R.id.data_add_Location);
    }

    /**
     * Empties the form before each new record.
     */
    public void clearData() {
        setCaption("");
        setRating(0);
        setDescription("");
        clearFishContainer();
        // Removals marked on the previous form must not carry over to the next record.
        deletesFish.clear();
        // Set directly rather than through the setters, so the caption is redrawn once, by
        // setAccurecy, with all three at zero.
        mLat = 0;
        mLon = 0;
        setAccurecy(0);
        setGpsStatus(false);
    }

    public float getLat() {
        return mLat;
    }

    public void setLat(float lat) {
        mLat = lat;
        ShowLocation();
    }

    public float getLon() {
        return mLon;
    }

    public void setLon(float lon) {
        mLon = lon;
        ShowLocation();
    }

    public int getAccurecy() {
        return mAccurecy;
    }

    public void setAccurecy(int accurecy) {
        mAccurecy = accurecy;
        ShowLocation();
    }

    public void setGpsStatus(boolean status) {
        locationView.setLocation(status);
    }

    private void ShowLocation() {
        // Up to five decimals with the default locale's separator, e.g. 56.123456 gives
        // "56.12346".
        NumberFormat nf = new DecimalFormat("##.#####");
        locationView.setCaption(nf.format(mLat) + "; " + nf.format(mLon) + " ±" + mAccurecy + " м");
    }
}
