/*
 * Wraps an inflated button-row layout and keeps direct references to its required child views, so
 * callers skip repeated lookups. Both inflate paths build the view tree and pass its root to bind.
 * bind finds each child by ID, throws on the first one that is missing, and passes the results to
 * the private constructor. The public fields are final, so they stay fixed for the life of the
 * binding.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.button.MaterialButton;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

public final class ButtonRowBinding {
    /**
     * The same object that bind also stores in container, because the root view itself serves as
     * that view.
     */
    private final FrameLayout rootView;

    public final MaterialButton primaryButton;

    public final AppCompatButton secondaryButton;

    public final ImageView icon;

    public final FrameLayout container;

    public final LinearLayout actions;

    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView detailText;

    public final TextView footerText;

    /**
     * Only bind calls this, and only after every lookup has succeeded, so no argument is null
     * here.
     */
    private ButtonRowBinding(@NonNull FrameLayout rootView,
            @NonNull MaterialButton primaryButton, @NonNull AppCompatButton secondaryButton,
            @NonNull ImageView icon, @NonNull FrameLayout container,
            @NonNull LinearLayout actions, @NonNull TextView titleText,
            @NonNull TextView subtitleText, @NonNull TextView detailText,
            @NonNull TextView footerText) {
        this.rootView = rootView;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.icon = icon;
        this.container = container;
        this.actions = actions;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.footerText = footerText;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the returned row is detached and the caller must add getRoot() to a
     * hierarchy.
     */
    @NonNull
    public static ButtonRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null whenever attachToParent is true, because it is dereferenced to add
     * the view.
     */
    @NonNull
    public static ButtonRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, because LayoutInflater would otherwise return the parent
        // instead of the new row, and bind needs the row's own root; the parent still shapes the
        // row's layout params.
        View root = inflater.inflate(LayoutIds.buttonRow, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root must be a FrameLayout, or the cast for container throws ClassCastException.
     */
    @NonNull
    public static ButtonRowBinding bind(@NonNull View rootView) {
        // Each lookup casts before its null check. A view that exists under the ID but has another
        // class throws ClassCastException, while an absent one throws NullPointerException. Checks
        // run in field order, so only the first missing view is reported.
        MaterialButton primaryButton = (MaterialButton) ViewFinder.find(rootView, ViewIds.primaryButton);
        if (primaryButton == null) {
            // getResourceName turns the numeric ID into its package:type/entry name, which makes
            // the failure message readable.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.primaryButton)));
        }
        AppCompatButton secondaryButton = (AppCompatButton) ViewFinder.find(rootView, ViewIds.secondaryButton);
        if (secondaryButton == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.secondaryButton)));
        }
        ImageView icon = (ImageView) ViewFinder.find(rootView, ViewIds.icon);
        if (icon == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.icon)));
        }
        // No lookup or null check is needed here, because the root view serves as container.
        FrameLayout container = (FrameLayout) rootView;
        LinearLayout actions = (LinearLayout) ViewFinder.find(rootView, ViewIds.actions);
        if (actions == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.actions)));
        }
        TextView titleText = (TextView) ViewFinder.find(rootView, ViewIds.titleText);
        if (titleText == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.titleText)));
        }
        TextView subtitleText = (TextView) ViewFinder.find(rootView, ViewIds.subtitleText);
        if (subtitleText == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.subtitleText)));
        }
        TextView detailText = (TextView) ViewFinder.find(rootView, ViewIds.detailText);
        if (detailText == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.detailText)));
        }
        TextView footerText = (TextView) ViewFinder.find(rootView, ViewIds.footerText);
        if (footerText == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.footerText)));
        }
        return new ButtonRowBinding(container, primaryButton, secondaryButton, icon, container, actions, titleText, subtitleText, detailText, footerText);
    }
}
