package prilalor.prilalor_connect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import pc.StandInPC;

/**
 * Does the phone's part that Robolectric leaves out, for the tests and the start: WiFi on a
 * loopback address, Bluetooth with the stand-in PC paired, the location permission, the sensor and
 * its readings, the user who accepts the system's requests, and the running main looper.
 */
class Phone {

    static final String PC_ADDRESS = "00:11:22:33:44:55";

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** WiFi up with the address 127.0.0.1, so the app's search stays on loopback; or down. */
    static void wifi(boolean up) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) application().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Bluetooth on, with the stand-in PC paired, and the location permission granted. */
    static void bluetoothWithPairedPC(String name) {
        BluetoothDevice pc = ShadowBluetoothDevice.newInstance(PC_ADDRESS);
        shadowOf(pc).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pc));
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static Sensor rotation;

    /** Creates the SensorService that the activity asked for, with a rotation vector sensor. */
    static SensorService startSensorService() {
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager()).addSensor(rotation);
        return Robolectric.buildService(SensorService.class, shadowOf(application()).getNextStartedService()).create().get();
    }

    static void reading(float... values) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(values).build());
    }

    static SensorManager sensorManager() {
        return (SensorManager) application().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Answers what the app asked of the system as a user who accepts: Bluetooth enabled, WiFi
     * settings left with WiFi up, the device list opened and the PC tapped; each result delivered.
     */
    static void answerRequests(MainActivity main) throws Exception {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(main).getNextStartedActivityForResult()) != null) {
            String action = request.intent.getAction();
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
            } else if (Settings.ACTION_WIFI_SETTINGS.equals(action)) {
                wifi(true);
                shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
            } else if (request.intent.getComponent() != null) {
                ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
                tapDevice(list.get(), PC_ADDRESS);
                shadowOf(main).receiveResult(request.intent, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
                list.destroy();
            }
        }
    }

    /**
     * The central's part through Robolectric's GATT server shadow: it connects, reads the movement
     * characteristic and subscribes through its descriptor. Returns what it read.
     */
    static String centralReadsAndSubscribes(BLE ble, String name) {
        ShadowBluetoothGattServer server = shadowOf(BLE.gattServer);
        BluetoothDevice central = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(central).setName(name);
        server.notifyConnection(central);
        BluetoothGattCharacteristic movement = movement(ble);
        server.getGattServerCallback().onCharacteristicReadRequest(central, 1, 0, movement);
        server.getGattServerCallback().onDescriptorWriteRequest(central, 2, movement.getDescriptor(ble.movementDescriptorUUID),
                false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return new String(server.getResponses().get(0));
    }

    static BluetoothGattCharacteristic movement(BLE ble) {
        return BLE.gattServer.getService(ble.movementServiceUUID).getCharacteristic(ble.movementCharactersticUUID);
    }

    static void tapDevice(DeviceListActivity list, String address) {
        ListView view = list.findViewById(R.id.devices);
        for (int i = 0; i < list.devices.size(); i++) {
            if (list.devices.get(i).getAddress().equals(address))
                shadowOf(view).performItemClick(i);
        }
    }

    /** Keeps the main looper and its clock running until the condition holds or the time is up. */
    static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Presses back if the app still runs, and waits until its threads have seen it. */
    static void leave() throws Exception {
        if (MainActivity.running)
            MainActivity.context.onBackPressed();
        run(1200);
        // What a new process starts with.
        SensorService.data = "";
        MainActivity.appQuittingWiFi = false;
    }

    static void run(long millis) throws Exception {
        runUntil(() -> false, millis);
    }

    static BluetoothSocket servedSocket;
    static int servedSockets;

    /** Hands each new socket of the app's Bluetooth connection to the PC, as the radio link would. */
    static void serveBluetooth(MainActivity main, StandInPC pc) {
        Bluetooth bluetooth = main.bluetooth;
        Bluetooth.ConnectedThread connected = bluetooth == null ? null : bluetooth.mConnectedThread;
        if (connected != null && connected.mmSocket != servedSocket) {
            servedSocket = connected.mmSocket;
            servedSockets++;
            pc.serveBluetooth(shadowOf(servedSocket).getOutputStreamSink(), shadowOf(servedSocket).getInputStreamFeeder());
        }
    }
}
