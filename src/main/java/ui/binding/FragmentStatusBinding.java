/*
 * Holds typed, final references to every view of a status viewer page. inflate builds the tree
 * from LayoutIds.fragmentStatus and hands the root to bind, which resolves eleven children through
 * require in the order they are passed. Four of them are narrowed at bind time: imagePreview and
 * saveButton to ImageView, playerView to the ExoPlayer PlayerView, and tooltipContainer to
 * RelativeLayout. Callers can therefore use their specific methods without casting.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds a viewer page: the image preview, the video layout with its player, play mark, progress
 * and tap area, the action buttons and the container the tips are shown in.
 */
public final class FragmentStatusBinding {
    private final FrameLayout rootView;

    public final ImageView imagePreview;

    public final View videoLayout;

    /**
     * Narrowed to PlayerView so a player can be attached to it directly through the binding.
     */
    public final PlayerView playerView;

    public final View playbackToggle;

    public final View playIcon;

    public final View progressBar;

    public final View repostButton;

    public final View shareButton;

    public final ImageView saveButton;

    public final View deleteButton;

    public final RelativeLayout tooltipContainer;

    private FragmentStatusBinding(FrameLayout rootView, ImageView imagePreview, View videoLayout,
            PlayerView playerView, View playbackToggle, View playIcon, View progressBar, View repostButton,
            View shareButton, ImageView saveButton, View deleteButton, RelativeLayout tooltipContainer) {
        this.rootView = rootView;
        this.imagePreview = imagePreview;
        this.videoLayout = videoLayout;
        this.playerView = playerView;
        this.playbackToggle = playbackToggle;
        this.playIcon = playIcon;
        this.progressBar = progressBar;
        this.repostButton = repostButton;
        this.shareButton = shareButton;
        this.saveButton = saveButton;
        this.deleteButton = deleteButton;
        this.tooltipContainer = tooltipContainer;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentStatusBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false even when attachToParent is true, then calls addView. The
     * parent still supplies layout params, and bind always gets the page's own root.
     * attachToParent true with a null parent throws at addView.
     */
    public static FragmentStatusBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.fragmentStatus, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentStatusBinding bind(View rootView) {
        // The FrameLayout cast of the root is evaluated first, before any lookup. Each later
        // argument either finds its view or throws, and a view of another class in any narrowed
        // position throws ClassCastException.
        return new FragmentStatusBinding((FrameLayout) rootView,
                (ImageView) require(rootView, ViewIds.imagePreview),
                require(rootView, ViewIds.videoLayout),
                (PlayerView) require(rootView, ViewIds.playerView),
                require(rootView, ViewIds.playbackToggle),
                require(rootView, ViewIds.playIcon),
                require(rootView, ViewIds.progressBar),
                require(rootView, ViewIds.repostButton),
                require(rootView, ViewIds.shareButton),
                (ImageView) require(rootView, ViewIds.saveButton),
                require(rootView, ViewIds.deleteButton),
                (RelativeLayout) require(rootView, ViewIds.tooltipContainer));
    }

    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
