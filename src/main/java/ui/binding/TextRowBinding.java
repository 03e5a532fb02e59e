/*
 * Wraps an inflated text row and resolves its one required TextView, with the LinearLayout root
 * doubling as container; rows are created elsewhere and only bound here.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import res.ViewIds;
import viewutil.ViewFinder;

public final class TextRowBinding {
    private final LinearLayout rootView;

    public final TextView textView;

    public final LinearLayout container;

    private TextRowBinding(@NonNull LinearLayout rootView, @NonNull TextView textView,
            @NonNull LinearLayout container) {
        this.rootView = rootView;
        this.textView = textView;
        this.container = container;
    }

    @NonNull
    public static TextRowBinding bind(@NonNull View rootView) {
        // A missing view throws NullPointerException naming the resource.
        TextView textView = (TextView) ViewFinder.find(rootView, ViewIds.textView);
        if (textView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.textView)));
        }
        // A root that is not a LinearLayout throws ClassCastException here, even after the text
        // view was found.
        LinearLayout container = (LinearLayout) rootView;
        return new TextRowBinding(container, textView, container);
    }
}
