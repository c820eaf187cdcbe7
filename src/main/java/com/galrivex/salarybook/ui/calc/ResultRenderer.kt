/*
 * Rebuilds a vertical list of results inside a LinearLayout. render clears the container, then
 * shows either a single placeholder text or one horizontal row per ResultRow, with a 1-pixel
 * divider between rows. buildRow pairs a weighted label with a right-aligned value, and the
 * value's text appearance and color come from applyStyle. isLongCaption decides the width caps and
 * the top alignment. All sizes go through dp, so spacing scales with screen density.
 */
package com.galrivex.salarybook.ui.calc

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galrivex.salarybook.R
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle

/**
 * 在结果容器中动态构建"标签-数值"行。
 */
object ResultRenderer {

    fun render(container: LinearLayout, rows: List<ResultRow>) {
        val ctx = container.context
        // Clearing first makes each call replace the previous output, so repeated calls never
        // stack rows.
        container.removeAllViews()
        if (rows.isEmpty()) {
            val placeholder = TextView(ctx).apply {
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                setText(R.string.result_placeholder)
            }
            container.addView(placeholder)
            return
        }
        // Dividers go only between rows: three rows give row, divider, row, divider, row, with
        // nothing after the last.
        rows.forEachIndexed { index, row ->
            container.addView(buildRow(ctx, row))
            if (index != rows.lastIndex) container.addView(divider(ctx))
        }
    }

    private fun buildRow(ctx: Context, row: ResultRow): View {
        val highlight = row.style == RowStyle.HIGHLIGHT

        // 标签: 占满剩余宽度 (权重 1)
        val label = TextView(ctx).apply {
            text = row.label
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        // 数值: 右对齐; 高亮行与长说明限宽
        val amount = TextView(ctx).apply {
            text = row.value
            gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        applyStyle(amount, row.style)
        // Highlighted or long values are capped at 220dp, so the value wraps instead of squeezing
        // the weighted label to zero width.
        if (highlight || isLongCaption(row)) {
            amount.gravity = Gravity.END
            amount.maxWidth = dp(ctx, 220)
        }
        // A long value also caps the label at 100dp, leaving the rest of the width to the value.
        if (isLongCaption(row)) {
            label.maxWidth = dp(ctx, 100)
        }

        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // Top alignment keeps the label level with the value's first line when the value wraps
            // over several lines.
            gravity = if (isLongCaption(row)) Gravity.TOP else Gravity.CENTER_VERTICAL
            setPadding(0, dp(ctx, 8), 0, dp(ctx, 8))
            addView(label)
            addView(amount)
        }
    }

    private fun applyStyle(view: TextView, style: RowStyle) {
        when (style) {
            RowStyle.HIGHLIGHT -> {
                view.setTextAppearance(R.style.TextAppearance_TaxCalc_Amount)
            }
            RowStyle.NORMAL -> {
                view.setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                view.setTextColor(ContextCompat.getColor(view.context, R.color.text_primary))
            }
            RowStyle.POSITIVE -> {
                view.setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                view.setTextColor(ContextCompat.getColor(view.context, R.color.result_positive))
            }
            RowStyle.NEGATIVE -> {
                view.setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                view.setTextColor(ContextCompat.getColor(view.context, R.color.error))
            }
            // 说明文字: 颜色由样式决定
            RowStyle.CAPTION -> view.setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
        }
    }

    /**
     * True for every CAPTION row and for any value longer than 16 characters: a 17-character value
     * counts as long, a 16-character one does not.
     */
    private fun isLongCaption(row: ResultRow): Boolean {
        return row.style == RowStyle.CAPTION || row.value.length > 16
    }

    private fun divider(ctx: Context): View = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1
        ).apply { topMargin = dp(ctx, 8); bottomMargin = dp(ctx, 8) }
        setBackgroundColor(ContextCompat.getColor(ctx, R.color.divider))
    }

    /**
     * Converts dp to pixels with the display density and truncates: at density 2.75, 8dp gives 22
     * px and 220dp gives 605 px.
     */
    private fun dp(ctx: Context, value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), ctx.resources.displayMetrics
    ).toInt()
}
