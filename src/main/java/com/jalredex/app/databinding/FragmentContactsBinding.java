/*
 * Binds the fragment_contacts tree: inflate creates it from the layout, and bind finds its two
 * child LinearLayouts by id under a LinearLayout root. If either one is absent, bind throws a
 * NullPointerException naming it; otherwise the private constructor stores both in final fields.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalredex.app.R;

/**
 * Holds the views of fragment_contacts: the entry rows and the friend list.
 */
public final class FragmentContactsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contactsMenu;

  @NonNull
  public final LinearLayout friendContainer;

  private FragmentContactsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contactsMenu, @NonNull LinearLayout friendContainer) {
    this.rootView = rootView;
    this.contactsMenu = contactsMenu;
    this.friendContainer = friendContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only so the root receives layout params suited to it. Attaching happens
    // below and requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after the break it holds the id that was not found; if both views
    // are missing, that is R.id.contactsMenu.
    int id;
    missingId: {
      id = R.id.contactsMenu;
      LinearLayout contactsMenu = ViewBindings.findChildViewById(rootView, id);
      if (contactsMenu == null) {
        break missingId;
      }

      id = R.id.friendContainer;
      LinearLayout friendContainer = ViewBindings.findChildViewById(rootView, id);
      if (friendContainer == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout throws ClassCastException here.
      return new FragmentContactsBinding((LinearLayout) rootView, contactsMenu, friendContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
