/*
 * Paints a green heads-up overlay each time the view is drawn: a vertical pitch scale with a
 * moving arrow, a scrolling heading tape with a fixed pointer above and below it, a crosshair
 * inside bracket lines, and the measured ground distance in metric and imperial. Every reading
 * comes from TapeMeasure's static getters for pitch, azimuth, eye level and averaged distance.
 * Every coordinate is written in a fixed layout space and passed through TapeMeasure's
 * dips-to-pixels helpers before drawing. One Paint and one Path are reused across calls, so their
 * settings carry over from one frame to the next.
 */
package com.solvoza.tapemeasure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draw the pitch scale, heading tape, crosshair and measured distance on top of the camera window
 */

class DrawOnTop extends View {

    /**
     * Shared by every shape and text; the style, colour, size and alignment set in onDraw stay in
     * effect for later draws and later frames.
     */
    Paint paint = new Paint();
    /**
     * Reused for the filled triangles; reset clears the previous triangle before each heading
     * pointer is traced.
     */
    Path path = new Path();
    public DrawOnTop(Context context) {
        super(context);
    }

    @Override protected void onDraw(Canvas canvas) {

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);

        // draw center line
        canvas.drawLine(
                TapeMeasure.getDipsToXPixels(50), TapeMeasure.getDipsToYPixels(150),
                TapeMeasure.getDipsToXPixels(50), TapeMeasure.getDipsToYPixels(450),
                paint);



        // draw 45 deg marks on center line
        for (int i=0; i<3; i++)
        {
            // Marks land at layout y 150, 300 and 450, the top, middle and bottom of the center
            // line, one every 45 degrees.
            int y = 150*i;
            canvas.drawLine(TapeMeasure.getDipsToXPixels(50), TapeMeasure.getDipsToYPixels(150 + y),
                    TapeMeasure.getDipsToXPixels(75), TapeMeasure.getDipsToYPixels(150 + y),
                    paint);
        }

        // The 300-unit line spans 90 degrees of pitch, so 150 units per 45 degrees, about 3.33
        // units per degree.
        float pitch_pixels_per_degree = 150.0f / 45.0f;
        // Pitch 0 puts the arrow at 450 (the bottom mark), 45 at 300 and 90 at 150 (the top); the
        // int cast drops the fraction.
        int ypos = (int)(450 - TapeMeasure.getMyPitch() * pitch_pixels_per_degree);

        path.setFillType(Path.FillType.EVEN_ODD);
        // Triangle with its tip on the center line at ypos and a 50-unit tall base at x 15, so the
        // arrow points right at the scale.
        path.moveTo(TapeMeasure.getDipsToXPixels(50), TapeMeasure.getDipsToYPixels(ypos));
        path.lineTo(TapeMeasure.getDipsToXPixels(15), TapeMeasure.getDipsToYPixels(ypos - 25));
        path.lineTo(TapeMeasure.getDipsToXPixels(15), TapeMeasure.getDipsToYPixels(ypos + 25));
        path.lineTo(TapeMeasure.getDipsToXPixels(50), TapeMeasure.getDipsToYPixels(ypos));
        path.close();
        canvas.drawPath(path, paint);

        // draw top border of heading tape
        canvas.drawLine(TapeMeasure.getDipsToXPixels(0), TapeMeasure.getDipsToYPixels(25),
                        TapeMeasure.getDipsToXPixels(800), TapeMeasure.getDipsToYPixels(25),
                        paint);
        // draw bottom border of heading tape
        canvas.drawLine(TapeMeasure.getDipsToXPixels(0), TapeMeasure.getDipsToYPixels(100),
                TapeMeasure.getDipsToXPixels(800), TapeMeasure.getDipsToYPixels(100),
                paint);

        // draw heading text
        paint.setTextSize(TapeMeasure.getDipsToYPixels(60));
        paint.setTextAlign(Paint.Align.CENTER);
        int xpixelsperdegree = 20;
        // Rounds the azimuth down to a multiple of 10 and steps back 30 so the labels start left
        // of center; azimuth 47.5 gives 40 - 30 = 10.
        int xbase = (int)TapeMeasure.getMyAzimuth()/10 * 10 - 30;
        // Tape shift in whole degrees times 20 units: with azimuth 47.5 and xbase 10, (37 - 30) *
        // 20 = 140.
        int offset = ((int)(TapeMeasure.getMyAzimuth() - xbase) - 30) * xpixelsperdegree;
        // draw heading numbers
        for (int hdgi=0; hdgi<5; hdgi++) {
            // Labels are xbase + 10 through xbase + 50; with xbase 10 they read 20 to 60.
            int hdg = xbase + hdgi * 10 + 10;
            // Keeps labels in 0 to 359: azimuth 355 gives labels 330 to 370, so 370 shows as 10;
            // azimuth 5 gives xbase -30, and labels -20 and -10 become 340 and 350.
            if (hdg >= 360)
                hdg -= 360;
            if (hdg < 0)
                hdg += 360;
            String hdgs = "" + hdg;

            // Labels sit 200 units apart, shifted left by offset; in the 47.5 example 40 lands at
            // 260 and 50 at 460, so the whole degree 47 falls at x 400 under the two pointers.
            canvas.drawText(hdgs, TapeMeasure.getDipsToXPixels(hdgi * xpixelsperdegree * 10 - offset), TapeMeasure.getDipsToYPixels(87), paint);
        }
        // draw heading pointer below the heading tape
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(TapeMeasure.getDipsToXPixels(400), TapeMeasure.getDipsToYPixels(100));
        path.lineTo(TapeMeasure.getDipsToXPixels(415), TapeMeasure.getDipsToYPixels(125));
        path.lineTo(TapeMeasure.getDipsToXPixels(385), TapeMeasure.getDipsToYPixels(125));
        path.lineTo(TapeMeasure.getDipsToXPixels(400), TapeMeasure.getDipsToYPixels(100));
        path.close();
        canvas.drawPath(path, paint);

