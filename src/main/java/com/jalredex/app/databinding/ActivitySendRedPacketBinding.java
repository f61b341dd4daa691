/*
 * Holds direct references to the views of the send-red-packet layout, so callers read typed fields
 * instead of searching by id. Either inflate overload builds the view tree and passes it to bind.
 * bind finds every required child, stops at the first missing one and throws an exception naming
 * it. When all are found, bind hands them to the private constructor. The references are final and
 * set once, so a binding stays tied to the one tree it was made from, and getRoot returns that
 * tree's top LinearLayout.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jalredex.app.R;

public final class ActivitySendRedPacketBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot. bind casts the root to LinearLayout, so a
   * layout whose top element is another type fails there with a ClassCastException, not with the
   * missing-view error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView amountLabel;

  @NonNull
  public final MaterialButton btnSendPacket;

  @NonNull
  public final LinearLayout countRow;

  @NonNull
  public final RadioGroup groupMode;

  @NonNull
  public final LinearLayout groupModeRow;

  @NonNull
  public final EditText inputAmount;

  @NonNull
  public final EditText inputCount;

  @NonNull
  public final EditText inputGreeting;

  @NonNull
  public final RadioButton modeEqual;

  @NonNull
  public final RadioButton modeLucky;

  @NonNull
  public final NestedScrollView sendRedPacketScroll;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView totalHint;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * present. The parameter order must match the call at the end of bind, because several arguments
   * share a type and a swap would still compile.
   */
  private ActivitySendRedPacketBinding(@NonNull LinearLayout rootView,
      @NonNull TextView amountLabel, @NonNull MaterialButton btnSendPacket,
      @NonNull LinearLayout countRow, @NonNull RadioGroup groupMode,
      @NonNull LinearLayout groupModeRow, @NonNull EditText inputAmount,
      @NonNull EditText inputCount, @NonNull EditText inputGreeting, @NonNull RadioButton modeEqual,
      @NonNull RadioButton modeLucky, @NonNull NestedScrollView sendRedPacketScroll,
      @NonNull MaterialToolbar toolbar, @NonNull TextView totalHint) {
    this.rootView = rootView;
    this.amountLabel = amountLabel;
    this.btnSendPacket = btnSendPacket;
    this.countRow = countRow;
    this.groupMode = groupMode;
    this.groupModeRow = groupModeRow;
    this.inputAmount = inputAmount;
    this.inputCount = inputCount;
    this.inputGreeting = inputGreeting;
    this.modeEqual = modeEqual;
    this.modeLucky = modeLucky;
    this.sendRedPacketScroll = sendRedPacketScroll;
    this.toolbar = toolbar;
    this.totalHint = totalHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the layout_ attributes on the root element of the XML are not applied when
   * inflating. The caller must set layout parameters when it adds the root, as setContentView
   * does.
   */
  @NonNull
  public static ActivitySendRedPacketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySendRedPacketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always asked not to attach, and the root is added here instead. Passing
    // parent still lets the inflater build layout parameters that fit it. If attachToParent is
    // true, parent must not be null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_send_red_packet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a tree inflated elsewhere. It checks views in the fixed order below, so when
   * several are missing, the one reported is the first in that order, for example amountLabel
   * before totalHint.
   */
  @NonNull
  public static ActivitySendRedPacketBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error below.
    int id;
    missingId: {
      id = R.id.amountLabel;
      // findChildViewById searches only below rootView, not rootView itself, and returns null when
      // no descendant has that id.
      TextView amountLabel = ViewBindings.findChildViewById(rootView, id);
      if (amountLabel == null) {
        break missingId;
      }

      id = R.id.btnSendPacket;
      MaterialButton btnSendPacket = ViewBindings.findChildViewById(rootView, id);
      if (btnSendPacket == null) {
        break missingId;
      }

      id = R.id.countRow;
      LinearLayout countRow = ViewBindings.findChildViewById(rootView, id);
      if (countRow == null) {
        break missingId;
      }

      id = R.id.groupMode;
      RadioGroup groupMode = ViewBindings.findChildViewById(rootView, id);
      if (groupMode == null) {
        break missingId;
      }

      id = R.id.groupModeRow;
      LinearLayout groupModeRow = ViewBindings.findChildViewById(rootView, id);
      if (groupModeRow == null) {
        break missingId;
      }

      id = R.id.inputAmount;
      EditText inputAmount = ViewBindings.findChildViewById(rootView, id);
      if (inputAmount == null) {
        break missingId;
      }

      id = R.id.inputCount;
      EditText inputCount = ViewBindings.findChildViewById(rootView, id);
      if (inputCount == null) {
        break missingId;
      }

      id = R.id.inputGreeting;
      EditText inputGreeting = ViewBindings.findChildViewById(rootView, id);
      if (inputGreeting == null) {
        break missingId;
      }

      id = R.id.modeEqual;
      RadioButton modeEqual = ViewBindings.findChildViewById(rootView, id);
      if (modeEqual == null) {
        break missingId;
      }

      id = R.id.modeLucky;
      RadioButton modeLucky = ViewBindings.findChildViewById(rootView, id);
      if (modeLucky == null) {
        break missingId;
      }

      id = R.id.sendRedPacketScroll;
      NestedScrollView sendRedPacketScroll = ViewBindings.findChildViewById(rootView, id);
      if (sendRedPacketScroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.totalHint;
      TextView totalHint = ViewBindings.findChildViewById(rootView, id);
      if (totalHint == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups above have returned a view.
      return new ActivitySendRedPacketBinding((LinearLayout) rootView, amountLabel, btnSendPacket,
          countRow, groupMode, groupModeRow, inputAmount, inputCount, inputGreeting, modeEqual,
          modeLucky, sendRedPacketScroll, toolbar, totalHint);
    }
    // getResourceName gives the full package:type/entry form of id. If totalHint is the one
    // absent, the message ends in the package name followed by :id/totalHint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
