package ru.zenrevia.barometr;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Реализация google координат в пиксельных
 */
public class GoogleFunctions
{
	static private final float TILESIZE = 256;
	// Initial resolution and shift values for standard
	// Spherical Mercator projection
	static private final double INITIALRESOLUTION = 2 * Math.PI * 6378137 / TILESIZE;
	/**
	 * Half the equator length in meters, about 20037508; it is the offset of the Mercator origin
	 * from the pixel origin.
	 */
	static private final double ORIGINALSHIFT = 2 * Math.PI * 6378137 / 2.0;

	/**
	 * GoogleProjection
	 *
	 * @param lat  -	float latitude
	 * @param lon  -	float longitude
	 * @param zoom - int Zoom factor of the needet level
	 * @return x -	point pixel X
	 * y -	point pixel Y
	 */
	public static PointF LatLonToPixelF(float lat, float lon, int zoom)
	{
		PointF p = new PointF();
		// The world at this zoom is 256 * 2^zoom pixels wide, and centrPoint is half of that; zoom
		// 0 gives a centre at 128.
		double centrPoint = Math.pow(2, zoom + 7);
		double totalPixel = centrPoint * 2;
		double pixelsPerLngDegree = totalPixel / 360.0;
		double pixelsPerLngRadian = totalPixel / (2 * Math.PI);
		double siny = Math.sin(lat * (Math.PI / 180.0));
		// Clamping keeps the log finite at the poles, where siny would reach ±1.
		siny = Math.min(Math.max(siny, -0.9999), 0.9999);
		// The result is rounded to whole pixels before it is stored as a float.
		p.x = (float) (Math.round(lon * pixelsPerLngDegree + centrPoint));
		p.y = (float) (Math.round(centrPoint - 0.5 * Math.log((1 + siny) / (1 - siny)) * pixelsPerLngRadian));
		return p;
	}

	public static Point LatLonToPixel(float lat, float lon, int zoom)
	{
		PointF pf = LatLonToPixelF(lat, lon, zoom);
		return new Point((int) pf.x, (int) pf.y);
	}

	private static double ResolutionDouble(int zoom)
	{
		return INITIALRESOLUTION / Math.pow(2, zoom);
	}


	public static PointF PixelsToMeters(float px, float py, int zoom)
	{
		double res = ResolutionDouble(zoom);
		PointF p = new PointF();
		p.x = (float) (px * res - ORIGINALSHIFT);
		// Pixel y grows southwards from the top, meters northwards from the equator.
		p.y = (float) (ORIGINALSHIFT - py * res);
		return p;
	}

	public static PointF MetersToLatLon(float x, float y)
	{
		//Converts XY point from Spherical Mercator EPSG:900913 to lat/lon in WGS84 Datum
		PointF p = new PointF();
		double lon = (x / ORIGINALSHIFT) * 180.0;
		double lat = (y / ORIGINALSHIFT) * 180.0;
		lat = 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI / 2.0);
		// The output is swapped: x holds the latitude and y holds the longitude.
		p.x = (float) lat;
		p.y = (float) lon;
		return p;
	}

	public static PointF PixelsToLatLon(float px, float py, int zoom)
	{
		PointF c = PixelsToMeters(px, py, zoom);
		return MetersToLatLon(c.x, c.y);
	}
}
