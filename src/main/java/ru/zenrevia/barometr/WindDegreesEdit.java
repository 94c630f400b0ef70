/*
 * Draws a compass dial with a wind arrow turned clockwise by mDegrees and, when enabled, a compass
 * needle turned against the device heading. A long click opens editing. Each down or move touch
 * while editing stores the touch point, and the next onDraw turns it into an angle around the dial
 * center measured from straight up. Lifting the finger closes editing, and setDegrees overrides
 * the tap angle. Enabling the compass registers accelerometer and magnetometer listeners whose
 * combined readings redraw the needle.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WindDegreesEdit extends View implements View.OnTouchListener, View.OnLongClickListener, SensorEventListener {

    //region Value
    private Bitmap imgBack;
    private Bitmap imgArrow;
    private Bitmap imgCompas;

    /**
     * Arrow rotation in degrees, clockwise from up; onDraw overwrites it from tapPoint while
     * flMove is set.
     */
    private float mDegrees=0;
    private float mCompasDegrees=0;
    /**
     * IsTap and flMove are set together by a touch and cleared together by setDegrees, and stay
     * set after the finger lifts, so every redraw recomputes the angle from the last tap.
     */
    private boolean IsTap=false;

    private PointF tapPoint=new PointF(-1,-1);
    private boolean flMove=false;

    /**
     * Set by a long click and cleared on finger up; touches move the arrow only while it is true.
     */
    private boolean isEditStatus=false;
    private boolean mCompasEnable= false;

    private SensorManager mSensorManager;
    private float[] OrientationData;
    private float[] accelData;
    private float[] magnetData;
    private float[] rotationMatrix;

    //endregion

    //region Constructor

    public WindDegreesEdit(Context context) {
        super(context);
        initComponents();

    }
    public WindDegreesEdit(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    private void initComponents (){

        imgBack =BitmapFactory.decodeResource(getResources(),R.drawable.compas);
        imgArrow=BitmapFactory.decodeResource(getResources(),R.drawable.wind_arrow);
        imgCompas=BitmapFactory.decodeResource(getResources(),R.drawable.compas_arrow);

        setOnTouchListener(this);
        setOnLongClickListener(this);

        mSensorManager=(SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        rotationMatrix=new float[16];
        accelData=new float[3];
        magnetData=new float[3];
        OrientationData=new float[3];
    }
    //endregion

    public float getDegrees() {
        return mDegrees;
    }

    public void setDegrees(float mDegrees) {
        // A set value replaces the last tap, so the next draw keeps it.
        IsTap = flMove = false;
        this.mDegrees = mDegrees;
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()){
            // ACTION_DOWN arrives before the long click fires, so the press itself is ignored; the
            // move events of that same gesture then turn the arrow.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                if(!isEditStatus)break;
                IsTap =true;

                tapPoint.x=event.getX();
                tapPoint.y=event.getY();

                flMove=true;
                invalidate();
                break;}
            case MotionEvent.ACTION_UP:{
                isEditStatus=false;
            }
        }

        // Returning false lets View's own touch handling run, which is what detects the long
        // click.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int minimumWidth = 50;
        final int minimumHeight = 50;
        int viewWidth =
                resolveSizeAndState(minimumWidth+getPaddingLeft()+getPaddingRight(), widthMeasureSpec, 1);
        int viewHeight =
                resolveSizeAndState(minimumHeight+getPaddingBottom()+getPaddingTop(), heightMeasureSpec, 0);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The dial is the largest square inside the padding, centered on the canvas: a 400x300
        // canvas with no padding gives SIZE 300 at x 50, y 0.
        float SIZE=Math.min(canvas.getWidth()-(getPaddingRight()+getPaddingLeft())
                ,canvas.getHeight()-(getPaddingBottom()+getPaddingTop()));
        float x=canvas.getWidth()/2-SIZE/2;
        float y=canvas.getHeight()/2-SIZE/2;
        RectF rf=new RectF(x,y, x+SIZE, y+SIZE);
        canvas.drawBitmap(imgBack,null,rf,null);

        if(!IsTap){
            tapPoint.x=rf.centerX();
            tapPoint.y=y+50;
        }

        // For SIZE 300 the arrow box is 200 long and, once SIZE becomes 60 below, 60 wide; the
        // needle box is 270 long and 50 wide, both centered on the dial.
        float SizeArrow=SIZE-SIZE/3;
        float SizeCompas=SIZE-SIZE/10;
        float WidthCompas=SIZE/6;

        SIZE=SIZE/5*1;

        x=rf.centerX()-SIZE/2;
        y=rf.centerY()-SizeArrow/2;

        RectF rectArrow=new RectF(x,y, x+SIZE, y+SizeArrow);

        x=rf.centerX()-WidthCompas/2;
        y=rf.centerY()-SizeCompas/2;
        RectF rectCompas=new RectF(x,y, x+WidthCompas, y+SizeCompas);

        if(flMove) {
            PointF topPoint = new PointF(rf.centerX(), 0);
            PointF centerPoint = new PointF(rf.centerX(), rf.centerY());

            // The angle is measured at the dial center between straight up and the tap point, then
            // passed through RadianToGradus.
            mDegrees = Functions.Geometry.GetAngle(topPoint, centerPoint, tapPoint);
            mDegrees = Functions.Geometry.RadianToGradus(mDegrees);
        }

        if(!mCompasEnable) mCompasDegrees=0;
        // save and restore keep the needle rotation off the canvas, so the arrow below rotates
        // from the unrotated state.
        canvas.save();
        canvas.rotate(mCompasDegrees,rf.centerX(), rf.centerY());
        canvas.drawBitmap(imgCompas,null,rectCompas,null);
        canvas.restore();

        // Taps on the left half or the center line are mirrored so the arrow covers the full
        // circle, 90 becoming 270; the angle is recomputed just above, so later redraws do not
        // flip it back.
        if(IsTap) if(tapPoint.x<=rf.centerX())mDegrees=360-mDegrees;

        canvas.rotate(mDegrees,rf.centerX(),rf.centerY());
        canvas.drawBitmap(imgArrow,null,rectArrow,null);

    }

    @Override
    public boolean onLongClick(View v) {
        isEditStatus=true;
        return true;
    }

    public void setCompasEnable(boolean mCompasEnable) {
        this.mCompasEnable = mCompasEnable;

        if(mCompasEnable) {
            mSensorManager.registerListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SensorManager.SENSOR_DELAY_UI);
        }else {
            mSensorManager.unregisterListener(this);
        }

    }

    public boolean isCompasEnable() {
        return mCompasEnable;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        loadNewSensorData(event);

        // Both the latest accelerometer and magnetometer vectors feed the matrix; when none can be
        // formed the needle keeps its last angle.
        boolean success=SensorManager.getRotationMatrix(rotationMatrix,null,accelData,magnetData);

        if(success){
            SensorManager.getOrientation(rotationMatrix,OrientationData);
            double azimuth=Math.toDegrees(OrientationData[0]);
            // getOrientation gives azimuth in radians from -π to π; after conversion, adding 360
            // and taking the remainder maps -90 to 270 and keeps 90 as 90.
            azimuth =(azimuth+360)%360;
            setCompasDegrees((float) azimuth);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Copies are kept because the system can reuse an event's values array for later events.
     */
    private void loadNewSensorData(SensorEvent event){
        int type=event.sensor.getType();
        if(type==Sensor.TYPE_ACCELEROMETER) accelData=event.values.clone();
        if(type==Sensor.TYPE_MAGNETIC_FIELD) magnetData=event.values.clone();
    }

    private void setCompasDegrees(float mCompasDegrees) {
        // Negating turns the needle against the heading: at heading 90 it is drawn rotated -90.
        this.mCompasDegrees = -mCompasDegrees;
        invalidate();
    }
}
