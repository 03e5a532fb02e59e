/*
 * Wraps the panel view without looking up any children, so bind never fails on a missing view. It
 * throws ClassCastException only when the view is not a LinearLayout.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The home screen's shortcut panel (the row of cards); ContentMainBinding binds it from the view
 * with id panel.
 */
public final class PanelBinding {
    private final LinearLayout rootView;

    private PanelBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static PanelBinding bind(View rootView) {
        return new PanelBinding((LinearLayout) rootView);
    }
}
