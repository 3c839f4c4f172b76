package prilalor.prilalor_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import pc.StandInPC;

@RunWith(RobolectricTestRunner.class)
public class WiFiTest {

    static final String PC = "/127.0.0.255";

    StandInPC pc = new StandInPC("Desk");
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void open() throws Exception {
        Phone.wifi(true);
        pc.serveWiFi(InetAddress.getByName("127.0.0.255"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.connectionTypeDialog.findViewById(R.id.skipbutton).performClick();
        Phone.startSensorService();
        Phone.reading(0.1f, 0.2f, 0.3f);
    }

    @After
    public void leave() throws Exception {
        Phone.leave();
        pc.stop();
    }

    void connect() throws Exception {
        main.findViewById(R.id.WiFiButton).performClick();
        assertTrue(Phone.runUntil(() -> !pc.readings.isEmpty(), 10000));
    }

    @Test
    public void aLostNetworkEndsTheLinkAfterAStopAndAStart() throws Exception {
        connect();
        controller.pause().stop().restart().resume();
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false);
        main.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        Phone.run(100);
        assertEquals(ConnectivityMode.None, MainActivity.connectivityMode);
    }
}
