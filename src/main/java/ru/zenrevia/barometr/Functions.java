package ru.zenrevia.barometr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

/**
 * Util class for some practicle functions
 */
public class Functions
{
	/**
	 * Convert pixels to DPs and DPs to pixels
	 * @param dp - Dps
	 * @param context -	context
	 * @return	Result pixels
	 */
	public static float convertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Android defines 160 dpi as the baseline density, so 1 dp is 1 px there; at 480 dpi, 8 dp
		// becomes 8 * 3 = 24 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	public static float convertPixelsToDp(float px, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel with the same 160 dpi baseline; at 320 dpi, 20 px is 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}


	/**
	 * Functions for IO operations
	 */
	public static class IO
	{
		/**
		 * Check to see if external storage is write able
		 * @return true if the external storage is mounted
		 */
		public static boolean isExternalStorageWritable()
		{
			// Stays false if reading the storage state throws, so callers get "not writable"
			// instead of an exception.
			boolean res = false;
			try
			{
				String state = Environment.getExternalStorageState();
				if ( Environment.MEDIA_MOUNTED.equals(state) )
				{
					// We can read and write the media
					res = true;
				}
				else
				{
					// Something else is wrong. It may be one of many other states,
					// but all we need to know is we can neither read nor write
					res = false;
				}
			}
			catch (Exception ex)
			{
			}

			return res;
		}
	}

	/**
	 * Класс для расчёта фазы Луны
	 */
	public static class Moon_Calc
	{
		/**
		 * По возрасту Луны возвращает описание
		 * @param age	Время в днях от новолуния
		 * @return	Текстовое описание фазы Луны
		 */
		public static String PhaseOfMoon(double age)
		{
			// Boundaries are evenly spaced about 3.69 days apart across a 29.53-day cycle; an age
			// of 0 or below returns the first phase, and anything from 27.68493 up returns the
			// last one.
			if ( age < 1.84566 )
			{
				return "Новая Луна";
			}
			else if ( age < 5.53699 )
			{
				return "Растущий серп";
			}
			else if ( age < 9.22831 )
			{
				return "Первая четверть";
			}
			else if ( age < 12.91963 )
			{
				return "Растущая луна";
			}
			else if ( age < 16.61096 )
			{
				return "Полная луна";
			}
			else if ( age < 20.30228 )
			{
				return "Убывающая луна";
			}
			else if ( age < 23.99361 )
			{
				return "Последняя четверть";
			}
			else if ( age < 27.68493 )
			{
				return "Убывающий серп";
			}
			else
			{
				return "Старая Луна";
			}
		}

		private static double Normalize(double v)
		{
			// For a negative v, floor has already moved it into [0, 1), so the branch below only
			// acts on rounding edge cases; the result is the fractional part of a cycle.
			v = v - Math.floor(v);
			if ( v < 0 )
			{
				v = v + 1;
			}

			return v;
		}

		/**
		 * Вычисляет возраст Луны в днях от новолуния
		 * @param year
		 * @param month
		 * @param day
		 * @return Дней от новолуния
		 */
		public static double GetMoonAge(int year, int month, int day)
		{
			// The operands are ints, so (12 - month) / 10 is integer division: 1 for January and
			// February, 0 otherwise. Those two months count as the end of the previous year.
			int yy = year - (int) Math.floor((12 - month) / 10);
			// Shifts months so March is 0 and February is 11; for example, month 3 gives 12, which
			// wraps to 0.
			int mm = month + 9;
			if ( mm >= 12 )
			{
				mm -= 12;
			}

			//	Юлианская дата
			int k1 = (int) Math.floor(365.25 * (yy + 4712.0));
			int k2 = (int) Math.floor(30.6 * mm + 0.5);
			int k3 = (int) Math.floor((yy / 100.0 + 49.0) * 0.75) - 38;
			int jd = k1 + k2 + day + 59;
			// The k3 correction applies only to dates after the Julian-to-Gregorian changeover day
			// number.
			if ( jd > 2299160 )
			{
				jd -= k3;
			}

			// Fraction of a synodic month of 29.530588853 days since a reference new moon; ag
			// turns it into days, so a fraction of 0.5 gives about 14.77 days.
			double ip = Normalize((jd - 2451550.1) / 29.530588853);
			double ag = ip * 29.53;
			return ag;
		}
	}

