package com.galrivex.salarybook.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** 沉浸式系统栏：内容画到状态栏 / 导航栏下，再由各 View 按需让出系统栏的距离。 */
object SystemBars {

    /** 系统栏透明、内容延伸到其下；light 为 true 时图标用深色（浅色背景上）。 */
    fun enableEdgeToEdge(activity: Activity, lightStatusBar: Boolean = true, lightNavigationBar: Boolean = true) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = lightStatusBar
            isAppearanceLightNavigationBars = lightNavigationBar
        }
    }

    /**
     * 让 [view] 让出所选边的系统栏距离：[asPadding] 为 true 时加在原有 padding 上，否则加在 margin 上。
     * [horizontal] 同时让出左右两侧。
     */
    fun applySystemBarInsets(
        view: View,
        top: Boolean = false,
        bottom: Boolean = false,
        asPadding: Boolean = true,
        horizontal: Boolean = false,
    ) {
        val pad = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams
        val margin = intArrayOf(lp?.leftMargin ?: 0, lp?.topMargin ?: 0, lp?.rightMargin ?: 0, lp?.bottomMargin ?: 0)
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val add = intArrayOf(
                if (horizontal) bars.left else 0, if (top) bars.top else 0,
                if (horizontal) bars.right else 0, if (bottom) bars.bottom else 0,
            )
            if (asPadding) {
                v.setPadding(pad[0] + add[0], pad[1] + add[1], pad[2] + add[2], pad[3] + add[3])
            } else if (lp != null) {
                lp.setMargins(margin[0] + add[0], margin[1] + add[1], margin[2] + add[2], margin[3] + add[3])
                v.layoutParams = lp
            }
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
