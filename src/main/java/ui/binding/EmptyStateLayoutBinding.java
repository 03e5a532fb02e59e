/*
 * bind is the only entry point. It needs a root that already exists and checks it only for
 * loadingView.
 */
package ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Binds the included loading state: the root and its loading view, shown while a list loads.
 */
public final class EmptyStateLayoutBinding {
    private final FrameLayout rootView;

    public final View loadingView;

    private EmptyStateLayoutBinding(FrameLayout rootView, View loadingView) {
        this.rootView = rootView;
        this.loadingView = loadingView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static EmptyStateLayoutBinding bind(View rootView) {
        // The lookup runs before the root is cast. A missing loadingView is therefore reported as
        // NullPointerException even when the root is not a FrameLayout.
        View loadingView = ViewFinder.find(rootView, ViewIds.loadingView);
        if (loadingView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.loadingView)));
        }
        return new EmptyStateLayoutBinding((FrameLayout) rootView, loadingView);
    }
}
