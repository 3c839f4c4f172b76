/*
 * Exercises DeviceListActivity on its own, with MainActivity built first and one PC paired in both
 * tests. The first test adds a found device by broadcast, taps it, and checks the result code, the
 * returned address, the saved preferences and the enabled flag from create to destroy. The second
 * test checks that back without a tap gives RESULT_CANCELED.
 */
package prilalor.prilalor_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    @Test
    public void aTappedDeviceIsSavedAndReturned() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Phone.bluetoothWithPairedPC("Paired PC");
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity list = controller.get();
        assertTrue(DeviceListActivity.enabled);

        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("Found PC");
        // Sent as a broadcast, the found device goes through foundReceiver just as a discovered
        // one would.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Phone.run(100);
        // Two rows: the paired PC from onCreate plus the found one.
        assertEquals(2, list.deviceNames.getCount());

        // tapDevice finds the row by address, here index 1, and clicks it.
        Phone.tapDevice(list, "66:77:88:99:AA:BB");
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("66:77:88:99:AA:BB", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertEquals("Found PC", MainActivity.sharedPreferences.getString("bluetoothMacName", ""));
        assertEquals("66:77:88:99:AA:BB", MainActivity.sharedPreferences.getString("bluetoothMacAddress", ""));
        controller.destroy();
        // onDestroy clears the flag.
        assertFalse(DeviceListActivity.enabled);
    }

    @Test
    public void backReturnsCancelled() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Phone.bluetoothWithPairedPC("Paired PC");
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // No result was set before back, and Activity then reports RESULT_CANCELED.
        controller.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        controller.destroy();
    }
}
