/*
 * A custom View that draws one catch entry on a single line. On the left is the fish bitmap, drawn
 * as a square as tall as the content area. From the right edge inward come the count in a
 * fixed-width column, a divider, the "от"/"до" weight range on two lines, another divider, and a
 * centred column with the fish name above the catching type in parentheses. Every setter except
 * setDataId stores its value, then calls invalidate and requestLayout. onMeasure asks for a height
 * of just the font size plus vertical padding.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class FishView extends View {
    private FishType mFishType;
    private int mFontColor;
    private int mFontSize;
    private int mCount;
    private int mFishId;
    private float mMaxWeigth;
    private float mMinWeight;
    private int mCathingId;
    /**
     * Defaults to -1 in both constructors, because only the field initializer sets it.
     */
    private int mDataId = -1;

    public FishView(Context context) {
        super(context);
        mFishType = new FishType(context);
        this.mCount = 0;
        this.mFishId = 0;
        this.mFontColor = Color.BLACK;
        this.mFontSize = (int) Functions.convertDpToPixel(16, context);
        this.mMaxWeigth = 0;
        this.mMinWeight = 0;
        this.mCathingId = 0;
    }

    /**
     * Reads the values from XML attributes. font_size is read as an integer in dp and converted to
     * pixels, defaulting to 16 dp. setId on the FishType loads the matching name and bitmap.
     */
    public FishView(Context context,  @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mFishType = new FishType(context);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.FishView,
                0, 0);

        try {
            this.mCount = a.getInt(R.styleable.FishView_count, 0);
            this.mFishId = a.getInt(R.styleable.FishView_fish_id, 0);
            this.mFishType.setId(this.mFishId);
            this.mFontColor = a.getColor(R.styleable.FishView_fish_font_color, Color.BLACK);
            this.mFontSize = (int) Functions.convertDpToPixel(a.getInt(R.styleable.FishView_font_size, 16), context);
            this.mMaxWeigth = a.getFloat(R.styleable.FishView_weigth_max, 0);
            this.mMinWeight = a.getFloat(R.styleable.FishView_weigth_min, 0);
            this.mCathingId = a.getInt(R.styleable.FishView_cathing_id, 0);
        } finally {
            // The TypedArray is recycled even if reading an attribute throws.
            a.recycle();
        }
    }

    public void setCathingId(int cathingId) {
        this.mCathingId = cathingId;
        invalidate();
        requestLayout();
    }
    public int getCathingId() {
        return mCathingId;
    }
    public void setMaxWeigth(float weigth) {
        this.mMaxWeigth = weigth;
        invalidate();
        requestLayout();
    }
    public float getMaxWeigth() {
        return mMaxWeigth;
    }
    public void setMinWeight(float weigth) {
        this.mMinWeight = weigth;
        invalidate();
        requestLayout();
    }
    public float getMinWeight() {
        return mMinWeight;
    }
    public void setFontColor(int color)
    {
        this.mFontColor = color;
        invalidate();
        requestLayout();
    }
    public void setFishId(int id){
        this.mFishId = id;
        mFishType.setId(id);
        invalidate();
        requestLayout();
    }
    public int getFishId() {
        return mFishId;
    }
    public void setCount(int count)
    {
        this.mCount = count;
        invalidate();
        requestLayout();
    }
    public int getCount()
    {
        return mCount;
    }
    public void setFontSize(int size)
    {
        // Takes the size in dp, as the XML attribute does, and stores it in pixels.
        this.mFontSize = (int) Functions.convertDpToPixel(size, getContext());
        invalidate();
        requestLayout();
    }

    public int getDataId() {
        return mDataId;
    }

    public void setDataId(int dataId) {
        this.mDataId = dataId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired width is horizontal padding plus the suggested minimum width, and the
        // desired height is mFontSize plus vertical padding. resolveSizeAndState applies the
        // parent's constraints: under EXACTLY it uses the spec size, and under AT_MOST it uses the
        // smaller value and flags MEASURED_STATE_TOO_SMALL.
        int w = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        int h = resolveSizeAndState(mFontSize + getPaddingBottom() + getPaddingTop(), heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float rigth = canvas.getWidth() - getPaddingRight();
        float bottom = canvas.getHeight() - getPaddingBottom();

        CatchingType catchingType = new CatchingType();
        // w is the content height, so the bitmap is scaled into a square w by w at the top-left of
        // the content area.
        float w = bottom - top;
        canvas.drawBitmap(mFishType.getBitmap(), null, new RectF(left, top, left + w, top + w), null);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(mFontColor);
        paint.setTextSize(mFontSize);
        paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        String string = mFishType.getText();

        Rect rect = new Rect();
        paint.getTextBounds(string, 0, string.length(), rect);

        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setStyle(Paint.Style.FILL_AND_STROKE);
        paint1.setColor(mFontColor);
        paint1.setTextSize(mFontSize / 2);
        paint1.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        // left moves past the bitmap plus a 4 dp gap and later bounds the name column on the left.
        left += w + Functions.convertDpToPixel(4, getContext());

        Paint pStroke = new Paint();
        pStroke.setAntiAlias(true);
        pStroke.setStyle(Paint.Style.STROKE);
        pStroke.setColor(Color.LTGRAY);
        pStroke.setStrokeWidth(2);
        pStroke.setShadowLayer(5, 2, 2, Color.BLACK);

        // The count is drawn at 1.25 times the font size, so 16 px becomes 20 px. Its column width
        // comes from the sample " 0000 " plus 4 dp, so it does not change with the number of
        // digits.
        paint.setTextSize(mFontSize + mFontSize / 4);
        string = " 0000 ";
        paint.getTextBounds(string,0, string.length(), rect);
        w = rect.width() + Functions.convertDpToPixel(4, getContext());
        string = ("" + mCount);
        paint.getTextBounds(string,0, string.length(), rect);
        // rigth - w/2 is the column centre, and subtracting rect.centerX centres the text on it.
        // Adding half the content height to top and subtracting rect.centerY, which is negative
        // for text above the baseline, centres the text vertically.
        float tLeft = rigth - (w/2 + rect.centerX());
        float tTop = (bottom-top)/2 + top - rect.centerY();
        canvas.drawText(string, tLeft, tTop, paint);

        rigth -= w + Functions.convertDpToPixel(4, getContext());
        canvas.drawLine(rigth, top + 5, rigth, bottom - 5, pStroke);
        rigth -= Functions.convertDpToPixel(4, getContext());
        // The weight column is sized from the sample string, not from the actual values. Both
        // lines reuse the same tLeft, taken from the sample's bounds, so they share a left edge.
        // The first line sits at a quarter of the height and the second at three quarters.
        string = ("от 20.00 кг.");
        paint1.getTextBounds(string,0, string.length(), rect);
        string = ("от " + mMinWeight + " кг.");
        w = rect.width() + Functions.convertDpToPixel(4, getContext());
        tLeft = rigth - (w/2 + rect.centerX());
        tTop = (bottom-top)/4 + top - rect.centerY();
        canvas.drawText(string, tLeft, tTop, paint1);
        tTop += (bottom-top)/2;
        string = ("до " + mMaxWeigth + " кг.");
        canvas.drawText(string, tLeft, tTop, paint1);

        rigth -= w + Functions.convertDpToPixel(4, getContext());
        canvas.drawLine(rigth, top + 5, rigth, bottom - 5, pStroke);
        rigth -= Functions.convertDpToPixel(4, getContext());
        // The name column spans whatever width is left between left and rigth.
        w = rigth - left;
        string = ("(" + catchingType.GetValue(mCathingId) + ")");
        paint1.getTextBounds(string,0, string.length(), rect);
        // bottom moves up by a quarter of the content height. The catching type is centred on that
        // line, and the name on half the distance from top to it, without adding top.
        bottom = bottom - (bottom-top)/4;
        tLeft = rigth - (w/2 + rect.centerX());
        tTop = bottom - rect.centerY();
        canvas.drawText(string, tLeft, tTop, paint1);

        string = mFishType.getText();
        // The paint is reset to the normal font size, because it was enlarged earlier for the
        // count.
        paint.setTextSize(mFontSize);
        paint.getTextBounds(string, 0, string.length(), rect);
        tLeft = rigth - (w/2 + rect.centerX());
        tTop = (bottom-top)/2 - rect.centerY();
        canvas.drawText(string, tLeft, tTop, paint);
    }
}
