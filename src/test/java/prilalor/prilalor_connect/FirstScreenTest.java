package prilalor.prilalor_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {

    @Test
    public void asksForAModeThenRestoresTheSavedOne() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connect with", ((TextView) dialog.findViewById(R.id.connectwithtitle)).getText().toString());
        first.onBackPressed();

        MainActivity.sharedPreferencesEditor.putString("connectionType", "WiFi").commit();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ConnectivityMode.WiFi, MainActivity.connectivityMode);
        assertNull(second.connectionTypeDialog);
    }
}
