/*
 * Builds one of ten fixed line drawings as a new 720×720 bitmap, chosen by its index into NAMES.
 * create checks the index, appends every stroke of the chosen drawing to one Path, and uses
 * addStar and addPine for shapes that repeat. It then strokes that path twice onto the transparent
 * bitmap: first a wide white pass, then a narrow dark pass on top. All coordinates are hard-coded
 * pixels for the 720 canvas, whose centre is (360,360), so changing SIZE alone would not rescale
 * the drawings. The case order in the switch must match the order of NAMES.
 */
package com.ralvetix.drawonthings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Builds the sample outlines the user can pick to draw on their surfaces.
 * Each outline is returned as a square transparent bitmap with dark line
 * art drawn over a wider white halo.
 */
final class SampleOutlines {
    /** Keep in sync with {@link #create(int)}. */
    static final String[] NAMES = new String[] {
            "Star", "Heart", "Flower", "Butterfly", "Cat", "Leaf",
            "Moon & Stars", "Mountain Scene", "Dolphin", "Rose"
    };

    /** Bitmap edge length in pixels (square). */
    private static final int SIZE = 720;

    /**
     * Valid choices are 0 to NAMES.length - 1, and each call returns a freshly allocated bitmap. A
     * name added to NAMES without a matching case passes the range check but then reaches the
     * default branch and throws AssertionError.
     */
    static Bitmap create(int choice) {
        if (choice < 0 || choice >= NAMES.length) {
            throw new IllegalArgumentException("Unknown outline");
        }
        // A new ARGB_8888 bitmap starts fully transparent, so only pixels under the two strokes
        // become visible.
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Every part of a drawing goes into this single Path so that each paint draws everything
        // in one call. Each moveTo starts a separate subpath, so open strokes such as stems or
        // whiskers are never joined to the previous shape.
        Path path = new Path();
        switch (choice) {
            case 0: // Star
                // With outer radius 285 and inner radius 125 around the centre, the top point
                // lands at (360,75).
                addStar(path, 360f, 360f, 285f, 125f);
                break;
            case 1: // Heart
                // The outline starts at the bottom tip, rises through the left lobe to the notch
                // at (360,220) and comes back down the right lobe. The coordinates mirror about
                // x=360 (90↔630, 285↔435).
                path.moveTo(360f, 610f);
                path.cubicTo(300f, 560f, 90f, 410f, 90f, 245f);
                path.cubicTo(90f, 95f, 285f, 75f, 360f, 220f);
                path.cubicTo(435f, 75f, 630f, 95f, 630f, 245f);
                path.cubicTo(630f, 410f, 420f, 560f, 360f, 610f);
                path.close();
                break;
            case 2: // Flower (six-petal blossom with a round centre, stem and leaves)
            {
                // Blossom silhouette: six petals traced as one closed curve.
                for (int i = 0; i <= 240; i++) {
                    // The loop runs 241 steps, so i=240 repeats the start point and the close that
                    // follows adds no visible segment. The radius 155 + 48·cos(6t) swings between
                    // 203 at the petal tips and 107 between petals. For example, i=0 gives t=0,
                    // r=203 and the point (563,270).
                    double t = 2 * Math.PI * i / 240.0;
                    float r = 155f + 48f * (float) Math.cos(6 * t);
                    float px = 360f + r * (float) Math.cos(t);
                    float py = 270f + r * (float) Math.sin(t);
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                path.close();
                // Round centre.
                path.addCircle(360f, 270f, 64f, Path.Direction.CW);
                // Stem — a slightly wavy line below the blossom.
                path.moveTo(360f, 475f);
                // The stem is an open curve, so its ends are drawn with the round caps set on the
                // paints.
                path.cubicTo(350f, 525f, 380f, 565f, 355f, 640f);
                // Left leaf.
                path.moveTo(361f, 548f);
                // Each leaf leaves the stem, curves out to its tip and returns to the same start
                // point by a second cubic, so the outline is closed without close().
                path.cubicTo(265f, 555f, 230f, 485f, 222f, 470f);
                path.cubicTo(304f, 465f, 350f, 505f, 361f, 548f);
                // Right leaf.
                path.moveTo(365f, 590f);
                path.cubicTo(450f, 588f, 490f, 515f, 495f, 490f);
                path.cubicTo(420f, 495f, 365f, 545f, 365f, 590f);
                break;
            }
            case 3: // Butterfly (symmetric)
            {
                // Left wings, then right wings.
                path.moveTo(344f, 322f);
                // The right wings mirror the left about x=360 (344↔376, 95↔625, 242↔478). Both
                // wing strokes start and end at x 344 or 376, inside the body oval that spans 342
                // to 378, so their open ends are hidden by the body outline.
                path.cubicTo(265f, 105f, 75f, 80f, 95f, 285f);
                path.cubicTo(100f, 365f, 185f, 380f, 242f, 375f);
                path.cubicTo(80f, 405f, 100f, 620f, 250f, 580f);
                path.cubicTo(310f, 565f, 339f, 460f, 344f, 410f);
                path.moveTo(376f, 322f);
                path.cubicTo(455f, 105f, 645f, 80f, 625f, 285f);
                path.cubicTo(620f, 365f, 535f, 380f, 478f, 375f);
                path.cubicTo(640f, 405f, 620f, 620f, 470f, 580f);
                path.cubicTo(410f, 565f, 381f, 460f, 376f, 410f);
                // Body.
                path.addOval(342f, 270f, 378f, 520f, Path.Direction.CW);
                // Antennae.
                path.moveTo(351f, 273f);
                // The antennae start at the top of the body and curve outward, again mirrored
                // about x=360.
                path.quadTo(331f, 208f, 304f, 209f);
                path.moveTo(369f, 273f);
                path.quadTo(389f, 208f, 416f, 209f);
                // Wing-spot circles.
                path.addOval(172f, 217f, 275f, 314f, Path.Direction.CW);
                // The wing spots mirror each other as well, since 172+548 and 275+445 both equal
                // 720.
                path.addOval(445f, 217f, 548f, 314f, Path.Direction.CW);
                break;
            }
            case 4: // Cat (cat face with two triangular ears)
            {
                // Head with two pointed ears.
                path.moveTo(169f, 265f);
                // The head runs from the left cheek up to the left ear tip (155,98), across a
                // curved forehead, over the right ear (565,98), and back around the jaw, all
                // mirrored about x=360.
                path.lineTo(155f, 98f);
                path.lineTo(287f, 187f);
                path.quadTo(360f, 160f, 433f, 187f);
                path.lineTo(565f, 98f);
                path.lineTo(551f, 265f);
                path.cubicTo(672f, 410f, 566f, 581f, 360f, 592f);
                path.cubicTo(154f, 581f, 48f, 410f, 169f, 265f);
                path.close();
                // Happy eyes.
                path.moveTo(212f, 330f);
                path.quadTo(259f, 289f, 303f, 330f);
                path.moveTo(417f, 330f);
                path.quadTo(462f, 289f, 508f, 330f);
                // Nose.
                path.moveTo(335f, 389f);
                path.lineTo(385f, 389f);
                // The nose triangle ends at (360,415), which is exactly where the mouth stroke
                // below begins.
                path.lineTo(360f, 415f);
                path.close();
                // Mouth.
                path.moveTo(360f, 415f);
                // The mouth drops to (360,444), and the two smile curves then leave that point in
                // mirrored directions.
                path.lineTo(360f, 444f);
                path.cubicTo(335f, 476f, 303f, 458f, 294f, 444f);
                path.moveTo(360f, 444f);
                path.cubicTo(385f, 476f, 417f, 458f, 426f, 444f);
                // Whiskers — three lines per side.
                for (int i = 0; i < 3; i++) {
                    // The inner whisker ends step down 27px (410, 437, 464) while the outer ends
                    // step 50px (390, 440, 490), so each side fans outward. For example, i=0 joins
                    // (240,410) to (92,390).
                    float y = 410f + i * 27f;
                    path.moveTo(240f, y);
                    path.lineTo(92f, 390f + i * 50f);
                    path.moveTo(480f, y);
                    path.lineTo(628f, 390f + i * 50f);
                }
                break;
            }
            case 5: // Leaf (pointed leaf with a midrib and veins)
            {
                // Leaf blade, pointed at top-right.
                path.moveTo(164f, 553f);
                // The blade runs from the base (164,553) up to the tip (586,92) and back along the
                // other edge.
                path.cubicTo(70f, 255f, 365f, 128f, 586f, 92f);
                path.cubicTo(638f, 370f, 438f, 661f, 164f, 553f);
                path.close();
                // Midrib, running out past the base as the stem.
                path.moveTo(116f, 624f);
                // The midrib starts at (116,624), outside the blade, so its lower part appears as
                // a stem, and it ends near the tip.
                path.quadTo(280f, 365f, 550f, 133f);
                // Three pairs of side veins off the midrib.
                path.moveTo(202f, 499f);
                // The three vein start points are each used twice: these three lines go to one
                // side, and the three from the second moveTo to (202,499) onward go to the other
                // side.
                path.lineTo(186f, 342f);
                path.moveTo(277f, 413f);
                path.lineTo(290f, 255f);
                path.moveTo(359f, 323f);
                path.lineTo(388f, 187f);
                path.moveTo(202f, 499f);
                path.lineTo(394f, 504f);
                path.moveTo(277f, 413f);
                path.lineTo(489f, 406f);
                path.moveTo(359f, 323f);
                path.lineTo(542f, 297f);
                break;
            }
            case 6: // Moon & Stars (crescent moon and three stars)
            {
                // Crescent moon.
                path.moveTo(420f, 92f);
                // The outer arc sweeps from the top horn (420,92) around the left to the lower
                // horn (620,514), and the inner arc returns to the top horn, leaving a crescent.
                path.cubicTo(165f, 120f, 105f, 465f, 325f, 606f);
                path.cubicTo(455f, 690f, 585f, 602f, 620f, 514f);
                path.cubicTo(395f, 610f, 232f, 430f, 282f, 247f);
                path.cubicTo(305f, 165f, 360f, 116f, 420f, 92f);
                path.close();
                // Three line-drawn stars.
                addStar(path, 535f, 178f, 42f, 18f);
                addStar(path, 602f, 292f, 28f, 12f);
                addStar(path, 484f, 342f, 23f, 10f);
                // Small lens shape beside the moon.
                path.moveTo(472f, 430f);
                // Two quadratic curves between the same end points bulge to control points at y
                // 402 and y 458, forming a lens.
                path.quadTo(530f, 402f, 580f, 430f);
                path.quadTo(530f, 458f, 472f, 430f);
                break;
            }
            case 7: // Mountain Scene (ridges, sun, and pine trees)
            {
                // Sun.
                path.addCircle(548f, 165f, 66f, Path.Direction.CW);
                // Mountain ridge line with two peaks.
                path.moveTo(55f, 520f);
                // The ridge has peaks at (220,275) and (395,218) with a saddle at (306,392), and
                // both ends sit at ground level y=520.
                path.lineTo(220f, 275f);
                path.lineTo(306f, 392f);
                path.lineTo(395f, 218f);
                path.lineTo(665f, 520f);
                // Snow caps on both peaks.
                path.moveTo(166f, 355f);
                // Each cap starts and ends on the ridge slopes (for example, (166,355) lies on the
                // line from (55,520) to (220,275)), then zigzags back up to the peak.
                path.lineTo(220f, 275f);
                path.lineTo(262f, 332f);
                path.lineTo(242f, 323f);
                path.lineTo(220f, 344f);
                path.lineTo(201f, 326f);
                path.close();
                path.moveTo(330f, 337f);
                path.lineTo(395f, 218f);
                path.lineTo(465f, 338f);
                path.lineTo(432f, 319f);
                path.lineTo(402f, 345f);
                path.lineTo(378f, 318f);
                path.close();
                // Two wavy ground lines.
                path.moveTo(48f, 520f);
                // The first ground wave starts at y=520, the same height where the ridge ends.
                path.cubicTo(190f, 470f, 270f, 548f, 365f, 510f);
                path.cubicTo(480f, 465f, 560f, 530f, 675f, 493f);
                path.moveTo(48f, 575f);
                path.cubicTo(180f, 535f, 258f, 605f, 372f, 559f);
                path.cubicTo(493f, 510f, 570f, 585f, 675f, 548f);
                // Two pine trees.
                addPine(path, 106f, 500f, 80f);
                addPine(path, 610f, 500f, 92f);
                // River banks.
                path.moveTo(332f, 510f);
                // The two banks start near the first ground wave and curve down to y=660, where
                // they end 40px apart.
                path.cubicTo(306f, 560f, 300f, 615f, 342f, 660f);
                path.moveTo(405f, 503f);
                path.cubicTo(430f, 555f, 428f, 615f, 382f, 660f);
                break;
            }
            case 8: // Dolphin (jumping over a wavy sea)
            {
                // Dolphin body.
                path.moveTo(92f, 430f);
                // The body outline runs over the back to the snout tip (652,326), returns under
                // the belly to the tail fluke (78,465), and then closes back at the start.
                path.cubicTo(155f, 248f, 340f, 160f, 522f, 226f);
                path.cubicTo(575f, 246f, 618f, 282f, 652f, 326f);
                path.cubicTo(605f, 318f, 572f, 321f, 542f, 338f);
                path.cubicTo(495f, 410f, 397f, 466f, 292f, 463f);
                path.cubicTo(226f, 461f, 180f, 445f, 141f, 414f);
                path.cubicTo(118f, 438f, 102f, 456f, 78f, 465f);
                path.cubicTo(84f, 445f, 87f, 432f, 92f, 430f);
                path.close();
                // Dorsal fin.
                path.moveTo(376f, 221f);
                // The dorsal fin is left open, with both ends on the back line.
                path.cubicTo(382f, 155f, 430f, 125f, 474f, 111f);
                path.cubicTo(460f, 172f, 439f, 205f, 416f, 231f);
                // Fins.
                path.moveTo(315f, 456f);
                path.cubicTo(300f, 531f, 244f, 550f, 198f, 544f);
                path.cubicTo(238f, 507f, 254f, 473f, 258f, 451f);
                path.moveTo(548f, 338f);
                path.cubicTo(600f, 366f, 635f, 405f, 657f, 451f);
                path.cubicTo(609f, 433f, 570f, 414f, 527f, 383f);
                // Eye and mouth (a slight smile).
                path.addCircle(500f, 274f, 8f, Path.Direction.CW);
                // The mouth is a shallow quadratic curve just below the eye circle.
                path.moveTo(520f, 303f);
                path.quadTo(552f, 318f, 582f, 305f);
                // Three waves.
                path.moveTo(110f, 536f);
                // Each wave is a single open arch, with both ends at the same height.
                path.cubicTo(160f, 493f, 210f, 493f, 260f, 536f);
                path.moveTo(66f, 588f);
                path.cubicTo(136f, 530f, 210f, 536f, 286f, 588f);
                path.moveTo(320f, 590f);
                path.cubicTo(390f, 538f, 472f, 540f, 552f, 590f);
                break;
            }
            case 9: // Rose — layered blossom on a stem with two leaves.
            {
                // Outer blossom outline.
                path.moveTo(360f, 343f);
                // The closed outer outline and the open inner layer both start at (360,343), so
                // the layers meet at one point.
                path.cubicTo(286f, 330f, 265f, 247f, 318f, 207f);
                path.cubicTo(336f, 150f, 415f, 142f, 445f, 198f);
                path.cubicTo(512f, 205f, 528f, 292f, 471f, 329f);
                path.cubicTo(448f, 389f, 375f, 401f, 335f, 359f);
                path.close();
                // Inner petal layer.
                path.moveTo(360f, 343f);
                path.cubicTo(309f, 304f, 319f, 242f, 371f, 229f);
                path.cubicTo(424f, 215f, 463f, 267f, 439f, 311f);
                path.cubicTo(419f, 348f, 378f, 359f, 347f, 334f);
                // Centre swirl.
                path.moveTo(356f, 300f);
                path.cubicTo(371f, 266f, 416f, 266f, 425f, 302f);
                path.cubicTo(432f, 332f, 396f, 350f, 371f, 332f);
                path.cubicTo(350f, 317f, 354f, 292f, 372f, 280f);
                // Outer petals, left and right.
                path.moveTo(323f, 211f);
                // The two outer petals are open strokes that hang from the top of the blossom and
                // curve down to just above the stem.
                path.cubicTo(270f, 183f, 212f, 215f, 220f, 279f);
                path.cubicTo(163f, 310f, 184f, 392f, 255f, 399f);
                path.cubicTo(271f, 448f, 332f, 467f, 370f, 425f);
                path.moveTo(446f, 202f);
                path.cubicTo(493f, 168f, 557f, 199f, 552f, 262f);
                path.cubicTo(614f, 292f, 591f, 382f, 522f, 392f);
                path.cubicTo(504f, 443f, 441f, 463f, 404f, 423f);
                // Stem.
                path.moveTo(380f, 421f);
                // The stem starts under the petals at (380,421) and runs down to y=651.
                path.cubicTo(363f, 492f, 386f, 560f, 365f, 651f);
                // Two leaves.
                path.moveTo(371f, 510f);
                path.cubicTo(300f, 475f, 245f, 493f, 218f, 545f);
                path.cubicTo(285f, 565f, 340f, 550f, 371f, 510f);
                path.close();
                path.moveTo(374f, 566f);
                path.cubicTo(440f, 522f, 506f, 534f, 531f, 590f);
                path.cubicTo(466f, 607f, 411f, 596f, 374f, 566f);
                path.close();
                // Thorns.
                path.moveTo(367f, 470f);
                // Each thorn is a short straight stroke leaving the stem.
                path.lineTo(336f, 494f);
                path.moveTo(379f, 529f);
                path.lineTo(411f, 548f);
                break;
            }
            default:
                // This branch cannot be reached after the range check above.
                throw new AssertionError();
        }

        // A wide white halo under the dark line art keeps the outline
        // visible on both dark and light surfaces.
        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeJoin(Paint.Join.ROUND);
        halo.setStrokeCap(Paint.Cap.ROUND);
        // With a 10px halo under a 4px line, a 3px white border shows on each side of every dark
        // stroke.
        halo.setStrokeWidth(10f);
        halo.setColor(Color.WHITE);
        // The copy keeps the anti-alias flag, stroke style, round join and round cap, so only the
        // width and colour below differ.
        Paint main = new Paint(halo);
        main.setStrokeWidth(4f);
        main.setColor(Color.rgb(0, 30, 40));
        // The halo must be drawn first, because the wider white stroke drawn last would completely
        // cover the dark line.
        canvas.drawPath(path, halo);
        canvas.drawPath(path, main);
        return bitmap;
    }

    /**
     * The loop places ten vertices 36° apart, alternating between the outer and inner radius and
     * starting at -90°, which points straight up because screen y grows downward. For example,
     * with centre (360,360), outer 285 and inner 125, i=0 gives (360,75) and i=1 gives about
     * (433.5,258.9). The result is a closed subpath of its own.
     */
    private static void addStar(Path path, float cx, float cy, float outer, float inner) {
        for (int i = 0; i < 10; i++) {
            double a = -Math.PI / 2 + i * (2 * Math.PI) / 10;
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + r * (float) Math.cos(a);
            float y = cy + r * (float) Math.sin(a);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    /**
     * Traces a two-tier pine with a trunk, symmetric about cx. Every offset is a fixed fraction of
     * height, and base is the y of the trunk bottom. For example, with height 80 at (106,500) the
     * apex is at (106,420), the upper tier widens to x 72.4–139.6 at y 466.4, the lower tier spans
     * x 64.4–147.6 at y 490.4, and the trunk spans x 96.4–115.6 down to y 500.
     */
    private static void addPine(Path path, float cx, float base, float height) {
        float third = height * 0.42f;
        float step = height * 0.18f;
        float width = height * 0.52f;
        float trunk = height * 0.12f;
        path.moveTo(cx, base - height);
        path.lineTo(cx - third, base - third);
        // Stepping back in from the tier tip to cx - step forms the notch between the two tiers.
        path.lineTo(cx - step, base - third);
        path.lineTo(cx - width, base - trunk);
        path.lineTo(cx - trunk, base - trunk);
        path.lineTo(cx - trunk, base);
        path.lineTo(cx + trunk, base);
        path.lineTo(cx + trunk, base - trunk);
        path.lineTo(cx + width, base - trunk);
        path.lineTo(cx + step, base - third);
        path.lineTo(cx + third, base - third);
        path.close();
    }
}
