/*
 * Renders fixed 128×128 ARGB_8888 avatar bitmaps for a few string ids. draw picks the picture:
 * "cat" and "snowman" go to their own painters, and "adm", "team" and "mods" share one round badge
 * whose colors depend on the role. Each painter fills a fresh Canvas in painter's order, so later
 * shapes cover earlier ones and reordering steps changes the picture. cat and snow draw in a
 * 100-unit space scaled by 1.28 and clip to the background disc, which trims shapes drawn past its
 * edge. No state is shared between calls, and every call returns a new bitmap.
 */
package pl.brarerio.kiwimes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

final class SysAv {

    private static final int INK    = 0xFF3A2230; // oczy i pyszczek kotka
    private static final int SN_INK = 0xFF24303D; // węgielki bałwana


    /**
     * Relative (dx, dy) pairs for the first half of the rosette outline, read by rLineTo. The
     * length must stay even, or the loop reads past the end. Together they move the pen from (12,
     * 1.8) by (2.6, 17.9) to (14.6, 19.7).
     */
    private static final float[] ROS_A = {        // 9 segmentów path'a
            2.6f, 1.9f,   3.2f,-0.1f,   1.0f, 3.1f,
            2.6f, 1.9f,  -1.0f, 3.1f,   1.0f, 3.1f,
            -2.6f, 1.9f, -1.0f, 3.1f,  -3.2f,-0.1f
    };
    /**
     * Each pair is the negated pair of ROS_A, so this half is the first half turned 180° about
     * (12, 12). It starts at (12, 22.2), the mirror of (12, 1.8), and ends at (9.4, 4.3) before
     * close. Editing one array without the other breaks the symmetry.
     */
    private static final float[] ROS_B = {
            -2.6f,-1.9f, -3.2f, 0.1f,  -1.0f,-3.1f,
            -2.6f,-1.9f,  1.0f,-3.1f,  -1.0f,-3.1f,
            2.6f,-1.9f,   1.0f,-3.1f,   3.2f, 0.1f
    };

    private SysAv() {}

