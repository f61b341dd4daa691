/*
 * Binds the activity_group_invite_friends layout to typed references. inflate builds the tree and
 * passes its root to bind, which finds the friend container, the hint text view and the toolbar by
 * id and stores them with the root in final fields. bind returns only a fully populated binding;
 * otherwise it throws, naming the first id not found.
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

/**
 * Instances are created only through bind, since the constructor is private.
 */
public final class ActivityGroupInviteFriendsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout friendContainer;

  @NonNull
  public final TextView hintMemberFlow;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityGroupInviteFriendsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout friendContainer, @NonNull TextView hintMemberFlow,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.friendContainer = friendContainer;
    this.hintMemberFlow = hintMemberFlow;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupInviteFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupInviteFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params but is not attached here, so the returned view is the layout's
    // root, which bind requires.
    View root = inflater.inflate(R.layout.activity_group_invite_friends, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupInviteFriendsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from this block skips the return and leaves id set to the view that was not found,
    // for example R.id.hintMemberFlow if that text view is absent.
    missingId: {
      id = R.id.friendContainer;
      LinearLayout friendContainer = ViewBindings.findChildViewById(rootView, id);
      if (friendContainer == null) {
        break missingId;
      }

      id = R.id.hintMemberFlow;
      TextView hintMemberFlow = ViewBindings.findChildViewById(rootView, id);
      if (hintMemberFlow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Requires a LinearLayout as the layout's root element.
      return new ActivityGroupInviteFriendsBinding((LinearLayout) rootView, friendContainer,
          hintMemberFlow, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
