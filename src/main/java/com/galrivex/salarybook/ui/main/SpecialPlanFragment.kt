/*
 * Edits a list of special-deduction items plus an assumed salary and month count, all loaded from
 * SpecialPlanStore, and rebuilds one inflated row per item each time state changes. The in-memory
 * items list holds the edits between renders. Row listeners write back into it by position and
 * then re-render, so row order must match list order. Housing loan and housing rent exclude each
 * other: turning one on turns the other off and greys out its row. persist copies the row views
 * back into items and saves them, and applyToMonth saves first and then opens
 * SpecialApplyBottomSheet with the monthly total.
 */
package com.galrivex.salarybook.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.store.SpecialPlanStore
import com.galrivex.salarybook.store.SpecialPlanStore.ItemType
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SlipCalculator
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import com.galrivex.salarybook.ui.special.SpecialApplyBottomSheet
import kotlin.math.abs

class SpecialPlanFragment : Fragment() {

    /**
     * Rows refer to entries by index, so entries are replaced with copy() in place and never
     * reordered.
     */
    private val items = ArrayList<SpecialPlanStore.Item>()
    /**
     * Keyed by position in items, so it only stays correct while items keeps its order; it
     * survives each full rebuild done by renderItems.
     */
    private val expanded = mutableSetOf<Int>() // 展开详情的索引

    private lateinit var container: LinearLayout
    private lateinit var tvTotal: TextView
    private lateinit var tvAnnual: TextView
    private lateinit var etSalary: EditText
    private lateinit var etMonth: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_special_plan, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        container = view.findViewById(R.id.special_items)
        tvTotal = view.findViewById(R.id.tv_special_total)
        tvAnnual = view.findViewById(R.id.tv_special_annual)
        etSalary = view.findViewById(R.id.et_assume_salary)
        etMonth = view.findViewById(R.id.et_assume_month)

        view.findViewById<TextView>(R.id.btn_save_special).setOnClickListener { persist() }
        view.findViewById<TextView>(R.id.btn_apply_slip).setOnClickListener { applyToMonth() }

