/*
 * Holds typed references to the photo compress screen's views, each found once in the constructor.
 * Only inflate is offered, so the binding always builds its own detached layout from
 * activity_compress_image rather than wrapping an existing view. Every lookup is required, and the
 * first id that is not found stops construction with a NullPointerException naming that id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * The photo compress screen: plan and remaining labels, the first photo's preview, the photo grid,
 * the tips, the upload and send panels, the buttons and the banner.
 */
public final class ActivityCompressImageBinding {
    private final LinearLayout rootView;

    public final View adFrame;
    public final AdView adView;
    public final View btnBack;
    public final View btnCancel;
    public final View btnNextTip;
    public final View btnPrevTip;
    public final View btnSendWhatsApp;
    public final View btnStart;
    public final View btnUpgrade;
    public final ConstraintLayout clContent;
    public final ImageView imgPreview;
    public final View layoutAds;
    public final View layoutFreePlan;
    public final View layoutStatusProgress;
    public final View layoutTips;
    public final View layoutUploaded;
    public final View layoutUploading;
    public final RecyclerView rvMedia;
    public final TextView txtPlan;
    public final TextView txtRemaining;
    public final TextView txtTip;
    public final TextView txtTipCount;
    public final TextView txtUploadStatus;

    private ActivityCompressImageBinding(View rootView) {
        // The root must be a LinearLayout. The cast happens first, so a different root fails
        // before any view is looked up.
        this.rootView = (LinearLayout) rootView;
        // Views are found in field order. An absent btnBack, for example, is reported after
        // adFrame and adView have been found, and nothing after it is checked.
        adFrame = require(rootView, ViewIds.adFrame);
        adView = (AdView) require(rootView, ViewIds.adView);
        btnBack = require(rootView, ViewIds.btnBack);
        btnCancel = require(rootView, ViewIds.btnCancel);
        btnNextTip = require(rootView, ViewIds.btnNextTip);
        btnPrevTip = require(rootView, ViewIds.btnPrevTip);
        btnSendWhatsApp = require(rootView, ViewIds.btnSendWhatsApp);
        btnStart = require(rootView, ViewIds.btnStart);
        btnUpgrade = require(rootView, ViewIds.btnUpgrade);
        // The cast follows require's null check, so a wrong class at clContent throws
        // ClassCastException, not the missing-view message.
        clContent = (ConstraintLayout) require(rootView, ViewIds.clContent);
        imgPreview = (ImageView) require(rootView, ViewIds.imgPreview);
        layoutAds = require(rootView, ViewIds.layoutAds);
        layoutFreePlan = require(rootView, ViewIds.layoutFreePlan);
        layoutStatusProgress = require(rootView, ViewIds.layoutStatusProgress);
        layoutTips = require(rootView, ViewIds.layoutTips);
        layoutUploaded = require(rootView, ViewIds.layoutUploaded);
        layoutUploading = require(rootView, ViewIds.layoutUploading);
        rvMedia = (RecyclerView) require(rootView, ViewIds.rvMedia);
        txtPlan = (TextView) require(rootView, ViewIds.txtPlan);
        txtRemaining = (TextView) require(rootView, ViewIds.txtRemaining);
        txtTip = (TextView) require(rootView, ViewIds.txtTip);
        txtTipCount = (TextView) require(rootView, ViewIds.txtTipCount);
        txtUploadStatus = (TextView) require(rootView, ViewIds.txtUploadStatus);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCompressImageBinding inflate(LayoutInflater inflater) {
        // Passes a null parent and false, so the root is not attached, and the caller places
        // getRoot() on screen.
        return new ActivityCompressImageBinding(inflater.inflate(LayoutIds.activity_compress_image, null, false));
    }

    /**
     * A null lookup becomes an exception carrying the id's resource name, so no field is ever left
     * null.
     */
    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
