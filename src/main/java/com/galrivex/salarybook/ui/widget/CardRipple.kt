package com.galrivex.salarybook.ui.widget

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.galrivex.salarybook.R

/** 卡片点击水波纹：叠加在 View 原有背景之上，并使其可点击。 */
fun View.enableCardRipple() {
    val color = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.btn_ripple_primary))
    // 无背景时以整块区域作为水波纹遮罩
    background = RippleDrawable(color, background, if (background == null) ColorDrawable(0xFFFFFFFF.toInt()) else null)
    isClickable = true
    isFocusable = true
}

@JvmName("enableCardRippleOf")
fun enableCardRipple(view: View) = view.enableCardRipple()
