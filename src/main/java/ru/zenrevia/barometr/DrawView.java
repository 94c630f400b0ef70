/*
 * Plots the latest barometric readings as a time-ordered line chart, and a horizontal pinch
 * changes how many readings are shown. Readings live in a 1008-slot ring buffer filled by SetData
 * or SetCurData. onDraw pulls the newest timeInterval+1 readings through GetQuertyData, and
 * DrawGrafic turns them into cached screen points, rebuilt only when the interval or the data flag
 * changes. Touch handling updates timeInterval and stores it in shared preferences when the finger
 * lifts; the constructor reads it back with a default of 6.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DrawView extends View implements View.OnTouchListener{
    /**
     * Interval the cached grPoints were built for; when it differs from timeInterval, DrawGrafic
     * rebuilds them.
     */
    private int curTimeInterval = 0;
    public static final String DRAWVIEW_SETTING = "darwview_setting";
    public static final String DRAWVIEW_SETTING_TIME_INTERVAL = "time_interval";
    /**
     * Set by SetCurData and Redraw so the next DrawGrafic rebuilds the cached points from the
     * buffer.
     */
    private boolean isNewData = false;
    SimpleDateFormat df =  new SimpleDateFormat("dd.MM HH:mm");
    private SharedPreferences mSetting;
    private int timeInterval; //размер масштаба (количество ячеек на экране)
    private int hMove; // текущая позиция смещения по оси Х
    private int vMove; // текущая позиция смещения по оси Y
    private int hPos; // начальная позиция смещения по оси Х
    private int vPos; // начальная позиция смещения по оси Y
    private int tPos = 0; // начальная позиция размера масштаба time
    private int zWidth; // смещение масштаба по Х
    private int zHeigth; // смещение масштаба по Y
    private float xPos;
    private float yPos;
    private boolean isHZeroToVan = false; // от какой точки до какой идут пальцы по оси Х (от 0 до 1 или наоборот)
    private boolean isVZeroToVan = false; // от какой точки до какой идут пальцы по оси Y (от 0 до 1 или наоборот)
    private boolean isTouch;
    private int sX;
    private int sY;
    private int sWidth; // ширина поля на котором рисуем
    private int sHeigth; // высота поля на котором рисуем
    private int left; // начальная точка отрисовки по Х без учета смещения
    private int top; // начальная точка отрисовки по Y без учета смещения
    private int right;
    private int bottom;
    /**
     * Ring buffer of readings; nextRowId is the slot the next reading goes to, so the newest sits
     * just before it, wrapping from 0 to 1007.
     */
    private RowData[] data = new RowData[1008];
    private int nextRowId = 0;
    /**
     * Screen points, newest first, built by DrawGrafic; grTime holds the timestamp for the point
     * at the same index.
     */
    private PointF[] grPoints;
    private long[] grTime;
    /**
     * Pressure range on the vertical axis, padded by 2 units on each side; bInterval is pixels per
     * unit.
     */
    private float minB;
    private float maxB;
    private float bInterval;


    public DrawView(Context context, AttributeSet attrs){
        super(context,attrs);
        mSetting = context.getSharedPreferences(DRAWVIEW_SETTING, Context.MODE_PRIVATE);
        // Zoom saved after the last pinch; 6 is also the smallest value onTouch allows.
        timeInterval = mSetting.getInt(DRAWVIEW_SETTING_TIME_INTERVAL, 6);
        this.setOnTouchListener(this);
    }

    /**
     * Recomputed on every draw so the plot rectangle follows the current size and padding.
     */
    private void Inicalize()
    {
        // все используемые свойства инициализируем при ините
        left = this.getPaddingLeft();
        top = this.getPaddingTop();
        right = this.getWidth() - this.getPaddingRight();
        bottom = this.getHeight() - this.getPaddingBottom();
        sWidth = right - left;
        sHeigth = bottom - top;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        Inicalize();
        Paint paint;

        paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawPaint(paint);
        // Order matters: the chart comes first, then ClipBounds paints the padding over anything
        // drawn outside the plot rectangle, then the axes go on top.
        DrawGrafic(canvas);
        ClipBounds(canvas);
        drawBase(canvas);
    }

    private void DrawGrafic(Canvas canvas)
    {
        float tInterval;
        if((curTimeInterval != timeInterval)||(isNewData)||(grPoints == null)) {
            // Если какие то данные поменяны, то переделываем массив
            curTimeInterval = timeInterval;
            isNewData = false;
            // timeInterval cells need timeInterval+1 points, one at each cell edge.
            RowData[] cData = GetQuertyData(timeInterval + 1);
            float x;
            // Start values for the running extremes; any reading above 0 raises maxB and any below
            // 2000 lowers minB.
            maxB = 0f;
            minB = 2000f;
            // Horizontal step between readings, e.g. a 600 px plot with timeInterval 6 gives 100
            // px.
            tInterval = (float) (right - left) / timeInterval;
            int k = 0;
            // Empty slots are counted out so the arrays hold only real readings.
            for (int i = 0; i < cData.length; i++) {
                if (cData[i] != null)
                    k++;
            }
            // With no readings in the window nothing is drawn and the cached points stay as they
            // were.
            if (k == 0)
                return;
            grPoints = new PointF[k];
            grTime = new long[k];

            k = 0;
            // The newest reading sits at the right edge and x steps left for every slot, empty
            // ones included, so gaps keep their time spacing; with 100 px steps slot 3 lands at
            // right-300 even if slots 1 and 2 are empty.
            x = right;
            int i;
            for (i = 0; i < cData.length; i++) {
                if (cData[i] != null) {
                    grPoints[k] = new PointF(x, cData[i].getValue());
                    grTime[k] = cData[i].getDate();
                    if (maxB < grPoints[k].y)
                        maxB = grPoints[k].y;
                    if (minB > grPoints[k].y)
                        minB = grPoints[k].y;
                    k++;
                }
                x -= tInterval;
            }
            // Padding keeps the curve off the top and bottom edges, e.g. readings 750..760 become
            // a 748..762 range, and on a 700 px high plot bInterval is then 50 px per unit.
            maxB = maxB + 2f;
            minB = minB - 2f;
            bInterval = ((float) (bottom - top)) / (maxB - minB);

            for (i = 0; i < grPoints.length; i++)
            {
                // Values become screen y only after the range is known; in the example above 748
                // maps to bottom and 762 to top.
                grPoints[i].y = GetY(grPoints[i].y, bInterval);
            }
        }

        Paint paint = new Paint();


        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(),R.color.drawview_gr_backcolor));
        paint.setAntiAlias(true);

        // выведем заливку под графиком

        Path path = new Path();
        // path is the curve itself; path1 starts and ends on the bottom edge under the first and
        // last points, so filling it shades the area under the curve.
        Path path1 = new Path();
        path.moveTo(grPoints[0].x, grPoints[0].y);
        path1.moveTo(grPoints[0].x, bottom);
        path1.lineTo(grPoints[0].x, bottom);
        for(int i = 0; i < grPoints.length-0; i++) {
            path.lineTo(grPoints[i].x, grPoints[i].y);
            path1.lineTo(grPoints[i].x, grPoints[i].y);
        }
        path1.lineTo(grPoints[grPoints.length-1].x, bottom);
        canvas.drawPath(path1, paint);

        // выведем полосочки до шкалы

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        paint.setShadowLayer(5,0,0, Color.WHITE);
        // This text size also applies to the date and pressure labels drawn later with the same
        // paint.
        paint.setTextSize(32);
        Paint.FontMetrics fomtMetric = paint.getFontMetrics();

        paint.setStrokeWidth(3);
        paint.setColor(ContextCompat.getColor(getContext(),R.color.drawview_gr_barcolor));
        float textHeigth = fomtMetric.bottom - fomtMetric.top;
        boolean isOne = true;
        float y, oldY = 0;
        float exb = 1;
        // Walks whole pressure values from the top of the range down and draws a grid line only
        // more than four text heights below the last one. With 50 px per unit and 40 px text, a
        // line appears every fourth unit. The first reference is above the top, so the first
        // qualifying value gets a line.
        for(float i = Math.round(maxB - exb); i >= Math.round(minB + exb); i = i - 1) {
            y = GetY(i,bInterval);
            if(isOne)
            {
                isOne = false;
                oldY = GetY(maxB + exb, bInterval);
            }
            if((y - oldY) > 4 * textHeigth )
            {
                oldY = y;
                canvas.drawLine(left, y, right, y, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(ContextCompat.getColor(getContext(),R.color.drawview_gr_timecolor));
        paint.setShadowLayer(5, 0,0, Color.WHITE);
        Rect rect = new Rect();
        // Sample with the same shape as df's output, used only to measure the label width.
        String strDate = "00.00 00:00";
        paint.getTextBounds(strDate, 0, strDate.length(), rect);
        float textWidth = rect.width();
        // Starts far enough right that the first point always gets a tick.
        float oldX = grPoints[0].x + 1 + 2* textWidth;

        // A point gets a tick, a label box and a date only when it lies more than two label widths
        // left of the previous labelled point, so labels do not overlap.
        for(int i = 0; i < grPoints.length; i++) {
            if ((oldX - grPoints[i].x) > 2 * textWidth)
            {
                oldX = grPoints[i].x;
                paint.setStrokeWidth(3);
                paint.setColor(ContextCompat.getColor(getContext(),R.color.drawview_gr_timecolor));
                canvas.drawLine(grPoints[i].x, bottom, grPoints[i].x, grPoints[i].y, paint);

                canvas.drawPath(GetTimeLabel(grPoints[i].x, bottom, (textWidth + 10), (textHeigth + 4)), paint);

                paint.setStrokeWidth(1);
                paint.setColor(Color.GRAY);
                paint.setShadowLayer(5, 0,0, Color.WHITE);
                Date dateLabel = new Date(grTime[i]);
                // Text bounds lie above the baseline, so centerY is negative and the date sits
                // just above the bottom edge, inside the box from GetTimeLabel.
                canvas.drawText(df.format(dateLabel), grPoints[i].x - textWidth - 5, bottom + rect.centerY(), paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(ContextCompat.getColor(getContext(),R.color.drawview_gr_linecolor));

        paint.setShadowLayer(5, 0,0, ContextCompat.getColor(getContext(),R.color.drawview_gr_lineshadowcolor));
        // The curve is stroked after the fill, grid and time ticks so it stays on top of them.
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        paint.setShadowLayer(5,0,0, Color.WHITE);
        isOne = true;
        // Same walk and spacing as the grid loop, so each pressure label lands on one of its
        // lines; drawn last so the text sits over the curve.
        for(float i = Math.round(maxB - exb); i >= Math.round(minB + exb); i = i - 1) {
            y = GetY(i,bInterval);
            if(isOne)
            {
                isOne = false;
                oldY = GetY(maxB + exb, bInterval);
            }
            if((y - oldY) > 4 * textHeigth )
            {
                oldY = y;
                int val = (int)(i);
                canvas.drawText(val + "",left + (textHeigth)/2, y + (textHeigth)/4, paint);
            }
        }
    }

    /**
     * Uses the field bInterval, not the interval argument; minB maps to bottom and each unit above
     * it rises by bInterval pixels.
     */
    private float GetY(float value,float interval)
    {
        return bottom - (value - minB) * bInterval;
    }

    /**
     * Closed rectangle whose lower right corner is at (x, y), extending width to the left and
     * heigth upward.
     */
    Path GetTimeLabel(float x, float y, float width, float heigth)
    {
        Path res = new Path();
        res.moveTo(x, y);
        res.lineTo(x, y - heigth);
        res.lineTo(x - width, y - heigth);
        res.lineTo(x - width, y);
        res.lineTo(x, y);

        return res;
    }

    /**
     * Fills each padding strip that exists with the view background colour, covering chart parts
     * drawn outside left..right and top..bottom.
     */
    private void ClipBounds(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(),R.color.drawview_backcolor));

        if ((canvas.getHeight() > 0) && (left > 0))
        {
            canvas.drawRect(0, 0, left, canvas.getHeight(),  paint);
        }

        if ((canvas.getHeight() > 0) && (right < canvas.getWidth()))
        {
            canvas.drawRect(right, 0, canvas.getWidth(), canvas.getHeight(),  paint);
        }

        if ((canvas.getWidth() > 0) && (top > 0))
        {
            canvas.drawRect(0, 0, canvas.getWidth(), top,  paint);
        }
        if ((canvas.getWidth() > 0) && (bottom < canvas.getHeight()))
        {
            canvas.drawRect(0, bottom, canvas.getWidth(), canvas.getHeight(),  paint);
        }
    }

    /**
     * Draws the vertical and horizontal axes along the left and bottom edges, plus the unit
     * caption.
     */
    private void drawBase(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(ContextCompat.getColor(getContext(),R.color.drawview_base));
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        paint.setTextSize(32);
        paint.setStrokeWidth(1);
        paint.setShadowLayer(1,1,1, Color.WHITE);
        canvas.drawText("мм.рт.ст.", left +10, top + 25, paint);

    }

    /**
     * Returns points on the bottom edge every 100 px, from 100 px left of right leftward while
     * still right of left, or null when not even one full step fits; a 350 px wide plot yields
     * right-100, right-200 and right-300.
     */
    private Point[] GetTimePoints()
    {
        Point[] res;
        int x = right - 100;
        int k = (x - left)/100;
        if (k < 1)
        {
            res = null;
        }else {
            res = new Point[k + 1];
            int id = 0;
            int cX = x;
            while (cX > left) {
                res[id] = new Point(cX, bottom);
                id += 1;
                cX -= 100;
            }
        }

        return res;
    }

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            // No break: a first touch also runs the two-finger block below, which does nothing
            // with one pointer, then redraws.
            case MotionEvent.ACTION_DOWN:
                isTouch = true;
                if (event.getPointerCount() == 1) {
                    xPos = event.getX(0);
                    yPos = event.getY(0);
                }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Records the finger order and starting span so later moves measure change from
                // here; tPos keeps the interval at pinch start.
                if (event.getPointerCount() == 2) {
                    isHZeroToVan = event.getX(0) < event.getX(1);
                    isVZeroToVan = event.getY(0) < event.getY(1);
                    int[] zVals = GetZValue(event, isHZeroToVan, isVZeroToVan);
                    hPos = zVals[0];
                    vPos = zVals[1];
                    tPos = timeInterval;
                }
                invalidate();
                break;
            // No break: the last finger lifting also runs the single-pointer block below.
            case MotionEvent.ACTION_UP:
                isTouch = false;
                hMove = 0;
                vMove = 0;
            case MotionEvent.ACTION_POINTER_UP:
                // One pointer in the event means the pinch is over, so the offsets reset and the
                // interval is saved for the next launch.
                if (event.getPointerCount() == 1) {
                    xPos = event.getX(0);
                    yPos = event.getY(0);
                    zWidth = 0;
                    zHeigth = 0;
                    SharedPreferences.Editor editor = mSetting.edit();
                    editor.putInt(DRAWVIEW_SETTING_TIME_INTERVAL, timeInterval);
                    editor.apply();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                switch (event.getPointerCount()) {
                    case 1:
                        zHeigth = 0;
                        zWidth = 0;
                        // Offsets from the touch-down point, positive when the finger moves up or
                        // left.
                        vMove = (int)(yPos - event.getY(0));
                        hMove = (int)(xPos - event.getX(0));
                        invalidate();
                        break;
                    case 2:
                        vMove = 0;
                        hMove = 0;
                        int[] zVals = GetZValue(event, isHZeroToVan, isVZeroToVan);
                        zWidth = hPos - zVals[0];
                        zHeigth = vPos - zVals[1];
                        // Each 3 px of narrowing span adds one cell, e.g. pinching in by 30 px
                        // adds 10. The result is clamped to 6..1007, so the timeInterval+1 readings
                        // drawn fit in the 1008-slot buffer.
                        timeInterval = tPos + zWidth/3;
                        if (timeInterval < 6)
                            timeInterval = 6;
                        else if (timeInterval > 1007)
                            timeInterval = 1007;
                        invalidate();
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * invalidate only schedules onDraw, so the flag set afterwards is what the next DrawGrafic
     * sees, and the points are rebuilt.
     */
    public void Redraw()
    {
        isNewData = false;
        invalidate();
        isNewData = true;
    }



    /**
     * Span between the two pointers on each axis, signed by the order recorded at pinch start, so
     * it stays positive while the fingers do not cross.
     */
    private int[] GetZValue(MotionEvent event, boolean hZeroToVan, boolean vZeroToVan)
    {
        int[] res = new int[2];
        if (hZeroToVan)
            res[0] = (int)(event.getX(1) - event.getX(0));
        else
            res[0] = (int)(event.getX(0) - event.getX(1));
        if (vZeroToVan)
            res[1] = (int)(event.getY(1) - event.getY(0));
        else
            res[1] = (int)(event.getY(0) - event.getY(1));
        return res;
    }

    /**
     * Replaces the whole buffer only when exactly 1008 entries arrive; empty strings become empty
     * slots and id becomes the next write slot.
     */
    public void SetData(String[] arr, int id)
    {
        if((arr != null) && (arr.length)==1008) {
            nextRowId = id;
            for (int i = 0; i < 1008; i++) {
                data[i] = arr[i].isEmpty() ? null : new RowData(arr[i]);
            }
        }
        invalidate();
    }

    /**
     * Wraps the write index before writing, so slot 1007 is followed by slot 0; the reading is
     * copied into a new RowData.
     */
    public void SetCurData(RowData row)
    {
        if (nextRowId > 1007)
            nextRowId = 0;
        data[nextRowId] = new RowData(row);
        isNewData = true;
        nextRowId++;
        invalidate();
    }

    // выбирает последние len записей из кольцевого буфера, от новых к старым
    private RowData[] GetQuertyData(int len)
    {
        RowData[] res = new RowData[len];
        // For example, with nextRowId 2 and len 4 the result holds slots 1, 0, 1007 and 1006 in
        // that order.
        int id = nextRowId - 1;
        if (id < 0)
            id = 1007;

        for (int i = 0; i < len; i++)
        {
            res[i] = data[id];
            id--;
            if (id < 0)
                id = 1007;
        }
        return res;
    }
}
