/*
 * Builds and shows a popup menu with one row per Item, laid out under an anchor view. Rows are
 * split by 1dp dividers. Destructive items tint both icon and text with the error color. The
 * content is measured before showing so it can be right-aligned to the anchor and kept 12dp from
 * the screen edges. The object holds one popupRef, shared by every call: row clicks dismiss
 * through it, and the dismiss listener clears it.
 */
package com.jalredex.app

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * Popup menu with icon rows, shown below the anchor and aligned to its right edge.
 */
object StarRoadPopup {
  /**
   * Refers to the popup most recently shown; each show overwrites it.
   */
  private var popupRef: PopupWindow? = null

  data class Item(
    val title: CharSequence,
    val iconRes: Int,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
  )

  fun show(anchor: View, items: List<Item>) {
    /**
     * An empty list shows nothing and leaves popupRef unchanged.
     */
    if (items.isEmpty()) return
    val ctx = anchor.context
    val d = ctx.resources.displayMetrics.density
    val contentView =
      LayoutInflater.from(ctx).inflate(R.layout.popup_starroad_menu, null, false)
    val list = contentView.findViewById<LinearLayout>(R.id.popupList)
    items.forEachIndexed { index, item ->
      if (index > 0) {
        list.addView(View(ctx).apply {
          layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (1 * d).roundToInt(),
          )
          setBackgroundColor(ContextCompat.getColor(ctx, R.color.popup_menu_divider))
        })
      }
      // Passing list as the parent without attaching gives the row LinearLayout params from its
      // XML.
      val row = LayoutInflater.from(ctx).inflate(
        R.layout.item_starroad_popup_row,
        list,
        false,
      )
      val icon = row.findViewById<ImageView>(R.id.rowIcon)
      val title = row.findViewById<TextView>(R.id.rowTitle)
      icon.setImageResource(item.iconRes)
      val fg = if (item.destructive) {
        R.color.error_light
      } else {
        R.color.popup_menu_text
      }
      val tint = ContextCompat.getColor(ctx, fg)
      icon.imageTintList = ColorStateList.valueOf(tint)
      title.text = item.title
      title.setTextColor(tint)
      row.setOnClickListener {
        // The popup is dismissed before the callback, so onClick runs with the menu already
        // closed.
        popupRef?.dismiss()
        item.onClick()
      }
      list.addView(row)
    }

    val popup = PopupWindow(
      contentView,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      true,
    ).apply {
      elevation = 18f * d
      isOutsideTouchable = true
      // A non-null background together with outside touchability lets touches outside the popup
      // dismiss it.
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    popupRef = popup

    /**
     * The content is measured unconstrained so its width is known before the popup exists on
     * screen.
     */
    contentView.measure(
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    val popupW = contentView.measuredWidth
    val loc = IntArray(2)
    anchor.getLocationOnScreen(loc)
    val screenW = ctx.resources.displayMetrics.widthPixels
    val marginRight = (12 * d).roundToInt()
    /**
     * Right edges line up. With the anchor at 900 and width 100 and popupW 400, x is 600. On a
     * 1080px screen at density 3, the bounds are 36..644, so 600 stays.
     */
    var x = loc[0] + anchor.width - popupW
    x = x.coerceIn(marginRight, screenW - popupW - marginRight)
    /**
     * The popup sits 4dp below the anchor's bottom edge.
     */
    val y = loc[1] + anchor.height + (4 * d).roundToInt()

    /**
     * With NO_GRAVITY, x and y are taken as screen coordinates from getLocationOnScreen.
     */
    popup.showAtLocation(anchor.rootView, Gravity.NO_GRAVITY, x, y)
    contentView.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.popup_enter))
    popup.setOnDismissListener { popupRef = null }
  }

}
