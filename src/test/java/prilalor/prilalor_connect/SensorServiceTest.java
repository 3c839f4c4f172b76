/*
 * Feeds two rotation readings through Phone and checks that SensorService.data holds each one as
 * its values joined by spaces. It then checks that onDestroy removes the listener.
 */
package prilalor.prilalor_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    @Test
    public void eachReadingBecomesTheDataThatLinksSend() {
        Robolectric.buildActivity(MainActivity.class).setup();
        SensorService service = Phone.startSensorService();
        Phone.reading(0.5f, -0.25f, 1f);
        // Each float is printed in Java's float form, so 1f becomes "1.0" and -0.25f stays
        // "-0.25".
        assertEquals("0.5 -0.25 1.0", SensorService.data);
        Phone.reading(0.75f, 0f, -1f);
        assertEquals("0.75 0.0 -1.0", SensorService.data);

        service.onDestroy();
        assertFalse(shadowOf(Phone.sensorManager()).hasListener(service));
    }
}
