/*
 * Binds the moment-publish dialog layout to typed fields: four buttons for cancel, picking an
 * image, picking a video and sending, a text input, a media hint and a thumbnail row. inflate
 * builds the tree and passes it to bind. bind looks up all seven children in order and throws,
 * naming the first missing. Otherwise it returns a binding whose getRoot is the top LinearLayout.
 * The references are final, so a new binding is needed for each newly inflated tree.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalredex.app.R;

public final class DialogMomentPublishBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPublishCancel;

  /**
   * This field and the video button are both MaterialButton. Nothing in the binding tells them
   * apart beyond their ids.
   */
  @NonNull
  public final MaterialButton btnPublishPickImage;

  @NonNull
  public final MaterialButton btnPublishPickVideo;

  @NonNull
  public final MaterialButton btnPublishSend;

  @NonNull
  public final EditText publishInput;

  /**
   * A TextView whose text the binding never sets.
   */
  @NonNull
  public final TextView publishMediaHint;

  /**
   * The binding holds this LinearLayout but never adds or removes children in it.
   */
  @NonNull
  public final LinearLayout publishThumbnails;

  /**
   * Private and reached only from bind. Four parameters share the MaterialButton type, so a
   * reordering here or in the call would compile yet wire the wrong buttons.
   */
  private DialogMomentPublishBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPublishCancel, @NonNull MaterialButton btnPublishPickImage,
      @NonNull MaterialButton btnPublishPickVideo, @NonNull MaterialButton btnPublishSend,
      @NonNull EditText publishInput, @NonNull TextView publishMediaHint,
      @NonNull LinearLayout publishThumbnails) {
    this.rootView = rootView;
    this.btnPublishCancel = btnPublishCancel;
    this.btnPublishPickImage = btnPublishPickImage;
    this.btnPublishPickVideo = btnPublishPickVideo;
    this.btnPublishSend = btnPublishSend;
    this.publishInput = publishInput;
    this.publishMediaHint = publishMediaHint;
    this.publishThumbnails = publishThumbnails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMomentPublishBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMomentPublishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. When attachToParent is true, the root is added below, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_moment_publish, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMomentPublishBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error below.
    int id;
    missingId: {
      // The lookups run in a fixed order, buttons first, then the input, hint and thumbnails. If
      // several are missing, the error names the earliest, for example btnPublishCancel.
      id = R.id.btnPublishCancel;
      MaterialButton btnPublishCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPublishCancel == null) {
        break missingId;
      }

      id = R.id.btnPublishPickImage;
      MaterialButton btnPublishPickImage = ViewBindings.findChildViewById(rootView, id);
      if (btnPublishPickImage == null) {
        break missingId;
      }

      id = R.id.btnPublishPickVideo;
      MaterialButton btnPublishPickVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnPublishPickVideo == null) {
        break missingId;
      }

      id = R.id.btnPublishSend;
      MaterialButton btnPublishSend = ViewBindings.findChildViewById(rootView, id);
      if (btnPublishSend == null) {
        break missingId;
      }

      id = R.id.publishInput;
      EditText publishInput = ViewBindings.findChildViewById(rootView, id);
      if (publishInput == null) {
        break missingId;
      }

      id = R.id.publishMediaHint;
      TextView publishMediaHint = ViewBindings.findChildViewById(rootView, id);
      if (publishMediaHint == null) {
        break missingId;
      }

      id = R.id.publishThumbnails;
      LinearLayout publishThumbnails = ViewBindings.findChildViewById(rootView, id);
      if (publishThumbnails == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned a view. A root that is not a LinearLayout
      // fails the cast with a ClassCastException.
      return new DialogMomentPublishBinding((LinearLayout) rootView, btnPublishCancel,
          btnPublishPickImage, btnPublishPickVideo, btnPublishSend, publishInput, publishMediaHint,
          publishThumbnails);
    }
    // id holds the constant of the failed lookup, so the message names that view by its full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
