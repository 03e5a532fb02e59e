/*
 * Binds the placeItem row. bind looks up the icon, the two inner layouts and the two texts by id
 * in a fixed order inside a labelled block. Any missing view breaks out to a single throw that
 * names its id. inflate inflates unattached, adds the row to parent only when asked, and passes
 * the root to bind. The constructor's parameter names differ from the fields they fill, so follow
 * the assignments to see which view lands where.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds a place prediction row (placeItem). The root appears twice, as rootView and as cardContainer.
 */
public final class PlaceItemBinding {
    private final ConstraintLayout rootView;

    public final ImageView iconImage;

    /**
     * Always the same object as rootView, because bind passes the root for both.
     */
    public final ConstraintLayout cardContainer;

    public final ConstraintLayout contentLayout;

    public final LinearLayout listLayout;

    public final TextView primaryText;

    public final TextView secondaryText;

    private PlaceItemBinding(
            ConstraintLayout rootView,
            ImageView ivStatusIcon,
            ConstraintLayout root,
            ConstraintLayout titleLayout,
            LinearLayout subtitleLayout,
            TextView tvTitle,
            TextView tvSubtitle) {
        this.rootView = rootView;
        this.iconImage = ivStatusIcon;
        this.cardContainer = root;
        // contentLayout holds the view under cardContent, and listLayout the one under cardList.
        this.contentLayout = titleLayout;
        this.listLayout = subtitleLayout;
        this.primaryText = tvTitle;
        this.secondaryText = tvSubtitle;
    }

    public  ConstraintLayout getRoot() {
        return rootView;
    }

    public static  PlaceItemBinding bind( View rootView) {

        // Declared before the block so the code after it can read it. It is definitely assigned
        // because the block's first statement sets it before any break.
        int id;
        // id keeps the last id tried, so the exception below names the missing view.
        missingId: {
            // The lookups run as icon, content, list, primary text, secondary text. When several
            // views are missing, the message names the first one in that order.
            id = ViewIds.cardIcon;
            ImageView ivStatusIcon = (ImageView) ViewFinder.find(rootView, id);
            if (ivStatusIcon == null) {
                break missingId;
            }

            // cardContainer is the root itself. A root that is not a ConstraintLayout throws
            // ClassCastException here.
            ConstraintLayout root = (ConstraintLayout) rootView;

            id = ViewIds.cardContent;
            // A view under cardContent that is not a ConstraintLayout throws ClassCastException
            // here instead of the missing-view exception.
            ConstraintLayout titleLayout = (ConstraintLayout) ViewFinder.find(rootView, id);
            if (titleLayout == null) {
                break missingId;
            }

            id = ViewIds.cardList;
            LinearLayout subtitleLayout = (LinearLayout) ViewFinder.find(rootView, id);
            if (subtitleLayout == null) {
                break missingId;
            }

            id = ViewIds.cardPrimaryText;
            TextView tvTitle = (TextView) ViewFinder.find(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = ViewIds.cardSecondaryText;
            TextView tvSubtitle = (TextView) ViewFinder.find(rootView, id);
            if (tvSubtitle == null) {
                break missingId;
            }

            // Every local is non-null here. The root is cast again for rootView, which yields the
            // same object already held in root.
            return new PlaceItemBinding(
                    (ConstraintLayout) rootView,
                    ivStatusIcon,
                    root,
                    titleLayout,
                    subtitleLayout,
                    tvTitle,
                    tvSubtitle);
        }
        // Reached only through a break out of the block above.
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the id's full package:type/entry resource name, so the failure
        // points at the exact view the layout lacks.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // @param inflater The LayoutInflater used to inflate this view.

    public static  PlaceItemBinding inflate( LayoutInflater inflater) {
        // No parent, and the view is not attached anywhere.
        return inflate(inflater, null, false);
    }

    // @param inflater The LayoutInflater used to inflate this view.
    // @param parent Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that provides a set of {@link LayoutParams} values for the root of the returned hierarchy (if {@code attachToParent} is false.)
    // @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of {@link LayoutParams} for the root view in the XML.

    public static  PlaceItemBinding inflate(
            LayoutInflater inflater,  ViewGroup parent, boolean attachToParent) {

        // The view is inflated unattached and added afterwards when requested, so parent must not
        // be null in that case.
        View root = inflater.inflate(LayoutIds.placeItem, parent, false);
        // Adding the row after inflation keeps root as the row itself. Inflating with
        // attachToParent true would return the parent, and bind would then search the wrong view.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
