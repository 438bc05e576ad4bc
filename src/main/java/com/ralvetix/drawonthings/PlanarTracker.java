/*
 * Locks onto a four-cornered planar region in a camera frame and follows it as a homography from
 * the captured reference image to each new frame. capture seeds corner tracks and ORB reference
 * descriptors; each update tries pyramidal optical flow from the previous frame, rematches
 * descriptors against reference, learned and keyframe sets periodically or after a loss, and
 * accepts a RANSAC fit only after coverage, reprojection and step-size checks. A difference
 * between the warped reference and the frame detects something covering the region, and the last
 * pose is held for a while. During steady tracking, darker marks that stay put on the region
 * become extra learned points and are pasted into an augmented reference, so they add features
 * instead of reading as change. The instance owns native OpenCV matrices and must be closed.
 */
package com.ralvetix.drawonthings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.ORB;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

final class PlanarTracker implements AutoCloseable {
    /**
     * Threshold reused for capture corners, learned-only fits, keyframe descriptors and original
     * inliers before a keyframe; package-visible.
     */
    static final int MIN_MATCHES = 14;
    /**
     * Smallest pair and inlier count any fit accepts, and the original-inlier count required
     * before learning runs.
     */
    private static final int MIN_FLOW = 10;

    /**
     * 1400 features, scale step 1.2 over 8 levels, edge threshold 15, WTA_K 2, Harris scoring,
     * 31-pixel patches, FAST threshold 12; one detector feeds every descriptor set, so changing it
     * alters all of them together.
     */
    private final ORB orb = ORB.create(1400,1.2f,8,15,0,2,0,31,12);
    /**
     * Hamming brute force suits ORB's binary descriptors; used only through appendMatches.
     */
    private final DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
    /**
     * reference stays null until capture succeeds, which is what isLocked tests; previous holds
     * the last frame optical flow starts from.
     */
    private Mat reference, previous, referenceDescriptors = new Mat();
    /**
     * augmentedReference is the reference with learned marks pasted in; learnedMask marks, in
     * reference coordinates, where learned descriptors are computed.
     */
    private Mat augmentedReference, learnedDescriptors = new Mat(), learnedMask;
    /**
     * Row i pairs with keyframeReferencePoints[i] and keyframeOriginal[i].
     */
    private Mat keyframeDescriptors = new Mat();
    /**
     * Maps reference-image coordinates to current-frame coordinates.
     */
    private Mat transform = Mat.eye(3,3,CvType.CV_64F);
    /**
     * Row order matches referenceDescriptors and learnedDescriptors; only the keypoint positions
     * are used when pairing.
     */
    private KeyPoint[] referenceKeys = new KeyPoint[0], learnedKeys = new KeyPoint[0];
    private Point[] referenceQuad;
    private Point[] keyframeReferencePoints = new Point[0];
    private boolean[] keyframeOriginal = new boolean[0];
    /**
     * After each accepted update these are exactly the inliers of the accepted fit.
     */
    private final List<Track> tracks = new ArrayList<>();
    /**
     * Reference-space positions added by learn, capped at 90.
     */
    private final List<Point> learnedPoints = new ArrayList<>();
    /**
     * holding and occluded report that the last update kept the previous pose because the region
     * was covered.
     */
    private boolean active, holding, occluded, learning = true;
    private int originalMatches, matches, blockedFrames;
    /**
     * frameNumber drives the every-4th, every-8th and 12-frame spacing rules; stableFrames counts
     * consecutive accepted updates.
     */
    private int keyframeAt, frameNumber, stableFrames, learningObservations;
    /**
     * learningStable keeps pixels that stayed within 12 grey levels of learningCandidate across
     * observations.
     */
    private Mat learningCandidate, learningStable;
    private long learningSince, timestamp;
    private String lastFitReason = "", lastFlowReason = "", lastMatchReason = "";

    boolean isLocked(){ return reference!=null; }
    boolean isActive(){ return active; }
    boolean isOccluded(){ return occluded; }
    boolean isHolding(){ return holding; }
    int matches(){ return matches; }
    int originalMatches(){ return originalMatches; }
    String diagnostics(){ return "active="+active+" matches="+matches+" original="+originalMatches
            +" learned="+learnedPoints.size()+" descriptors="+learnedDescriptors.rows()
            +" keyframe="+keyframeDescriptors.rows()+" blocked="+blockedFrames
            +" holding="+holding+" flow="+lastFlowReason+" match="+lastMatchReason; }
    int learnedCount() { return learnedPoints.size(); }
    boolean isLearning(){ return learning; }
    /**
     * Any pending observation window is discarded whichever way the switch goes; learned points
     * stay.
     */
    void setLearning(boolean learning) { this.learning = learning; resetLearning(); }
    /**
     * Returns a copy that the caller must release.
     */
    Mat homography(){ return transform.clone(); }
    /**
     * Uses the last transform even while inactive, so it can show a stale pose; null before
     * capture.
     */
    Point[] quad(){ return referenceQuad==null ? null : map(referenceQuad,transform); }
    Point[] mapArtwork(Point[] artwork){ return active ? map(artwork,transform) : null; }