	/**
	 * Functions for drawing vector graphics
	 */
	public static class Drawing
	{
		public static Bitmap GrapchisDrawing(Context context, int width, int heigth,
											 float val, float val24, float val6, float val1, float valDef)
		{

			Bitmap img = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(img);

			// Integer division of the width before the conversion to float; a width of 100 gives
			// x6 = 33 and x1 = 66.
			float x6 = canvas.getWidth() / 3;
			float x1 = canvas.getWidth() / 3 * 2;

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(ContextCompat.getColor(context, R.color.staticview_24hour_color));
			paint.setStrokeWidth(2f);
			paint.setShadowLayer(2, 2, 2, Color.WHITE);
			canvas.drawLine(x6, 0, x6, canvas.getHeight(), paint);
			canvas.drawLine(x1, 0, x1, canvas.getHeight(), paint);

			PointF pFrom24h = new PointF();
			PointF pFrom6h = new PointF();
			PointF pFrom1h = new PointF();
			PointF pTo1h = new PointF();

			// Y fields hold raw values here, and SetY_Values later overwrites them in place with
			// pixel rows, so this order must be kept.
			pFrom24h.set(15f, val24);
			pFrom6h.set(x6, val6);
			pFrom1h.set(x1, val);
			// Both end points share the current value, so the last segment is horizontal until the
			// Y values are rescaled.
			pTo1h.set(canvas.getWidth() - 30f, val);

			float valY = SetY_Values( context, valDef, new PointF[] { pFrom24h, pFrom6h, pFrom1h, pTo1h }, canvas, valDef );

			paint.setStyle(Paint.Style.FILL_AND_STROKE );
			paint.setTextSize(Functions.convertDpToPixel( 8f, context ));
			paint.setAntiAlias(true);

			//	Средняя величина
			canvas.drawLine(0, valY, canvas.getWidth(), valY, paint);
			//	Последнее значение
			paint.setColor(Color.GRAY);
			canvas.drawLine(0, pTo1h.y, canvas.getWidth(), pTo1h.y, paint);

			Paint paint2 = new Paint();
			paint2.setStyle(Paint.Style.FILL_AND_STROKE);
			paint2.setColor(Color.LTGRAY);
			paint2.setStrokeWidth(6f);
			paint2.setAntiAlias(true);
			paint2.setShadowLayer(5, 0, 0, Color.BLACK);

			PointF mPoint;
			Path arrowLine = new Path();
			float length;
			float angle;

			//	Отрисовка окружности в 24h
			arrowLine.addCircle(pFrom24h.x, pFrom24h.y, 10f, Path.Direction.CW);
			//	Линия до 6h
			arrowLine.moveTo(pFrom24h.x, pFrom24h.y);
			arrowLine.lineTo(pFrom6h.x, pFrom6h.y);

			//	Отрисовка окружности в 6h
			arrowLine.addCircle(pFrom6h.x, pFrom6h.y, 10f, Path.Direction.CW);
			//	Линия до 1h
			arrowLine.moveTo(pFrom6h.x, pFrom6h.y);
			arrowLine.lineTo(pFrom1h.x, pFrom1h.y);

			//	Отрисовка окружности в 1h
			arrowLine.addCircle(pFrom1h.x, pFrom1h.y, 10f, Path.Direction.CW);
			//	Линия до правого края экрана
			arrowLine.moveTo(pFrom1h.x, pFrom1h.y);
			// The angle comes from atan2(dx, dy), so 0 points down along +y; GetPointVector uses
			// the same sin/cos convention.
			angle = Geometry.GetAngleFromLine( pFrom1h, pTo1h );
			// The shaft stops 40 px short of pTo1h, leaving room for the arrow head drawn beyond
			// pTo1.
			length = Geometry.GetLengthLine( pFrom1h, pTo1h ) - 40;
			PointF pTo1 = Geometry.GetPointVector( pFrom1h, angle, length);

			// Head base corners sit 10 px to each side of pTo1, perpendicular to the shaft.
			mPoint = Geometry.GetPointVector(pTo1,
					Geometry.GradusToRadian(90f) + angle, 10f);
			PointF mPoint2 = Geometry.GetPointVector(pTo1,
					angle - Geometry.GradusToRadian(90f), 10f);

			arrowLine.lineTo(pTo1.x, pTo1.y);
			Path arrowHead = new Path();
			arrowHead.moveTo(pTo1.x, pTo1.y);
			arrowHead.lineTo(mPoint.x, mPoint.y);
			arrowHead.lineTo(pTo1h.x, pTo1h.y);
			arrowHead.lineTo(mPoint2.x, mPoint2.y);
			arrowHead.lineTo(pTo1.x, pTo1.y);

			arrowLine.addPath(arrowHead);
			canvas.drawPath(arrowLine, paint2);

			Paint paint3 = new Paint();
			paint3.setStyle(Paint.Style.FILL_AND_STROKE);
			paint3.setStrokeWidth(2f);
			paint3.setAntiAlias(true);
			//	Первый сегмент (термоцветность)
			{
				paint3.setColor(ContextCompat.getColor(context, R.color.staticview_24hour_color));
				//	точка в 24 часа
				canvas.drawCircle(pFrom24h.x, pFrom24h.y, 6f, paint3);
				//	Линия до 6 часов
				canvas.drawLine(pFrom24h.x, pFrom24h.y, pFrom6h.x, pFrom6h.y, paint3);
			}
			//	Второй сегмент
			{
				paint3.setColor(ContextCompat.getColor(context, R.color.staticview_6hour_color));
				//	Отрисовка окружности в 6h
				canvas.drawCircle(pFrom6h.x, pFrom6h.y, 6f, paint3);
				//	Линия до 1h
				canvas.drawLine(pFrom6h.x, pFrom6h.y, pFrom1h.x, pFrom1h.y, paint3);
			}
			//	Третий сегмент
			{
				paint3.setColor(ContextCompat.getColor(context, R.color.staticview_1hour_color));
				//	Отрисовка окружности в 1h
				canvas.drawCircle(pFrom1h.x, pFrom1h.y, 6f, paint3);
				//	Линия до правого края экрана
				canvas.drawLine(pFrom1h.x, pFrom1h.y, pTo1.x, pTo1.y, paint3);

			}

			// Recomputed 35 px past pTo1, which is 5 px short of the original tip, so the coloured
			// head sits inside the grey one.
			pTo1h = Geometry.GetPointVector( pFrom1h, angle, length + 35 );
			mPoint = Geometry.GetPointVector(pTo1,
					Geometry.GradusToRadian(90f) + angle, 5f);
			mPoint2 = Geometry.GetPointVector(pTo1,
					angle - Geometry.GradusToRadian(90f), 5f);

			arrowHead = new Path();
			arrowHead.moveTo(pTo1.x, pTo1.y);
			arrowHead.lineTo(mPoint.x, mPoint.y);
			arrowHead.lineTo(pTo1h.x, pTo1h.y);
			arrowHead.lineTo(mPoint2.x, mPoint2.y);
			arrowHead.lineTo(pTo1.x, pTo1.y);
			canvas.drawPath(arrowHead, paint3);


			//	Рисуем значения текущие и средние
			{
				paint.setColor(Color.WHITE);
				paint.setShadowLayer(2f, 2f, 2f, Color.BLACK);
				float curDefVal = valDef;
				Rect textBound = new Rect();
				String text;
				text = "  " + (int)curDefVal;
				paint.getTextBounds(text, 0, text.length(), textBound );
				// Subtracting the bounds' centerY, which is negative above the baseline, centres
				// the text vertically on the line.
				canvas.drawText( text, 0, valY - textBound.centerY(), paint );

				// By this point pTo1h is the recomputed head tip, so its y equals the scaled row
				// of the current value.
				curDefVal = pTo1h.y;
				text = "  " + (int)val;
				paint.getTextBounds(text, 0, text.length(), textBound );
				canvas.drawText( text, 0, curDefVal - textBound.centerY(), paint );
			}

			return img;
		}

