/*
 * bind does no lookups and only casts the given root. A root that is not a LinearLayout throws
 * ClassCastException, and a null root yields a binding whose getRoot returns null.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The home screen's footer (the selection bar above the banner); ContentMainBinding binds it from
 * the view with id footer.
 */
public final class FooterBinding {
    private final LinearLayout rootView;

    private FooterBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FooterBinding bind(View rootView) {
        return new FooterBinding((LinearLayout) rootView);
    }
}
