/*
 * Binds the activity_register tree, whose root is itself the ScrollView exposed as formScroll.
 * inflate reads the layout and passes the root to bind. bind looks up seven children by id in
 * field order, gets formScroll by casting the root instead of looking it up, and throws a
 * NullPointerException naming the first missing id. A successful bind hands all the views to the
 * private constructor, which stores them in final fields.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jalredex.app.R;

/**
 * Holds the views of activity_register. formScroll and the root are the same ScrollView.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * getRoot returns this field, which narrows the ViewBinding return type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBackLogin;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnRequestVerifyCode;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final ScrollView formScroll;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputEditText password2;

  @NonNull
  public final TextInputEditText registerCode;

  private ActivityRegisterBinding(@NonNull final ScrollView rootView,
      @NonNull final MaterialButton btnBackLogin, @NonNull final MaterialButton btnRegister,
      @NonNull final MaterialButton btnRequestVerifyCode, @NonNull final TextInputEditText email,
      @NonNull final ScrollView formScroll, @NonNull final TextInputEditText password,
      @NonNull final TextInputEditText password2,
      @NonNull final TextInputEditText registerCode) {
    this.rootView = rootView;
    this.btnBackLogin = btnBackLogin;
    this.btnRegister = btnRegister;
    this.btnRequestVerifyCode = btnRequestVerifyCode;
    this.email = email;
    this.formScroll = formScroll;
    this.password = password;
    this.password2 = password2;
    this.registerCode = registerCode;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull final LayoutInflater inflater) {
    // No parent and no attachment, so the root comes back detached, with no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater create layout params of the
    // parent's type while leaving attachment to addView, which needs a non-null parent when
    // attachToParent is true.
    final View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull final View rootView) {
    // Holds the id of the current lookup so the code after the block can name whichever one
    // failed.
    int id;
    missingId: {
      id = R.id.btnBackLogin;
      final MaterialButton btnBackLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnBackLogin == null) break missingId;

      id = R.id.btnRegister;
      final MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) break missingId;

      id = R.id.btnRequestVerifyCode;
      final MaterialButton btnRequestVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestVerifyCode == null) break missingId;

      // findChildViewById searches the descendants of rootView and returns null when none has the
      // id, which triggers the break.
      id = R.id.email;
      final TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) break missingId;

      // formScroll is the root itself, so it is cast instead of looked up.
      final ScrollView formScroll = (ScrollView) rootView;

      id = R.id.password;
      final TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) break missingId;

      id = R.id.password2;
      final TextInputEditText password2 = ViewBindings.findChildViewById(rootView, id);
      if (password2 == null) break missingId;

      id = R.id.registerCode;
      final TextInputEditText registerCode = ViewBindings.findChildViewById(rootView, id);
      if (registerCode == null) break missingId;

      // rootView is cast a second time here. A root that is not a ScrollView would already have
      // failed with ClassCastException at the earlier cast, after the email lookup.
      return new ActivityRegisterBinding((ScrollView) rootView, btnBackLogin, btnRegister,
          btnRequestVerifyCode, email, formScroll, password, password2, registerCode);
    }
    // Example: with password2 missing, the lookups through password succeed, id stays
    // R.id.password2, and the message ends with its package:type/entry resource name.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
