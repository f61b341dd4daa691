/*
 * Binds activity_forgot_password, rooted at a ScrollView, to typed fields for its buttons, text
 * inputs and one TextInputLayout. formScroll is not searched for like the rest: it is the root
 * itself, so getRoot and formScroll expose the same ScrollView. bind stops at the first missing
 * child and throws with that id's resource name.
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
import com.google.android.material.textfield.TextInputLayout;
import com.jalredex.app.R;

public final class ActivityForgotPasswordBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBackLogin;

  @NonNull
  public final MaterialButton btnRequestVerifyCode;

  @NonNull
  public final MaterialButton btnResetPassword;

  @NonNull
  public final TextInputEditText email;

  /**
   * Refers to the same object as rootView; bind casts the one argument it receives for both.
   */
  @NonNull
  public final ScrollView formScroll;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputEditText password2;

  @NonNull
  public final TextInputLayout resetCodeLayout;

  @NonNull
  public final TextInputEditText resetToken;

  /**
   * Arguments are positional, and four TextInputEditTexts and three MaterialButtons share types,
   * so a swap would still compile; the order must match the call in bind.
   */
  private ActivityForgotPasswordBinding(@NonNull final ScrollView rootView,
      @NonNull final MaterialButton btnBackLogin,
      @NonNull final MaterialButton btnRequestVerifyCode,
      @NonNull final MaterialButton btnResetPassword, @NonNull final TextInputEditText email,
      @NonNull final ScrollView formScroll, @NonNull final TextInputEditText password,
      @NonNull final TextInputEditText password2,
      @NonNull final TextInputLayout resetCodeLayout,
      @NonNull final TextInputEditText resetToken) {
    this.rootView = rootView;
    this.btnBackLogin = btnBackLogin;
    this.btnRequestVerifyCode = btnRequestVerifyCode;
    this.btnResetPassword = btnResetPassword;
    this.email = email;
    this.formScroll = formScroll;
    this.password = password;
    this.password2 = password2;
    this.resetCodeLayout = resetCodeLayout;
    this.resetToken = resetToken;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflated detached, so the returned view is the layout's ScrollView root; when attachToParent
    // is true, parent must be non-null.
    final View root = inflater.inflate(R.layout.activity_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForgotPasswordBinding bind(@NonNull final View rootView) {
    // Keeps the last id tried, so a break leaves the failing id here for the message.
    int id;
    missingId: {
      id = R.id.btnBackLogin;
      final MaterialButton btnBackLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnBackLogin == null) break missingId;

      id = R.id.btnRequestVerifyCode;
      final MaterialButton btnRequestVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestVerifyCode == null) break missingId;

      id = R.id.btnResetPassword;
      final MaterialButton btnResetPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPassword == null) break missingId;

      id = R.id.email;
      final TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) break missingId;

      // This cast runs in the middle of the lookups and does not change id. If the root is not a
      // ScrollView, a ClassCastException is thrown after email was found and before password is
      // looked up, instead of the missing-id message.
      final ScrollView formScroll = (ScrollView) rootView;

      id = R.id.password;
      final TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) break missingId;

      id = R.id.password2;
      final TextInputEditText password2 = ViewBindings.findChildViewById(rootView, id);
      // password2 is required just like password; a layout with only one password field fails
      // here, naming R.id.password2.
      if (password2 == null) break missingId;

      id = R.id.resetCodeLayout;
      final TextInputLayout resetCodeLayout = ViewBindings.findChildViewById(rootView, id);
      // The TextInputLayout is required as well; it is checked after both passwords and before
      // resetToken.
      if (resetCodeLayout == null) break missingId;

      id = R.id.resetToken;
      final TextInputEditText resetToken = ViewBindings.findChildViewById(rootView, id);
      if (resetToken == null) break missingId;

      // The second cast repeats the one used for formScroll and cannot fail once that one
      // succeeded.
      return new ActivityForgotPasswordBinding((ScrollView) rootView, btnBackLogin,
          btnRequestVerifyCode, btnResetPassword, email, formScroll, password, password2,
          resetCodeLayout, resetToken);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    // Only a break reaches this point, and it throws a NullPointerException naming the missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