    /**
     * Starts a new lock on quad, wiping any earlier state through clear, and returns the number of
     * initial tracks. Returns 0, leaving the tracker cleared and unlocked, when the frame is
     * empty, the quad fails validQuad, or too few well-spread corners are found.
     */
    int capture(Mat frame, Point[] quad, long time) {
        clear();
        if (frame.empty() || quad == null || quad.length != 4 || !validQuad(quad, frame.cols(), frame.rows())) return 0;
        Mat mask = polygonMask(frame, quad);
        MatOfPoint features = new MatOfPoint();
        // Up to 260 corners at quality 0.012, at least 8 pixels apart, block size 5,
        // minimum-eigenvalue scoring, inside the quad only.
        Imgproc.goodFeaturesToTrack(frame, features, 260, .012, 8, mask, 5, false, .04);
        Point[] current = features.toArray(); features.release();
        // At least MIN_MATCHES corners are needed, and their hull must cover more than 14% of the
        // quad area.
        if (current.length < MIN_MATCHES || !spread(Arrays.asList(current), quad)) { mask.release(); return 0; }
        MatOfKeyPoint keys = new MatOfKeyPoint();
        // Rematching later pairs frame features against these descriptors.
        orb.detectAndCompute(frame, mask, keys, referenceDescriptors);
        referenceKeys = keys.toArray(); keys.release(); mask.release();
        // Separate clones, so copyTo into previous and pasting into augmentedReference never touch
        // reference.
        reference = frame.clone(); previous = frame.clone(); augmentedReference=frame.clone(); learnedMask=Mat.zeros(frame.size(),CvType.CV_8UC1);
        referenceQuad = copy(quad);
        // Reference and current positions start equal because clear reset transform to identity.
        for (Point point : current) tracks.add(new Track(point, point, true));
        timestamp=time; active = true; originalMatches=matches=current.length; blockedFrames=0;
        holding=false; occluded=false; return current.length;
    }

    /**
     * Processes one frame and returns whether a pose is available: true while tracking or holding
     * through a covered stretch, false once inactive. A time at or before the last one is ignored
     * and the current state returned; before capture nothing happens.
     */
    boolean update(Mat frame, long time) {
        if (!isLocked() || time <= timestamp) return active;
        // A gap above 600,000,000 timestamp units (0.6 s if they are nanoseconds) skips flow and
        // forces a rematch.
        boolean seekJump = time - timestamp > 600_000_000L;
        timestamp = time;
        frameNumber++;
        boolean wasHolding = holding;
        // foregroundMask yields a mask only while active.
        Mat occlusion = foregroundMask(frame); occluded = occlusion != null; holding = false;
        if (occlusion != null && active) {
            // While covered, pose, tracks and previous are left untouched.
            blockedFrames++; holding = true; matches = tracks.size();
            // Up to 24 consecutive covered frames are bridged; on the 25th the lock goes inactive
            // but reference is kept, so later frames can recover by rematching.
            if (blockedFrames <= 24) { occlusion.release(); return true; }
            active = false; originalMatches = matches = 0; tracks.clear(); stableFrames = 0;
            resetLearning();
            blockedFrames = 0; holding = false; occluded = false; occlusion.release(); return false;
        }
        // Flow needs a trusted pose, some tracks and no long gap.
        Fit flow = (!seekJump && active && !tracks.isEmpty()) ? flow(frame, occlusion) : null;
        // Rematching runs when flow was skipped or failed, on every 8th frame, and on the first
        // frame after holding.
        Fit rematch = flow == null || frameNumber % 8 == 0 || wasHolding ? matchReference(frame, occlusion) : null;
        // A weak rematch may not replace a flow fit that still keeps many original tracks.
        if (rematch != null && flow != null && rematch.originals < Math.max(30, flow.originals/2)) {
            rematch.homography.release();
            rematch = null;
        }
        if (rematch != null && flow != null) {
            // Drift is the largest distance between matching region corners under the two poses.
            Point[] rematchCorners = map(referenceQuad, rematch.homography);
            Point[] flowCorners = map(referenceQuad, flow.homography);
            double drift = 0;
            for (int i = 0; i < 4; i++) drift = Math.max(drift, distance(rematchCorners[i], flowCorners[i]));
            // A rematch far from the flow pose is dropped unless it has many original inliers.
            if (drift > 4.0 && rematch.originals < 50) { rematch.homography.release(); rematch = null; }
        }
        // Either candidate may be null here, and then fit is null.
        Fit fit = rematch != null ? rematch : flow;
        // Keep learned flow tracks that the rematch predicts just as well.
        if (rematch != null && flow != null) {
            // Only non-original flow inliers are checked, so rematch.originals stays as computed.
            for (Track track : flow.inliers) {
                if (track.original) continue;
                Point predicted = map(new Point[]{track.reference},rematch.homography)[0];
                if (distance(predicted,track.current)<5.0) rematch.inliers.add(track);
            }
            // Reached only when the rematch was kept; flow's Track objects live on inside
            // rematch.inliers.
            flow.homography.release();
        }
        // The step check compares against the last pose, so it is skipped when recovering from an
        // inactive state.
        if (fit != null && active && !plausibleStep(fit.homography)) { fit.homography.release(); fit = null; }
        // Reference and learned data survive a loss; only tracks, counters and the learning window
        // reset.
        if (fit == null) {
            active = false; originalMatches = matches = 0; tracks.clear(); stableFrames = 0;
            resetLearning();
            blockedFrames=0; holding=false; occluded=false; frame.copyTo(previous); if(occlusion!=null)occlusion.release(); return false;
        }
        // The fit's matrix now belongs to transform and must not be released elsewhere.
        transform.release(); transform = fit.homography; tracks.clear(); tracks.addAll(fit.inliers);
        matches = tracks.size(); originalMatches = fit.originals; active = true; stableFrames++; blockedFrames=0; frame.copyTo(previous);
        // Learning waits for 6 accepted frames in a row with at least 10 original inliers, then
        // samples every 4th frame.
        if (occlusion == null && learning && stableFrames >= 6 && originalMatches >= MIN_FLOW && frameNumber % 4 == 0) learn(frame, time);
        // Keyframes need 5 stable frames, 14 original inliers, 24 tracks and 12 frames since the
        // last one.
        if (occlusion == null && stableFrames>=5 && originalMatches>=MIN_MATCHES && tracks.size()>=24 && frameNumber-keyframeAt>=12) recordKeyframe(frame);
        if (occlusion != null) occlusion.release();
        return true;
    }

