/*
 * Checks the avatar bitmaps that notifications use, drawn with native graphics so real pixels can
 * be read. Badge kinds are checked by which colour channel is strongest at one pixel. Circle kinds
 * are checked by the exact background colour at that pixel and by searching the whole bitmap for
 * the initial's colour.
 */
package pl.brarerio.kiwimes;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The avatars on notifications, drawn for real (native graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {
    /**
     * Every avatar is sampled at the same point, (64, 4), so the kinds are compared like for like;
     * the same name "x" is passed each time, so only the kind changes.
     */
    @Test public void specialKindsAndInitials() {
        // badges: the role's colour leads
        int adm = Notifs.avatar("adm", "x").getPixel(64, 4), team = Notifs.avatar("team", "x").getPixel(64, 4),
                mods = Notifs.avatar("mods", "x").getPixel(64, 4);
        assertTrue(Color.red(adm) > Color.green(adm) && Color.red(adm) > Color.blue(adm));
        assertTrue(Color.green(team) > Color.red(team) && Color.green(team) > Color.blue(team));
        assertTrue(Color.blue(mods) > Color.red(mods) && Color.blue(mods) > Color.green(mods));
        // Cat and snowman are only required to differ at (64, 64); neither one is tied to a
        // particular colour.
        assertNotEquals(Notifs.avatar("cat", "x").getPixel(64, 64), Notifs.avatar("snowman", "x").getPixel(64, 64));

        // circles: the kind's colour with the initial, dark on lemon, white on the others
        Bitmap lemon = Notifs.avatar("lemon", "ola"), other = Notifs.avatar("", "ola");
        assertEquals(0xFFE7B416, lemon.getPixel(64, 4));
        assertEquals(0xFFB8733A, Notifs.avatar("gingerbread", "ola").getPixel(64, 4));
        // An empty kind falls back to the Notifs.ACCENT background.
        assertEquals(Notifs.ACCENT, other.getPixel(64, 4));
        // The initial's colour can sit anywhere inside the circle, so has() searches every pixel
        // instead of reading one fixed point.
        assertTrue(has(lemon, 0xFF3A2F05));
        assertTrue(has(other, 0xFFFFFFFF));
    }

    /**
     * Scans row by row and returns at the first pixel whose full ARGB value, alpha included,
     * equals colour; false comes only after every pixel has been checked.
     */
    private static boolean has(Bitmap b, int colour) {
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == colour) return true;
        return false;
    }
}
