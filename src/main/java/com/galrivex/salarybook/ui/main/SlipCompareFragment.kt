/*
 * Lets the user choose two saved monthly slips, A and B, and shows a comparison report for them.
 * onResume applies any pending preset, then reload sorts the slips newest first, fills in a
 * default pair, and runs renderChips, refreshSelectionLabels and tryBuildReport. Every later
 * change to the selection runs those same three steps in that order. The year and month fields for
 * A and B, together with pickingSlot, are the shared state; pickingSlot decides which slot the
 * next chip tap fills. The summary can also be copied to the clipboard.
 */
package com.galrivex.salarybook.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.ComparePresetStore
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SlipCalculator
import com.galrivex.salarybook.tax.SlipCompareEngine
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import com.galrivex.salarybook.ui.slip.CompareRowBottomSheet
import kotlin.math.abs

class SlipCompareFragment : Fragment() {

    private lateinit var emptyPanel: View
    private lateinit var pickerPanel: View
    private lateinit var rv: RecyclerView
    private lateinit var chipRow: LinearLayout
    private lateinit var tvSelectedA: TextView
    private lateinit var tvSelectedB: TextView
    private lateinit var tvSlotHint: TextView
    private lateinit var adapter: CompareListAdapter

    private var slips: List<SlipStore.MonthlySlip> = emptyList()
    /**
     * 0 means the next chip tap fills slot A and 1 means it fills slot B. A preset or the
     * adjacent-pair button resets it to 0.
     */
    private var pickingSlot = 0
    /**
     * Null means the slot is unset. Each year is always written together with its month.
     */
    private var yearA: Int? = null
    private var monthA: Int? = null
    private var yearB: Int? = null
    private var monthB: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_slip_compare, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        emptyPanel = view.findViewById(R.id.include_empty)
        pickerPanel = view.findViewById(R.id.panel_picker)
        rv = view.findViewById(R.id.rv_compare)
        chipRow = view.findViewById(R.id.month_chip_row)
        tvSelectedA = view.findViewById(R.id.tv_selected_a)
        tvSelectedB = view.findViewById(R.id.tv_selected_b)
        tvSlotHint = view.findViewById(R.id.tv_slot_hint)
        adapter = CompareListAdapter { row ->
            CompareRowBottomSheet.show(this, row)
        }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        emptyPanel.findViewById<TextView>(R.id.btn_go_slip).setOnClickListener {
            startActivity(FragmentHostActivity.slipIntent(requireContext()))
        }
        view.findViewById<TextView>(R.id.btn_swap).setOnClickListener { swapAb() }
        view.findViewById<TextView>(R.id.btn_adjacent).setOnClickListener { pickAdjacent() }
        view.findViewById<TextView>(R.id.btn_copy).setOnClickListener { copySummary() }
    }

    override fun onResume() {
        super.onResume()
        // A preset, when one is returned, replaces the current pair before reload runs, so reload
        // keeps it instead of picking the defaults.
        ComparePresetStore.consumePreset()?.let { preset ->
            yearA = preset.yearA; monthA = preset.monthA
            yearB = preset.yearB; monthB = preset.monthB
            pickingSlot = 0
        }
        reload()
    }

    private fun reload() {
        // Newest first: year descending, then month. For example, year 2 month 1 sorts before year
        // 1 month 12.
        slips = SlipStore.loadAll().sortedWith(
            compareByDescending<SlipStore.MonthlySlip> { it.year }.thenByDescending { it.month }
        )
        // With fewer than two slips there is nothing to compare. The empty panel and its button
        // take over, and the selection fields are left as they are.
        if (slips.size < 2) {
            emptyPanel.visibility = View.VISIBLE
            pickerPanel.visibility = View.GONE
            rv.visibility = View.GONE
            return
        }
        emptyPanel.visibility = View.GONE
        pickerPanel.visibility = View.VISIBLE
        // Defaults apply only while A is unset: A becomes the second-newest slip and B the newest.
        // Index 1 exists here because the guard above ensures at least two slips.
        if (yearA == null || monthA == null) {
            yearA = slips.getOrNull(1)?.year; monthA = slips.getOrNull(1)?.month
            yearB = slips.first().year; monthB = slips.first().month
        }
        renderChips()
        refreshSelectionLabels()
        tryBuildReport()
    }

    private fun renderChips() {
        chipRow.removeAllViews()
        // 8dp converted to pixels. At density 2.5 this gives 20px horizontal padding and 10px for
        // both the vertical padding and the gap between chips.
        val pad = (8 * resources.displayMetrics.density).toInt()
        for (s in slips) {
            // Each chip is labelled with its slip's net take-home, computed again on every redraw.
            val computed = SlipCalculator.compute(s)
            val view = TextView(requireContext()).apply {
                text = getString(
                    R.string.compare_chip_label,
                    s.year, s.month, Money.format(computed.netTakeHome)
                )
                setPadding(pad, pad / 2, pad, pad / 2)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                // A chip in either slot gets the same highlighted background, so the chips do not
                // show which one is A and which is B.
                val selected = isSelected(s)
                background = ContextCompat.getDrawable(
                    requireContext(),
                    if (selected) R.drawable.bg_chip_filter else R.drawable.bg_chip
                )
                setOnClickListener { onChipClick(s) }
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = pad / 2 }
            chipRow.addView(view, lp)
        }
    }

    private fun isSelected(s: SlipStore.MonthlySlip): Boolean =
        (s.year == yearA && s.month == monthA) || (s.year == yearB && s.month == monthB)

    private fun onChipClick(s: SlipStore.MonthlySlip) {
        // Taps alternate between the slots: A, then B, then A again.
        if (pickingSlot == 0) {
            yearA = s.year; monthA = s.month
            pickingSlot = 1
        } else {
            yearB = s.year; monthB = s.month
            pickingSlot = 0
        }
        // A tap matching the other slot leaves A and B equal, so the next tap is sent to slot B to
        // replace it. The redraw below shows the pair, and tryBuildReport hides the list for it.
        if (yearA == yearB && monthA == monthB) {
            Toast.makeText(requireContext(), R.string.compare_same_month, Toast.LENGTH_SHORT).show()
            pickingSlot = 1
        }
        renderChips()
        refreshSelectionLabels()
        tryBuildReport()
    }

    private fun refreshSelectionLabels() {
        tvSlotHint.setText(if (pickingSlot == 0) R.string.compare_pick_slot_a else R.string.compare_pick_slot_b)
        tvSelectedA.text = formatYm(yearA, monthA)
        tvSelectedB.text = formatYm(yearB, monthB)
    }

    private fun formatYm(y: Int?, m: Int?): String =
        if (y == null || m == null) "—" else getString(R.string.slip_year_month, y, m)

    /**
     * Finds the slip among the loaded ones. It returns null when the chosen month was never saved,
     * for example one taken from a preset.
     */
    private fun slipAt(y: Int?, m: Int?): SlipStore.MonthlySlip? =
        if (y == null || m == null) null else slips.firstOrNull { it.year == y && it.month == m }

    private fun tryBuildReport() {
        val a = slipAt(yearA, monthA)
        val b = slipAt(yearB, monthB)
        // The list is hidden, not cleared, so the adapter keeps its last report while it is
        // invisible.
        if (a == null || b == null || (a.year == b.year && a.month == b.month)) {
            rv.visibility = View.GONE
            return
        }
        val report = SlipCompareEngine.build(a, b)
        adapter.submit(report, factorLabels())
        rv.visibility = View.VISIBLE
        // The headline summary is saved each time a report is shown. Its format arguments are
        // spread as varargs.
        ComparePresetStore.saveLastSummary(getString(report.summaryMainRes, *report.summaryMainArgs))
    }

    /**
     * Maps each factor kind to its localized label for the adapter.
     */
    private fun factorLabels(): Map<SlipCompareEngine.FactorKind, String> =
        SlipCompareEngine.FactorKind.values().associateWith { getString(it.labelRes) }

    private fun swapAb() {
        // Swapping the slots reverses the direction of the report, because build receives A first
        // and B second. pickingSlot is not changed.
        val ya = yearA; val ma = monthA
        yearA = yearB; monthA = monthB
        yearB = ya; monthB = ma
        renderChips()
        refreshSelectionLabels()
        tryBuildReport()
    }

    private fun pickAdjacent() {
        if (slips.size < 2) return
        // Sorting ascending picks the same two slips as the top two of the descending list. The
        // guard above ensures that lastIndex - 1 is at least 0.
        val asc = slips.sortedWith(compareBy<SlipStore.MonthlySlip> { it.year }.thenBy { it.month })
        val newest = asc.last()
        val prev = asc[asc.lastIndex - 1]
        yearA = prev.year; monthA = prev.month
        yearB = newest.year; monthB = newest.month
        pickingSlot = 0
        renderChips()
        refreshSelectionLabels()
        tryBuildReport()
    }

    private fun copySummary() {
        // The report is rebuilt from the current selection instead of being read from the adapter.
        val a = slipAt(yearA, monthA) ?: return
        val b = slipAt(yearB, monthB) ?: return
        // An equal pair has nothing to compare, as in tryBuildReport.
        if (a.year == b.year && a.month == b.month) return
        val report = SlipCompareEngine.build(a, b)
        val text = buildString {
            append(getString(report.summaryMainRes, *report.summaryMainArgs))
            append('\n')
            append(getString(R.string.compare_hero_tax, Money.format(report.taxDelta)))
            for (f in report.factors) {
                append('\n')
                append(getString(f.kind.labelRes))
                append(' ')
                // A zero impact gets a plus sign. The magnitude goes through abs, so -1200 is
                // written as "-¥" followed by the formatted 1200.
                append(if (f.taxImpact >= 0) "+¥" else "-¥")
                append(Money.format(abs(f.taxImpact)))
            }
        }
        // The clip goes onto the system clipboard as plain text labelled "compare".
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("compare", text))
        Toast.makeText(requireContext(), R.string.compare_copy_done, Toast.LENGTH_SHORT).show()
    }
}