    /**
     * Rejects a pose that jumps too far from the current transform. A copy of the quad shrunk to
     * 25% around its corner average is mapped through both poses; no corner may move 25 pixels and
     * the area ratio must lie between 0.65 and 1.55. A uniform 1.2x zoom gives ratio 1.44 and
     * passes; 1.25x gives 1.5625 and fails.
     */
    private boolean plausibleStep(Mat next) {
        Point center=new Point(0,0);
        for(Point p:referenceQuad){center.x+=p.x/4;center.y+=p.y/4;}
        Point[] inner=new Point[4],oldPts,newPts;
        for(int i=0;i<4;i++)inner[i]=new Point(center.x+(referenceQuad[i].x-center.x)*.25,
                center.y+(referenceQuad[i].y-center.y)*.25);
        oldPts=map(inner,transform); newPts=map(inner,next);
        double drift=0; for(int i=0;i<4;i++)drift=Math.max(drift,distance(oldPts[i],newPts[i]));
        // Math.max keeps a degenerate old area from dividing by zero.
        double ratio=area(newPts)/Math.max(1,area(oldPts));
        return drift<25 && ratio>.65 && ratio<1.55;
    }

    /**
     * Tracks current points plus re-seeded learned points into frame, then prefers a learned-only
     * plane, then a combined one, then the originals, and finally adds other survivors the chosen
     * plane predicts within 2 pixels. Falls back to one fit over all survivors; returns null when
     * nothing passes.
     */
    private Fit flow(Mat frame, Mat occlusion) {
        List<Track> seeds = new ArrayList<>(tracks);
        // Learned points without a live track are re-seeded where the current transform predicts
        // them; a seed within 0.05 pixels in reference space counts as existing.
        if (!learnedPoints.isEmpty()) {
            Point[] predicted = map(learnedPoints.toArray(new Point[0]), transform);
            for (int i=0;i<learnedPoints.size();i++) {
                Point reference=learnedPoints.get(i); boolean existing=false;
                for(Track t:seeds) if(distance(t.reference,reference)<.05){existing=true;break;}
                // The border test uses previous because seeds are positions in that frame.
                if(!existing && inside(predicted[i],previous)) seeds.add(new Track(reference,predicted[i],false));
            }
        }
        Point[] start = new Point[seeds.size()]; for(int i=0;i<start.length;i++)start[i]=seeds.get(i).current;
        MatOfPoint2f a=new MatOfPoint2f(start), b=new MatOfPoint2f(), r=new MatOfPoint2f();
        MatOfByte s1=new MatOfByte(), s2=new MatOfByte(); MatOfFloat e1=new MatOfFloat(), e2=new MatOfFloat();
        try {
            Size win=new Size(25,25); TermCriteria stop=new TermCriteria(TermCriteria.COUNT+TermCriteria.EPS,30,.01);
            // Forward pass previous to frame, then backward from the results; 25x25 window, 4
            // pyramid levels, 30 iterations or 0.01 change, minimum eigenvalue 0.0001.
            Video.calcOpticalFlowPyrLK(previous,frame,a,b,s1,e1,win,4,stop,0,.0001);
            Video.calcOpticalFlowPyrLK(frame,previous,b,r,s2,e2,win,4,stop,0,.0001);
            Point[] bPoints=b.toArray(), rPoints=r.toArray(); byte[] o1=s1.toArray(),o2=s2.toArray(); float[] errors=e1.toArray();
            List<Track> good=new ArrayList<>();
            // A point at (100,100) returning to (101,100.9) has round-trip error about 1.35 and is
            // dropped.
            for(int i=0;i<start.length;i++) if(o1[i]!=0&&o2[i]!=0&&!(errors[i]>30)
                    && !(distance(start[i],rPoints[i])>1.25) && inside(bPoints[i],frame)
                    && !covered(bPoints[i],occlusion)) {
                // A new Track keeps the reference and class but carries this frame's position.
                Track t=seeds.get(i); good.add(new Track(t.reference,bPoints[i],t.original));
            }
            List<Track> originalPairs = new ArrayList<>();
            for(Track track:good) if(track.original) originalPairs.add(track);
            // Null when fewer than 10 originals survive.
            Fit originalFit = fit(originalPairs, frame);
            List<Track> combined = new ArrayList<>(originalPairs);
            List<Track> learnedTracks = new ArrayList<>();
            // Non-original tracks whose reference is not a learned point stay out of both the
            // learned-only and combined fits and can join only through the agreement step.
            for(Track track:good) if(!track.original && isLearnedPoint(track.reference)) {
                combined.add(track); learnedTracks.add(track);
            }
            // The learned-only fit needs at least MIN_MATCHES learned tracks, and it replaces the
            // original fit only if plausibleStep accepts it.
            Fit learnedFit = learnedTracks.size()>=MIN_MATCHES ? fit(learnedTracks, frame) : null;
            Fit best = null; boolean learnedPlane=false, learnedIncluded=false;
            // The learned-only fit also needs 14 inliers; its originals count starts at 0 because
            // every learned track is non-original.
            if(learnedFit!=null && learnedFit.inliers.size()>=MIN_MATCHES && plausibleStep(learnedFit.homography)){
                if(originalFit!=null) originalFit.homography.release();
                originalFit=learnedFit; learnedPlane=true; learnedIncluded=true;
            }else if(learnedFit!=null){
                learnedFit.homography.release();
            }
            // The combined fit is tried only when no learned-only fit was attempted and at least
            // 10 learned tracks join the originals.
            if(learnedFit==null && combined.size()>=originalPairs.size()+MIN_FLOW)best=fit(combined,frame);
            if(best!=null){
                int supported=0;
                for(Track t:best.inliers)if(isLearnedPoint(t.reference))supported++;
                // The combined fit replaces the selected fit only with enough learned support.
                if(supported>=10){
                    if(!learnedIncluded){if(originalFit!=null)originalFit.homography.release();learnedIncluded=true;}
                    else {best.homography.release();best=originalFit;}
                }else{
                    // Too little learned support keeps the original fit.
                    best.homography.release(); best=originalFit;
                }
            }else{
                best=originalFit;
            }
            if(best!=null){
                // Add the remaining tracks that the selected plane predicts closely.
                List<Track> agree=new ArrayList<>();
                // With a learned-only plane originals are not skipped, so those within 2 pixels
                // join and raise best.originals from 0.
                for(Track t:good){
                    // Skip tracks that already took part in the selected fit.
                    if(!learnedPlane&&t.original||learnedIncluded&&isLearnedPoint(t.reference))continue;
                    agree.add(t);
                }
                if(!agree.isEmpty()){
                    Point[] ref=new Point[agree.size()];for(int i=0;i<ref.length;i++)ref[i]=agree.get(i).reference;
                    Point[] mapped=map(ref,best.homography);
                    for(int i=0;i<mapped.length;i++)if(distance(mapped[i],agree.get(i).current)<2.0){
                        best.inliers.add(agree.get(i)); if(agree.get(i).original)best.originals++;
                    }
                }
                lastFlowReason="anchored "+best.inliers.size()+"/"+good.size()+" original="+best.originals;
                return best;
            }
            Fit all=fit(good, frame);
            lastFlowReason=lastFitReason;
            return all;
        } finally {
            // Runs on every path, including the early returns.
            a.release(); b.release(); r.release(); s1.release(); s2.release(); e1.release(); e2.release();
        }
    }

