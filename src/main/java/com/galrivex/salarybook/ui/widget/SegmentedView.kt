package com.galrivex.salarybook.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galrivex.salarybook.R

/** 分段选择器：等宽分段，点选即切换并回调所选下标。 */
class SegmentedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** 当前选中下标 */
    var selected: Int = 0
        private set

    private var onSelected: (Int) -> Unit = {}

    init {
        orientation = HORIZONTAL
        background = rounded(R.color.segment_background)
        val pad = (3 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    fun setItems(items: List<String>, selected: Int, onSelected: (Int) -> Unit) {
        this.onSelected = onSelected
        removeAllViews()
        items.forEachIndexed { index, label ->
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                minHeight = resources.getDimensionPixelSize(R.dimen.segment_height)
                setOnClickListener { select(index) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        this.selected = selected.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        restyle()
    }

    private fun select(index: Int) {
        if (index == selected) return
        selected = index
        restyle()
        onSelected(index)
    }

    private fun restyle() {
        for (i in 0 until childCount) {
            val tv = getChildAt(i) as TextView
            val on = i == selected
            tv.background = if (on) rounded(R.color.segment_selected_background) else null
            tv.setTextColor(ContextCompat.getColor(context, if (on) R.color.segment_selected_text else R.color.segment_unselected_text))
        }
    }

    private fun rounded(colorRes: Int) = GradientDrawable().apply {
        setColor(ContextCompat.getColor(context, colorRes))
        cornerRadius = resources.getDimension(R.dimen.segment_radius)
    }
}
