/*
 * Binds the activity_group_members layout to typed references. inflate builds the tree and passes
 * its root to bind, which finds the admin hint text, the member grid and the toolbar by id and
 * keeps them with the root in final fields. These id names also appear in the group info binding,
 * but each binding resolves them only within its own root.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.jalredex.app.R;

public final class ActivityGroupMembersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView memberAdminHint;

  @NonNull
  public final GridLayout memberGrid;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityGroupMembersBinding(@NonNull LinearLayout rootView,
      @NonNull TextView memberAdminHint, @NonNull GridLayout memberGrid,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.memberAdminHint = memberAdminHint;
    this.memberGrid = memberGrid;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupMembersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupMembersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's root even when parent is given.
    // parent then only supplies layout params, and the addView below does any attaching.
    View root = inflater.inflate(R.layout.activity_group_members, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupMembersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in constructor order and stop at the first null, with id still holding that
    // view's id for the message.
    missingId: {
      id = R.id.memberAdminHint;
      TextView memberAdminHint = ViewBindings.findChildViewById(rootView, id);
      if (memberAdminHint == null) {
        break missingId;
      }

      id = R.id.memberGrid;
      // The view found must be an android.widget.GridLayout or a subclass, or the assignment
      // throws ClassCastException.
      GridLayout memberGrid = ViewBindings.findChildViewById(rootView, id);
      if (memberGrid == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityGroupMembersBinding((LinearLayout) rootView, memberAdminHint, memberGrid,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
