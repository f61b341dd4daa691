/*
 * Binds the sessions layout to typed fields for its toolbar and sessionContainer. inflate builds
 * the tree and calls bind, which looks up both children and throws, naming the first one missing.
 * Otherwise bind returns a binding whose getRoot is the top LinearLayout.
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
import com.jalredex.app.R;

public final class ActivitySessionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the reference is held. The binding itself adds no children to this container.
   */
  @NonNull
  public final LinearLayout sessionContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivitySessionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout sessionContainer, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.sessionContainer = sessionContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySessionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySessionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null only while attachToParent is false, since the root is added by addView
    // here rather than by the inflater.
    View root = inflater.inflate(R.layout.activity_sessions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySessionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error below.
    int id;
    missingId: {
      // sessionContainer is checked before toolbar, so if both are missing, the error names
      // sessionContainer.
      id = R.id.sessionContainer;
      LinearLayout sessionContainer = ViewBindings.findChildViewById(rootView, id);
      if (sessionContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with a ClassCastException rather than
      // the missing-view error.
      return new ActivitySessionsBinding((LinearLayout) rootView, sessionContainer, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
