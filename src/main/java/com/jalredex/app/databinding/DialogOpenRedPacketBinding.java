/*
 * Binds the open-red-packet dialog layout to typed fields. These are a close icon, an open button,
 * greeting, title and result texts, and two FrameLayouts: the card and a scrim that is the root
 * itself. inflate builds the tree and passes it to bind. bind looks up the children in order and
 * throws, naming the first missing. Otherwise it builds the binding, whose getRoot returns the
 * same FrameLayout as openPacketScrim.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalredex.app.R;

public final class DialogOpenRedPacketBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnClosePacket;

  /**
   * Typed as TextView although used as a button. Click handling is set by the caller on this view.
   */
  @NonNull
  public final TextView btnOpenPacket;

  @NonNull
  public final TextView openGreeting;

  @NonNull
  public final FrameLayout openPacketCard;

  /**
   * Refers to the same object as rootView, so a change to one shows on the other.
   */
  @NonNull
  public final FrameLayout openPacketScrim;

  @NonNull
  public final TextView openResult;

  @NonNull
  public final TextView openResultHint;

  @NonNull
  public final TextView openTitle;

  /**
   * Private and called only from bind. Several parameters share TextView or FrameLayout types, so
   * their order must match the call in bind exactly.
   */
  private DialogOpenRedPacketBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView btnClosePacket, @NonNull TextView btnOpenPacket,
      @NonNull TextView openGreeting, @NonNull FrameLayout openPacketCard,
      @NonNull FrameLayout openPacketScrim, @NonNull TextView openResult,
      @NonNull TextView openResultHint, @NonNull TextView openTitle) {
    this.rootView = rootView;
    this.btnClosePacket = btnClosePacket;
    this.btnOpenPacket = btnOpenPacket;
    this.openGreeting = openGreeting;
    this.openPacketCard = openPacketCard;
    this.openPacketScrim = openPacketScrim;
    this.openResult = openResult;
    this.openResultHint = openResultHint;
    this.openTitle = openTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOpenRedPacketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOpenRedPacketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. A true attachToParent with a null parent makes addView throw a
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_open_red_packet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOpenRedPacketBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error below.
    int id;
    missingId: {
      // Checked first, so a layout missing every view reports btnClosePacket.
      id = R.id.btnClosePacket;
      ImageView btnClosePacket = ViewBindings.findChildViewById(rootView, id);
      if (btnClosePacket == null) {
        break missingId;
      }

      id = R.id.btnOpenPacket;
      TextView btnOpenPacket = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPacket == null) {
        break missingId;
      }

      id = R.id.openGreeting;
      TextView openGreeting = ViewBindings.findChildViewById(rootView, id);
      if (openGreeting == null) {
        break missingId;
      }

      id = R.id.openPacketCard;
      FrameLayout openPacketCard = ViewBindings.findChildViewById(rootView, id);
      if (openPacketCard == null) {
        break missingId;
      }

      // The scrim is the root view itself. findChildViewById searches only below the root and
      // would never find it, so it is taken by casting rather than looked up. It cannot be
      // missing, and no id is recorded for it.
      FrameLayout openPacketScrim = (FrameLayout) rootView;

      id = R.id.openResult;
      TextView openResult = ViewBindings.findChildViewById(rootView, id);
      if (openResult == null) {
        break missingId;
      }

      id = R.id.openResultHint;
      TextView openResultHint = ViewBindings.findChildViewById(rootView, id);
      if (openResultHint == null) {
        break missingId;
      }

      id = R.id.openTitle;
      TextView openTitle = ViewBindings.findChildViewById(rootView, id);
      if (openTitle == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as openPacketScrim, so both fields
      // refer to one FrameLayout.
      return new DialogOpenRedPacketBinding((FrameLayout) rootView, btnClosePacket, btnOpenPacket,
          openGreeting, openPacketCard, openPacketScrim, openResult, openResultHint, openTitle);
    }
    // id holds the last constant set before the failed lookup. Because the scrim step sets no id,
    // a failure on openResult still names openResult.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