    /**
     * Linear scan over at most 90 learned points with a 0.05-pixel tolerance.
     */
    private boolean isLearnedPoint(Point reference) {
        for(Point p:learnedPoints)if(distance(p,reference)<.05)return true;
        return false;
    }

    /**
     * Detects ORB features outside the occlusion mask and fits them against reference and learned
     * descriptors; with a keyframe it also fits keyframe matches separately and returns the
     * preferred pose. Null when fewer than 2 frame descriptors exist or no fit passes.
     */
    private Fit matchReference(Mat frame, Mat occlusion) {
        MatOfKeyPoint keys=new MatOfKeyPoint(); Mat descriptors=new Mat(), useMask=new Mat();
        try {
            // An empty useMask means no mask, so ORB searches the whole frame.
            if(occlusion!=null) Core.bitwise_not(occlusion,useMask);
            orb.detectAndCompute(frame,useMask,keys,descriptors);
            if(descriptors.rows()<2) return null;
            KeyPoint[] frameKeys=keys.toArray(); List<Track> pairs=new ArrayList<>(); Set<Integer> used=new HashSet<>();
            Point[] originalRef=new Point[referenceKeys.length]; boolean[] originalClass=new boolean[referenceKeys.length];
            for(int i=0;i<originalRef.length;i++){originalRef[i]=referenceKeys[i].pt;originalClass[i]=true;}
            // Both calls share used, so each frame keypoint joins at most one pair, and reference
            // descriptors claim first.
            appendMatches(referenceDescriptors,originalRef,originalClass,descriptors,frameKeys,used,pairs);
            Point[] learnedRef=new Point[learnedKeys.length]; boolean[] learnedClass=new boolean[learnedKeys.length];
            // learnedClass stays all false, so learned matches are non-original.
            for(int i=0;i<learnedRef.length;i++)learnedRef[i]=learnedKeys[i].pt;
            appendMatches(learnedDescriptors,learnedRef,learnedClass,descriptors,frameKeys,used,pairs);
            Fit primary=fit(pairs, frame); String primaryReason=lastFitReason;
            if(keyframeDescriptors.empty()) return primary;
            List<Track> recentPairs=new ArrayList<>();
            // A fresh used set, because keyframe matches feed a separate fit.
            appendMatches(keyframeDescriptors,keyframeReferencePoints,keyframeOriginal,descriptors,frameKeys,new HashSet<>(),recentPairs);
            Fit recent=fit(recentPairs, frame);
            lastMatchReason="primary "+primaryReason+" recent "+lastFitReason;
            if(primary==null) return recent;
            if(recent==null) return primary;
            Point[] primaryCorners=map(referenceQuad,primary.homography), recentCorners=map(referenceQuad,recent.homography);
            double drift=0; for(int i=0;i<4;i++)drift=Math.max(drift,distance(primaryCorners[i],recentCorners[i]));
            // The keyframe fit wins only when every corner agrees within 5 pixels and it has
            // strictly more inliers.
            if(drift>5 || primary.inliers.size()>=recent.inliers.size()) { recent.homography.release(); return primary; }
            primary.homography.release(); return recent;
        } finally { keys.release(); descriptors.release(); useMask.release(); }
    }

