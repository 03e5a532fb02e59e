/*
 * Binds an already-inflated text item, offering only bind and no inflate, to a single required
 * TextView and the LinearLayout root.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import res.ViewIds;
import viewutil.ViewFinder;

public final class TextItemBinding {
    private final LinearLayout rootView;

    public final TextView textView;

    public final LinearLayout container;

    private TextItemBinding(@NonNull LinearLayout rootView, @NonNull TextView textView,
            @NonNull LinearLayout container) {
        this.rootView = rootView;
        this.textView = textView;
        this.container = container;
    }

    @NonNull
    public static TextItemBinding bind(@NonNull View rootView) {
        // The cast runs first, so a wrong-typed view throws ClassCastException before the null
        // check.
        TextView textView = (TextView) ViewFinder.find(rootView, ViewIds.textView);
        if (textView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.textView)));
        }
        // The root serves as both rootView and container, so it must be a LinearLayout or this
        // cast throws.
        LinearLayout container = (LinearLayout) rootView;
        return new TextItemBinding(container, textView, container);
    }
}
