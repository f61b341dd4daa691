/*
 * Binds the popup_at_members layout into one holder of its root LinearLayout, a nested
 * LinearLayout found as atPickerList and a title TextView. inflate builds the tree and passes its
 * root to bind. bind checks the list container first and then the title. It throws a
 * NullPointerException naming the first one that is missing.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalredex.app.R;

/**
 * Created only through bind, so atPickerList and atPickerTitle are always non-null in an instance.
 */
public final class PopupAtMembersBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout atPickerList;

    @NonNull
    public final TextView atPickerTitle;

    private PopupAtMembersBinding(@NonNull LinearLayout rootView,
                                  @NonNull LinearLayout atPickerList,
                                  @NonNull TextView atPickerTitle) {
        this.rootView = rootView;
        this.atPickerList = atPickerList;
        this.atPickerTitle = atPickerTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PopupAtMembersBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the popup root is not attached and gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PopupAtMembersBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // false keeps the popup root as the return value; with attachToParent true, parent must be
        // non-null.
        View root = inflater.inflate(R.layout.popup_at_members, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PopupAtMembersBinding bind(@NonNull View rootView) {
        // Holds the last looked-up ID, e.g. R.id.atPickerList when the list is missing and
        // R.id.atPickerTitle when only the title is missing.
        int id;
        missingId:
        {
            id = R.id.atPickerList;
            // Any view found under this ID must be a LinearLayout, as the assignment casts it.
            LinearLayout atPickerList = ViewBindings.findChildViewById(rootView, id);
            if (atPickerList != null) {
                id = R.id.atPickerTitle;
                TextView atPickerTitle = ViewBindings.findChildViewById(rootView, id);
                if (atPickerTitle == null) {
                    break missingId;
                }

                // A root that is not a LinearLayout throws ClassCastException here.
                return new PopupAtMembersBinding((LinearLayout) rootView, atPickerList,
                        atPickerTitle);
            }
        }
        // Resolves id to package:id/entry text for the exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
