/*
 * Shows a dialog for adding or editing a ledger entry. The constructor seeds the selected category
 * and the timestamp from an existing entry, or from WAGE and the current time. show() inflates the
 * layout, fills the fields and builds one chip per category. Chip taps, the date picker and the
 * save button all write or read those two mutable fields, so the saved entry reflects the user's
 * last choice. Save validates the amount, builds a new Entry, passes it to onSaved and dismisses;
 * cancel only dismisses.
 */
@file:JvmName("LedgerEntryDialogKt")

package com.galrivex.salarybook.ui.dialog

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.LedgerStore
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.ui.widget.enableCardRipple

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 添加/编辑记账条目弹窗
 */
class LedgerEntryDialog(
    context: Context,
    private val existing: LedgerStore.Entry? = null
) {

    private val hostContext = context
    private val inflater = LayoutInflater.from(context)
    /**
     * The current selection; chip taps change it and saving reads it.
     */
    private var category: LedgerStore.Category = existing?.category ?: LedgerStore.Category.WAGE
    /**
     * The entry time in milliseconds; the date picker changes only the year, month and day, so the
     * time of day is kept.
     */
    private var timestamp: Long = existing?.timestamp ?: System.currentTimeMillis()

    /**
     * Called with the built entry on a successful save; if it is null, the dialog still dismisses
     * and the entry is discarded.
     */
    var onSaved: ((LedgerStore.Entry) -> Unit)? = null

    fun show() {
        val ctx = inflater.context
        val view = inflater.inflate(R.layout.dialog_ledger_entry, null, false)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val llCategory = view.findViewById<LinearLayout>(R.id.ll_category)
        val etAmount = view.findViewById<EditText>(R.id.et_amount)
        val etNote = view.findViewById<EditText>(R.id.et_note)
        val tvCostLabel = view.findViewById<TextView>(R.id.tv_cost_label)
        val etCost = view.findViewById<EditText>(R.id.et_cost)
        val tvDate = view.findViewById<TextView>(R.id.tv_date)

        tvTitle.setText(if (existing == null) R.string.ledger_add_title else R.string.ledger_edit_title)
        // A new entry shows 0 in the amount and cost fields, formatted by Money.formatPlain.
        etAmount.setText((existing?.amount ?: 0.0).formatPlain())
        etNote.setText(existing?.note ?: "")
        etCost.setText((existing?.cost ?: 0.0).formatPlain())
        tvDate.text = formatDate(timestamp)

        // Insertion order follows Category.values(), so the chips appear in enum order.
        val chips = linkedMapOf<LedgerStore.Category, TextView>()
        // Marks only the chip whose category matches the current one as selected and gives it the
        // selected text color; every other chip gets the normal color.
        fun refreshChips() {
            chips.forEach { (cat, chip) ->
                chip.isSelected = cat == category
                chip.setTextColor(
                    ContextCompat.getColor(
                        chip.context, if (cat == category) R.color.chip_selected_text else R.color.chip_normal_text
                    )
                )
            }
        }
        // The cost label and field are shown only for BUSINESS and removed from layout otherwise.
        fun refreshCostVisibility() {
            val vis = if (category == LedgerStore.Category.BUSINESS) View.VISIBLE else View.GONE
            tvCostLabel.visibility = vis
            etCost.visibility = vis
        }

        LedgerStore.Category.values().forEach { cat ->
            val chip = TextView(ctx).apply {
                text = ctx.getString(cat.titleRes)
                setBackgroundResource(R.drawable.bg_chip_filter)
                setPadding(dp(14), 0, dp(14), 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)
                ).apply { marginEnd = dp(8) }
                enableCardRipple(this)
                setOnClickListener {
                    category = cat
                    refreshChips()
                    refreshCostVisibility()
                }
            }
            chips[cat] = chip
            llCategory.addView(chip)
        }
        // These first calls apply the seeded category before the user touches anything.
        refreshChips()
        refreshCostVisibility()

        tvDate.setOnClickListener { pickDate(tvDate) }

        val dialog = AlertDialog.Builder(ctx).setView(view).create()

        view.findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btn_save).setOnClickListener {
            // Blank or non-numeric input parses to 0.0 and is rejected like a zero or negative
            // amount, so the dialog stays open with an error on the field.
            val amount = etAmount.text?.toString()?.toDoubleOrNull() ?: 0.0
            if (amount <= 0.0) {
                etAmount.error = ctx.getString(R.string.ledger_field_amount)
                return@setOnClickListener
            }
            // Editing keeps the existing id, and new entries get "ledger-" plus the current
            // milliseconds. Cost is read from the field whether or not it is visible, and
            // unparseable text becomes 0.0.
            val entry = LedgerStore.Entry(
                id = existing?.id ?: "ledger-${System.currentTimeMillis()}",
                category = category,
                amount = amount,
                note = etNote.text?.toString()?.trim() ?: "",
                timestamp = timestamp,
                cost = etCost.text?.toString()?.toDoubleOrNull() ?: 0.0
            )
            onSaved?.invoke(entry)
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun pickDate(tvDate: TextView) {
        // The calendar starts from the stored timestamp, so the picker opens on the saved date.
        // The month is zero-based in both Calendar and the picker, so the values pass straight
        // through.
        val cal = Calendar.getInstance().apply { timeInMillis = timestamp }
        DatePickerDialog(tvDate.context, { _, y, m, d ->
            cal.set(Calendar.YEAR, y)
            cal.set(Calendar.MONTH, m)
            cal.set(Calendar.DAY_OF_MONTH, d)
            timestamp = cal.timeInMillis
            tvDate.text = formatDate(timestamp)
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Shows only the date in the default time zone and hides the time of day.
     */
    private fun formatDate(ts: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ts))

    // 金额输入框回显用的纯数字格式
    private fun Double.formatPlain(): String = Money.formatPlain(this)

    /**
     * Multiplies by density and truncates: 14dp at density 2.625 gives 36.75, so 36 px.
     */
    private fun dp(value: Int): Int = (value * hostContext.resources.displayMetrics.density).toInt()
}

/*
 * A top-level helper, visible to Java under a fixed class name, that creates the entry dialog,
 * attaches the save callback and shows it in one call.
 */
/** 顶层便捷函数: 创建并显示记账条目弹窗 */
fun showLedgerEntryDialog(
    context: Context,
    existing: LedgerStore.Entry? = null,
    onSaved: (LedgerStore.Entry) -> Unit
) {
    LedgerEntryDialog(context, existing).apply {
        this.onSaved = onSaved
    }.show()
}
