/*
 * Runs the full-screen start menu: a single custom view paints a stretched background bitmap and
 * one of three screens (menu, instructions, calibrate) chosen by the ScreenType field, and the
 * same view's touch handler changes that field and calls postInvalidate to repaint. Layout is
 * written for an 800 by 600 design space; onCreate derives SCALEX and SCALEY from the display, and
 * the static converters map drawn positions to pixels and touch positions back, so hit tests use
 * the same numbers as the drawn rectangles. Start looks for a rear camera and checks the flag set
 * by the camera permission callback before finishing this activity and launching TapeMeasure.
 * Calibrate opens a dialog that stores the eye level in centimetres under the key eyeLevel and
 * passes it to TapeMeasure.
 */
package com.solvoza.tapemeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class StartScreen extends Activity {

    /**
     * Drawn at the top left after every screen; nothing in this class changes it.
     */
    private String debug ="";
    /**
     * Holds one of the SCREEN_TYPE constants and decides what onDraw paints and how onTouchEvent
     * and onBackPressed react.
     */
    private int ScreenType;
    private Bitmap backgroundMenuImage;

    DemoView demoview;
    /**
     * Set in onCreate; the calibrate dialog's Ok listener opens shared preferences through it.
     */
    static Context context;

    /**
     * Design-space size that all layout numbers refer to; stretching it onto the real display
     * gives the scale factors.
     */
    private static final int MAX_SCREEN_X = 800;
    private static final int MAX_SCREEN_Y= 600;

    /**
     * Pixels per design unit, zero until onCreate runs, so the converters give no usable result
     * before then; a 1280 by 720 display gives 1.6 and 1.2.
     */
    private static float SCALEX;
    private static float SCALEY;

    private static final int SCREEN_TYPE_MENU=0;
    private static final int SCREEN_TYPE_INSTRUCTIONS=1;
    private static final int SCREEN_TYPE_CALIBRATE =2;
    private int tx, ty;

    /**
     * Starts true, so Start is not blocked before the permission callback arrives;
     * onRequestPermissionsResult overwrites it.
     */
    private static boolean cameraPermissionGranted = true;

    /**
     * Preferences file holding the eye level, read and written by the calibration dialog.
     */
    static private String PREFS_NAME="MyPrefsFileTapeMeasure";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context=this;

        // Window features have to be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        demoview=new DemoView(this);
        setContentView(demoview);

        ScreenType=SCREEN_TYPE_MENU;
        // Loaded here; onStop drops it and DemoView.onDraw decodes it again when it is null.
        backgroundMenuImage= BitmapFactory.decodeResource(getResources(), R.drawable.menu);

        // calculate screen scale factors
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // X and Y are scaled separately from the full display size, so the design space fills the
        // screen whatever its aspect ratio.
        SCALEX=dm.widthPixels/(float)MAX_SCREEN_X;
        SCALEY=dm.heightPixels/(float)MAX_SCREEN_Y;

        // Request code 1 is the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this,
                new String[]{android.Manifest.permission.CAMERA},
                1); // request code

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Freed while stopped; onDraw loads it again on return.
        backgroundMenuImage=null;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: at SCALEX 1.6, 400 gives 640.5 and
     * so 640.
     */
    public static int getDipsToXPixels(float dips)
    {
        return( (int) (dips*SCALEX + 0.5f) );
    }
    public static int getDipsToYPixels(float dips)
    {
        return( (int) (dips*SCALEY + 0.5f) );
    }
    /**
     * The inverse also adds 0.5; onTouchEvent then truncates with an int cast, so pixel 640 at
     * SCALEX 1.6 becomes 400.5 and then 400.
     */
    public static float getXPixelsToDips(float pixels)
    {
        return( (float) (pixels/SCALEX + 0.5) );
    }
    public static float getYPixelsToDips(float pixels)
    {
        return( (float) (pixels/SCALEY + 0.5) );
    }
    /**
     * Single content view: paints the current screen and turns finger-down touches into screen
     * changes, vibration and actions.
     */
    private class DemoView extends View
    {
        Paint paint;
        Rect destRect;
        PaintFlagsDrawFilter filter;
        Context mContext;
        Vibrator mVibrator;

        public DemoView(Context context)
        {
            super(context);
            mContext=context;
            paint=new Paint();
            destRect=new Rect(0,0,0,0);
            // Adds anti-aliasing and bitmap filtering to every draw on the canvas, smoothing the
            // scaled background and text.
            filter=new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            canvas.setDrawFilter(filter);
            // The background is stretched over the whole view, so it distorts when the view's
            // shape differs from the bitmap's.
            destRect.set(0,0,getWidth(),getHeight());
            if (backgroundMenuImage==null)
                backgroundMenuImage= BitmapFactory.decodeResource(getResources(), R.drawable.menu);
            canvas.drawBitmap(backgroundMenuImage, null, destRect, null);
            // This light colour and blue shadow stay in effect on the instructions screen; the
            // menu and calibrate branches override them.
            paint.setARGB(255, 220, 220, 255);
            paint.setShadowLayer(3, 3, 3, Color.BLUE);
            if(ScreenType==SCREEN_TYPE_MENU) {
                // Display Start Menu
                paint.setTextSize(getDipsToXPixels(80));
                paint.setTextAlign(Align.CENTER);
                // Alpha 150 makes the buttons translucent over the background; full alpha is
                // restored before the labels are drawn.
                paint.setARGB(150, 120, 120, 255);
                paint.setShadowLayer(0, 3, 3, Color.BLUE);
                // Button bands at y 100 to 200, 260 to 360 and 420 to 520, all spanning x 150 to
                // 650; onTouchEvent tests these same ranges.
                canvas.drawRect(getDipsToXPixels(150), getDipsToYPixels(100),
                        getDipsToXPixels(650), getDipsToYPixels(200), paint);
                canvas.drawRect(getDipsToXPixels(150), getDipsToYPixels(260),
                        getDipsToXPixels(650), getDipsToYPixels(360), paint);
                canvas.drawRect(getDipsToXPixels(150), getDipsToYPixels(420),
                        getDipsToXPixels(650), getDipsToYPixels(520), paint);
                paint.setARGB(255, 220, 220, 255);
                canvas.drawText("Start", getDipsToXPixels(400), getDipsToYPixels(180), paint);
                canvas.drawText ("Instructions", getDipsToXPixels(400), getDipsToYPixels(340), paint);
                canvas.drawText ("Calibrate", getDipsToXPixels(400), getDipsToYPixels(500), paint);
            }
            if(ScreenType==SCREEN_TYPE_CALIBRATE) {
                // Display Calibrate Menu
                paint.setTextSize(getDipsToXPixels(80));
                paint.setTextAlign(Align.CENTER);
                paint.setARGB(150, 120, 120, 255);
                paint.setShadowLayer(0, 3, 3, Color.BLUE);
                // Only the lower two bands are boxed here; the Calibrate title sits where the
                // first band would be and has no touch action.
                canvas.drawRect(getDipsToXPixels(150), getDipsToYPixels(260),
                        getDipsToXPixels(650), getDipsToYPixels(360), paint);
                canvas.drawRect(getDipsToXPixels(150), getDipsToYPixels(420),
                        getDipsToXPixels(650), getDipsToYPixels(520), paint);
                paint.setARGB(255, 220, 220, 255);
                canvas.drawText("Calibrate", getDipsToXPixels(400), getDipsToYPixels(180), paint);
                canvas.drawText ("use cm", getDipsToXPixels(400), getDipsToYPixels(340), paint);
                canvas.drawText ("use Inches", getDipsToXPixels(400), getDipsToYPixels(500), paint);
            }
            if(ScreenType==SCREEN_TYPE_INSTRUCTIONS) {
                // Display Instructions
                paint.setTextSize(getDipsToXPixels(50));
                paint.setTextAlign(Align.CENTER);
                canvas.drawText("Instructions", getDipsToXPixels(400), getDipsToYPixels(70), paint);
                paint.setTextSize(getDipsToXPixels(30));

                canvas.drawText ("Simply align the crosshair at an object on the floor to",
                        getDipsToXPixels(400), getDipsToYPixels(120), paint);
                canvas.drawText ("measure the distance along the ground using the camera.",
                        getDipsToXPixels(400), getDipsToYPixels(160), paint);
                canvas.drawText ("You will first need to calibrate the camera height. You",
                        getDipsToXPixels(400), getDipsToYPixels(240), paint);
                canvas.drawText ("will get the best results if you always keep the crosshair",
                        getDipsToXPixels(400), getDipsToYPixels(280), paint);
                canvas.drawText ("at your eye level regardless of the angle of the camera.",
                        getDipsToXPixels(400), getDipsToYPixels(320), paint);
                canvas.drawText ("Simply calibrate the camera to your eye level.",
                        getDipsToXPixels(400), getDipsToYPixels(360), paint);
                canvas.drawText ("Hold the camera still whilst taking a measurement.",
                        getDipsToXPixels(400), getDipsToYPixels(440), paint);
                canvas.drawText ("Accuracy is typically +-3cm at 5m distance.",
                        getDipsToXPixels(400), getDipsToYPixels(480), paint);
                paint.setTextSize(getDipsToXPixels(30));
                canvas.drawText ("Touch screen to continue",
                        getDipsToXPixels(400), getDipsToYPixels(560), paint);
            }
            paint.setTextAlign(Align.LEFT);
            paint.setTextSize(getDipsToXPixels(40));
            canvas.drawText(debug, getDipsToXPixels(30), getDipsToYPixels(50), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {

            // Only finger-down is handled, so a press triggers at most one action and moves or
            // lifts are ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Touch pixels are turned back into design units so they can be compared with the
                // drawn bounds.
                tx=(int) getXPixelsToDips(event.getX());
                ty=(int) getYPixelsToDips(event.getY());
                if(ScreenType==SCREEN_TYPE_MENU)
                {
                    // Bounds are exclusive, so touching an exact edge does nothing; the ty ranges
                    // do not overlap, so at most one button acts per touch.
                    if(tx>150 && tx<650) {
                        // Start Button
                        if (ty>100 && ty<200)
                        {
                            mVibrator.vibrate(50);

                            // Stays -1 unless a back-facing camera is found, and the loop stops at
                            // the first one.
                            int desired_camera_id = -1;   // 0 is rear facing camera
                            int cameras=Camera.getNumberOfCameras();
                            for(int k=0;k<cameras;k++)
                            {
                                Camera.CameraInfo ci=new Camera.CameraInfo();
                                Camera.getCameraInfo(k, ci);
                                // The first rear camera found is used.
                                if(ci.facing==Camera.CameraInfo.CAMERA_FACING_BACK)
                                {
                                    desired_camera_id=k;
                                    break;
                                }
                            }
                            // Start goes ahead only when a rear camera exists and the permission
                            // flag has not been cleared.
                            if (desired_camera_id==-1)
                            {
                                Toast.makeText(mContext, "This device does not support a rear facing camera.", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                if (cameraPermissionGranted==false)
                                {
                                    Toast.makeText(mContext, "You have not granted this app permission to use the camera", Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    // This activity is finished before TapeMeasure starts, so it
                                    // does not stay behind it.
                                    finish();
                                    Intent myIntent = new Intent(demoview.getContext(), TapeMeasure.class);
                                    StartScreen.this.startActivityForResult(myIntent, 0);
                                }
                            }
                        }
                        // Instructions button
                        if (ty>260 && ty<360)
                        {
                            mVibrator.vibrate(50);
                            ScreenType=SCREEN_TYPE_INSTRUCTIONS;
                            // postInvalidate schedules a redraw so onDraw paints the newly
                            // selected screen.
                            demoview.postInvalidate();
                        }
                        // Calibrate buttons
                        if (ty>420 && ty<520)
                        {
                            mVibrator.vibrate(50);
                            ScreenType=SCREEN_TYPE_CALIBRATE;
                            demoview.postInvalidate();
                        }

                    }

                }
                else if (ScreenType==SCREEN_TYPE_INSTRUCTIONS)
                {
                    // Any touch anywhere on the instructions screen returns to the menu.
                    mVibrator.vibrate(50);
                    ScreenType=SCREEN_TYPE_MENU;
                    demoview.postInvalidate();
                }

                else if (ScreenType==SCREEN_TYPE_CALIBRATE)
                {
                    if(tx>150 && tx<650) {
                        // use cm
                        if (ty>260 && ty<360)
                        {
                            mVibrator.vibrate(50);
                            // false makes the dialog work in centimetres, true in inches.
                            Calibrate(false);
                        }
                        // use inches
                        if (ty>420 && ty<520)
                        {
                            mVibrator.vibrate(50);
                            Calibrate(true);
                        }
                    }
                }
            }

            // Returning true for every event keeps this view receiving the rest of each gesture.
            return(true);
        }
    }

    @Override
    public void onBackPressed() {
        // accept exit if on menu screen
        // otherwise setscreen type as menu.
        if ((ScreenType==SCREEN_TYPE_CALIBRATE) ||
            (ScreenType == SCREEN_TYPE_INSTRUCTIONS))
        {
            // From instructions or calibrate, Back returns to the menu; only the menu screen ends
            // the process.
            ScreenType=SCREEN_TYPE_MENU;
            demoview.postInvalidate();
        }
        else
            System.exit(0);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Both grant and denial rewrite the flag that the Start button reads.
                    cameraPermissionGranted = true;
                } else {
                    cameraPermissionGranted = false;
                    Toast.makeText(this, "Permission denied to access your camera", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Shows a number-entry dialog preloaded with the stored eye level, 170 cm when none is saved,
     * converted to inches when use_inches is true; Ok saves the entry in centimetres and Cancel
     * changes nothing.
     */
    void Calibrate(boolean use_inches) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Calibrate");
        if (use_inches==false)
            alert.setMessage("Enter your eye level in cm");
        else
            alert.setMessage("Enter your eye level in inches");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int eyeLevel = settings.getInt("eyeLevel", 170);

        // The 170 cm default shows as round(66.93) = 67 inches.
        if (use_inches==true)
            eyeLevel = (int)Math.round(eyeLevel/2.54);
        input.setText(String.valueOf(eyeLevel));
        alert.setView(input);

        // The number input type keeps the entry to digits; the text is still parsed in the Ok
        // listener.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                String myEditValue = input.getText().toString();
                int x;
                try {
                    // Integer.valueOf throws on empty text or a number beyond int range, and the
                    // catch returns before anything is written.
                    x=Integer.valueOf(myEditValue);
                } catch (NumberFormatException e) {
                    // empty or out of range entry keeps the stored eye level
                    return;
                }
                // Inches are converted back before storage, so the stored value is always in
                // centimetres: 67 in becomes round(170.18) = 170.
                if (use_inches==true)
                    x=(int)Math.round(x*2.54);
                editor.putInt("eyeLevel", x);
                // The same converted number goes to TapeMeasure first and then to the preferences,
                // which commit writes synchronously.
                TapeMeasure.setEyeLevel(x);
                editor.commit();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        // show() returns at once; the listeners run later when a button is pressed.
        alert.show();
    }
}
