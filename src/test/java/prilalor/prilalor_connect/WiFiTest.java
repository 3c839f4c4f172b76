/*
 * Robolectric tests drive MainActivity's WiFi link against a StandInPC named Desk, which listens
 * on 127.0.0.255. They check what the app does on connecting, calibrating, a PC quit, skipping to
 * the next PC, having no network, back, rotation and a lost network. The checks read the PC's
 * recorded hellos and readings, the shared preferences and the static modes. Before each test,
 * WiFi is on, the PC is serving, the activity is set up and the sensor service feeds one reading;
 * after it, Phone.leave and pc.stop tear everything down.
 */
package prilalor.prilalor_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import pc.StandInPC;

@RunWith(RobolectricTestRunner.class)
public class WiFiTest {

    /**
     * This is the form InetAddress.toString gives for an address with no host name, and it is what
     * the tests expect stored under wifiAddress.
     */
    static final String PC = "/127.0.0.255";

    StandInPC pc = new StandInPC("Desk");
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void open() throws Exception {
        Phone.wifi(true);
        // The PC answers probes on port 9876 and opens a stream socket at 5554 plus the player
        // number when a new number joins, so player 1's readings arrive on 5555.
        pc.serveWiFi(InetAddress.getByName("127.0.0.255"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The connection-type dialog is open after setup, and skip closes it so the tests can use
        // the main screen's buttons.
        main.connectionTypeDialog.findViewById(R.id.skipbutton).performClick();
        Phone.startSensorService();
        // The PC should record this reading as the text "0.1 0.2 0.3".
        Phone.reading(0.1f, 0.2f, 0.3f);
    }

    @After
    public void leave() throws Exception {
        Phone.leave();
        pc.stop();
    }

    void connect() throws Exception {
        main.findViewById(R.id.WiFiButton).performClick();
        // The PC's record method drops empty lines and guest, account and quit messages, so a
        // non-empty list means a real reading crossed the stream port within 10 seconds.
        assertTrue(Phone.runUntil(() -> !pc.readings.isEmpty(), 10000));
    }

    @Test
    public void streamsToThePlayersPortAndKeepsThePCAndItsCalibration() throws Exception {
        connect();
        // The players list starts empty, so join gives the first phone number 1.
        assertEquals(1, pc.playerNumber);
        assertEquals("0.1 0.2 0.3", pc.readings.get(0));
        assertEquals(PC, MainActivity.sharedPreferences.getString("wifiAddress", ""));
        assertEquals("Desk", MainActivity.sharedPreferences.getString("wifiName", ""));
        assertTrue(Phone.runUntil(() -> main.connectionStatus.getText().toString().equals("Connected to Desk"), 2000));

        // The PC sends "calibr: 1 2 3" from its probe socket to the phone whose hello it saw last,
        // and only the text after the prefix should be kept under calibr.
        pc.calibrate("1 2 3");
        assertTrue(Phone.runUntil(() -> MainActivity.sharedPreferences.getString("calibr", "").equals("1 2 3"), 5000));
        // pc_quit sends the phone back to searching, and its next hello carries the calibration.
        pc.quit();
        // connect produced the first hello, so a second one means the phone searched again and
        // rejoined.
        assertTrue(Phone.runUntil(() -> pc.hellos.size() == 2, 10000));
        assertTrue(pc.hellos.get(1).contains("\"calib\":\"1 2 3\""));
    }

    @Test
    public void nextPCIgnoresThisPCForAWhileAndForgetsIt() throws Exception {
        connect();
        main.findViewById(R.id.nextPCButton).performClick();
        assertTrue(WiFi.ignoredWifiAddresses.contains(InetAddress.getByName("127.0.0.255")));
        assertEquals("", MainActivity.sharedPreferences.getString("wifiAddress", ""));
        assertEquals(ConnectivityMode.WiFi, MainActivity.connectivityMode);
        assertTrue(Phone.runUntil(() -> WiFi.wiFiState == WiFi.WiFiStates.syncing, 1000));

        // With no other PC, the search comes back to this one once it is no longer ignored.
        assertTrue(Phone.runUntil(() -> pc.hellos.size() == 2, 10000));
        // The ignore list must be empty again by the time the phone has rejoined the same PC.
        assertTrue(WiFi.ignoredWifiAddresses.isEmpty());
    }

    @Test
    public void withoutANetworkAsksForTheSettings() throws Exception {
        Phone.wifi(false);
        main.findViewById(R.id.WiFiButton).performClick();
        // With WiFi off, the click opens the system WiFi settings for a result instead of
        // searching.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        Phone.wifi(true);
        assertTrue(Phone.runUntil(() -> !pc.readings.isEmpty(), 10000));

        // A long click also opens the settings. Cancelling them while WiFi is still off falls back
        // to no connection and shows the toast.
        main.findViewById(R.id.WiFiButton).performLongClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        Phone.wifi(false);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Choose connection", ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectivityMode.None, MainActivity.connectivityMode);
    }

    @Test
    public void backStopsTheSensorServiceAndDropsTheLink() throws Exception {
        connect();
        main.onBackPressed();
        assertEquals(SensorService.class.getName(), shadowOf(Phone.application()).getNextStoppedService().getComponent().getClassName());
        assertEquals(ConnectivityMode.None, MainActivity.connectivityMode);
        assertReadingsStop();
    }

    void assertReadingsStop() throws Exception {
        // The first run lets readings already in flight arrive before counting, and the second run
        // shows that no more follow.
        Phone.run(500);
        int received = pc.readings.size();
        Phone.run(1000);
        assertEquals(received, pc.readings.size());
    }

    @Test
    public void afterARotationTheNetworkConnectsTheNewScreenAndBackDropsTheLink() throws Exception {
        Phone.wifi(false);
        main.findViewById(R.id.WiFiButton).performClick();
        // recreate replaces the activity, so main now points to the new screen, the one that back
        // must stop.
        main = controller.recreate().get();
        Phone.wifi(true);
        assertTrue(Phone.runUntil(() -> !pc.readings.isEmpty(), 10000));
        main.onBackPressed();
        assertReadingsStop();
    }

    @Test
    public void aLostNetworkEndsTheLinkAfterAStopAndAStart() throws Exception {
        connect();
        // The link goes through a full stop and restart first, and the broadcast that follows must
        // still end it.
        controller.pause().stop().restart().resume();
        // This builds a WiFi NetworkInfo with subtype 0 that is marked available but not
        // connected.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false);
        main.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        Phone.run(100);
        assertEquals(ConnectivityMode.None, MainActivity.connectivityMode);
    }
}
