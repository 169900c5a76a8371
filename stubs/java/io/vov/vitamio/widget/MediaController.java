/* Stand-in for the Vitamio player's playback controls: a frame the app adds its own views to. */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {
    public MediaController(Context context) {
        super(context);
    }

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here, so no controls show over the video as with Vitamio's controller.
     */
    public void setAnchorView(View view) {
    }

    public void setFileNameVisibility(int visibility) {
    }
}
