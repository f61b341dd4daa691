/*
 * Wraps the inflated activity_main_shell tree, a LinearLayout root with a single view looked up by
 * id, the bottom navigation bar. inflate builds the tree and hands the root to bind, which either
 * returns a binding or throws a NullPointerException naming the missing id.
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

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalredex.app.R;

/**
 * Holds the views of activity_main_shell. The tab fragments go into R.id.fragment_container,
 * which MainShellActivity names by id.
 */
public final class ActivityMainShellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  private ActivityMainShellBinding(@NonNull final LinearLayout rootView,
      @NonNull final BottomNavigationView bottomNav) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainShellBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainShellBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Passing parent lets the inflater give the root layout params suited to that container, while
    // attachment happens only on the next line and only when asked; parent must then be non-null.
    final View root = inflater.inflate(R.layout.activity_main_shell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainShellBinding bind(@NonNull final View rootView) {
    int id;
    missingId: {
      id = R.id.bottomNav;
      final BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) break missingId;

      // The root is cast rather than looked up, so a root that is not a LinearLayout fails here
      // with ClassCastException.
      return new ActivityMainShellBinding((LinearLayout) rootView, bottomNav);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
