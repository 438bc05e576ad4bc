/*
 * Computes four view-space corners, top-left, top-right, bottom-right and bottom-left before
 * rotation, for a rectangle centred in the view and rotated about its centre.
 */
package com.ralvetix.drawonthings;

final class PreviewGeometry {
    /** Returns a centred, rotated quad sized relative to the view. */
    static float[] centeredQuad(int viewWidth,int viewHeight,float size,float aspect,float rotationDegrees){
        // size/0.65 is clamped to [0.18, 2.8]. width and height are half-extents, and fit keeps
        // the full box within 78% of the view's width and 64% of its height.
        float scale=Math.max(.18f,Math.min(2.8f,size/.65f));
        float height=viewHeight*.19f*scale, width=aspect*height;
        float fit=Math.min(1,Math.min(viewWidth*.39f/width,viewHeight*.32f/height));
        height*=fit;width*=fit;
        float centreX=viewWidth*.5f,centreY=viewHeight*.5f;
        float[] quad={-width,-height,width,-height,width,height,-width,height};
        double radians=Math.toRadians(rotationDegrees); float cosine=(float)Math.cos(radians),sine=(float)Math.sin(radians);
        for(int index=0;index<4;index++){int x=index*2,y=x+1;float px=quad[x],py=quad[y];quad[x]=centreX+px*cosine-py*sine;quad[y]=centreY+px*sine+py*cosine;}
        return quad;
    }
}
