/*
 * Lets the user pick a Bluetooth device. onCreate fills the list with the adapter's bonded devices
 * first and then starts discovery, and each ACTION_FOUND broadcast appends another device through
 * addDevice. devices and deviceNames are always filled together in addDevice, so a list position
 * points at both the shown text and the BluetoothDevice behind it. The static enabled flag is set
 * in onCreate and cleared in onDestroy, which also stops discovery and unregisters the receiver.
 */
package prilalor.prilalor_connect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and those that a discovery finds. A tap saves the device as the one
 * Bluetooth connects to and returns its address under EXTRA_DEVICE_ADDRESS; back returns
 * RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    /**
     * Key of the result extra; MainActivity.onActivityResult reads the chosen address under this
     * same key.
     */
    static final String EXTRA_DEVICE_ADDRESS = "device_address";

    // True while the list is open, so Bluetooth does not open it twice.
    static boolean enabled = false;

    BluetoothAdapter mAdapter;
    /**
     * Runs parallel to deviceNames: entry i of each list describes the same device, which is why
     * onItemClick can use the list position directly as an index here.
     */
    List<BluetoothDevice> devices = new ArrayList<>();
    ArrayAdapter<String> deviceNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        enabled = true;

        deviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = findViewById(R.id.devices);
        deviceList.setAdapter(deviceNames);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery is stopped before the result is set, so the adapter is not left
                // searching once a choice is made.
                mAdapter.cancelDiscovery();
                BluetoothDevice device = devices.get(position);

                MainActivity.sharedPreferencesEditor.putString("bluetoothMacName", device.getName());
                MainActivity.sharedPreferencesEditor.putString("bluetoothMacAddress", device.getAddress());
                // commit writes at once, so the new address is already saved when the caller
                // receives the result.
                MainActivity.sharedPreferencesEditor.commit();

                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // The receiver is registered before startDiscovery is called, so no ACTION_FOUND broadcast
        // from this discovery can be missed.
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // mAdapter is assigned after the click listener that uses it is set; taps can only arrive
        // once onCreate has returned, so it is set by then.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            addDevice(device);
        }
        mAdapter.startDiscovery();
    }

    void addDevice(BluetoothDevice device) {
        devices.add(device);
        // The row text is the name, a newline, then the address, e.g. "Found
        // PC\n66:77:88:99:AA:BB".
        deviceNames.add(device.getName() + "\n" + device.getAddress());
    }

    final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's setup: stops discovery and removes the receiver registered there.
        mAdapter.cancelDiscovery();
        unregisterReceiver(foundReceiver);
        enabled = false;
    }
}
