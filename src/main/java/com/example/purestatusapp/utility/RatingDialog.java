/*
 * Shows a five-star rating dialog in which each star tap sets the rating and checked stars, and
 * updateRatingViews then redraws the image, texts and submit state to match. Submit is enabled
 * only once a rating above zero is chosen. Pressing it closes the dialog, logs an analytics event
 * named after the rating, and then sends a five-star rating to the store listing or answers a
 * lower one with a feedback toast. View fields are bound in onCreate, so the other methods rely on
 * it having run.
 */
package com.example.purestatusapp.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.example.purestatusapp.utility.rateView.StarCheckView;
import com.google.firebase.analytics.FirebaseAnalytics;

import res.DrawableRes;
import res.LayoutIds;
import res.StringRes;
import res.StyleRes;
import res.ViewIds;

public class RatingDialog extends Dialog implements View.OnClickListener {
    public Activity activity;
    public StarCheckView star1, star2, star3, star4, star5;
    /**
     * Selected star count, kept between 0 and 5 by onClick; 0 means nothing is chosen and keeps
     * submit disabled.
     */
    public int rating = 0;
    LinearLayout submitButton;
    TextView titleText, descriptionText, subtitleText;
    AppCompatTextView hintText;
    ImageView ratingImage;

    public RatingDialog(Activity activity) {
        // The activity is kept for starting intents, reading strings and logging analytics.
        super(activity, StyleRes.rating_dialog_style);
        this.activity = activity;
    }

