/*
 * Custom view that draws a compact card for one record: five rating stars, a moon-phase image and
 * a location icon across the top, then the pressure value centred between the moon and the icon,
 * then the caption, the fish count and the formatted creation date. Each setter stores its value
 * and prepares whatever drawing needs, such as paint colours, the cached date string or decoded
 * bitmaps. It then calls invalidate and requestLayout so the view is remeasured and redrawn. Both
 * constructors call SetPaint before anything else, because onMeasure and onDraw depend on the text
 * sizes and padding it sets. They then run every setter once, so strDate, imgMoon and imgLocation
 * are assigned before the first onDraw.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataCompactView extends View {

    private int mFontColor1;     //Основной цвет текста
    private int mFontColor2;     //Дополнительный цвет текста
    private String mCaption = "";     //Заголовок
    private float mBar;          //Значение давления
    /**
     * Stars are lit by comparing their 1-based index with this value in onDraw, so only 0 to 5
     * gives distinct pictures.
     */
    private int mRating;         //Значение рейтнга
    private int mFishCount;      // Кол во рыбы
    private Date mDateCreate = new Date();    //Дата создания записи
    private float mMoonAge;      //Фаза луны
    private int mRowId = 0;          // rowid в базе
    private boolean mIsLocation; //Есть ли данные по месту

    private Paint paint1 = new Paint(); //Кисть для основного текста
    private Paint paint2 = new Paint(); //Кисть для дополнительного текста

    /**
     * Spacing unit of 3 dp in pixels, set by SetPaint; onMeasure and onDraw build every gap from
     * multiples of it.
     */
    private float padding;

    /**
     * Cached text of mDateCreate, rebuilt only by setDateCreate; onDraw measures and draws it with
     * paint2 on every frame.
     */
    private String strDate; //Строка с текстом даты

    //Ссобственые значения
    public boolean isLocation() {
        return mIsLocation;
    }

    public Date getDateCreate() {
        return mDateCreate;
    }

    public float getBar() {
        return mBar;
    }

    public float getMoonAge() {
        return mMoonAge;
    }

    /**
     * Returns the int rating widened to float.
     */
    public float getRating() {
        return mRating;
    }

    public int getFishCount() {
        return mFishCount;
    }

    public int getFontColor1() {
        return mFontColor1;
    }

    public int getFontColor2() {
        return mFontColor2;
    }

    public int getRowId() {
        return mRowId;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setBar(float bar) {
        mBar = bar;
        invalidate();
        requestLayout();
    }

    public void setCaption(String caption) {
        mCaption = caption;
        invalidate();
        requestLayout();
    }

    public void setDateCreate(Date dateCreate) {
        mDateCreate = dateCreate;
        // The pattern puts the year first, then the day, then the month, then 24-hour time; the
        // result is cached in strDate so onDraw does not format on each draw.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.dd.MM HH:mm");
        strDate = df.format(dateCreate);
        invalidate();
        requestLayout();
    }

    /**
     * Takes milliseconds since the epoch and goes through the Date overload, so strDate is rebuilt
     * the same way.
     */
    public void setDateCreate(long time) {
        setDateCreate(new Date(time));
    }

    public void setFishCount(int fishCount) {
        mFishCount = fishCount;
        invalidate();
        requestLayout();
    }

    public void setFontColor1(int fontColor1) {
        mFontColor1 = fontColor1;
        // The colour also goes into paint1. onDraw still resets paint1's colour for each line from
        // mFontColor1 and mFontColor2, so the field is what governs the drawn text.
        paint1.setColor(fontColor1);
        invalidate();
        requestLayout();

    }

    public void setFontColor2(int fontColor2) {
        mFontColor2 = fontColor2;
        paint2.setColor(fontColor2);
        invalidate();
        requestLayout();
    }

    private Bitmap imgLocation; //Иконка для места координат

    public void setLocation(boolean location) {
        mIsLocation = location;
        // A fresh bitmap is decoded from resources on every call: the green drawable when location
        // data exists and the red one otherwise.
        if (location)
            imgLocation = BitmapFactory.decodeResource(getResources(), R.drawable.bm_locale_green);
        else
            imgLocation = BitmapFactory.decodeResource(getResources(), R.drawable.bm_locale_red);

        invalidate();
        requestLayout();
    }

    private Bitmap imgMoon;

    public void setMoonAge(float moonAge) {
        mMoonAge = moonAge;
        // The moon image is a square 25 dp wide in pixels, the same 25 dp slot that onMeasure
        // reserves for each of the two images and that onDraw uses as the image row height.
        int w = (int) Functions.convertDpToPixel(25,getContext());
        imgMoon = Functions.Drawing.GetMoonImage(w,w,mMoonAge,
                BitmapFactory.decodeResource(getResources(),R.drawable.moon),getContext());
        invalidate();
        requestLayout();
    }

    public void setRating(int rating) {
        mRating = rating;
        invalidate();
        requestLayout();
    }

    public void setRowId(int rowId) {
        mRowId = rowId;
        invalidate();
        requestLayout();
    }

    //Устанавливатем параметры отрисовки
    private void SetPaint() {

        //Устанавливаем параметры кистей и шрифтов для отрисокии
        paint1.setStyle(Paint.Style.FILL_AND_STROKE); //Сплошная заливка
        // paint1 draws the larger serif text (18 dp) and paint2 the smaller italic sans-serif date
        // (12 dp); sizes go through convertDpToPixel so they scale with screen density.
        paint1.setAntiAlias(true); //Чтобы красивше отображался шрифт
        paint1.setTextSize(Functions.convertDpToPixel(18,getContext())); //Размер в dp
        paint1.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL)); //Шрифт

        paint2.setStyle(Paint.Style.FILL_AND_STROKE); //Сплошная заливка
        paint2.setAntiAlias(true); //Чтобы красивше отображался шрифт
        paint2.setTextSize(Functions.convertDpToPixel(12,getContext())); //Размер в dp
        paint2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC)); //Шрифт

        padding =Functions.convertDpToPixel(3,getContext());
    }

    /**
     * Constructor for creation from code: every property gets its default through its setter,
     * which also builds the cached strings and bitmaps.
     */
    public DataCompactView(Context context) {
        super(context);

        //Устанавливаем параметры кистей и шрифтов для отрисокии
        SetPaint();

        setDateCreate(new Date());
        setBar(0);
        setCaption("");
        setFishCount(0);
        setFontColor1(Color.DKGRAY);
        setFontColor2(Color.GRAY);
        setRating(0);
        setMoonAge(0);
        setLocation(false);

    }

    public DataCompactView(Context context, @Nullable  AttributeSet attrs) {
        super(context,attrs);

        // Устнваливаем параметры вьюшки
        SetPaint();

        // Reads the DataCompactView XML attributes; each setter call below supplies the default
        // used when an attribute is absent.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DataCompactView,
                0,0
        );
        try {
            setDateCreate(new Date());
            setBar(a.getFloat(R.styleable.DataCompactView_bar,0));
            // TypedArray.getString returns null when the caption attribute is not set, which is
            // why onDraw checks mCaption for null.
            setCaption(a.getString(R.styleable.DataCompactView_caption));
            setFishCount(a.getInt(R.styleable.DataCompactView_FishCount,0));
            setFontColor1(a.getColor(R.styleable.DataCompactView_FontColor1,Color.DKGRAY));
            setFontColor2(a.getColor(R.styleable.DataCompactView_FontColor2, Color.GRAY));
            setRating(a.getInt(R.styleable.DataCompactView_Rating,0));
            setMoonAge(a.getFloat(R.styleable.DataCompactView_MoonAge,0));
            setLocation(a.getBoolean(R.styleable.DataCompactView_IsLocation,false));

        } finally {
            // Recycled in finally so the TypedArray is released even if a setter throws.
            a.recycle();
        }
    }

    /**
     * Desired width is the view padding plus the suggested minimum, 11 spacing units, two 25 dp
     * images, five 20 dp star slots and the width of a sample number in paint1. At density 1 with
     * padding 3 px, that is 33 + 50 + 100 = 183 px plus the text width. Desired height is 6
     * spacing units, two text heights and one 25 dp image row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Учитываем паддинги со всех сторон
        // Сумма длин подложек
        int desiredWidth = getPaddingLeft()+getPaddingRight() + getSuggestedMinimumWidth() //Стандартный паддинг
                +(int)padding * 11 //Паддинг суммарно
                +(int)Functions.convertDpToPixel(25,getContext())*2 //2 Картинки
                +(int) Functions.convertDpToPixel(20f,getContext())*5; //5 звезд рейтинга

        //Получам прямоугольник для определения размера дополнительного текста
        Rect rect = new Rect();
        String str = "0000,00";
        // The sample string's bounds in the 18 dp font give the width reserved for the pressure
        // text and also the line height counted twice in the desired height.
        paint1.getTextBounds(str,0,str.length(),rect);

        desiredWidth += rect.width(); //Плюс надпись

        int width = resolveSizeAndState(desiredWidth, widthMeasureSpec,1);

        int desiredHeight = getPaddingBottom() +getPaddingTop()
                + (int)padding*6  //Паддинг суммарно
                + 2 * rect.height()  //Двe выстоты шрифта
                + (int)Functions.convertDpToPixel(25,getContext()); //Высота картинок

        int height = resolveSizeAndState(desiredHeight,heightMeasureSpec,0);

        setMeasuredDimension(width,height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Первая линия
        float pointX1 = getPaddingLeft() + padding; //Начало
        // The first star centre lies one padding past pointX1 plus half the 8 dp star radius, so
        // the star's left tip lands on that edge.
        float centerX1 = pointX1 + padding;     //Прикалываем к краю

        float width1 = Functions.convertDpToPixel(25,getContext());
        float width2 = Functions.convertDpToPixel(8,getContext());
        centerX1 = centerX1 + width2/2; // Высчитываем центр фигуры и по нему уже высчитываем ее положения
        float pointY1 = getPaddingTop() + padding; //Верх линии
        // Stars are vertically centred in the 25 dp image row that starts at pointY1.
        float centerY1 = pointY1 + width1/2;

        float px = Functions.convertDpToPixel(1,getContext());

        Paint starPaint = new Paint();
        starPaint.setAntiAlias(true);
        starPaint.setStyle(Paint.Style.FILL);
        starPaint.setStrokeWidth(1);
        // The shadow offset and blur come from the spacing unit, so they scale with density.
        starPaint.setShadowLayer(padding,padding/2,padding/2, Color.BLACK);

        //Рейтинг
        for (int i=0;i<5;i++) {
            // /2 Т.к. при ширине 8 внутренний радиус 4 а внешний 8
            Path s = RatingView.getStar(centerX1, centerY1, width2, width2 / 2);
            // Stars whose 1-based index is at most mRating are yellow and the rest grey; for
            // rating 3, stars 1 to 3 are yellow and 4 and 5 are grey.
            if (mRating>0 && mRating>=(i+1))
                starPaint.setColor(Color.YELLOW);
            else
                starPaint.setColor(Color.GRAY);

            // Each star is filled and then outlined in grey, so the style and colour must be reset
            // before every fill because the outline pass leaves the paint in STROKE mode.
            starPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(s,starPaint);
            starPaint.setStyle(Paint.Style.STROKE);
            starPaint.setColor(Color.GRAY);
            canvas.drawPath(s,starPaint);


            //Центр фигуры сдвигаем
            centerX1 += (width2*2)+padding;

        }

        //Луна
        float moonX = centerX1 + padding;
        // After the loop centerX1 sits one step past the fifth star; the moon bitmap is drawn at
        // its own size from there, with its top on the image row.
        canvas.drawBitmap(imgMoon,moonX,pointY1, starPaint);

        // The location icon slot is a 25 dp square ending one padding before the right padding
        // edge. The icon is inset 2.5 dp on each side, so at density 1 it is scaled into a 20 px
        // square.
        float pointX2 = canvas.getWidth() - getPaddingRight() - (padding+width1);
        centerX1 = pointX2+2.5f*px;
        centerY1 = pointY1 + 2.5f*px;
        width2 = width1-5f*px;
        Rect rec = new Rect((int)centerX1,(int)centerY1,(int)centerX1+(int)width2,(int)centerY1+(int)width2);

        // A null source rect draws the whole bitmap scaled into rec.
        canvas.drawBitmap(imgLocation,null,rec,null);

        //Вторая линия
        paint1.setColor(mFontColor2);
        // Formats with at most one decimal and the default locale's separator, for example 755.38
        // becomes "755.4"; rec is reused to hold this text's bounds.
        NumberFormat nf = new DecimalFormat("###.#");
        String str = nf.format(mBar);

        //Получам прямоугольник для определения размера дополнительного текста
        //Сначала центрируем между картинками
        paint1.getTextBounds(str,0,str.length(),rec);

        pointX2 = pointX2 - padding; //Получения конечной точки
        // moonX and pointX2 become the free gap between the moon and the location icon. The
        // pressure text is centred in that gap by subtracting the bounds' centre from the gap's
        // midpoint, and centred in the image row by subtracting the bounds' vertical centre.
        moonX = moonX + imgMoon.getWidth() + padding; //Начало после луны

        //Центр между картинками с учетом реального размера текста
        canvas.drawText(str,(pointX2-moonX)/2 + moonX - rec.centerX(),width1/2 + pointY1 - rec.centerY(),paint1);

        //Третья линия
        pointY1 += padding * 2 + width1;
        // The third line starts two spacing units below the 25 dp image row.
        paint1.setColor(mFontColor1);
        // width1 is reused as the horizontal span from pointX1 to pointX3, which the fourth and
        // fifth lines split into quarters.
        float pointX3 = canvas.getWidth() - getPaddingRight() - padding -pointX1;
        width1 = pointX3 - pointX1;

        // When the caption is null nothing is drawn, and rec still holds the pressure text's
        // bounds, which then set the gap before the next line.
        if (mCaption != null) {
            paint1.getTextBounds(mCaption, 0, mCaption.length(), rec);

            // The caption is left-aligned one padding in and vertically centred on its own text
            // height below pointY1.
            canvas.drawText(mCaption, pointX1+padding, pointY1+rec.height()/2-rec.centerY(), paint1);
        }

        //Четвертая линия
        pointY1 += rec.height()+padding * 2;
        // The fish count is drawn as the number with a pieces suffix.
        paint1.setColor(mFontColor2);
        str = mFishCount + " шт.";
        paint1.getTextBounds(str, 0, str.length(), rec);
        // With width1 halved, the count is centred at the first quarter of the span and pointX1
        // then moves to the three-quarter point, where the date is centred.
        width1 = width1/2;
        canvas.drawText(str, pointX1 + width1/2 - rec.centerX(), pointY1+rec.height()/2-rec.centerY(), paint1);
        pointX1 = pointX1 + width1/2 + width1;

        //Пятая линия
        paint2.getTextBounds(strDate, 0, strDate.length(), rec);
        // Shifting by the bounds' centre centres the date horizontally on the three-quarter point.
        pointX1 -= rec.centerX();

        //Центрируем по высоте паддинга в конуе
        pointY1 = canvas.getHeight()- getPaddingBottom() - padding - rec.height()/2 - rec.centerY();
        // The date's vertical position comes from the bottom edge (canvas height minus bottom
        // padding and one spacing unit), not from the lines above it.
        canvas.drawText(strDate, pointX1, pointY1, paint2);

    }

}
