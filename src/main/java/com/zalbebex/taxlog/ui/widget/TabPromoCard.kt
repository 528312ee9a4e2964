/*
 * Sets a promo card's image, title and subtitle from resource ids; the ripple and a click listener
 * are added only when onClick is given.
 */
package com.zalbebex.taxlog.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zalbebex.taxlog.R

/** 各 Tab 顶部的插画运营卡（view_tab_promo_card）：图、标题、副标题，可选点击。 */
object TabPromoCard {
    fun bind(card: View, imageRes: Int, titleRes: Int, subtitleRes: Int, onClick: (() -> Unit)? = null) {
        card.findViewById<ImageView>(R.id.iv_promo_image).setImageResource(imageRes)
        card.findViewById<TextView>(R.id.tv_promo_title).setText(titleRes)
        card.findViewById<TextView>(R.id.tv_promo_subtitle).setText(subtitleRes)
        // A null callback leaves in place any listener that an earlier bind set on the same view.
        if (onClick != null) {
            card.enableCardRipple()
            card.setOnClickListener { onClick() }
        }
    }
}
