/*
 * Binds the splash layout to typed fields for its halo, logo, tagline and title. inflate builds
 * the tree from activity_splash and passes it to bind. bind finds the four children in order and
 * throws, naming the first absent one. Otherwise it wraps them together with the ConstraintLayout
 * root that getRoot returns.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalredex.app.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed only as View, so without a cast only View methods, such as setAlpha or animate, are
   * available on it.
   */
  @NonNull
  public final View splashHalo;

  @NonNull
  public final ImageView splashLogo;

  @NonNull
  public final TextView splashTagline;

  @NonNull
  public final TextView splashTitle;

  private ActivitySplashBinding(@NonNull ConstraintLayout rootView, @NonNull View splashHalo,
      @NonNull ImageView splashLogo, @NonNull TextView splashTagline,
      @NonNull TextView splashTitle) {
    this.rootView = rootView;
    this.splashHalo = splashHalo;
    this.splashLogo = splashLogo;
    this.splashTagline = splashTagline;
    this.splashTitle = splashTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; it is added below only when asked. That call needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error below.
    int id;
    missingId: {
      id = R.id.splashHalo;
      View splashHalo = ViewBindings.findChildViewById(rootView, id);
      if (splashHalo == null) {
        break missingId;
      }

      // The layout id here is splash_logo, with an underscore, while the field is splashLogo.
      // Search by the id form when editing the XML. splashHalo, above, uses the same form for
      // both.
      id = R.id.splash_logo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      id = R.id.splash_tagline;
      TextView splashTagline = ViewBindings.findChildViewById(rootView, id);
      if (splashTagline == null) {
        break missingId;
      }

      id = R.id.splash_title;
      TextView splashTitle = ViewBindings.findChildViewById(rootView, id);
      if (splashTitle == null) {
        break missingId;
      }

      // A root of any type other than ConstraintLayout fails this cast with a ClassCastException.
      return new ActivitySplashBinding((ConstraintLayout) rootView, splashHalo, splashLogo,
          splashTagline, splashTitle);
    }
    // id still holds the constant of the lookup that failed, so the message names that view rather
    // than a later one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
