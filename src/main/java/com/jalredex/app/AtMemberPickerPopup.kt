/*
 * Shows a fixed-width list of member labels above an anchor view and reports the tapped row by its
 * index. show builds one row per label, with a 1 dp divider between rows, and measures the content
 * to place it. It then shows and animates the popup. The popup is kept in a shared field so a row
 * click can dismiss it. The dismiss listener clears that field and calls onDismissWithoutPick only
 * if no row was picked.
 */
package com.jalredex.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import kotlin.math.roundToInt

/**
 * 使用 [R.layout.popup_at_members] + [R.layout.item_at_member_row] 的成员选择弹窗，显示在锚点上方。
 */
object AtMemberPickerPopup {

    /**
     * Holds the popup most recently shown; row clicks dismiss through it, and it is set back to
     * null on dismiss.
     */
    private var popupRef: PopupWindow? = null

    fun show(
        anchor: View,
        title: CharSequence,
        labels: List<String>,
        onPick: (Int) -> Unit,
        onDismissWithoutPick: () -> Unit,
    ) {
        // An empty list shows nothing and calls neither callback.
        if (labels.isEmpty()) return
        val ctx = anchor.context
        val d = ctx.resources.displayMetrics.density
        val root = LayoutInflater.from(ctx).inflate(R.layout.popup_at_members, null, false)
        root.findViewById<TextView>(R.id.atPickerTitle).text = title
        val list = root.findViewById<LinearLayout>(R.id.atPickerList)
        var picked = false
        labels.forEachIndexed { index, label ->
            if (index > 0) {
                val div = View(ctx)
                div.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (1 * d).roundToInt(),
                )
                div.setBackgroundColor(ctx.getColor(R.color.popup_menu_divider))
                list.addView(div)
            }
            val row = LayoutInflater.from(ctx).inflate(R.layout.item_at_member_row, list, false)
            row.findViewById<TextView>(R.id.atRowTitle).text = label
            row.setOnClickListener {
                // Set before dismissing so the dismiss listener does not call
                // onDismissWithoutPick.
                picked = true
                popupRef?.dismiss()
                onPick(index)
            }
            list.addView(row)
        }
        val popupW = (220f * d).roundToInt()
        val popup = PopupWindow(root, popupW, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.elevation = 18f * d
        popup.isOutsideTouchable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupRef = popup

        // Measured at the fixed width with unbounded height, so ph is the full content height
        // before the popup is shown.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(popupW, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val pw = root.measuredWidth
        val ph = root.measuredHeight
        val loc = IntArray(2)
        anchor.getLocationOnScreen(loc)
        val gapPx = (6 * d).roundToInt()
        val margin = (12f * d).roundToInt()
        val sw = ctx.resources.displayMetrics.widthPixels
        // Keeps the popup at least margin from both side edges. For example, at density 2, pw is
        // 440 and margin is 24, so on a 1080 px screen x stays within 24..616.
        var x = loc[0].coerceIn(margin, sw - pw - margin)
        var y = loc[1] - ph - gapPx
        // The popup sits gapPx above the anchor. If that would put it closer than margin to the
        // top, it is pinned at margin instead.
        if (y < margin) {
            y = margin
        }
        popup.showAtLocation(anchor.rootView, android.view.Gravity.NO_GRAVITY, x, y)
        val anim = AnimationUtils.loadAnimation(ctx, R.anim.popup_enter)
        root.startAnimation(anim)
        popup.setOnDismissListener {
            popupRef = null
            if (!picked) onDismissWithoutPick()
        }
    }
}
