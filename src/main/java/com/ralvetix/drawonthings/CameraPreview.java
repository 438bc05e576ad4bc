/*
 * Shows the newest camera frame scaled to cover the view and strokes a traced outline over it,
 * warped onto a four-corner quad. Frames arrive through offer into a single pending slot. onDraw
 * moves that frame into the displayed slot and recycles whatever it replaces. offer, onDraw,
 * clearFrames and sampleDisplayed all lock on the view, so a bitmap is never recycled while it is
 * being drawn or copied. The outline and the guide flag are volatile, and setting either asks for
 * a redraw.
 */
package com.ralvetix.drawonthings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.View;

/**
 * View that draws camera frames with the traced outline over them.
 */
final class CameraPreview extends View {
    private final Paint cameraPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guideLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guideHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix imageMap = new Matrix();
    private final Matrix outlineMap = new Matrix();
    private final Path drawnPath = new Path();
    private final Path guidePath = new Path();
    private final Path drawnGuidePath = new Path();
    /**
     * queueEvent posts to this handler without a null check, so setWorker must be called first.
     */
    private Handler worker;
    private volatile TraceOutline outline;
    private volatile boolean guideExample;
    /**
     * At most one frame waits to be drawn. A newer offer recycles the older frame's bitmap, so the
     * view owns every bitmap it is handed.
     */
    private Packet pending;
    private Packet displayed;
    /**
     * Updated in onSizeChanged on the UI thread and volatile so other threads can read the latest
     * size.
     */
    volatile int viewWidth;
    volatile int viewHeight;

