package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the onboarding screen: two included steps, each a nested binding.
 */
public final class ActivityOnBoardingBinding {
    private final FrameLayout rootView;

    public final FirstStep firstStep;

    public final SecondStep secondStep;

    private ActivityOnBoardingBinding(FrameLayout rootView, FirstStep firstStep, SecondStep secondStep) {
        this.rootView = rootView;
        this.firstStep = firstStep;
        this.secondStep = secondStep;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityOnBoardingBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(LayoutIds.activity_on_boarding, null, false));
    }

    public static ActivityOnBoardingBinding bind(View rootView) {
        return new ActivityOnBoardingBinding((FrameLayout) rootView,
                FirstStep.bind(require(rootView, ViewIds.firstStep)),
                SecondStep.bind(require(rootView, ViewIds.secondStep)));
    }

    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }

    /** The first step: the animation with its controls and the Next button. */
    public static final class FirstStep {
        public final View controls;

        public final View nextButton;

        public final LottieAnimationView animationView;

        private FirstStep(View controls, View nextButton, LottieAnimationView animationView) {
            this.controls = controls;
            this.nextButton = nextButton;
            this.animationView = animationView;
        }

        static FirstStep bind(View step) {
            return new FirstStep(require(step, ViewIds.controls), require(step, ViewIds.nextButton),
                    (LottieAnimationView) require(step, ViewIds.animationView));
        }
    }

    /** The second step: its controls with the Back and Start buttons. */
    public static final class SecondStep {
        public final View controls;

        public final View backButton;

        public final View startButton;

        private SecondStep(View controls, View backButton, View startButton) {
            this.controls = controls;
            this.backButton = backButton;
            this.startButton = startButton;
        }

        static SecondStep bind(View step) {
            return new SecondStep(require(step, ViewIds.controls), require(step, ViewIds.backButton),
                    require(step, ViewIds.startButton));
        }
    }
}
