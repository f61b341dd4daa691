/*
 * Wraps the inflated activity_login view tree and exposes its named views as final fields, so
 * callers can reach them without their own lookups. Both inflate overloads build the tree from the
 * layout and hand its root to bind. bind looks up each child by id, stops at the first one it
 * cannot find, and otherwise passes all of them to the private constructor. Every field is set
 * once there and never changes, so a binding stays tied to the single tree it was built from.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jalredex.app.R;

/**
 * Holds the views of activity_login. loginScroll and the root are the same ScrollView.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnForgotPassword;

  @NonNull
  public final MaterialButton btnGoRegister;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final TextView loginBrandTagline;

  @NonNull
  public final TextView loginBrandTitle;

  @NonNull
  public final LinearLayout loginCard;

  @NonNull
  public final LinearLayout loginHero;

  @NonNull
  public final ImageView loginLogo;

  @NonNull
  public final View loginOrb;

  /**
   * Refers to the same object that getRoot() returns.
   */
  @NonNull
  public final ScrollView loginScroll;

  @NonNull
  public final TextInputEditText password;

  private ActivityLoginBinding(@NonNull final ScrollView rootView,
      @NonNull final MaterialButton btnForgotPassword,
      @NonNull final MaterialButton btnGoRegister,
      @NonNull final MaterialButton btnLogin,
      @NonNull final TextInputEditText email,
      @NonNull final TextView loginBrandTagline,
      @NonNull final TextView loginBrandTitle,
      @NonNull final LinearLayout loginCard,
      @NonNull final LinearLayout loginHero,
      @NonNull final ImageView loginLogo,
      @NonNull final View loginOrb,
      @NonNull final ScrollView loginScroll,
      @NonNull final TextInputEditText password) {
    this.rootView = rootView;
    this.btnForgotPassword = btnForgotPassword;
    this.btnGoRegister = btnGoRegister;
    this.btnLogin = btnLogin;
    this.email = email;
    this.loginBrandTagline = loginBrandTagline;
    this.loginBrandTitle = loginBrandTitle;
    this.loginCard = loginCard;
    this.loginHero = loginHero;
    this.loginLogo = loginLogo;
    this.loginOrb = loginOrb;
    this.loginScroll = loginScroll;
    this.password = password;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull final LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the root gets no layout params from a
    // container and the caller must place it itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent is passed even though attachToRoot is false, so the inflater can build layout
    // params of the parent's type for the root while leaving attachment to the next step. When
    // attachToParent is true, parent must be non-null, because addView is called on it directly.
    final View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull final View rootView) {
    // Holds the id being looked up, so that after a break out of the labeled block it still names
    // the view that was missing.
    int id;
    missingId: {
      id = R.id.btnForgotPassword;
      // findChildViewById searches below rootView rather than rootView itself, and returns null
      // when no view carries the id.
      final MaterialButton btnForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPassword == null) break missingId;

      id = R.id.btnGoRegister;
      final MaterialButton btnGoRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnGoRegister == null) break missingId;

      id = R.id.btnLogin;
      final MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) break missingId;

      id = R.id.email;
      final TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) break missingId;

      id = R.id.loginBrandTagline;
      final TextView loginBrandTagline = ViewBindings.findChildViewById(rootView, id);
      if (loginBrandTagline == null) break missingId;

      id = R.id.loginBrandTitle;
      final TextView loginBrandTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginBrandTitle == null) break missingId;

      id = R.id.loginCard;
      final LinearLayout loginCard = ViewBindings.findChildViewById(rootView, id);
      if (loginCard == null) break missingId;

      id = R.id.loginHero;
      final LinearLayout loginHero = ViewBindings.findChildViewById(rootView, id);
      if (loginHero == null) break missingId;

      id = R.id.loginLogo;
      final ImageView loginLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginLogo == null) break missingId;

      id = R.id.loginOrb;
      final View loginOrb = ViewBindings.findChildViewById(rootView, id);
      if (loginOrb == null) break missingId;

      // loginScroll is the root itself, so it is cast instead of looked up.
      final ScrollView loginScroll = (ScrollView) rootView;

      id = R.id.password;
      final TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) break missingId;

      // The cast throws ClassCastException if bind is handed a view that is not a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, btnForgotPassword, btnGoRegister, btnLogin, email, loginBrandTagline, loginBrandTitle, loginCard, loginHero, loginLogo, loginOrb, loginScroll, password);
    }
    // Reached only through a break. Lookups run in field order, so if both btnLogin and email were
    // missing, id would hold R.id.btnLogin and the message would end with its full
    // package:type/entry resource name.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