    CameraPreview(Context context) { super(context); setBackgroundColor(Color.BLACK); setWillNotDraw(false);
        line.setStyle(Paint.Style.STROKE); line.setStrokeCap(Paint.Cap.ROUND); line.setStrokeJoin(Paint.Join.ROUND); line.setColor(Color.rgb(3,18,24));
        halo.setStyle(Paint.Style.STROKE); halo.setStrokeCap(Paint.Cap.ROUND); halo.setStrokeJoin(Paint.Join.ROUND); halo.setColor(Color.WHITE);
        guideLine.setStyle(Paint.Style.STROKE); guideLine.setStrokeCap(Paint.Cap.ROUND); guideLine.setStrokeJoin(Paint.Join.ROUND); guideLine.setColor(Color.rgb(255,145,35));
        guideHalo.setStyle(Paint.Style.STROKE); guideHalo.setStrokeCap(Paint.Cap.ROUND); guideHalo.setStrokeJoin(Paint.Join.ROUND); guideHalo.setColor(Color.rgb(30,12,4));
    }
    void setWorker(Handler handler) { worker = handler; }
    void queueEvent(Runnable event) { worker.post(event); }
    void setOutline(TraceOutline value) { outline = value; postInvalidateOnAnimation(); }
    void setGuideExample(boolean value) { guideExample = value; postInvalidateOnAnimation(); }
    /**
     * An undrawn frame is dropped in favour of the newer one, and its bitmap is recycled. Callers
     * must not touch a packet's bitmap after offering it.
     */
    synchronized void offer(Packet incoming) {
        if (pending != null) pending.camera.recycle();
        pending = incoming; postInvalidateOnAnimation();
    }
    /**
     * Returns null when nothing is shown or the shown frame has no quad. Otherwise Sample copies
     * the gray buffer, the quad and the bitmap, so the result outlives later recycling.
     */
    synchronized Sample sampleDisplayed() {
        return displayed == null || displayed.quad == null ? null : new Sample(displayed);
    }
    synchronized void clearFrames() {
        if (pending != null) pending.camera.recycle();
        if (displayed != null) displayed.camera.recycle();
        pending = null; displayed = null; postInvalidateOnAnimation();
    }
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){ viewWidth = width; viewHeight = height; }
    @Override protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The swap runs under the lock, so a concurrent offer cannot recycle the bitmap that is
        // about to be drawn.
        if (pending != null) { if (displayed != null) displayed.camera.recycle(); displayed = pending; pending = null; }
        if (displayed == null) return;
        // Centre-crop scaling: the larger ratio fills the view and the overflow is split evenly.
        // For a 1080×1920 view and a 640×480 bitmap, scale is max(1.6875, 4) = 4, so the image is
        // 2560×1920 with offsetX (1080−2560)/2 = −740 and offsetY 0.
        float scale = Math.max((float)getWidth()/displayed.camera.getWidth(),(float)getHeight()/displayed.camera.getHeight());
        float offsetX = (getWidth()-displayed.camera.getWidth()*scale)*.5f, offsetY = (getHeight()-displayed.camera.getHeight()*scale)*.5f;
        imageMap.setScale(scale,scale); imageMap.postTranslate(offsetX,offsetY); canvas.drawBitmap(displayed.camera, imageMap, cameraPaint);
        TraceOutline current = outline; float[] quad = displayed.quad; if (current == null || quad == null) return;
        // The quad is in gray-image coordinates. It is first rescaled to bitmap size (a 320×240
        // gray image with a 640×480 bitmap doubles every value) and then gets the same scale and
        // offset as the bitmap.
        float[] mapped = quad.clone(); for(int index=0;index<8;index+=2){ mapped[index]=mapped[index]*displayed.camera.getWidth()/displayed.grayWidth*scale+offsetX; mapped[index+1]=mapped[index+1]*displayed.camera.getHeight()/displayed.grayHeight*scale+offsetY; }
        // The outline's own rectangle corners, listed in the same order as the quad's four points,
        // become the source of the perspective mapping.
        float[] source = {0,0,current.width,0,current.width,current.height,0,current.height};
        // If no mapping can be computed for these points, the outline and guide are skipped for
        // this frame.
        if (!outlineMap.setPolyToPoly(source,0,mapped,0,4)) return;
        current.path.transform(outlineMap, drawnPath);
        float density = getResources().getDisplayMetrics().density;
        float progress = Math.min(.6f, Math.max(0, displayed.approachScale-1) * .22f);
        line.setStrokeWidth((1.8f + progress) * density); halo.setStrokeWidth((2.9f + progress) * density);
        // The halo is 0.12 more opaque than the line, capped at 1, so it stays visible as the line
        // fades.
        line.setAlpha(Math.round(255 * displayed.opacity)); halo.setAlpha(Math.round(255 * Math.min(1, displayed.opacity+.12f)));
        // The halo goes first so the thinner line sits on top of it.
        canvas.drawPath(drawnPath, halo); canvas.drawPath(drawnPath, line);
        if (guideExample) drawGuideExample(canvas, current, density);
    }
    /**
     * Uses the outlineMap that onDraw has just set, so it is only valid when called after a
     * successful setPolyToPoly.
     */
    private void drawGuideExample(Canvas canvas, TraceOutline current, float density) {
        // Corner brackets only.
        float width = current.width; float height = current.height;
        // Bracket arms are 11% of the outline's shorter side, never less than 8 units. The
        // brackets are inset 10% from the sides and 13% from the top and bottom.
        float marker = Math.max(8f, Math.min(width,height)*.11f);
        float left = width*.10f, right = width*.90f, top = height*.13f, bottom = height*.87f;
        guidePath.reset();
        guidePath.moveTo(left+marker,top); guidePath.lineTo(left,top); guidePath.lineTo(left,top+marker);
        guidePath.moveTo(right-marker,top); guidePath.lineTo(right,top); guidePath.lineTo(right,top+marker);
        guidePath.moveTo(right-marker,bottom); guidePath.lineTo(right,bottom); guidePath.lineTo(right,bottom-marker);
        guidePath.moveTo(left+marker,bottom); guidePath.lineTo(left,bottom); guidePath.lineTo(left,bottom-marker);
        drawnGuidePath.reset(); guidePath.transform(outlineMap,drawnGuidePath);
        guideHalo.setStrokeWidth(6f*density); guideLine.setStrokeWidth(3f*density);
        canvas.drawPath(drawnGuidePath,guideHalo); canvas.drawPath(drawnGuidePath,guideLine);
    }
    /**
     * Undoes the centre-crop mapping from onDraw. With the example above (scale 4, offsetX −740),
     * view point (0,0) maps to image point (185,0).
     */
    static float[] viewToImage(float[] quad,int viewWidth,int viewHeight,int imageWidth,int imageHeight){
        float scale=Math.max((float)viewWidth/imageWidth,(float)viewHeight/imageHeight);
        float offsetX=(viewWidth-imageWidth*scale)*.5f,offsetY=(viewHeight-imageHeight*scale)*.5f;
        float[] mapped=quad.clone(); for(int index=0;index<8;index+=2){ mapped[index]=(mapped[index]-offsetX)/scale; mapped[index+1]=(mapped[index+1]-offsetY)/scale; }
        return mapped;
    }
    /**
     * Carries a camera bitmap, a gray buffer with its own dimensions, and an optional eight-value
     * quad in gray coordinates. The quad is ordered top-left, top-right, bottom-right,
     * bottom-left.
     */
    static final class Packet { final Bitmap camera; final byte[] gray; final int grayWidth,grayHeight; final long timestamp; final float[] quad; final float opacity,approachScale; Packet(Bitmap camera,byte[] gray,int grayWidth,int grayHeight,long timestamp,float[] quad,float opacity,float approachScale){this.camera=camera;this.gray=gray;this.grayWidth=grayWidth;this.grayHeight=grayHeight;this.timestamp=timestamp;this.quad=quad;this.opacity=opacity;this.approachScale=approachScale;}}
    /**
     * Clones the gray buffer and quad and copies the bitmap. The quad must be non-null, which
     * sampleDisplayed checks before constructing one.
     */
    static final class Sample { final byte[] gray; final int width,height; final long timestamp; final float[] quad; final Bitmap color; Sample(Packet packet){gray=packet.gray.clone();width=packet.grayWidth;height=packet.grayHeight;timestamp=packet.timestamp;quad=packet.quad.clone();color=packet.camera.copy(Bitmap.Config.ARGB_8888,false);} }
}
