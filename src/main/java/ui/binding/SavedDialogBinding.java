/*
 * Binds the savedDialog layout. inflate creates it unattached, adds it to parent only when asked,
 * and hands the root to bind. bind requires a LottieAnimationView under animationView and a
 * FrameLayout root. The one-argument inflate passes no parent and false, so nothing is attached.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the "saved" dialog: its Lottie animation.
 */
public final class SavedDialogBinding {
    private final FrameLayout rootView;

    public final LottieAnimationView animationView;

    private SavedDialogBinding(FrameLayout rootView, LottieAnimationView animationView) {
        this.rootView = rootView;
        this.animationView = animationView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static SavedDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SavedDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached keeps the returned view as the dialog root that bind needs. With
        // attachToParent true, parent must be non-null.
        View root = inflater.inflate(LayoutIds.savedDialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SavedDialogBinding bind(View rootView) {
        LottieAnimationView animationView = (LottieAnimationView) ViewFinder.find(rootView, ViewIds.animationView);
        if (animationView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.animationView)));
        }
        // The root is cast only after the lookup, so a missing animation view is reported before a
        // wrong root type.
        return new SavedDialogBinding((FrameLayout) rootView, animationView);
    }
}
