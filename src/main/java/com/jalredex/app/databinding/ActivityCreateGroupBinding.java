/*
 * Binds activity_create_group to a LinearLayout root and five required children: a button, a
 * bottom bar, a name input, a member container and a toolbar. Both inflate overloads end in bind,
 * which either returns a complete binding or throws with the resource name of the first id it
 * could not find.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jalredex.app.R;

public final class ActivityCreateGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCreate;

  @NonNull
  public final LinearLayout createGroupBottomBar;

  @NonNull
  public final EditText inputName;

  /**
   * bind checks only that this LinearLayout exists; its own children are neither read nor checked
   * here.
   */
  @NonNull
  public final LinearLayout memberContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Arguments are positional, and three of them are LinearLayouts (root, bottom bar, member
   * container), so their order must match the call in bind.
   */
  private ActivityCreateGroupBinding(@NonNull final LinearLayout rootView,
      @NonNull final MaterialButton btnCreate,
      @NonNull final LinearLayout createGroupBottomBar, @NonNull final EditText inputName,
      @NonNull final LinearLayout memberContainer, @NonNull final MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnCreate = btnCreate;
    this.createGroupBottomBar = createGroupBottomBar;
    this.inputName = inputName;
    this.memberContainer = memberContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreateGroupBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateGroupBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflated detached, so bind receives the layout root rather than the parent; with
    // attachToParent true, parent must be non-null.
    final View root = inflater.inflate(R.layout.activity_create_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateGroupBinding bind(@NonNull final View rootView) {
    int id;
    missingId: {
      // Lookups run in the order btnCreate, createGroupBottomBar, inputName, memberContainer,
      // toolbar. If inputName and toolbar are both missing, only inputName is reported, because
      // the first null ends the block.
      id = R.id.btnCreate;
      final MaterialButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) break missingId;

      id = R.id.createGroupBottomBar;
      final LinearLayout createGroupBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (createGroupBottomBar == null) break missingId;

      id = R.id.inputName;
      final EditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) break missingId;

      id = R.id.memberContainer;
      final LinearLayout memberContainer = ViewBindings.findChildViewById(rootView, id);
      if (memberContainer == null) break missingId;

      id = R.id.toolbar;
      final MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) break missingId;

      // The LinearLayout cast requires that root type; any other root throws ClassCastException
      // once every child was found.
      return new ActivityCreateGroupBinding((LinearLayout) rootView, btnCreate, createGroupBottomBar,
          inputName, memberContainer, toolbar);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
