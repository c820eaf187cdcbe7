/*
 * Draws one bottom-navigation tab as an icon stacked above a single-line label, clickable, with
 * the theme's ripple background. bind sets the icon and text. Both bind and setSelected call
 * applyState, which tints the icon and the label with the selected or unselected color, so the
 * colors follow isSelected after either call.
 */
package com.galrivex.salarybook.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galrivex.salarybook.R

/**
 * 底部导航的单个标签：图标 + 文字，无徽标。
 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val iconView: ImageView
    private val textView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true

        // 点击水波纹
        val outValue = TypedValue()
        // The ripple is set only when the theme resolves the attribute; otherwise the tab keeps no
        // background.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            background = ContextCompat.getDrawable(context, outValue.resourceId)
        }

        val iconSize = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        val labelTopGap = dp(2)
        val vPadding = dp(6)

        iconView = ImageView(context).apply {
            layoutParams = LayoutParams(iconSize, iconSize)
        }
        textView = TextView(context).apply {
            // getDimension returns pixels while the textSize setter expects sp, so dividing by
            // scaledDensity converts back; for example, 36px at scaledDensity 3 gives 12.
            textSize = resources.getDimension(R.dimen.tab_label_size) /
                    resources.displayMetrics.scaledDensity
            includeFontPadding = false
            isSingleLine = true
        }

        setPadding(0, vPadding, 0, vPadding)
        addView(iconView)
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = labelTopGap
        })
    }

    /** 绑定图标、文字，并按当前选中态刷新颜色。 */
    fun bind(iconRes: Int, label: CharSequence) {
        iconView.setImageResource(iconRes)
        textView.text = label
        applyState()
    }

    /**
     * Re-tints the tab on each selection change made through setSelected.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyState()
    }

    private fun applyState() {
        val color = ContextCompat.getColor(
            context,
            if (isSelected) R.color.tab_selected else R.color.tab_unselected
        )
        iconView.setColorFilter(color)
        textView.setTextColor(color)
    }

    /**
     * Converts dp to pixels and truncates the result; for example, 6dp at density 2.625 gives
     * 15.75, which is stored as 15.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()
}
