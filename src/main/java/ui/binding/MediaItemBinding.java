/*
 * Binds the media_item layout to typed fields. inflate creates the view unattached, adds it to
 * parent only when asked, then hands the root to bind. bind looks up each child by id and throws a
 * NullPointerException naming the first id it cannot find. The root must be a FrameLayout, and the
 * thumbnail and progress children must be an ImageView and a ProgressBar, or a cast throws
 * ClassCastException.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * One cell of the compressors' grids: the thumbnail, the encoding progress bar and the mark shown
 * when the cell is done.
 */
public final class MediaItemBinding {
    private final FrameLayout rootView;

    public final View contentView;

    public final View hiddenView;

    public final ImageView thumbnailImage;

    public final ProgressBar progressBar;

    public final View completedView;

    private MediaItemBinding(FrameLayout rootView, View contentView, View hiddenView, ImageView thumbnailImage,
            ProgressBar progressBar, View completedView) {
        this.rootView = rootView;
        this.contentView = contentView;
        this.hiddenView = hiddenView;
        this.thumbnailImage = thumbnailImage;
        this.progressBar = progressBar;
        this.completedView = completedView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static MediaItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and adding the view afterwards makes bind always get the inflated
        // root; inflating with attachToParent true would return parent instead. When
        // attachToParent is true, parent must not be null.
        View root = inflater.inflate(LayoutIds.media_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MediaItemBinding bind(View rootView) {
        // Java evaluates the arguments left to right, so a wrong root type fails before any
        // lookup. After that, the first missing view in the order content, hidden, thumbnail,
        // progress, completed is the one reported.
        return new MediaItemBinding((FrameLayout) rootView,
                require(rootView, ViewIds.contentView),
                require(rootView, ViewIds.hiddenView),
                (ImageView) require(rootView, ViewIds.thumbnailImage),
                (ProgressBar) require(rootView, ViewIds.progressBar),
                require(rootView, ViewIds.completedView));
    }

    /**
     * getResourceName turns the int id into its package:type/entry name for the exception message.
     */
    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
