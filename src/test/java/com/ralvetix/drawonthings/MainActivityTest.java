/*
 * Drives MainActivity end to end under Robolectric: StandInCamera is installed before each test
 * and films Bitmaps built here (plain colours, a seeded field of dark marks, a hand, corner
 * brackets), and each test presses buttons, holds them, sends multi-touch gestures or delivers
 * picker results, then reads the status line, dialogs, toasts and preview pixels. Actions are
 * followed by StandInCamera.settle before assertions run. Views are located by position (child 0
 * of the app's root is the CameraPreview, child 2 the status) or by exact text or content
 * description, so relabelling a control breaks the tests that name it.
 */
package com.ralvetix.drawonthings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the screen, driven as a person would, with the stand-in camera filming pictures made here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * outline() measures against a grey of 128 per channel, which is GREY; SKIN colours the hand
     * and is what the hand-cover test samples on screen.
     */
    private static final int GREY = Color.rgb(128, 128, 128), SKIN = Color.rgb(224, 160, 128);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void camera() {
        // film(null) leaves no picture, so until a test films something Lock reports that no
        // target is shown.
        StandInCamera.install(RuntimeEnvironment.getApplication());
        StandInCamera.film(null);
    }

    private static MainActivity launch() {
        // The controller is not kept, so callers of launch cannot pause or resume the activity.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInCamera.settle();
        return launched;
    }

    /** Starts the app with the camera permission granted, and presses START on the help. */
    private void start() {
        // Granted before setup, unlike refusedPermissionAsksForSettings, which sees the request
        // and denies it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StandInCamera.settle();
        // After launch the help is the latest dialog; START is its positive button.
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Clicks a view as a finger would, and lets the app's threads handle it. */
    private static void press(View view) {
        // performClick returns true only when a click listener ran, so this catches pressing a
        // label that does nothing.
        assertTrue(view.performClick());
        StandInCamera.settle();
    }

    /**
     * find returns null for an unknown label, and press then fails with a NullPointerException.
     */
    private void press(String text) { press(find(activity.getWindow().getDecorView(), text)); }

    /** The view under {@code root} whose text or description is exactly {@code text}. */
    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the loop keeps only an exact
        // match; looking up "Lock" would otherwise also find "🔒 Locked".
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            // An exact content description or, for any TextView including buttons, exact text
            // qualifies; the first such view in found order is returned.
            if (text.equals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        }
        return null;
    }

    /**
     * The content frame's first child is the app's root layout; status() and preview() rely on its
     * children 2 and 0.
     */
    private ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /** The status line at the top of the screen. */
    private String status() { return ((TextView) root().getChildAt(2)).getText().toString(); }

    /**
     * Null when no dialog has been shown since the last ShadowAlertDialog.reset.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    private static String title(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getTitle()); }

    private Bitmap frames(int count) {
        Bitmap screen = null;
        // Each call advances the camera one frame; only the last frame's screen is returned, and
        // null when count is 0.
        for (int i = 0; i < count; i++) screen = StandInCamera.frame(activity);
        return screen;
    }

    /** Frames until the status starts with {@code prefix}, at most {@code limit} of them. */
    private void framesUntil(String prefix, int limit) {
        // The status is checked before each frame, so none is spent when it already matches; the
        // assertion message carries the last status on failure.
        for (int i = 0; i < limit && !status().startsWith(prefix); i++) StandInCamera.frame(activity);
        assertTrue(status(), status().startsWith(prefix));
    }

    private static Paint paint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    private static Bitmap plain(int color) {
        // 480x640 portrait; in the 360x780 view the tests assume, a picture point (x, y) shows at
        // (x × 1.21875 − 112.5, y × 1.21875).
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    /** A light surface with distinct dark marks all over it, moved right by {@code dx}. */
    private static Bitmap surface(float dx) {
        Bitmap picture = plain(Color.rgb(236, 232, 222));
        Canvas canvas = new Canvas(picture);
        // The fixed seed 5 gives identical marks on every call, so surface(dx) differs from
        // surface(0) only by the shift.
        Random random = new Random(5);
        for (int i = 0; i < 170; i++) {
            Paint ink = paint(Color.rgb(random.nextInt(90), random.nextInt(90), random.nextInt(90)));
            float x = random.nextFloat() * 480 + dx, y = random.nextFloat() * 640, size = 6 + random.nextFloat() * 16;
            // Even marks are rectangles of size by 0.7 × size, odd ones circles of diameter size,
            // 6 to 22 px, each channel below 90 on a light ground.
            if (i % 2 == 0) canvas.drawRect(x, y, x + size, y + size * .7f, ink); else canvas.drawCircle(x, y, size * .5f, ink);
        }
        return picture;
    }

    /** The surface with a skin-coloured hand over the middle of it. */
    private static Bitmap hand() {
        Bitmap picture = surface(0);
        Canvas canvas = new Canvas(picture);
        // An oval palm over the middle and a 50 px arm down to the bottom edge; the palm's centre
        // (240, 340) is what the hand-cover test samples.
        canvas.drawOval(180, 260, 300, 420, paint(SKIN));
        canvas.drawRect(215, 400, 265, 640, paint(SKIN));
        return picture;
    }

    /** Each channel within 12 of the expected colour's. */
    private static boolean near(int expected, int actual) {
        // Alpha is not compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 12 && Math.abs(Color.green(expected) - Color.green(actual)) <= 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12;
    }

    /** The camera view alone, frame and outline, without the panels over it. */
    private Bitmap preview() {
        View view = root().getChildAt(0);
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // createBitmap throws on a zero width or height, so the view must already be laid out.
        view.draw(new Canvas(shot));
        return shot;
    }

    /** The box around the pixels that differ clearly from the grey picture: the outline. */
    private static Rect outline(Bitmap shot) {
        // Starts inverted so union pulls each edge out to the extreme marked pixel; with no marked
        // pixel the box stays inverted.
        Rect box = new Rect(shot.getWidth(), shot.getHeight(), 0, 0);
        for (int y = 0; y < shot.getHeight(); y++) for (int x = 0; x < shot.getWidth(); x++) {
            int c = shot.getPixel(x, y);
            // The summed distance from 128 must exceed 60: a black outline pixel scores 384, the
            // GREY background 0.
            if (Math.abs(Color.red(c) - 128) + Math.abs(Color.green(c) - 128) + Math.abs(Color.blue(c) - 128) > 60) box.union(x, y);
        }
        return box;
    }

    /** One touch event on the view: the pointers' x, y pairs. */
    private static void touch(View view, int action, long time, float... xy) {
        // xy holds x, y pairs, so an odd trailing value is ignored; pointer ids run 0 upward,
        // which the pointer index 1 in twoFingers relies on.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Every event has down time 0 and the caller's event time, so all events of one gesture
        // share a down time.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        StandInCamera.settle();
    }

    /** Holds a button down for the given time, then lets go. */
    private void hold(String text, long millis) {
        View button = find(activity.getWindow().getDecorView(), text);
        // Down, then the main looper advances by the hold time so callbacks the button posts with
        // a delay run, then up at the matching time.
        touch(button, MotionEvent.ACTION_DOWN, 0, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(button, MotionEvent.ACTION_UP, millis, 10, 10);
    }

    /** Two fingers on the camera view, opposite each other around its centre, turning and spreading in steps. */
    private void twoFingers(float fromDegrees, float toDegrees, float fromRadius, float toRadius) {
        View view = root().getChildAt(0);
        // Eleven positions, steps 0 to 10, linear in angle and radius, each pair mirrored about
        // (180, 390), the 360x780 view's centre; twoFingers(0, 0, 160, 90) starts at (20, 390) and
        // (340, 390) and ends at (90, 390) and (270, 390).
        float[][] at = new float[11][];
        for (int step = 0; step <= 10; step++) {
            double angle = Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * step / 10);
            float radius = fromRadius + (toRadius - fromRadius) * step / 10, dx = (float) Math.cos(angle) * radius, dy = (float) Math.sin(angle) * radius;
            at[step] = new float[] {180 - dx, 390 - dy, 180 + dx, 390 + dy};
        }
        touch(view, MotionEvent.ACTION_DOWN, 0, at[0][0], at[0][1]);
        // Pointer index 1 is shifted into the action, as Android encodes which pointer went down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, at[0]);
        // Moves run 20 ms apart, from 30 to 210 ms, before the second finger lifts at 240 and the
        // first at 250.
        for (int step = 1; step <= 10; step++) touch(view, MotionEvent.ACTION_MOVE, 10 + step * 20, at[step]);
        touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 240, at[10]);
        touch(view, MotionEvent.ACTION_UP, 250, at[10][0], at[10][1]);
    }

    /** Picks a file with these bytes in the document picker, as the user would. */
    private void choose(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://pictures/" + name);
        // The content resolver now serves these bytes for the URI, so the activity reads them as a
        // picked file.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        // The result is delivered against a picker intent of this action, category and type;
        // callers open the picker before choosing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        StandInCamera.settle();
    }

    /** Picks this picture as a PNG file, and returns the thumbnail of the silhouette made from it. */
    private Bitmap choose(Bitmap picture) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Lossless PNG, so the activity decodes the exact pixels drawn.
        picture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        choose("picture.png", bytes.toByteArray());
        // The thumbnail is found by content description and must hold a BitmapDrawable.
        ImageView thumbnail = (ImageView) find(activity.getWindow().getDecorView(), "Choose a built-in outline or import an image");
        return ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
    }

    /**
     * Compares the whole ARGB value, so only this RGB at full alpha counts as ink.
     */
    private static boolean ink(int color) { return color == Color.rgb(3, 18, 24); }

    /** Films the marked surface and locks onto it. */
    private void lock() {
        StandInCamera.film(surface(0));
        // Three frames of the marked surface come before Lock, and the capture status must follow
        // within two frames.
        frames(3);
        press("Lock");
        framesUntil("LOCKED — captured", 2);
    }

    @Test public void startBuildsTheScreenAndShowsHelpUntilStartIsPressed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity first = launch();
        AlertDialog help = dialog();
        // The help's title must begin with the version name.
        assertTrue(title(help).startsWith("Draw On Things 3.6"));
        for (String label : new String[] {"SAMPLE OUTLINES", "LOAD FROM PHONE", "Lock", "CLEAR", "ZOOM IN", "CORNER MATCH", "FIXED PHONE OFF"})
            assertNotNull(label, find(first.getWindow().getDecorView(), label));
        press(help.getButton(AlertDialog.BUTTON_POSITIVE));
        // Clearing the dialog record and launching again shows no help, so a pressed START is
        // remembered across launches.
        ShadowAlertDialog.reset();
        launch();
        assertNull(dialog());
    }

    @Test public void refusedPermissionAsksForSettings() {
        // No permission granted, so the activity asks for the camera on start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity refused = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Delivers the denial directly, as the system would after its prompt.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog refusal = dialog();
        assertEquals("Camera permission required", title(refusal));
        assertEquals("SETTINGS", refusal.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("CLOSE", refusal.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Coming back after the refusal does not ask again, so no loop of refusals and dialogs.
        controller.pause().resume();
        // The same request and dialog objects mean nothing new was asked or shown.
        assertSame(request, shadowOf(refused).getLastRequestedPermission());
        assertSame(refusal, dialog());
        // Granted in the settings, the camera starts on the next resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        // Set so status() and framesUntil read this activity.
        activity = refused;
        StandInCamera.film(plain(Color.GRAY));
        framesUntil("FREE", 10);
    }

    @Test public void liveViewShowsTheUprightFrameWithTheOutlineCentred() {
        start();
        // A quarter of orange above three quarters of blue, upright.
        Bitmap picture = plain(Color.rgb(30, 70, 200));
        new Canvas(picture).drawRect(0, 0, 480, 160, paint(Color.rgb(230, 120, 30)));
        StandInCamera.film(picture);
        Bitmap screen = frames(3);
        assertTrue(status(), status().startsWith("FREE"));
        // Screen (4, 120) is picture (95.6, 98.5), inside the orange band y 0–160; screen (4, 300)
        // is picture y 246, in the blue, so the frame is upright.
        assertTrue(near(Color.rgb(230, 120, 30), screen.getPixel(4, 120)));
        assertTrue(near(Color.rgb(30, 70, 200), screen.getPixel(4, 300)));
        // The star is drawn in the middle of the view: as much of it left of the centre as right.
        int left = 0, right = 0;
        // Rows 240–429 across the full 360 px; a pixel whose summed distance from the blue exceeds
        // 90 counts as outline and is split at x 180.
        for (int y = 240; y < 430; y++) for (int x = 0; x < 360; x++) {
            int c = screen.getPixel(x, y);
            if (Math.abs(Color.red(c) - 30) + Math.abs(Color.green(c) - 70) + Math.abs(Color.blue(c) - 200) > 90) { if (x < 180) left++; else right++; }
        }
        // At least 100 outline pixels, and the halves within an eighth of their total of each
        // other.
        assertTrue(left + " " + right, left > 100 && Math.abs(left - right) < (left + right) / 8);
    }

    @Test public void sampleOutlineTileSetsOutlineThumbnailAndLabel() {
        start();
        StandInCamera.film(plain(GREY));
        frames(2);
        Bitmap star = preview();
        ImageView thumbnail = (ImageView) find(activity.getWindow().getDecorView(), "Choose a built-in outline or import an image");
        // A copy, so the later comparison uses the star's pixels whatever happens to the drawable.
        Bitmap starThumbnail = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        press(thumbnail);
        assertEquals("Choose an outline", title(dialog()));
        View tiles = dialog().getWindow().getDecorView();
        // Every name in SampleOutlines.NAMES must have its own tile.
        for (String name : SampleOutlines.NAMES) assertNotNull(name, find(tiles, "Select " + name + " outline"));
        press(find(tiles, "Select Heart outline"));
        assertFalse(dialog().isShowing());
        assertNotNull(find(activity.getWindow().getDecorView(), "IMAGE READY"));
        assertFalse(starThumbnail.sameAs(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));
        frames(2);
        // The preview must change once the heart replaces the star.
        assertFalse(star.sameAs(preview()));
    }

    @Test public void loadFromPhoneMakesASilhouetteOrSaysItCannot() throws Exception {
        start();
        StandInCamera.film(plain(GREY));
        frames(2);
        press("SAMPLE OUTLINES");
        // The outline dialog's neutral button opens the document picker too.
        press(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        press("LOAD FROM PHONE");
        // LOAD FROM PHONE starts the same picker action.
        assertEquals(pick.getAction(), shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // A cancelled pick shows no toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Bytes that do not decode give the error toast and leave the screen's buttons in place.
        choose("notes.txt", "not a picture".getBytes());
        assertEquals("Could not open that image. Try PNG or JPG.", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity.getWindow().getDecorView(), "SAMPLE OUTLINES"));

        // A dark ellipse on white, twice as wide as tall.
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        new Canvas(picture).drawOval(40, 40, 360, 160, paint(Color.BLACK));
        choose(picture);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Silhouette ready"));
        assertNotNull(find(activity.getWindow().getDecorView(), "IMAGE READY"));
        frames(2);
        Rect silhouette = outline(preview());
        // The 2:1 ellipse must stay more than 1.6 times as wide as tall on screen.
        assertTrue(silhouette.toString(), silhouette.width() > silhouette.height() * 1.6);
    }

    @Test public void zoomButtonsRepeatWhileHeldAndRotateButtonsTurnTheOutline() {
        start();
        StandInCamera.film(plain(GREY));
        frames(2);
        Rect star = outline(preview());
        // The default outline is over 4 px wider than tall, so a quarter turn shows as a taller
        // box.
        assertTrue(star.toString(), star.width() > star.height() + 4);
        hold("ZOOM OUT", 400);
        frames(1);
        Rect smaller = outline(preview());
        // A 400 ms hold on ZOOM OUT must bring the width below 85% of the star's.
        assertTrue(smaller + " " + star, smaller.width() < star.width() * .85);
        hold("ZOOM IN", 400);
        frames(1);
        // ZOOM IN for the same time restores the width within 3 px.
        assertEquals(star.width(), outline(preview()).width(), 3);
        press("ROTATE +90°");
        frames(1);
        Rect turned = outline(preview());
        assertTrue(turned.toString(), turned.height() > turned.width() + 4);
        press("ROTATE −90°");
        frames(1);
        // Turning +90 then −90 gives back exactly the same box.
        assertEquals(star, outline(preview()));
    }

    @Test public void pinchScalesAndTwoFingerTwistRotatesTheOutline() {
        start();
        StandInCamera.film(plain(GREY));
        frames(2);
        Rect star = outline(preview());
        // Fingers close from 160 to 90 px about the centre, a ratio of 0.5625; the width must fall
        // below 75% of the star's.
        twoFingers(0, 0, 160, 90);
        frames(1);
        Rect pinched = outline(preview());
        assertTrue(pinched + " " + star, pinched.width() < star.width() * .75);
        // Constant 120 px radius turning from 90 to 0 degrees: a quarter twist that must leave the
        // box taller than wide.
        twoFingers(90, 0, 120, 120);
        frames(1);
        Rect twisted = outline(preview());
        assertTrue(twisted.toString(), twisted.height() > twisted.width() + 3);
    }

    @Test public void opacitySliderFadesTheOutline() {
        start();
        StandInCamera.film(plain(GREY));
        frames(2);
        // The slider is the second child of the OPACITY label's parent.
        SeekBar opacity = (SeekBar) ((ViewGroup) find(activity.getWindow().getDecorView(), "OPACITY").getParent()).getChildAt(1);
        opacity.setProgress(100);
        frames(1);
        int full = darkest(preview());
        opacity.setProgress(0);
        frames(1);
        int faint = darkest(preview());
        // At full opacity some pixel averages below 40; at zero none goes below 100 against the
        // grey background.
        assertTrue(full + " " + faint, full < 40 && faint > 100);
    }

    private static int darkest(Bitmap shot) {
        // Integer average of the three channels; 255 when nothing is darker.
        int darkest = 255;
        for (int y = 0; y < shot.getHeight(); y++) for (int x = 0; x < shot.getWidth(); x++) {
            int c = shot.getPixel(x, y);
            darkest = Math.min(darkest, (Color.red(c) + Color.green(c) + Color.blue(c)) / 3);
        }
        return darkest;
    }

    /** The displayed outline's corners, in the tracking image's pixels, or null with no frame. */
    private float[] quad() {
        // Null when no frame has been displayed, as while paused.
        CameraPreview.Sample sample = ((CameraPreview) root().getChildAt(0)).sampleDisplayed();
        return sample == null ? null : sample.quad;
    }

    private static void assertMoved(float[] before, float[] after, float dx, float dy) {
        for (int i = 0; i < 8; i += 2) {
            // Every corner moved by dx, dy within 1.5 px.
            assertEquals(before[i] + dx, after[i], 1.5);
            assertEquals(before[i + 1] + dy, after[i + 1], 1.5);
        }
    }

    @Test public void lockFollowsTheSurfaceUntilItLeavesAndLockAgainUnlocks() {
        start();
        lock();
        // All digits of the capture status, joined into one number, must make at least 14.
        assertTrue(Integer.parseInt(status().replaceAll("\\D", "")) >= 14);
        assertNotNull(find(activity.getWindow().getDecorView(), "🔒 Locked"));
        float[] locked = quad();
        // The surface slides 2 px a frame up to 12 px; the outline must follow the full 12 px.
        for (int dx = 2; dx <= 12; dx += 2) { StandInCamera.film(surface(dx)); frames(1); }
        framesUntil("LOCKED · ", 15);
        assertMoved(locked, quad(), 12, 0);
        StandInCamera.film(hand());
        // The hand must be reported within 15 frames; then the markless grey frame must lose
        // tracking within 30.
        framesUntil("HAND BLOCKING", 15);
        StandInCamera.film(plain(GREY));
        framesUntil("TRACKING LOST", 30);
        // While locked, the lock button reads 🔒 Locked; pressing it unlocks.
        press("🔒 Locked");
        assertEquals("FREE — pinch or rotate, then Lock", status());
        assertNotNull(find(activity.getWindow().getDecorView(), "Lock"));
    }

    @Test public void lockNeedsAShownFrameWithEnoughMarks() {
        start();
        press("Lock");
        // With nothing filmed Lock refuses; with a plain frame it asks for marks; both times the
        // button stays Lock.
        assertEquals("Show the target in the camera first", status());
        StandInCamera.film(plain(GREY));
        frames(2);
        press("Lock");
        assertEquals("Add distinct guide marks inside the outline, then Lock", status());
        assertNotNull(find(activity.getWindow().getDecorView(), "Lock"));
    }

    @Test public void clearReturnsToTheCentredPlacement() {
        start();
        StandInCamera.film(surface(0));
        frames(2);
        // Free placement before locking, the reference CLEAR must return to.
        float[] free = quad();
        lock();
        StandInCamera.film(surface(8));
        frames(3);
        press("CLEAR");
        assertEquals("FREE — pinch or rotate, then Lock", status());
        assertNotNull(find(activity.getWindow().getDecorView(), "Lock"));
        frames(1);
        // Despite the 8 px shift of the surface, the quad returns exactly to the free placement.
        assertMoved(free, quad(), 0, 0);
    }

    @Test public void cornerMatchFitsTheOutlineIntoFourDrawnBrackets() {
        start();
        press("CORNER MATCH");
        assertEquals("Automatic four-corner matching", title(dialog()));
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("CORNER MATCH — draw the four orange corner brackets", status());
        StandInCamera.film(plain(GREY));
        frames(2);
        int orange = 0;
        Bitmap shown = preview();
        // Counts pixels near the orange guides; more than 50 shows they are drawn.
        for (int y = 0; y < shown.getHeight(); y++) for (int x = 0; x < shown.getWidth(); x++) if (near(Color.rgb(255, 145, 35), shown.getPixel(x, y))) orange++;
        assertTrue(orange > 50);
        // Four dark corner brackets around (90, 140) - (390, 500).
        Bitmap brackets = plain(Color.WHITE);
        Canvas canvas = new Canvas(brackets);
        Paint ink = paint(Color.rgb(20, 20, 30));
        // Each row is a corner x, y and the directions its arms point; min and max put each
        // rectangle's edges in order.
        float[][] corners = {{90, 140, 1, 1}, {390, 140, -1, 1}, {390, 500, -1, -1}, {90, 500, 1, -1}};
        for (float[] c : corners) {
            canvas.drawRect(Math.min(c[0], c[0] + c[2] * 60), Math.min(c[1], c[1] + c[3] * 6), Math.max(c[0], c[0] + c[2] * 60), Math.max(c[1], c[1] + c[3] * 6), ink);
            canvas.drawRect(Math.min(c[0], c[0] + c[2] * 6), Math.min(c[1], c[1] + c[3] * 60), Math.max(c[0], c[0] + c[2] * 6), Math.max(c[1], c[1] + c[3] * 60), ink);
        }
        StandInCamera.film(brackets);
        // Reporting four corners takes several identical frames, so up to 20 are allowed.
        framesUntil("4 CORNERS FOUND — image fitted; press Lock", 20);
        float[] fitted = quad();
        for (int i = 0; i < 4; i++) {
            // The fitted quad's corners, in the same order, land within 6 px of the bracket
            // corners in picture pixels.
            assertEquals(corners[i][0], fitted[i * 2], 6);
            assertEquals(corners[i][1], fitted[i * 2 + 1], 6);
        }
        // During matching the button reads MATCHING…; its dialog's neutral button returns to free
        // placement.
        press("MATCHING…");
        press(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertNotNull(find(activity.getWindow().getDecorView(), "CORNER MATCH"));
        assertEquals("FREE — pinch or rotate, then Lock", status());
    }

    @Test public void captureGuideCapturesAgainWhileLocked() {
        start();
        StandInCamera.film(surface(0));
        frames(3);
        // Without a prior Lock, CAPTURE GUIDE shows its toast and locks.
        press("CAPTURE GUIDE");
        assertEquals("Capturing the real guide lines inside the outline area", ShadowToast.getTextOfLatestToast());
        assertTrue(status(), status().startsWith("LOCKED — captured"));
        framesUntil("LOCKED · ", 15);
        // Pressed again while locked it captures afresh and stays locked.
        press("CAPTURE GUIDE");
        assertTrue(status(), status().startsWith("LOCKED — captured"));
        assertNotNull(find(activity.getWindow().getDecorView(), "🔒 Locked"));
    }

    @Test public void fixedPhoneIsRefusedBeforeALockAndFreezesThePlacementAfterOne() {
        start();
        StandInCamera.film(surface(0));
        frames(2);
        press("FIXED PHONE OFF");
        // Refused before a lock, with the button label unchanged.
        assertEquals("Lock the image before using Fixed Phone", status());
        assertNotNull(find(activity.getWindow().getDecorView(), "FIXED PHONE OFF"));
        lock();
        press("FIXED PHONE OFF");
        assertEquals("FIXED PHONE — placement frozen until you turn it off", status());
        float[] frozen = quad();
        StandInCamera.film(surface(10));
        framesUntil("FIXED PHONE — placement frozen", 15);
        // A 10 px shift of the surface leaves the frozen quad where it was.
        assertMoved(frozen, quad(), 0, 0);
        press("FIXED PHONE ON");
        // Turning it off reports moving-phone sync and the label returns to OFF.
        assertEquals("MOVING PHONE — surface sync active", status());
        assertNotNull(find(activity.getWindow().getDecorView(), "FIXED PHONE OFF"));
    }

    @Test public void hideHandPaintsTheSurfaceOverTheHand() {
        start();
        lock();
        StandInCamera.film(hand());
        frames(1);
        // The hand's middle, (240, 340) in the picture, on the screen.
        assertTrue(near(SKIN, preview().getPixel(180, 414)));
        press("HIDE HAND OFF");
        assertEquals("Hand cover on — experimental", status());
        assertNotNull(find(activity.getWindow().getDecorView(), "HIDE HAND ON"));
        frames(1);
        // With the cover on, that pixel is no longer skin.
        assertFalse(near(SKIN, preview().getPixel(180, 414)));
    }

    @Test public void learnLinesTurnsNewStrokesIntoAnchors() {
        start();
        lock();
        Bitmap drawn = surface(0);
        Canvas canvas = new Canvas(drawn);
        Paint pen = paint(Color.rgb(110, 110, 110));
        pen.setStrokeWidth(2);
        // Six zigzag strokes and one near-horizontal line, 2 px wide in 110 grey, added to the
        // locked surface.
        for (int i = 0; i < 6; i++) canvas.drawLine(170 + i * 25, 250 + (i % 2) * 60, 195 + i * 25, 310 - (i % 2) * 60, pen);
        canvas.drawLine(170, 380, 320, 390, pen);
        StandInCamera.film(drawn);
        // Up to 120 frames for the status to report a nonzero learned count.
        for (int i = 0; i < 120 && !status().matches(".* [1-9][0-9]* learned"); i++) frames(1);
        assertTrue(status(), status().matches("LOCKED · \\d+ points · [1-9][0-9]* learned"));
        // The LEARN LINES ON button then switches learning off.
        press("LEARN LINES ON");
        assertNotNull(find(activity.getWindow().getDecorView(), "LEARN LINES OFF"));
    }

    @Test public void versionLineOpensAbout() {
        start();
        // The version line is found by its full exact text.
        press("v3.6 · Hard hand-shield lock · Fixed phone mode · Processing stays on your phone");
        assertEquals("Camera reference lock", title(dialog()));
    }

    @Test public void pauseStopsTheCameraAndClearsTheLockAndResumeStartsItAgain() {
        start();
        lock();
        controller.pause();
        StandInCamera.settle();
        // Pausing drops the lock and restores the free status and the Lock button.
        assertEquals("FREE — pinch or rotate, then Lock", status());
        assertNotNull(find(activity.getWindow().getDecorView(), "Lock"));
        frames(2);
        // No frame is shown while paused.
        assertNull(quad());
        controller.resume();
        frames(2);
        assertNotNull(quad());
    }

    @Test public void silhouetteUsesAlphaEdgesOrSobelEdgesAndFallsBackToDarkPixels() {
        start();
        press("LOAD FROM PHONE");
        // See-through white around an opaque white disc: only its alpha has an edge.
        Bitmap cutout = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Fully transparent white around the disc, so colour alone gives no edge.
        cutout.eraseColor(Color.argb(0, 255, 255, 255));
        new Canvas(cutout).drawCircle(100, 100, 60, paint(Color.WHITE));
        Bitmap silhouette = choose(cutout);
        // Ink at the disc's right rim, x 158 or 159 with the edge at 160, while its inside stays
        // transparent.
        assertTrue(ink(silhouette.getPixel(159, 100)) || ink(silhouette.getPixel(158, 100)));
        assertEquals(0, Color.alpha(silhouette.getPixel(100, 100)));
        // An opaque grey disc on white: the Sobel step at its rim, not its light inside.
        Bitmap disc = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        disc.eraseColor(Color.WHITE);
        new Canvas(disc).drawCircle(100, 100, 60, paint(Color.rgb(140, 140, 140)));
        silhouette = choose(disc);
        int rim = 0;
        // Counts ink along the middle row; 2 to 8 pixels means only the two rim crossings are
        // drawn.
        for (int x = 0; x < silhouette.getWidth(); x++) if (ink(silhouette.getPixel(x, silhouette.getHeight() / 2))) rim++;
        assertTrue("rim " + rim, rim >= 2 && rim <= 8);
        assertFalse(ink(silhouette.getPixel(silhouette.getWidth() / 2, silhouette.getHeight() / 2)));
        // No edge at all: every visible pixel darker than 180 is outline.
        assertTrue(ink(choose(plain(Color.rgb(170, 170, 170))).getPixel(50, 50)));
    }

    @Test public void largeImagesAreCappedTo1024ForTheOutline() throws Exception {
        start();
        press("LOAD FROM PHONE");
        Bitmap wide = Bitmap.createBitmap(5000, 1000, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.WHITE);
        new Canvas(wide).drawRect(1000, 300, 4000, 700, paint(Color.BLACK));
        Bitmap thumbnail = choose(wide);
        // A 5000x1000 picture gives a thumbnail 256 wide and 1000 × 256 / 5000 = 51.2, so 51,
        // high.
        assertEquals(256, thumbnail.getWidth());
        assertEquals(51, thumbnail.getHeight());
        // Reads the private outline field by reflection, so renaming that field breaks this test.
        java.lang.reflect.Field shown = CameraPreview.class.getDeclaredField("outline");
        shown.setAccessible(true);
        TraceOutline outline = (TraceOutline) shown.get(root().getChildAt(0));
        // Traced at 1024 wide: 1000 × 1024 / 5000 = 204.8, so 205 high.
        assertEquals(1024, outline.width);
        assertEquals(205, outline.height);
    }
}
