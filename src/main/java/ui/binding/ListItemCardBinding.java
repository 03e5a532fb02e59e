/*
 * Binds a list-item card layout whose root is a LinearLayout and keeps final references to its
 * cards, frames, inner layouts, divider and four text views. The inflate overloads create the tree
 * and hand its root to bind. bind resolves each required child in turn, stops at the first one
 * that is missing, and passes everything to the private constructor. getRoot then returns the root
 * for attaching or for adapter use.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

public final class ListItemCardBinding {
    /**
     * Holds the same object as layoutB, because bind uses the root view for both.
     */
    private final LinearLayout rootView;

    public final FrameLayout container;

    public final CardView card1;

    public final CardView card2;

    public final FrameLayout frame2;

    public final LinearLayout layoutA;

    public final LinearLayout layoutB;

    public final LinearLayout layoutC;

    public final CardView card3;

    public final View divider;

    public final TextView titleView;

    public final TextView subtitleView;

    public final TextView detailView;

    public final TextView footerView;

    /**
     * Reached only from bind, after every lookup has passed, so each argument is non-null.
     */
    private ListItemCardBinding(@NonNull LinearLayout rootView,
            @NonNull FrameLayout container,
            @NonNull CardView card1,
            @NonNull CardView card2,
            @NonNull FrameLayout frame2,
            @NonNull LinearLayout layoutA,
            @NonNull LinearLayout layoutB,
            @NonNull LinearLayout layoutC,
            @NonNull CardView card3,
            @NonNull View divider,
            @NonNull TextView titleView,
            @NonNull TextView subtitleView,
            @NonNull TextView detailView,
            @NonNull TextView footerView) {
        this.rootView = rootView;
        this.container = container;
        this.card1 = card1;
        this.card2 = card2;
        this.frame2 = frame2;
        this.layoutA = layoutA;
        this.layoutB = layoutB;
        this.layoutC = layoutC;
        this.card3 = card3;
        this.divider = divider;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.detailView = detailView;
        this.footerView = footerView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Creates a detached card that is not yet in any hierarchy; the caller attaches getRoot()
     * later.
     */
    @NonNull
    public static ListItemCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Calling this with attachToParent true and a null parent throws NullPointerException from
     * addView.
     */
    @NonNull
    public static ListItemCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false so that the new card's root comes back rather than the
        // parent; attaching, if requested, happens just after.
        View root = inflater.inflate(LayoutIds.listItemCard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Unlike the row binding, container here is a child found by ID rather than the root. The root
     * serves as layoutB and must be a LinearLayout.
     */
    @NonNull
    public static ListItemCardBinding bind(@NonNull View rootView) {
        // Lookups cast before their null check, so a wrong-typed view throws ClassCastException,
        // while an absent one throws NullPointerException naming its resource. Checks follow field
        // order, so only the first absent view is reported.
        FrameLayout container = (FrameLayout) ViewFinder.find(rootView, ViewIds.container);
        if (container == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.container)));
        }
        CardView card1 = (CardView) ViewFinder.find(rootView, ViewIds.card1);
        if (card1 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.card1)));
        }
        CardView card2 = (CardView) ViewFinder.find(rootView, ViewIds.card2);
        if (card2 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.card2)));
        }
        FrameLayout frame2 = (FrameLayout) ViewFinder.find(rootView, ViewIds.frame2);
        if (frame2 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.frame2)));
        }
        LinearLayout layoutA = (LinearLayout) ViewFinder.find(rootView, ViewIds.layoutA);
        if (layoutA == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.layoutA)));
        }
        // layoutB needs no lookup or check, because it is the root, which bind requires to be
        // non-null.
        LinearLayout layoutB = (LinearLayout) rootView;
        LinearLayout layoutC = (LinearLayout) ViewFinder.find(rootView, ViewIds.layoutC);
        if (layoutC == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.layoutC)));
        }
        CardView card3 = (CardView) ViewFinder.find(rootView, ViewIds.card3);
        if (card3 == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.card3)));
        }
        // divider stays a plain View with no cast, so any view class under this ID is accepted.
        View divider = ViewFinder.find(rootView, ViewIds.divider);
        if (divider == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.divider)));
        }
        // The text views are found by the generic IDs text1 to text4 and stored as title,
        // subtitle, detail and footer, in that order.
        TextView titleView = (TextView) ViewFinder.find(rootView, ViewIds.text1);
        if (titleView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.text1)));
        }
        TextView subtitleView = (TextView) ViewFinder.find(rootView, ViewIds.text2);
        if (subtitleView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.text2)));
        }
        TextView detailView = (TextView) ViewFinder.find(rootView, ViewIds.text3);
        if (detailView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.text3)));
        }
        TextView footerView = (TextView) ViewFinder.find(rootView, ViewIds.text4);
        if (footerView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ViewIds.text4)));
        }
        // layoutB appears twice, first as the private root and again as the public field.
        return new ListItemCardBinding(layoutB, container, card1, card2, frame2, layoutA, layoutB, layoutC, card3, divider, titleView, subtitleView, detailView, footerView);
    }
}
