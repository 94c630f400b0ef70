/*
 * Shows an osmdroid map with an offline depth tile layer, the saved notes as clustered markers,
 * today's recorded GPS track and one past track chosen by the user, and records each new GPS fix
 * into a per-day SQLite table. A fix flows from LocationProvider.onLocationChanged to
 * AddTrackPoint, then to a WriteTrackPoint thread that stores it under mLock, and finally through
 * mHandlerAddTrackPoi, which appends it to the live trackPath line. Past tracks come from the
 * track list dialog (TrackShow, TrackDelete, TrackExport) or from a GPX file picked in the file
 * browser (onSelectFile). Both paths replace the segments of the single oldTrack overlay, and
 * oldTrackName stops the same name from being loaded twice. onStart builds every overlay and
 * onStop saves the map position and nulls mMapView, so any method that touches the map needs
 * onStart to have run since the last stop.
 */
package ru.zenrevia.barometr;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.example.filebrowser.FileBrowser;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as the listener for both dialogs. TrackList reports through TrackShow, TrackDelete and
 * TrackExport, and FileBrowser reports through onSelectFile.
 */
public class FragmentMap extends Fragment implements TrackList.TrackListListern, FileBrowser.SelectFileListern {
    private MapView mMapView;
    /**
     * Created in onStart and set back to null in onStop. The GPS switch listener, the set-location
     * button and LocationProvider all dereference it.
     */
    private MyLocationNewOverlay mMyLocationNewOverlay = null;
    private CompassOverlay mCompassOverlay;
    /**
     * Starts as the empty line returned by GetTrack and grows one point per stored fix through
     * mHandlerAddTrackPoi. A new one is made on every onStart.
     */
    private Polyline trackPath;
    private TrackOverlay oldTrack;
    /**
     * Holds either a track table name or a GPX file name for whatever oldTrack shows. It starts
     * empty, so the first non-empty request always loads.
     */
    private String oldTrackName = "";
    private String curFolder = "";
    private RotationGestureOverlay mRotationGestureOverlay;
    /**
     * Holds the switch state saved in onPause, so onResume can turn GPS back on only if it had
     * been on.
     */
    private boolean gpsChecked = false;
    /**
     * Holds the last point handed to a writer thread. The starting value (0,0,0) only has to
     * differ from a real first fix.
     */
    private GeoPoint oldPoint = new GeoPoint(0D,0D,0D);
    /**
     * Made once per fragment instance and stored with a session row in tables_seans. All points
     * written by this instance therefore share one seans id, and a new instance starts a new line
     * on the map.
     */
    private String guid = UUID.randomUUID().toString();

    private DBHelperTrack dbHelperTrack;
    /**
     * Serialises every open, use and close of the track database, whether on the UI thread or on
     * the writer threads.
     */
    private Lock mLock = new ReentrantLock();
    private ImageButton btnFindTrack;
    private ImageButton btnTrackDownload;

