package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the listScreenLayout views. Two fields are nested bindings built from included views, not
 * plain views.
 */
public final class ListScreenLayoutBinding {
    private final LinearLayout rootView;

    public final TextView headerText;

    public final EmptyStateLayoutBinding emptyState;

    public final LinearLayout contentLayout;

    public final TextRowBinding footerState;

    public final RecyclerView recyclerView;

    public final SwipeRefreshLayout swipeRefresh;

    public final TextView titleText;

    private ListScreenLayoutBinding(
            LinearLayout rootView,
            TextView addressLabelText,
            EmptyStateLayoutBinding emptyState,
            LinearLayout layout,
            TextRowBinding loadingMoreIndicator,
            RecyclerView rvTokens,
            SwipeRefreshLayout srlTokens,
            TextView tokensHeaderText) {
        this.rootView = rootView;
        // headerText holds the view under listHeader, and titleText the one under listTitle.
        this.headerText = addressLabelText;
        this.emptyState = emptyState;
        this.contentLayout = layout;
        this.footerState = loadingMoreIndicator;
        this.recyclerView = rvTokens;
        this.swipeRefresh = srlTokens;
        this.titleText = tokensHeaderText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static  ListScreenLayoutBinding bind( View rootView) {

        // id keeps the last id tried, so the exception below names the missing view.
        int id;
        missingId: {
            id = ViewIds.listHeader;
            TextView addressLabelText = (TextView) ViewFinder.find(rootView, id);
            if (addressLabelText == null) {
                break missingId;
            }

            id = ViewIds.emptyState;
            // Found as a plain View and then passed to EmptyStateLayoutBinding.bind. Failures
            // inside that call are not caught here.
            View emptyStateView = ViewFinder.find(rootView, id);
            if (emptyStateView == null) {
                break missingId;
            }
            EmptyStateLayoutBinding emptyState = EmptyStateLayoutBinding.bind(emptyStateView);

            id = ViewIds.contentLayout;
            LinearLayout layout = (LinearLayout) ViewFinder.find(rootView, id);
            if (layout == null) {
                break missingId;
            }

            id = ViewIds.footerState;
            View loadingMoreView = ViewFinder.find(rootView, id);
            if (loadingMoreView == null) {
                break missingId;
            }
            // As with emptyState, any exception from TextRowBinding.bind leaves this method
            // directly.
            TextRowBinding loadingMoreIndicator = TextRowBinding.bind(loadingMoreView);

            id = ViewIds.listRecycler;
            RecyclerView rvTokens = (RecyclerView) ViewFinder.find(rootView, id);
            if (rvTokens == null) {
                break missingId;
            }

            id = ViewIds.swipeRefresh;
            SwipeRefreshLayout srlTokens = (SwipeRefreshLayout) ViewFinder.find(rootView, id);
            if (srlTokens == null) {
                break missingId;
            }

            id = ViewIds.listTitle;
            TextView tokensHeaderText = (TextView) ViewFinder.find(rootView, id);
            if (tokensHeaderText == null) {
                break missingId;
            }

            return new ListScreenLayoutBinding(
                    (LinearLayout) rootView,
                    addressLabelText,
                    emptyState,
                    layout,
                    loadingMoreIndicator,
                    rvTokens,
                    srlTokens,
                    tokensHeaderText);
        }
        // Reached only through a break. The resource name of the last id tried goes into the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // @param inflater The LayoutInflater used to inflate this view.

    public static  ListScreenLayoutBinding inflate( LayoutInflater inflater) {
        // No parent, and the view is not attached anywhere.
        return inflate(inflater, null, false);
    }

    // @param inflater The LayoutInflater used to inflate this view.
    // @param parent Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that provides a set of {@link LayoutParams} values for the root of the returned hierarchy (if {@code attachToParent} is false.)
    // @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of {@link LayoutParams} for the root view in the XML.

    public static  ListScreenLayoutBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {

        // The view is inflated unattached so bind always gets the layout's own root.
        // attachToParent true requires a non-null parent.
        View root = inflater.inflate(LayoutIds.listScreenLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
