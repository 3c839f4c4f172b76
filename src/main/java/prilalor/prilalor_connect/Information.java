package prilalor.prilalor_connect;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how to connect: the two buttons, their long presses and Next PC.
 */
public class Information extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
    }
}
