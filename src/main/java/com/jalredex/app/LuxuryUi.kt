/*
 * Styles a Material card with a density-scaled elevation and corner radius and a drawable
 * background, using a larger radius and a different drawable for hero cards.
 */
package com.jalredex.app

import android.graphics.Color

import com.google.android.material.card.MaterialCardView

object LuxuryUi {
    fun styleCard(card: MaterialCardView, hero: Boolean = false) {
        val d = card.resources.displayMetrics.density
        card.setCardBackgroundColor(Color.TRANSPARENT)
        card.strokeWidth = 0
        card.cardElevation = 6f * d
        card.radius = (if (hero) 16f else 14f) * d
        card.setBackgroundResource(if (hero) R.drawable.bg_luxury_card_hero else R.drawable.bg_luxury_card)
    }
}