		/**
		 * Вычисляем и рассчитываем высоту по Y для рисуемых точек
		 * @param val - текущее значение
		 * @param points - точки, у которых пересчитывается Y
		 * @param canvas - холст для рисования
		 * @param valDef - среднее значение
		 * @return Y средней линии
		 */
		private static float SetY_Values(Context context, float val, PointF[] points, Canvas canvas, float valDef)
		{
			// max starting at 0 assumes non-negative values, and min assumes values below
			// 100000000.
			float max = 0;
			float min = 100000000;
			int i;
			for ( i = 0; i < points.length; i++ )
			{
				if ( points[i].y > max )
					max = points[i].y;
				if ( points[i].y < min )
					min = points[i].y;
			}
			// Equal points, as with steady pressure, get a range around them to scale against.
			if ( max == min ) { max += 1; min -= 1; }

			float left = 15;
			// Extra margin is added at the top or bottom when val lies outside the range of the
			// points; GrapchisDrawing passes the average, whose line is then pinned in it.
			if ( val > max )	left += left;
			float top = canvas.getHeight()-15;
			if ( val < min )	top = top - 15;

			float bInterval = (top-left)/(max-min);
			for ( i = 0; i < points.length; i++ )
			{
				// Y is flipped so larger values sit higher. With min=0, max=10, top=85 and
				// left=15, the value 5 maps to row 50.
				points[i].y = top - (points[i].y - min)*bInterval;
			}

			//	Рассчитываем среднюю линию
			if ( valDef > max )
			{
				// Averages above the plotted range are pinned near the top edge, and those below
				// it are pinned at the bottom.
				valDef = left/2;
			}
			else if ( valDef < min )
			{
				valDef = top;
			}
			else
			{
				valDef = top - (valDef - min)*bInterval;
			}

			return valDef;
		}

