/*
 * Checks MainActivity's screen without a live link. It covers the mode dialog on a first start,
 * its absence once a mode is saved, and the info menu item. It also checks how GuiThread maps link
 * state to views: the test sets Bluetooth's static state directly and lets the main looper run
 * until the status text follows.
 */
package prilalor.prilalor_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    @Test
    public void asksForAModeThenRestoresTheSavedOne() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connect with", ((TextView) dialog.findViewById(R.id.connectwithtitle)).getText().toString());
        // The first activity is left with back before the saved mode is written.
        first.onBackPressed();

        // With connectionType saved as "WiFi", the second start restores WiFi mode and shows no
        // dialog, so connectionTypeDialog stays null.
        MainActivity.sharedPreferencesEditor.putString("connectionType", "WiFi").commit();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ConnectivityMode.WiFi, MainActivity.connectivityMode);
        assertNull(second.connectionTypeDialog);
    }

    @Test
    public void infoOpensInformation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.info));
        assertEquals(Information.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusFollowsTheLinkState() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 700 ms covers at least one GuiThread pass, since it posts every 500 ms.
        Phone.run(700);
        assertEquals(View.VISIBLE, MainActivity.chooseConnectionText.getVisibility());
        assertEquals("", main.connectionStatus.getText().toString());

        MainActivity.connectivityMode = ConnectivityMode.Bluetooth;
        // The state is set directly, with no Bluetooth connection; GuiThread maps
        // ConnectedWithoutPlayerConfirmed to "Connecting".
        Bluetooth.bluetoothState = BluetoothState.ConnectedWithoutPlayerConfirmed;
        assertTrue(Phone.runUntil(() -> main.connectionStatus.getText().toString().equals("Connecting"), 2000));
        assertEquals(View.VISIBLE, MainActivity.syncingView.getVisibility());
        assertEquals(View.INVISIBLE, MainActivity.chooseConnectionText.getVisibility());

        Bluetooth.pcName = "NAME";
        Bluetooth.bluetoothState = BluetoothState.ConnectedWithPlayerConfirmed;
        assertTrue(Phone.runUntil(() -> main.connectionStatus.getText().toString().equals("Connected to NAME"), 2000));
        assertEquals(View.VISIBLE, MainActivity.tickView.getVisibility());
        assertEquals(View.INVISIBLE, MainActivity.syncingView.getVisibility());
        // Next PC stays hidden outside WiFi mode.
        assertEquals(View.INVISIBLE, MainActivity.NextPCButton.getVisibility());
    }
}
