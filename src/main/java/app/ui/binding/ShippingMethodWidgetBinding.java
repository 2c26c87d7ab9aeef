/*
 * Binds the shipping-method widget's single RecyclerView. bind throws with the view's resource
 * name when that view is absent under the root. inflate requires a parent, inflates the layout
 * into it and binds against the parent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShippingMethodWidgetBinding implements ViewBinding {

    private final View rootView;

    public final RecyclerView shippingMethods;

    private ShippingMethodWidgetBinding(View rootView, RecyclerView shippingMethods) {
        this.rootView = rootView;
        this.shippingMethods = shippingMethods;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ShippingMethodWidgetBinding bind(View rootView) {
        // With only one view there is no labeled block, so the single check throws directly.
        int id = ViewIds.shipping_methods;
        RecyclerView shippingMethods = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        if (shippingMethods == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new ShippingMethodWidgetBinding(rootView, shippingMethods);
    }

    public static ShippingMethodWidgetBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // A null parent is rejected because the layout is inflated straight into it.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        inflater.inflate(LayoutIds.stripe_shipping_method_widget, parent);
        // Binds against parent, so the parent, not the inflated layout, is the binding's root.
        return bind(parent);
    }
}