        // draw heading pointer above the heading tape
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(TapeMeasure.getDipsToXPixels(400), TapeMeasure.getDipsToYPixels(25));
        path.lineTo(TapeMeasure.getDipsToXPixels(415), TapeMeasure.getDipsToYPixels(0));
        path.lineTo(TapeMeasure.getDipsToXPixels(385), TapeMeasure.getDipsToYPixels(0));
        path.lineTo(TapeMeasure.getDipsToXPixels(400), TapeMeasure.getDipsToYPixels(25));
        path.close();
        canvas.drawPath(path, paint);

        // draw border for text box
        canvas.drawLine(TapeMeasure.getDipsToXPixels(325), TapeMeasure.getDipsToYPixels(225), TapeMeasure.getDipsToXPixels(350), TapeMeasure.getDipsToYPixels(250), paint);
        canvas.drawLine(TapeMeasure.getDipsToXPixels(350), TapeMeasure.getDipsToYPixels(250), TapeMeasure.getDipsToXPixels(450), TapeMeasure.getDipsToYPixels(250), paint);
        canvas.drawLine(TapeMeasure.getDipsToXPixels(450), TapeMeasure.getDipsToYPixels(250), TapeMeasure.getDipsToXPixels(475), TapeMeasure.getDipsToYPixels(225), paint);

        canvas.drawLine(TapeMeasure.getDipsToXPixels(325), TapeMeasure.getDipsToYPixels(375), TapeMeasure.getDipsToXPixels(350), TapeMeasure.getDipsToYPixels(350), paint);
        canvas.drawLine(TapeMeasure.getDipsToXPixels(350), TapeMeasure.getDipsToYPixels(350), TapeMeasure.getDipsToXPixels(450), TapeMeasure.getDipsToYPixels(350), paint);
        canvas.drawLine(TapeMeasure.getDipsToXPixels(450), TapeMeasure.getDipsToYPixels(350), TapeMeasure.getDipsToXPixels(475), TapeMeasure.getDipsToYPixels(375), paint);

        // draw cross hair
        int boxcx = 400;
        // The crosshair center at (400, 300) sits midway between the bracket lines drawn at y 250
        // and 350.
        int boxcy = 300;

        canvas.drawLine(TapeMeasure.getDipsToXPixels(boxcx - 20), TapeMeasure.getDipsToYPixels(boxcy), TapeMeasure.getDipsToXPixels(boxcx + 20), TapeMeasure.getDipsToYPixels(boxcy), paint);
        canvas.drawLine(TapeMeasure.getDipsToXPixels(boxcx), TapeMeasure.getDipsToYPixels(boxcy - 15), TapeMeasure.getDipsToXPixels(boxcx), TapeMeasure.getDipsToYPixels(boxcy + 15), paint);

        paint.setTextSize(TapeMeasure.getDipsToYPixels(30));
        paint.setTextAlign(Paint.Align.CENTER);
        // 0.0174532925 converts degrees to radians, and eye level / tan(90 - pitch) equals eye
        // level * tan(pitch): eye level 170 at pitch 45 gives 170, at pitch 60 about 294.
        int eyelevel = TapeMeasure.getEyeLevel();
        // ground distance from eye level and the angle below the horizon
        double f = eyelevel / Math.tan(0.0174532925 * (90.0f - TapeMeasure.getMyPitch()));
        // StartScreen's calibration stores the eye level in centimetres, so the truncated result
        // is a whole number of centimetres.
        int distd = (int)TapeMeasure.averageDistance(f);
        // Splits centimetres into metres and the remainder: 294 gives 2 m and 94 cm.
        int m = distd/100;
        int cm = distd - m*100;
        // draw text in meters and cm.
        canvas.drawText("" + m + "m " + cm + "cm", TapeMeasure.getDipsToXPixels(400), TapeMeasure.getDipsToYPixels(210), paint);

        double inches = distd / 2.54;  // convert to inches;
        // 294 cm is 115.75 in, which truncates to 9 ft (108 in) and 7 in.
        int ft = (int)(inches / 12.0);
        int inch = (int)(inches - ft * 12);
        // draw text in feet and inches.
        canvas.drawText("" + ft + "' " + inch + "''", TapeMeasure.getDipsToXPixels(400), TapeMeasure.getDipsToYPixels(390), paint);

        super.onDraw(canvas);
    }
}
