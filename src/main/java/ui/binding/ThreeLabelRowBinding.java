package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the threeLabelRow views: three labels under a LinearLayout root.
 */
public final class ThreeLabelRowBinding {
    private final LinearLayout rootView;

    public final TextView labelOne;

    public final TextView labelTwo;

    public final TextView labelThree;

    private ThreeLabelRowBinding(
            LinearLayout rootView,
            TextView tvModeLabel,
            TextView tvSelectedCount,
            TextView tvTotalCount) {
        this.rootView = rootView;
        this.labelOne = tvModeLabel;
        this.labelTwo = tvSelectedCount;
        this.labelThree = tvTotalCount;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static  ThreeLabelRowBinding bind( View rootView) {

        int id;
        // id keeps the last id tried, so the exception below names the missing view.
        missingId: {
            id = ViewIds.rowLabelOne;
            TextView tvModeLabel = (TextView) ViewFinder.find(rootView, id);
            if (tvModeLabel == null) {
                break missingId;
            }

            // This is the same secondLabel id that FilterPanelLayoutBinding uses for its second
            // label.
            id = ViewIds.secondLabel;
            TextView tvSelectedCount = (TextView) ViewFinder.find(rootView, id);
            if (tvSelectedCount == null) {
                break missingId;
            }

            id = ViewIds.rowLabelThree;
            TextView tvTotalCount = (TextView) ViewFinder.find(rootView, id);
            if (tvTotalCount == null) {
                break missingId;
            }

            return new ThreeLabelRowBinding(
                    (LinearLayout) rootView, tvModeLabel, tvSelectedCount, tvTotalCount);
        }
        // Reached only through a break. The resource name of the last id tried goes into the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // @param inflater The LayoutInflater used to inflate this view.
    // @param parent Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that provides a set of {@link LayoutParams} values for the root of the returned hierarchy (if {@code attachToParent} is false.)
    // @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of {@link LayoutParams} for the root view in the XML.

    public static  ThreeLabelRowBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {

        // There is no single-argument overload here. The view is inflated unattached, and
        // attachToParent true requires a non-null parent.
        View root = inflater.inflate(LayoutIds.threeLabelRow, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
