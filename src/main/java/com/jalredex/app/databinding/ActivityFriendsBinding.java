/*
 * Binds the activity_friends layout to typed view references. inflate builds the view tree and
 * passes its root to bind, which finds the add-friend button, the friend container and the toolbar
 * by id and keeps them in final fields. bind either returns a binding with every reference set or
 * throws, naming the first id it could not find.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jalredex.app.R;

public final class ActivityFriendsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddFriend;

  @NonNull
  public final LinearLayout friendContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityFriendsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddFriend, @NonNull LinearLayout friendContainer,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnAddFriend = btnAddFriend;
    this.friendContainer = friendContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout params from parent while returning
    // the layout's own root, which bind needs; any attaching is left to the addView below.
    View root = inflater.inflate(R.layout.activity_friends, parent, false);
    // parent must be non-null here, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so breaking out of this block skips the return and leaves id
    // holding the id that was missing.
    missingId: {
      id = R.id.btnAddFriend;
      MaterialButton btnAddFriend = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFriend == null) {
        break missingId;
      }

      id = R.id.friendContainer;
      LinearLayout friendContainer = ViewBindings.findChildViewById(rootView, id);
      if (friendContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityFriendsBinding((LinearLayout) rootView, btnAddFriend, friendContainer,
          toolbar);
    }
    // If toolbar were absent, id would still hold R.id.toolbar and the message would end in
    // id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
