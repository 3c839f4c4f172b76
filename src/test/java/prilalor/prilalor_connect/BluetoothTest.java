/*
 * Checks the classic Bluetooth link against a StandInPC named Desk. open builds MainActivity with
 * the PC paired, skips the mode dialog, presses the Bluetooth button and loops until the PC holds
 * more than three readings. linkUntil answers the app's requests and hands each new socket to the
 * PC on every pass, so the link only moves forward while a test is looping. Phone.servedSockets
 * counts the sockets handed over, which lets the tests count reconnections exactly.
 */
package prilalor.prilalor_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pc.StandInPC;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Each test gets a new PC, and leave stops it.
     */
    StandInPC pc = new StandInPC("Desk");
    MainActivity main;

    @Before
    public void open() throws Exception {
        Phone.bluetoothWithPairedPC("Desk");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.connectionTypeDialog.findViewById(R.id.skipbutton).performClick();
        Phone.startSensorService();
        Phone.reading(0.1f, 0.2f, 0.3f);
        main.findViewById(R.id.BluetoothButton).performClick();
        // More than three readings means the link got past the hello and is streaming.
        assertTrue(linkUntil(() -> pc.readings.size() > 3));
    }

    @After
    public void leave() throws Exception {
        Phone.leave();
        pc.stop();
    }

    boolean linkUntil(Callable<Boolean> condition) throws Exception {
        // Ten seconds is the default limit for the link to reach a condition.
        return linkUntil(condition, 10000);
    }

    boolean linkUntil(Callable<Boolean> condition, long millis) throws Exception {
        return Phone.runUntil(() -> {
            Phone.answerRequests(main);
            Phone.serveBluetooth(main, pc);
            return condition.call();
        }, millis);
    }

    @Test
    public void connectsToTheChosenPCAndStreams() throws Exception {
        assertEquals(Phone.PC_ADDRESS, MainActivity.sharedPreferences.getString("bluetoothMacAddress", ""));
        // The first hello is of type guest with an empty calib, since no calibration has been
        // saved yet.
        assertEquals("{\"type\":\"guest\",\"calib\":\"\"}", pc.hellos.get(0));
        assertEquals(BluetoothState.ConnectedWithPlayerConfirmed, Bluetooth.bluetoothState);
        assertEquals("Desk", Bluetooth.pcName);
        assertEquals("0.1 0.2 0.3", pc.readings.get(0));

        // A calibration sent by the PC ends up saved under "calibr".
        pc.calibrate("4 5 6");
        assertTrue(linkUntil(() -> MainActivity.sharedPreferences.getString("calibr", "").equals("4 5 6")));
    }

    @Test
    public void pcQuitsOrSilenceEndsTheConnectionAndOneNewFollows() throws Exception {
        int sockets = Phone.servedSockets;
        pc.quit();
        // After the PC quits, exactly one new socket follows and reaches the confirmed state.
        assertTrue(linkUntil(() -> Phone.servedSockets == sockets + 1 && Bluetooth.bluetoothState == BluetoothState.ConnectedWithPlayerConfirmed));
        // No further connection follows while the new one lasts.
        assertFalse(linkUntil(() -> Phone.servedSockets > sockets + 1, 3000));

        pc.stop();
        // Stopping the PC leaves the link silent, which leads to a second new socket: sockets + 2.
        assertTrue(linkUntil(() -> Phone.servedSockets == sockets + 2));
    }

    @Test
    public void choosingThePCAgainReplacesTheConnection() throws Exception {
        int sockets = Phone.servedSockets;
        // Delivers the same address again as a device list result; the link is replaced by one new
        // socket, and the mode stays Bluetooth.
        main.onActivityResult(main.REQUEST_CONNECT_DEVICE, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Phone.PC_ADDRESS));
        assertTrue(linkUntil(() -> Phone.servedSockets == sockets + 1 && Bluetooth.bluetoothState == BluetoothState.ConnectedWithPlayerConfirmed));
        assertEquals(ConnectivityMode.Bluetooth, MainActivity.connectivityMode);
    }

    @Test
    public void longPressForgetsTheDeviceAndOpensTheListAgain() throws Exception {
        main.findViewById(R.id.BluetoothButton).performLongClick();
        // The long press clears the saved address and starts DeviceListActivity for a result.
        assertEquals("", MainActivity.sharedPreferences.getString("bluetoothMacAddress", ""));
        assertEquals(DeviceListActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void switchingAsksFirstAndCancelKeepsTheLink() throws Exception {
        main.connectionTypeSwitch.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Switch to WiFi?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the main looper and the app's threads run for 100 ms before the state is read.
        Phone.run(100);
        assertEquals(ConnectivityMode.Bluetooth, MainActivity.connectivityMode);
        assertEquals(BluetoothState.ConnectedWithPlayerConfirmed, Bluetooth.bluetoothState);

        // Cancel unlocked the buttons: the WiFi button asks again at once.
        main.findViewById(R.id.WiFiButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Switch to WiFi?", shadowOf(dialog).getMessage().toString());
        // The positive button confirms the switch this time.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(100);
        assertEquals(ConnectivityMode.WiFi, MainActivity.connectivityMode);
    }
}
