package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the frameRowsLayout views. frameContainer and the root are the same FrameLayout.
 */
public final class FrameRowsLayoutBinding {
    private final FrameLayout rootView;

    public final ImageView iconImage;

    public final FrameLayout frameContainer;

    public final LinearLayout rowOne;

    public final LinearLayout rowTwo;

    public final LinearLayout rowThree;

    public final RelativeLayout relativeContainer;

    public final TextView titleText;

    private FrameRowsLayoutBinding(
            FrameLayout rootView,
            ImageView ivIcon,
            FrameLayout mainContent,
            LinearLayout rowDescription,
            LinearLayout rowStats,
            LinearLayout rowTimeline,
            RelativeLayout timelineLayout,
            TextView timelineTitle) {
        this.rootView = rootView;
        this.iconImage = ivIcon;
        this.frameContainer = mainContent;
        // rowOne, rowTwo and rowThree hold the views under frameRowOne, frameRowTwo and
        // frameRowThree, in that order.
        this.rowOne = rowDescription;
        this.rowTwo = rowStats;
        this.rowThree = rowTimeline;
        this.relativeContainer = timelineLayout;
        this.titleText = timelineTitle;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static  FrameRowsLayoutBinding bind( View rootView) {

        // id tracks the last lookup, so the exception after the block names the missing view.
        int id;
        missingId: {
            id = ViewIds.frameIcon;
            ImageView ivIcon = (ImageView) ViewFinder.find(rootView, id);
            if (ivIcon == null) {
                break missingId;
            }

            // Takes the root itself, not a lookup. A root that is not a FrameLayout throws
            // ClassCastException, not the missing-view exception.
            FrameLayout mainContent = (FrameLayout) rootView;

            id = ViewIds.frameRowOne;
            LinearLayout rowDescription = (LinearLayout) ViewFinder.find(rootView, id);
            if (rowDescription == null) {
                break missingId;
            }

            id = ViewIds.frameRowTwo;
            LinearLayout rowStats = (LinearLayout) ViewFinder.find(rootView, id);
            if (rowStats == null) {
                break missingId;
            }

            id = ViewIds.frameRowThree;
            LinearLayout rowTimeline = (LinearLayout) ViewFinder.find(rootView, id);
            if (rowTimeline == null) {
                break missingId;
            }

            id = ViewIds.frameRelativeContainer;
            RelativeLayout timelineLayout = (RelativeLayout) ViewFinder.find(rootView, id);
            if (timelineLayout == null) {
                break missingId;
            }

            id = ViewIds.frameTitle;
            TextView timelineTitle = (TextView) ViewFinder.find(rootView, id);
            if (timelineTitle == null) {
                break missingId;
            }

            return new FrameRowsLayoutBinding(
                    (FrameLayout) rootView,
                    ivIcon,
                    mainContent,
                    rowDescription,
                    rowStats,
                    rowTimeline,
                    timelineLayout,
                    timelineTitle);
        }
        // Reached only through a break. The id is turned into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // @param inflater The LayoutInflater used to inflate this view.

    public static  FrameRowsLayoutBinding inflate( LayoutInflater inflater) {
        // No parent, and the view is not attached anywhere.
        return inflate(inflater, null, false);
    }

    // @param inflater The LayoutInflater used to inflate this view.
    // @param parent Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that provides a set of {@link LayoutParams} values for the root of the returned hierarchy (if {@code attachToParent} is false.)
    // @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of {@link LayoutParams} for the root view in the XML.

    public static  FrameRowsLayoutBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {

        // The view is inflated unattached so bind sees the layout's own root. attachToParent true
        // requires a non-null parent.
        View root = inflater.inflate(LayoutIds.frameRowsLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
