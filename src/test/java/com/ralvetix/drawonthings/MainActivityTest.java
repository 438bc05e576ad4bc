package com.ralvetix.drawonthings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before public void camera() {
        Application application = RuntimeEnvironment.getApplication();
        StandInCamera.install(application);
        StandInCamera.film(null);
    }

    /** Starts the app with the camera permission granted, and presses START on the help. */
    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = launch();
        press(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        return activity;
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInCamera.settle();
        return activity;
    }

    /** Clicks a view as a finger would, and lets the app's threads handle it. */
    private static void press(View view) {
        assertTrue(view.performClick());
        StandInCamera.settle();
    }

    /** The shown view whose text is exactly {@code text}. */
    private static TextView view(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (((TextView) view).getText().toString().equals(text)) return (TextView) view;
        return null;
    }

    /** The status line at the top of the screen. */
    private String status() {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(2)).getText().toString();
    }

    private static String title(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getTitle()); }

    /** A light surface with distinct dark marks all over it, upright as the screen shows it. */
    private static Bitmap surface(int seed) {
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(236, 232, 222));
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        Random random = new Random(seed);
        for (int i = 0; i < 160; i++) {
            ink.setColor(Color.rgb(random.nextInt(90), random.nextInt(90), random.nextInt(90)));
            float x = random.nextFloat() * 480, y = random.nextFloat() * 640, size = 6 + random.nextFloat() * 16;
            if (i % 2 == 0) canvas.drawRect(x, y, x + size, y + size * .7f, ink); else canvas.drawCircle(x, y, size * .5f, ink);
        }
        return picture;
    }

    /** Each channel within 12 of the expected colour's. */
    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 12
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 12 && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12);
    }

    private static Paint paint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    private Bitmap frames(int count) {
        Bitmap screen = null;
        for (int i = 0; i < count; i++) screen = StandInCamera.frame(activity);
        return screen;
    }

    @Test public void startBuildsTheScreenAndShowsHelpUntilStartIsPressed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity first = launch();
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(title(help).startsWith("Draw On Things 3.6"));
        for (String label : new String[] {"SAMPLE OUTLINES", "LOAD FROM PHONE", "Lock", "CLEAR", "ZOOM IN", "CORNER MATCH", "FIXED PHONE OFF"})
            assertNotNull(label, view(first, label));
        press(help.getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void refusedPermissionAsksForSettings() {
        MainActivity refused = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera permission required", title(dialog));
        assertEquals("SETTINGS", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("CLOSE", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test public void liveViewShowsTheUprightFrameWithTheOutlineCentred() {
        start();
        // A quarter of orange above three quarters of blue, upright.
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 70, 200));
        new Canvas(picture).drawRect(0, 0, 480, 160, paint(Color.rgb(230, 120, 30)));
        StandInCamera.film(picture);
        Bitmap screen = frames(3);
        assertTrue(status(), status().startsWith("FREE"));
        assertNear(Color.rgb(230, 120, 30), screen.getPixel(4, 120));
        assertNear(Color.rgb(30, 70, 200), screen.getPixel(4, 300));
        // The star is drawn in the middle of the view: as much of it left of the centre as right.
        int left = 0, right = 0;
        for (int y = 240; y < 430; y++) for (int x = 0; x < 360; x++) {
            int c = screen.getPixel(x, y);
            if (Math.abs(Color.red(c) - 30) + Math.abs(Color.green(c) - 70) + Math.abs(Color.blue(c) - 200) > 90) { if (x < 180) left++; else right++; }
        }
        assertTrue(left + " " + right, left > 100 && Math.abs(left - right) < (left + right) / 8);
    }
}
