/*
 * Binds the activity_group_info layout to typed references for twenty child views: ten buttons,
 * the group avatar, six text views, the member grid, the member section card and the toolbar.
 * inflate builds the tree from the layout and passes its root to bind. bind resolves each id in
 * turn and hands all twenty views, together with the root, to the private constructor, so a
 * binding never exists with a field unset. Any missing id stops bind with a NullPointerException
 * naming that id.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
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
 * Instances come only from bind, since the constructor is private. The fields are final and are
 * never re-resolved, so they keep pointing at the views found at bind time.
 */
public final class ActivityGroupInfoBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; bind casts it to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnChangeGroupAvatar;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnDissolve;

  @NonNull
  public final MaterialButton btnEditName;

  @NonNull
  public final MaterialButton btnEditNotice;

  @NonNull
  public final MaterialButton btnInviteMembers;

  @NonNull
  public final MaterialButton btnLeave;

  @NonNull
  public final MaterialButton btnMuteAll;

  @NonNull
  public final MaterialButton btnTransfer;

  @NonNull
  public final MaterialButton btnViewNotice;

  @NonNull
  public final ShapeableImageView groupAvatar;

  @NonNull
  public final TextView groupNotice;

  @NonNull
  public final TextView groupTitle;

  @NonNull
  public final TextView linkViewAllMembers;

  @NonNull
  public final TextView memberAdminHint;

  /**
   * The view with this id must be an android.widget.GridLayout or a subclass, or bind throws
   * ClassCastException when assigning it.
   */
  @NonNull
  public final GridLayout memberGrid;

  /**
   * Held as a LinearLayout, so the element with this id must be a LinearLayout or a subclass for
   * bind to succeed.
   */
  @NonNull
  public final LinearLayout memberSectionCard;

  @NonNull
  public final TextView memberSectionTitle;

  @NonNull
  public final TextView myRole;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Takes the root followed by the twenty children, in the same alphabetical order that bind looks
   * them up; all must be non-null.
   */
  private ActivityGroupInfoBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnChangeGroupAvatar, @NonNull MaterialButton btnClear,
      @NonNull MaterialButton btnDissolve, @NonNull MaterialButton btnEditName,
      @NonNull MaterialButton btnEditNotice, @NonNull MaterialButton btnInviteMembers,
      @NonNull MaterialButton btnLeave, @NonNull MaterialButton btnMuteAll,
      @NonNull MaterialButton btnTransfer, @NonNull MaterialButton btnViewNotice,
      @NonNull ShapeableImageView groupAvatar, @NonNull TextView groupNotice,
      @NonNull TextView groupTitle, @NonNull TextView linkViewAllMembers,
      @NonNull TextView memberAdminHint, @NonNull GridLayout memberGrid,
      @NonNull LinearLayout memberSectionCard, @NonNull TextView memberSectionTitle,
      @NonNull TextView myRole, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnChangeGroupAvatar = btnChangeGroupAvatar;
    this.btnClear = btnClear;
    this.btnDissolve = btnDissolve;
    this.btnEditName = btnEditName;
    this.btnEditNotice = btnEditNotice;
    this.btnInviteMembers = btnInviteMembers;
    this.btnLeave = btnLeave;
    this.btnMuteAll = btnMuteAll;
    this.btnTransfer = btnTransfer;
    this.btnViewNotice = btnViewNotice;
    this.groupAvatar = groupAvatar;
    this.groupNotice = groupNotice;
    this.groupTitle = groupTitle;
    this.linkViewAllMembers = linkViewAllMembers;
    this.memberAdminHint = memberAdminHint;
    this.memberGrid = memberGrid;
    this.memberSectionCard = memberSectionCard;
    this.memberSectionTitle = memberSectionTitle;
    this.myRole = myRole;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root's
    // own layout_* attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching and makes it return the layout's root rather than
    // parent, which bind needs; parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_group_info, parent, false);
    // attachToParent requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is stored before its lookup, so a break leaves id naming the view that was missing;
    // the return below is reached only if all twenty lookups succeed.
    missingId: {
      id = R.id.btnChangeGroupAvatar;
      // findChildViewById searches below rootView, so ids shared with other layouts, such as
      // toolbar, resolve to the view inside this tree.
      MaterialButton btnChangeGroupAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeGroupAvatar == null) {
        break missingId;
      }

      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnDissolve;
      MaterialButton btnDissolve = ViewBindings.findChildViewById(rootView, id);
      if (btnDissolve == null) {
        break missingId;
      }

      id = R.id.btnEditName;
      MaterialButton btnEditName = ViewBindings.findChildViewById(rootView, id);
      if (btnEditName == null) {
        break missingId;
      }

      id = R.id.btnEditNotice;
      MaterialButton btnEditNotice = ViewBindings.findChildViewById(rootView, id);
      if (btnEditNotice == null) {
        break missingId;
      }

      id = R.id.btnInviteMembers;
      MaterialButton btnInviteMembers = ViewBindings.findChildViewById(rootView, id);
      if (btnInviteMembers == null) {
        break missingId;
      }

      id = R.id.btnLeave;
      MaterialButton btnLeave = ViewBindings.findChildViewById(rootView, id);
      if (btnLeave == null) {
        break missingId;
      }

      // Lookups follow alphabetical id order, so when several views are missing only the first is
      // reported. For example, with both btnMuteAll and toolbar absent, the exception names
      // btnMuteAll.
      id = R.id.btnMuteAll;
      MaterialButton btnMuteAll = ViewBindings.findChildViewById(rootView, id);
      if (btnMuteAll == null) {
        break missingId;
      }

      id = R.id.btnTransfer;
      MaterialButton btnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnTransfer == null) {
        break missingId;
      }

      id = R.id.btnViewNotice;
      MaterialButton btnViewNotice = ViewBindings.findChildViewById(rootView, id);
      if (btnViewNotice == null) {
        break missingId;
      }

      id = R.id.groupAvatar;
      ShapeableImageView groupAvatar = ViewBindings.findChildViewById(rootView, id);
      if (groupAvatar == null) {
        break missingId;
      }

      id = R.id.groupNotice;
      TextView groupNotice = ViewBindings.findChildViewById(rootView, id);
      if (groupNotice == null) {
        break missingId;
      }

      id = R.id.groupTitle;
      TextView groupTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupTitle == null) {
        break missingId;
      }

      id = R.id.linkViewAllMembers;
      TextView linkViewAllMembers = ViewBindings.findChildViewById(rootView, id);
      if (linkViewAllMembers == null) {
        break missingId;
      }

      id = R.id.memberAdminHint;
      TextView memberAdminHint = ViewBindings.findChildViewById(rootView, id);
      if (memberAdminHint == null) {
        break missingId;
      }

      id = R.id.memberGrid;
      GridLayout memberGrid = ViewBindings.findChildViewById(rootView, id);
      if (memberGrid == null) {
        break missingId;
      }

      id = R.id.memberSectionCard;
      LinearLayout memberSectionCard = ViewBindings.findChildViewById(rootView, id);
      if (memberSectionCard == null) {
        break missingId;
      }

      id = R.id.memberSectionTitle;
      TextView memberSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (memberSectionTitle == null) {
        break missingId;
      }

      id = R.id.myRole;
      TextView myRole = ViewBindings.findChildViewById(rootView, id);
      if (myRole == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; otherwise
      // ClassCastException is thrown here.
      return new ActivityGroupInfoBinding((LinearLayout) rootView, btnChangeGroupAvatar, btnClear,
          btnDissolve, btnEditName, btnEditNotice, btnInviteMembers, btnLeave, btnMuteAll,
          btnTransfer, btnViewNotice, groupAvatar, groupNotice, groupTitle, linkViewAllMembers,
          memberAdminHint, memberGrid, memberSectionCard, memberSectionTitle, myRole, toolbar);
    }
    // getResourceName turns the int id back into its full package:type/entry name, so a missing
    // memberGrid yields a message ending in id/memberGrid.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
