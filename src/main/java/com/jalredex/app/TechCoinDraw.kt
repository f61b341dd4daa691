/*
 * Paints a layered gold coin with a centered label onto a Canvas, sized by radius and faded by a
 * 0..1 alpha. draw translates to the center, then stacks a drop shadow, a pulsing glow, a gradient
 * disc, a rim, an inner disc, a highlight, a bottom shade and the label. The three paints belong
 * to the singleton and are changed on every call, so each layer clears any shader or mask filter
 * it set.
 */
package com.jalredex.app

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import kotlin.math.max

/** Canvas-drawn gold coin (no drawable). */
object TechCoinDraw {
  const val XL_DIAMETER_DP = 64f

  enum class Size {
    SM,
    MD,
    LG,
    XL,
  }

  /**
   * Scales a 0..255 channel by the fade and clamps it, so a=0.5 with 140 gives 70.
   */
  private fun scaledAlpha(a: Float, channel: Int): Int =
    (channel * a).toInt().coerceIn(0, 255)

  /**
   * Label size is a fraction of the diameter: a 48 px LG coin gets 12 px text, and a 64 px XL coin
   * gets 14 px.
   */
  fun textSizePx(size: Size, coinDiameterPx: Float): Float =
    when (size) {
      Size.SM, Size.MD, Size.LG -> coinDiameterPx * 0.25f
      Size.XL -> coinDiameterPx * 0.21875f
    }

  /**
   * Upper bounds are inclusive, so a 36 px diameter is SM and 40 px is MD.
   */
  fun inferSize(diameterPx: Float): Size =
    when {
      diameterPx <= 36f -> Size.SM
      diameterPx <= 44f -> Size.MD
      diameterPx <= 52f -> Size.LG
      else -> Size.XL
    }

