/*
 * Binds the item_red_packet_bubble layout, whose root FrameLayout is itself the bubble, into one
 * holder. The holder also keeps the bubble's greeting and status texts. inflate builds the tree
 * and passes its root to bind. bind finds the two TextViews by ID and takes the bubble from the
 * root itself. Both binding fields for the bubble, rootView and redPacketBubbleRoot, refer to that
 * one FrameLayout. If either text view is missing, bind throws a NullPointerException naming the
 * first missing ID.
 */
package com.jalredex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalredex.app.R;

/**
 * 红包气泡容器。
 *
 * <p>结构：
 *   <pre>
 *   FrameLayout #redPacketBubbleRoot（即根视图）
 *     ├─ TextView #redPacketGreeting
 *     └─ TextView #redPacketStatus
 *   </pre>
 */
public final class ItemRedPacketBubbleBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout redPacketBubbleRoot;

    @NonNull
    public final TextView redPacketGreeting;

    @NonNull
    public final TextView redPacketStatus;

    private ItemRedPacketBubbleBinding(@NonNull FrameLayout rootView,
                                       @NonNull FrameLayout redPacketBubbleRoot,
                                       @NonNull TextView redPacketGreeting,
                                       @NonNull TextView redPacketStatus) {
        this.rootView = rootView;
        this.redPacketBubbleRoot = redPacketBubbleRoot;
        this.redPacketGreeting = redPacketGreeting;
        this.redPacketStatus = redPacketStatus;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemRedPacketBubbleBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no layout params come from a container and the bubble is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemRedPacketBubbleBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        // false keeps inflate returning the bubble root rather than parent; if attachToParent is
        // true, parent must be non-null because addView is called on it.
        View root = inflater.inflate(R.layout.item_red_packet_bubble, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemRedPacketBubbleBinding bind(@NonNull View rootView) {
        // Tracks the ID just looked up; with the greeting found and the status missing it ends as
        // R.id.redPacketStatus, with the greeting missing as R.id.redPacketGreeting.
        int id;
        missingId:
        {
            // The root is cast, not looked up, because findChildViewById searches only below
            // rootView; a root that is not a FrameLayout fails here with ClassCastException before
            // any lookup.
            FrameLayout redPacketBubbleRoot = (FrameLayout) rootView;
            id = R.id.redPacketGreeting;
            TextView redPacketGreeting = ViewBindings.findChildViewById(rootView, id);
            if (redPacketGreeting != null) {
                id = R.id.redPacketStatus;
                TextView redPacketStatus = ViewBindings.findChildViewById(rootView, id);
                if (redPacketStatus == null) {
                    break missingId;
                }

                // Passes the same object twice, as rootView and as redPacketBubbleRoot.
                return new ItemRedPacketBubbleBinding((FrameLayout) rootView, redPacketBubbleRoot,
                        redPacketGreeting, redPacketStatus);
            }
        }
        // Converts id to its package:id/entry name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
