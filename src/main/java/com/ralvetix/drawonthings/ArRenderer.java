/*
 * Drives the rear camera through Camera2, turns each YUV frame into an upright RGBA image plus a
 * downscaled grayscale copy, and decides where the artwork outline should sit before handing both
 * to the preview as a packet. Camera callbacks, image callbacks and most requests run on one
 * background handler thread. Before a lock, the outline is a centered quad built from size, aspect
 * and rotation, or the corners found by the bracket detector. After a lock, the tracker maps the
 * captured quad into the current frame, and user scaling and rotation are applied relative to
 * their values at lock time. A generation counter lets late callbacks from a closed camera be
 * ignored.
 */
package com.ralvetix.drawonthings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

final class ArRenderer {

    /**
     * Receives user-facing status text and lock-state changes; most calls come from the worker
     * thread via status(), captureDisplayed and clearAnchor.
     */
    interface StatusListener {
        void setStatus(String message);

        void setLocked(boolean locked);
    }

    private static final String TAG = "DrawingCamera";

    private final Activity activity;
    private final StatusListener listener;
    private final CameraPreview preview;
    private final Handler worker;
    /**
     * Started in the constructor and quit at the end of destroy(); every posted runnable and
     * camera callback runs on its looper.
     */
    private final HandlerThread thread =
            new HandlerThread("DrawingCamera");
    private final PlanarTracker tracker = new PlanarTracker();
    private final CornerBracketDetector bracketDetector =
            new CornerBracketDetector();

    private CameraDevice device;
    private CameraCaptureSession captureSession;
    private ImageReader reader;
    private int frameWidth;
    private int frameHeight;
    private int sensorOrientation;
    private long lastTimestamp;
    /**
     * Starts true so no camera opens until startCamera runs; onImage and requestCapture drop work
     * while it is set.
     */
    private boolean stopped = true;
    /**
     * Set while an openCamera request is pending, so a second open cannot start before the first
     * callback arrives.
     */
    private boolean opening;
    /**
     * Bumped on every open and close; callbacks compare the value they captured and ignore
     * themselves once it has moved on.
     */
    private int cameraGeneration;
    /**
     * -1 means no frame has been processed yet, so the first frame's orientation never clears the
     * anchor.
     */
    private int lastRotation = -1;
    /**
     * Outline scale relative to the view, kept between 0.08 and 4 by adjustScale.
     */
    private float size = 0.65f;
    private float aspect = 1f;
    /**
     * baseSize and baseRotation record size and rotation at lock time, so adjustArtwork applies
     * only the change made since locking.
     */
    private float baseSize;
    private float rotation;
    private float baseRotation;
    /**
     * Volatile because setOpacity is called from the caller's thread while each frame reads it on
     * the worker.
     */
    private volatile float opacity = 0.62f;
    /**
     * Outline corners in tracking-image coordinates captured at lock; null while nothing is
     * locked.
     */
    private Point[] artworkReference;
    private boolean fixedPhone;
    private boolean hideHand;
    private boolean cornerMatch;
    /**
     * Full-colour copy of the frame seen at lock, sized like the tracking image; hand hiding
     * paints from it.
     */
    private Mat cleanReference;
    /**
     * lastStatus and statusAt hold the last message shown and when, for the dedupe and throttle in
     * status().
     */
    private String lastStatus = "";
    private long statusAt;
    /**
     * Reused NV21 buffer, reallocated only when the frame size changes.
     */
    private byte[] nv21;
    /**
     * These Mats are reused on every frame to avoid per-frame allocation and are released in
     * destroy().
     */
    private final Mat yuv = new Mat();
    private final Mat rgba = new Mat();
    private final Mat oriented = new Mat();
    private final Mat gray = new Mat();
    private final Mat smallGray = new Mat();

    /**
     * Starts the worker thread at once and gives its handler to the preview, so both share one
     * thread.
     */
    ArRenderer(Activity activity, StatusListener listener,
               CameraPreview preview) {
        this.activity = activity;
        this.listener = listener;
        this.preview = preview;
        thread.start();
        worker = new Handler(thread.getLooper());
        preview.setWorker(worker);
    }

    /**
     * Posted so that clearing stopped and opening the camera happen on the worker, in order with
     * other camera work.
     */
    void startCamera() {
        worker.post(() -> {
            stopped = false;
            openCamera();
        });
    }

