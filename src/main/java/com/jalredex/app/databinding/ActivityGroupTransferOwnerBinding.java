/*
 * Binds the activity_group_transfer_owner layout to typed references. inflate builds the tree and
 * passes its root to bind, which finds the member container, the picker hint text and the toolbar
 * by id and keeps them with the root in final fields. A missing id makes bind throw rather than
 * return a partial binding.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.jalredex.app.R;

public final class ActivityGroupTransferOwnerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout memberContainer;

  @NonNull
  public final TextView pickerHint;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityGroupTransferOwnerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout memberContainer, @NonNull TextView pickerHint,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.memberContainer = memberContainer;
    this.pickerHint = pickerHint;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupTransferOwnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupTransferOwnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; passing false returns the layout's own root, which
    // bind expects, and any attaching happens through addView.
    View root = inflater.inflate(R.layout.activity_group_transfer_owner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupTransferOwnerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go memberContainer, pickerHint, then toolbar. The first null breaks out with id
    // still set, so only that id is reported even if later ones are also missing.
    missingId: {
      id = R.id.memberContainer;
      LinearLayout memberContainer = ViewBindings.findChildViewById(rootView, id);
      if (memberContainer == null) {
        break missingId;
      }

      id = R.id.pickerHint;
      TextView pickerHint = ViewBindings.findChildViewById(rootView, id);
      if (pickerHint == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Requires the layout's root element to be a LinearLayout, or ClassCastException is thrown.
      return new ActivityGroupTransferOwnerBinding((LinearLayout) rootView, memberContainer,
          pickerHint, toolbar);
    }
    // A missing pickerHint, for instance, gives a message ending in id/pickerHint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
