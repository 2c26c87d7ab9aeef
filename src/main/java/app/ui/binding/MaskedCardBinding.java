/*
 * Binds the masked-card layout's two image views and one text view to typed fields. bind looks for
 * them under the given root in a fixed order. It either returns a binding that holds all three or
 * throws with the first missing id. inflate adds the layout's views under a required parent and
 * binds against that parent, which becomes the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MaskedCardBinding implements ViewBinding {
    private final View rootView;

    public final AppCompatImageView brandIcon;

    public final AppCompatImageView checkIcon;

    public final AppCompatTextView details;

    private MaskedCardBinding(View rootView, AppCompatImageView brandIcon,
            AppCompatImageView checkIcon, AppCompatTextView details) {
        this.rootView = rootView;
        this.brandIcon = brandIcon;
        this.checkIcon = checkIcon;
        this.details = details;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static MaskedCardBinding bind(View rootView) {
        // Each lookup keeps its id so a missing view can be reported by name.
        int id;
        // Any failed lookup jumps past the return to the throw below, with id still set to the id
        // that failed.
        missingId: {
            id = ViewIds.brand_icon;
            AppCompatImageView brandIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (brandIcon == null) {
                break missingId;
            }

            id = ViewIds.check_icon;
            AppCompatImageView checkIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (checkIcon == null) {
                break missingId;
            }

            id = ViewIds.details;
            AppCompatTextView details = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (details == null) {
                break missingId;
            }

            // Reached only when all three lookups found their view.
            return new MaskedCardBinding(rootView, brandIcon, checkIcon, details);
        }
        // Turns the numeric id into its resource name for the message. For example, if the two
        // icons were found but details was not, id is ViewIds.details and its name is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static MaskedCardBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // A parent is required because the layout is inflated straight into it.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate attaches the views to parent, so bind finds them as its
        // children.
        inflater.inflate(LayoutIds.stripe_masked_card_view, parent);
        // Binds against parent rather than the inflated view, so getRoot returns the parent.
        return bind(parent);
    }
}
