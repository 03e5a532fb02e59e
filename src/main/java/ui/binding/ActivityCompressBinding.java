/*
 * Holds typed references to the video compress screen's views, each looked up once when the
 * binding is built. inflate creates the layout without a parent and hands its root to bind, which
 * runs the private constructor. Every view is required, so the first id that is not found ends
 * construction with an exception naming it. The caller then attaches getRoot() to the screen
 * itself.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.gms.ads.AdView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * The video compress screen: the plan and limit labels, the thumbnail, the slice length and split
 * choices, the slice grid, the tips card, the upload and send panels, the buttons and the banner.
 */
public final class ActivityCompressBinding {
    /**
     * The same view that bind received, kept with its LinearLayout type.
     */
    private final LinearLayout rootView;

    public final AdView adView;
    public final View btnCancel;
    public final View btnDone;
    public final View btnNextStep;
    public final View btnSendWhatsapp;
    public final View btnStart;
    public final View btnUpgrade;
    public final View cardStep;
    public final CheckBox cbSplit;
    public final SegmentedButtonGroup durationSelector;
    public final ImageView ivThumbnail;
    public final View layoutAds;
    public final View layoutAdsFree;
    public final View layoutBanner;
    public final View layoutDuration;
    public final View layoutProcessing;
    public final View layoutSend;
    public final ConstraintLayout layoutSlices;
    public final View layoutSplit;
    public final View layoutStep;
    public final View layoutUploading;
    public final RecyclerView rvSlices;
    public final TextView tvLimit;
    public final TextView tvPremium;
    public final TextView tvStepCount;
    public final TextView tvStepText;
    public final TextView tvUploadProgress;

    private ActivityCompressBinding(View rootView) {
        // This cast runs before any lookup, so a root of another type fails with
        // ClassCastException before any view is checked.
        this.rootView = (LinearLayout) rootView;
        // Lookups run in field order. If btnCancel is absent, adView has already been found, the
        // message names btnCancel, and no later id is checked.
        adView = (AdView) require(rootView, ViewIds.adView);
        btnCancel = require(rootView, ViewIds.btnCancel);
        btnDone = require(rootView, ViewIds.btnDone);
        btnNextStep = require(rootView, ViewIds.btnNextStep);
        btnSendWhatsapp = require(rootView, ViewIds.btnSendWhatsapp);
        btnStart = require(rootView, ViewIds.btnStart);
        btnUpgrade = require(rootView, ViewIds.btnUpgrade);
        cardStep = require(rootView, ViewIds.cardStep);
        // Typed fields are cast after require's null check, so a view of the wrong class throws
        // ClassCastException instead of the missing-view error.
        cbSplit = (CheckBox) require(rootView, ViewIds.cbSplit);
        durationSelector = (SegmentedButtonGroup) require(rootView, ViewIds.durationSelector);
        ivThumbnail = (ImageView) require(rootView, ViewIds.ivThumbnail);
        layoutAds = require(rootView, ViewIds.layoutAds);
        layoutAdsFree = require(rootView, ViewIds.layoutAdsFree);
        layoutBanner = require(rootView, ViewIds.layoutBanner);
        layoutDuration = require(rootView, ViewIds.layoutDuration);
        layoutProcessing = require(rootView, ViewIds.layoutProcessing);
        layoutSend = require(rootView, ViewIds.layoutSend);
        layoutSlices = (ConstraintLayout) require(rootView, ViewIds.layoutSlices);
        layoutSplit = require(rootView, ViewIds.layoutSplit);
        layoutStep = require(rootView, ViewIds.layoutStep);
        layoutUploading = require(rootView, ViewIds.layoutUploading);
        rvSlices = (RecyclerView) require(rootView, ViewIds.rvSlices);
        tvLimit = (TextView) require(rootView, ViewIds.tvLimit);
        tvPremium = (TextView) require(rootView, ViewIds.tvPremium);
        tvStepCount = (TextView) require(rootView, ViewIds.tvStepCount);
        tvStepText = (TextView) require(rootView, ViewIds.tvStepText);
        tvUploadProgress = (TextView) require(rootView, ViewIds.tvUploadProgress);
    }

    /**
     * Returns the root for the caller to attach, for example as the screen's content view.
     */
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCompressBinding inflate(LayoutInflater inflater) {
        // With no parent given, the inflater attaches nothing, so the returned root stays detached
        // until the caller adds it.
        return bind(inflater.inflate(LayoutIds.activity_compress, null, false));
    }

    public static ActivityCompressBinding bind(View rootView) {
        return new ActivityCompressBinding(rootView);
    }

    /**
     * Turns a failed lookup into a NullPointerException whose message carries the id's full
     * resource name rather than its number.
     */
    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
