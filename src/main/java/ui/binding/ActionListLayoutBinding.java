package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the actionListLayout views. It uses the same emptyState, contentLayout, listRecycler,
 * swipeRefresh and listTitle ids as ListScreenLayoutBinding.
 */
public final class ActionListLayoutBinding {
    private final LinearLayout rootView;

    public final AppCompatButton actionButton;

    public final EmptyStateLayoutBinding emptyState;

    public final LinearLayout contentLayout;

    public final RecyclerView recyclerView;

    public final SwipeRefreshLayout swipeRefresh;

    public final TextView titleText;

    private ActionListLayoutBinding(
            LinearLayout rootView,
            AppCompatButton btnAction,
            EmptyStateLayoutBinding emptyState,
            LinearLayout layout,
            RecyclerView rvTokens,
            SwipeRefreshLayout srlTokens,
            TextView tvHeader) {
        this.rootView = rootView;
        this.actionButton = btnAction;
        this.emptyState = emptyState;
        this.contentLayout = layout;
        this.recyclerView = rvTokens;
        this.swipeRefresh = srlTokens;
        // titleText holds the view found under ViewIds.listTitle.
        this.titleText = tvHeader;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static  ActionListLayoutBinding bind( View rootView) {

        // id keeps the last id tried, so the exception below names the missing view.
        int id;
        missingId: {
            id = ViewIds.actionButton;
            AppCompatButton btnAction = (AppCompatButton) ViewFinder.find(rootView, id);
            if (btnAction == null) {
                break missingId;
            }

            id = ViewIds.emptyState;
            // Only the included view itself is checked here. EmptyStateLayoutBinding.bind does its
            // own lookups.
            View emptyStateView = ViewFinder.find(rootView, id);
            if (emptyStateView == null) {
                break missingId;
            }
            // Exceptions from the nested bind are not caught and leave this method directly.
            EmptyStateLayoutBinding emptyState = EmptyStateLayoutBinding.bind(emptyStateView);

            id = ViewIds.contentLayout;
            LinearLayout layout = (LinearLayout) ViewFinder.find(rootView, id);
            if (layout == null) {
                break missingId;
            }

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
            TextView tvHeader = (TextView) ViewFinder.find(rootView, id);
            if (tvHeader == null) {
                break missingId;
            }

            return new ActionListLayoutBinding(
                    (LinearLayout) rootView,
                    btnAction,
                    emptyState,
                    layout,
                    rvTokens,
                    srlTokens,
                    tvHeader);
        }
        // Reached only through a break out of the block above.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // @param inflater The LayoutInflater used to inflate this view.

    public static  ActionListLayoutBinding inflate( LayoutInflater inflater) {
        // No parent, and the view is not attached anywhere.
        return inflate(inflater, null, false);
    }

    // @param inflater The LayoutInflater used to inflate this view.
    // @param parent Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that provides a set of {@link LayoutParams} values for the root of the returned hierarchy (if {@code attachToParent} is false.)
    // @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of {@link LayoutParams} for the root view in the XML.

    public static  ActionListLayoutBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {

        // The view is inflated unattached and added afterwards, so parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(LayoutIds.actionListLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
