/*
 * Holds a track as a list of osmdroid Polyline segments and draws it on a map by handing each draw
 * call to every segment in list order. setSegments replaces the whole list, ClearTrack empties it,
 * and the start point is the first point of the first segment.
 */
package ru.zenrevia.barometr;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public class TrackOverlay extends Overlay {

    /*
     * Поля класса
     */
    private List<Polyline> mSegments = new ArrayList<>();

    /*
     * Коструктор
     */
    public TrackOverlay() {
        super();
    }

    /*
     * Методы класса
     */
    // Задать содержимое трека сразу
    public void setSegments(List<Polyline> segments){
        mSegments = segments;
    }
    // Есть ли трек
    public boolean isEmpty(){
        // A track counts as empty when it has no segments or its first segment has no points.
        // Later segments are not checked, so StartPoint returns null in exactly these cases.
        return mSegments.size() == 0 || mSegments.get(0).getPoints().size() == 0;
    }
    // Начальная точка
    public GeoPoint StartPoint() {
        return isEmpty() ? null : mSegments.get(0).getPoints().get(0);
    }
    // Обнулить трэк
    public void ClearTrack() {
        mSegments.clear();
    }

    /* <-- Рисование */
    @Override
    public void draw(Canvas c, MapView mapv, boolean arg2) {
        for(Polyline p : mSegments)
            p.draw(c, mapv, arg2);
    }
    /* Рисование --> */
}
