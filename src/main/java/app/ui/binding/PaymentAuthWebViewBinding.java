/*
 * Binds the payment-auth web view screen. The root must be a CoordinatorLayout that contains an
 * app bar, a progress indicator, a toolbar, a web view and a web view container. bind checks those
 * five views in order through BindingViews.findChild and throws with the resource name of the
 * first one missing. Here inflate never attaches during inflation. It uses the inflated view as
 * the root and adds that view to the parent only when asked.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.stripe.android.view.PaymentAuthWebView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import viewbinding.BindingRoot;
import viewbinding.BindingViews;

public final class PaymentAuthWebViewBinding implements BindingRoot {
    private final CoordinatorLayout rootView;

    public final AppBarLayout appBar;

    public final CircularProgressIndicator progressBar;

    public final Toolbar toolbar;

    public final PaymentAuthWebView webView;

    public final FrameLayout webViewContainer;

    private PaymentAuthWebViewBinding(CoordinatorLayout rootView, AppBarLayout appBar,
            CircularProgressIndicator progressBar, Toolbar toolbar, PaymentAuthWebView webView,
            FrameLayout webViewContainer) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.progressBar = progressBar;
        this.toolbar = toolbar;
        this.webView = webView;
        this.webViewContainer = webViewContainer;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static PaymentAuthWebViewBinding bind(View rootView) {
        // Each lookup keeps its id so a missing view can be reported by name.
        int id;
        // Every null lookup breaks out here, leaving id set to the view that was not found.
        missingId: {
            id = ViewIds.app_bar;
            AppBarLayout appBar = (AppBarLayout) BindingViews.findChild(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = ViewIds.progress_bar;
            CircularProgressIndicator progressBar = (CircularProgressIndicator) BindingViews.findChild(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = ViewIds.toolbar;
            Toolbar toolbar = (Toolbar) BindingViews.findChild(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = ViewIds.web_view;
            PaymentAuthWebView webView = (PaymentAuthWebView) BindingViews.findChild(rootView, id);
            if (webView == null) {
                break missingId;
            }

            id = ViewIds.web_view_container;
            FrameLayout webViewContainer = (FrameLayout) BindingViews.findChild(rootView, id);
            if (webViewContainer == null) {
                break missingId;
            }

            // The cast requires rootView itself to be a CoordinatorLayout. Any other root fails
            // with ClassCastException even when all five children exist.
            return new PaymentAuthWebViewBinding((CoordinatorLayout) rootView, appBar, progressBar, toolbar, webView, webViewContainer);
        }
        // For example, when only the toolbar is missing, id is ViewIds.toolbar and its resource
        // name ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static PaymentAuthWebViewBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so no parent supplies layout params for
        // the root.
        return inflate(inflater, null, false);
    }

    public static PaymentAuthWebViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToRoot false, so the returned view is the layout's own root
        // and parent only supplies layout params.
        View root = inflater.inflate(LayoutIds.stripe_payment_auth_web_view_activity, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binds against the inflated root, so getRoot is the new CoordinatorLayout whether or not
        // it was attached.
        return bind(root);
    }
}
