/*
 * Binds the activity_moments tree: inflate creates the views from the layout, and bind resolves
 * the three named children under a LinearLayout root. The lookups run in the order
 * btnPublishMoment, momentContainer, toolbar. The first one absent ends the search with a
 * NullPointerException naming it, so a partly built binding is never returned.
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

/**
 * Holds the views of activity_moments: the publish button, the feed and the toolbar.
 */
public final class ActivityMomentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPublishMoment;

  @NonNull
  public final LinearLayout momentContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityMomentsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPublishMoment, @NonNull LinearLayout momentContainer,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnPublishMoment = btnPublishMoment;
    this.momentContainer = momentContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMomentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Single-argument form: no parent and nothing attached, so the caller places the returned root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMomentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_moments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMomentsBinding bind(@NonNull View rootView) {
    // Updated before every lookup so that the code after the labeled block can report which id was
    // not found.
    int id;
    missingId: {
      id = R.id.btnPublishMoment;
      MaterialButton btnPublishMoment = ViewBindings.findChildViewById(rootView, id);
      if (btnPublishMoment == null) {
        break missingId;
      }

      id = R.id.momentContainer;
      LinearLayout momentContainer = ViewBindings.findChildViewById(rootView, id);
      if (momentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMomentsBinding((LinearLayout) rootView, btnPublishMoment, momentContainer,
          toolbar);
    }
    // getResourceName turns the numeric id into its package:type/entry name; a missing toolbar,
    // for example, would give a message ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
