/*
 * Wraps the inflated fragment_messages layout as its root LinearLayout plus the convContainer and
 * toolbar children, so callers reach them as fields instead of calling findViewById. Both inflate
 * overloads only inflate the layout and then pass its root to bind. bind looks up each required
 * child by id and either builds the binding from all three views or throws as soon as one lookup
 * fails.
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
 * Holds the views of fragment_messages.
 */
public final class FragmentMessagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout convContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentMessagesBinding(@NonNull final LinearLayout rootView,
      @NonNull final LinearLayout convContainer,
      @NonNull final MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.convContainer = convContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent,
    // which bind then casts. The parent, when given, still supplies layout params. When
    // attachToParent is true, parent must be non-null or addView throws.
    final View root = inflater.inflate(R.layout.fragment_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessagesBinding bind(@NonNull final View rootView) {
    // id keeps the last id tried, so after a break out of the labelled block the message names the
    // exact child that was missing.
    int id;
    missingId: {
      id = R.id.convContainer;
      final LinearLayout convContainer = ViewBindings.findChildViewById(rootView, id);
      if (convContainer == null) break missingId;

      id = R.id.toolbar;
      final MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) break missingId;

      // The cast requires the layout's root to be a LinearLayout; bind on any other root view
      // throws ClassCastException here.
      return new FragmentMessagesBinding((LinearLayout) rootView, convContainer, toolbar);
    }
    // Reached only through a break. For example, if convContainer is found but toolbar is not, id
    // still holds R.id.toolbar, and its resource name goes into the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
