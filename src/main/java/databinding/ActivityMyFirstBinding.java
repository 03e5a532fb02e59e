package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the splash screen's views: the Lottie animation over a plain root.
 */
public final class ActivityMyFirstBinding {
    private final FrameLayout rootView;

    public final LottieAnimationView animationView;

    private ActivityMyFirstBinding(FrameLayout rootView, LottieAnimationView animationView) {
        this.rootView = rootView;
        this.animationView = animationView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMyFirstBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(LayoutIds.activity_my_first, null, false));
    }

    public static ActivityMyFirstBinding bind(View rootView) {
        LottieAnimationView animationView = (LottieAnimationView) ViewFinder.find(rootView, ViewIds.animationView);
        if (animationView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.animationView)));
        }
        return new ActivityMyFirstBinding((FrameLayout) rootView, animationView);
    }
}