		/**
		 * Draw MoonPhases
		 * @param width -	Output width
		 * @param height -	Output height
		 * @param ageHour - Возраст Луны в днях с новолуния
		 * @param img -	Исходная текстура луны
		 */
		public static Bitmap GetMoonImage(int width, int height, float ageHour, Bitmap img, Context context)
		{
			Bitmap resultImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			//	Окружность нужно вписать в этот квадрат
			int minSize = Math.min(width, height);	//	Минимальный размер
			// Centres a square of side min(width, height); integer division can shift it by 1 px
			// on odd sizes.
			RectF glRect = new RectF((width/2-minSize/2), (height/2-minSize/2),
					(width/2-minSize/2) + minSize, (height/2-minSize/2)+minSize);

			Canvas canvas = new Canvas(resultImg);
			Path circle1 = new Path();
			// Near age 0 or 29.5 the image stays fully transparent.
			if ( ageHour < 1.1f || ageHour > 28.4f )
			{
				//	Новолуние: ничего не рисуем
				return resultImg;
			}
			else if ( ageHour > 13.75f && ageHour < 15.75f )
			{
				circle1.addCircle( glRect.centerX(), glRect.centerY(),
						glRect.width()/2f, Path.Direction.CW );
			}
			else
			{
				float inf;
				RectF glRect2;
				float hours;
				if ( ageHour <= 13.75f )
				{
					circle1.addArc( glRect, 270, 180);

					// Converts days into the horizontal offset of the terminator ellipse. Doubling
					// it over about 14.77 days spans the full width.
					hours = glRect.width()/29.530588f*ageHour;
					inf = hours*2;
					// Below half the width, the inner arc bulges one way; past it, a narrowed
					// ellipse bulges the other way, forming a crescent or a gibbous shape.
					if ( inf < glRect.width()/2 )
					{
						glRect2 = Inflate( glRect, -inf, 0 );
						circle1.addArc( glRect2, 90, -180 );
					}
					else
					{
						glRect2 = Inflate( glRect, -(glRect.width() - inf), 0 );
						circle1.addArc( glRect2, 90, 180 );
					}
				}
				else
				{
					circle1.addArc( glRect, 270, -180 );
					// 14.615294 is treated as the full-moon age, so the waning half uses the same
					// geometry mirrored through the reverse outer arc.
					hours = glRect.width()/29.530588f*(ageHour - 14.615294f);
					inf = hours*2;
					if ( inf < glRect.width()/2 )
					{
						glRect2 = Inflate( glRect, -inf, 0 );
						circle1.addArc( glRect2, 90, -180 );
					}
					else
					{
						glRect2 = Inflate( glRect, -(glRect.width() - inf), 0 );
						circle1.addArc( glRect2, 90, 180 );
					}
				}
			}

			//	Рисуем отбрасываемую тень
			Paint paint;
			paint = new Paint();
			paint.setStyle( Paint.Style.FILL );
			paint.setColor( Color.argb( 50, 0, 0, 0 ) );
			// The dim disc is drawn before clipping, so the unlit part of the moon shows as a
			// faint shadow.
			canvas.drawCircle( glRect.centerX(), glRect.centerY(), glRect.width()/2f, paint);

			//	Обрезаем
			canvas.clipPath(circle1);
			//	Рисуем
			Rect dst = new Rect( (int)glRect.left, (int)glRect.top, (int)glRect.right, (int)glRect.bottom );
			if ( img != null )
			{
				Rect src = new Rect( 0, 0, img.getWidth(), img.getHeight() );
				canvas.drawBitmap(img, src, dst, new Paint() );
			}
			else
			{
				paint.setColor( Color.WHITE );
				canvas.drawCircle( glRect.centerX(), glRect.centerY(), glRect.width()/2f, paint );
			}


			//	Рисуем обводку
			paint.setStyle( Paint.Style.STROKE );
			paint.setColor( Color.argb( 100, 255, 255, 255 ) );
			paint.setStrokeWidth( minSize*0.01f );
			paint.setShadowLayer( minSize*0.07f,
					minSize*-0.01f, minSize*-0.01f, Color.WHITE );
			canvas.drawPath( circle1, paint );

			return resultImg;
		}

	}

