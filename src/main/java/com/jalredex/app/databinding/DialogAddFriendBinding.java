/*
 * Binds the add-friend dialog layout to typed fields for its text input and its cancel and send
 * buttons. inflate builds the tree and hands it to bind. bind finds the three children in order
 * and throws, naming the first missing. Otherwise it returns a binding whose getRoot is the
 * LinearLayout to hand to a dialog.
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

import com.google.android.material.button.MaterialButton;
import com.jalredex.app.R;

public final class DialogAddFriendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText addFriendInput;

  @NonNull
  public final MaterialButton btnAddFriendCancel;

  @NonNull
  public final MaterialButton btnAddFriendSend;

  /**
   * Private; only bind calls it, once every view is known to be present. The two MaterialButton
   * parameters share a type, so their order must match the call in bind.
   */
  private DialogAddFriendBinding(@NonNull LinearLayout rootView, @NonNull EditText addFriendInput,
      @NonNull MaterialButton btnAddFriendCancel, @NonNull MaterialButton btnAddFriendSend) {
    this.rootView = rootView;
    this.addFriendInput = addFriendInput;
    this.btnAddFriendCancel = btnAddFriendCancel;
    this.btnAddFriendSend = btnAddFriendSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddFriendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddFriendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach. When attachToParent is true, the root is added here,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_add_friend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddFriendBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error below.
    int id;
    missingId: {
      // Checked first, so a layout missing the input and both buttons reports addFriendInput.
      id = R.id.addFriendInput;
      EditText addFriendInput = ViewBindings.findChildViewById(rootView, id);
      if (addFriendInput == null) {
        break missingId;
      }

      id = R.id.btnAddFriendCancel;
      MaterialButton btnAddFriendCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFriendCancel == null) {
        break missingId;
      }

      id = R.id.btnAddFriendSend;
      MaterialButton btnAddFriendSend = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFriendSend == null) {
        break missingId;
      }

      // Reached only when all three lookups found a view. A root that is not a LinearLayout fails
      // the cast with a ClassCastException.
      return new DialogAddFriendBinding((LinearLayout) rootView, addFriendInput, btnAddFriendCancel,
          btnAddFriendSend);
    }
    // id still holds the constant whose lookup returned null, so its resource name identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
