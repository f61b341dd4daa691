/*
 * Binds the item_group_member_grid layout into one holder of its root LinearLayout, the avatar
 * image and the nickname text. inflate builds the tree from that layout and hands the root to
 * bind. bind looks both children up by ID under the root and returns a binding only when both
 * exist. Otherwise it throws a NullPointerException naming the first missing ID.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.jalredex.app.R;

/**
 * 群成员网格中的成员单元：ShapeableImageView 头像 + 下面的昵称文字。
 */
public final class ItemGroupMemberGridBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ShapeableImageView memberAvatar;

    @NonNull
    public final TextView memberNickname;

    private ItemGroupMemberGridBinding(@NonNull LinearLayout rootView,
                                       @NonNull ShapeableImageView memberAvatar,
                                       @NonNull TextView memberNickname) {
        this.rootView = rootView;
        this.memberAvatar = memberAvatar;
        this.memberNickname = memberNickname;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemGroupMemberGridBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the root gets no layout params from a container and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemGroupMemberGridBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        // attachToRoot is false so inflate returns the inflated member cell, not parent; when
        // attachToParent is true, parent must be non-null for the addView below.
        View root = inflater.inflate(R.layout.item_group_member_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemGroupMemberGridBinding bind(@NonNull View rootView) {
        // Holds whichever ID was looked up last, so when the labeled block is left it names the
        // first absent child: avatar missing leaves R.id.memberAvatar, nickname missing leaves
        // R.id.memberNickname.
        int id;
        missingId:
        {
            id = R.id.memberAvatar;
            // The avatar must be a ShapeableImageView in the layout; findChildViewById searches
            // only below rootView, never rootView itself.
            ShapeableImageView memberAvatar = ViewBindings.findChildViewById(rootView, id);
            if (memberAvatar != null) {
                id = R.id.memberNickname;
                TextView memberNickname = ViewBindings.findChildViewById(rootView, id);
                if (memberNickname == null) {
                    break missingId;
                }

                // rootView must be a LinearLayout or this cast throws ClassCastException.
                return new ItemGroupMemberGridBinding((LinearLayout) rootView,
                        memberAvatar, memberNickname);
            }
        }
        // getResourceName gives the package:id/entry form of id for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
