/*
 * Binds the item_starroad_popup_row layout into one holder of its root LinearLayout, an icon
 * ImageView and a title TextView. inflate creates the row from that layout and calls bind. bind
 * returns only when both children are found by ID under the root. Otherwise it throws a
 * NullPointerException naming the missing ID.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalredex.app.R;

/**
 * Its instances are built only by bind, so rowIcon and rowTitle are never null in an instance.
 */
public final class ItemStarroadPopupRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView rowIcon;

    @NonNull
    public final TextView rowTitle;

    private ItemStarroadPopupRowBinding(@NonNull LinearLayout rootView,
                                        @NonNull ImageView rowIcon,
                                        @NonNull TextView rowTitle) {
        this.rootView = rootView;
        this.rowIcon = rowIcon;
        this.rowTitle = rowTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemStarroadPopupRowBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the row is not attached and its root layout_* attributes get no
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemStarroadPopupRowBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // false makes inflate return the row itself; a true attachToParent needs a non-null parent
        // for addView.
        View root = inflater.inflate(R.layout.item_starroad_popup_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemStarroadPopupRowBinding bind(@NonNull View rootView) {
        // Ends holding the first ID not found: R.id.rowIcon if the icon is absent, since the title
        // is then never looked up, or R.id.rowTitle otherwise.
        int id;
        missingId:
        {
            id = R.id.rowIcon;
            ImageView rowIcon = ViewBindings.findChildViewById(rootView, id);
            if (rowIcon != null) {
                id = R.id.rowTitle;
                TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
                if (rowTitle == null) {
                    break missingId;
                }

                // rootView must be a LinearLayout, else ClassCastException.
                return new ItemStarroadPopupRowBinding((LinearLayout) rootView, rowIcon, rowTitle);
            }
        }
        // getResourceName yields the package:id/entry form of id for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
