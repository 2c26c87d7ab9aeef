/*
 * Binds the shipping-method row's description, name and price text views and its selected icon.
 * bind finds the four views under the root in order and throws with the resource name of the first
 * one missing. inflate requires a parent, inflates the layout into it and binds against the
 * parent, so the parent becomes the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShippingMethodViewBinding implements ViewBinding {
    private final View rootView;

    public final TextView description;

    public final TextView name;

    public final TextView price;

    public final AppCompatImageView selectedIcon;

    private ShippingMethodViewBinding(View rootView, TextView description, TextView name,
            TextView price, AppCompatImageView selectedIcon) {
        this.rootView = rootView;
        this.description = description;
        this.name = name;
        this.price = price;
        this.selectedIcon = selectedIcon;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ShippingMethodViewBinding bind(View rootView) {
        // Each lookup keeps its id so a missing view can be reported by name.
        int id;
        // A null lookup breaks out here with id naming the missing view. The order description,
        // name, price, selected icon decides which view is reported when several are missing.
        missingId: {
            id = ViewIds.description;
            TextView description = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = ViewIds.name;
            TextView name = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = ViewIds.price;
            TextView price = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (price == null) {
                break missingId;
            }

            id = ViewIds.selected_icon;
            AppCompatImageView selectedIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (selectedIcon == null) {
                break missingId;
            }

            // Reached only when all four lookups succeed.
            return new ShippingMethodViewBinding(rootView, description, name, price, selectedIcon);
        }
        // For example, if only price is absent, id is ViewIds.price and its resource name ends the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static ShippingMethodViewBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // A null parent is rejected up front because the layout is inflated straight into it.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate attaches the new views to parent.
        inflater.inflate(LayoutIds.stripe_shipping_method_view, parent);
        // Binds against parent, so the lookups and getRoot both use it.
        return bind(parent);
    }
}