    private void openPlayStore() {
        try {
            // Tries the store app's market URI first; if no activity handles it, the web listing
            // is tried, and a failure there is silently dropped.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=hd.clear.status.app.clearstatus")));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=hd.clear.status.app.clearstatus")));
            } catch (Exception exception) {
            }
        }
    }

    public void updateRatingViews(){
        // Any exception is swallowed, so a call before onCreate has bound the views (fields still
        // null) changes nothing instead of crashing.
        try {
            if (rating != 0) {
                submitButton.setEnabled(true);
                titleText.setAlpha(1);
                submitButton.setAlpha(1);
                hintText.setVisibility(View.GONE);
                subtitleText.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.VISIBLE);
                // Ratings 1 to 3 share the low subtitle and description and differ only in image;
                // 4 switches to the high texts, and 5 also uses the top title label.
                if (rating == 1) {
                    ratingImage.setImageResource(DrawableRes.rating_image_1);
                    titleText.setText(StringRes.rate_label);
                    subtitleText.setText(StringRes.rating_low_subtitle);
                    descriptionText.setText(StringRes.rating_low_description);
                } else if (rating == 2) {
                    ratingImage.setImageResource(DrawableRes.rating_image_2);
                    titleText.setText(StringRes.rate_label);
                    subtitleText.setText(StringRes.rating_low_subtitle);
                    descriptionText.setText(StringRes.rating_low_description);
                } else if (rating == 3) {
                    ratingImage.setImageResource(DrawableRes.rating_image_3);
                    titleText.setText(StringRes.rate_label);
                    subtitleText.setText(StringRes.rating_low_subtitle);
                    descriptionText.setText(StringRes.rating_low_description);
                } else if (rating == 4) {
                    ratingImage.setImageResource(DrawableRes.rating_image_4);
                    titleText.setText(StringRes.rate_label);
                    subtitleText.setText(StringRes.rating_high_subtitle);
                    descriptionText.setText(StringRes.rating_high_description);
                } else if (rating == 5) {
                    ratingImage.setImageResource(DrawableRes.rating_image_5);
                    titleText.setText(StringRes.rate_label_top);
                    subtitleText.setText(StringRes.rating_high_subtitle);
                    descriptionText.setText(StringRes.rating_high_description);
                }
            } else {
                // Back at zero, the hint returns and the subtitle and description become GONE, not
                // INVISIBLE as in onCreate, so they stop reserving layout space.
                submitButton.setEnabled(false);
                titleText.setAlpha(0.5f);
                submitButton.setAlpha(0.5f);
                hintText.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
            }
        } catch (Exception e) { }

    }

    @Override
    public void onClick(View view) {
        // Each star branch keeps one rule: tapping a star other than the current rating selects it
        // and checks it and every star to its left, while tapping the star equal to the current
        // rating lowers the rating by one and unchecks only that star.
        int id = view.getId();
        if (id == ViewIds.star_1) {
            // Tapping star 1 at rating 1 drops the rating to 0, which disables submit again
            // through updateRatingViews.
            if (rating == 1) {
                rating = 0;
                star1.setCheck(false);
            } else {
                rating = 1;
                star1.setCheck(true);
                star2.setCheck(false);
                star3.setCheck(false);
                star4.setCheck(false);
                star5.setCheck(false);
            }
            updateRatingViews();
        } else if (id == ViewIds.star_2) {
            if (rating == 2) {
                rating = 1;
                star2.setCheck(false);
            } else {
                rating = 2;
                star1.setCheck(true);
                star2.setCheck(true);
                star3.setCheck(false);
                star4.setCheck(false);
                star5.setCheck(false);
            }
            updateRatingViews();
        } else if (id == ViewIds.star_3) {
            // Example: at rating 3, tapping star 3 gives rating 2 with stars 1 and 2 still
            // checked; tapping star 5 next gives rating 5 with all five checked.
            if (rating == 3) {
                rating = 2;
                star3.setCheck(false);
            } else {
                rating = 3;
                star1.setCheck(true);
                star2.setCheck(true);
                star3.setCheck(true);
                star4.setCheck(false);
                star5.setCheck(false);
            }
            updateRatingViews();
        } else if (id == ViewIds.star_4) {
            if (rating == 4) {
                rating = 3;
                star4.setCheck(false);
            } else {
                rating = 4;
                star1.setCheck(true);
                star2.setCheck(true);
                star3.setCheck(true);
                star4.setCheck(true);
                star5.setCheck(false);
            }
            updateRatingViews();
        } else if (id == ViewIds.star_5) {
            if (rating == 5) {
                rating = 4;
                star5.setCheck(false);
            } else {
                rating = 5;
                star1.setCheck(true);
                star2.setCheck(true);
                star3.setCheck(true);
                star4.setCheck(true);
                star5.setCheck(true);
            }
            updateRatingViews();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelable, so the back key closes the dialog without any rating being logged.
        setCancelable(true);
        setContentView(LayoutIds.dialog_rating);
        ratingImage = findViewById(ViewIds.rating_image);
        submitButton = findViewById(ViewIds.rate_button);
        titleText = findViewById(ViewIds.rate_button_text);
        subtitleText = findViewById(ViewIds.rating_subtitle);
        hintText = findViewById(ViewIds.rating_hint);
        descriptionText = findViewById(ViewIds.rating_description);
        star1 = findViewById(ViewIds.star_1);
        star2 = findViewById(ViewIds.star_2);
        star3 = findViewById(ViewIds.star_3);
        star4 = findViewById(ViewIds.star_4);
        star5 = findViewById(ViewIds.star_5);
        // The starting state matches rating 0: default image, hint shown, and submit disabled and
        // dimmed to half alpha; subtitle and description are INVISIBLE, keeping their space until
        // the first star tap.
        ratingImage.setImageResource(DrawableRes.rating_image_default);
        hintText.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.INVISIBLE);
        descriptionText.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(false);
        titleText.setAlpha(0.5f);
        submitButton.setAlpha(0.5f);
        // Only this initial title is upper-cased; updateRatingViews later sets title resources as
        // they stand.
        titleText.setText(activity.getResources().getString(StringRes.rate_label).toUpperCase());
        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The dialog is dismissed before logging and navigation, so it closes even if
                    // a later step throws; those exceptions are swallowed.
                    RatingDialog.this.dismiss();
                    // Only a full 5 goes to the store; because submit is enabled only for nonzero
                    // ratings, the else branch sees 1 to 4.
                    if (rating >= 5) {
                        Bundle bundle = new Bundle();
                        // The event name and its single parameter key and value are all
                        // app_rating_ followed by the rating, for example app_rating_4.
                        bundle.putString("app_rating_" + rating, "app_rating_" + rating);
                        FirebaseAnalytics.getInstance(activity).logEvent("app_rating_" + rating, bundle);
                        openPlayStore();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("app_rating_" + rating, "app_rating_" + rating);
                        FirebaseAnalytics.getInstance(activity).logEvent("app_rating_" + rating, bundle);
                        Toast.makeText(activity, activity.getResources().getString(StringRes.rating_feedback_message), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
