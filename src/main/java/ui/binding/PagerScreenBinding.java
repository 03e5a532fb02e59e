/*
 * Binds the pager screen layout in the same pattern: inflate builds the tree from
 * LayoutIds.pager_screen, optionally attaches it, and passes it to bind. bind looks up seven views
 * by id, stops at the first missing one, and throws a NullPointerException that names it.
 * contentLayout is not looked up; it is the root itself.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdView;

import viewutil.ViewFinder;
import res.LayoutIds;
import res.ViewIds;

public final class PagerScreenBinding {
    /**
     * Returned by getRoot. It is typed RelativeLayout because bind casts the root to that class.
     */
    private final RelativeLayout rootView;
    /**
     * The Google Mobile Ads AdView class. The element at banner_ad must be an AdView, or the cast
     * in bind throws.
     */
    public final AdView bannerAd;
    public final ImageView logoImage;
    public final LinearLayout tabLayout;
    /**
     * Always the same object as rootView, because bind assigns the root here instead of looking up
     * an id.
     */
    public final RelativeLayout contentLayout;
    public final RelativeLayout overlayLayout;
    public final LinearLayout bottomLayout;
    /**
     * Filled from the pager_title id.
     */
    public final TextView titleText;
    public final ViewPager2 pager;

    private PagerScreenBinding(
        RelativeLayout rootView,
        AdView bannerAd,
        ImageView logoImage,
        LinearLayout tabLayout,
        RelativeLayout contentLayout,
        RelativeLayout overlayLayout,
        LinearLayout bottomLayout,
        TextView titleText,
        ViewPager2 pager
    ) {
        this.rootView = rootView;
        this.bannerAd = bannerAd;
        this.logoImage = logoImage;
        this.tabLayout = tabLayout;
        this.contentLayout = contentLayout;
        this.overlayLayout = overlayLayout;
        this.bottomLayout = bottomLayout;
        this.titleText = titleText;
        this.pager = pager;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * No parent, so the root gets no LayoutParams from a parent and is not attached.
     */
    public static PagerScreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PagerScreenBinding inflate(
        LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // parent must be non-null when attachToParent is true, or addView throws after inflation.
        // As in the main binding, attaching happens before bind, so a missing view leaves the root
        // already attached.
        View root = inflater.inflate(LayoutIds.pager_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PagerScreenBinding bind(View rootView) {
        int id = ViewIds.banner_ad;
        AdView bannerAd = (AdView) ViewFinder.find(rootView, id);
        if (bannerAd != null) {
            id = ViewIds.logo_image;
            ImageView logoImage = (ImageView) ViewFinder.find(rootView, id);
            if (logoImage != null) {
                id = ViewIds.tab_layout;
                LinearLayout tabLayout = (LinearLayout) ViewFinder.find(rootView, id);
                if (tabLayout != null) {
                    // contentLayout needs no lookup and no null check. id is left at tab_layout,
                    // which is harmless because the next line overwrites it.
                    RelativeLayout contentLayout = (RelativeLayout) rootView;
                    id = ViewIds.overlay_layout;
                    RelativeLayout overlayLayout = (RelativeLayout) ViewFinder.find(rootView, id);
                    if (overlayLayout != null) {
                        id = ViewIds.bottom_layout;
                        LinearLayout bottomLayout = (LinearLayout) ViewFinder.find(rootView, id);
                        if (bottomLayout != null) {
                            // If this view is absent, the message names pager_title.
                            id = ViewIds.pager_title;
                            TextView titleText = (TextView) ViewFinder.find(rootView, id);
                            if (titleText != null) {
                                id = ViewIds.pager;
                                ViewPager2 pager = (ViewPager2) ViewFinder.find(rootView, id);
                                if (pager != null) {
                                    // The root is cast again, so contentLayout and getRoot()
                                    // return one reference.
                                    return new PagerScreenBinding(
                                        (RelativeLayout) rootView,
                                        bannerAd,
                                        logoImage,
                                        tabLayout,
                                        contentLayout,
                                        overlayLayout,
                                        bottomLayout,
                                        titleText,
                                        pager
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when one of the seven finds returned null, with id holding that lookup's
        // id; success returns from the innermost block.
        throw new NullPointerException(
            "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id))
        );
    }
}
