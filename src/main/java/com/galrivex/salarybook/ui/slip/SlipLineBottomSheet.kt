/*
 * Edits one slip amount in a bottom sheet and hands the entered value back through a callback.
 * show puts the title, the starting amount and the bonus flags into the arguments Bundle, and sets
 * onConfirm directly on the instance. onViewCreated fills the field and, for a bonus line, shows a
 * choice between standalone and merged. Confirm parses the text, reads that choice, calls
 * onConfirm with both values and dismisses the sheet.
 */
package com.galrivex.salarybook.ui.slip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.ui.widget.SegmentedView

class SlipLineBottomSheet : BottomSheetDialogFragment() {

    /**
     * This lives only on the instance, not in the arguments. A sheet rebuilt by the system has it
     * null, and confirm then only dismisses.
     */
    var onConfirm: ((Double, Boolean) -> Unit)? = null

    companion object {
        fun show(
            host: Fragment,
            titleRes: Int,
            amount: Double,
            isBonus: Boolean,
            standalone: Boolean,
            onConfirm: (Double, Boolean) -> Unit
        ) {
            val sheet = SlipLineBottomSheet()
            sheet.arguments = Bundle().apply {
                putInt("title", titleRes)
                putDouble("amount", amount)
                putBoolean("bonus", isBonus)
                putBoolean("standalone", standalone)
            }
            sheet.onConfirm = onConfirm
            sheet.show(host.parentFragmentManager, "slip_line")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_slip_line_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = arguments ?: return
        val titleRes = args.getInt("title")
        val amount = args.getDouble("amount")
        val isBonus = args.getBoolean("bonus")
        val standalone = args.getBoolean("standalone")

        view.findViewById<TextView>(R.id.tv_title).setText(titleRes)
        val et = view.findViewById<EditText>(R.id.et_value)
        // A zero or negative amount leaves the field empty instead of showing 0.
        if (amount > 0) et.setText(Money.formatPlain(amount))

        val seg = view.findViewById<SegmentedView>(R.id.seg_bonus)
        if (isBonus) {
            seg.visibility = View.VISIBLE
            // Index 0 is standalone and index 1 is merged. The change listener is empty because
            // the choice is read from seg.selected when confirm is pressed.
            seg.setItems(
                listOf(
                    getString(R.string.slip_bonus_seg_standalone),
                    getString(R.string.slip_bonus_seg_merged)
                ),
                if (standalone) 0 else 1
            ) { }
        }

        view.findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            // Text that is blank or not a number becomes 0.0.
            val value = et.text.toString().toDoubleOrNull() ?: 0.0
            // For a line that is not a bonus, the segment stays hidden and is never read, and the
            // value is always reported as standalone.
            val isStandalone = if (isBonus) seg.selected == 0 else true
            onConfirm?.invoke(value, isStandalone)
            dismiss()
        }
    }
}
