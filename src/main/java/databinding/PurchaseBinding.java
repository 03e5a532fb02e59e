package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the full paywall: the purchase and premium layouts, the offer timer bar, the weekly, monthly, free-trial,
 * yearly and lifetime plans with their labels and prices, and the back, restore and privacy buttons.
 */
public final class PurchaseBinding {
    private final FrameLayout rootView;

    public final View purchaseLayout;

    public final View premiumLayout;

    public final View llTimer;

    public final View btnBack;

    public final View weeklyPlan;

    public final View monthlyPlan;

    public final View yearlyPlan;

    public final View lifetimePlan;

    public final View freeTrialPlan;

    public final View weeklyLabel;

    public final View monthlyLabel;

    public final View yearlyLabel;

    public final View lifetimeLabel;

    public final View restorePurchase;

    public final View privacyPolicy;

    public final TextView tvMainTimer;

    public final TextView tvLifeTimeOffer;

    public final TextView txtAmountLifetime;

    public final TextView tvOfferWeeklyPrice;

    public final TextView txtAmountWeekly;

    public final TextView tvMonthlyOfferPrice;

    public final TextView txtAmountMonthly;

    public final TextView tvYearlyOfferPrice;

    public final TextView txtAmountYearly;

    public final TextView freeTrialText;

    public final TextView weeklyDiscountText;

    public final TextView yearlyDiscountText;

    private PurchaseBinding(FrameLayout rootView, View[] views) {
        this.rootView = rootView;
        this.purchaseLayout = views[0];
        this.premiumLayout = views[1];
        this.llTimer = views[2];
        this.btnBack = views[3];
        this.weeklyPlan = views[4];
        this.monthlyPlan = views[5];
        this.yearlyPlan = views[6];
        this.lifetimePlan = views[7];
        this.freeTrialPlan = views[8];
        this.weeklyLabel = views[9];
        this.monthlyLabel = views[10];
        this.yearlyLabel = views[11];
        this.lifetimeLabel = views[12];
        this.restorePurchase = views[13];
        this.privacyPolicy = views[14];
        this.tvMainTimer = (TextView) views[15];
        this.tvLifeTimeOffer = (TextView) views[16];
        this.txtAmountLifetime = (TextView) views[17];
        this.tvOfferWeeklyPrice = (TextView) views[18];
        this.txtAmountWeekly = (TextView) views[19];
        this.tvMonthlyOfferPrice = (TextView) views[20];
        this.txtAmountMonthly = (TextView) views[21];
        this.tvYearlyOfferPrice = (TextView) views[22];
        this.txtAmountYearly = (TextView) views[23];
        this.freeTrialText = (TextView) views[24];
        this.weeklyDiscountText = (TextView) views[25];
        this.yearlyDiscountText = (TextView) views[26];
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static PurchaseBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(LayoutIds.purchase, null, false));
    }

    public static PurchaseBinding bind(View rootView) {
        int[] ids = {ViewIds.purchaseLayout, ViewIds.premiumLayout, ViewIds.llTimer, ViewIds.btnBack,
                ViewIds.weeklyPlan, ViewIds.monthlyPlan, ViewIds.yearlyPlan, ViewIds.lifetimePlan, ViewIds.freeTrialPlan,
                ViewIds.weeklyLabel, ViewIds.monthlyLabel, ViewIds.yearlyLabel, ViewIds.lifetimeLabel,
                ViewIds.restorePurchase, ViewIds.privacyPolicy, ViewIds.tvMainTimer, ViewIds.tvLifeTimeOffer,
                ViewIds.txtAmountLifetime, ViewIds.tvOfferWeeklyPrice, ViewIds.txtAmountWeekly,
                ViewIds.tvMonthlyOfferPrice, ViewIds.txtAmountMonthly, ViewIds.tvYearlyOfferPrice,
                ViewIds.txtAmountYearly, ViewIds.freeTrialText, ViewIds.weeklyDiscountText, ViewIds.yearlyDiscountText};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewFinder.find(rootView, ids[i]);
            if (views[i] == null) {
                String missingId = rootView.getResources().getResourceName(ids[i]);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
        return new PurchaseBinding((FrameLayout) rootView, views);
    }
}
