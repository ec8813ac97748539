/*
 * Material button tint helpers; each replaces any state-dependent tint list with one colour for
 * every state.
 */
package net.lordenix.payments.ui.fragment

import android.content.res.ColorStateList
import com.google.android.material.button.MaterialButton

/** Tints a button's background with one colour. */
fun MaterialButton.setBackgroundTint(color: Int) {
    backgroundTintList = ColorStateList.valueOf(color)
}

/** Tints a button's icon with one colour. */
fun MaterialButton.setIconTint(color: Int) {
    iconTint = ColorStateList.valueOf(color)
}
