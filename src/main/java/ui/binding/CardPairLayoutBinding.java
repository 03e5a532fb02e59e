package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the cardPairLayout views. bind looks each one up once and stores it in a final field.
 */
public final class CardPairLayoutBinding {
    private final ConstraintLayout rootView;

    public final CardView primaryCard;

    public final CardView secondaryCard;

    public final ConstraintLayout contentLayout;

    public final ProgressBar progressBar;

    public final RecyclerView recyclerView;

    public final TextView titleText;

    public final TextView subtitleText;

    private CardPairLayoutBinding(
            ConstraintLayout rootView,
            CardView cardBottom,
            CardView cardTop,
            ConstraintLayout contentSection,
            ProgressBar loadingIndicator,
            RecyclerView rvContent,
            TextView tvSubtitle,
            TextView tvTitle) {
        this.rootView = rootView;
        // primaryCard gets the view under ViewIds.primaryCard, and secondaryCard the one under
        // ViewIds.secondaryCard.
        this.primaryCard = cardBottom;
        this.secondaryCard = cardTop;
        this.contentLayout = contentSection;
        this.progressBar = loadingIndicator;
        this.recyclerView = rvContent;
        // titleText gets the view found under cardPairTitle, and subtitleText the one under
        // cardPairSubtitle.
        this.titleText = tvTitle;
        this.subtitleText = tvSubtitle;
    }

    public  ConstraintLayout getRoot() {
        return rootView;
    }

    public static  CardPairLayoutBinding bind( View rootView) {

        // id always holds the last id tried. That lets the message after the block name the view
        // that was not found.
        int id;
        // Any break skips the return and falls through to the exception below.
        missingId: {
            id = ViewIds.primaryCard;
            CardView cardBottom = (CardView) ViewFinder.find(rootView, id);
            if (cardBottom == null) {
                break missingId;
            }

            id = ViewIds.secondaryCard;
            CardView cardTop = (CardView) ViewFinder.find(rootView, id);
            if (cardTop == null) {
                break missingId;
            }

            // contentLayout is the root itself. A root that is not a ConstraintLayout throws
            // ClassCastException here, not the missing-view exception.
            ConstraintLayout contentSection = (ConstraintLayout) rootView;

            id = ViewIds.cardPairProgress;
            ProgressBar loadingIndicator = (ProgressBar) ViewFinder.find(rootView, id);
            if (loadingIndicator == null) {
                break missingId;
            }

            id = ViewIds.cardPairList;
            RecyclerView rvContent = (RecyclerView) ViewFinder.find(rootView, id);
            if (rvContent == null) {
                break missingId;
            }

            id = ViewIds.cardPairTitle;
            TextView tvTitle = (TextView) ViewFinder.find(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = ViewIds.cardPairSubtitle;
            TextView tvSubtitle = (TextView) ViewFinder.find(rootView, id);
            if (tvSubtitle == null) {
                break missingId;
            }

            return new CardPairLayoutBinding(
                    (ConstraintLayout) rootView,
                    cardBottom,
                    cardTop,
                    contentSection,
                    loadingIndicator,
                    rvContent,
                    tvSubtitle,
                    tvTitle);
        }
        // Reached only through a break. getResourceName turns the numeric id into a readable
        // resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // @param inflater The LayoutInflater used to inflate this view.

    public static  CardPairLayoutBinding inflate( LayoutInflater inflater) {
        // Inflates with no parent and leaves the view unattached.
        return inflate(inflater, null, false);
    }

    // @param inflater The LayoutInflater used to inflate this view.
    // @param parent Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that provides a set of {@link LayoutParams} values for the root of the returned hierarchy (if {@code attachToParent} is false.)
    // @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of {@link LayoutParams} for the root view in the XML.

    public static  CardPairLayoutBinding inflate(
            LayoutInflater inflater,  ViewGroup parent, boolean attachToParent) {

        // The view is inflated unattached, so bind always receives the layout's own root. When
        // attachToParent is true, parent must not be null.
        View root = inflater.inflate(LayoutIds.cardPairLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
