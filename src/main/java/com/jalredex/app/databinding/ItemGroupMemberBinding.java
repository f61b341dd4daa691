/*
 * Wraps one inflated item_group_member row as its LinearLayout root plus a more button, an avatar
 * image and a nickname text. inflate builds the view tree and hands its root to bind, which
 * resolves the three children by id in a fixed order. A binding exists only when every child was
 * found; otherwise bind throws, naming the first id it could not resolve.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.jalredex.app.R;

/**
 * Holds the views of item_group_member, one member row of a member list.
 */
public final class ItemGroupMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton btnMemberMore;

  @NonNull
  public final ShapeableImageView memberAvatar;

  @NonNull
  public final TextView memberNickname;

  private ItemGroupMemberBinding(@NonNull final LinearLayout rootView,
      @NonNull final AppCompatImageButton btnMemberMore,
      @NonNull final ShapeableImageView memberAvatar,
      @NonNull final TextView memberNickname) {
    this.rootView = rootView;
    this.btnMemberMore = btnMemberMore;
    this.memberAvatar = memberAvatar;
    this.memberNickname = memberNickname;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupMemberBinding inflate(@NonNull final LayoutInflater inflater) {
    // Passing no parent means the inflated root gets no layout params generated from a container,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupMemberBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The row is never attached during inflation; attaching happens below only on request, so the
    // returned root is always the row itself and never the parent.
    final View root = inflater.inflate(R.layout.item_group_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupMemberBinding bind(@NonNull final View rootView) {
    // id records which lookup is running, so the failure message below can name the missing child.
    int id;
    missingId: {
      // Lookups run in order btnMemberMore, memberAvatar, memberNickname, and the first null stops
      // the rest. If both the avatar and the nickname are missing, only memberAvatar is reported.
      id = R.id.btnMemberMore;
      final AppCompatImageButton btnMemberMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberMore == null) break missingId;

      id = R.id.memberAvatar;
      final ShapeableImageView memberAvatar = ViewBindings.findChildViewById(rootView, id);
      if (memberAvatar == null) break missingId;

      id = R.id.memberNickname;
      final TextView memberNickname = ViewBindings.findChildViewById(rootView, id);
      if (memberNickname == null) break missingId;

      // The root must be a LinearLayout; a row layout with another root type fails this cast with
      // ClassCastException.
      return new ItemGroupMemberBinding((LinearLayout) rootView, btnMemberMore, memberAvatar, memberNickname);
    }
    // Turns the numeric id back into its resource name for the message. NullPointerException is
    // thrown even though the id itself is known.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