    /**
     * These preference keys are written in onStop and read back in onStart to restore the last map
     * centre and zoom.
     */
    public static final String SETTING_MAPS_CURLAT = "setting_maps_curlat";
    public static final String SETTING_MAPS_CURLON = "setting_maps_curlon";
    public static final String SETTING_MAPS_CURZOOM = "setting_maps_curzoom";
    SharedPreferences mSetting;
    private MapController mController;
    /**
     * Holds the note markers. AddMarker adds to it, so it must exist before any note or new marker
     * is added.
     */
    private RadiusMarkerClusterer poiMarkers;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The preferences are fetched here because onStart and onStop both read or write them
        // through mSetting.
        mSetting = getActivity().getSharedPreferences(bar_Service.BAR_SERVICE_SETTING, Context.MODE_PRIVATE);
        return inflater.inflate(R.layout.fragment_map_layout, container, false);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout frame = (FrameLayout)getActivity().findViewById(R.id.frame_container);
        // Clearing the frame discards the old button views, so the finds layout is inflated again
        // and both buttons get their listeners once more.
        frame.removeAllViews();
        inflater.inflate(R.layout.finds_layout, frame, true);
        btnFindTrack = (ImageButton) getActivity().findViewById(R.id.finds_track);
        btnFindTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonClick((ImageButton) v);
            }
        });
        btnTrackDownload = (ImageButton)getActivity().findViewById(R.id.finds_trackDownload);
        btnTrackDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonClick((ImageButton)v);
            }
        });

    }
    private ImageView compasArrow;
    @Override
    public void onStart(){
        super.onStart();
        // The buttons are looked up in the activity rather than in this fragment's view, so the
        // finds layout must already be inside frame_container.
        btnFindTrack = (ImageButton) getActivity().findViewById(R.id.finds_track);
        btnFindTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonClick((ImageButton) v);
            }
        });
        btnTrackDownload = (ImageButton)getActivity().findViewById(R.id.finds_trackDownload);
        btnTrackDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonClick((ImageButton)v);
            }
        });
        dbHelperTrack = new DBHelperTrack(getActivity());
        mMapView = (MapView) getActivity().findViewById(R.id.mapView);
        // The map view outlives a stop, so the layers added below replace those of the last start.
        mMapView.getOverlays().clear();
        mMapView.setKeepScreenOn(true);
        compasArrow = (ImageView)getActivity().findViewById(R.id.compas_arrow);
        compasArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMapView.setMapOrientation(0);
                compasArrow.setRotation(0.0f);
            }
        });
        // The base map uses 256-pixel PNG tiles for zoom levels 10 to 19, fetched from the listed
        // server.
        XYTileSource osmTiles = new XYTileSource("osmTiles", 10, 19,
                256, ".png", new String[] {
                         "http://tile.openstreetmap.org/"
        });
        // The depth source has no base URLs. Its provider below has its data connection turned
        // off, so only depth tiles that are already stored on the device can appear.
        XYTileSource deptTile = new XYTileSource("DepthMap", 12, 19,
                256, ".png", null);
        // start the tile system
        mMapView.setTileSource(osmTiles);
        // offline depth layer drawn over the base map
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(getActivity(), deptTile);
        tileProvider.setUseDataConnection(false);
        TilesOverlay depthLayer = new TilesOverlay(tileProvider, getActivity());
        // Transparent loading colours stop missing depth tiles from covering the base map with a
        // grid.
        depthLayer.setLoadingBackgroundColor(Color.TRANSPARENT);
        depthLayer.setLoadingLineColor(Color.TRANSPARENT);
        // The depth layer is added first, so it is drawn under the tracks, markers and location
        // arrow that are added later.
        mMapView.getOverlays().add(depthLayer);

        mMapView.setUseDataConnection(true);
        mMapView.setMultiTouchControls(true);

        mController = (MapController)mMapView.getController();
        // Restores the saved zoom, or 16 on first run. Latitude and longitude are kept as floats,
        // so the centre comes back with float precision.
        mController.setZoom(mSetting.getInt(SETTING_MAPS_CURZOOM, 16));
        mMapView.setMaxZoomLevel(19);
        mController.setCenter(new GeoPoint(mSetting.getFloat(SETTING_MAPS_CURLAT,56.10477f),mSetting.getFloat(SETTING_MAPS_CURLON,45.36744f)));

        // The shown track is kept, since showing the same name again is ignored.
        if(oldTrack==null) oldTrack=new TrackOverlay();
        // It has to be re-added on every start because the clear at the top of onStart removes it
        // from the map.
        mMapView.getOverlays().add(oldTrack);

        FolderOverlay curTrackOverlay = new FolderOverlay();
        mMapView.getOverlays().add(curTrackOverlay);
        // Earlier sessions of today's table are drawn straight onto the map. Only the returned
        // empty line lives in curTrackOverlay and receives new points.
        trackPath = GetTrack(curTrackOverlay, GetCurrentTrackName(new Date()), 0xFFFF00FF );

        // Created before the note loop below, which reaches it through AddMarker.
        poiMarkers = new RadiusMarkerClusterer(getActivity());
        mMapView.getOverlays().add(poiMarkers);

        mMapView.setTilesScaledToDpi(true);
        LocationProvider myLocation = new LocationProvider(getActivity());
        // Asks for fixes at least 1 metre and 100 milliseconds apart. Each fix goes through
        // onLocationChanged, which records it.
        myLocation.setLocationUpdateMinDistance(1);
        myLocation.setLocationUpdateMinTime(100);
        mMyLocationNewOverlay = new MyLocationNewOverlay(myLocation, mMapView);
        Bitmap arrow = BitmapFactory.decodeResource(getResources(),R.drawable.deltoplan);
        mMyLocationNewOverlay.setDirectionArrow(arrow,arrow);
        mMapView.getOverlays().add(mMyLocationNewOverlay);
        // On the first fix the map glides to the user's position, provided a location is known by
        // then.
        mMyLocationNewOverlay.runOnFirstFix(new Runnable(){
            public void run(){
                if(mMyLocationNewOverlay.getMyLocation()!=null)
                    mMapView.getController().animateTo(mMyLocationNewOverlay.getMyLocation());
            }
        });
        txtZoom = (TextView)getActivity().findViewById(R.id.gps_zoomValue);
        txtZoom.setText("" + mMapView.getZoomLevel());
        // Every scroll event updates the compass arrow to the map's current rotation, and every
        // zoom event updates the zoom label.
        mMapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
                float angle = mMapView.getMapOrientation();
                compasArrow.setRotation(angle);
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                txtZoom.setText(""+zoomEvent.getZoomLevel());
                return false;
            }
        });

        ScaleBarOverlay mScale = new ScaleBarOverlay(mMapView);
        mScale.setTextSize(Functions.convertDpToPixel(12, getActivity()));
        mScale.setCentred(true);
        mScale.setAlignBottom(true);
        // Places the scale bar centred at the bottom, with offsets of 8 dp and 50 dp converted to
        // pixels.
        mScale.setScaleBarOffset((int)Functions.convertDpToPixel(8,getActivity()), (int)Functions.convertDpToPixel(50, getActivity()));
        mMapView.getOverlays().add(mScale);
        mRotationGestureOverlay = new RotationGestureOverlay(mMapView);
        mRotationGestureOverlay.setEnabled(true);
        mMapView.getOverlays().add(mRotationGestureOverlay);

        // The shared marker icon must be loaded before AddMarker runs in the loop below.
        poi = getResources().getDrawable(R.drawable.circle);
        SQLiteDatabase db = new DBHelper(getActivity()).getReadableDatabase();
        String querty = "SELECT _id,rating,locationname,description,lat,lon FROM note";
        Cursor cursor = db.rawQuery(querty, null);
        // With no rows, moveToFirst leaves the cursor past the end, so the loop adds no markers.
        cursor.moveToFirst();
        int fID = cursor.getColumnIndex("_id");
        int fRating = cursor.getColumnIndex("rating");
        int fName = cursor.getColumnIndex("locationname");
        int fDesc = cursor.getColumnIndex("description");
        int fLat = cursor.getColumnIndex("lat");
        int fLon = cursor.getColumnIndex("lon");
        while(!cursor.isAfterLast()) {
            int id = cursor.getInt(fID);
            int rating = cursor.getInt(fRating);
            String name = cursor.getString(fName);
            String desc = cursor.getString(fDesc);
            float lat = cursor.getFloat(fLat);
            float lon = cursor.getFloat(fLon);
            AddMarker(id, rating, name, desc, lat, lon);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        Switch gpsSwitch = (Switch)getActivity().findViewById(R.id.gps_swith);
        gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GPS fixes, and therefore track recording, only arrive while this switch is on.
                // Turning it off stops both the location updates and follow mode.
                if(isChecked){
                    mMyLocationNewOverlay.enableMyLocation();
                    mMyLocationNewOverlay.enableFollowLocation();
                }
                else{
                    mMyLocationNewOverlay.disableMyLocation();
                    mMyLocationNewOverlay.disableFollowLocation();
                }
            }
        });
        ImageView btbSetLocation = (ImageView)getActivity().findViewById(R.id.gps_setLocation);
        btbSetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until there is a fix. Otherwise it recentres the map, turns follow
                // back on and sets isFollow, so LocationProvider can switch the icon again when
                // follow is lost.
                if(mMyLocationNewOverlay.getMyLocation()!=null){
                    mController.animateTo(mMyLocationNewOverlay.getMyLocation());
                    mMyLocationNewOverlay.enableFollowLocation();
                    isFollow = true;
                    ((ImageView)v).setImageResource(R.drawable.ic_gps_fixed);
                }
            }
        });
        ImageView btbZoonIn = (ImageView)getActivity().findViewById(R.id.gps_zoomIn);
        btbZoonIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves one level from the current zoom. At most 19 was set above.
                mController.setZoom(mMapView.getZoomLevel()+1);
            }
        });
        ImageView btnZoomOut = (ImageView)getActivity().findViewById(R.id.gps_zoomOut);
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.setZoom(mMapView.getZoomLevel()-1);
            }
        });
    }

    /**
     * One drawable is shared by every note marker.
     */
    private Drawable poi;

    public void DeleteMarker(Marker marker){
        mMapView.getOverlays().remove(marker);
    }


    /**
     * Packs id, rating, name and description into the snippet, joined by "``", and
     * PoiInfoWindow.onOpen splits it back apart. For id 5, rating 3, name "Pier" and an empty
     * description, the snippet is "5``3``Pier``". Splitting drops the trailing empty string, which
     * leaves three parts, so the description is hidden. The caller must invalidate the map to see
     * the marker.
     */
    public void AddMarker(int id, int rating, String name,String descript,float lat,float lon){
        Marker newPOI = new Marker(mMapView);
        newPOI.setIcon(poi);
        newPOI.setPosition(new GeoPoint(lat, lon));
        newPOI.setTitle("poi_write");
        newPOI.setSnippet(id + "``"+rating + "``" + name + "``" + descript);
        // An anchor of (0.5, 0.5) centres the icon on the point instead of hanging it above it.
        newPOI.setAnchor(0.5f,0.5f);
        InfoWindow infoWindow = new PoiInfoWindow(R.layout.poi_info, mMapView);
        newPOI.setInfoWindow(infoWindow);
        poiMarkers.add(newPOI);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A new note comes back with no database id, so -1 is used. Missing extras fall back to
        // rating 0 and coordinates 0.
        if(requestCode == StartActyvity.TASK_CODE_MAP_NEW_MARKER){
            String name = data.getStringExtra("Name");
            int rating = data.getIntExtra("Rating",0);
            String desc = data.getStringExtra("Decript");
            float lat = data.getFloatExtra("Lat",0);
            float lon = data.getFloatExtra("Lon",0);
            AddMarker(-1,rating, name, desc, lat, lon);
            poiMarkers.invalidate();
            mMapView.invalidate();
        }
        else if(requestCode == StartActyvity.TASK_CODE_SHOW_FIND_PANEL){
            FrameLayout frameLayout =(FrameLayout)getActivity().findViewById(R.id.frame_container);
            frameLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onPause(){
        super.onPause();
        Switch gpsSwitch = (Switch)getActivity().findViewById(R.id.gps_swith);
        // Saves the switch state, then unchecks it. The switch listener turns off location and
        // follow while the fragment is paused.
        gpsChecked = gpsSwitch.isChecked();
        gpsSwitch.setChecked(false);

    }
    @Override
    public void onResume(){
        super.onResume();
        super.onPause();
        // Checking the switch again fires its listener, which turns location and follow back on.
        if(gpsChecked){
            Switch gpsSwitch = (Switch)getActivity().findViewById(R.id.gps_swith);
            gpsSwitch.setChecked(true);
        }
    }

    /**
     * True while the set-location icon shows the fixed state. The set-location button sets it, and
     * LocationProvider clears it once follow mode has been dropped.
     */
    private boolean isFollow = true;
    private TextView txtZoom;

    /**
     * Each accepted point gets its own thread, so the UI thread never waits on the database. The
     * time stamp is taken now, not when the row is written.
     */
    private void AddTrackPoint(GeoPoint point) {
        if (point == null) return;
        // A new point is dropped only when both its latitude and its longitude equal the last
        // stored one; the starting point (0,0,0) lets the first fix through.
        if (oldPoint.getLatitude() == point.getLatitude() && oldPoint.getLongitude() == point.getLongitude()) return;
        oldPoint = point;
        Log.d("Cur pos = ",point.toString());
        WriteTrackPoint wt = new WriteTrackPoint(point, new Date(), guid);
        Thread wtt = new Thread(wt);
        wtt.start();
    }

    /**
     * Builds one table name per local calendar day, as "t" followed by two-digit year, month and
     * day, seven characters in all. Points after midnight therefore go to a new table.
     */
    private String GetCurrentTrackName(Date date) {

        SimpleDateFormat df = new SimpleDateFormat("yyMMdd");
        String trackName =  "t" + df.format(date);
        return trackName;
    }
    // Draws stored sessions of the track as separate lines; the returned empty line collects new points
    private Polyline GetTrack(FolderOverlay mView, String tableName, int trackColor) {
        // The lock is taken before the database is opened and released after it is closed. When
        // today's table does not exist yet, the query throws SQLiteException, which is caught, and
        // an empty line is still returned.
        mLock.lock();
        SQLiteDatabase db = dbHelperTrack.getReadableDatabase();
        try {
            String querty = "SELECT lat,lon,seans FROM " + tableName;
            Cursor cursor = db.rawQuery(querty, null);
            if (cursor != null) {
                int fLat = cursor.getColumnIndex("lat");
                int fLon = cursor.getColumnIndex("lon");
                int fSeans = cursor.getColumnIndex("seans");
                cursor.moveToFirst();
                List<GeoPoint> curPoints = new ArrayList<GeoPoint>();
                // Starting at -1 makes the first row open a group. The list is empty at that
                // moment, so nothing is drawn. Rows are split at each change of seans, and a group
                // is drawn only with three or more points. For seans values 1,1,1,2,2, the first
                // group of three is drawn and the trailing pair is dropped.
                int curSeans = -1;
                while (!cursor.isAfterLast()) {
                    int cSeans = cursor.getInt(fSeans);
                    if (curSeans != cSeans) {
                        curSeans = cSeans;
                        if (curPoints.size() > 2) {
                            Polyline cLine = GetPoliline(trackColor);
                            cLine.setPoints(curPoints);
                            mMapView.getOverlays().add(cLine);
                        }
                        curPoints = new ArrayList<GeoPoint>();
                    }
                    float lat = cursor.getFloat(fLat);
                    float lon = cursor.getFloat(fLon);
                    curPoints.add(new GeoPoint(lat,lon));
                    cursor.moveToNext();
                }
                if (curPoints.size() > 2) {
                    Polyline cLine = GetPoliline(trackColor);
                    cLine.setPoints(curPoints);
                    mMapView.getOverlays().add(cLine);
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.close();
            mLock.unlock();
        }
        Polyline res = GetPoliline(trackColor);
        mView.add(res);
        return res;
    }

    /**
     * Builds a 4 dp geodesic line whose dash and gap are each as long as the line is wide.
     */
    private Polyline GetPoliline(int trackColor) {
        Polyline res = new Polyline();
        res.setColor(trackColor);
        float w =  Functions.convertDpToPixel(4, getActivity());
        res.setWidth(w);
        res.setGeodesic(true);
        res.setVisible(true);
        res.getPaint().setStyle(Paint.Style.STROKE);
        res.getPaint().setPathEffect(new DashPathEffect(new float[] { w, w }, 0));
        return res;
    }

    /**
     * Reads the table's sessions into blue segments, using the same three-point minimum as
     * GetTrack, and hands them to oldTrack in one call. The map then moves to the track's start.
     * The name is stored before the query, so asking again for the same name, even after a failed
     * load, does nothing until a different track is shown.
     */
    private void ShowOldTrack(String trackName){
        if(!trackName.equals(oldTrackName)){
            oldTrackName = trackName;
            oldTrack.ClearTrack();
            mLock.lock();
            List<Polyline> segments = new ArrayList<>();
            SQLiteDatabase db = dbHelperTrack.getReadableDatabase();
            try {
                String querty = "SELECT lat,lon,seans FROM " + trackName;
                Cursor cursor = db.rawQuery(querty, null);
                if (cursor != null) {
                    int fLat = cursor.getColumnIndex("lat");
                    int fLon = cursor.getColumnIndex("lon");
                    int fSeans = cursor.getColumnIndex("seans");
                    cursor.moveToFirst();
                    List<GeoPoint> curPoints = new ArrayList<GeoPoint>();
                    int curSeans = -1;
                    while (!cursor.isAfterLast()) {
                        int cSeans = cursor.getInt(fSeans);
                        if (curSeans != cSeans) {
                            curSeans = cSeans;
                            if (curPoints.size() > 2) {
                                Polyline segm = GetPoliline(Color.BLUE);
                                segm.setPoints(curPoints);
                                segments.add(segm);
                            }
                            curPoints = new ArrayList<GeoPoint>();
                        }
                        float lat = cursor.getFloat(fLat);
                        float lon = cursor.getFloat(fLon);
                        curPoints.add(new GeoPoint(lat,lon));
                        cursor.moveToNext();
                    }
                    if (curPoints.size() > 2) {
                        Polyline segm = GetPoliline(Color.BLUE);
                        segm.setPoints(curPoints);
                        segments.add(segm);
                    }
                    cursor.close();
                }
                oldTrack.setSegments(segments);
                mMapView.postInvalidate();
                if(!oldTrack.isEmpty()){
                    mController.animateTo(oldTrack.StartPoint());
                }


            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                db.close();
                mLock.unlock();
            }

        }
    }
    @Override
    public void onStop(){
        super.onStop();
        SharedPreferences.Editor editor = mSetting.edit();
        // The centre and zoom saved here are what onStart restores next time.
        IGeoPoint curPos = mMapView.getMapCenter();
        editor.putFloat(SETTING_MAPS_CURLAT, (float) curPos.getLatitude());
        editor.putFloat(SETTING_MAPS_CURLON, (float)curPos.getLongitude());
        editor.putInt(SETTING_MAPS_CURZOOM, mMapView.getZoomLevel());
        editor.apply();
        Switch gpsSwitch = (Switch)getActivity().findViewById(R.id.gps_swith);
        // Unchecking the switch through its listener turns off location updates before the overlay
        // is removed and both fields are set to null.
        gpsSwitch.setChecked(false);
        mMapView.setKeepScreenOn(false);
        mMapView.getOverlays().remove(mMyLocationNewOverlay);
        mMyLocationNewOverlay = null;
        mMapView = null;
    }

    /**
     * Clears the displayed track if it is the one being deleted. The table's registry id is read
     * before the registry row goes, because tables_seans rows refer to the track by that id in
     * their name column. The session rows are deleted and the table is dropped last. Nothing is
     * caught here, but finally still closes the database and releases the lock.
     */
    @Override public void TrackDelete(String trackName) {
        mLock.lock();
        SQLiteDatabase db = dbHelperTrack.getWritableDatabase();
        try {
            if(trackName.equals(oldTrackName)){
                oldTrack.ClearTrack();
                mMapView.postInvalidate();
            }
            String querty = "SELECT _id FROM tables_tarcks WHERE name=?";
            Cursor cursor = db.rawQuery(querty, new String[] { trackName });
            cursor.moveToFirst();
            int idTable = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            db.delete("tables_tarcks", "name=?", new String[] { trackName });
            db.delete("tables_seans", "name=" + idTable, null);
            querty = "drop table if exists " + trackName;
            db.execSQL(querty);
        } finally {
            db.close();
            mLock.unlock();
        }
    }
    @Override public void TrackShow(String trackName) {
        ShowOldTrack(trackName);
    }
    @Override public void TrackExport(String trackName) {
        ExportToGPX(trackName);
    }

    /**
     * Opens the matching dialog, then hides the finds panel.
     */
    private void ButtonClick(ImageButton btn) {
        if (btn.getId() == R.id.finds_track) {
            showTrackDialog();
        } else if (btn.getId() == R.id.finds_trackDownload) {
            showTrackGpxDialog();
        }
        FrameLayout frameLayout =(FrameLayout)getActivity().findViewById(R.id.frame_container);
        frameLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The file browser reports the chosen file through onSelectFile.
     */
    private void showTrackGpxDialog() {
        AlertDialog.Builder dlgTrack = new AlertDialog.Builder(getActivity());
        dlgTrack.setIcon(R.drawable.track);
        dlgTrack.setTitle("Выбор трека");
        FileBrowser fileBrower = new FileBrowser(getActivity());
        fileBrower.SetSelectFileListern(this);
        dlgTrack.setView(fileBrower);
        dlgTrack.setNegativeButton("Выход", null);
        dlgTrack.show();
    }

    /**
     * Keys on the file name only, without the path. Entity references are not expanded. Each
     * trkseg becomes one blue segment if it has at least two points, a lower minimum than for
     * stored tracks. Child nodes that are not elements, such as whitespace text, fail the cast,
     * and a trkpt without lat or lon throws on the null attribute. The inner catch skips both
     * kinds, so only that node is lost.
     */
    @Override public void onSelectFile(File file) {
        if(!oldTrackName.equals(file.getName())) {
            oldTrackName = file.getName();
            oldTrack.ClearTrack();
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                docFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document document = docBuilder.parse(file);
                document.getDocumentElement().normalize();
                NodeList tracks = document.getElementsByTagName("trkseg");
                List<Polyline> segments = new ArrayList<>();
                for (int i = 0; i < tracks.getLength(); i++) {
                    Element trk = (Element) tracks.item(i);
                    NodeList nodeList = trk.getChildNodes();
                    List<GeoPoint> curPoints = new ArrayList<>();
                    for (int nod = 0; nod < nodeList.getLength(); nod++) {
                        try {
                            Element node = (Element) nodeList.item(nod);
                            if (node.getNodeName() == null) continue;
                            if (!node.getNodeName().equals("trkpt")) continue;
                            Attr aLat = node.getAttributeNode("lat");
                            Attr aLon = node.getAttributeNode("lon");
                            float lat = Float.parseFloat(aLat.getValue());
                            float lon = Float.parseFloat(aLon.getValue());
                            curPoints.add(new GeoPoint(lat,lon));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (curPoints.size() > 1) {
                        Polyline segm = GetPoliline(Color.BLUE);
                        segm.setPoints(curPoints);
                        segments.add(segm);
                    }
                }
                // When oldTrack is empty, the user sees a "track is empty" toast. Otherwise the
                // map moves to the start and a success toast is shown.
                oldTrack.setSegments(segments);
                mMapView.postInvalidate();
                if(oldTrack.isEmpty()){
                    Toast.makeText(getActivity(),"Трек " + file.getName() + " пустой.", Toast.LENGTH_SHORT).show();
                }else{
                    mController.animateTo(oldTrack.StartPoint());
                    Toast.makeText(getActivity(),"Трек " + file.getName() + " успешно загружен.", Toast.LENGTH_SHORT).show();
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the track names with the highest registry id first. The lock covers only the read and
     * is released before the dialog opens. The dialog cannot be cancelled, so only its button
     * closes it.
     */
    private void showTrackDialog() {
        TrackList trackList = new TrackList(getActivity());
        trackList.setTrackListListern(this);
        mLock.lock();
        SQLiteDatabase db = dbHelperTrack.getReadableDatabase();
        try {
            String querty = "SELECT name FROM tables_tarcks ORDER BY _id DESC";
            Cursor cursor = db.rawQuery(querty, null);
            cursor.moveToFirst();
            int fName = cursor.getColumnIndex("name");
            while (!cursor.isAfterLast()) {
                String trackName = cursor.getString(fName);
                trackList.addTrack(trackName);
                cursor.moveToNext();
            }
            cursor.close();
        } finally {
            db.close();
            mLock.unlock();
        }
        AlertDialog.Builder dlgTrack = new AlertDialog.Builder(getActivity());
        dlgTrack.setCancelable(false);
        dlgTrack.setIcon(R.drawable.ic_timeline);
        dlgTrack.setTitle("Список активных треков");
        dlgTrack.setView(trackList);
        dlgTrack.setNegativeButton("Выход", null);
        dlgTrack.show();
    }

    /**
     * Builds a GPX 1.1 document in which each session with more than two points becomes its own
     * trk. It writes the document under the external storage directory, in the app and export
     * folders named by resources, as <track>.gpx, creating the folders first. The lock is held
     * through the whole export, including the file write.
     */
    private void ExportToGPX(String trackName) {
        mLock.lock();
        SQLiteDatabase db = dbHelperTrack.getReadableDatabase();
        try {
            DocumentBuilderFactory dockFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dockFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("gpx");
            rootElement.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
            rootElement.setAttribute("creator", "gpx-export@mail.example");
            rootElement.setAttribute("version", "1.1");
            rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            rootElement.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 " +
                    "http://www.topografix.com/GPX/1/1/gpx.xsd");
            doc.appendChild(rootElement);
            String querty = "SELECT lat,lon,altitude,time,seans FROM " + trackName;
            Cursor cursor = db.rawQuery(querty, null);
            if (cursor != null) {
                int fLat = cursor.getColumnIndex("lat");
                int fLon = cursor.getColumnIndex("lon");
                int fAlt = cursor.getColumnIndex("altitude");
                int fTime = cursor.getColumnIndex("time");
                int fSeans = cursor.getColumnIndex("seans");
                cursor.moveToFirst();
                List<tPOI> curPoints = new ArrayList<tPOI>();
                int curSeans = -1;
                while (!cursor.isAfterLast()) {
                    int cSeans = cursor.getInt(fSeans);
                    if (curSeans != cSeans) {
                        curSeans = cSeans;
                        if (curPoints.size() > 2) {
                            AddTrk(doc, rootElement, curPoints);
                        }
                        curPoints = new ArrayList<tPOI>();
                    }
                    float lat = cursor.getFloat(fLat);
                    float lon = cursor.getFloat(fLon);
                    float alt = cursor.getFloat(fAlt);
                    long time = cursor.getLong(fTime);
                    tPOI p = new tPOI();
                    p.mTime = time;
                    p.mPoint = new GeoPoint(lat, lon, alt);
                    curPoints.add(p);
                    cursor.moveToNext();
                }
                if (curPoints.size() > 2) {
                    AddTrk(doc, rootElement, curPoints);
                }
                cursor.close();
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            Resources myRes = getResources();
            String appFolder = myRes.getString(R.string.db_admin_app_folder);
            String expFolder = myRes.getString(R.string.db_admin_exportFolder);
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            filePath += "/" + appFolder + "/" + expFolder + "/" + trackName + ".gpx";
            File hFile = new File(filePath);
            // The parent folders must exist before the file can be created and written.
            if (!hFile.getParentFile().exists()) {
                hFile.getParentFile().mkdirs();
            }
            if (!hFile.exists()) {
                hFile.createNewFile();
            }
            StreamResult result = new StreamResult(hFile);
            transformer.transform(source, result);
            Toast.makeText(getActivity(), trackName + ".gpx успешно записан.", Toast.LENGTH_SHORT).show();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.close();
            mLock.unlock();
        }
    }

    private void AddTrk(Document doc, Element root, List<tPOI> points) {
        // DecimalFormat uses the default locale's decimal mark, so a comma is swapped for a point.
        // For example, "56,10477" becomes "56.10477". Latitude and longitude keep up to eight
        // decimals, and altitude keeps three.
        NumberFormat nf_short = new DecimalFormat("##.###");
        NumberFormat nf_long = new DecimalFormat("##.########");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Point times are written in UTC with milliseconds and a Z suffix. The track name instead
        // uses local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Element trk = doc.createElement("trk");
        root.appendChild(trk);
        // The track is named after the first point's time, so the list must not be empty. Both
        // callers pass more than two points.
        String tName = "log " + df.format(new Date(points.get(0).mTime));
        Element name = doc.createElement("name");
        name.appendChild(doc.createTextNode(tName));
        trk.appendChild(name);
        Element trkseg = doc.createElement("trkseg");
        trk.appendChild(trkseg);
        for(int i = 0; i < points.size(); i++) {
            tPOI p = points.get(i);
            String lat = nf_long.format(p.mPoint.getLatitude()).replace(",", ".");
            String lon = nf_long.format(p.mPoint.getLongitude()).replace(",", ".");
            String pTime = format.format(new Date(p.mTime));
            String alt = nf_short.format(p.mPoint.getAltitude()).replace(",", ".");
            Element trkpt = doc.createElement("trkpt");
            trkpt.setAttribute("lat", lat);
            trkpt.setAttribute("lon", lon);
            trkseg.appendChild(trkpt);
            Element ele = doc.createElement("ele");
            ele.appendChild(doc.createTextNode(alt));
            trkpt.appendChild(ele);
            Element time = doc.createElement("time");
            time.appendChild(doc.createTextNode(pTime));
            trkpt.appendChild(time);
        }
    }

        /**
         * Pairs a stored time in milliseconds with its point, including altitude, for GPX export.
         */
        public class tPOI {

        public Long mTime;
        public GeoPoint mPoint;
    }
    private class LocationProvider extends GpsMyLocationProvider{
        public LocationProvider(Context context){
            super(context);
        }
        @Override
        public void onLocationChanged(android.location.Location location){
            super.onLocationChanged(location);
            // Every fix is handed to AddTrackPoint for storage before the follow state is checked.
            AddTrackPoint(new GeoPoint(location.getLatitude(), location.getLongitude(),location.getAltitude()));
            // Follow mode is dropped outside this code, for example by panning the map. The icon
            // is then switched once, and isFollow stays false until the set-location button is
            // used.
            if(!mMyLocationNewOverlay.isFollowLocationEnabled() && isFollow){
                isFollow = false;
                ((ImageView)getActivity().findViewById(R.id.gps_setLocation)).setImageResource(R.drawable.ic_gps_not_fixed);
            }
        }
    }
    private class WriteTrackPoint implements Runnable {
        private GeoPoint point;
        /**
         * Captures the point, the fix time and the session guid up front, so the write does not
         * depend on later changes to the fragment's fields.
         */
        public WriteTrackPoint(GeoPoint point, Date date, String guid){
            this.point = point;
            this.time = date.getTime();
            this.guid = guid;
        }
        /**
         * Sets the limit on how many track tables the trimming loop keeps.
         */
        public static final int TRACK_COUNT = 10;
        private long time;
        private String guid;
        /**
         * The shared database is opened after mLock is taken and closed before it is released, so
         * no other writer closes it while this one works.
         */
        @Override public void run() {
            mLock.lock();
            SQLiteDatabase db = dbHelperTrack.getWritableDatabase();
            try {
                try {
                    class TrackName {
                        public int id;
                        public String name;
                    }
                    ArrayList<TrackName> tracks = new ArrayList<TrackName>();
                    String querty = "SELECT _id,name FROM tables_tarcks";
                    Cursor cursor = db.rawQuery(querty, null);
                    cursor.moveToFirst();
                    int fId = cursor.getColumnIndex("_id");
                    int fName = cursor.getColumnIndex("name");
                    while (!cursor.isAfterLast()) {
                        TrackName track = new TrackName();
                        track.id = cursor.getInt(fId);
                        track.name = cursor.getString(fName);
                        tracks.add(track);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // keep only the newest TRACK_COUNT track tables
                    while (tracks.size() > TRACK_COUNT) {
                        TrackName tName = tracks.get(0);
                        // Each removed track loses its table, its registry row and the session
                        // rows tied to its registry id.
                        querty = "drop table if exists " + tName.name;
                        db.execSQL(querty);
                        db.delete("tables_tarcks", "_id=" + tName.id, null);
                        db.delete("tables_seans", "name=" + tName.id, null);
                        tracks.remove(0);
                    }
                    String trackName = GetCurrentTrackName(new Date(this.time));
                    boolean isTable = false;
                    int tableId = -1;
                    // Searches from the end for today's table. If it is found, its registry id is
                    // reused.
                    for (int i = tracks.size()-1; i >= 0; i--) {
                        if (trackName.equals(tracks.get(i).name)) {
                            isTable = true;
                            tableId = tracks.get(i).id;
                            break;
                        }
                    }
                    int seansId = -1;
                    if (isTable) {
                        // Looks up this instance's session row by guid. On the instance's first
                        // point in an existing table, the row is inserted and then queried again
                        // to get its generated _id. This happens when the day's table was started
                        // by an earlier fragment instance, so the new points form a separate line.
                        querty = "SELECT _id FROM tables_seans WHERE guid='" + guid + "'";
                        cursor = db.rawQuery(querty, null);
                        if (cursor.getCount() == 0) {
                            cursor.close();
                            ContentValues content = new ContentValues();
                            content.put("name", tableId);
                            content.put("guid", guid);
                            db.insert("tables_seans", null, content);
                            cursor = db.rawQuery(querty, null);
                        }
                        cursor.moveToFirst();
                        seansId = cursor.getInt(cursor.getColumnIndex("_id"));
                        cursor.close();
                    } else {
                        // Today's first point overall creates the table. Its columns match what
                        // GetTrack, ShowOldTrack and ExportToGPX read. The table is then
                        // registered, and a session row is created for this guid.
                        querty = "CREATE TABLE " + trackName + "(" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "lat REAL," +
                                "lon REAL," +
                                "time NUMERIC," +
                                "altitude REAL," +
                                "seans INTEGER)";
                        db.execSQL(querty);
                        ContentValues content = new ContentValues();
                        content.put("name", trackName);
                        db.insert("tables_tarcks", null, content);
                        querty = "SELECT _id FROM tables_tarcks WHERE name='" + trackName + "'";
                        cursor = db.rawQuery(querty, null);
                        cursor.moveToFirst();
                        tableId = cursor.getInt(cursor.getColumnIndex("_id"));
                        cursor.close();
                        content = new ContentValues();
                        content.put("name", tableId);
                        content.put("guid", guid);
                        db.insert("tables_seans", null, content);
                        querty = "SELECT _id FROM tables_seans WHERE guid='" + guid + "'";
                        cursor = db.rawQuery(querty, null);
                        cursor.moveToFirst();
                        seansId = cursor.getInt(cursor.getColumnIndex("_id"));
                        cursor.close();
                    }
                    // Latitude, longitude and altitude are stored as floats, and time as epoch
                    // milliseconds.
                    ContentValues resContent = new ContentValues();
                    resContent.put("lat", (float) point.getLatitude());
                    resContent.put("lon", (float)point.getLongitude());
                    resContent.put("time", this.time);
                    resContent.put("altitude", (float) point.getAltitude());
                    resContent.put("seans", seansId);
                    db.insert(trackName, null, resContent);
                    // The stored point goes back to the handler with what = 0, so the live line is
                    // changed on the handler's thread and not on this writer thread.
                    Message msg = Message.obtain(mHandlerAddTrackPoi, 0, point);
                    mHandlerAddTrackPoi.sendMessage(msg);
                }catch (Exception  e) {
                    e.printStackTrace();
                }

            } finally {
                db.close();
                mLock.unlock();
            }
        }
    }
    /**
     * Created with no Looper, so it runs on the thread that constructs the fragment. Each message
     * adds one point to the end of trackPath's list and sets the list back, so the line redraws
     * with the new point.
     */
    Handler mHandlerAddTrackPoi = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    GeoPoint point = (GeoPoint)msg.obj;
                    List<GeoPoint> listP = trackPath.getPoints();
                    listP.add(point);
                    trackPath.setPoints(listP);
                    Log.d("Track points", ""+trackPath.getPoints().size());
                    break;
                }
            }
        }
    };


    /**
     * The bubble closes when it is tapped. Its rating, title and description come from the
     * marker's snippet.
     */
    public class PoiInfoWindow extends InfoWindow {
        public PoiInfoWindow(int layoutResId, MapView mapView) {
            super(layoutResId, mapView);
        }
        @Override
        public void onOpen(final Object item) {
            LinearLayout layout = (LinearLayout) mView.findViewById(R.id.poi_Info);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
            RatingBar rating = (RatingBar)mView.findViewById(R.id.bubble_rating);
            TextView txtTitle = (TextView)mView.findViewById(R.id.bubble_title);
            TextView txtDesc = (TextView)mView.findViewById(R.id.bubble_description);
            Marker marker = (Marker)item;
            String[] vals = marker.getSnippet().split("``");
            // The second field is always the rating and is parsed as a float. The title and
            // description are hidden when they are missing or empty.
            rating.setRating(Float.parseFloat(vals[1]));
            if (vals.length > 2 && !vals[2].isEmpty()) {
                txtTitle.setText(vals[2]);
            } else {
                txtTitle.setVisibility(View.INVISIBLE);
            }
            if (vals.length > 3 && !vals[3].isEmpty()) {
                txtDesc.setText(vals[3]);
            } else {
                txtDesc.setVisibility(View.INVISIBLE);
            }
        }
        /**
         * No state is held by the window, so closing needs no cleanup.
         */
        @Override
        public void onClose() {
        }
    }
}