    /**
     * Closes the camera before clearing the anchor and preview frames, so no new frame can arrive
     * in between.
     */
    void stopCamera() {
        worker.post(() -> {
            stopped = true;
            closeCamera();
            clearAnchor();
            preview.clearFrames();
        });
    }

    /**
     * Releases run inside the posted task and quitSafely comes last, so every release finishes
     * before the looper stops.
     */
    void destroy() {
        worker.post(() -> {
            stopped = true;
            closeCamera();
            tracker.close();
            bracketDetector.close();
            if (cleanReference != null) cleanReference.release();
            yuv.release();
            rgba.release();
            oriented.release();
            gray.release();
            smallGray.release();
            thread.quitSafely();
        });
    }

    void setOpacity(float value) { opacity = value; }

    void adjustScale(float factor) {
        // Example: size 0.65 with factor 10 gives 6.5, clamped to 4; factor 0.1 gives 0.065,
        // clamped to 0.08.
        size = Math.max(0.08f, Math.min(4f, size * factor));
    }

    void adjustRotation(float degrees) {
        // Java's % keeps the sign, so 350 + 20 gives 10 while -30 stays -30 instead of becoming
        // 330.
        rotation = (rotation + degrees) % 360f;
    }

    boolean toggleLearning() {
        // Returns the state read back from the tracker after flipping it.
        tracker.setLearning(!tracker.isLearning());
        return tracker.isLearning();
    }

    boolean toggleHandHiding() {
        hideHand = !hideHand;
        status(hideHand
                ? "Hand cover on — experimental"
                : "Hand cover off", true);
        return hideHand;
    }

    boolean toggleFixedPhone() {
        // Fixed mode needs an active lock; otherwise the flag is left unchanged and false is
        // returned.
        if (!tracker.isActive()) {
            status("Lock the image before using Fixed Phone", true);
            return false;
        }
        fixedPhone = !fixedPhone;
        status(fixedPhone
                ? "FIXED PHONE — placement frozen until you turn it off"
                : "MOVING PHONE — surface sync active", true);
        return fixedPhone;
    }

    void setCornerMatch(boolean enabled) {
        worker.post(() -> {
            cornerMatch = enabled;
            // Resetting the detector discards any corners gathered under the previous mode.
            bracketDetector.reset();
            status(enabled
                    ? "CORNER MATCH — draw the four orange corner brackets"
                    : "FREE — pinch or rotate, then Lock", true);
        });
    }

    void setBitmap(Bitmap bitmap) {
        // Example: a 1200x800 bitmap gives an aspect of 1.5 for the centered preview quad.
        aspect = (float) bitmap.getWidth() / bitmap.getHeight();
        preview.setOutline(new TraceOutline(bitmap));
        // The bitmap is recycled here, so the caller must not use it after this call.
        bitmap.recycle();
    }

    /**
     * Resets tracker, fixed mode, captured quad and clean frame together, then reports the
     * unlocked state.
     */
    void clearAnchor() {
        tracker.clear();
        fixedPhone = false;
        artworkReference = null;
        if (cleanReference != null) {
            cleanReference.release();
            cleanReference = null;
        }
        listener.setLocked(false);
        status("FREE — pinch or rotate, then Lock", true);
    }

    /**
     * Acts as a toggle: when already locked, requestCapture clears the lock instead of capturing.
     */
    void requestLock() {
        requestCapture(false);
    }

    /**
     * Captures even while locked, replacing the current lock with a new one.
     */
    void requestGuide() {
        requestCapture(true);
    }

    private void requestCapture(boolean allowAlreadyLocked) {
        // The sample is taken on the calling thread before posting; its colour bitmap is recycled
        // on every path, here or in captureDisplayed.
        CameraPreview.Sample sample = preview.sampleDisplayed();
        worker.post(() -> {
            if (stopped) {
                if (sample != null) sample.color.recycle();
                return;
            }
            // A lock request while locked means unlock, so the sample is dropped and the anchor
            // cleared.
            if (!allowAlreadyLocked && tracker.isLocked()) {
                if (sample != null) sample.color.recycle();
                clearAnchor();
                return;
            }
            captureDisplayed(sample);
        });
    }

