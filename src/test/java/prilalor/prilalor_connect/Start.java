package prilalor.prilalor_connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import pc.StandInPC;

/**
 * The start, not in the default test run: mvn -q test -Dtest=Start [-Dlink=wifi|bluetooth|ble].
 * Runs MainActivity under Robolectric, does the phone's part (Phone) and prints what the screen
 * shows; with a link, it presses that link's button against the stand-in PC and prints what the
 * PC received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // With no property set, only the start screen is printed.
        String link = System.getProperty("link", "");
        StandInPC pc = new StandInPC("StandInPC");
        if (link.equals("wifi")) {
            Phone.wifi(true);
            pc.serveWiFi(InetAddress.getByName("127.0.0.255"));
        } else if (link.equals("bluetooth") || link.equals("ble")) {
            Phone.bluetoothWithPairedPC("StandInPC");
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.startSensorService();
        for (int step = 1; step <= 3; step++) {
            // The first value is step / 10, so the printed data comes from the last step: "0.3 0.2
            // 0.3 0.9".
            Phone.reading(step / 10f, 0.2f, 0.3f, 0.9f);
            Phone.run(1000);
        }
        System.out.println("reading: " + SensorService.data);
        printScreen(main);
        if (link.isEmpty())
            return;
        if (link.equals("ble")) {
            startBLE(main);
            return;
        }

        // The mode dialog is skipped before the link button is pressed.
        main.connectionTypeDialog.findViewById(R.id.skipbutton).performClick();
        main.findViewById(link.equals("wifi") ? R.id.WiFiButton : R.id.BluetoothButton).performClick();
        String status = "";
        for (int step = 0; step < 100; step++) {
            // The first value changes each step, e.g. step 99 gives 0.99, so the PC's last line
            // shows how far streaming got.
            Phone.reading(step / 100f, 0.2f, 0.3f, 0.9f);
            Phone.answerRequests(main);
            Phone.serveBluetooth(main, pc);
            Phone.run(100);
            String now = main.connectionStatus.getText().toString();
            // The status is printed only when it changes, so a steady status appears once.
            if (!now.equals(status))
                System.out.println("status: " + (status = now));
        }
        printScreen(main);
        main.onBackPressed();
        // Gives the app 500 ms to close its link before the PC stops.
        Phone.run(500);
        pc.stop();

        System.out.println("PC received the hello: " + (pc.hellos.isEmpty() ? "none" : pc.hellos.get(0)));
        System.out.println("PC gave the player number: " + pc.playerNumber);
        System.out.println("PC received " + pc.readings.size() + " reading lines, the last: "
                + (pc.readings.isEmpty() ? "none" : pc.readings.get(pc.readings.size() - 1)));
    }

    static void startBLE(MainActivity main) throws Exception {
        main.connectionTypeDialog.findViewById(R.id.skipbutton).performClick();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.ble));
        Phone.answerRequests(main);
        // Waits up to three seconds for main.ble; the result is not checked here.
        Phone.runUntil(() -> main.ble != null, 3000);
        // 600 ms lets GuiThread run at least once before the status is printed.
        Phone.run(600);
        System.out.println("status: " + main.connectionStatus.getText());
        System.out.println("central read: " + Phone.centralReadsAndSubscribes(main.ble, "Central"));
        for (int step = 1; step <= 3; step++) {
            Phone.reading(step / 10f, 0.2f, 0.3f, 0.9f);
            // Each reading notifies at once, so getValue already shows the new reading.
            System.out.println("central notified: " + new String(Phone.movement(main.ble).getValue()));
        }
        Phone.run(600);
        System.out.println("status: " + main.connectionStatus.getText());
        main.onBackPressed();
        System.out.println("after back, GATT server closed: " + shadowOf(BLE.gattServer).isClosed());
    }

    static void printScreen(MainActivity main) {
        System.out.println("screen:");
        printViews(main.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView());
        }
    }

    static void printViews(View view) {
        // Invisible views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i));
        } else if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + text);
        }
    }
}
