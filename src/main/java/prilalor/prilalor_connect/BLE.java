package prilalor.prilalor_connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BLE {

    final String TAG = "BluetoothGATTManager";
    static BluetoothManager bluetoothManager;
    static BluetoothLeAdvertiser bluetoothAdvertiser;
    final UUID movementServiceUUID = UUID
            .fromString("A29F89AF-0837-4CB3-89D8-0707CC191F20");

    final UUID movementCharactersticUUID = UUID
            .fromString("A29F89AF-0837-4CB3-89D8-0707CC191F21");
    final UUID movementInteractorUUID = UUID
            .fromString("1DCAA2BA-DDC1-46BC-A066-D7CF4A5A87D2");
    final UUID movementDescriptorUUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final UUID calibrationUUID = UUID
            .fromString("1D8E31B7-645F-402D-9F59-CB13A36E1D1E");
    final UUID calibrationInteractorUUID = UUID
            .fromString("912BF7DE-D1D2-4530-B0E1-D4E47C0A2B0D");
    final UUID calibDescriptor = UUID
            .fromString("E958EF15-9B25-412C-B6A1-A01BF21E0909");

    List<BluetoothDevice> mRegisteredDevices = new ArrayList<>();
    BluetoothGattCharacteristic calibCharacterstic;
    BluetoothGattCharacteristic movementCharacterstic;
    BluetoothGattCharacteristic calibIndicatorCharacterstic;
    BluetoothGattCharacteristic movementIndicatorCharacterstic;

    static BluetoothGattServer gattServer;

    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {

        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");
        }

        public void onStartFailure(int errorCode) {
            Log.w(TAG, "LE Advertise Failed: "+errorCode);
        }
    };

    public BLE() {
    }

    public void StartAdvertising() {
        bluetoothManager = (BluetoothManager) MainActivity.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0) //limitless in advertising
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();

        //Advertise data packet container
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(new ParcelUuid(movementServiceUUID))
                .build();

        bluetoothAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        //START ADVERTISING
        bluetoothAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);

        gattServer = bluetoothManager.openGattServer(MainActivity.context, mGattServerCallback);
        //we need to add the service to our gatt server
        gattServer.addService(createService());
    }

    public void stop(){
        bluetoothAdvertiser.stopAdvertising(mAdvertiseCallback);
        gattServer.close();
    }

    public void notifyRegisteredDevices(){
        BluetoothGattCharacteristic gattCharacteristic = gattServer.getService(movementServiceUUID).getCharacteristic(movementCharactersticUUID);
        for (BluetoothDevice device : mRegisteredDevices) {
            byte value[] = SensorService.data.getBytes();
            movementCharacterstic.setValue(value);
            gattServer.notifyCharacteristicChanged(device, gattCharacteristic, false);
        }
    }


    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.i(TAG, "BluetoothDevice CONNECTED: " + device);
            }else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i(TAG, "BluetoothDevice DISCONNECTED: " + device);
                mRegisteredDevices.remove(device);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "chara read request");
            if (movementCharactersticUUID.equals(characteristic.getUuid())) {
                Log.d(TAG, "tried to read movement");
                byte[] value = SensorService.data.getBytes();
                // A value longer than one packet is read on from the offset that the central asks for.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                        Arrays.copyOfRange(value, Math.min(offset, value.length), value.length));
            }
        }
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value){
            Log.d(TAG, "chara write request");
        }
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor){
            if (movementDescriptorUUID.equals(descriptor.getUuid())) {
                Log.d(TAG, "Config descriptor read");
                byte[] returnValue;
                if (mRegisteredDevices.contains(device)) {
                    returnValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                } else {
                    returnValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                }
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, returnValue);
            } else {
                Log.w(TAG, "Unknown descriptor read request");
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
            }
        }
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value){
            Log.d(TAG, "ooook");
            if (movementDescriptorUUID.equals(descriptor.getUuid())) {
                Log.d(TAG, "maybe subscribed!");
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                    Log.d(TAG, "subscribed!");
                    if (!mRegisteredDevices.contains(device))
                        mRegisteredDevices.add(device);
                } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {
                    mRegisteredDevices.remove(device);
                }

                if (responseNeeded) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
            }
        }
    };

    private BluetoothGattService createService() {
        BluetoothGattService movementService = new BluetoothGattService(movementServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        movementCharacterstic = new BluetoothGattCharacteristic(movementCharactersticUUID,
                //Read-only characteristic, supports notifications
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattDescriptor mDescriptor;
        mDescriptor = new BluetoothGattDescriptor(movementDescriptorUUID,
                //Read/write descriptor
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
        movementCharacterstic.addDescriptor(mDescriptor);
        movementService.addCharacteristic(movementCharacterstic);

        return movementService;
    }
}
