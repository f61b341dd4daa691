/*
 * Binds the fragment_me tree, a LinearLayout root with nine views found by id: three text views,
 * an image view, a button, three LinearLayouts and a toolbar. inflate builds the tree from the
 * layout and hands the root to bind. bind resolves the ids in field order and throws a
 * NullPointerException naming the first missing one. Otherwise it passes all nine to the private
 * constructor, which keeps them in final fields for the life of the binding.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.jalredex.app.R;

/**
 * Holds the views of fragment_me.
 */
public final class FragmentMeBinding implements ViewBinding {
  /**
   * getRoot returns this field, typed as LinearLayout rather than View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatarInitials;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final ShapeableImageView meAvatar;

  @NonNull
  public final TextView meNickname;

  @NonNull
  public final TextView meSubtitle;

  @NonNull
  public final LinearLayout profileHeader;

  @NonNull
  public final LinearLayout rowSessions;

  @NonNull
  public final LinearLayout rowWallet;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentMeBinding(@NonNull final LinearLayout rootView,
      @NonNull final TextView avatarInitials,
      @NonNull final MaterialButton btnLogout,
      @NonNull final ShapeableImageView meAvatar,
      @NonNull final TextView meNickname,
      @NonNull final TextView meSubtitle,
      @NonNull final LinearLayout profileHeader,
      @NonNull final LinearLayout rowSessions,
      @NonNull final LinearLayout rowWallet,
      @NonNull final MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.avatarInitials = avatarInitials;
    this.btnLogout = btnLogout;
    this.meAvatar = meAvatar;
    this.meNickname = meNickname;
    this.meSubtitle = meSubtitle;
    this.profileHeader = profileHeader;
    this.rowSessions = rowSessions;
    this.rowWallet = rowWallet;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMeBinding inflate(@NonNull final LayoutInflater inflater) {
    // No parent and no attachment, so the caller receives a detached root to place itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMeBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent is passed so the inflater can create layout params of its type for the root.
    // Attaching is left to addView, which needs a non-null parent when attachToParent is true.
    final View root = inflater.inflate(R.layout.fragment_me, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMeBinding bind(@NonNull final View rootView) {
    // Its last value survives the break out of the labeled block and identifies the failed lookup.
    int id;
    missingId: {
      id = R.id.avatarInitials;
      final TextView avatarInitials = ViewBindings.findChildViewById(rootView, id);
      if (avatarInitials == null) break missingId;

      id = R.id.btnLogout;
      final MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) break missingId;

      id = R.id.meAvatar;
      final ShapeableImageView meAvatar = ViewBindings.findChildViewById(rootView, id);
      if (meAvatar == null) break missingId;

      id = R.id.meNickname;
      final TextView meNickname = ViewBindings.findChildViewById(rootView, id);
      if (meNickname == null) break missingId;

      id = R.id.meSubtitle;
      final TextView meSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (meSubtitle == null) break missingId;

      id = R.id.profileHeader;
      final LinearLayout profileHeader = ViewBindings.findChildViewById(rootView, id);
      if (profileHeader == null) break missingId;

      id = R.id.rowSessions;
      final LinearLayout rowSessions = ViewBindings.findChildViewById(rootView, id);
      if (rowSessions == null) break missingId;

      id = R.id.rowWallet;
      final LinearLayout rowWallet = ViewBindings.findChildViewById(rootView, id);
      if (rowWallet == null) break missingId;

      id = R.id.toolbar;
      final MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) break missingId;

      // Casting the root throws ClassCastException if bind was given a view that is not a
      // LinearLayout.
      return new FragmentMeBinding((LinearLayout) rootView, avatarInitials, btnLogout, meAvatar, meNickname, meSubtitle, profileHeader, rowSessions, rowWallet, toolbar);
    }
    // Example: if rowSessions and toolbar were both missing, the search stops at rowSessions, so
    // only that id's resource name appears in the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
