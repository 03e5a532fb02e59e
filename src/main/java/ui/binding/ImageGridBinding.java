package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Typed handles to the image grid layout's four images and two panels. Each is non-null after
 * bind.
 */
public final class ImageGridBinding {
    private final ConstraintLayout rootView;

    public final AppCompatImageView imageA;

    public final AppCompatImageView imageB;

    public final AppCompatImageView imageC;

    public final AppCompatImageView imageD;

    public final RelativeLayout panelA;

    public final RelativeLayout panelB;

    private ImageGridBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatImageView imageA, @NonNull AppCompatImageView imageB,
            @NonNull AppCompatImageView imageC, @NonNull AppCompatImageView imageD,
            @NonNull RelativeLayout panelA, @NonNull RelativeLayout panelB) {
        this.rootView = rootView;
        this.imageA = imageA;
        this.imageB = imageB;
        this.imageC = imageC;
        this.imageD = imageD;
        this.panelA = panelA;
        this.panelB = panelB;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImageGridBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates unattached with no parent, so the caller adds the returned root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImageGridBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is kept out of inflation so bind gets the grid root. attachToParent true with
        // a null parent throws at addView.
        View root = inflater.inflate(LayoutIds.imageGrid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup runs in order, and the first missing view throws a NullPointerException with its
     * resource name. A view of another class throws ClassCastException instead.
     */
    @NonNull
    public static ImageGridBinding bind(@NonNull View rootView) {
        AppCompatImageView imageA = (AppCompatImageView) ViewFinder.find(rootView, ViewIds.imageA);
        if (imageA == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.imageA)));
        }
        AppCompatImageView imageB = (AppCompatImageView) ViewFinder.find(rootView, ViewIds.imageB);
        if (imageB == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.imageB)));
        }
        AppCompatImageView imageC = (AppCompatImageView) ViewFinder.find(rootView, ViewIds.imageC);
        if (imageC == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.imageC)));
        }
        AppCompatImageView imageD = (AppCompatImageView) ViewFinder.find(rootView, ViewIds.imageD);
        if (imageD == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.imageD)));
        }
        RelativeLayout panelA = (RelativeLayout) ViewFinder.find(rootView, ViewIds.panelA);
        if (panelA == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.panelA)));
        }
        RelativeLayout panelB = (RelativeLayout) ViewFinder.find(rootView, ViewIds.panelB);
        if (panelB == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.panelB)));
        }
        // The root is cast only here, after every child is found. A root that is not a
        // ConstraintLayout therefore throws ClassCastException only once all six lookups succeed.
        return new ImageGridBinding((ConstraintLayout) rootView, imageA, imageB, imageC, imageD, panelA, panelB);
    }
}
