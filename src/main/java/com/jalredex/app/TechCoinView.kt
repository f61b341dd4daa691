/*
 * A custom view that draws one gold coin centered in its bounds, with the radius taken from the
 * shorter side and a settable label tier.
 */
package com.jalredex.app

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/** Small Canvas-drawn gold coin. */
class TechCoinView
  @JvmOverloads
  constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
  ) : View(context, attrs, defStyleAttr) {
    var coinSize: TechCoinDraw.Size = TechCoinDraw.Size.SM
      set(value) {
        field = value
        invalidate()
      }

    init {
      // Needed so that onDraw runs for this View.
      setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      // 96% of half the shorter side, so a 100x80 view gives r = 38.4.
      val r = min(width, height) * 0.5f * 0.96f
      TechCoinDraw.draw(
        canvas,
        width * 0.5f,
        height * 0.5f,
        r,
        alpha = 1f,
        size = coinSize,
      )
    }
  }
