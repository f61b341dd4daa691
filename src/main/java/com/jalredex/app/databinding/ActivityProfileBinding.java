/*
 * Binds the activity_profile tree, a LinearLayout root with eleven views looked up by id,
 * including a ScrollView, formScroll, that is a child rather than the root. Callers create a
 * binding through inflate, which reads the layout and delegates to bind, or call bind directly on
 * a tree they already hold. bind checks the ids one by one in field order and throws a
 * NullPointerException naming the first that is missing. Only when all eleven resolve does the
 * private constructor store them in final fields.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
 * Holds the views of activity_profile.
 */
public final class ActivityProfileBinding implements ViewBinding {
  /**
   * Returned by getRoot, typed as LinearLayout rather than View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountLabel;

  @NonNull
  public final ShapeableImageView avatarPreview;

  @NonNull
  public final LinearLayout avatarRow;

  @NonNull
  public final EditText avatarUrl;

  @NonNull
  public final EditText bio;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final ScrollView formScroll;

  @NonNull
  public final EditText nickname;

  @NonNull
  public final TextView phoneLabel;

  @NonNull
  public final ImageView qrView;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Each argument is stored as given; bind has already ruled out nulls, so no check is repeated
   * here.
   */
  private ActivityProfileBinding(@NonNull final LinearLayout rootView,
      @NonNull final TextView accountLabel,
      @NonNull final ShapeableImageView avatarPreview,
      @NonNull final LinearLayout avatarRow,
      @NonNull final EditText avatarUrl,
      @NonNull final EditText bio,
      @NonNull final MaterialButton btnSave,
      @NonNull final ScrollView formScroll,
      @NonNull final EditText nickname,
      @NonNull final TextView phoneLabel,
      @NonNull final ImageView qrView,
      @NonNull final MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.accountLabel = accountLabel;
    this.avatarPreview = avatarPreview;
    this.avatarRow = avatarRow;
    this.avatarUrl = avatarUrl;
    this.bio = bio;
    this.btnSave = btnSave;
    this.formScroll = formScroll;
    this.nickname = nickname;
    this.phoneLabel = phoneLabel;
    this.qrView = qrView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull final LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, leaving the root detached for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent is passed only so the inflater can give the root matching layout params. addView
    // below does the attaching, and it needs a non-null parent whenever attachToParent is true.
    final View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull final View rootView) {
    // Declared outside the labeled block so its last value survives the break and identifies the
    // failing lookup.
    int id;
    missingId: {
      id = R.id.accountLabel;
      final TextView accountLabel = ViewBindings.findChildViewById(rootView, id);
      if (accountLabel == null) break missingId;

      id = R.id.avatarPreview;
      final ShapeableImageView avatarPreview = ViewBindings.findChildViewById(rootView, id);
      if (avatarPreview == null) break missingId;

      id = R.id.avatarRow;
      final LinearLayout avatarRow = ViewBindings.findChildViewById(rootView, id);
      if (avatarRow == null) break missingId;

      id = R.id.avatarUrl;
      final EditText avatarUrl = ViewBindings.findChildViewById(rootView, id);
      if (avatarUrl == null) break missingId;

      id = R.id.bio;
      final EditText bio = ViewBindings.findChildViewById(rootView, id);
      if (bio == null) break missingId;

      id = R.id.btnSave;
      final MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) break missingId;

      // formScroll sits inside the root, so it has to be found by id and can be missing like any
      // other child.
      id = R.id.formScroll;
      final ScrollView formScroll = ViewBindings.findChildViewById(rootView, id);
      if (formScroll == null) break missingId;

      id = R.id.nickname;
      final EditText nickname = ViewBindings.findChildViewById(rootView, id);
      if (nickname == null) break missingId;

      id = R.id.phoneLabel;
      final TextView phoneLabel = ViewBindings.findChildViewById(rootView, id);
      if (phoneLabel == null) break missingId;

      id = R.id.qrView;
      final ImageView qrView = ViewBindings.findChildViewById(rootView, id);
      if (qrView == null) break missingId;

      id = R.id.toolbar;
      final MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) break missingId;

      // A root that is not a LinearLayout throws ClassCastException here, even after all eleven
      // lookups have succeeded.
      return new ActivityProfileBinding((LinearLayout) rootView, accountLabel, avatarPreview, avatarRow, avatarUrl, bio, btnSave, formScroll, nickname, phoneLabel, qrView, toolbar);
    }
    // Example: if avatarUrl were absent, the lookups for accountLabel, avatarPreview and avatarRow
    // would pass, id would be left at R.id.avatarUrl, and its resource name would end the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