  private val layerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val shadowPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val textPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = android.graphics.Color.parseColor("#78350F")
      textAlign = Paint.Align.CENTER
      isFakeBoldText = true
      typeface = android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD)
    }

  const val LABEL = "USDT"

  /**
   * @param cx,cy center on canvas
   * @param radiusPx outer radius (px)
   * @param alpha 0..1
   * @param size coin scale tier for label
   * @param pulsePhaseSec optional animation phase (seconds); pass time for spin-glow
   * @param dropShadow gold drop shadow under coin
   */
  fun draw(
    canvas: Canvas,
    cx: Float,
    cy: Float,
    radiusPx: Float,
    alpha: Float = 1f,
    size: Size = inferSize(radiusPx * 2f),
    pulsePhaseSec: Float = 0f,
    dropShadow: Boolean = true,
  ) {
    // Alpha outside 0..1 is clamped, and every layer color takes its opacity from a.
    val a = alpha.coerceIn(0f, 1f)
    canvas.save()
    canvas.translate(cx, cy)

    if (dropShadow) {
      shadowPaint.color = android.graphics.Color.argb((128 * a).toInt(), 255, 215, 0)
      shadowPaint.maskFilter =
        android.graphics.BlurMaskFilter(radiusPx * 0.35f, android.graphics.BlurMaskFilter.Blur.NORMAL)
      // The shadow sits 15% of the radius lower and is blurred by 35% of it.
      canvas.drawCircle(0f, radiusPx * 0.15f, radiusPx * 0.92f, shadowPaint)
      shadowPaint.maskFilter = null
    }

    // Sine with a 1.5 s period between 0.1 and 1.0. At phase 0 it is 0.55, so at full opacity the
    // glow alpha is 140*0.55 = 77.
    val pulse =
      0.55f + 0.45f * kotlin.math.sin(pulsePhaseSec * (2f * kotlin.math.PI.toFloat() / 1.5f))
    val glowA = (scaledAlpha(a, 140) * pulse).toInt()
    shadowPaint.color = android.graphics.Color.argb(glowA, 250, 204, 21)
    shadowPaint.maskFilter =
      android.graphics.BlurMaskFilter(radiusPx * 0.25f, android.graphics.BlurMaskFilter.Blur.NORMAL)
    canvas.drawCircle(0f, 0f, radiusPx * 1.08f, shadowPaint)
    shadowPaint.maskFilter = null

    val r = radiusPx
    val br =
      LinearGradient(
        -r,
        -r,
        r,
        r,
        intArrayOf(
          android.graphics.Color.argb((255 * a).toInt(), 254, 240, 138),
          android.graphics.Color.argb((255 * a).toInt(), 250, 204, 21),
          android.graphics.Color.argb((255 * a).toInt(), 217, 119, 6),
        ),
        floatArrayOf(0f, 0.45f, 1f),
        Shader.TileMode.CLAMP,
      )
    layerPaint.shader = br
    layerPaint.style = Paint.Style.FILL
    canvas.drawCircle(0f, 0f, r, layerPaint)
    layerPaint.shader = null

    // Rim width is r/16 with a 2 px floor: r=24 gives 2 and r=64 gives 4.
    val ring = max(2f, r * (2f / 32f))
    layerPaint.style = Paint.Style.STROKE
    layerPaint.strokeWidth = ring
    layerPaint.color = android.graphics.Color.argb((255 * a).toInt(), 253, 224, 71)
    canvas.drawCircle(0f, 0f, r, layerPaint)
    // The gradients below already carry alpha; an opaque paint keeps them from fading twice and
    // leaves the next call's outer disc unfaded.
    layerPaint.alpha = 255

    // The inset is one eighth of r, so r=32 leaves an inner disc of radius 28.
    val inset = max((r / 32f) * 4f, r * 0.125f)
    val innerR = r - inset
    val innerBr =
      LinearGradient(
        -innerR,
        -innerR,
        innerR,
        innerR,
        intArrayOf(
          android.graphics.Color.argb((255 * a).toInt(), 253, 224, 71),
          android.graphics.Color.argb((255 * a).toInt(), 251, 191, 36),
          android.graphics.Color.argb((255 * a).toInt(), 234, 179, 8),
        ),
        floatArrayOf(0f, 0.5f, 1f),
        Shader.TileMode.CLAMP,
      )
    layerPaint.shader = innerBr
    layerPaint.style = Paint.Style.FILL
    canvas.drawCircle(0f, 0f, innerR, layerPaint)

    // The highlight fades from translucent white at the top-left to clear at the bottom-right.
    layerPaint.shader =
      android.graphics.LinearGradient(
        -r,
        -r,
        r,
        r,
        android.graphics.Color.argb((153 * a).toInt(), 255, 255, 255),
        android.graphics.Color.argb(0, 255, 255, 255),
        android.graphics.Shader.TileMode.CLAMP,
      )
    canvas.drawCircle(0f, 0f, r, layerPaint)

    // The shade runs upward from the bottom edge. With CLAMP it is fully clear above 0.2r over the
    // center.
    layerPaint.shader =
      android.graphics.LinearGradient(
        0f,
        r,
        0f,
        -r * 0.2f,
        android.graphics.Color.argb((77 * a).toInt(), 146, 64, 14),
        android.graphics.Color.argb(0, 146, 64, 14),
        android.graphics.Shader.TileMode.CLAMP,
      )
    canvas.drawCircle(0f, 0f, r, layerPaint)
    layerPaint.shader = null

    textPaint.textSize = textSizePx(size, radiusPx * 2f)
    textPaint.color = android.graphics.Color.argb((255 * a).toInt(), 120, 53, 15)
    textPaint.setShadowLayer(2f, 0f, 1f, android.graphics.Color.argb((77 * a).toInt(), 0, 0, 0))
    // ascent is negative and descent positive, so this offset puts the middle of the glyph box on
    // the coin's center.
    val baseline = -(textPaint.descent() + textPaint.ascent()) / 2f
    canvas.drawText(LABEL, 0f, baseline, textPaint)
    textPaint.clearShadowLayer()

    // Undoes the translate so the caller's canvas state comes back unchanged.
    canvas.restore()
  }
}
