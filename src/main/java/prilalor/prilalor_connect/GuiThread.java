/*
 * Polls the link state. A background thread posts showConnectionState to the UI thread while
 * MainActivity.running holds. showConnectionState reads the static state of whichever link
 * MainActivity.connectivityMode selects and maps it to SEARCHING, CONNECTING, CONNECTED or null.
 * It then sets the visibility of MainActivity's views and the status text from that single value.
 * The thread only reads these shared fields and never writes link state, and MainActivity.context
 * and its views must exist before it is built.
 */
package prilalor.prilalor_connect;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import java.util.List;

/**
 * Shows the state of the link on MainActivity's views about every half second, for as long as
 * MainActivity.running is set. It starts itself.
 */
class GuiThread extends Thread {

    GuiThread() {
        // Because start runs in the constructor, every new GuiThread() adds another polling
        // thread.
        start();
    }

    @Override
    public void run() {
        while (MainActivity.running) {
            // Views may only be changed on the UI thread, so the update is posted there rather
            // than run on this thread.
            MainActivity.context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConnectionState();
                }
            });
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once, without a final update.
                return;
            }
        }
    }

    void showConnectionState() {
        // null stands for no link: no mode, or a switch still under way.
        CONNECTION_STATE state = null;
        String name = "";
        switch (MainActivity.connectivityMode) {
            case WiFi:
                // WiFi counts as connected only while streaming; every other WiFi state shows as
                // searching, never as connecting.
                state = WiFi.wiFiState == WiFi.WiFiStates.streaming ? CONNECTION_STATE.CONNECTED : CONNECTION_STATE.SEARCHING;
                name = WiFi.pcName;
                break;
            case Bluetooth:
                // Only Idle maps to searching and only ConnectedWithPlayerConfirmed to connected;
                // every other state, e.g. ConnectedWithoutPlayerConfirmed, shows as connecting.
                switch (Bluetooth.bluetoothState) {
                    case Idle:
                        state = CONNECTION_STATE.SEARCHING;
                        break;
                    case ConnectedWithPlayerConfirmed:
                        state = CONNECTION_STATE.CONNECTED;
                        break;
                    default:
                        state = CONNECTION_STATE.CONNECTING;
                }
                name = Bluetooth.pcName;
                break;
            case BLE:
                // Searching until a central subscribes to the readings.
                List<BluetoothDevice> subscribers = MainActivity.context.ble.mRegisteredDevices;
                state = subscribers.isEmpty() ? CONNECTION_STATE.SEARCHING : CONNECTION_STATE.CONNECTED;
                // Only the first subscriber's name is shown, even when several are registered.
                name = subscribers.isEmpty() ? "" : subscribers.get(0).getName();
                break;
        }

        // The choose-connection hint and both arrows appear only in the null case, which is how
        // ScreenTest sees chooseConnectionText visible before any link.
        int noLinkVisibility = state == null ? View.VISIBLE : View.INVISIBLE;
        MainActivity.chooseConnectionText.setVisibility(noLinkVisibility);
        MainActivity.chooseConnectArrow.setVisibility(noLinkVisibility);
        MainActivity.chooseConnectArrow2.setVisibility(noLinkVisibility);
        MainActivity.tickView.setVisibility(state == CONNECTION_STATE.CONNECTED ? View.VISIBLE : View.INVISIBLE);
        MainActivity.syncingView.setVisibility(state == CONNECTION_STATE.SEARCHING || state == CONNECTION_STATE.CONNECTING ? View.VISIBLE : View.INVISIBLE);
        // Next PC follows the mode, not the state: it stays visible in WiFi mode even while
        // searching.
        MainActivity.NextPCButton.setVisibility(MainActivity.connectivityMode == ConnectivityMode.WiFi ? View.VISIBLE : View.INVISIBLE);

        // A null state leaves the status empty.
        String status = "";
        if (state == CONNECTION_STATE.SEARCHING)
            status = "Searching for a PC";
        else if (state == CONNECTION_STATE.CONNECTING)
            status = "Connecting";
        else if (state == CONNECTION_STATE.CONNECTED)
            status = "Connected to " + name;
        MainActivity.context.connectionStatus.setText(status);
    }
}
