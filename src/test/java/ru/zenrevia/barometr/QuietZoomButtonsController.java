/*
 * Robolectric shadow that turns ZoomButtonsController's enable and visibility calls into no-ops,
 * and has onTouch report every event as unhandled by returning false, so the map can make these
 * calls under test.
 */
package ru.zenrevia.barometr;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/** osmdroid 5.6.5's setTileSource reaches zoom controls that Robolectric leaves null. */
@Implements(ZoomButtonsController.class)
public class QuietZoomButtonsController extends ShadowZoomButtonsController {
    @Implementation protected void setZoomInEnabled(boolean enabled) { }
    @Implementation protected void setZoomOutEnabled(boolean enabled) { }
    @Implementation protected void setVisible(boolean visible) { }
    @Implementation protected boolean onTouch(View v, MotionEvent event) { return false; }
}
