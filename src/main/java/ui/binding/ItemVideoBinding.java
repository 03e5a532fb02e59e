/*
 * Gives a video cell typed handles to its thumbnail, play mark, selection overlay, save badge and
 * badge background. inflate builds the tree from LayoutIds.itemVideo and hands it to bind, which
 * resolves the five children through require. Unlike ItemImageBinding, there is no one-argument
 * inflate, so callers always pass a parent and an attach flag.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds a video cell's views: the same ids as ItemImageBinding, with the play mark shown.
 */
public final class ItemVideoBinding {
    private final ConstraintLayout rootView;

    public final AppCompatImageView thumbnail;

    public final AppCompatImageView playIcon;

    public final AppCompatImageView selectedOverlay;

    public final AppCompatImageView saveButton;

    public final RelativeLayout saveBackground;

    private ItemVideoBinding(ConstraintLayout rootView, AppCompatImageView thumbnail, AppCompatImageView playIcon,
            AppCompatImageView selectedOverlay, AppCompatImageView saveButton, RelativeLayout saveBackground) {
        this.rootView = rootView;
        this.thumbnail = thumbnail;
        this.playIcon = playIcon;
        this.selectedOverlay = selectedOverlay;
        this.saveButton = saveButton;
        this.saveBackground = saveBackground;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * The parent supplies layout params only. addView runs separately so bind still receives the
     * cell's own root.
     */
    public static ItemVideoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.itemVideo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemVideoBinding bind(View rootView) {
        // The ConstraintLayout cast comes first in argument order, so a wrong root type throws
        // before any lookup, unlike ItemImageBinding, which casts last. panelB is never looked up,
        // so a video layout may omit it.
        return new ItemVideoBinding((ConstraintLayout) rootView,
                (AppCompatImageView) require(rootView, ViewIds.imageA),
                (AppCompatImageView) require(rootView, ViewIds.imageB),
                (AppCompatImageView) require(rootView, ViewIds.imageC),
                (AppCompatImageView) require(rootView, ViewIds.imageD),
                (RelativeLayout) require(rootView, ViewIds.panelA));
    }

    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
