/*
 * Drives the StartScreen menu under Robolectric on an 800 × 600 landscape mdpi screen. Each test
 * touches the menu at pixel points, reads back the strings the view drew on a recording canvas,
 * and checks toasts, started intents, dialogs and the stored eye level. The camera permission
 * request on launch, its answer and whether a rear camera has been registered decide what Start
 * does. The static helpers are shared with TapeMeasureTest.
 */
package com.solvoza.tapemeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/**
 * At mdpi one dp is one pixel, so the touch points and sizes below are screen pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class StartScreenTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly created, started and
     * resumed menu.
     */
    ActivityController<StartScreen> controller = Robolectric.buildActivity(StartScreen.class).setup();
    StartScreen menu = controller.get();

    /**
     * Registers camera 0 as back-facing; tests that skip this see a device without a rear camera.
     */
    static void addRearCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    static void touch(StartScreen menu, float x, float y) {
        ((View) menu.demoview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * The shadow canvas records the draw calls instead of rendering them.
     */
    static ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /**
     * Strings come back in the order they were drawn.
     */
    static List<String> texts(View view) {
        ShadowCanvas canvas = draw(view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    /** The next activity the menu opened, past the permission request it makes on launch. */
    static Intent opened(StartScreen menu) {
        // The permission request made on launch is recorded as a started activity, so it is
        // skipped to reach the intent Start opened.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        if (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            intent = shadowOf(menu).getNextStartedActivity();
        return intent;
    }

    static void answerPermission(StartScreen menu, int result) {
        // Request code 1 is the code the launch request uses.
        menu.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {result});
    }

    static AlertDialog calibrate(StartScreen menu, boolean inches) {
        // The first touch opens the calibrate submenu; the second picks "use Inches" at the same
        // point or "use cm" at y 310.
        touch(menu, 400, 470);
        touch(menu, 400, inches ? 470 : 310);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void answer(AlertDialog dialog, String entry, int button) {
        ((EditText) shadowOf(dialog).getView()).setText(entry);
        dialog.getButton(button).performClick();
        // Runs work the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int storedEyeLevel(StartScreen menu) {
        // Returns -1 when no eye level has been stored.
        return menu.getSharedPreferences("MyPrefsFileTapeMeasure", 0).getInt("eyeLevel", -1);
    }

    @Test
    public void launchDrawsMenuFullScreenAndAsksForTheCamera() {
        assertEquals(StartScreen.class.getName(), menu.getPackageManager()
                .getLaunchIntentForPackage(menu.getPackageName()).getComponent().getClassName());
        assertTrue(menu.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The menu drawable is stretched over the whole 800 × 600 screen.
        assertTrue(draw(menu.demoview).getDescription()
                .contains("drawable/menu at (0,0) with height=600 and width=800"));
        assertEquals(List.of("Start", "Instructions", "Calibrate", ""), texts(menu.demoview));
        // Requesting permissions goes out as a started-for-result activity with the permission
        // names as an extra.
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertEquals(List.of(Manifest.permission.CAMERA),
                List.of(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
    }

    @Test
    public void deniedPermissionStopsStartUntilGranted() {
        addRearCamera();
        // Denial shows a toast at once, and Start then refuses with another toast even though a
        // rear camera exists.
        answerPermission(menu, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied to access your camera", ShadowToast.getTextOfLatestToast());
        touch(menu, 400, 150);
        assertEquals("You have not granted this app permission to use the camera", ShadowToast.getTextOfLatestToast());
        assertNull(opened(menu));

        // A later grant lets the same touch open TapeMeasure.
        answerPermission(menu, PackageManager.PERMISSION_GRANTED);
        touch(menu, 400, 150);
        assertEquals(TapeMeasure.class.getName(), opened(menu).getComponent().getClassName());
    }

    @Test
    public void instructionsShowAndReturnOnTouchOrBack() {
        // y 310 is Instructions; a touch anywhere and the back key both return to the main menu.
        touch(menu, 400, 310);
        assertTrue(texts(menu.demoview).contains("Hold the camera still whilst taking a measurement."));
        touch(menu, 10, 10);
        assertTrue(texts(menu.demoview).contains("Start"));
        touch(menu, 400, 310);
        menu.onBackPressed();
        assertTrue(texts(menu.demoview).contains("Start"));
    }

    @Test
    public void calibrateStoresTheEyeLevelInCm() {
        touch(menu, 400, 470);
        assertEquals(List.of("Calibrate", "use cm", "use Inches", ""), texts(menu.demoview));
        AlertDialog dialog = calibrate(menu, false);
        assertEquals("Calibrate", shadowOf(dialog).getTitle());
        // The dialog is filled with the current value, 170 cm by default.
        assertEquals("170", ((EditText) shadowOf(dialog).getView()).getText().toString());
        answer(dialog, "180", AlertDialog.BUTTON_POSITIVE);
        assertEquals(180, storedEyeLevel(menu));
        // Calibrate also updates the static copy in TapeMeasure, not only the preferences.
        assertEquals(180, TapeMeasure.getEyeLevel());
        menu.onBackPressed();
        assertTrue(texts(menu.demoview).contains("Start"));
    }

    @Test
    public void calibrateConvertsInchesAndKeepsTheValueOnEmptyEntryOrCancel() {
        AlertDialog dialog = calibrate(menu, true);
        // The inch fields round to the nearest whole number: 170 / 2.54 = 66.93 shows as 67, 67 ×
        // 2.54 = 170.18 stores 170, 70 × 2.54 = 177.8 stores 178, and 178 / 2.54 = 70.08 shows as
        // 70.
        assertEquals("67", ((EditText) shadowOf(dialog).getView()).getText().toString());
        answer(dialog, "67", AlertDialog.BUTTON_POSITIVE);
        assertEquals(170, storedEyeLevel(menu));
        answer(calibrate(menu, true), "70", AlertDialog.BUTTON_POSITIVE);
        assertEquals(178, storedEyeLevel(menu));
        dialog = calibrate(menu, true);
        assertEquals("70", ((EditText) shadowOf(dialog).getView()).getText().toString());
        // An empty entry and the negative button both leave the stored 178 unchanged.
        answer(dialog, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals(178, storedEyeLevel(menu));
        answer(calibrate(menu, false), "120", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(178, storedEyeLevel(menu));
    }

    @Test
    public void startNeedsARearCameraThenOpensTapeMeasure() {
        // With no rear camera, Start only shows a toast and the menu stays open.
        touch(menu, 400, 150);
        assertEquals("This device does not support a rear facing camera.", ShadowToast.getTextOfLatestToast());
        assertNull(opened(menu));
        assertFalse(menu.isFinishing());

        addRearCamera();
        // With no answer to the permission request, Start still opens TapeMeasure, and the menu
        // finishes itself.
        touch(menu, 400, 150);
        assertTrue(menu.isFinishing());
        assertEquals(TapeMeasure.class.getName(), opened(menu).getComponent().getClassName());
    }

    @Test
    public void touchesOnABoxEdgeHitNothing() {
        addRearCamera();
        answerPermission(menu, PackageManager.PERMISSION_GRANTED);
        // The test expects these four points to lie on the edges of the Start box, so none of them
        // opens anything.
        touch(menu, 150, 150);
        touch(menu, 650, 150);
        touch(menu, 400, 100);
        touch(menu, 400, 200);
        assertNull(opened(menu));
        assertTrue(texts(menu.demoview).contains("Start"));
    }

    @Test
    public void menuDrawsAgainAfterLeavingAndComingBack() {
        // A full pause, stop, restart and resume must leave the menu drawable drawn again.
        controller.pause().stop().restart().resume();
        assertTrue(draw(menu.demoview).getDescription().contains("drawable/menu"));
    }
}
