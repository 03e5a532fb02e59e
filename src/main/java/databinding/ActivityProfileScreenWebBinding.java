package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the web page screen: a title bar with its back button over the web view.
 */
public final class ActivityProfileScreenWebBinding {
    private final LinearLayout rootView;

    public final WebView webView;

    public final TextView titleText;

    public final View backButton;

    private ActivityProfileScreenWebBinding(LinearLayout rootView, WebView webView, TextView titleText, View backButton) {
        this.rootView = rootView;
        this.webView = webView;
        this.titleText = titleText;
        this.backButton = backButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityProfileScreenWebBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(LayoutIds.activity_profile_screen_web, null, false));
    }

    public static ActivityProfileScreenWebBinding bind(View rootView) {
        int id;
        missingId: {
            id = ViewIds.webView;
            WebView webView = (WebView) ViewFinder.find(rootView, id);
            if (webView == null) {
                break missingId;
            }
            id = ViewIds.webTitleText;
            TextView titleText = (TextView) ViewFinder.find(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = ViewIds.webBackButton;
            View backButton = ViewFinder.find(rootView, id);
            if (backButton == null) {
                break missingId;
            }
            return new ActivityProfileScreenWebBinding((LinearLayout) rootView, webView, titleText, backButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
