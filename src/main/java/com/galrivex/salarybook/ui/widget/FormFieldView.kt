/*
 * A form row made of a label, an input area and an optional unit suffix, set up from a FieldSpec.
 * bind switches between a numeric EditText and a selector TextView that opens SelectDialog, and it
 * stores the spec and the chosen option index. value reads whichever input is active. Changes
 * reach callers through onValueChanged, from typing, from the dialog or from setValue, while
 * setValueSilent updates the row without notifying. Until bind runs, spec is null and every method
 * treats the row as a text field.
 */
package com.galrivex.salarybook.ui.widget

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tool.FieldSpec
import com.galrivex.salarybook.tool.FieldType

/**
 * 通用表单字段行：label + 输入区 + 单位后缀。
 *
 * 输入区按 FieldSpec.type 切换为 EditText（INT / PERCENT 等）与样式化选择框（SELECT）。
 */
class FormFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val labelView: TextView
    private val valueView: EditText
    private val selectorView: TextView
    private val suffixView: TextView

    private var spec: FieldSpec? = null
    /**
     * The option index, which value and setValue use only when the spec is SELECT.
     */
    private var selectedIndex: Int = 0
    /** The watcher of the last bind, replaced when the view is bound again. */
    private var watcher: SimpleTextWatcher? = null

    /**
     * Receives the option index as a Double for SELECT fields, and the parsed number for text
     * fields.
     */
    var onValueChanged: ((Double) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        labelView = TextView(context).apply {
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            minWidth = resources.getDimensionPixelSize(R.dimen.form_label_min_width)
            maxLines = 2
        }
        valueView = EditText(context).apply {
            setBackgroundResource(R.drawable.bg_input_field)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            setPadding(dp(12), 0, dp(12), 0)
            layoutParams = LayoutParams(
                0, resources.getDimensionPixelSize(R.dimen.input_height), 1f
            )
            isSingleLine = true
            maxLines = 1
        }
        // SELECT 控件与 EditText 同尺寸同样式，点击弹 SelectDialog
        selectorView = TextView(context).apply {
            setBackgroundResource(R.drawable.bg_input_field)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
            // Reuses the EditText's layout params, so the selector gets the same zero width,
            // weight 1 and input height, and fills the same slot.
            layoutParams = valueView.layoutParams
            visibility = GONE
            enableCardRipple()
        }
        suffixView = TextView(context).apply {
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, 0, 0)
        }

        addView(labelView)
        addView(valueView, 1)
        // Inserting at index 1 pushes the EditText to index 2, which gives the order label,
        // selector, input, suffix; bind shows only one of the two middle views at a time.
        addView(selectorView, 1)
        addView(suffixView)

        setPadding(0, dp(6), 0, dp(6))
    }

    fun bind(spec: FieldSpec, initialValue: Double) {
        this.spec = spec
        labelView.setText(spec.labelRes)
        // SELECT 的初始值为选项索引，限制在有效范围内
        selectedIndex = initialValue.toInt().coerceIn(0, spec.options.lastIndex.coerceAtLeast(0))

        // The index clamp above: with three options, 3.7 becomes 3 and is clamped to 2; with no
        // options the upper bound becomes 0, so the index is 0.
        when (spec.type) {
            FieldType.SELECT -> {
                valueView.visibility = View.GONE
                selectorView.visibility = View.VISIBLE
                suffixView.visibility = View.GONE
                selectorView.text = spec.options.getOrNull(selectedIndex)?.label ?: ""
                suffixView.text = ""
                // The dialog opens at the current index. A choice updates the index and the shown
                // label, then notifies with the index; for example, picking the second option
                // sends 1.0.
                selectorView.setOnClickListener {
                    SelectDialog.show(
                        context,
                        labelView.text,
                        spec.options.map { it.label },
                        selectedIndex
                    ) { which ->
                        selectedIndex = which
                        selectorView.text = spec.options.getOrNull(which)?.label ?: ""
                        onValueChanged?.invoke(which.toDouble())
                    }
                }
            }
            else -> {
                selectorView.visibility = View.GONE
                valueView.visibility = View.VISIBLE
                suffixView.visibility = if (spec.suffixRes == 0) View.GONE else View.VISIBLE
                // A suffixRes of 0 means no suffix, so the view is hidden and its text cleared.
                suffixView.text = if (spec.suffixRes == 0) "" else context.getString(spec.suffixRes)

                valueView.inputType = when (spec.type) {
                    FieldType.INT -> InputType.TYPE_CLASS_NUMBER
                    else -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                }
                valueView.hint = spec.hint
                valueView.isEnabled = spec.enabled
                valueView.alpha = if (spec.enabled) 1f else 0.5f
                // The old watcher is removed before setText, so refilling the field does not
                // notify through it. The new watcher is added afterwards, so only later edits call
                // onValueChanged.
                watcher?.let { valueView.removeTextChangedListener(it) }
                valueView.setText(formatValue(initialValue))
                valueView.setSelection(valueView.text.length)
                watcher = SimpleTextWatcher { text ->
                    onValueChanged?.invoke(text.toDoubleOrNull() ?: 0.0)
                }.also { valueView.addTextChangedListener(it) }
            }
        }
    }

    /** 读取当前值：SELECT 返回选中索引，其余返回输入框数值。 */
    fun value(): Double = if (spec?.type == FieldType.SELECT) {
        selectedIndex.toDouble()
    } else {
        valueView.text.toString().toDoubleOrNull() ?: 0.0
    }

    /** 程序化设置值，并触发 onValueChanged 通知。 */
    fun setValue(value: Double) {
        if (spec?.type == FieldType.SELECT) {
            // Truncates the value, then clamps it to the option range; for example, 5.0 with three
            // options selects index 2.
            selectedIndex = value.toInt().coerceIn(0, (spec?.options?.size ?: 1) - 1)
            selectorView.text = spec?.options?.getOrNull(selectedIndex)?.label ?: ""
        } else {
            valueView.setText(formatValue(value))
            valueView.setSelection(valueView.text.length)
        }
        // Reports value() rather than the argument, so the clamped index or the parsed text is
        // what gets sent.
        onValueChanged?.invoke(value())
    }

    /** 程序化设置值但不触发 onValueChanged。 */
    fun setValueSilent(value: Double) {
        // Clears the callback for the update and restores it in finally, even if the update
        // throws; the text watcher reads onValueChanged when it fires, so it sees null and reports
        // nothing.
        val previous = onValueChanged
        onValueChanged = null
        try {
            if (spec?.type == FieldType.SELECT) {
                selectedIndex = value.toInt().coerceIn(0, (spec?.options?.size ?: 1) - 1)
                selectorView.text = spec?.options?.getOrNull(selectedIndex)?.label ?: ""
            } else {
                valueView.setText(formatValue(value))
                valueView.setSelection(valueView.text.length)
            }
        } finally {
            onValueChanged = previous
        }
    }

    /** 仅对输入框生效，不影响 SELECT 选择框。 */
    var isInputEnabled: Boolean
        get() = valueView.isEnabled
        set(value) {
            valueView.isEnabled = value
            valueView.alpha = if (value) 1f else 0.4f
        }

    var hint: CharSequence?
        get() = valueView.hint
        set(value) {
            valueView.hint = value
        }

    private fun formatValue(value: Double): String = Money.formatPlain(value)

    /**
     * Converts dp to pixels with truncation; for example, 12dp at density 2.625 gives 31.5, which
     * is stored as 31.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()
}
