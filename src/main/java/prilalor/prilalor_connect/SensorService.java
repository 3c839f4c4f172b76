package prilalor.prilalor_connect;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

/**
 * Listens to the rotation vector sensor while it runs and keeps the newest reading in data, as the
 * values separated by spaces. data is the text that every link sends.
 */
public class SensorService extends Service implements SensorEventListener {

    static String data = "";

    SensorManager sensorManager;

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        StringBuilder reading = new StringBuilder();
        for (float value : event.values) {
            if (reading.length() > 0)
                reading.append(' ');
            reading.append(value);
        }
        data = reading.toString();

        if (MainActivity.connectivityMode == ConnectivityMode.BLE)
            MainActivity.context.ble.notifyRegisteredDevices();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
