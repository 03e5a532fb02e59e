/*
 * Wraps the upgrade dialog layout in a set of typed, final view references. inflate creates the
 * tree from LayoutIds.dialog_time_to_upgrade with no parent and passes its root to bind. bind
 * resolves six children through require. Only timerText is narrowed to TextView, so it alone can
 * have its text set through the binding without a cast.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * The time-to-upgrade dialog (home screen and both compressors): the free plan's box with the
 * countdown to the next free status, the pro plan's box that leads to the paywall, and two ways to
 * close it.
 */
public final class DialogTimeToUpgradeBinding {
    private final FrameLayout rootView;

    public final View layoutContent;

    public final View layoutFreePlan;

    public final View layoutProPlan;

    public final TextView timerText;

    public final View btnClose;

    public final View btnCancel;

    private DialogTimeToUpgradeBinding(FrameLayout rootView, View layoutContent, View layoutFreePlan,
            View layoutProPlan, TextView timerText, View btnClose, View btnCancel) {
        this.rootView = rootView;
        this.layoutContent = layoutContent;
        this.layoutFreePlan = layoutFreePlan;
        this.layoutProPlan = layoutProPlan;
        this.timerText = timerText;
        this.btnClose = btnClose;
        this.btnCancel = btnCancel;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * There is no overload that takes a parent. The root is always inflated with no parent and
     * left detached, so the caller attaches it.
     */
    public static DialogTimeToUpgradeBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(LayoutIds.dialog_time_to_upgrade, null, false));
    }

    public static DialogTimeToUpgradeBinding bind(View rootView) {
        // Java evaluates these arguments left to right, so the FrameLayout cast of the root runs
        // before any lookup. The lookups then fail at the first missing id, starting with
        // layoutContent.
        return new DialogTimeToUpgradeBinding((FrameLayout) rootView,
                require(rootView, ViewIds.layoutContent),
                require(rootView, ViewIds.layoutFreePlan),
                require(rootView, ViewIds.layoutProPlan),
                (TextView) require(rootView, ViewIds.timerText),
                require(rootView, ViewIds.btnClose),
                require(rootView, ViewIds.btnCancel));
    }

    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
