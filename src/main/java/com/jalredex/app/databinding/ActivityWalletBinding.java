/*
 * Binds the wallet layout to typed fields for the balance text, the recharge button, the ledger
 * container and the toolbar. inflate builds the tree and passes it to bind. bind checks the four
 * children in that order and throws, naming the first missing. Otherwise it returns a binding
 * whose getRoot is the top LinearLayout.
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
import com.jalredex.app.R;

public final class ActivityWalletBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A plain TextView; the binding sets no text, so whatever fills it is up to the caller.
   */
  @NonNull
  public final TextView balanceYuan;

  @NonNull
  public final MaterialButton btnRecharge;

  /**
   * Only the reference is kept. The binding adds nothing to this LinearLayout.
   */
  @NonNull
  public final LinearLayout ledgerContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityWalletBinding(@NonNull LinearLayout rootView, @NonNull TextView balanceYuan,
      @NonNull MaterialButton btnRecharge, @NonNull LinearLayout ledgerContainer,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.balanceYuan = balanceYuan;
    this.btnRecharge = btnRecharge;
    this.ledgerContainer = ledgerContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true and a null parent, addView below throws a NullPointerException, so
    // that pairing is not allowed.
    View root = inflater.inflate(R.layout.activity_wallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWalletBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error below.
    int id;
    missingId: {
      // findChildViewById returns null both for an absent id and when rootView has no children to
      // search. Either case ends in the exception below.
      id = R.id.balanceYuan;
      TextView balanceYuan = ViewBindings.findChildViewById(rootView, id);
      if (balanceYuan == null) {
        break missingId;
      }

      id = R.id.btnRecharge;
      MaterialButton btnRecharge = ViewBindings.findChildViewById(rootView, id);
      if (btnRecharge == null) {
        break missingId;
      }

      id = R.id.ledgerContainer;
      LinearLayout ledgerContainer = ViewBindings.findChildViewById(rootView, id);
      if (ledgerContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // All four lookups succeeded to get here. The cast still requires the root to be a
      // LinearLayout.
      return new ActivityWalletBinding((LinearLayout) rootView, balanceYuan, btnRecharge,
          ledgerContainer, toolbar);
    }
    // The message uses the resource name of the failed id, for example ending in :id/btnRecharge
    // when only the button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
