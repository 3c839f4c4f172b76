// Stand-in for the geometricprogressview library, which no registry reached here serves: it hands
// on to an indeterminate android.widget.ProgressBar and has only the constructor inflation needs.
package net.bohush.geometricprogressview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class GeometricProgressView extends ProgressBar {

    public GeometricProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
