/*
 * Lists every stored slip oldest first, each with its gross, current monthly special deduction and
 * computed net take-home, inside a bottom sheet. Tapping a row overwrites that slip's monthly
 * special deduction with the total passed to newInstance, saves the slip, passes it to onApplied
 * and closes the sheet. The total travels in the fragment arguments, so the sheet should be built
 * through newInstance.
 */
package com.galrivex.salarybook.ui.special

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SlipCalculator
import com.galrivex.salarybook.ui.widget.enableCardRipple

class SpecialApplyBottomSheet : BottomSheetDialogFragment() {
    /**
     * Invoked with the saved slip after a row tap; if left null, the tap still saves and
     * dismisses.
     */
    var onApplied: ((SlipStore.MonthlySlip) -> Unit)? = null

    companion object {
        private const val ARG_SPECIAL_TOTAL = "special_total"

        fun newInstance(specialMonthlyTotal: Double) = SpecialApplyBottomSheet().apply {
            arguments =
                Bundle().apply { putDouble(ARG_SPECIAL_TOTAL, specialMonthlyTotal) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.sheet_special_apply, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<LinearLayout>(R.id.apply_list)
        // Without arguments this falls back to 0.0, so a tap would then set the slip's special
        // deduction to zero.
        val special = arguments?.getDouble(ARG_SPECIAL_TOTAL) ?: 0.0
        // Ascending by year, ties broken by month, so the list reads oldest first.
        val slips = SlipStore.loadAll().sortedWith(
            compareBy({ it.year }, { it.month }),
        )
        val inflater = LayoutInflater.from(requireContext())
        for (slip in slips) {
            val row = inflater.inflate(R.layout.item_special_apply_row, list, false)
            // Net is computed from the slip as currently stored, i.e. before the new deduction is
            // applied.
            val r = SlipCalculator.compute(slip)
            row.findViewById<TextView>(R.id.tv_title).text =
                getString(R.string.slip_year_month, slip.year, slip.month)
            row.findViewById<TextView>(R.id.tv_summary).text =
                getString(
                    R.string.special_apply_row_summary,
                    Money.format(slip.gross),
                    Money.format(slip.specialDeductionMonthly),
                )
            row.findViewById<TextView>(R.id.tv_net).text =
                "\u00a5" + Money.format(r.netTakeHome)
            row.enableCardRipple()
            row.setOnClickListener {
                // Only specialDeductionMonthly changes; the new total replaces the old value
                // rather than adding to it.
                val updated = slip.copy(specialDeductionMonthly = special)
                SlipStore.save(updated)
                // Fires after the save, so a listener that reloads from SlipStore sees the updated
                // slip.
                onApplied?.invoke(updated)
                dismiss()
            }
            list.addView(row)
        }
    }
}
