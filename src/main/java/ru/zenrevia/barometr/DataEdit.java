/*
 * Compound form for editing one record. It inflates a layout with caption, rating, description,
 * weather block and a list of catch rows, and its getters and setters read or write those child
 * views. Weather values are held in fields and mirrored into views; clicking the weather icon
 * opens a WeatherEdit dialog whose values are written back only on Apply. Catch rows are
 * FishRowView children of fishContainer: adding and editing both use dialogs hosting the shared
 * FragmentDataList.mFishEdit inside curFrame, and flFishAdd keeps a second catch dialog from
 * opening while one is shown. After every row change setFishCount renumbers the rows and refreshes
 * the total, and removed rows accumulate in the public deletesFish list.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class DataEdit extends RelativeLayout implements FishRowView.RowActionListern {

    /**
     * Set while the weather dialog is open so repeated clicks on the weather icon do not stack
     * dialogs; cleared by either dialog button.
     */
    private boolean flWeatherEdit = false;
    /**
     * Shared by the add and edit catch dialogs, since both use the single
     * FragmentDataList.mFishEdit view.
     */
    private boolean flFishAdd = false;

    /**
     * Stays -1 until setRowId is called; in this class it is only stored and returned.
     */
    private int mRowId = -1;

    public void setRowId(int rowId) {
        mRowId = rowId;
    }

    public int getRowId() {
        return mRowId;
    }

    public String getCaption() {
        // Looks the EditText up on each call, so it works only after initComponent has inflated a
        // layout containing data_edit_Caption.
        EditText captionView = (EditText) findViewById(R.id.data_edit_Caption);
        return captionView.getText().toString();
    }

    public void setCaption(String caption) {
        EditText captionView = (EditText) findViewById(R.id.data_edit_Caption);
        captionView.setText(caption);
    }

    RatingView ratingView;

    public int getRating() {
        return ratingView.Rating();
    }

    public void setRating(int rating) {
        ratingView.setRating(rating);
    }

    /**
     * Stored and returned only; clearWeather sets it back to -1.
     */
    private int mWeatherId = -1;

    public int getWeatherId() {
        return mWeatherId;
    }

    public void setWeatherId(int weatherId) {
        mWeatherId = weatherId;
    }

    private float mTemperature = 0;

    /**
     * The view shows at most one decimal plus a degree sign (12.34 becomes "12.3°") while the
     * field keeps the unrounded value.
     */
    public void setTemperatute(float temp) {
        NumberFormat nf = new DecimalFormat("###.#");
        TextView temperature = (TextView) findViewById(R.id.data_edit_temperature);
        temperature.setText(nf.format(temp) + "°");
        mTemperature = temp;
    }

    public float getTemperature() {
        return mTemperature;
    }

    private String mWetherIcon = "";

    /**
     * Lookup order: an empty name shows the no_weather drawable. Otherwise it tries iconName.png
     * in the app's internal files, and on any exception falls back to the same file under the app
     * and icon folders on external storage. If neither source yields a file, the ImageView keeps
     * its previous image.
     */
    public void setWetherIcon(String iconName) {
        mWetherIcon = iconName;
        ImageView weaterImage = (ImageView) findViewById(R.id.data_edit_image);
        // A null iconName throws NullPointerException here because equals is called on it.
        if (mWetherIcon.equals("")) {
            weaterImage.setImageBitmap(BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.no_weather
            ));
        } else {
            try {

                String path =iconName+".png";
                FileInputStream input = getContext().openFileInput(path);

                weaterImage.setImageBitmap(BitmapFactory.decodeStream(input));
                input.close();

            } catch (Exception e) {
                //Пытаемся получить иконку с карты если она есть
                if (Functions.IO.isExternalStorageWritable()) {
                    // Runs only when external storage is writable, so a read-only card is not
                    // searched.
                    try {
                        Resources myRes = getResources();
                        String appFolder = myRes.getString(R.string.db_admin_app_folder);
                        String folder = myRes.getString(R.string.db_admin_iconFolder);

                        String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        basePath = basePath + "/" + appFolder + "/" + folder + "/" + iconName + ".png";

                        File fhandle = new File(basePath);
                        // The icon folder is created if missing even though this path only reads;
                        // the image is then set only if the file already exists.
                        if (!fhandle.getParentFile().exists()) {
                            fhandle.getParentFile().mkdirs();
                        }

                        if (fhandle.exists()) {

                            FileInputStream fInp = new FileInputStream(fhandle);
                            weaterImage.setImageBitmap(BitmapFactory.decodeStream(fInp));
                            fInp.close();
                        }
                    }
                    catch (Exception ex) {
                        // Logs both the internal-storage and external-storage failure messages
                        // together.
                        Log.d("!Set wether icon",e.getMessage()+"; "+ex.getMessage());
                    }
                }
            }
        }
    }

    public String getWetherIcon() { return mWetherIcon;}

    private float mWindDeg = 0;

    public void setWindDeg(float deg) {
        mWindDeg = deg;
        ImageView windImage = (ImageView) findViewById(R.id.data_edit_WindImage);
        // View.setRotation takes degrees clockwise, so the wind arrow turns by the stored
        // direction.
        windImage.setRotation(deg);
    }

    public float getWindDeg() {return mWindDeg;}

    private float mWindSpeed = 0;

    public void setWindSpeed(float speed) {
        mWindSpeed = speed;
        TextView windSpeed = (TextView) findViewById(R.id.data_edit_windSpeed);
        NumberFormat nf = new DecimalFormat("###.#");
        windSpeed.setText(nf.format(speed));
    }

    public float getWindSpeed() {
        return mWindSpeed;
    }

    LinearLayout fishContainer;

    private FishRowView curFishRow; //Строка улова которую в данный момент редактируем

    /**
     * Copies every catch field from a FishView into a new editable row and registers this form as
     * its listener, so delete and edit clicks come back here. setFishCount then renumbers the rows
     * and updates the total.
     */
    public void addFishRow(FishView row) {
        FishRowView rowEdit = new FishRowView(getContext());
        rowEdit.setDataId(row.getDataId());
        rowEdit.setFishID(row.getFishId());
        rowEdit.setCathingId(row.getCathingId());
        rowEdit.setWeigthMax(row.getMaxWeigth());
        rowEdit.setWeigthMin(row.getMinWeight());
        rowEdit.setCount(row.getCount());
        rowEdit.setRowActionListern(this);

        fishContainer.addView(rowEdit);

        setFishCount();
    }

    /**
     * Returns the rows in display order; the cast expects every child of fishContainer to be a
     * FishRowView.
     */
    public ArrayList<FishRowView> getFishRows() {
        ArrayList<FishRowView> arr = new ArrayList<>();
        for (int i = 0; i < fishContainer.getChildCount(); i++) {
            FishRowView row = (FishRowView) fishContainer.getChildAt(i);
            arr.add(row);
        }

        return arr;
    }

    public void clearFishContainer() {
        // deletesFish is not touched here, so clearing the container does not record the removed
        // rows as deleted.
        fishContainer.removeAllViews();
        setFishCount();
    }

    /**
     * Sums every row's count for the total label and gives each row its current index as row id,
     * so ids stay 0..n-1 after deletions. For rows with counts 2, 0 and 5 the label reads "7 шт."
     * and the ids are 0, 1 and 2.
     */
    private void setFishCount() {
        TextView textView = (TextView) findViewById(R.id.data_edit_FishCount);
        int count = 0;
        //Пересчитываем позиции всех элементы
        for (int i = 0; i < fishContainer.getChildCount(); i++) {
            FishRowView row = (FishRowView) fishContainer.getChildAt(i);
            count += row.getCount();
            row.setRowId(i);
        }

        textView.setText(count + " шт.");
    }

    /**
     * Temporary parent for the shared mFishEdit view. Each dialog button removes mFishEdit from it
     * again, because Android refuses to add a view that already has a parent when the next dialog
     * reuses it.
     */
    FrameLayout curFrame;

    @Override
    public void onDeleteRow(FishRowView row) {
        // The removed row is also appended to deletesFish so the caller can see which catches were
        // deleted.
        fishContainer.removeView(row);

        //Множество удаленных уловов
        deletesFish.add(row);
        setFishCount();
    }

    @Override
    public void onEditRow(FishRowView row) {
        // Ignored while another catch dialog is open; the flag is cleared only by a button,
        // because the dialog is not cancelable.
        if (flFishAdd) return;
        flFishAdd = true;
        curFishRow = row;
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setIcon(R.drawable.ic_edit);
        dlg.setTitle("Редактировать улов");
        dlg.setCancelable(false);

        // Loads the row's values into the shared editor before showing it, overwriting whatever
        // the previous dialog left there.
        FragmentDataList.mFishEdit.setFishId(row.getFishID());
        FragmentDataList.mFishEdit.setCathingId(row.getCathingId());
        FragmentDataList.mFishEdit.setMinWeigth(row.getWeigthMin());
        FragmentDataList.mFishEdit.setMaxWeigth(row.getWeigthMax());
        FragmentDataList.mFishEdit.setFishCount(row.getCount());

        curFrame = new FrameLayout(getContext());
        curFrame.addView(FragmentDataList.mFishEdit);

        dlg.setView(curFrame);
        dlg.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                curFrame.removeView(FragmentDataList.mFishEdit);
                flFishAdd = false;
            }
        });
        dlg.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Apply copies the editor's values back into the row that was clicked, held in
                // curFishRow because the listener runs after onEditRow returns.
                curFishRow.setFishID(FragmentDataList.mFishEdit.getFishId());
                curFishRow.setCathingId(FragmentDataList.mFishEdit.getCathingId());
                curFishRow.setWeigthMin(FragmentDataList.mFishEdit.getMinWeigth());
                curFishRow.setWeigthMax(FragmentDataList.mFishEdit.getMaxWeigth());
                curFishRow.setCount(FragmentDataList.mFishEdit.getFishCount());

                setFishCount();
                // Detaching mFishEdit here lets the next dialog add it to a new frame.
                curFrame.removeView(FragmentDataList.mFishEdit);
                flFishAdd = false;
            }
        });

        dlg.show();

    }

    public String getDescription() {
        return ((EditText) findViewById(R.id.data_edit_Desript)).getText().toString();
    }

    public void setDescription(String description) {
        ((EditText) findViewById(R.id.data_edit_Desript)).setText(description);
    }

    //Сбрасывает данные погоды
    public void clearWeather() {
        setTemperatute(0);
        setWeatherId(-1);
        setWetherIcon("");
        setWindSpeed(0);
        setWindDeg(0);

    }

    /**
     * Filled by onDeleteRow and never cleared in this class, so it grows for the lifetime of the
     * form.
     */
    public ArrayList<FishRowView> deletesFish = new ArrayList<FishRowView>();

    public DataEdit(Context context) {
        super(context);

        // Both public constructors inflate the full layout that includes the weather block.
        initComponent(R.layout.data_editt_layout);


    }

    public DataEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        initComponent(R.layout.data_editt_layout);

    }

    /**
     * For DataAdd, whose own form has the caption, rating, catches and description but no weather.
     */
    protected DataEdit(Context context, int layoutId) {
        super(context);

        initComponent(layoutId);
    }

    /**
     * Inflates layoutId into this view and wires the children. The rating view, fish container and
     * add button must exist in every layout used. The weather edit button is null-checked, so
     * layouts without it simply get no weather dialog.
     */
    private void initComponent(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(layoutId, this);

        ratingView = (RatingView) findViewById(R.id.data_edit_Rating);
        ratingView.setRating(0);
        ratingView.setNumStar(5);
        ratingView.setColorSelect(ContextCompat.getColor(getContext(), R.color.Rating_Select));

        ImageView btnWetherEdit = (ImageView) findViewById(R.id.data_edit_btnWeatherEdit);
        if (btnWetherEdit != null) btnWetherEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Редактирование вызывается по клику на иконке погоды
                if (!flWeatherEdit) {
                    // Only one weather dialog can exist at a time; each button resets the flag.
                    flWeatherEdit = true;

                    final WeatherEdit weatherEdit = new WeatherEdit(getContext());
                    // The editor receives the temperature truncated to an int, so 12.7 is shown as
                    // 12.
                    weatherEdit.setTemperature((int) mTemperature);
                    weatherEdit.setWetherIcon(mWetherIcon);
                    weatherEdit.setWindDegrees(mWindDeg);
                    weatherEdit.setWindSpeed(mWindSpeed);
                    // The compass is switched off on creation and again by both buttons, so it is
                    // never left running when the dialog closes.
                    weatherEdit.setCompasEnabled(false);

                    AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                    dlg.setIcon(R.drawable.ic_edit);
                    dlg.setTitle("Редактирование погоды");
                    dlg.setCancelable(false);

                    dlg.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The weather values reach the form only through these setters on
                            // Apply; Cancel leaves the fields and views unchanged.
                            weatherEdit.setCompasEnabled(false); //Отключаем компас
                            //Если нажали приминить то сохраняем все данные в текущем фрейме
                            setTemperatute(weatherEdit.getTemperature());
                            setWetherIcon(weatherEdit.getWetherIcon());
                            setWindDeg(weatherEdit.getWindDegrees());
                            setWindSpeed(weatherEdit.getWindSpeed());
                            flWeatherEdit = false;
                        }
                    });
                    dlg.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            weatherEdit.setCompasEnabled(false); //Отключаем компас
                            flWeatherEdit = false;
                        }
                    });
                    dlg.setView(weatherEdit);
                    dlg.create();
                    dlg.show();
                }
            }
        });

        //Контейнер строк улова
        fishContainer = (LinearLayout) findViewById(R.id.data_edit_FishContainer);
        // The add button must exist in every inflated layout, since it is used without a null
        // check.
        ImageView btnAddFish = (ImageView) findViewById(R.id.data_edit_btnAddFish);
        //Галвное волшебство строк уловов
        btnAddFish.setOnClickListener(new OnClickListener() {
            // A new catch is created only on Add; Cancel just detaches the shared editor and
            // clears the flag.
            @Override
            public void onClick(View v) {
                //Добавление улова
                if (flFishAdd) return;
                // Set before building the dialog so a double tap cannot open two dialogs sharing
                // mFishEdit.
                flFishAdd = true;

                AlertDialog.Builder dlgAddFish = new AlertDialog.Builder(getContext());
                dlgAddFish.setIcon(R.drawable.add_icon_green);
                dlgAddFish.setTitle("Добавить улов");
                dlgAddFish.setCancelable(false);

                dlgAddFish.setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The new row takes the editor's values at the moment Add is pressed and
                        // is registered with this form so its delete and edit actions are handled
                        // here.
                        FishRowView row = new FishRowView(getContext());
                        row.setFishID(FragmentDataList.mFishEdit.getFishId());
                        row.setCathingId(FragmentDataList.mFishEdit.getCathingId());
                        row.setWeigthMin(FragmentDataList.mFishEdit.getMinWeigth());
                        row.setWeigthMax(FragmentDataList.mFishEdit.getMaxWeigth());
                        row.setCount(FragmentDataList.mFishEdit.getFishCount());
                        row.setRowActionListern(DataEdit.this);
                        fishContainer.addView(row);

                        setFishCount();

                        curFrame.removeView(FragmentDataList.mFishEdit);
                        flFishAdd = false;
                    }
                });
                dlgAddFish.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        curFrame.removeView(FragmentDataList.mFishEdit);
                        flFishAdd = false;
                    }
                });
                // The shared editor is cleared so a new catch does not start with the values left
                // by the last add or edit; it is then placed in a fresh frame because a view can
                // have only one parent.
                FragmentDataList.mFishEdit.ClearData();
                curFrame = new FrameLayout(getContext()); //Создаем контейнерный фрейм
                curFrame.addView(FragmentDataList.mFishEdit);
                dlgAddFish.setView(curFrame);
                dlgAddFish.show();
            }
        });


    }

}
