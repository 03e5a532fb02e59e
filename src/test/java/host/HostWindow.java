/*
 * Calls dispatchAppVisibility(true) on the activity's view root and returns the same activity, so
 * it can wrap an activity build in one expression.
 */
package host;

import android.app.Activity;

/**
 * The window manager's part that Robolectric leaves out: it tells a started activity's window that
 * the app is visible, as the device does, so that views which wait for a visible window (Lottie's
 * animations) run.
 */
public final class HostWindow {
    private HostWindow() {
    }

    public static <T extends Activity> T show(T activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return activity;
    }
}