	/**
	 * Positive x or y grows the rectangle on both sides; negative values shrink it.
	 */
	private static RectF Inflate( RectF source, float x, float y )
	{
		return new RectF( source.left - x, source.top - y, source.right + x, source.bottom + y );
	}

	/**
	 * Some functions for simple geometrics
	 */
	public static class Geometry
	{
		public static float GetAngle( PointF pFirst, PointF pMiddle, PointF pEnd )
		{
			float dx1 = pFirst.x - pMiddle.x;
			float dx2 = pEnd.x - pMiddle.x;
			float dy1 = pFirst.y - pMiddle.y;
			float dy2 = pEnd.y - pMiddle.y;

			double c = Math.sqrt(dx1 * dx1 + dy1 * dy1),
					b = Math.sqrt(dx2 * dx2 + dy2 * dy2);

			// Gives NaN when either vector has zero length, because c * b is 0.
			double cosA = (dx1 * dx2 + dy1 * dy2) / (c * b);
			return (float)Math.acos(cosA);
		}

		/**
		 * Return angle from line in rad
		 */
		public static float GetAngleFromLine( PointF pStart, PointF pEnd )
		{
			// The arguments are swapped compared with the usual atan2(dy, dx), so the angle is
			// measured from the +y axis.
			return (float) Math.atan2( pEnd.x - pStart.x, pEnd.y - pStart.y );
		}

		/**
		 * Return distance from pStart to pEnd
		 */
		public static float GetLengthLine( PointF pStart, PointF pEnd )
		{
			PointF pVector = new PointF( pStart.x - pEnd.x, pStart.y - pEnd.y );
			return (float)Math.sqrt( pVector.x*pVector.x + pVector.y*pVector.y );
		}

		/**
		 * Build PointF by angle
		 * @param In - start point
		 * @param A - angle
		 * @param C - distance
		 * @return Result point
		 */
		public static PointF GetPointVector( PointF In, float A, float C)
		{
			PointF Out = new PointF();
			Out.x = In.x + (float) (C * Math.sin(A));
			Out.y = In.y + (float)(C * Math.cos(A));

			return Out;
		}

		public static float RadianToGradus( float angle )
		{
			return (float)(180 / Math.PI) * angle;
		}

		public static float GradusToRadian( float angle )
		{
			return (float)(Math.PI / 180) * angle;
		}

		public static double GetDistance( double x1, double y1, double x2, double y2)
		{
			return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
		}

		public static class Bounds
		{
			RectF mRectF;

			public Bounds()
			{
				mRectF = new RectF();
			}

			/**
			 * The parameter order is left, right, top, bottom, not RectF's order of left, top,
			 * right, bottom.
			 */
			public Bounds( float left, float rigth, float top, float bottom )
			{
				mRectF = new RectF();
				mRectF.left = left;
				mRectF.right = rigth;
				mRectF.top = top;
				mRectF.bottom = bottom;
			}


			public float getBottom()
			{
				return mRectF.bottom;
			}

			public float getLeft()
			{
				return mRectF.left;
			}

			public float getRigth()
			{
				return mRectF.right;
			}

			public float getTop()
			{
				return mRectF.top;
			}

			public void setBottom(float bottom)
			{
				this.mRectF.bottom = bottom;
			}

			public void setLeft(float left)
			{
				this.mRectF.left = left;
			}

			public void setRigth(float rigth)
			{
				this.mRectF.right = rigth;
			}

			public void setTop(float top)
			{
				this.mRectF.top = top;
			}

			public boolean isContains(PointF point)
			{
				return isContains( point.x, point.y );
			}

			public boolean isContains(float x, float y)
			{
				return mRectF.contains(x, y);
			}

			public boolean isIntersect(Bounds b)
			{
				// The contains check is covered by intersects unless the inner rectangle is empty.
				return mRectF.contains( b.getLeft(), b.getTop(), b.getRigth(), b.getBottom() ) ||
						mRectF.intersects( b.getLeft(), b.getTop(), b.getRigth(), b.getBottom() );
			}
		}
	}
}
