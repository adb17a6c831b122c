/*
 * Runs TapeMeasure under Robolectric, launched from the menu's own Start intent with a fake rear
 * camera and shadow sensors. Readings are fed as accelerometer then magnetometer pairs, and the
 * tests check the resulting pitch and azimuth, the distances and heading the overlay draws, the
 * eye level loaded from preferences, and the camera and listener lifecycle across pause and
 * resume. The averaging buffer and the angles are static in TapeMeasure, so tests overwrite them
 * rather than assume a fresh state.
 */
package com.solvoza.tapemeasure;

import static com.solvoza.tapemeasure.StartScreenTest.addRearCamera;
import static com.solvoza.tapemeasure.StartScreenTest.texts;
import static com.solvoza.tapemeasure.StartScreenTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceView;
import android.view.ViewGroup;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class TapeMeasureTest {

    static final float G = SensorManager.GRAVITY_EARTH;
    static final double TILT = Math.toRadians(60);
    /** The phone tipped 60 degrees up from flat on its back, about its x axis. */
    static final float[] TIPPED_60 = {0, (float) (G * Math.sin(TILT)), (float) (G * Math.cos(TILT))};

    /**
     * The sensors must also be added to the shadow manager, as startFromMenu does, or
     * getDefaultSensor finds none.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.SENSOR_SERVICE));

    void read(float[] gravity, float[] magnetic) {
        // The angles change only after the second event of the pair, once both readings exist.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, magnetic).build());
    }

    /** Starts the menu as Android does, touches Start and opens what it asks for. */
    ActivityController<TapeMeasure> startFromMenu(StartScreen menu) {
        addRearCamera();
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        touch(menu, 400, 150);
        // TapeMeasure is built from the exact intent the menu started.
        return Robolectric.buildActivity(TapeMeasure.class, StartScreenTest.opened(menu)).setup();
    }

    /** What DrawOnTop shows once the average has settled on the latest readings. */
    static ShadowCanvas settledDrawing(TapeMeasure screen) {
        // The loop runs AVERAGE_COUNT times, matching the size of TapeMeasure's averaging buffer.
        for (int i = 0; i < TapeMeasure.AVERAGE_COUNT; i++) StartScreenTest.draw(screen.drawOnTop);
        return StartScreenTest.draw(screen.drawOnTop);
    }

    @Test
    public void measuresTheGroundDistanceOverTheRearCameraPreview() {
        ActivityController<TapeMeasure> controller =
                startFromMenu(Robolectric.buildActivity(StartScreen.class).setup().get());
        TapeMeasure screen = controller.get();
        // The first content child is the SurfaceView set by setContentView; DrawOnTop was added
        // after it.
        SurfaceView preview = (SurfaceView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Gives the surface a size, which sets surfaceReady and starts the preview on the opened
        // camera.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 800, 600);
        Camera camera = screen.camera;
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());

        // With magnetic north along device x, -r[2] is -sin 60° and -r[5] is 0, so the azimuth is
        // 270. The expected texts match 170 cm × tan 60° ≈ 294.4 cm, which is about 115.9 inches,
        // or 9 feet 7 inches.
        read(TIPPED_60, new float[] {30, 0, 0});
        ShadowCanvas canvas = settledDrawing(screen);
        List<String> texts = texts(screen.drawOnTop);
        assertTrue(texts.toString(), texts.containsAll(List.of("2m 94cm", "9' 7''")));
        boolean headingUnderPointer = false;
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            headingUnderPointer |= canvas.getDrawnTextEvent(i).text.equals("270") && canvas.getDrawnTextEvent(i).x == 400;
        assertTrue(headingUnderPointer);

        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(sensors.hasListener(screen));
        controller.resume();
        // onResume opens a new camera object and, because the surface is still ready, previews at
        // once.
        assertTrue(shadowOf(screen.camera).isPreviewing());
    }

    @Test
    public void usesTheEyeLevelStoredByCalibrate() {
        StartScreen menu = Robolectric.buildActivity(StartScreen.class).setup().get();
        StartScreenTest.answer(StartScreenTest.calibrate(menu, false), "100", AlertDialog.BUTTON_POSITIVE);
        menu.onBackPressed();
        // Set away from the stored 100 to show that onCreate reloads the eye level from
        // preferences; 100 × tan 60° ≈ 173.2 cm gives "1m 73cm".
        TapeMeasure.setEyeLevel(170);
        TapeMeasure screen = startFromMenu(menu).get();
        read(TIPPED_60, new float[] {30, 0, 0});
        settledDrawing(screen);
        assertTrue(texts(screen.drawOnTop).contains("1m 73cm"));
    }

    @Test
    public void pitchAndAzimuthFollowTheCamerasLineOfSight() {
        TapeMeasure screen = startFromMenu(Robolectric.buildActivity(StartScreen.class).setup().get()).get();
        // Flat on its back, gravity lies along +z, so r[8] is 1 and the pitch is 0.
        read(new float[] {0, 0, G}, new float[] {0, 30, -20});
        assertEquals(0, TapeMeasure.getMyPitch(), 0.1);
        // upright, magnetic north to the left of the screen: the camera looks east
        read(new float[] {0, G, 0}, new float[] {-30, -20, 0});
        assertEquals(90, TapeMeasure.getMyPitch(), 0.1);
        assertEquals(90, TapeMeasure.getMyAzimuth(), 0.1);
        // tipped back past upright: the camera looks above the horizon
        read(new float[] {0, (float) (G * Math.sin(Math.toRadians(120))), (float) (G * Math.cos(Math.toRadians(120)))},
                new float[] {-30, 0, 0});
        assertEquals(120, TapeMeasure.getMyPitch(), 0.1);
        assertEquals(90, TapeMeasure.getMyAzimuth(), 0.1);
    }

    @Test
    public void averageDistanceIsTheMeanOfTheLastFewIncludingTheNewest() {
        // Ten calls fill every slot, whatever earlier tests left; one 200 then gives 110, and nine
        // more replace the last 100.
        for (int i = 0; i < TapeMeasure.AVERAGE_COUNT; i++) TapeMeasure.averageDistance(100);
        assertEquals(100 + 100.0 / TapeMeasure.AVERAGE_COUNT, TapeMeasure.averageDistance(200), 1e-9);
        double last = 0;
        for (int i = 1; i < TapeMeasure.AVERAGE_COUNT; i++) last = TapeMeasure.averageDistance(200);
        assertEquals(200, last, 1e-9);
    }
}
