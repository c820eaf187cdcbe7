/*
 * Shows one row of a slip comparison in a bottom sheet: the row's label, its two values and the
 * difference between them. show packs the row into the fragment's arguments Bundle, and
 * onViewCreated reads those arguments back to fill the layout. The sheet therefore needs only its
 * arguments to draw itself.
 */
package com.galrivex.salarybook.ui.slip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.SlipCompareEngine

class CompareRowBottomSheet : BottomSheetDialogFragment() {

    companion object {
        private const val ARG_LABEL = "label"
        private const val ARG_A = "a"
        private const val ARG_B = "b"
        private const val ARG_DIFF = "diff"

        fun show(host: Fragment, row: SlipCompareEngine.CompareRow) {
            val sheet = CompareRowBottomSheet()
            sheet.arguments = Bundle().apply {
                putInt(ARG_LABEL, row.kind.labelRes)
                putString(ARG_A, row.valueA)
                putString(ARG_B, row.valueB)
                // A row without a difference text is stored as a dash, so the diff line always has
                // something to show.
                putString(ARG_DIFF, row.diffText ?: "—")
            }
            sheet.show(host.parentFragmentManager, "compare_row")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_compare_row_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without arguments the inflated layout stays unfilled, and the close button gets no
        // listener.
        val args = arguments ?: return
        // The title is a string resource id taken from the row's kind rather than text, so setText
        // resolves it in the current locale.
        view.findViewById<TextView>(R.id.tv_title).setText(args.getInt(ARG_LABEL))
        view.findViewById<TextView>(R.id.tv_a).text = getString(R.string.compare_detail_a, args.getString(ARG_A).orEmpty())
        view.findViewById<TextView>(R.id.tv_b).text = getString(R.string.compare_detail_b, args.getString(ARG_B).orEmpty())
        view.findViewById<TextView>(R.id.tv_diff).text = getString(R.string.compare_detail_diff, args.getString(ARG_DIFF).orEmpty())
        view.findViewById<TextView>(R.id.btn_close).setOnClickListener { dismiss() }
    }
}
