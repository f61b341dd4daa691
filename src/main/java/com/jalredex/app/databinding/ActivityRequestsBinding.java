/*
 * Binds the activity_requests tree, a LinearLayout root with five views found by id: two buttons,
 * two LinearLayouts and a toolbar. inflate builds the tree and delegates to bind, which resolves
 * the ids in field order. bind then either returns a binding whose final fields hold every view,
 * or throws a NullPointerException naming the first missing id.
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
 * Holds the views of activity_requests.
 */
public final class ActivityRequestsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddByAccount;

  @NonNull
  public final MaterialButton btnAddByScan;

  @NonNull
  public final LinearLayout incomingContainer;

  @NonNull
  public final LinearLayout outgoingContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityRequestsBinding(@NonNull final LinearLayout rootView,
      @NonNull final MaterialButton btnAddByAccount,
      @NonNull final MaterialButton btnAddByScan,
      @NonNull final LinearLayout incomingContainer,
      @NonNull final LinearLayout outgoingContainer,
      @NonNull final MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnAddByAccount = btnAddByAccount;
    this.btnAddByScan = btnAddByScan;
    this.incomingContainer = incomingContainer;
    this.outgoingContainer = outgoingContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRequestsBinding inflate(@NonNull final LayoutInflater inflater) {
    // Uses no parent and does not attach; the caller adds the returned root where it belongs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRequestsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Supplying parent lets the inflater pick layout params for its type. Attaching is a separate
    // addView step, which needs a non-null parent when attachToParent is true.
    final View root = inflater.inflate(R.layout.activity_requests, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRequestsBinding bind(@NonNull final View rootView) {
    // Tracks the id being resolved so the failure path after the block can report it.
    int id;
    missingId: {
      id = R.id.btnAddByAccount;
      final MaterialButton btnAddByAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnAddByAccount == null) break missingId;

      id = R.id.btnAddByScan;
      final MaterialButton btnAddByScan = ViewBindings.findChildViewById(rootView, id);
      if (btnAddByScan == null) break missingId;

      id = R.id.incomingContainer;
      final LinearLayout incomingContainer = ViewBindings.findChildViewById(rootView, id);
      if (incomingContainer == null) break missingId;

      id = R.id.outgoingContainer;
      final LinearLayout outgoingContainer = ViewBindings.findChildViewById(rootView, id);
      if (outgoingContainer == null) break missingId;

      id = R.id.toolbar;
      final MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) break missingId;

      // Casting the root fails with ClassCastException if it is not a LinearLayout.
      return new ActivityRequestsBinding((LinearLayout) rootView, btnAddByAccount, btnAddByScan, incomingContainer, outgoingContainer, toolbar);
    }
    // Example: if outgoingContainer were missing, the first three lookups pass, id remains
    // R.id.outgoingContainer, and that resource name goes into the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
