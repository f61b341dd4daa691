/*
 * Binds the activity_group_notice layout to typed references. inflate builds the tree and passes
 * its root to bind, which finds the publish button, the notice input field, the sub-hint text and
 * the toolbar by id and holds them with the root in final fields. bind either returns a binding
 * with all four views set or throws, naming the first id missing.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jalredex.app.R;

public final class ActivityGroupNoticeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPublish;

  @NonNull
  public final EditText inputNotice;

  @NonNull
  public final TextView noticeSubHint;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Called only from bind, after every lookup has succeeded, so each field is non-null.
   */
  private ActivityGroupNoticeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPublish, @NonNull EditText inputNotice,
      @NonNull TextView noticeSubHint, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnPublish = btnPublish;
    this.inputNotice = inputNotice;
    this.noticeSubHint = noticeSubHint;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build the root's layout params from, so the
    // root's layout_* attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_group_notice, parent, false);
    // parent must be non-null when attachToParent is true, as addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupNoticeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so a break carries the missing id to the error path;
    // for example, R.id.inputNotice if the input field is absent.
    missingId: {
      id = R.id.btnPublish;
      MaterialButton btnPublish = ViewBindings.findChildViewById(rootView, id);
      if (btnPublish == null) {
        break missingId;
      }

      id = R.id.inputNotice;
      // The view with this id must be an EditText or a subclass, or the assignment fails with
      // ClassCastException.
      EditText inputNotice = ViewBindings.findChildViewById(rootView, id);
      if (inputNotice == null) {
        break missingId;
      }

      id = R.id.noticeSubHint;
      TextView noticeSubHint = ViewBindings.findChildViewById(rootView, id);
      if (noticeSubHint == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityGroupNoticeBinding((LinearLayout) rootView, btnPublish, inputNotice,
          noticeSubHint, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
