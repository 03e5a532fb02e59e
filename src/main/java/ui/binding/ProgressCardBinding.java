/*
 * Binds a progress-card layout whose root is a FrameLayout and keeps final references to three
 * cards, a progress bar and four text views. Inflating builds the tree, and bind then resolves
 * each required child, throws on the first one that is missing, and hands the set to the private
 * constructor. getRoot exposes the root, which the frame field also holds.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

public final class ProgressCardBinding {
    /**
     * The same object as frame, because the root view itself serves as that field.
     */
    private final FrameLayout rootView;

    public final CardView card1;

    public final CardView card2;

    public final FrameLayout frame;

    public final CardView card3;

    public final ProgressBar progressBar;

    public final TextView text1;

    public final TextView text2;

    public final TextView text3;

    public final TextView text4;

    /**
     * Called only by bind once every view has been found, so no argument is null.
     */
    private ProgressCardBinding(@NonNull FrameLayout rootView, @NonNull CardView card1,
            @NonNull CardView card2, @NonNull FrameLayout frame, @NonNull CardView card3,
            @NonNull ProgressBar progressBar, @NonNull TextView text1, @NonNull TextView text2,
            @NonNull TextView text3, @NonNull TextView text4) {
        this.rootView = rootView;
        this.card1 = card1;
        this.card2 = card2;
        this.frame = frame;
        this.card3 = card3;
        this.progressBar = progressBar;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent given, the card is returned detached for the caller to attach.
     */
    @NonNull
    public static ProgressCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because it is passed to addView.
     */
    @NonNull
    public static ProgressCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the card's own root is returned to bind and not the parent.
        View root = inflater.inflate(LayoutIds.progressCard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root must be a FrameLayout, or the cast for frame throws ClassCastException.
     */
    @NonNull
    public static ProgressCardBinding bind(@NonNull View rootView) {
        // The first two cards use their own ID constants, while the third uses ViewIds.card3 and
        // the text views use text1 to text4. Each view is cast before its null check, so a
        // wrong-typed match throws ClassCastException.
        CardView card1 = (CardView) ViewFinder.find(rootView, ViewIds.progressCard1);
        if (card1 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.progressCard1)));
        }
        CardView card2 = (CardView) ViewFinder.find(rootView, ViewIds.progressCard2);
        if (card2 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.progressCard2)));
        }
        // frame is the root itself, so it skips the lookup and the null check.
        FrameLayout frame = (FrameLayout) rootView;
        CardView card3 = (CardView) ViewFinder.find(rootView, ViewIds.card3);
        if (card3 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.card3)));
        }
        // Like every required view, a missing progress bar stops binding with a
        // NullPointerException that names the resource.
        ProgressBar progressBar = (ProgressBar) ViewFinder.find(rootView, ViewIds.progressBar);
        if (progressBar == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.progressBar)));
        }
        TextView text1 = (TextView) ViewFinder.find(rootView, ViewIds.text1);
        if (text1 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.text1)));
        }
        TextView text2 = (TextView) ViewFinder.find(rootView, ViewIds.text2);
        if (text2 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.text2)));
        }
        TextView text3 = (TextView) ViewFinder.find(rootView, ViewIds.text3);
        if (text3 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.text3)));
        }
        TextView text4 = (TextView) ViewFinder.find(rootView, ViewIds.text4);
        if (text4 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.text4)));
        }
        return new ProgressCardBinding(frame, card1, card2, frame, card3, progressBar, text1, text2, text3, text4);
    }
}
