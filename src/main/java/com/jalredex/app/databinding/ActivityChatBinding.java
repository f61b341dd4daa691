/*
 * Turns the activity_chat layout into one object holding a typed reference to each of its 23
 * required child views, rooted at a FrameLayout. inflate creates the tree without attaching it,
 * adds it to a parent only when asked, then calls bind. bind looks the children up one at a time
 * and builds the binding only when every lookup succeeded, so a caller never sees a binding with a
 * null field.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jalredex.app.R;

public final class ActivityChatBinding implements ViewBinding {
  /**
   * The view the layout inflated to: the same object bind received, cast to FrameLayout, and what
   * getRoot returns.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView atBarText;

  @NonNull
  public final LinearLayout atRow;

  @NonNull
  public final LinearLayout attachActionsRow;

  @NonNull
  public final MaterialButton btnAtClear;

  @NonNull
  public final AppCompatImageButton btnComposerPlus;

  /**
   * Declared as a TextView rather than a button type, so code using this field has only TextView
   * methods available.
   */
  @NonNull
  public final TextView btnHoldToTalk;

  @NonNull
  public final AppCompatImageButton btnPickFile;

  @NonNull
  public final AppCompatImageButton btnPickImage;

  @NonNull
  public final MaterialButton btnQuoteClear;

  @NonNull
  public final AppCompatImageButton btnRedPacket;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final AppCompatImageButton btnVoice;

  @NonNull
  public final MaterialToolbar chatToolbar;

  @NonNull
  public final LinearLayout composerAttachPanel;

  @NonNull
  public final LinearLayout composerBar;

  @NonNull
  public final LinearLayout composerInputRow;

  @NonNull
  public final EditText input;

  /**
   * bind returns this RecyclerView as it was found and sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView msgList;

  @NonNull
  public final TextView quoteBarText;

  @NonNull
  public final LinearLayout quoteRow;

  @NonNull
  public final LinearLayout redPacketAttachItem;

  @NonNull
  public final FrameLayout sendRedPacketPanelHost;

  @NonNull
  public final TextView typingHint;

  /**
   * The 24 views are passed by position, and many share a type (seven LinearLayouts, five
   * AppCompatImageButtons, four TextViews, three MaterialButtons), so swapped arguments would
   * still compile while putting widgets in the wrong fields; the order here must match the call in
   * bind.
   */
  private ActivityChatBinding(@NonNull final FrameLayout rootView,
      @NonNull final TextView atBarText, @NonNull final LinearLayout atRow,
      @NonNull final LinearLayout attachActionsRow, @NonNull final MaterialButton btnAtClear,
      @NonNull final AppCompatImageButton btnComposerPlus, @NonNull final TextView btnHoldToTalk,
      @NonNull final AppCompatImageButton btnPickFile,
      @NonNull final AppCompatImageButton btnPickImage,
      @NonNull final MaterialButton btnQuoteClear,
      @NonNull final AppCompatImageButton btnRedPacket, @NonNull final MaterialButton btnSend,
      @NonNull final AppCompatImageButton btnVoice, @NonNull final MaterialToolbar chatToolbar,
      @NonNull final LinearLayout composerAttachPanel, @NonNull final LinearLayout composerBar,
      @NonNull final LinearLayout composerInputRow, @NonNull final EditText input,
      @NonNull final RecyclerView msgList, @NonNull final TextView quoteBarText,
      @NonNull final LinearLayout quoteRow, @NonNull final LinearLayout redPacketAttachItem,
      @NonNull final FrameLayout sendRedPacketPanelHost, @NonNull final TextView typingHint) {
    this.rootView = rootView;
    this.atBarText = atBarText;
    this.atRow = atRow;
    this.attachActionsRow = attachActionsRow;
    this.btnAtClear = btnAtClear;
    this.btnComposerPlus = btnComposerPlus;
    this.btnHoldToTalk = btnHoldToTalk;
    this.btnPickFile = btnPickFile;
    this.btnPickImage = btnPickImage;
    this.btnQuoteClear = btnQuoteClear;
    this.btnRedPacket = btnRedPacket;
    this.btnSend = btnSend;
    this.btnVoice = btnVoice;
    this.chatToolbar = chatToolbar;
    this.composerAttachPanel = composerAttachPanel;
    this.composerBar = composerBar;
    this.composerInputRow = composerInputRow;
    this.input = input;
    this.msgList = msgList;
    this.quoteBarText = quoteBarText;
    this.quoteRow = quoteRow;
    this.redPacketAttachItem = redPacketAttachItem;
    this.sendRedPacketPanelHost = sendRedPacketPanelHost;
    this.typingHint = typingHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull final LayoutInflater inflater) {
    // Overload with no parent: the root gets no layout params from a parent and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflating with attach set to false means the call returns the layout's own root instead of
    // the parent, which is what bind expects.
    final View root = inflater.inflate(R.layout.activity_chat, parent, false);
    // A true attachToParent with a null parent fails on this call, so callers that attach must
    // pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull final View rootView) {
    // id is declared outside the labeled block so that after a break it still holds the id that
    // failed, which the code after the block turns into the message.
    int id;
    // Each step stores its id first and then breaks on null. The block ends in a return, so the
    // code after it runs only after a break. If a view exists but is of another type than its
    // field, the assignment throws ClassCastException instead.
    missingId: {
      id = R.id.atBarText;
      final TextView atBarText = ViewBindings.findChildViewById(rootView, id);
      if (atBarText == null) break missingId;

      id = R.id.atRow;
      final LinearLayout atRow = ViewBindings.findChildViewById(rootView, id);
      if (atRow == null) break missingId;

      id = R.id.attachActionsRow;
      final LinearLayout attachActionsRow = ViewBindings.findChildViewById(rootView, id);
      if (attachActionsRow == null) break missingId;

      id = R.id.btnAtClear;
      final MaterialButton btnAtClear = ViewBindings.findChildViewById(rootView, id);
      if (btnAtClear == null) break missingId;

      id = R.id.btnComposerPlus;
      final AppCompatImageButton btnComposerPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnComposerPlus == null) break missingId;

      id = R.id.btnHoldToTalk;
      final TextView btnHoldToTalk = ViewBindings.findChildViewById(rootView, id);
      if (btnHoldToTalk == null) break missingId;

      id = R.id.btnPickFile;
      final AppCompatImageButton btnPickFile = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFile == null) break missingId;

      id = R.id.btnPickImage;
      final AppCompatImageButton btnPickImage = ViewBindings.findChildViewById(rootView, id);
      if (btnPickImage == null) break missingId;

      id = R.id.btnQuoteClear;
      final MaterialButton btnQuoteClear = ViewBindings.findChildViewById(rootView, id);
      if (btnQuoteClear == null) break missingId;

      id = R.id.btnRedPacket;
      final AppCompatImageButton btnRedPacket = ViewBindings.findChildViewById(rootView, id);
      if (btnRedPacket == null) break missingId;

      id = R.id.btnSend;
      final MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) break missingId;

      id = R.id.btnVoice;
      final AppCompatImageButton btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) break missingId;

      id = R.id.chatToolbar;
      final MaterialToolbar chatToolbar = ViewBindings.findChildViewById(rootView, id);
      if (chatToolbar == null) break missingId;

      id = R.id.composerAttachPanel;
      final LinearLayout composerAttachPanel = ViewBindings.findChildViewById(rootView, id);
      if (composerAttachPanel == null) break missingId;

      id = R.id.composerBar;
      final LinearLayout composerBar = ViewBindings.findChildViewById(rootView, id);
      if (composerBar == null) break missingId;

      id = R.id.composerInputRow;
      final LinearLayout composerInputRow = ViewBindings.findChildViewById(rootView, id);
      if (composerInputRow == null) break missingId;

      id = R.id.input;
      final EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) break missingId;

      id = R.id.msgList;
      final RecyclerView msgList = ViewBindings.findChildViewById(rootView, id);
      if (msgList == null) break missingId;

      id = R.id.quoteBarText;
      final TextView quoteBarText = ViewBindings.findChildViewById(rootView, id);
      if (quoteBarText == null) break missingId;

      id = R.id.quoteRow;
      final LinearLayout quoteRow = ViewBindings.findChildViewById(rootView, id);
      if (quoteRow == null) break missingId;

      id = R.id.redPacketAttachItem;
      final LinearLayout redPacketAttachItem = ViewBindings.findChildViewById(rootView, id);
      if (redPacketAttachItem == null) break missingId;

      id = R.id.sendRedPacketPanelHost;
      final FrameLayout sendRedPacketPanelHost = ViewBindings.findChildViewById(rootView, id);
      if (sendRedPacketPanelHost == null) break missingId;

      id = R.id.typingHint;
      final TextView typingHint = ViewBindings.findChildViewById(rootView, id);
      // Trace: if the layout lacks typingHint, the 22 lookups before it succeed, id is
      // R.id.typingHint at the break, the exception names that id, and the views already found are
      // dropped.
      if (typingHint == null) break missingId;

      // The FrameLayout cast comes only after all 23 lookups succeeded; a root of another type
      // throws ClassCastException here.
      return new ActivityChatBinding((FrameLayout) rootView, atBarText, atRow, attachActionsRow,
          btnAtClear, btnComposerPlus, btnHoldToTalk, btnPickFile, btnPickImage, btnQuoteClear,
          btnRedPacket, btnSend, btnVoice, chatToolbar, composerAttachPanel, composerBar,
          composerInputRow, input, msgList, quoteBarText, quoteRow, redPacketAttachItem,
          sendRedPacketPanelHost, typingHint);
    }
    // getResourceName turns the numeric id into a readable name for the message, for example
    // "com.jalredex.app:id/typingHint".
    final String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as a NullPointerException, and no partly filled binding is ever
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
