/*
 * Binds the purchase_starting layout. bind looks up eight ids in one array loop and throws on the
 * first one that is missing. The constructor then takes the first seven views by position and the
 * eighth, cast to TextView, as the price. inflate always passes no parent, so the root's layout_
 * attributes are not turned into layout params.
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
 * Holds the daily lifetime paywall: the upgrade and premium layouts, the lifetime card with its
 * price, and the close, buy, restore and privacy buttons.
 */
public final class PurchaseStartingBinding {
    private final FrameLayout rootView;

    public final View layoutUpgrade;

    public final View layoutPremium;

    public final View btnClose;

    public final View btnBuyLifetime;

    public final View cardLifetime;

    public final View btnRestore;

    public final View btnPrivacyPolicy;

    public final TextView tvLifetimePrice;

    /**
     * views must follow the id order in bind: index 0 is layoutUpgrade and index 6 is
     * btnPrivacyPolicy. Index 7 is not read here.
     */
    private PurchaseStartingBinding(FrameLayout rootView, View[] views, TextView tvLifetimePrice) {
        this.rootView = rootView;
        this.layoutUpgrade = views[0];
        this.layoutPremium = views[1];
        this.btnClose = views[2];
        this.btnBuyLifetime = views[3];
        this.cardLifetime = views[4];
        this.btnRestore = views[5];
        this.btnPrivacyPolicy = views[6];
        this.tvLifetimePrice = tvLifetimePrice;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static PurchaseStartingBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(LayoutIds.purchase_starting, null, false));
    }

    public static PurchaseStartingBinding bind(View rootView) {
        // This order is the contract with the constructor. Inserting an id shifts every index
        // after it, including the price at 7.
        int[] ids = {ViewIds.layoutUpgrade, ViewIds.layoutPremium, ViewIds.btnClose, ViewIds.btnBuyLifetime,
                ViewIds.cardLifetime, ViewIds.btnRestore, ViewIds.btnPrivacyPolicy, ViewIds.tvLifetimePrice};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewFinder.find(rootView, ids[i]);
            if (views[i] == null) {
                String missingId = rootView.getResources().getResourceName(ids[i]);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
        // views[7] is the view found for tvLifetimePrice. Anything other than a TextView there
        // throws ClassCastException.
        return new PurchaseStartingBinding((FrameLayout) rootView, views, (TextView) views[7]);
    }
}
