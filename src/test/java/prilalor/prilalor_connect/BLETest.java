/*
 * Drives BLE mode end to end under Robolectric. After BLE is chosen from the menu and the system's
 * requests are answered, the test waits for main.ble and checks the advertised service UUID and
 * the searching status. Phone then plays a central that reads the movement characteristic and
 * subscribes. The test checks that a new reading reaches the characteristic, and that disconnect
 * closes the GATT server.
 */
package prilalor.prilalor_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.ParcelUuid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BLETest {

    /**
     * Phone.leave resets the static state that tests share.
     */
    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    @Test
    public void servesAndNotifiesTheReadingsUntilDisconnected() throws Exception {
        Phone.bluetoothWithPairedPC("PC");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.startSensorService();
        // A reading is sent before BLE starts, so the central's first read returns "1.0 2.0 3.0".
        Phone.reading(1f, 2f, 3f);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.ble));
        Phone.answerRequests(main);
        assertTrue(Phone.runUntil(() -> main.ble != null, 3000));
        BLE ble = main.ble;
        assertTrue(shadowOf(BLE.bluetoothAdvertiser).getLastAdvertisingData().getServiceUuids().contains(new ParcelUuid(ble.movementServiceUUID)));
        // The advertisement fits its 31 bytes: the system started it.
        assertTrue(Phone.runUntil(() -> ShadowLog.getLogsForTag(ble.TAG).stream().anyMatch(log -> log.msg.equals("LE Advertise Started.")), 1000));

        // With no subscriber yet, GuiThread shows searching.
        assertTrue(Phone.runUntil(() -> main.connectionStatus.getText().toString().equals("Searching for a PC"), 2000));

        assertEquals("1.0 2.0 3.0", Phone.centralReadsAndSubscribes(ble, "Central"));
        Phone.reading(4f, 5f, 6f);
        // In BLE mode SensorService notifies on each reading, so the characteristic already holds
        // the newest values.
        assertEquals("4.0 5.0 6.0", new String(Phone.movement(ble).getValue()));
        assertTrue(Phone.runUntil(() -> main.connectionStatus.getText().toString().equals("Connected to Central"), 2000));

        main.disconnect();
        assertTrue(shadowOf(BLE.gattServer).isClosed());
    }
}
