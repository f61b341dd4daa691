package com.jalredex.app

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView that caps measured width to at most [bubbleMaxWidthPx] (when &gt; 0), so long
 * text can wrap or flow up to the cap instead of stretching the bubble to the whole row.
 */
class MaxWidthTextView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var bubbleMaxWidthPx: Int = 0
        set(value) {
            // Relayout only when the cap actually changes.
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.textViewStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cap = bubbleMaxWidthPx
        if (cap <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val suggest = MeasureSpec.getSize(widthMeasureSpec)
        val w =
            when (mode) {
                // The cap is always passed as AT_MOST, so short text stays narrower than the cap.
                // Parent EXACTLY 1000 with cap 600 gives at most 600; parent 400 gives at most
                // 400; UNSPECIFIED gives the cap.
                MeasureSpec.EXACTLY, MeasureSpec.AT_MOST -> minOf(cap, suggest)
                else -> cap
            }
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), heightMeasureSpec)
    }
}
