/*
 * Stand-in for OSMBonusPack's RadiusMarkerClusterer, which no registry here serves: only the members
 * FragmentMap calls, written from those calls. Markers whose screen positions lie within a radius of
 * each other are drawn as one circle with their count; a lone marker is drawn as itself and gets the
 * taps on it, so its info window opens.
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class RadiusMarkerClusterer extends Overlay {
    private final List<Marker> mItems = new ArrayList<>();
    private final List<List<Marker>> mClusters = new ArrayList<>();
    private final float mRadius;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mClusterZoom = -1;

    public RadiusMarkerClusterer(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 40 * density;
        mCirclePaint.setColor(Color.rgb(230, 81, 0));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    /** Groups the markers again on the next draw (after markers were added). */
    public void invalidate() {
        mClusterZoom = -1;
    }

    // Distances on screen scale with the zoom only, so the groups are kept until it changes.
    private void Cluster(MapView mapView) {
        mClusters.clear();
        List<Point> centres = new ArrayList<>();
        for (Marker marker : mItems) {
            Point p = mapView.getProjection().toPixels(marker.getPosition(), null);
            List<Marker> cluster = null;
            for (int i = 0; i < centres.size() && cluster == null; i++) {
                if (Math.hypot(p.x - centres.get(i).x, p.y - centres.get(i).y) < mRadius) cluster = mClusters.get(i);
            }
            if (cluster == null) {
                cluster = new ArrayList<>();
                mClusters.add(cluster);
                centres.add(p);
            }
            cluster.add(marker);
        }
        mClusterZoom = mapView.getZoomLevel();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        if (mClusterZoom != mapView.getZoomLevel()) Cluster(mapView);
        for (List<Marker> cluster : mClusters) {
            if (cluster.size() == 1) {
                cluster.get(0).draw(canvas, mapView, false);
            } else {
                Point p = mapView.getProjection().toPixels(cluster.get(0).getPosition(), null);
                canvas.drawCircle(p.x, p.y, mRadius / 2, mCirclePaint);
                canvas.drawText("" + cluster.size(), p.x, p.y - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (List<Marker> cluster : mClusters) {
            if (cluster.size() == 1 && cluster.get(0).onSingleTapConfirmed(event, mapView)) return true;
        }
        return false;
    }
}