    /**
     * Compares the frame with the augmented reference warped through the current pose and looks
     * for one large changed blob inside the projected region. Returns a filled blob mask the
     * caller must release, or null when inactive or no blob fits the size limits.
     */
    private Mat foregroundMask(Mat frame) {
        if(!active || reference==null || referenceQuad==null) return null;
        Mat predictedFrame=new Mat(), difference=new Mat(), quadMask=polygonMask(frame,map(referenceQuad,transform));
        Mat ones=new Mat(reference.size(),CvType.CV_8UC1,new Scalar(255)), warpedOnes=new Mat();
        Mat kernel=Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE,new Size(5,5));
        Mat hierarchy=new Mat(); List<MatOfPoint> contours=new ArrayList<>();
        try {
            Mat rendered=augmentedReference==null?reference:augmentedReference;
            // Pixels beyond the reference are filled with 255; the warped all-ones image marks
            // which frame pixels the reference really covers.
            Imgproc.warpPerspective(rendered,predictedFrame,transform,frame.size(),Imgproc.INTER_LINEAR,Core.BORDER_CONSTANT,new Scalar(255));
            Imgproc.warpPerspective(ones,warpedOnes,transform,frame.size(),Imgproc.INTER_NEAREST,Core.BORDER_CONSTANT,new Scalar(0));
            Core.bitwise_and(quadMask,warpedOnes,quadMask);
            // Both images get the same 9x9 blur before the absolute difference, which is
            // thresholded at 36.
            Imgproc.GaussianBlur(predictedFrame,predictedFrame,new Size(9,9),0);
            Mat currentSmooth=new Mat(); try{Imgproc.GaussianBlur(frame,currentSmooth,new Size(9,9),0);Core.absdiff(predictedFrame,currentSmooth,difference);}finally{currentSmooth.release();}
            Imgproc.threshold(difference,difference,36,255,Imgproc.THRESH_BINARY); Core.bitwise_and(difference,quadMask,difference);
            // Opening removes specks smaller than the 5x5 kernel, then closing fills small gaps.
            Imgproc.morphologyEx(difference,difference,Imgproc.MORPH_OPEN,kernel); Imgproc.morphologyEx(difference,difference,Imgproc.MORPH_CLOSE,kernel);
            Imgproc.findContours(difference,contours,hierarchy,Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);
            int best=-1; double area=0; for(int i=0;i<contours.size();i++){double value=Imgproc.contourArea(contours.get(i)); if(value>area){area=value;best=i;}}
            double visible=Math.max(1,Core.countNonZero(quadMask));
            // With 50,000 visible pixels the largest blob must span 550 to 41,000.
            if(best>=0 && area>=Math.max(120,visible*.011) && area<=visible*.82) {
                Mat result=Mat.zeros(frame.size(),CvType.CV_8UC1);
                // The blob is filled, dilated once and clipped back to the region.
                Imgproc.drawContours(result,contours,best,new Scalar(255),-1); Imgproc.dilate(result,result,kernel);
                Core.bitwise_and(result,quadMask,result); return result;
            }
            return null;
        } finally {
            predictedFrame.release();difference.release();quadMask.release();ones.release();warpedOnes.release();
            kernel.release();hierarchy.release();for(MatOfPoint p:contours)p.release();
        }
    }

    /**
     * Rounds to the nearest pixel; a null mask or a point off the mask counts as uncovered.
     */
    private static boolean covered(Point point, Mat mask) {
        if(mask==null) return false; int x=(int)Math.round(point.x),y=(int)Math.round(point.y);
        return x>=0&&y>=0&&x<mask.cols()&&y<mask.rows()&&mask.get(y,x)[0]>0;
    }

    /**
     * Adds one Track per reference row whose best frame match beats 0.72 of the second best, has
     * Hamming distance at most 64, and takes a frame keypoint not yet in usedFrameIndices.
     * Distances 40 and 60 pass since 40 < 43.2; 40 and 55 fail since 40 is not below 39.6.
     */
    private void appendMatches(Mat refDescriptors, Point[] refPoints, boolean[] refClass,
            Mat frameDescriptors, KeyPoint[] frameKeys, Set<Integer> usedFrameIndices, List<Track> out) {
        if(refDescriptors.empty() || refDescriptors.rows()<2) return;
        List<MatOfDMatch> knn=new ArrayList<>();
        try {
            matcher.knnMatch(refDescriptors,frameDescriptors,knn,2);
            for(int i=0;i<knn.size()&&i<refPoints.length;i++) {
                DMatch[] two=knn.get(i).toArray(); if(two.length<2) continue;
                // add returns false for a taken keypoint, so the first reference row to claim it
                // keeps it.
                if(two[0].distance<two[1].distance*.72f && two[0].distance<=64
                        && usedFrameIndices.add(two[0].trainIdx))
                    out.add(new Track(refPoints[i],frameKeys[two[0].trainIdx].pt,refClass[i]));
            }
        } finally { for(MatOfDMatch row:knn) row.release(); }
    }

    /**
     * Describes disks around the current tracks as a keyframe, mapping each keypoint to reference
     * coordinates through the inverse pose, so later matches give reference-to-frame pairs
     * directly. A keypoint is original when its nearest track is within 15 pixels and original.
     * With fewer than 14 descriptors the old keyframe and keyframeAt stay, so the next qualifying
     * frame retries.
     */
    private void recordKeyframe(Mat frame) {
        Mat mask=Mat.zeros(frame.size(),CvType.CV_8UC1); Mat descriptors=new Mat();
        MatOfKeyPoint keys=new MatOfKeyPoint(); Mat inverse=transform.inv();
        try {
            // Disks of radius 13 pixels.
            for(Track track:tracks) Imgproc.circle(mask,track.current,13,new Scalar(255),-1);
            orb.detectAndCompute(frame,mask,keys,descriptors);
            if(descriptors.rows()<MIN_MATCHES) return;
            KeyPoint[] frameKeys=keys.toArray(); Point[] framePoints=new Point[frameKeys.length]; boolean[] original=new boolean[frameKeys.length];
            for(int i=0;i<frameKeys.length;i++) framePoints[i]=frameKeys[i].pt;
            Point[] referencePoints=map(framePoints,inverse);
            for(int i=0;i<frameKeys.length;i++) {
                Track nearest=null; double best=Double.MAX_VALUE;
                for(Track track:tracks){double d=distance(track.current,frameKeys[i].pt); if(d<best){best=d;nearest=track;}}
                original[i]=best<15&&nearest!=null&&nearest.original;
            }
            // Swapped for an empty Mat so the finally block leaves the stored keyframe alive.
            keyframeDescriptors.release(); keyframeDescriptors=descriptors; descriptors=new Mat();
            keyframeReferencePoints=referencePoints; keyframeOriginal=original; keyframeAt=frameNumber;
        } finally { mask.release(); descriptors.release(); keys.release(); inverse.release(); }
    }

    /**
     * Fits a reference-to-frame homography by RANSAC and accepts it only after a chain of checks,
     * each leaving its reason in lastFitReason. The returned Fit owns its matrix; the caller must
     * release it or hand it on.
     */
    private Fit fit(List<Track> pairs, Mat frame) {
        if(pairs.size()<MIN_FLOW) { lastFitReason = "few pairs "+pairs.size(); return null; }
        Point[] a=new Point[pairs.size()],b=new Point[pairs.size()];
        for(int i=0;i<pairs.size();i++){a[i]=pairs.get(i).reference;b[i]=pairs.get(i).current;}
        MatOfPoint2f ma=new MatOfPoint2f(a),mb=new MatOfPoint2f(b); Mat mask=new Mat();
        Mat h=null;
        try {
            // 1.8-pixel inlier threshold, 2000 iterations, 0.995 confidence; mask holds one flag
            // per pair in input order.
            h=Calib3d.findHomography(ma,mb,Calib3d.RANSAC,1.8,mask,2000,.995);
            if(h.empty()) { lastFitReason = "empty homography"; return null; }
            int count=(int)mask.total(); byte[] inlierFlags=new byte[count]; mask.get(0,0,inlierFlags);
            List<Track> inliers=new ArrayList<>(); int originals=0;
            for(int i=0;i<count;i++) if(inlierFlags[i]!=0){Track track=pairs.get(i);inliers.add(track);if(track.original)originals++;}
            // 40 pairs need at least 22 inliers.
            if(inliers.size()<MIN_FLOW || inliers.size()<pairs.size()*.55) { lastFitReason = "few inliers "+inliers.size()+"/"+pairs.size(); return null; }
            Point[] mapped=map(referenceQuad,h);
            if(!validQuad(mapped,frame.cols(),frame.rows())){ lastFitReason = "invalid quad"; return null; }
            double areaChange=area(mapped)/area(referenceQuad);
            // Side length may scale from about 0.28x to 8x.
            if(areaChange<.08||areaChange>64){ lastFitReason = "scale "+areaChange; return null; }
            // Either the original or the learned inliers must cover enough of the card on their own.
            boolean originalCoverage=originals>=8&&spreadCurrent(inliers,true,mapped,frame);
            boolean learnedCoverage=learnedPoints.size()>=MIN_MATCHES&& inliers.size()-originals>=MIN_MATCHES
                    && spreadCurrent(inliers,false,mapped,frame);
            if(!originalCoverage&&!learnedCoverage){
                lastFitReason = "coverage original="+originals+" learned="+(inliers.size()-originals)
                    +" hull="+spreadCurrentArea(inliers,false)
                    +" minimum="+Math.max(90,Math.min(area(mapped),frame.total())*.0125);
                return null;
            }
            Point[] predicted=map(a,h); double error=0; int n=0;
            for(int i=0;i<count;i++)if(inlierFlags[i]!=0){error+=distance(predicted[i],b[i]);n++;}
            if(error/Math.max(1,n)>1.25){ lastFitReason = "reprojection "+(error/Math.max(1,n)); return null; }
            lastFitReason = "ok "+inliers.size()+"/"+pairs.size()+" original="+originals;
            Fit result=new Fit(h,inliers,originals);
            // Cleared so the finally block leaves the returned matrix alive.
            h=null;
            return result;
        } finally { ma.release(); mb.release(); mask.release(); if(h!=null)h.release(); }
    }

    /**
     * Warps the frame into reference coordinates; the first call only stores a candidate, and
     * later calls narrow learningStable. After 1,500,000,000 time units and 10 observations,
     * corners in darker, unchanging areas become learned points and tracks, and the window
     * restarts.
     */
    private void learn(Mat frame, long time) {
        if(learnedCount()>=90) return;
        Mat mapped=new Mat(),inverse=transform.inv(); MatOfPoint points=new MatOfPoint(); Mat difference=new Mat(),still=new Mat(),moving=new Mat();
        try {
            Imgproc.warpPerspective(frame,mapped,inverse,reference.size(),Imgproc.INTER_LINEAR,Core.BORDER_CONSTANT,new Scalar(255));
            if(learningCandidate==null){learningCandidate=mapped.clone();learningStable=new Mat(mapped.size(),CvType.CV_8UC1,new Scalar(255));learningSince=time;learningObservations=1;return;}
            Mat observed=new Mat(); Core.absdiff(learningCandidate,mapped,observed);
            // THRESH_BINARY_INV turns pixels within 12 grey levels into 255, so the AND keeps
            // pixels unchanged in every observation.
            Imgproc.threshold(observed,observed,12,255,Imgproc.THRESH_BINARY_INV); Core.bitwise_and(learningStable,observed,learningStable);
            observed.release(); learningObservations++;
            // Called every 4th frame, so 10 observations span at least 36 frames.
            if(time-learningSince<1_500_000_000L||learningObservations<10) return;
            Mat mask=polygonMask(reference,referenceQuad);
            // Keep regions darker than the original reference that stayed unchanged since the
            // candidate was taken; skip learning when that region grows too large.
            Core.subtract(reference,mapped,difference);
            // For 8-bit images subtract saturates at zero, so only pixels more than 30 levels
            // darker than the reference pass.
            Imgproc.threshold(difference,still,30,255,Imgproc.THRESH_BINARY);
            Core.absdiff(learningCandidate,mapped,difference);
            Imgproc.threshold(difference,moving,12,255,Imgproc.THRESH_BINARY_INV);
            Core.bitwise_and(mask,still,mask); Core.bitwise_and(mask,moving,mask);
            Core.bitwise_and(mask,learningStable,mask);
            // A 640x480 reference allows 12,000 pixels, since 6% is 18,432; returning here keeps
            // the current window running.
            if(Core.countNonZero(mask)>Math.min(12000,reference.total()*.06)){
                mask.release();mapped.release();difference.release();still.release();moving.release();points.release();
                return;
            }
            // Up to 90 corners at quality 0.025, 10 pixels apart.
            Imgproc.goodFeaturesToTrack(mapped,points,90,.025,10,mask,5,false,.04);
            Point[] found=points.toArray();int added=0;
            for(Point p:found){
                boolean duplicate=false;
                // A corner within 10 pixels of any tracked reference point or learned point is
                // skipped.
                for(Track t:tracks)if(distance(t.reference,p)<10){duplicate=true;break;}
                for(Point v:learnedPoints)if(distance(v,p)<10){duplicate=true;break;}
                if(duplicate)continue;
                Point current=map(new Point[]{p},transform)[0];
                // A point is learned only if its predicted frame position lies inside the frame.
                if(inside(current,frame)){tracks.add(new Track(p,current,false));learnedPoints.add(p);added++;}
                if(learnedCount()>=90)break;
            }
            if(added>0){
                // foregroundMask now predicts the mark rather than flagging it, and learned
                // descriptors are computed from it.
                mapped.copyTo(augmentedReference,mask);
                Mat dilated=new Mat(),element=Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE,new Size(13,13));
                // The 13x13 dilation widens each mark before it joins the accumulated learnedMask.
                try{Imgproc.dilate(mask,dilated,element);Core.bitwise_or(learnedMask,dilated,learnedMask);}finally{dilated.release();element.release();}
                MatOfKeyPoint keys=new MatOfKeyPoint();
                // Recomputed over all learned areas; order matches learnedKeys.
                try{learnedDescriptors.release();learnedDescriptors=new Mat();orb.detectAndCompute(augmentedReference,learnedMask,keys,learnedDescriptors);learnedKeys=keys.toArray();}finally{keys.release();}
            }
            // The window restarts whether or not points were added.
            mask.release();mapped.copyTo(learningCandidate);learningStable.setTo(new Scalar(255));learningSince=time;learningObservations=1;
        } finally { mapped.release(); points.release(); inverse.release(); difference.release(); still.release(); moving.release(); }
    }

    /**
     * Drops the pending window only; learned points, descriptors and augmentedReference stay.
     */
    private void resetLearning() {
        if(learningCandidate!=null)learningCandidate.release(); if(learningStable!=null)learningStable.release();
        learningCandidate=learningStable=null; learningSince=0; learningObservations=0;
    }

    /**
     * Releases all images and descriptor sets, returning to an unlocked identity state; the
     * learning switch keeps its value. Nullable images are checked before release.
     */
    void clear() {
        if(reference!=null)reference.release(); if(previous!=null)previous.release();
        if(augmentedReference!=null)augmentedReference.release(); if(learnedMask!=null)learnedMask.release();
        reference=previous=augmentedReference=learnedMask=null;
        referenceDescriptors.release(); referenceDescriptors=new Mat();
        learnedDescriptors.release(); learnedDescriptors=new Mat();
        keyframeDescriptors.release(); keyframeDescriptors=new Mat();
        transform.release(); transform=Mat.eye(3,3,CvType.CV_64F); referenceKeys=new KeyPoint[0]; referenceQuad=null;
        learnedKeys=new KeyPoint[0]; keyframeReferencePoints=new Point[0]; keyframeOriginal=new boolean[0];
        tracks.clear(); learnedPoints.clear(); active=holding=occluded=false; originalMatches=matches=blockedFrames=keyframeAt=frameNumber=stableFrames=0;
        timestamp=0; resetLearning();
    }

    /**
     * Also releases the empty matrices and identity transform clear just created, plus the
     * detector's and matcher's stored data.
     */
    @Override public void close() {
        clear(); referenceDescriptors.release();learnedDescriptors.release();keyframeDescriptors.release();transform.release();orb.clear();matcher.clear();
    }

    /**
     * Applies h with perspective division into a new array of equal length.
     */
    static Point[] map(Point[] input, Mat h) {
        MatOfPoint2f source=new MatOfPoint2f(input), output=new MatOfPoint2f();
        try{Core.perspectiveTransform(source,output,h);return output.toArray();}finally{source.release();output.release();}
    }
    /**
     * Deep copy, so later changes to the caller's Points do not move referenceQuad.
     */
    static Point[] copy(Point[] input){Point[] output=new Point[input.length];for(int i=0;i<output.length;i++)output[i]=new Point(input[i].x,input[i].y);return output;}
    /**
     * 255 inside the convex polygon, 0 elsewhere.
     */
    static Mat polygonMask(Mat image, Point[] quad){Mat mask=Mat.zeros(image.rows(),image.cols(),CvType.CV_8UC1);MatOfPoint polygon=new MatOfPoint(quad);Imgproc.fillConvexPoly(mask,polygon,new Scalar(255));polygon.release();return mask;}
    /**
     * Shoelace area of four points; (0,0),(10,0),(10,10),(0,10) gives 100.
     */
    static double area(Point[] quad){double value=0;for(int i=0;i<4;i++){Point a=quad[i],b=quad[(i+1)%4];value+=a.x*b.y-a.y*b.x;}return Math.abs(value)*.5;}
    static double distance(Point a,Point b){return Math.hypot(a.x-b.x,a.y-b.y);}
    private static boolean inside(Point p,Mat mat){return p.x>=3&&p.y>=3&&p.x<mat.cols()-3&&p.y<mat.rows()-3;}
    /**
     * Corners must be finite, within 8 times the frame size, span area 400, and give cross
     * products of at least 1 at every turn, so convex and in one winding.
     * (0,0),(100,0),(100,100),(0,100) gives 10,000 per turn and passes; reversed gives -10,000 and
     * fails.
     */
    private static boolean validQuad(Point[] value,int width,int height){
        if(value==null||value.length!=4||area(value)<400)return false;
        double previous=0;for(int i=0;i<4;i++){
            Point a=value[i],b=value[(i+1)%4],c=value[(i+2)%4];
            if(!Double.isFinite(a.x)||!Double.isFinite(a.y)||Math.abs(a.x)>width*8||Math.abs(a.y)>height*8)return false;
            double cross=(b.x-a.x)*(c.y-b.y)-(b.y-a.y)*(c.x-b.x);
            if(cross<1||previous!=0&&previous*cross<0)return false; previous=cross;
        }
        return true;
    }
    /**
     * Fewer than 10 points fail outright.
     */
    private static boolean spread(List<Point> points,Point[] quad){
        if(points.size()<MIN_FLOW)return false;MatOfPoint input=new MatOfPoint();input.fromList(points);MatOfInt hull=new MatOfInt();MatOfPoint contour=new MatOfPoint();
        try{Imgproc.convexHull(input,hull);int[] indices=hull.toArray();Point[] outline=new Point[indices.length];for(int i=0;i<outline.length;i++)outline[i]=points.get(indices[i]);contour.fromArray(outline);return Imgproc.contourArea(contour)>area(quad)*.14;}finally{input.release();hull.release();contour.release();}
    }
    private static boolean spreadCurrent(List<Track> tracks,boolean original,Point[] mapped,Mat frame){
        return spreadCurrentArea(tracks,original)>Math.max(90,Math.min(area(mapped),frame.total())*.0125);
    }
    /**
     * 0 when fewer than 8 tracks of that class exist.
     */
    private static double spreadCurrentArea(List<Track> tracks,boolean original){
        List<Point> points=new ArrayList<>();for(Track t:tracks)if(t.original==original)points.add(t.current);if(points.size()<8)return 0;
        MatOfPoint input=new MatOfPoint(),contour=new MatOfPoint(); MatOfInt hull=new MatOfInt();
        try{input.fromList(points);Imgproc.convexHull(input,hull);int[] indices=hull.toArray();Point[] outline=new Point[indices.length];for(int i=0;i<outline.length;i++)outline[i]=points.get(indices[i]);contour.fromArray(outline);return Imgproc.contourArea(contour);}finally{input.release();contour.release();hull.release();}
    }
    /**
     * Pairs a reference-space point with its position in the frame being fitted; original marks
     * points tied to the captured reference.
     */
    private static final class Track{final Point reference,current;final boolean original;Track(Point r,Point c,boolean o){reference=r;current=c;original=o;}}
    /**
     * originals counts original inliers and grows when flow adds agreeing tracks.
     */
    private static final class Fit{final Mat homography;final List<Track> inliers;int originals;Fit(Mat h,List<Track> i,int o){homography=h;inliers=i;originals=o;}}
}
