/*
 * Binds the item_group_member_grid_action layout into one holder of its root LinearLayout, its
 * icon and its label. Both inflate overloads build the view tree and end in bind. bind finds the
 * two children by ID, so every instance it returns has both set and non-null. If either child is
 * missing, bind throws a NullPointerException naming that ID and returns no partial binding.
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
 * 群成员网格中的操作单元。
 *
 * <p>结构：操作图标 ImageView + 下方标签文字 TextView。</p>
 */
public final class ItemGroupMemberGridActionBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView actionIcon;

    @NonNull
    public final TextView actionLabel;

    private ItemGroupMemberGridActionBinding(@NonNull LinearLayout rootView,
                                             @NonNull ImageView actionIcon,
                                             @NonNull TextView actionLabel) {
        this.rootView = rootView;
        this.actionIcon = actionIcon;
        this.actionLabel = actionLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemGroupMemberGridActionBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the layout's own layout_* attributes on its root get no layout
        // params, and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemGroupMemberGridActionBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent,
                                                           boolean attachToParent) {
        // Passing false makes inflate return the new item root instead of parent, which is the
        // view bind needs; parent only supplies layout params here, and attaching happens below.
        View root = inflater.inflate(R.layout.item_group_member_grid_action, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true, so parent must then be non-null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemGroupMemberGridActionBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the last ID looked up. With the icon present and the label absent, it is
        // R.id.actionLabel when the block is left; with the icon absent, the label lookup never
        // runs and it stays R.id.actionIcon.
        missingId:
        {
            id = R.id.actionIcon;
            ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
            if (actionIcon != null) {
                id = R.id.actionLabel;
                TextView actionLabel = ViewBindings.findChildViewById(rootView, id);
                if (actionLabel == null) {
                    break missingId;
                }

                // The cast assumes the layout's root is a LinearLayout; another root type fails
                // here with ClassCastException.
                return new ItemGroupMemberGridActionBinding((LinearLayout) rootView,
                        actionIcon, actionLabel);
            }
        }
        // Turns the numeric ID into its name, in the form package:id/entry, so the message says
        // which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
