/*
 * Builds a full-screen camera screen entirely in code: a camera preview with a status line, a
 * thumbnail of the chosen outline and a control panel laid over it. Buttons and two-finger
 * gestures become scale, rotation, anchor and mode calls on the renderer, and most of them are
 * handed to the preview's event queue rather than made directly. The renderer reports back through
 * setStatus and setLocked, which post their view changes to the UI thread. An outline comes either
 * from the built-in samples or from the document picker. A picked image is decoded with
 * downsampling and turned into an ink-and-halo silhouette, and the renderer gets it together with
 * a cleared anchor. The native library must load before the interface is built, and the camera is
 * only started once permission is granted.
 */
package com.ralvetix.drawonthings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Acts as the renderer's status listener. Both callbacks wrap their view changes in runOnUiThread,
 * so they work whichever thread calls them.
 */
public final class MainActivity extends Activity implements ArRenderer.StatusListener {
    /**
     * Request codes that tell the picker result apart from the permission result. Each handler
     * returns early for codes that are not its own.
     */
    private static final int PICK_IMAGE = 42, CAMERA_PERMISSION = 41;
    /**
     * Bound to the main looper, so the zoom repeat runnable always runs on the UI thread even
     * though each step is forwarded to the preview's queue.
     */
    private final Handler zoomRepeatHandler = new Handler(Looper.getMainLooper());
    /**
     * The preview and the renderer are created together in buildInterface, and the renderer
     * receives the preview. They stay null if the native library fails to load.
     */
    private CameraPreview cameraPreview; private ArRenderer renderer; private ScaleGestureDetector scaleDetector;
    private TextView statusView, reticle; private Button lockButton, chooseButton, guideMarksButton;
    private ImageView selectedPreview; private Bitmap previewBitmap;
    /**
     * Gesture state. downX and downY hold the start point for tap detection. lastTwoFingerAngle is
     * the reference for incremental rotation. multiTouchUsed blocks a tap once a second finger has
     * touched. activeZoomRepeat is the zoom runnable that is currently scheduled, or null.
     */
    private Runnable activeZoomRepeat; private float downX, downY, lastTwoFingerAngle; private boolean scaling, multiTouchUsed, twoFingerActive;
    /**
     * Set when the camera permission is refused, so resuming does not ask again in a loop.
     */
    private boolean cameraRefused;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On failure this shows a dialog and returns before any views exist. That is why startAr,
        // onPause and onDestroy check renderer for null.
        try { System.loadLibrary("opencv_java4"); }
        catch (UnsatisfiedLinkError error) { showFatal("Camera tracker unavailable", error.getMessage()); return; }
        // Keeps the display awake while the user draws against the preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildInterface(); showFirstRunHelp();
    }

    private void buildInterface() {
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        // The activity is passed to the renderer twice, and the preview is passed as well, so the
        // renderer can reach the preview and report status back to this listener.
        cameraPreview = new CameraPreview(this); renderer = new ArRenderer(this, this, cameraPreview);
        root.addView(cameraPreview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        reticle = new TextView(this); reticle.setText("+"); reticle.setTextSize(34); reticle.setTextColor(Color.argb(220, 166, 255, 77));
        reticle.setGravity(Gravity.CENTER); reticle.setVisibility(View.INVISIBLE);
        root.addView(reticle, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
        // Initial text only. Later text comes from the renderer through setStatus.
        statusView = panelText("FREE — centered preview · pinch or rotate, then press Lock");
        FrameLayout.LayoutParams status = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP); status.setMargins(dp(12), dp(12), dp(12), 0);
        root.addView(statusView, status);

        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(8), dp(10), dp(8)); panel.setBackgroundColor(Color.argb(224, 5, 11, 20));
        LinearLayout imageRow = row(); chooseButton = button("SAMPLE OUTLINES"); chooseButton.setBackgroundColor(Color.rgb(102, 55, 170));
        chooseButton.setOnClickListener(v -> showImageChoices()); imageRow.addView(chooseButton, weighted());
        Button importButton = button("LOAD FROM PHONE"); importButton.setContentDescription("Load an image from this phone"); importButton.setBackgroundColor(Color.rgb(190, 94, 24));
        importButton.setOnClickListener(v -> openImagePicker()); imageRow.addView(importButton, weighted()); panel.addView(imageRow);

        LinearLayout actionRow = row(); lockButton = button("Lock"); lockButton.setContentDescription("Lock image to a surface");
        lockButton.setBackgroundColor(Color.rgb(36, 126, 159));
        // Turns corner matching off before asking for a lock. Unlike most controls, requestLock is
        // called directly rather than through the preview's queue.
        lockButton.setOnClickListener(v -> { setGuideExampleShown(false); renderer.requestLock(); });
        actionRow.addView(lockButton, weighted());
        Button clearButton = button("CLEAR"); clearButton.setBackgroundColor(Color.rgb(170, 48, 55));
        // Anchor changes go through the preview's event queue, so they run on the render thread in
        // order with other queued renderer calls.
        clearButton.setOnClickListener(v -> cameraPreview.queueEvent(renderer::clearAnchor)); actionRow.addView(clearButton, weighted());
        panel.addView(actionRow);

        LinearLayout transformRow = row();
        // Held buttons repeat. Each 65 ms tick queues one adjustScale call, so a one-second hold
        // makes about 16 calls: one immediate call plus about 15 reposts.
        Button zoomOut = repeatingActionButton("ZOOM OUT", () -> renderer.adjustScale(.96f)); zoomOut.setBackgroundColor(Color.rgb(20, 105, 140));
        transformRow.addView(zoomOut, weighted());
        Button zoomIn = repeatingActionButton("ZOOM IN", () -> renderer.adjustScale(1.04f)); zoomIn.setBackgroundColor(Color.rgb(20, 126, 120));
        transformRow.addView(zoomIn, weighted());
        // Rotation buttons go through actionButton, so each click queues exactly one 90-degree
        // step.
        Button rotateLeft = actionButton("ROTATE −90°", () -> renderer.adjustRotation(-90)); rotateLeft.setBackgroundColor(Color.rgb(73, 75, 170));
        transformRow.addView(rotateLeft, weighted());
        Button rotateRight = actionButton("ROTATE +90°", () -> renderer.adjustRotation(90)); rotateRight.setBackgroundColor(Color.rgb(137, 67, 157));
        transformRow.addView(rotateRight, weighted()); panel.addView(transformRow);

        LinearLayout guideRow = row(); guideMarksButton = button("CORNER MATCH"); guideMarksButton.setBackgroundColor(Color.rgb(203, 105, 22));
        guideMarksButton.setContentDescription("Draw four corner brackets and fit the image into them");
        guideMarksButton.setOnClickListener(v -> showGuideMarkTutorial());
        guideRow.addView(guideMarksButton, weighted());
        Button captureGuides = button("CAPTURE GUIDE"); captureGuides.setBackgroundColor(Color.rgb(190, 72, 24));
        // The guide request is made directly on the UI thread, and the toast appears right away
        // whatever the renderer then finds.
        captureGuides.setOnClickListener(v -> { renderer.requestGuide(); toast("Capturing the real guide lines inside the outline area"); });
        guideRow.addView(captureGuides, weighted()); panel.addView(guideRow);

        LinearLayout modeRow = row();
        Button fixedPhone = button("FIXED PHONE OFF"); fixedPhone.setBackgroundColor(Color.rgb(62, 91, 135));
        fixedPhone.setContentDescription("Freeze the placed outline for a stationary phone");
        // The toggle runs from the preview's queue and returns the new state. The label and color
        // are then set back on the UI thread from that value, so they follow the renderer's actual
        // state and not a local flag.
        fixedPhone.setOnClickListener(v -> cameraPreview.queueEvent(() -> { boolean enabled = renderer.toggleFixedPhone(); runOnUiThread(() -> {
            fixedPhone.setText(enabled ? "FIXED PHONE ON" : "FIXED PHONE OFF"); fixedPhone.setBackgroundColor(enabled ? Color.rgb(23, 135, 115) : Color.rgb(62, 91, 135)); }); }));
        modeRow.addView(fixedPhone, weighted());
        Button handHiding = button("HIDE HAND OFF"); handHiding.setBackgroundColor(Color.rgb(95, 64, 154));
        // Same pattern as the fixed-phone toggle: the renderer's returned state decides the label.
        handHiding.setOnClickListener(v -> cameraPreview.queueEvent(() -> { boolean enabled = renderer.toggleHandHiding(); runOnUiThread(() -> {
            handHiding.setText(enabled ? "HIDE HAND ON" : "HIDE HAND OFF"); handHiding.setBackgroundColor(enabled ? Color.rgb(22, 142, 126) : Color.rgb(95, 64, 154)); }); }));
        modeRow.addView(handHiding, weighted());
        // This label starts at ON and changes only after the first toggle reports the renderer's
        // state.
        Button learning = button("LEARN LINES ON"); learning.setBackgroundColor(Color.rgb(22, 142, 126));
        learning.setOnClickListener(v -> cameraPreview.queueEvent(() -> { boolean enabled = renderer.toggleLearning(); runOnUiThread(() -> {
            learning.setText(enabled ? "LEARN LINES ON" : "LEARN LINES OFF"); learning.setBackgroundColor(enabled ? Color.rgb(22, 142, 126) : Color.rgb(95, 64, 154)); }); }));
        modeRow.addView(learning, weighted()); panel.addView(modeRow);

        LinearLayout opacityRow = row(); TextView opacityLabel = panelText("OPACITY"); opacityLabel.setTextSize(11);
        opacityRow.addView(opacityLabel, new LinearLayout.LayoutParams(dp(74), dp(38)));
        SeekBar opacity = new SeekBar(this); opacity.setMax(100); opacity.setProgress(62);
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress is mapped to a fraction with a floor of 0.08. For example, 0 gives 0.08, 62
            // gives 0.62 and 100 gives 1.0. This call is made directly, not through the queue.
            @Override public void onProgressChanged(SeekBar b, int p, boolean fromUser) { renderer.setOpacity(Math.max(.08f, p / 100f)); }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
        opacityRow.addView(opacity, new LinearLayout.LayoutParams(0, dp(38), 1));
        panel.addView(opacityRow);
        TextView privacy = panelText("v3.6 · Hard hand-shield lock · Fixed phone mode · Processing stays on your phone");
        privacy.setTextSize(9); privacy.setTextColor(Color.rgb(150, 170, 185)); privacy.setGravity(Gravity.CENTER);
        privacy.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Camera reference lock")
                .setMessage("Camera images stay on this phone. Lock captures visible marks on a flat target. Keep some original marks visible while drawing. OpenCV 4.12.0 is used under Apache License 2.0.")
                .setPositiveButton("OK", null).show());
        panel.addView(privacy, new LinearLayout.LayoutParams(MATCH_PARENT, dp(24)));

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        panelParams.setMargins(dp(8), 0, dp(8), dp(8)); root.addView(panel, panelParams);


        // A thumbnail panel in the top-right corner. Tapping either the panel or the image inside
        // it opens the outline chooser.
        LinearLayout selectedPanel = new LinearLayout(this); selectedPanel.setOrientation(LinearLayout.VERTICAL);
        selectedPanel.setGravity(Gravity.CENTER); selectedPanel.setPadding(dp(5), dp(4), dp(5), dp(5));
        selectedPanel.setBackgroundColor(Color.argb(220, 5, 11, 20));
        TextView selectedLabel = panelText("TAP TO CHOOSE"); selectedLabel.setTextSize(9); selectedLabel.setBackgroundColor(Color.TRANSPARENT);
        selectedPanel.addView(selectedLabel, new LinearLayout.LayoutParams(dp(88), dp(24)));
        selectedPreview = new ImageView(this); selectedPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        selectedPreview.setBackgroundColor(Color.rgb(225, 232, 235));
        selectedPreview.setContentDescription("Choose a built-in outline or import an image");
        selectedPreview.setOnClickListener(v -> showImageChoices());
        selectedPanel.setOnClickListener(v -> showImageChoices());
        selectedPanel.addView(selectedPreview, new LinearLayout.LayoutParams(dp(88), dp(88)));
        FrameLayout.LayoutParams selectedParams = new FrameLayout.LayoutParams(dp(98), dp(122), Gravity.TOP | Gravity.END);
        selectedParams.setMargins(dp(8), dp(72), dp(8), 0); root.addView(selectedPanel, selectedParams);

        setContentView(root);
        // Each pinch step queues the incremental scale factor. It is copied into a final local
        // first so the lambda holds that step's value. The scaling flag stops a pinch's final lift
        // from counting as a tap.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) { scaling = true; return true; }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                final float factor = detector.getScaleFactor(); cameraPreview.queueEvent(() -> renderer.adjustScale(factor)); return true; }
            @Override public void onScaleEnd(ScaleGestureDetector detector) { scaling = false; }
        });
        cameraPreview.setOnTouchListener(this::handleTouch);
        // Loads the first sample with imported set to false, so the choose button keeps its
        // default label.
        useSelectedBitmap(SampleOutlines.create(0), false);
    }

    /**
     * Every event goes to the scale detector first. The action type then decides the case: the
     * start of a gesture, a second finger arriving, rotation while two fingers move, a finger
     * lifting, or a possible tap on the final lift.
     */
    private boolean handleTouch(View view, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // A new gesture resets the tap origin and clears the multi-touch flag from the previous
        // gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); multiTouchUsed = false; }
        else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
            // Records the starting angle so the first move produces a small relative delta and not
            // a jump from a stale angle.
            twoFingerActive = true; multiTouchUsed = true; rememberTwoFingerPose(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && twoFingerActive && event.getPointerCount() >= 2) {
            float x0 = event.getX(0), y0 = event.getY(0), x1 = event.getX(1), y1 = event.getY(1);
            float angle = (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
            float delta = angle - lastTwoFingerAngle;
            // Wraps the delta into the range -180 to 180. For example, going from 170 to -175
            // gives -345, which becomes +15, so crossing the atan2 seam does not spin the image.
            while (delta > 180f) { delta -= 360f; } while (delta < -180f) { delta += 360f; }
            // Deltas under 0.25 degrees are dropped. Because the reference angle below is updated
            // anyway, those small changes are discarded rather than added up.
            if (Math.abs(delta) >= .25f) { float applied = delta; cameraPreview.queueEvent(() -> renderer.adjustRotation(applied)); }
            lastTwoFingerAngle = angle;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // Any lifted finger ends rotation. The remaining finger cannot rotate until another
            // finger goes down and the reference angle is recorded again.
            twoFingerActive = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !scaling && !multiTouchUsed) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            // A tap means lifting within 24 dp of the down point, compared as squared distances.
            // At density 2.0 that is a 48 px radius, so dx² + dy² must be under 2304.
            if (dx * dx + dy * dy < dp(24) * dp(24)) view.performClick();
        }
        // Consumes every event, so the preview always receives the whole gesture stream.
        return true;
    }

    /**
     * Uses pointers 0 and 1 in the same order as the move handler, so stored and current angles
     * can be compared.
     */
    private void rememberTwoFingerPose(MotionEvent event) {
        float x0 = event.getX(0), y0 = event.getY(0), x1 = event.getX(1), y1 = event.getY(1);
        lastTwoFingerAngle = (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }

    private void showFirstRunHelp() {
        // The preference key is written only when START is pressed. If the dialog is dismissed
        // another way, it appears again on the next create.
        if (getPreferences(MODE_PRIVATE).getBoolean("help_seen_3_6", false)) return;
        new AlertDialog.Builder(this).setTitle("Draw On Things 3.6 — hard hand shield")
                .setMessage("Use SAMPLE OUTLINES for built-in shapes, or LOAD FROM PHONE to choose a PNG or JPG.\n\nFor automatic placement, press CORNER MATCH and trace the four orange half-rectangles on the real wall. When all four are recognized, the image fits itself into their frame. Then move your hand away and press Lock.\n\nThe instant a finger, hand, glove or brush enters the locked guide area, the outline holds its last verified orientation. It will not try to adjust while that foreground object is present. Move the hand away to resume surface sync. LEARN LINES adds stable drawing strokes as anchors. If your phone is deliberately not moving, press FIXED PHONE ON to freeze the placed outline; turn it off before moving the phone.")
                .setPositiveButton("START", (d, w) -> getPreferences(MODE_PRIVATE).edit().putBoolean("help_seen_3_6", true).apply()).show();
    }

    /**
     * START turns corner matching on, STOP turns it off, and CANCEL leaves the current mode as it
     * is.
     */
    private void showGuideMarkTutorial() {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(8), dp(18), dp(4));
        TextView pictures = panelText("┌          ┐\n\n└          ┘");
        pictures.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); pictures.setTextSize(24);
        pictures.setTextColor(Color.rgb(255, 165, 55)); pictures.setBackgroundColor(Color.rgb(25, 31, 37));
        body.addView(pictures, new LinearLayout.LayoutParams(MATCH_PARENT, dp(112)));
        TextView text = panelText("1. Press START. Trace the four orange corner brackets on the real wall with a dark color. Make each arm about 3–6 cm and keep the corners separate.\n\n2. Move your hand away and hold steady until the status says 4 CORNERS FOUND. The image then fits itself inside the frame.\n\n3. Press Lock. Keep the real corners visible while you begin drawing; LEARN LINES adds your new strokes as anchors.\n\nCorner matching is optional. Press STOP to return to normal placement.");
        text.setGravity(Gravity.START); text.setBackgroundColor(Color.TRANSPARENT); text.setTextColor(Color.rgb(24, 31, 38));
        text.setTextSize(14); body.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        new AlertDialog.Builder(this).setTitle("Automatic four-corner matching").setView(body)
                .setPositiveButton("START", (dialog, which) -> setGuideExampleShown(true)).setNeutralButton("STOP", (dialog, which) -> setGuideExampleShown(false))
                .setNegativeButton("CANCEL", null).show();
    }

    /**
     * Keeps the preview overlay, the renderer's corner-match mode and the button label in step.
     * The null check covers calls made before the button exists.
     */
    private void setGuideExampleShown(boolean shown) {
        cameraPreview.setGuideExample(shown); renderer.setCornerMatch(shown);
        if (guideMarksButton != null) { guideMarksButton.setText(shown ? "MATCHING…" : "CORNER MATCH"); guideMarksButton.setBackgroundColor(shown ? Color.rgb(20, 135, 120) : Color.rgb(203, 105, 22)); }
    }

    /**
     * The dialog is created before the tiles so each tile's click listener can dismiss it. Samples
     * are laid out two per row, and with an odd count the last row holds one tile at half width.
     */
    private void showImageChoices() {
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(12), dp(8), dp(12), dp(8));
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Choose an outline").setView(scroll).setNegativeButton("Cancel", null).setNeutralButton("Import image…", (d, w) -> openImagePicker()).create();
        for (int start = 0; start < SampleOutlines.NAMES.length; start += 2) {
            LinearLayout row = row();
            for (int i = start; i < Math.min(start + 2, SampleOutlines.NAMES.length); i++) {
                LinearLayout tile = new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL); tile.setGravity(Gravity.CENTER); tile.setPadding(dp(6), dp(6), dp(6), dp(6));
                ImageView picture = new ImageView(this); picture.setImageBitmap(SampleOutlines.create(i)); picture.setScaleType(ImageView.ScaleType.FIT_CENTER); picture.setBackgroundColor(Color.rgb(232, 240, 242));
                tile.addView(picture, new LinearLayout.LayoutParams(MATCH_PARENT, dp(104))); tile.addView(panelText(SampleOutlines.NAMES[i]), new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
                tile.setContentDescription("Select " + SampleOutlines.NAMES[i] + " outline"); tile.setFocusable(true);
                // The index is copied to a final local for the lambda. A fresh bitmap is created
                // for the renderer instead of reusing the one shown in the tile.
                final int selected = i; tile.setOnClickListener(v -> { useSelectedBitmap(SampleOutlines.create(selected), true); dialog.dismiss(); });
                row.addView(tile, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            content.addView(row);
        }
        dialog.show();
    }

    /**
     * Asks for any openable image document. The result arrives in onActivityResult under
     * PICK_IMAGE.
     */
    private void openImagePicker() { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/*"); startActivityForResult(intent, PICK_IMAGE); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancelled picks and results without a URI.
        if (request != PICK_IMAGE || result != RESULT_OK || data == null || data.getData() == null) return;
        // Any exception from decoding or silhouette building ends in the same toast, and the
        // current outline stays in place.
        try { useSelectedBitmap(createSilhouette(decodeSelectedImage(data.getData())), true); toast("Silhouette ready — adjust the centered preview, then press Lock"); }
        catch (Exception error) { toast("Could not open that image. Try PNG or JPG."); }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions to choose a sample size, and the
     * second decodes pixels at that reduced size.
     */
    private Bitmap decodeSelectedImage(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the width and height are filled in and no pixel memory
        // is allocated.
        try (InputStream stream = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(stream, null, bounds); }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException("Unsupported image");
        // Doubles the sample size until the longest side fits 2048. For example, 6000x4000 tries 1
        // (6000), then 2 (3000), then 4 (1500), so it decodes at sample 4.
        int sample = 1; while (Math.max(bounds.outWidth / sample, bounds.outHeight / sample) > 2048) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample; options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The stream is opened again because the bounds pass has already read the first one.
        Bitmap bitmap; try (InputStream stream = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(stream, null, options); }
        if (bitmap == null) throw new IllegalArgumentException("Unsupported image");
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Catches any decoded result whose longest side is still above 2048. The unscaled bitmap
        // is recycled only when scaling returned a different object.
        if (longest > 2048) { float scale = 2048f / longest; Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true); if (scaled != bitmap) bitmap.recycle(); bitmap = scaled; }
        return bitmap;
    }

    /**
     * Takes ownership of source and recycles it. Callers must not use source afterwards. Images
     * are capped at 1024 on the longest side before pixels are read, which bounds the size of the
     * working arrays.
     */
    private Bitmap createSilhouette(Bitmap source) {
        Bitmap input = source; int longest = Math.max(input.getWidth(), input.getHeight());
        if (longest > 1024) { float scale = 1024f / longest; input = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true); if (input != source) source.recycle(); }
        int width = input.getWidth(), height = input.getHeight(), count = width * height; int[] pixels = new int[count]; input.getPixels(pixels, 0, width, 0, 0, width, height);
        // A single pixel with alpha below 220 switches the whole image to alpha-based edge
        // detection.
        boolean transparent = false; for (int value : pixels) if (Color.alpha(value) < 220) { transparent = true; break; }
        // Integer luma with weights 30, 59 and 11, which sum to 100. For example, pure red 255
        // gives 76.
        int[] gray = new int[count]; for (int i = 0; i < count; i++) { int c = pixels[i]; gray[i] = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100; }
        boolean[] edges = new boolean[count]; int edgeCount = 0;
        // The loops skip the one-pixel border so every 3x3 neighbor index stays inside the array.
        // Border pixels become edges only through the fallback below.
        for (int y = 1; y < height - 1; y++) {
            int row = y * width;
            for (int x = 1; x < width - 1; x++) {
                int i = row + x; boolean edge;
                if (transparent) {
                    int alpha = Color.alpha(pixels[i]), minimum = 255;
                    for (int ky = -1; ky <= 1; ky++) for (int kx = -1; kx <= 1; kx++) minimum = Math.min(minimum, Color.alpha(pixels[i + ky * width + kx]));
                    // A visible pixel (alpha above 35) is an edge if it touches a nearly
                    // transparent neighbor, which marks the shape's boundary, or if it is dark
                    // itself.
                    edge = alpha > 35 && (minimum < 35 || gray[i] < 95);
                } else {
                    // Sobel gradient; strong edges or dark pixels become outline
                    int gx = -gray[i - width - 1] - 2 * gray[i - 1] - gray[i + width - 1] + gray[i - width + 1] + 2 * gray[i + 1] + gray[i + width + 1];
                    int gy = -gray[i - width - 1] - 2 * gray[i - width] - gray[i - width + 1] + gray[i + width - 1] + 2 * gray[i + width] + gray[i + width + 1];
                    // For a vertical step between gray levels a and b, gx equals 4(b - a). A step
                    // of 38 gives 152, which passes the threshold of 150, while a step of 37 gives
                    // 148, which fails.
                    edge = Math.abs(gx) + Math.abs(gy) > 150 || gray[i] < 72;
                }
                if (edge) { edges[i] = true; edgeCount++; }
            }
        }
        // With fewer than 20 edge pixels, as with a faint image, this falls back to marking every
        // visible pixel darker than 180, border included.
        if (edgeCount < 20) for (int i = 0; i < count; i++) edges[i] = Color.alpha(pixels[i]) > 35 && gray[i] < 180;
        int[] out = new int[count]; int halo = Color.argb(220, 255, 255, 255), ink = Color.argb(255, 3, 18, 24);
        // The halo pass runs first and paints a 3x3 white block around each edge pixel, clamped to
        // the image. The ink pass then overwrites the edge pixels themselves. In reverse order the
        // halo would cover the ink. Pixels that are neither stay 0, which is fully transparent.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) if (edges[y * width + x])
            for (int ky = Math.max(0, y - 1); ky <= Math.min(height - 1, y + 1); ky++)
                for (int kx = Math.max(0, x - 1); kx <= Math.min(width - 1, x + 1); kx++) out[ky * width + kx] = halo;
        for (int i = 0; i < count; i++) if (edges[i]) out[i] = ink;
        Bitmap silhouette = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); silhouette.setPixels(out, 0, width, 0, 0, width, height);
        // If no downscale happened, input is the caller's source, so this is where that bitmap is
        // consumed.
        input.recycle(); return silhouette;
    }

    /**
     * Builds a thumbnail at most 256 on its longest side. For example, 1024x512 gives a scale of
     * 0.25 and a 256x128 thumbnail. Smaller images keep a scale of 1, and when scaling returns
     * source itself it is copied, so recycling the old thumbnail never touches the renderer's
     * bitmap. The old thumbnail is recycled only after the new one exists.
     */
    private void useSelectedBitmap(Bitmap source, boolean imported) {
        float scale = Math.min(1f, 256f / Math.max(1, Math.max(source.getWidth(), source.getHeight()))); Bitmap preview = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true); if (preview == source) preview = source.copy(Bitmap.Config.ARGB_8888,false); if (previewBitmap != null && !previewBitmap.isRecycled()) previewBitmap.recycle(); previewBitmap=preview; selectedPreview.setImageBitmap(preview); chooseButton.setText(imported ? "IMAGE READY" : "SAMPLE OUTLINES");
        // A source that is already ARGB_8888 is passed on as-is, so the caller must not recycle it
        // afterwards.
        final Bitmap copy = source.getConfig()==Bitmap.Config.ARGB_8888 ? source : source.copy(Bitmap.Config.ARGB_8888,false);
        // Clearing the anchor and setting the bitmap share one queued task, so no other queued
        // call can run between them.
        cameraPreview.queueEvent(() -> { renderer.clearAnchor(); renderer.setBitmap(copy); });
    }

    /**
     * Permission is checked again on every resume, but asked for only until it is refused. When it
     * has just been requested, the camera starts from onRequestPermissionsResult instead.
     */
    @Override protected void onResume() { super.onResume(); if (hasCameraPermission()) startAr(); else if (!cameraRefused) requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION); }
    /**
     * The null check covers the case where loading the native library failed in onCreate.
     */
    private void startAr() { if (renderer != null) renderer.startCamera(); }
    /**
     * Stops any zoom repeat so a button held during pause does not keep queuing scale steps.
     */
    @Override protected void onPause() { super.onPause(); stopZoomRepeat(); if (renderer != null) renderer.stopCamera(); }
    /**
     * The renderer is destroyed before the thumbnail is recycled, and the super call comes last.
     */
    @Override protected void onDestroy() { if (renderer != null) renderer.destroy(); if (previewBitmap != null && !previewBitmap.isRecycled()) previewBitmap.recycle(); super.onDestroy(); }
    /**
     * Checks the actual permission state rather than the results array. On refusal it sets
     * cameraRefused so onResume stops asking, then offers the app's settings page or closing the
     * activity.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { super.onRequestPermissionsResult(request, permissions, results); if (request != CAMERA_PERMISSION) return; if (hasCameraPermission()) startAr(); else { cameraRefused = true; new AlertDialog.Builder(this).setTitle("Camera permission required").setMessage("Draw On Things needs the camera to place an outline on a real surface.").setPositiveButton("SETTINGS", (d, w) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())))).setNegativeButton("CLOSE", (d, w) -> finish()).show(); } }
    private boolean hasCameraPermission() { return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED; }
    private LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    /**
     * Zero width with weight 1 splits a row evenly among its buttons, with 3 dp margins on every
     * side.
     */
    private LinearLayout.LayoutParams weighted() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(46), 1); p.setMargins(dp(3),dp(3),dp(3),dp(3)); return p; }
    private Button button(String text) { Button b=new Button(this); b.setText(text); b.setTextSize(10); b.setTextColor(Color.WHITE); b.setAllCaps(false); b.setBackgroundColor(Color.rgb(14,57,75)); return b; }
    /**
     * Each click queues the action once on the preview.
     */
    private Button actionButton(String text, Runnable action) { Button b=button(text); b.setOnClickListener(v -> cameraPreview.queueEvent(action)); return b; }
    /**
     * The touch listener consumes every event and sets the pressed state by hand. Both a lift and
     * a cancel stop the repeat, and both call performClick.
     */
    private Button repeatingActionButton(String text, Runnable action) {
        Button b = button(text);
        b.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { view.setPressed(true); startZoomRepeat(action); return true; }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) { view.setPressed(false); stopZoomRepeat(); view.performClick(); return true; }
            return true;
        });
        return b;
    }
    /**
     * Any earlier repeat is stopped first, so only one runs at a time. The new runnable queues the
     * action right away and then reposts itself every 65 ms until stopZoomRepeat removes it.
     */
    private void startZoomRepeat(Runnable action) { stopZoomRepeat(); activeZoomRepeat = new Runnable() { @Override public void run() { cameraPreview.queueEvent(action); zoomRepeatHandler.postDelayed(this, 65); } }; activeZoomRepeat.run(); }
    /**
     * Removing the callbacks and clearing the field means later stops do nothing.
     */
    private void stopZoomRepeat() { if (activeZoomRepeat != null) zoomRepeatHandler.removeCallbacks(activeZoomRepeat); activeZoomRepeat = null; }
    private TextView panelText(String text) { TextView v=new TextView(this); v.setText(text); v.setTextColor(Color.WHITE); v.setTextSize(13); v.setGravity(Gravity.CENTER); v.setPadding(dp(8), dp(7), dp(8), dp(7)); v.setBackgroundColor(Color.argb(210, 5,11,20)); return v; }
    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(46) is 126.5 and
     * rounds to 127.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    /**
     * A null error message is replaced by a generic one, and CLOSE finishes the activity.
     */
    private void showFatal(String title, String message) { new AlertDialog.Builder(this).setTitle(title).setMessage(message == null ? "This device cannot start the AR session." : message).setPositiveButton("CLOSE", (d,w) -> finish()).show(); }
    /**
     * Posts the text change to the UI thread, so the renderer may call this from any thread.
     */
    @Override public void setStatus(String status) { runOnUiThread(() -> statusView.setText(status)); }
    /**
     * Both states hide the reticle. The label, content description, selected state and color all
     * switch together from the one flag.
     */
    @Override public void setLocked(boolean locked) { runOnUiThread(() -> { lockButton.setText(locked ? "🔒 Locked" : "Lock"); lockButton.setContentDescription(locked ? "Unlock and return to centered free preview" : "Lock image to a surface"); lockButton.setSelected(locked); reticle.setVisibility(View.INVISIBLE); lockButton.setBackgroundColor(locked ? Color.rgb(196,118,28) : Color.rgb(36,126,159)); }); }
}
