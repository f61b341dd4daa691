/*
 * Binds the popup_starroad_menu layout into one holder of its root LinearLayout and one nested
 * LinearLayout found as popupList. inflate builds the tree and calls bind. bind returns a binding
 * only when popupList exists under the root. Otherwise it throws a NullPointerException naming
 * that ID.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalredex.app.R;

/**
 * Only bind constructs it, so popupList is never null in an instance.
 */
public final class PopupStarroadMenuBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout popupList;

    private PopupStarroadMenuBinding(@NonNull LinearLayout rootView,
                                     @NonNull LinearLayout popupList) {
        this.rootView = rootView;
        this.popupList = popupList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PopupStarroadMenuBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, nothing is attached and the root gets no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PopupStarroadMenuBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // false makes inflate return the menu root; a true attachToParent requires a non-null
        // parent.
        View root = inflater.inflate(R.layout.popup_starroad_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PopupStarroadMenuBinding bind(@NonNull View rootView) {
        // Only one ID is ever looked up, so on failure the message always names R.id.popupList.
        int id;
        missingId:
        {
            id = R.id.popupList;
            LinearLayout popupList = ViewBindings.findChildViewById(rootView, id);
            // Leaving the block skips the return and falls through to the throw below.
            if (popupList == null) {
                break missingId;
            }

            // The root must be a LinearLayout or this cast throws ClassCastException.
            return new PopupStarroadMenuBinding((LinearLayout) rootView, popupList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