        // Runs last because it fills etSalary and etMonth and renders into container, so all views
        // must be bound first.
        load()
    }

    private fun load() {
        items.clear()
        // The assumption fields are filled before rendering because deltaLabel and
        // taxImpactPercent read them through readAssume.
        items.addAll(SpecialPlanStore.load())
        etSalary.setText(Money.formatPlain(SpecialPlanStore.assumeSalary(), 0))
        etMonth.setText(SpecialPlanStore.assumeMonthsPaid().toString())
        renderItems()
        refreshTotal()
    }

    /**
     * Removes and re-inflates every row, and the row listeners call it again, so any change
     * rebuilds the whole list. Each listener captures idx and reads items[idx] when the event
     * fires, not the item captured at render time.
     */
    private fun renderItems() {
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        items.forEachIndexed { idx, item ->
            val row = inflater.inflate(R.layout.view_special_item, container, false)
            val cb = row.findViewById<CheckBox>(R.id.cb_enabled)
            val etAmount = row.findViewById<EditText>(R.id.et_amount)
            val etStart = row.findViewById<EditText>(R.id.et_start_month)
            val tvDelta = row.findViewById<TextView>(R.id.tv_tax_delta)
            val pb = row.findViewById<ProgressBar>(R.id.pb_tax_impact)
            val panelFields = row.findViewById<View>(R.id.panel_fields)
            val tvExpand = row.findViewById<TextView>(R.id.tv_expand)

            // Blocked only for a loan or rent entry that is off while the other housing type is
            // on.
            val blocked = isMutualBlocked(item)
            row.alpha = if (blocked) 0.45f else 1f
            cb.isEnabled = !blocked
            if (blocked && item.enabled) {
                items[idx] = item.copy(enabled = false)
            }

            cb.text = titleOf(item.type)
            // Set before the checked-change listener is attached below, so this initial state does
            // not trigger it.
            cb.isChecked = item.enabled && !blocked
            etAmount.setText(Money.formatPlain(item.monthlyAmount, 0))
            etStart.setText(item.startMonth.toString())

            tvDelta.text = if (blocked) {
                getString(R.string.special_item_disabled_mutual)
            } else {
                deltaLabel(item)
            }

            if (!blocked && idx in expanded) {
                // Percentage of the assumed salary, clamped to 0..100; the bar is shown only on
                // expanded, unblocked rows with a non-zero value.
                val impactPct = taxImpactPercent(item, readAssume().first).coerceIn(0, 100)
                pb.progress = impactPct
                pb.visibility = if (impactPct > 0) View.VISIBLE else View.GONE
            } else {
                pb.visibility = View.GONE
            }

            panelFields.visibility = if (idx in expanded) View.VISIBLE else View.GONE
            tvExpand.text = if (idx in expanded) "▲" else "▼"
            tvExpand.setOnClickListener {
                // Toggling expansion re-renders so the panel, arrow and progress bar update
                // together.
                if (idx in expanded) expanded.remove(idx) else expanded.add(idx)
                renderItems()
            }

            // Enabling the loan turns off every rent entry and vice versa; the following render
            // then marks the type that was turned off as blocked.
            cb.setOnCheckedChangeListener { _, checked ->
                if (blocked) return@setOnCheckedChangeListener
                var updated = items[idx].copy(enabled = checked)
                updated = itemWithExclusion(idx, updated)
                items[idx] = updated
                if (item.type == ItemType.HOUSING_LOAN && checked) {
                    disableType(ItemType.HOUSING_RENT)
                }
                if (item.type == ItemType.HOUSING_RENT && checked) {
                    disableType(ItemType.HOUSING_LOAN)
                }
                renderItems()
                refreshTotal()
            }

            etAmount.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    // Text that doesn't parse keeps the stored amount, so an emptied field
                    // restores the old value rather than zero.
                    val v = etAmount.text.toString().toDoubleOrNull() ?: items[idx].monthlyAmount
                    items[idx] = items[idx].copy(monthlyAmount = v)
                    // Posted: the field also loses focus while renderItems is removing its row, or
                    // while the view is being destroyed.
                    container.post { if (view != null) { renderItems(); refreshTotal() } }
                }
            }
            etStart.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    // Clamped to 1..12: "15" becomes 12, and "abc" keeps the previous start month.
                    // Nothing is re-rendered here.
                    val m = etStart.text.toString().toIntOrNull()?.coerceIn(1, 12) ?: items[idx].startMonth
                    items[idx] = items[idx].copy(startMonth = m)
                }
            }
            container.addView(row)
        }
    }

    /**
     * Turns off every entry of the given type in place; it does not re-render.
     */
    private fun disableType(type: ItemType) {
        items.indices.forEach { i ->
            if (items[i].type == type) items[i] = items[i].copy(enabled = false)
        }
    }

    private fun itemWithExclusion(index: Int, item: SpecialPlanStore.Item): SpecialPlanStore.Item = item

    private fun isMutualBlocked(item: SpecialPlanStore.Item): Boolean {
        val loanOn = items.any { it.type == ItemType.HOUSING_LOAN && it.enabled }
        val rentOn = items.any { it.type == ItemType.HOUSING_RENT && it.enabled }
        return when (item.type) {
            ItemType.HOUSING_LOAN -> rentOn && !item.enabled
            ItemType.HOUSING_RENT -> loanOn && !item.enabled
            else -> false
        }
    }

    private fun titleOf(type: ItemType): String = when (type) {
        ItemType.HOUSING_LOAN -> getString(R.string.special_item_loan)
        ItemType.HOUSING_RENT -> getString(R.string.special_item_rent)
        ItemType.CHILD_EDUCATION -> getString(R.string.special_item_child)
        ItemType.CONTINUING_EDUCATION -> getString(R.string.special_item_continue)
        ItemType.ELDERLY -> getString(R.string.special_item_elderly)
        ItemType.INFANT -> getString(R.string.special_item_infant)
        ItemType.SERIOUS_ILLNESS -> getString(R.string.special_item_illness)
    }

    /**
     * Unparseable text falls back to the stored assumption, and the month count is clamped to
     * 1..12.
     */
    private fun readAssume(): Pair<Double, Int> {
        val salary = etSalary.text.toString().toDoubleOrNull()
            ?: SpecialPlanStore.assumeSalary()
        val month = etMonth.text.toString().toIntOrNull()?.coerceIn(1, 12)
            ?: SpecialPlanStore.assumeMonthsPaid()
        return salary to month
    }

    /**
     * The baseline is the monthly sum of the other enabled types. For an enabled item, the tax
     * delta compares baseline plus its amount against the baseline: with others at 1000 and the
     * item at 1500, that is 2500 against 1000. For a disabled item, candidate is 0, so the fifth
     * argument adds the amount back and gives the same comparison. The label shows tax saved when
     * enabled with a positive delta, the possible saving when disabled with a positive amount, and
     * is empty otherwise.
     */
    private fun deltaLabel(item: SpecialPlanStore.Item): String {
        val (salary, month) = readAssume()
        val others = items.filter { it.enabled && it.type != item.type }
        val baseMonthly = others.sumOf { it.monthlyAmount }
        val candidate = if (item.enabled) item.monthlyAmount else 0.0
        val withItem = baseMonthly + candidate
        val delta = SlipCalculator.specialDeductionTaxDelta(
            salary,
            month,
            0.0,
            0.0,
            withItem + (if (!item.enabled) item.monthlyAmount else 0.0),
            baseMonthly
        )
        return if (item.enabled && delta > 0) {
            getString(R.string.special_tax_saved, Money.format(delta))
        } else if (!item.enabled && item.monthlyAmount > 0) {
            val gain = SlipCalculator.specialDeductionTaxDelta(
                salary, month, 0.0, 0.0, baseMonthly + item.monthlyAmount, baseMonthly
            )
            getString(R.string.special_tax_if_enable, Money.format(gain))
        } else ""
    }

    private fun refreshTotal() {
        // Only enabled items count. The annual figure is the monthly sum times 12 whatever each
        // item's start month is.
        val monthly = items.filter { it.enabled }.sumOf { it.monthlyAmount }
        tvTotal.text = getString(R.string.special_total_monthly, Money.format(monthly))
        tvAnnual.text = getString(R.string.special_annual_total, Money.format(monthly * 12))
    }

    /**
     * Reads row i for item i, relying on renderItems having added exactly one row per item in
     * order. Here an empty amount becomes 0.0 and a bad start month becomes 1, unlike the focus
     * listeners, which keep the old values.
     */
    private fun persist() {
        items.forEachIndexed { i, item ->
            val row = container.getChildAt(i)
            val cb = row.findViewById<CheckBox>(R.id.cb_enabled)
            val amount = row.findViewById<EditText>(R.id.et_amount)
                .text.toString().toDoubleOrNull() ?: 0.0
            val start = row.findViewById<EditText>(R.id.et_start_month)
                .text.toString().toIntOrNull()?.coerceIn(1, 12) ?: 1
            items[i] = item.copy(enabled = cb.isChecked, monthlyAmount = amount, startMonth = start)
        }
        // Read after the rows are copied back so the saved assumptions match the fields as shown.
        val (salary, month) = readAssume()
        SpecialPlanStore.save(items)
        SpecialPlanStore.saveAssume(salary, month)
        Toast.makeText(requireContext(), R.string.special_save_done, Toast.LENGTH_SHORT).show()
        refreshTotal()
    }

    /**
     * The result is |delta| / salary * 100, truncated: a delta of 90 on a salary of 10000 gives
     * 0.9, which becomes 0. A non-positive amount or salary returns 0 early, which also avoids
     * dividing by zero.
     */
    private fun taxImpactPercent(item: SpecialPlanStore.Item, salary: Double): Int {
        val monthly = item.monthlyAmount
        if (monthly <= 0 || salary <= 0) return 0
        val month = readAssume().second
        val others = items.filter { it.enabled && it.type != item.type }
        val baseMonthly = others.sumOf { it.monthlyAmount }
        val withItem = baseMonthly + item.monthlyAmount
        val delta = SlipCalculator.specialDeductionTaxDelta(salary, month, 0.0, 0.0, withItem, baseMonthly)
        return (abs(delta) / salary * 100.0).toInt()
    }

    private fun applyToMonth() {
        // Saves first so the store and items hold the current edits before the total is taken and
        // the sheet opens.
        persist()
        val slips = SlipStore.loadAll()
        // The sheet is opened only when at least one saved slip exists.
        if (slips.isEmpty()) {
            Toast.makeText(requireContext(), R.string.special_apply_no_slip, Toast.LENGTH_SHORT).show()
            return
        }
        val monthly = SpecialPlanStore.totalMonthly(items)
        val sheet = SpecialApplyBottomSheet.newInstance(monthly)
        // Once applied, a Snackbar on the sheet's own view offers an action that opens the compare
        // screen through FragmentHostActivity.
        sheet.onApplied = { targetSlip ->
            Snackbar.make(sheet.requireView(), R.string.special_apply_snackbar, Snackbar.LENGTH_LONG)
                .setAction(R.string.tab_compare) {
                    sheet.startActivity(FragmentHostActivity.compareIntent(sheet.requireContext()))
                }.show()
        }
        sheet.show(parentFragmentManager, "special_apply")
    }
}
