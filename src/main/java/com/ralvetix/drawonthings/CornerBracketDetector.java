/*
 * Finds four L-shaped dark marks in an 8-bit single-channel frame and returns them top-left,
 * top-right, bottom-right, bottom-left, smoothed over frames. update decides whether to run a
 * detection. detect thresholds the ink, finds sub-pixel corner features, and scores each against
 * the four bracket orientations by probing for ink along its arms. choose then keeps the best
 * convex, large enough combination. The smoothed corners and the frame, miss and stability
 * counters persist between calls. reset clears them, and close releases the native buffers.
 */
package com.ralvetix.drawonthings;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

/** Detects the four corner-bracket anchors (L/7/J/r shapes). */
final class CornerBracketDetector implements AutoCloseable {
    private final Mat dark = new Mat(), blurred = new Mat();
    private final Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(3, 3));
    private Point[] smoothed; private int frameNumber, missingFrames, stableFrames;

    Point[] update(Mat frame) {
        // Once four agreeing detections exist and fewer than 9 frames were missed, only frames 1,
        // 4, 7 and so on are analysed. Other frames return a copy of the last corners, so callers
        // cannot alter the smoothed state.
        if (++frameNumber % 3 != 1 && stableFrames >= 4 && missingFrames < 9) return copy(smoothed);
        // Up to 8 consecutive misses keep returning the last stable corners. The ninth miss
        // discards them.
        Point[] fresh = detect(frame); if (fresh == null) { if (++missingFrames > 8) { stableFrames=0; smoothed=null; } return stableFrames>=4 ? copy(smoothed) : null; }
        // The allowed jump is 7% of the shorter side, for example 33.6 pixels for 480×640. A
        // larger jump restarts tracking and returns null.
        missingFrames=0; double maximumError=Math.min(frame.cols(),frame.rows())*.07;
        if (smoothed==null || cornerError(smoothed,fresh)>maximumError){ smoothed=copy(fresh); stableFrames=1; return null; }
        // Exponential smoothing keeps 62% of the old position and takes 38% of the new one.
        // Results appear from the fourth agreeing detection onward.
        for(int index=0;index<4;index++){ smoothed[index].x=smoothed[index].x*.62+fresh[index].x*.38; smoothed[index].y=smoothed[index].y*.62+fresh[index].y*.38; }
        stableFrames++; return stableFrames>=4 ? copy(smoothed) : null;
    }

    private Point[] detect(Mat frame) {
        Imgproc.GaussianBlur(frame, blurred, new Size(3,3), 0);
        // Pixels darker than their Gaussian-weighted 31×31 neighbourhood by more than 7 become
        // 255, marking ink. Closing then bridges one-pixel gaps.
        Imgproc.adaptiveThreshold(blurred, dark, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 31, 7);
        Imgproc.morphologyEx(dark, dark, Imgproc.MORPH_CLOSE, kernel);
        MatOfPoint found = new MatOfPoint(); MatOfPoint2f refined = new MatOfPoint2f(); Mat unusedMask = new Mat();
        try {
            // Takes up to 100 Harris corners, at least 10 pixels apart, with quality level 0.025.
            Imgproc.goodFeaturesToTrack(blurred, found, 100, .025, 10, unusedMask, 7, true, .04);
            refined.fromArray(found.toArray()); if (refined.rows()>0) Imgproc.cornerSubPix(blurred, refined, new Size(7,7), new Size(-1,-1), new TermCriteria(TermCriteria.EPS+TermCriteria.MAX_ITER,20,.03));
            Point[] candidates = refined.toArray(); if (candidates.length < 4) return null;
            // A row-major copy of the ink mask, indexed as y*width+x by direction.
            byte[] darkPixels = new byte[(int)dark.total()]; dark.get(0,0,darkPixels);
            List<Candidate>[] groups = new List[]{new ArrayList<Candidate>(),new ArrayList<Candidate>(),new ArrayList<Candidate>(),new ArrayList<Candidate>()};
            // Probe length is 7.5% of the shorter side, at least 16. For example, 480 gives 36.
            int arm=Math.max(16, Math.round(Math.min(frame.cols(),frame.rows())*.075f));
            for(Point point:candidates){
                // Angles are in image coordinates with y pointing down: 0 is right, 90 down, 180
                // left, 270 up.
                double right=direction(point,0,arm,darkPixels,frame.cols(),frame.rows());
                double down=direction(point,90,arm,darkPixels,frame.cols(),frame.rows());
                double left=direction(point,180,arm,darkPixels,frame.cols(),frame.rows());
                double up=direction(point,270,arm,darkPixels,frame.cols(),frame.rows());
                add(groups[0],point,right,down,left,up); add(groups[1],point,left,down,right,up);
                add(groups[2],point,left,up,right,down); add(groups[3],point,right,up,left,down);
            }
            // Keeping the best 7 per orientation caps choose at 7⁴ = 2401 combinations. An empty
            // orientation means no result.
            for(List<Candidate> group:groups){ group.sort((a,b)->Double.compare(b.score,a.score)); if(group.size()>7) group.subList(7,group.size()).clear(); if(group.isEmpty()) return null; }
            return choose(groups, frame.cols(), frame.rows());
        } finally { found.release(); refined.release(); unusedMask.release(); }
    }

    private static void add(List<Candidate> group, Point point, double first,double firstOpposite,double second,double secondOpposite){
        double darkness=Math.min(first,firstOpposite), white=Math.max(second,secondOpposite);
        // Both arms must show ink in at least 48% of samples, and neither opposite direction may
        // reach 48%. Arms 0.9 and 0.8 with opposites at most 0.2 score 0.8 + 0.306 − 0.09 = 1.016.
        if(darkness<.48||white>.48) return;
        group.add(new Candidate(point, darkness+(first+firstOpposite)*.18-white*.45));
    }
    private static Point[] choose(List<Candidate>[] groups,int width,int height){
        // Sides must be at least 19% of the shorter frame side. The enclosed area must lie between
        // 7.5% and 92% of the frame.
        double edge=Math.min(width,height)*.19,minimum=width*height*.075,maximum=width*height*.92; Point[] best=null; double bestScore=-1;
        for(Candidate ltc:groups[0])for(Candidate rtc:groups[1])for(Candidate rbc:groups[2])for(Candidate lbc:groups[3]){
            Point[] ordered={ltc.point,rtc.point,rbc.point,lbc.point};
            // Right corners must lie at least edge to the right of the left ones, and bottom
            // corners at least edge below the top ones.
            if(ltc.point.x+edge>rtc.point.x||lbc.point.x+edge>rbc.point.x||ltc.point.y+edge>lbc.point.y||rtc.point.y+edge>rbc.point.y) continue;
            if(distance(ordered[0],ordered[1])<edge||distance(ordered[1],ordered[2])<edge||distance(ordered[2],ordered[3])<edge||distance(ordered[3],ordered[0])<edge||!convex(ordered)) continue;
            double paper=area(ordered); if(paper<minimum||paper>maximum) continue;
            // Adding 0.7 times the covered fraction of the frame favours larger quads among
            // similarly scored marks.
            double score=ltc.score+rtc.score+rbc.score+lbc.score+paper/(width*height)*.7;
            if(score>bestScore){bestScore=score;best=copy(ordered);} }
        return best;
    }
    private static double direction(Point corner,double degrees,int maximumDistance,byte[] pixels,int width,int height){
        // Tries five angles from −20° to +20° in 10° steps. Each distance from 3 to the arm length
        // samples a strip three pixels wide, and any inked pixel counts. Out-of-frame pixels count
        // as blank. The best fraction wins.
        double best=0; for(int spread=-20;spread<=20;spread+=10){ double radians=Math.toRadians(degrees+spread),cos=Math.cos(radians),sin=Math.sin(radians); int marked=0,samples=0;
            for(int distance=3;distance<=maximumDistance;distance++){ boolean ink=false; for(int side=-1;side<=1&&!ink;side++){ int sx=(int)Math.round(corner.x+cos*distance-sin*side),sy=(int)Math.round(corner.y+sin*distance+cos*side); ink=sx>=0&&sy>=0&&sx<width&&sy<height&&(pixels[sy*width+sx]&255)>0; } if(ink)marked++; samples++; }
            best=Math.max(best,(double)marked/Math.max(1,samples)); }
        return best;
    }
    void reset(){smoothed=null;frameNumber=missingFrames=stableFrames=0;}
    @Override public void close(){dark.release();blurred.release();kernel.release();}
    /**
     * All consecutive edge cross products must share a sign and have magnitude at least 1, which
     * rejects nearly collinear corners.
     */
    private static boolean convex(Point[] q){double sign=0;for(int i=0;i<4;i++){double cross=(q[(i+1)%4].x-q[i].x)*(q[(i+2)%4].y-q[(i+1)%4].y)-(q[(i+1)%4].y-q[i].y)*(q[(i+2)%4].x-q[(i+1)%4].x);if(Math.abs(cross)<1)return false;if(sign!=0&&sign*cross<0)return false;sign=cross;}return true;}
    private static double area(Point[] q){double sum=0;for(int i=0;i<4;i++)sum+=q[i].x*q[(i+1)%4].y-q[i].y*q[(i+1)%4].x;return Math.abs(sum)*.5;}
    private static double distance(Point a,Point b){return Math.hypot(a.x-b.x,a.y-b.y);}
    private static double cornerError(Point[] a,Point[] b){double result=0;for(int index=0;index<4;index++)result=Math.max(result,distance(a[index],b[index]));return result;}
    private static Point[] copy(Point[] source){if(source==null)return null;Point[] result=new Point[source.length];for(int index=0;index<source.length;index++)result[index]=new Point(source[index].x,source[index].y);return result;}
    private static final class Candidate{final Point point;final double score;Candidate(Point point,double score){this.point=point;this.score=score;}}
}