    private void captureDisplayed(CameraPreview.Sample sample) {
        if (sample == null) {
            status("Show the target in the camera first", true);
            return;
        }
        // Rows are height and columns width, so sample.gray must hold width times height bytes.
        Mat frame = new Mat(sample.height, sample.width, CvType.CV_8UC1);
        frame.put(0, 0, sample.gray);
        try {
            Point[] quad = points(sample.quad);
            int matches = tracker.capture(frame, quad,
                    sample.timestamp);
            // Fewer than MIN_MATCHES matched points is rejected as too few to lock on.
            if (matches < PlanarTracker.MIN_MATCHES) {
                // A rejected capture leaves nothing locked and the user is asked for more texture
                // inside the outline.
                artworkReference = null;
                listener.setLocked(false);
                status("Add distinct guide marks inside the outline, then Lock", true);
                return;
            }

            // Copied so the stored reference cannot change if the quad array is reused later.
            artworkReference = PlanarTracker.copy(quad);
            // Snapshotting the current size and rotation makes adjustArtwork start from no change
            // right after locking.
            baseSize = size;
            baseRotation = rotation;
            // Each new lock starts in moving mode, even if fixed mode was on before.
            fixedPhone = false;
            if (cleanReference != null) cleanReference.release();
            cleanReference = new Mat();
            // Converts the displayed colour image and resizes it to the sample size, so it lines
            // up with the tracking coordinates.
            Utils.bitmapToMat(sample.color, cleanReference);
            Imgproc.resize(cleanReference, cleanReference,
                    new Size(sample.width, sample.height));
            listener.setLocked(true);
            status("LOCKED — captured " + matches
                    + " surface points", true);
        } finally {
            // Runs on both the rejected and the locked path, so the native frame and the sample
            // bitmap are freed once.
            frame.release();
            sample.color.recycle();
        }
    }

    private void openCamera() {
        // Guards against a second open while one is running, pending, or after stop.
        if (stopped || device != null || opening) return;
        try {
            CameraManager manager = (CameraManager)
                    activity.getSystemService(Context.CAMERA_SERVICE);
            String selected = null;
            CameraCharacteristics selectedCharacteristics = null;
            // Takes the first back-facing camera in the list; without one, the catch below reports
            // the failure.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    selected = id;
                    selectedCharacteristics = c;
                    break;
                }
            }
            if (selected == null) {
                throw new IllegalStateException("No rear camera");
            }

