package pl.brarerio.kiwimes;

import static org.junit.Assert.*;

import org.junit.Test;

/** The server address from the APK Signing Block. */
public class ApkStampTest extends AppTest {
    @Test public void readsTheStamp() throws Exception {
        assertEquals("https://brarerio.example/", ApkStamp.read(apk(ApkStamp.ID, " https://brarerio.example/ ").getPath()));
    }

    @Test public void nullWithoutAStamp() throws Exception {
        assertNull(ApkStamp.read(apk(0, null).getPath()));                          // no signing block
        assertNull(ApkStamp.read(apk(7, "https://brarerio.example/").getPath()));   // another entry only
        assertNull(ApkStamp.read(apk(ApkStamp.ID, "https://brarerio.example").getPath()));   // no trailing "/"
        assertNull(ApkStamp.read(app));                                              // the phone's own APK
    }
}
