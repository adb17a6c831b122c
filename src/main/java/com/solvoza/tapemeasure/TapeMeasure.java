/*
 * Shows the rear camera's preview full screen with a DrawOnTop overlay and keeps the camera's
 * current pitch and azimuth, in degrees, in static fields that other classes read through static
 * getters. onCreate loads the stored eye level and builds the two views, and onResume opens the
 * first back-facing camera and registers for accelerometer and magnetic field events. The preview
 * starts from whichever of onResume and surfaceChanged runs once both a camera and a sized surface
 * exist. onPause undoes onResume. averageDistance keeps a static ring of recent distances that
 * outlives any one instance.
 */
package com.solvoza.tapemeasure;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;

/**
 * The measuring screen: the rear camera's preview with DrawOnTop over it. The accelerometer and
 * magnetic field give the pitch and azimuth of the camera's line of sight, which DrawOnTop turns
 * into a ground distance with the eye level.
 */
public class TapeMeasure extends Activity implements SensorEventListener, SurfaceHolder.Callback {

    /**
     * onCreate reads the "eyeLevel" int from this preferences file, so it must name the file the
     * calibrated value is stored in.
     */
    static private String PREFS_NAME="MyPrefsFileTapeMeasure";
    static final int AVERAGE_COUNT=10;

    /**
     * Written only by onSensorChanged; pitch is 0 to 180 and azimuth is 0 up to but not including
     * 360.
     */
    private static float myPitch;
    private static float myAzimuth;
    /**
     * Replaced in onCreate by the stored value, or by 170 if none is stored; setEyeLevel changes
     * only this copy.
     */
    private static int eyeLevel=170;
    /**
     * Ring buffer: nextDistance is the slot the next call overwrites and distanceCount is how many
     * slots hold data, at most AVERAGE_COUNT.
     */
    private static final double[] distances=new double[AVERAGE_COUNT];
    private static int nextDistance, distanceCount;

    /**
     * Null while paused or when no back-facing camera exists; startPreview and onPause check for
     * this.
     */
    Camera camera;
    private SurfaceHolder holder;
    private boolean surfaceReady;
    private SensorManager sensorManager;
    DrawOnTop drawOnTop;
    /**
     * Latest raw readings of each sensor; each stays null until its first event arrives.
     */
    private float[] gravity, geomagnetic;
    /**
     * Reused by every sensor event to avoid a new array per reading.
     */
    private final float[] r=new float[9];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        eyeLevel=getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("eyeLevel", 170);

        SurfaceView preview=new SurfaceView(this);
        holder=preview.getHolder();
        holder.addCallback(this);
        setContentView(preview);
        drawOnTop=new DrawOnTop(this);
        // Added after the preview, so it is drawn over it and fills the same area.
        addContentView(drawOnTop, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first rear facing camera, as StartScreen looks for it.
        for(int k=0;k<Camera.getNumberOfCameras();k++)
        {
            Camera.CameraInfo ci=new Camera.CameraInfo();
            Camera.getCameraInfo(k, ci);
            if(ci.facing==Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                camera=Camera.open(k);
                break;
            }
        }
        // On first launch the surface has no size yet, so surfaceChanged starts the preview; after
        // a pause that kept the surface, this call starts it.
        if(surfaceReady)
            startPreview();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One call removes this listener from both sensors.
        sensorManager.unregisterListener(this);
        if(camera!=null)
        {
            camera.stopPreview();
            camera.release();
            // Cleared so a later startPreview or onPause does not touch the released camera.
            camera=null;
        }
    }

    private void startPreview() {
        if(camera==null)
            return;
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // If the surface cannot be attached, the preview stays off and no error is shown.
            return;
        }
        camera.startPreview();
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    // Android calls this after surfaceCreated, once the surface has its size.
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady=true;
        startPreview();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady=false;
    }

    public void onSensorChanged(SensorEvent event) {
        // The readings are copied because the system can reuse a SensorEvent and its values array.
        if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER)
            gravity=event.values.clone();
        else if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD)
            geomagnetic=event.values.clone();
        // Nothing is updated until both sensors have reported and getRotationMatrix accepts the
        // pair.
        if(gravity==null || geomagnetic==null || !SensorManager.getRotationMatrix(r, null, gravity, geomagnetic))
            return;
        // The rows of r are east, north and up in device axes; the rear camera looks along -z.
        myPitch=(float)Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, r[8]))));
        // The east and north components of -z are -r[2] and -r[5]; atan2(east, north) gives the
        // bearing clockwise from magnetic north in -180 to 180. Example: -r[2]=1 and -r[5]=0 give
        // 90 (east), while -r[2]=-1 and -r[5]=0 give -90, which +360 then %360 turns into 270.
        myAzimuth=(float)((Math.toDegrees(Math.atan2(-r[2], -r[5]))+360)%360);
        drawOnTop.invalidate();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public static int getDipsToXPixels(float dips)
    {
        return StartScreen.getDipsToXPixels(dips);
    }
    public static int getDipsToYPixels(float dips)
    {
        return StartScreen.getDipsToYPixels(dips);
    }
    public static float getMyPitch()
    {
        return myPitch;
    }
    public static float getMyAzimuth()
    {
        return myAzimuth;
    }
    public static int getEyeLevel()
    {
        return eyeLevel;
    }
    public static void setEyeLevel(int level)
    {
        // Not saved to preferences, so the next onCreate loads the stored value over it.
        eyeLevel=level;
    }

    /** The mean of the last AVERAGE_COUNT distances, this one included. */
    public static double averageDistance(double distance)
    {
        // Slots fill from 0 upwards before the index wraps, so the first distanceCount slots are
        // exactly the stored readings. Example: after ten calls with 100, a call with 200 returns
        // (9 × 100 + 200) / 10 = 110; the very first call returns its own value.
        distances[nextDistance]=distance;
        nextDistance=(nextDistance+1)%AVERAGE_COUNT;
        if(distanceCount<AVERAGE_COUNT)
            distanceCount++;
        double sum=0;
        for(int i=0;i<distanceCount;i++)
            sum+=distances[i];
        return sum/distanceCount;
    }
}
