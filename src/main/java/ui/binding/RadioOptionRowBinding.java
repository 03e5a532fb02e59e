package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the radioOptionRow views. itemLayout and the root are the same LinearLayout.
 */
public final class RadioOptionRowBinding {
    private final LinearLayout rootView;

    public final LinearLayout itemLayout;

    public final RadioButton radioButton;

    public final TextView labelText;

    private RadioOptionRowBinding(
            LinearLayout rootView,
            LinearLayout containerLayout,
            RadioButton rbSelector,
            TextView tvLabelText) {
        this.rootView = rootView;
        this.itemLayout = containerLayout;
        this.radioButton = rbSelector;
        this.labelText = tvLabelText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static  RadioOptionRowBinding bind( View rootView) {

        int id;
        // id stays unassigned until the first lookup. Every break comes after an assignment, so
        // the message always names a real id.
        missingId: {
            // The cast runs before any lookup. A root of another type throws ClassCastException,
            // not the missing-view exception.
            LinearLayout containerLayout = (LinearLayout) rootView;

            id = ViewIds.radioButton;
            RadioButton rbSelector = (RadioButton) ViewFinder.find(rootView, id);
            if (rbSelector == null) {
                break missingId;
            }

            id = ViewIds.radioLabel;
            TextView tvLabelText = (TextView) ViewFinder.find(rootView, id);
            if (tvLabelText == null) {
                break missingId;
            }

            return new RadioOptionRowBinding(
                    (LinearLayout) rootView, containerLayout, rbSelector, tvLabelText);
        }
        // Reached only through a break. The resource name of the last id tried goes into the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // @param inflater The LayoutInflater used to inflate this view.
    // @param parent Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that provides a set of {@link LayoutParams} values for the root of the returned hierarchy (if {@code attachToParent} is false.)
    // @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of {@link LayoutParams} for the root view in the XML.

    public static  RadioOptionRowBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {

        // The view is inflated unattached and added afterwards when requested, so parent must not
        // be null in that case.
        View root = inflater.inflate(LayoutIds.radioOptionRow, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
