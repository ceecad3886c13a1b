package pl.brarerio.kiwimes;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        assertNotNull(RuntimeEnvironment.getApplication().getDrawable(R.drawable.ic_stat));
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
