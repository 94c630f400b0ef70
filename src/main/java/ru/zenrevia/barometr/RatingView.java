/*
 * Draws a row of five-pointed stars and lets touch set an integer rating from zero to the star
 * count. The constructor reads colours, star count and rating from XML attributes, and the setters
 * change them and redraw. onMeasure asks for 28dp per star. onDraw computes the cell geometry and
 * stores it in edge, padding, left and rigth, and onTouchEvent maps the touch x back to a rating
 * through those same fields, so touches depend on the last draw. Both setRating and a touch that
 * sets the rating call the registered listener.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RatingView extends View
{

	private int     mColorSelect        = Color.RED;   // цвет рейтинга
	private int     mColorNoSelect      = Color.GRAY;  // цвет не выбраного рейтинга
	private int     mNumStar            = 3;           // максимальная величина рейтинга
	private boolean mIsIndicator        = false;       // рейтинг можно менять или нет
	private int     mRating             = 1;           // текущий рейтинг

    /**
     * Side of one square star cell in pixels, set in onDraw from the canvas height minus vertical
     * padding; padding is the 2dp gap between cells.
     */
    private int edge;
    private int padding;
    /**
     * Start and end x of the star row, written by onDraw and read by onTouchEvent to clamp touches
     * to zero or the full count.
     */
    private int left;
    private int rigth;

    /**
     * Called with no arguments, so a listener reads the new value through Rating().
     */
    OnRatingChangeListener mListener;

    //----------------------------------------------------------------------------------------------
    public RatingView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        // Attributes are read by index in the styleable array: 0 star count, 1 indicator flag, 2
        // rating, 3 selected colour, 4 unselected colour.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RatingView, 0, 0);

        try
        {
            mColorSelect    = a.getColor(3, Color.RED);
            mColorNoSelect  = a.getColor(4, Color.GRAY);
            mNumStar        = a.getInt(0, 3);
            mIsIndicator    = a.getBoolean(1, false);
            mRating         = a.getInt(2, 0);
        }
        finally
        {
            // Recycled in finally so the TypedArray goes back to the pool even if a getter throws.
            a.recycle();
        }


    }

    //----------------------------------------------------------------------------------------------
    public void setRatingChangeListener(OnRatingChangeListener eventListener)
    {
        mListener = eventListener;
    }

    //----------------------------------------------------------------------------------------------
    public int ColorSelect()
    {
        return mColorSelect;
    }

    //----------------------------------------------------------------------------------------------
    public void setColorSelect(int colorSelect)
    {
        mColorSelect = colorSelect;
        this.invalidate();
        this.requestLayout();
    }

    //----------------------------------------------------------------------------------------------
    public int ColorNoSelect()
    {
        return mColorNoSelect;
    }

    //----------------------------------------------------------------------------------------------
    public void setColorNoSelect(int colorNoSelect)
    {
        mColorNoSelect = colorNoSelect;
        this.invalidate();
        this.requestLayout();
    }

    //----------------------------------------------------------------------------------------------
    public int NumStar()
    {
        return mNumStar;
    }

    //----------------------------------------------------------------------------------------------
    public void setNumStar(int numStar)
    {
        // requestLayout matters here, since onMeasure's minimum width grows by 28dp per star.
        mNumStar = numStar;
        this.invalidate();
        this.requestLayout();
    }

    //----------------------------------------------------------------------------------------------
    public boolean IsIndicator()
    {
        return mIsIndicator;
    }

    //----------------------------------------------------------------------------------------------
    public void setIndicator(boolean isIndicator)
    {
        mIsIndicator = isIndicator;
        this.invalidate();
        this.requestLayout();
    }

    //----------------------------------------------------------------------------------------------
    public int Rating()
    {
        return mRating;
    }

    //----------------------------------------------------------------------------------------------
    public void setRating(int rating)
    {
        mRating = rating;
        // The listener fires on every call, even when the value is unchanged, and before the
        // redraw.
        OnRatingChange();
        this.invalidate();
        this.requestLayout();
    }
    //----------------------------------------------------------------------------------------------
    private void OnRatingChange()
    {
        if (mListener != null) mListener.onEvent();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: 3 stars at a density where 28dp is 56px, with no padding, give a minimum width
        // of 168px; resolveSizeAndState lets the parent's spec override it.
        int minw = getPaddingLeft() + getPaddingRight() + mNumStar * (int) Functions.convertDpToPixel(28, getContext());
        int w = resolveSizeAndState(minw, widthMeasureSpec, 1);

        // Height asks for 25dp plus vertical padding, so the stars keep 25dp.
        int minh = (int) Functions.convertDpToPixel(25, getContext()) + getPaddingBottom() + getPaddingTop();
        int h = resolveSizeAndState(minh, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Cell size follows the drawn height, so a taller view draws bigger stars and a wider row
        // without measuring again.
        edge = canvas.getHeight() - (getPaddingBottom() + getPaddingTop());
        // edge / 2 is integer division before widening to float, so an edge of 51 gives radius 25;
        // the inner radius is half of that.
        float radius = edge / 2;
        float iRadius = radius / 2;
        padding = (int) Functions.convertDpToPixel(2, getContext());

        // Total row width; cells are separated by padding. With 3 stars, edge 50 and padding 4:
        // 3*50 + 2*4 = 158.
        int w = mNumStar * edge + ((mNumStar - 1) * padding);                               // длина рейтинга
        // Centres the row between the side paddings. Example: width 200, no padding and a row of
        // 158 give left 21 and rigth 179.
        left = getPaddingLeft() + (canvas.getWidth() - (getPaddingLeft() + getPaddingRight()) - w) / 2;        // начало рейтинга
        rigth = left + w;

        int y = getPaddingTop() + (int) radius;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // тень и контур звезды
        paint.setShadowLayer(padding, padding/2, padding/2, Color.BLACK);
        // Second paint strokes a gray outline over each star after the shadowed fill is drawn.
        Paint paint1 = new Paint();
        paint1.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint1.setColor(Color.GRAY);

        for (int i = 0; i < mNumStar; i++)
        {
            // Star i is drawn centred in its cell, the cell that onTouchEvent gives rating i+1.
            int x = left + edge * i + padding * i + edge / 2;
            Path path = getStar(x, y, radius, iRadius);
            // Rating 2 of 3 fills stars 0 and 1 with the selected colour and leaves star 2
            // unselected; rating 0 leaves every star unselected.
            if( mRating > 0 && mRating >= i+1)
                paint.setColor(mColorSelect);
            else
                paint.setColor(mColorNoSelect);

            canvas.drawPath(path, paint);
            canvas.drawPath(path, paint1);
        }
    }

    //----------------------------------------------------------------------------------------------
    public static Path getStar(float x, float y, float radius, float innerRadius)
    {
        // Builds ten vertices: an outer point every 72 degrees starting at angle 0, straight right
        // of the centre, each followed by an inner point 36 degrees further on at innerRadius.
        // Screen y grows downward, so the angles advance clockwise.
        int numOfPt = 5;
        double section = 2.0 * Math.PI / numOfPt;
        Path mPath = new Path();

        mPath.moveTo((float) (x + radius * Math.cos(0)), (float) (y + radius * Math.sin(0)));
        mPath.lineTo((float) (x + innerRadius * Math.cos(0 + section / 2.0)), (float) (y + innerRadius * Math.sin(0 + section / 2.0)));

        for (int i = 1; i < numOfPt; i++)
        {
            mPath.lineTo((float) (x + radius * Math.cos(section * i)), (float) (y + radius * Math.sin(section * i)));
            mPath.lineTo((float) (x + innerRadius * Math.cos(section * i + section / 2.0)), (float) (y + innerRadius * Math.sin(section * i + section / 2.0)));
        }
        mPath.close();
        return mPath;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();

        switch (event.getAction())
        {
            // DOWN and MOVE share one path, so dragging across the row updates the rating as the
            // finger moves; other actions change nothing.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                // Left of the row clears the rating to zero; the mRating check keeps the listener
                // quiet when it is already zero.
                if (x < left)
                {
                    if( mRating > 0 && isEnabled())
                    {
                        mRating = 0;
                        OnRatingChange();
                        this.invalidate();
                    }
                    break;
                }

                // Right of the row fills every star, firing only if the rating was below the
                // count.
                if (x > rigth)
                {
                    if( mRating < mNumStar && isEnabled())
                    {
                        mRating = mNumStar;
                        OnRatingChange();
                        this.invalidate();
                    }
                    break;
                }

                for (int i = 0; i < mNumStar; i++)
                {
                    // cX is the right edge of cell i, and the first cell whose edge lies past x
                    // wins, so a touch in the gap after a cell counts for the next cell. Example:
                    // left 21, edge 50 and padding 4 give edges 71, 125 and 179; x 100 gives
                    // rating 2, and so does x 73.
                    float cX =  left + edge * i + padding * i + edge;
                    // A disabled view, such as the one RowDataView shows, never changes its rating
                    // from touch.
                    if( x < cX && isEnabled())
                    {
                        // Unlike the branches outside the row, this one fires the listener and
                        // redraws on every event, even when the rating stays the same.
                        mRating = i+1;
                        OnRatingChange();
                        this.invalidate();
                        break;
                    }
                }

                break;
            default:
                break;
        }
        // An enabled view keeps the gesture, so MOVE events after DOWN reach it even when it is
        // not clickable.
        return super.onTouchEvent(event) || isEnabled();
    }

    //----------------------------------------------------------------------------------------------
    public interface OnRatingChangeListener
    {
        void onEvent();
    }

    //----------------------------------------------------------------------------------------------
}
