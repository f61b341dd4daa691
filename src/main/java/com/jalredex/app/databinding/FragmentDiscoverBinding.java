/*
 * Binds the fragment_discover tree, a LinearLayout root with two LinearLayout rows and a toolbar
 * found by id. inflate reads the layout and passes the root to bind. bind resolves rowMoments,
 * rowScan and toolbar in that order and throws a NullPointerException naming the first missing
 * one; otherwise it builds the binding.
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

/**
 * Holds the views of fragment_discover.
 */
public final class FragmentDiscoverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowMoments;

  @NonNull
  public final LinearLayout rowScan;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentDiscoverBinding(@NonNull final LinearLayout rootView,
      @NonNull final LinearLayout rowMoments,
      @NonNull final LinearLayout rowScan,
      @NonNull final MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.rowMoments = rowMoments;
    this.rowScan = rowScan;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull final LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root layout params of the parent's type
    // without adding it. addView below adds it only when asked, and needs a non-null parent to do
    // so.
    final View root = inflater.inflate(R.layout.fragment_discover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiscoverBinding bind(@NonNull final View rootView) {
    int id;
    missingId: {
      id = R.id.rowMoments;
      final LinearLayout rowMoments = ViewBindings.findChildViewById(rootView, id);
      if (rowMoments == null) break missingId;

      id = R.id.rowScan;
      final LinearLayout rowScan = ViewBindings.findChildViewById(rootView, id);
      if (rowScan == null) break missingId;

      id = R.id.toolbar;
      final MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) break missingId;

      return new FragmentDiscoverBinding((LinearLayout) rootView, rowMoments, rowScan, toolbar);
    }
    // Example: with only toolbar missing, both row lookups succeed, id ends at R.id.toolbar, and
    // getResourceName turns it into the package:type/entry name shown in the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