    /**
     * Returns a new badge for a known id and null for any other id, null included, since each test
     * calls equals on a literal. Colors follow the test order: adm is red, team is green, and
     * anything else that reaches here is mods, in blue.
     */
    static Bitmap draw(String id) {
        if ("cat".equals(id)) return cat();
        if ("snowman".equals(id)) return snow();
        boolean adm  = "adm".equals(id);
        boolean team = "team".equals(id);
        if (!adm && !team && !"mods".equals(id)) return null;

        Bitmap bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // tło: gradient radialny w kolorze roli
        RadialGradient rg = new RadialGradient(43.5f, 33.3f, 105f,
                adm  ? 0xFFF25A65 : team ? 0xFF5FD37E : 0xFF6AA8FF,
                adm  ? 0xFFA3101E : team ? 0xFF11703A : 0xFF1D4ED8,
                Shader.TileMode.CLAMP);
        p.setShader(rg);
        // Drawn before the translate and scale below, so this circle and its gradient use raw
        // pixels and fill the whole bitmap.
        c.drawCircle(64, 64, 64, p);
        // Clearing the shader lets the later setColor take effect; otherwise the rosette would be
        // filled with the gradient.
        p.setShader(null);

        // Centers a 24-unit icon box: 24 × 3.584 = 86.016 px wide, and 20.992 + 12 × 3.584 = 64,
        // the bitmap center.
        c.translate(20.992f, 20.992f);
        c.scale(3.584f, 3.584f);

        // --- rozeta odznaki ---
        Path rosette = new Path();
        rosette.moveTo(12f, 1.8f);
        // rLineTo is relative, so every later vertex depends on all earlier pairs.
        for (int i = 0; i < ROS_A.length; i += 2) rosette.rLineTo(ROS_A[i], ROS_A[i + 1]);
        rosette.lineTo(12f, 22.2f);
        for (int i = 0; i < ROS_B.length; i += 2) rosette.rLineTo(ROS_B[i], ROS_B[i + 1]);
        rosette.close();
        p.setColor(0xFFFFFFFF);
        // Filled, because the stroke style is set only afterwards.
        c.drawPath(rosette, p);

        // --- ptaszek ---
        Path tick = new Path();
        // The tick runs (7.6, 12.3) → (10.6, 15.3) → (16.4, 9.3) in icon units.
        tick.moveTo(7.6f, 12.3f);
        tick.rLineTo(3.0f, 3.0f);
        tick.rLineTo(5.8f, -6.0f);
        p.setStyle(Paint.Style.STROKE);
        // 2.5 units is about 9 px after the 3.584 scale.
        p.setStrokeWidth(2.5f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // A deeper shade of the role's background, using the same adm, team, otherwise order.
        p.setColor(adm ? 0xFFD92D3A : team ? 0xFF16A34A : 0xFF2563EB);
        c.drawPath(tick, p);

        return bmp;
    }

    // Kotek — rysowany w 100×100 (cv.scale 1.28×1.28).
    private static Bitmap cat() {
        Bitmap bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        // 100 units × 1.28 = 128 px, so all coordinates below are in a 100×100 space.
        cv.scale(1.28f, 1.28f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // --- tło koło, miękki różowy grad ---
        RadialGradient bg = new RadialGradient(30, 22, 88,
                new int[]{0xFFFFE3EC, 0xFFF8B4C9, 0xFFE889A8},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
        p.setShader(bg);
        cv.drawCircle(50, 50, 50, p);

        Path clip = new Path();
        clip.addCircle(50, 50, 50, Path.Direction.CW);
        // Everything drawn after this is trimmed to the disc, including the body that reaches y =
        // 106.
        cv.clipPath(clip);

        // fur is shared by the body, ears and head, so all three use one gradient anchored at (42,
        // 44).
        Paint fur = new Paint(Paint.ANTI_ALIAS_FLAG);
        RadialGradient furGrad = new RadialGradient(42, 44, 52,
                new int[]{0xFFFFC27D, 0xFFF4A052, 0xFFDC7F35},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
        fur.setShader(furGrad);
        // p still held the background shader; clearing it makes setColor work for the belly and
        // the later fills.
        p.setShader(null);

        // --- ciało / klatka ---
        Path body = new Path();
        body.moveTo(18, 106);
        body.cubicTo(19, 88, 32, 80, 50, 80);
        body.cubicTo(68, 80, 81, 88, 82, 106);
        body.close();
        cv.drawPath(body, fur);

        // jasny brzuch
        Path belly = new Path();
        belly.moveTo(39, 83);
        belly.cubicTo(43, 87.6f, 57, 87.6f, 61, 83);
        belly.lineTo(64, 106); belly.lineTo(36, 106); belly.close();
        p.setColor(0xFFFFF3E6);
        cv.drawPath(belly, p);

        // --- uszy ---
        for (int side = 0; side < 2; side++) {
            cv.save();
            // For side 1, x maps to 100 − x, mirroring the left ear about x = 50. save and restore
            // keep the mirror from leaking into later drawing.
            if (side == 1) { cv.translate(100, 0); cv.scale(-1, 1); }
            Path ear = new Path();
            ear.moveTo(21, 50);
            ear.lineTo(24.5f, 17.5f); ear.cubicTo(25, 14.4f, 27.6f, 13.2f, 30, 15);
            ear.lineTo(46, 33); ear.close();
            cv.drawPath(ear, fur);
            Path earIn = new Path();
            earIn.moveTo(27, 37.5f); earIn.lineTo(28.6f, 22.6f); earIn.lineTo(38.6f, 33.6f); earIn.close();
            p.setColor(0xFFF78FAE);
            cv.drawPath(earIn, p);
            cv.restore();
        }

        // --- głowa ---
        RectF headRect = new RectF(17, 29, 83, 85);
        // Drawn after the ears and body, so the head covers the ear bases and the neck.
        cv.drawOval(headRect, fur);

        // --- pręgi na czole i policzkach ---
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeWidth(3f);
        stroke.setColor(0xFFD47A33);
        cv.drawLine(50, 31, 50, 39.5f, stroke);       // pręga na środku czoła
        // Uses the same mirror as the ears: each line is drawn once on the left and once mirrored
        // to the right.
        for (int side = 0; side < 2; side++) {
            cv.save();
            if (side == 1) { cv.translate(100, 0); cv.scale(-1, 1); }
            cv.drawLine(42.5f, 32.5f, 44.3f, 39.5f, stroke);
            cv.drawLine(18.5f, 55f, 24.5f, 55f, stroke);
            cv.drawLine(19.5f, 62f, 25f, 61f, stroke);
            cv.restore();
        }

        // --- noska + pyszczek ---
        // jasny pyszczek
        p.setColor(0xFFFFF3E6);
        cv.drawOval(new RectF(35.5f, 58.5f, 64.5f, 79.5f), p);

        // rumieńce
        p.setColor(0x8CFF8FAB);
        // Alpha 0x8C lets the fur show through; the two cheeks sit at x = 50 ± 20.5.
        cv.drawCircle(29.5f, 66f, 4.6f, p);
        cv.drawCircle(70.5f, 66f, 4.6f, p);

        // oczy
        p.setColor(INK);
        // The eyes mirror about x = 50 (33.4..42.6 and 57.4..66.6), and each pair of highlights is
        // likewise offset by 24.
        cv.drawOval(new RectF(33.4f, 49.7f, 42.6f, 61.3f), p);
        cv.drawOval(new RectF(57.4f, 49.7f, 66.6f, 61.3f), p);
        // odblaski
        p.setColor(0xFFFFFFFF);
        cv.drawCircle(39.6f, 53.4f, 1.7f, p);
        cv.drawCircle(63.6f, 53.4f, 1.7f, p);
        p.setColor(0xCCFFFFFF);
        cv.drawCircle(36.7f, 57.8f, 0.8f, p);
        cv.drawCircle(60.7f, 57.8f, 0.8f, p);

        // serce-nos
        Path nose = new Path();
        // A flat top from 46.4 to 53.6, with both curves meeting at the tip (50, 67.6).
        nose.moveTo(46.4f, 63.2f);
        nose.lineTo(53.6f, 63.2f);
        nose.cubicTo(54.5f, 63.2f, 53.4f, 65.6f, 50.0f, 67.6f);
        nose.cubicTo(46.6f, 65.6f, 45.5f, 63.2f, 46.4f, 63.2f);
        nose.close();
        p.setColor(0xFFF06D92);
        cv.drawPath(nose, p);

        // uśmiech kotka
        stroke.setColor(INK);
        stroke.setStrokeWidth(1.7f);
        Path smile = new Path();
        // Two open subpaths start at (50, 67.4), just under the nose tip, and curl out to x 43.4
        // and 56.6; the stroke style leaves their ends open.
        smile.moveTo(50, 67.4f);
        smile.cubicTo(50, 69.8f, 48.4f, 71.4f, 46.4f, 71.4f);
        smile.cubicTo(44.4f, 71.4f, 43.4f, 70.1f, 43.4f, 68.8f);
        smile.moveTo(50, 67.4f);
        smile.cubicTo(50, 69.8f, 51.6f, 71.4f, 53.6f, 71.4f);
        smile.cubicTo(55.6f, 71.4f, 56.6f, 70.1f, 56.6f, 68.8f);
        cv.drawPath(smile, stroke);

        // wąsy (2 po każdej stronie)
        stroke.setStrokeWidth(1.3f);
        stroke.setColor(0x803A2230);
        // Written out for both sides rather than mirrored: the right pair is the left pair with x
        // replaced by 100 − x. Alpha 0x80 makes them half transparent.
        cv.drawLine(34f, 67.5f, 15f, 64.5f, stroke);
        cv.drawLine(34.5f, 71f, 16f, 73.5f, stroke);
        cv.drawLine(66f, 67.5f, 85f, 64.5f, stroke);
        cv.drawLine(65.5f, 71f, 84f, 73.5f, stroke);
        return bmp;
    }
    // Bałwan — 100×100 @ scale 1.28×.
    private static Paint snowFill(float cx, float cy, float r) {
        // Builds a new Paint per call, with the gradient center offset up and left of the circle
        // for a highlight. White holds out to 0.75 r and the bluest stop is at r; for the lower
        // body that is 33.75 and 45.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        RadialGradient g = new RadialGradient(cx, cy, r,
                new int[]{0xFFFFFFFF, 0xFFEEF4FB, 0xFFC9DBEF},
                new float[]{0f, 0.75f, 1f}, Shader.TileMode.CLAMP);
        p.setShader(g);
        return p;
    }

    private static Bitmap snow() {
        Bitmap bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.scale(1.28f, 1.28f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // --- tło koło: czyste niebo, miękki grad ---
        RadialGradient bg = new RadialGradient(35, 25, 85,
                new int[]{0xFFEEF7FF, 0xFFB4D5F2, 0xFF6F9FD3},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
        p.setShader(bg);
        cv.drawCircle(50, 50, 50, p);
        p.setShader(null);

        // --- delikatne płatki / gwiazdki ---
        p.setColor(0xFFFFFFFF);
        cv.drawCircle(16, 32, 2.0f, p);
        cv.drawCircle(84, 24, 1.6f, p);
        cv.drawCircle(20, 62, 1.4f, p);
        cv.drawCircle(83, 58, 2.0f, p);
        cv.drawCircle(27, 16, 1.2f, p);
        cv.drawCircle(76, 41, 1.1f, p);

        Path clip = new Path();
        clip.addCircle(50, 50, 50, Path.Direction.CW);
        // After this, the ground oval and the lower body, which reach past the bottom edge, are
        // trimmed to the disc.
        cv.clipPath(clip);

        // stroke is reused below, and its color and width change along the way. So the pompon
        // outline gets the band color 0xFFC9D6E4, not this one.
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(1f);
        stroke.setColor(0xFF9FBCDC);

        // --- śnieg na ziemi (biały, kolor z płatków) ---
        cv.drawOval(new RectF(-12, 89, 112, 123), p);

        // --- korpus dolny ---
        cv.drawCircle(50, 98, 30, snowFill(42.8f, 86, 45));
        // Outlines the circle just filled. Center y 98 plus radius 30 reaches 128, so the lower
        // part is clipped.
        cv.drawCircle(50, 98, 30, stroke);
        p.setColor(SN_INK);
        cv.drawCircle(50, 84, 2.5f, p);
        cv.drawCircle(50, 93, 2.5f, p);

        // --- korpus górny ---
        cv.drawCircle(50, 51, 20, snowFill(45.2f, 43, 30));
        // The upper body spans y 31..71 and overlaps the lower body, which starts at 68; drawn
        // later, it sits in front.
        cv.drawCircle(50, 51, 20, stroke);

        // --- czapka ---
        Path hat = new Path();
        // A dome from x 30.5 to 69.5, closed along y = 44, which the band drawn next covers.
        hat.moveTo(30.5f, 44);
        hat.cubicTo(31, 28.5f, 40, 21.5f, 50, 21.5f);
        hat.cubicTo(60, 21.5f, 69, 28.5f, 69.5f, 44);
        hat.close();
        p.setColor(0xFFD94A4A);
        cv.drawPath(hat, p);
        // pionowe prążki na czapce
        Paint stripes = new Paint(Paint.ANTI_ALIAS_FLAG);
        stripes.setStyle(Paint.Style.STROKE);
        stripes.setStrokeCap(Paint.Cap.ROUND);
        stripes.setStrokeWidth(2f);
        stripes.setColor(0xFFB83636);
        // The stripes end at y 41, inside the band (40..48.4), so the band drawn after them hides
        // their lower ends.
        cv.drawLine(38.5f, 27, 38.5f, 41, stripes);
        cv.drawLine(45.2f, 23.4f, 45.2f, 41, stripes);
        cv.drawLine(54.8f, 23.4f, 54.8f, 41, stripes);
        cv.drawLine(61.5f, 27, 61.5f, 41, stripes);
        // wstęga
        p.setColor(0xFFF4F6F9);
        cv.drawRoundRect(new RectF(28.5f, 40, 71.5f, 48.4f), 4.2f, 4.2f, p);
        stroke.setColor(0xFFC9D6E4);
        cv.drawRoundRect(new RectF(28.5f, 40, 71.5f, 48.4f), 4.2f, 4.2f, stroke);
        // pompon
        p.setColor(0xFFFFFFFF);
        // Drawn after the band so it overlaps the top of the dome at y 21.5.
        cv.drawCircle(50, 19.6f, 5.6f, p);
        cv.drawCircle(50, 19.6f, 5.6f, stroke);

        // --- węgielki ---
        p.setColor(SN_INK);
        cv.drawCircle(43, 54, 2.5f, p);
        cv.drawCircle(57, 54, 2.5f, p);
        p.setColor(0xFFFFFFFF);
        cv.drawCircle(43.8f, 53.2f, 0.8f, p);
        cv.drawCircle(57.8f, 53.2f, 0.8f, p);
        p.setColor(0x99FF9FB0);
        cv.drawCircle(37.6f, 60, 3.2f, p);
        cv.drawCircle(62.4f, 60, 3.2f, p);

        // --- marchewka ---
        Path carrot = new Path();
        carrot.moveTo(50, 57.4f);
        carrot.lineTo(63.4f, 60.6f);
        carrot.lineTo(50, 63);
        carrot.close();
        p.setColor(0xFFF08A2C);
        cv.drawPath(carrot, p);
        // Width and join change only here, after the other outlines, so those outlines keep width
        // 1 and the default join.
        stroke.setStrokeWidth(0.9f);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setColor(0xFFC4661A);
        cv.drawPath(carrot, stroke);

        // --- uśmiech z węgielków ---
        p.setColor(SN_INK);
        cv.drawCircle(43.6f, 64.6f, 1.1f, p);
        cv.drawCircle(46.6f, 66.4f, 1.1f, p);
        cv.drawCircle(50   , 67.0f, 1.1f, p);
        cv.drawCircle(53.4f, 66.4f, 1.1f, p);
        cv.drawCircle(56.4f, 64.6f, 1.1f, p);

        // --- szeroki szalik z opadającym końcem ---
        Path scarf = new Path();
        // Fills two closed subpaths in one call: the band around the neck, spanning about y
        // 68.6..80.4, and the hanging end from (57, 74.4) down to y 92.2. It is drawn after both
        // bodies, so it covers their joint.
        scarf.moveTo(31.4f, 68.6f);
        scarf.cubicTo(42, 73.8f, 58, 73.8f, 68.6f, 68.6f);
        scarf.lineTo(70.2f, 74.8f);
        scarf.cubicTo(57.8f, 80.4f, 42.2f, 80.4f, 29.8f, 74.8f);
        scarf.close();
        scarf.moveTo(57, 74.4f);
        scarf.lineTo(62, 90.8f);
        scarf.lineTo(54.6f, 92.2f);
        scarf.lineTo(52.2f, 75.6f);
        scarf.close();
        p.setColor(0xFF2F9E6B);
        cv.drawPath(scarf, p);
        // paski na szaliku
        stripes.setStrokeWidth(1.6f);
        stripes.setColor(0xD9F4F6F9);
        cv.drawLine(38, 71.6f, 37.2f, 77, stripes);
        cv.drawLine(46, 72.6f, 46.0f, 78.2f, stripes);
        cv.drawLine(54, 72.6f, 54.0f, 78.2f, stripes);
        cv.drawLine(62, 71.6f, 62.8f, 77, stripes);
        // These last two lines cross the hanging end; the four before them cross the band.
        cv.drawLine(54.4f, 82.6f, 60.4f, 81.4f, stripes);
        cv.drawLine(55.6f, 87.4f, 61.6f, 86.2f, stripes);

        return bmp;
    }
}
