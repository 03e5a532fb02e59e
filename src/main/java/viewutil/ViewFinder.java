/*
 * The single lookup point for every binding; it adds nothing beyond findViewById itself.
 */
package viewutil;

import android.view.View;

/**
 * The bindings' view lookup: the view with the given id, the root itself or one under it; null if none.
 */
public final class ViewFinder {
    private ViewFinder() {
    }

    public static View find(View root, int id) {
        return root.findViewById(id);
    }
}