            android.util.Size outputSize = null;
            // Kept for onImage, which rotates each frame by this amount minus the display
            // rotation.
            sensorOrientation = selectedCharacteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION);
            StreamConfigurationMap map = selectedCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            android.util.Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            // Picks the largest area that fits in 960x720. Example: 1920x1080, 960x720 and 640x480
            // give 960x720.
            for (android.util.Size candidate : sizes) {
                if (candidate.getWidth() <= 960 && candidate.getHeight() <= 720
                        && (outputSize == null
                        || candidate.getWidth() * candidate.getHeight()
                        > outputSize.getWidth() * outputSize.getHeight())) {
                    outputSize = candidate;
                }
            }
            // When no size fits that bound, the smallest area is used instead.
            if (outputSize == null) {
                outputSize = sizes[0];
                for (android.util.Size candidate : sizes) {
                    if (candidate.getWidth() * candidate.getHeight()
                            < outputSize.getWidth() * outputSize.getHeight()) {
                        outputSize = candidate;
                    }
                }
            }
            frameWidth = outputSize.getWidth();
            frameHeight = outputSize.getHeight();
            // Up to three buffered images, delivered to onImage on the worker thread.
            reader = ImageReader.newInstance(frameWidth, frameHeight,
                    ImageFormat.YUV_420_888, 3);
            reader.setOnImageAvailableListener(this::onImage, worker);

            Range<Integer> fps = chooseFps(selectedCharacteristics.get(
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
            // opening is set and the generation advanced before the request, so its callbacks can
            // tell whether they are stale.
            opening = true;
            final int generation = ++cameraGeneration;
            manager.openCamera(selected, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // A device that opens after a stop or a newer open is closed straight away.
                    if (generation != cameraGeneration || stopped) {
                        opened.close();
                        return;
                    }
                    opening = false;
                    device = opened;
                    createSession(fps);
                }

                @Override
                public void onDisconnected(CameraDevice disconnected) {
                    // The device is closed first in every case; state is only cleared when this
                    // callback is still current.
                    disconnected.close();
                    if (generation != cameraGeneration) return;
                    opening = false;
                    device = null;
                    status("Camera disconnected — reopen the app", true);
                }

                @Override
                public void onError(CameraDevice broken, int code) {
                    broken.close();
                    if (generation != cameraGeneration) return;
                    opening = false;
                    device = null;
                    status("Camera error " + code + " — reopen the app", true);
                }
            }, worker);
        } catch (Exception e) {
            // Clearing opening lets a later startCamera try again after a failure.
            opening = false;
            Log.e(TAG, "Opening camera", e);
            status("Camera could not start: "
                    + e.getClass().getSimpleName(), true);
        }
    }

    /**
     * Chooses the range with the highest upper bound not above 30, ties going to the higher lower
     * bound. Example: [15,30], [30,30] and [7,60] give [30,30]; null if none qualify.
     */
    private static Range<Integer> chooseFps(Range<Integer>[] ranges) {
        Range<Integer> best = null;
        if (ranges == null) return null;
        for (Range<Integer> candidate : ranges) {
            if (candidate.getUpper() <= 30
                    && (best == null
                    || candidate.getUpper() > best.getUpper()
                    || candidate.getUpper().equals(best.getUpper())
                    && candidate.getLower() > best.getLower())) {
                best = candidate;
            }
        }
        return best;
    }

    private void createSession(Range<Integer> fps) {
        try {
            // Captured now so a session configured after a close or reopen is discarded.
            final int generation = cameraGeneration;
            device.createCaptureSession(
                    Collections.singletonList(reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The session is closed unless this open is still current and the
                            // camera is not stopped.
                            if (stopped || device == null
                                    || generation != cameraGeneration) {
                                session.close();
                                return;
                            }
                            captureSession = session;
                            try {
                                CaptureRequest.Builder builder =
                                        device.createCaptureRequest(
                                                CameraDevice.TEMPLATE_PREVIEW);
                                builder.addTarget(reader.getSurface());
                                // Continuous autofocus for preview; the frame-rate range is set
                                // only when chooseFps found one.
                                builder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                if (fps != null) {
                                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                            fps);
                                }
                                session.setRepeatingRequest(builder.build(),
                                        null, worker);
                            } catch (Exception e) {
                                Log.e(TAG, "Starting capture", e);
                                status("Camera preview failed", true);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            status("Camera configuration failed", true);
                        }
                    }, worker);
        } catch (Exception e) {
            Log.e(TAG, "Creating capture", e);
            status("Camera setup failed", true);
        }
    }

    private void closeCamera() {
        // Advancing the generation first makes every pending open and session callback stale.
        cameraGeneration++;
        if (captureSession != null) captureSession.close();
        captureSession = null;
        if (device != null) device.close();
        device = null;
        if (reader != null) reader.close();
        reader = null;
        opening = false;
        // Reset so frames from the next session are not dropped as older than the last one seen.
        lastTimestamp = 0;
    }

    private void onImage(ImageReader imageReader) {
        Image image = null;
        try {
            // acquireLatestImage skips older queued images, so a slow frame does not build a
            // backlog.
            image = imageReader.acquireLatestImage();
            // Frames not newer than the last processed one are skipped.
            if (image == null || stopped
                    || image.getTimestamp() <= lastTimestamp) {
                return;
            }
            long timestamp = image.getTimestamp();
            lastTimestamp = timestamp;
            copyYuv(image);
            // Closed as soon as its bytes are copied, freeing the reader's buffer; nulling it
            // keeps the finally block from closing it twice.
            image.close();
            image = null;

            // NV21 is one luma row per pixel row plus half as many chroma rows. Example: 960x720
            // gives a Mat of 1080 rows by 960 columns.
            yuv.create(frameHeight + frameHeight / 2, frameWidth,
                    CvType.CV_8UC1);
            yuv.put(0, 0, nv21);
            Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21);

            int displayRotation =
                    activity.getWindowManager().getDefaultDisplay()
                            .getRotation();
            int screenDegrees = displayRotation == Surface.ROTATION_90 ? 90
                    : displayRotation == Surface.ROTATION_180 ? 180
                    : displayRotation == Surface.ROTATION_270 ? 270 : 0;
            // Example: sensor at 90 with the display at rotation 0 gives 90, a clockwise turn;
            // with the display at 90 it gives 0, a plain copy.
            int orientation = (sensorOrientation - screenDegrees + 360) % 360;
            if (orientation == 90) {
                Core.rotate(rgba, oriented, Core.ROTATE_90_CLOCKWISE);
            } else if (orientation == 180) {
                Core.rotate(rgba, oriented, Core.ROTATE_180);
            } else if (orientation == 270) {
                Core.rotate(rgba, oriented, Core.ROTATE_90_COUNTERCLOCKWISE);
            } else {
                rgba.copyTo(oriented);
            }
            // After the orientation changes, captured coordinates no longer match the frame, so
            // the lock is dropped.
            if (lastRotation != -1 && orientation != lastRotation) {
                clearAnchor();
            }
            lastRotation = orientation;

            Imgproc.cvtColor(oriented, gray, Imgproc.COLOR_RGBA2GRAY);
            // Scales so the longer side is at most 640. Example: a rotated 720x960 frame gives
            // 0.667 and a 480x640 tracking image.
            double tracking = Math.min(1.0,
                    640d / Math.max(gray.cols(), gray.rows()));
            Imgproc.resize(gray, smallGray,
                    new Size(Math.round(gray.cols() * tracking),
                            Math.round(gray.rows() * tracking)),
                    0, 0, Imgproc.INTER_AREA);

            float[] view = null;
            float areaScale = 1f;
            if (tracker.isLocked()) {
                // Fixed mode skips tracking and reuses the tracker's last result; moving mode
                // updates it with this frame.
                boolean active = fixedPhone
                        ? tracker.isActive()
                        : tracker.update(smallGray, timestamp);
                if (active) {
                    view = floats(tracker.mapArtwork(adjustArtwork()));
                    double captured = PlanarTracker.area(artworkReference);
                    double current = PlanarTracker.area(tracker.quad());
                    // Side-length ratio from the area ratio. Example: if the quad's area has
                    // quadrupled since lock, areaScale is 2.
                    areaScale = (float) Math.sqrt(current / captured);
                    if (fixedPhone) {
                        status("FIXED PHONE — placement frozen", false);
                    } else if (tracker.isHolding()) {
                        status("HAND BLOCKING — holding last verified lock",
                                false);
                    } else if (tracker.isOccluded()) {
                        status("LOCKED — hand ignored · "
                                + tracker.matches() + " points", false);
                    } else {
                        status("LOCKED · " + tracker.matches()
                                + " points · " + tracker.learnedCount()
                                + " learned", false);
                    }
                } else {
                    status("TRACKING LOST — show the original guide marks again",
                            false);
                }
            } else if (preview.viewWidth > 0 && preview.viewHeight > 0) {
                Point[] detectedCorners = cornerMatch
                        ? bracketDetector.update(smallGray)
                        : null;
                if (detectedCorners != null) {
                    view = floats(detectedCorners);
                    status("4 CORNERS FOUND — image fitted; press Lock",
                            false);
                } else {
                    // In corner mode, the preview scale is capped at 0.46 and the quad raised by
                    // 17% of the view height; odd indices are y values.
                    float previewScale = cornerMatch
                            ? Math.min(size, 0.46f)
                            : size;
                    float[] previewQuad = PreviewGeometry.centeredQuad(
                            preview.viewWidth, preview.viewHeight,
                            previewScale, aspect, rotation);
                    if (cornerMatch) {
                        for (int i = 1; i < 8; i += 2) {
                            previewQuad[i] -= preview.viewHeight * 0.17f;
                        }
                    }
                    // Converts the view-space quad into tracking-image coordinates, the same space
                    // the detector and tracker use.
                    view = CameraPreview.viewToImage(previewQuad,
                            preview.viewWidth, preview.viewHeight,
                            smallGray.cols(), smallGray.rows());
                    if (cornerMatch) {
                        status("CORNER MATCH — looking for all four brackets",
                                false);
                    }
                }
            }

            Mat coveredFrame = null;
            Mat displayedCamera = oriented;
            // Hand hiding needs an active lock and a clean frame; the homography Mat is released
            // even if cover throws.
            if (hideHand && tracker.isActive()
                    && cleanReference != null) {
                Mat toCurrent = tracker.homography();
                try {
                    coveredFrame = SurfaceConcealer.cover(oriented, cleanReference,
                            toCurrent, tracker.quad());
                    displayedCamera = coveredFrame;
                } finally {
                    toCurrent.release();
                }
            }

            // The bitmap keeps the full oriented resolution, while tracking data uses the smaller
            // gray image.
            Bitmap camera = Bitmap.createBitmap(displayedCamera.cols(),
                    displayedCamera.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(displayedCamera, camera);
            // The covered frame is released once its pixels are in the bitmap.
            if (coveredFrame != null) coveredFrame.release();

            // smallGray is single-channel, so total() equals cols times rows bytes.
            byte[] trackingGray = new byte[(int) smallGray.total()];
            smallGray.get(0, 0, trackingGray);
            preview.offer(new CameraPreview.Packet(camera, trackingGray,
                    smallGray.cols(), smallGray.rows(), timestamp, view,
                    opacity, areaScale));
        } catch (Exception e) {
            // Passed as non-immediate, so repeated errors are throttled like other per-frame
            // messages.
            Log.e(TAG, "Processing frame", e);
            status("Camera processing error: "
                    + e.getClass().getSimpleName(), false);
        } finally {
            if (image != null) image.close();
        }
    }

    /**
     * Averages the four corners to find the centre, then scales by size/baseSize and rotates by
     * rotation-baseRotation about it. Example: factor 2 and a 90-degree change move a corner one
     * unit right of centre to two units below it, since y grows downward.
     */
    private Point[] adjustArtwork() {
        Point[] adjusted = PlanarTracker.copy(artworkReference);
        double cx = 0;
        double cy = 0;
        for (Point point : adjusted) {
            cx += point.x * .25;
            cy += point.y * .25;
        }
        double factor = size / baseSize;
        double angle = Math.toRadians(rotation - baseRotation);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (Point point : adjusted) {
            double x = (point.x - cx) * factor;
            double y = (point.y - cy) * factor;
            point.x = cx + x * cos - y * sin;
            point.y = cy + x * sin + y * cos;
        }
        return adjusted;
    }

    private void copyYuv(Image image) {
        // Example: 960x720 needs 1,036,800 bytes, luma followed by half as many chroma bytes.
        int needed = frameWidth * frameHeight * 3 / 2;
        if (nv21 == null || nv21.length != needed) nv21 = new byte[needed];
        Image.Plane[] planes = image.getPlanes();
        // NV21: full luma plane, then interleaved V/U samples
        copyPlane(planes[0], frameWidth, frameHeight, nv21, 0, 1);
        // Plane 2 carries V and plane 1 U in YUV_420_888; NV21 puts V at even and U at odd offsets
        // after the luma.
        copyPlane(planes[2], frameWidth / 2, frameHeight / 2, nv21,
                frameWidth * frameHeight, 2);
        copyPlane(planes[1], frameWidth / 2, frameHeight / 2, nv21,
                frameWidth * frameHeight + 1, 2);
    }

    /**
     * Uses absolute reads that honour row and pixel strides, so padded or interleaved source
     * planes copy correctly; stride spaces the output bytes.
     */
    private static void copyPlane(Image.Plane plane, int width,
                                  int height, byte[] out, int offset,
                                  int stride) {
        ByteBuffer buffer = plane.getBuffer();
        // Absolute get leaves the buffer position untouched, so offsets are taken from its
        // starting position.
        int bufferStart = buffer.position();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                out[offset + (row * width + column) * stride] = buffer.get(
                        bufferStart + row * rowStride + column * pixelStride);
            }
        }
    }

    private void status(String message, boolean immediate) {
        long now = SystemClock.uptimeMillis();
        // A repeat of the last message is always dropped; other messages are dropped within 350 ms
        // of the last one unless immediate is set.
        if (message.equals(lastStatus)
                || !immediate && now - statusAt <= 350) return;
        lastStatus = message;
        statusAt = now;
        listener.setStatus(message);
    }

    /**
     * Reads the first eight values as four x,y pairs.
     */
    private static Point[] points(float[] values) {
        Point[] result = new Point[4];
        for (int i = 0; i < 4; i++) {
            result[i] = new Point(values[i * 2], values[i * 2 + 1]);
        }
        return result;
    }

    private static float[] floats(Point[] values) {
        // A null quad passes through as null, meaning no outline this frame.
        if (values == null) return null;
        float[] result = new float[8];
        for (int i = 0; i < 4; i++) {
            result[i * 2] = (float) values[i].x;
            result[i * 2 + 1] = (float) values[i].y;
        }
        return result;
    }
}
