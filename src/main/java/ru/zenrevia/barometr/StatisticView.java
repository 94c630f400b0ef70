package ru.zenrevia.barometr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Виджет отображает график изменения давления
 ****************************************************************************/

public class StatisticView extends View {

    /* <-- Поля класса */
    private boolean mShowGrid = true;   // Отображать ли сетку
    private int mLineWidth = 6; //Толщина линий
    private int mFontSize = 12; //Размер шрифта
    private SharedPreferences mSetting; // Настройки
    /* Поля класса --> */

    /* <-- Свойства класса */
    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
        invalidate();
        requestLayout();
    }

    public int getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(int value) {
        mLineWidth = value;
        invalidate();
        requestLayout();
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int value) {
        mFontSize = value;
        invalidate();
        requestLayout();
    }
/* Свойства класса --> */

    public StatisticView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSetting = context.getSharedPreferences(bar_Service.BAR_SERVICE_SETTING, Context.MODE_PRIVATE);

        // Получение дополнительных атрибутов
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.StatisticView,
                0, 0);

        try {
            mShowGrid = a.getBoolean(0, true);
            mLineWidth = a.getInt(1, 6);
            mFontSize = a.getInt(2, 12);
        } finally {
            a.recycle();
        }
    }


    /**
     * Прорисовка
     *
     * @param canvas - холст для прорисовки
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // обязательно вызываем метод суперкласса
        super.onDraw(canvas);

        // Рисуем сетку
        if (mShowGrid) DrawGrid(canvas);

        // Рисуем данные
        DrawGrapchis(canvas);
    }

    /**
     * Прорисовка графика
     *
     * @param canvas - что рисуем
     */
    private void DrawGrapchis(Canvas canvas) {
        // dx6h and dx1h use integer division before the float conversion, so on a 1000 px canvas
        // they are 333 and 666, matching the grid lines drawn by DrawGrid.
        float dx6h = canvas.getWidth() / 3;                 // от левого края 6 часов
        float dx1h = (canvas.getWidth() / 3) * 2;           // 1 часа

        // Данные для отображения
        PointF p24h = new PointF();
        PointF p6h = new PointF();
        PointF p1h = new PointF();
        PointF pNow = new PointF();

        // высчитываем данные для графика
        float davl = mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_VALUE, 755);

        // The 24-hour point sits 15 px from the left edge and the current value sits 30 px from
        // the right edge. Every missing preference falls back to 755, so with no data all four
        // points share one y.
        p24h.set(15, mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_24_HOUR, 755));
        p6h.set(dx6h, mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_6_HOUR, 755));
        p1h.set(dx1h, mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_STATISTIC_1_HOUR, 755));
        pNow.set(canvas.getWidth() - 30, mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_VALUE, 755));

        // Выбираем минимумы и максимумы для построения данных
        float dvalColor = SetY_Values(mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_VALUE_DEFAULT, 755), new PointF[]{p24h, p6h, p1h, pNow}, canvas); //Возвращаем y линии нормального давления

        // Рисуем опорные линии нормального и текущего давления
        Paint GridPaint = new Paint();
        GridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        GridPaint.setStrokeWidth(2);
        GridPaint.setColor(Color.GRAY);                     // Установим цвет карандаша
        GridPaint.setShadowLayer(5, 5, 5, Color.WHITE);
        GridPaint.setTextSize(Functions.convertDpToPixel(8, getContext()));
        GridPaint.setAntiAlias(true);                       // Сглаживание

        canvas.drawLine(0, dvalColor, canvas.getWidth(), dvalColor, GridPaint);

        //Теперь номинал
        float d = mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_VALUE_DEFAULT, 755);
        Rect r = new Rect();
        String text = "  " + (int) d;

        //Выясняем размер будующего текста
        GridPaint.getTextBounds(text, 0, text.length(), r);
        // Subtracting centerY, which is negative for text above the baseline, moves the baseline
        // down so the label is vertically centred on the line.
        canvas.drawText(text, 0, dvalColor - r.centerY(), GridPaint);

        // pNow.y is already in pixels here, so this second line marks the current pressure and its
        // label shows the raw value davl.
        dvalColor = pNow.y;
        canvas.drawLine(0, dvalColor, canvas.getWidth(), dvalColor, GridPaint);
        text = "  " + (int) davl;
        //Выясняем размер будующего текста
        GridPaint.getTextBounds(text, 0, text.length(), r);
        canvas.drawText(text, 0, dvalColor - r.centerY(), GridPaint);

        // Рисуем линию чем заполнить график
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);                      // Устанавливаем заливку
        paint.setColor(Color.LTGRAY);                                     // Установим цвет кисти
        paint.setStrokeWidth(6);
        paint.setAntiAlias(true);                                         // Сглаживание
        paint.setShadowLayer(5, 3, 3, Color.WHITE);

        Path path = new Path();
        // The circles and the line run into one filled path, so the whole trail is drawn in one
        // pass with a light shadow under the coloured lines drawn later.
        path.addCircle(p24h.x, p24h.y, 10, Path.Direction.CW);        // Круг в точке измерения 24 часа
        path.moveTo(p24h.x, p24h.y);
        path.lineTo(p6h.x, p6h.y);
        path.addCircle(p6h.x, p6h.y, 10, Path.Direction.CW);
        path.lineTo(p1h.x, p1h.y);
        path.addCircle(p1h.x, p1h.y, 10, Path.Direction.CW);
        path.moveTo(p1h.x, p1h.y);                               // Стрелка показывающая актуальное значение
        // Стрелка это сплошной многоугольник, поэтому сделаем отдельный путь а потом объеденим в один
        float af1 = Functions.Geometry.GetAngleFromLine(p1h, pNow);
        // The shaft stops 40 px short of pNow so that the triangular head, from pn to pNow, fills
        // the last 40 px; pa and pb lie 10 px either side of pn.
        float dl1 = Functions.Geometry.GetLengthLine(p1h, pNow) - 40;      //Укоротим стрелку на 40
        PointF pn = Functions.Geometry.GetPointVector(p1h, af1, dl1);                                   // Вершина стрелки
        PointF pa = Functions.Geometry.GetPointVector(pn, af1 + Functions.Geometry.GradusToRadian(90), 10);                  // Угловая точка полуквадрата 1
        PointF pb = Functions.Geometry.GetPointVector(pn, af1 - Functions.Geometry.GradusToRadian(90), 10);                  // Угловая точка полуквадрата 2
        path.lineTo(pn.x, pn.y);                                                   // Линия для хвоста
        // Теперь стрелка
        Path patharr = new Path();
        patharr.moveTo(pn.x, pn.y);
        patharr.lineTo(pa.x, pa.y);
        patharr.lineTo(pNow.x, pNow.y);     // Линия конца наконечника стрелки
        patharr.lineTo(pb.x, pb.y);
        patharr.lineTo(pn.x, pn.y);     // Завершим путь
        // addPath copies patharr into path at the point of the call, so any later change to
        // patharr does not reach path.
        path.addPath(patharr);          // Теперь объеденим два пути
        canvas.drawPath(path, paint);   // Рисуем все что принесли

        // Рисуем графики
        GridPaint = new Paint();
        GridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        GridPaint.setStrokeWidth(2);
        GridPaint.setAntiAlias(true);

        // 24 часа
        GridPaint.setColor(ContextCompat.getColor(getContext(), R.color.staticview_24hour_color));
        canvas.drawCircle(p24h.x, p24h.y, 6, GridPaint);
        canvas.drawLine(p24h.x, p24h.y, p6h.x, p6h.y, GridPaint);
        // 6 часов
        GridPaint.setColor(ContextCompat.getColor(getContext(), R.color.staticview_6hour_color));
        canvas.drawCircle(p6h.x, p6h.y, 6, GridPaint);
        canvas.drawLine(p6h.x, p6h.y, p1h.x, p1h.y, GridPaint);

        // 1 час
        GridPaint.setColor(ContextCompat.getColor(getContext(), R.color.staticview_1hour_color));
        canvas.drawCircle(p1h.x, p1h.y, 6, GridPaint);
        canvas.drawLine(p1h.x, p1h.y, pn.x, pn.y, GridPaint);

        // Значение
        dl1 = dl1 + 35;      // укоротим стрелку значения и отсчитаем дальше
        // pNow is reassigned to the tip of this small head and no longer holds the current-value
        // point.
        pNow = Functions.Geometry.GetPointVector(p1h, af1, dl1);                                   // стрелка
        pa = Functions.Geometry.GetPointVector(pn, af1 + Functions.Geometry.GradusToRadian(90), 5);    // Угловая точка полуквадрата
        pb = Functions.Geometry.GetPointVector(pn, af1 - Functions.Geometry.GradusToRadian(90), 5);    // Угловая точка полуквадрата
        patharr = new Path();
        patharr.moveTo(pn.x, pn.y);
        patharr.lineTo(pa.x, pa.y);
        patharr.lineTo(pNow.x, pNow.y);     // Линия конца наконечника стрелки
        patharr.lineTo(pb.x, pb.y);
        patharr.lineTo(pn.x, pn.y);     // Завершим путь
        canvas.drawPath(patharr, GridPaint);
    }

    /**
     * Ищем значения макимора и минимума и распределяем все остальное
     *
     * @param davl   - значение на которое нужно определиться
     * @param points - данные для распределения (через ссылку)
     * @return значение Y линии нормального давления
     */
    private float SetY_Values(float davl, PointF[] points, Canvas canvas) {
        // dMax starts at 0 and dMin at 1e8, so any real pressure reading replaces both on the
        // first point.
        float dMax = 0;
        float dMin = 100000000;
        int i = 0;

        //Найдем максимальное и минимальное значение
        for (i = 0; i < points.length; i++) {
            if (points[i].y > dMax) dMax = points[i].y;
            if (points[i].y < dMin) dMin = points[i].y;
        }
        // Equal readings, as with no history, get a range around them to scale against.
        if (dMax == dMin) { dMax += 1; dMin -= 1; }

        // Если значение вылезло за верхнюю границу, то добавим к границе на два значения текста
        float dymin = 15;
        // When the value passed in (the norm) is above every point, the top margin grows by one
        // font height plus 10 px to leave room for its label. The same applies to the bottom
        // margin when the value is below every point.
        if (davl > dMax) dymin += Functions.convertDpToPixel(mFontSize, getContext()) + 10;
        // То же самое по отношению к минимуму
        float dymax = canvas.getHeight() - 15;
        if (davl < dMin) dymax -= Functions.convertDpToPixel(mFontSize, getContext()) + 10;

        //Растянем наши данные на расчитанные параметры
        float dinterval = (dymax - dymin) / (dMax - dMin);
        for (i = 0; i < points.length; i++) {
            // The axis is inverted, so the highest pressure maps to dymin at the top and the
            // lowest maps to dymax at the bottom. For example, with a range of 750..760 on dymin
            // 15 and dymax 285, 755 maps to 150.
            points[i].y = dymax - (points[i].y - dMin) * dinterval;
        }
        // Теперь посчитаем положение линии нормального давления и вернем его
        float dnorm = mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_VALUE_DEFAULT, 755);
        //Если норма выше максимума, то попадем на середину верхней границы
        if (dnorm > dMax) {
            // A norm above the data range is placed in the top margin rather than at its real
            // scale, so the norm line is then only a marker and not to scale.
            return dymin / 2;
        }
        //Если норма ниже минимума, то попадем на середину нижней границы
        else if (dnorm < dMin) {
            // попадем в серединые между крайней точкой и текстом
            return dymax - (Functions.convertDpToPixel(mFontSize, getContext()) + 10) / 2;
        }
        //В остальных случаях делим интервал на множитель
        else {
            return dymax - (dnorm - dMin) * dinterval;
        }
    }

    /**
     * Прорисовка сетки
     */
    private void DrawGrid(Canvas canvas) {
        // Рисуем опорую сетку - три вертикальные линии своих цветов
        float dx6h = canvas.getWidth() / 3;
        float dx1h = (canvas.getWidth() / 3) * 2;

        // Рисуем сетку
        RectF gRect = new RectF(0,
                (canvas.getHeight() - Functions.convertDpToPixel(8, getContext())),
                (canvas.getWidth()),
                canvas.getHeight());
        // Paint uses its default stroke width of 0, so these are hairlines one pixel wide.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);                               // Устанавливаем заливку
        paint.setColor(ContextCompat.getColor(getContext(), R.color.staticview_24hour_color));
        canvas.drawLine(gRect.left, 0, gRect.left, canvas.getHeight(), paint);

        // 6 часов
        gRect = new RectF(dx6h,
                (canvas.getHeight() - Functions.convertDpToPixel(6, getContext())),
                (canvas.getWidth()),
                (canvas.getHeight() - Functions.convertDpToPixel(2, getContext())));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.staticview_6hour_color));
        canvas.drawLine(gRect.left, 0, gRect.left, canvas.getHeight(), paint);

        // 1 час
        gRect = new RectF(dx1h,
                (canvas.getHeight() - Functions.convertDpToPixel(5, getContext())),
                (canvas.getWidth()),
                (canvas.getHeight() - Functions.convertDpToPixel(3, getContext())));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.staticview_1hour_color));
        canvas.drawLine(gRect.left, 0, gRect.left, canvas.getHeight(), paint);
    }
}
