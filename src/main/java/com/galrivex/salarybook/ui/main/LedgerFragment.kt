/*
 * Shows saved ledger entries grouped by month, with running totals and a row of category filter
 * chips. onViewCreated binds the views and builds the chips once. After that, onResume and every
 * add, edit, delete or chip tap call refresh, which reloads all entries from LedgerStore. It
 * renders the summary from the full list and the month cards from the filtered list.
 * filterCategory is the state shared by the chip handlers, syncFilterState and refresh. Tax
 * figures are computed by LedgerStore with the months count read from CalcPrefs on each render.
 */
package com.galrivex.salarybook.ui.main

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.store.LedgerStore
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.ui.dialog.showLedgerEntryDialog
import java.util.Calendar

class LedgerFragment : Fragment() {

    /**
     * Created lazily from requireContext(), so the first use must come after the fragment is
     * attached; only createItem reads it.
     */
    private val inflater: LayoutInflater by lazy { LayoutInflater.from(requireContext()) }

    private lateinit var sumGross: TextView
    private lateinit var sumTax: TextView
    private lateinit var sumNet: TextView
    private lateinit var sumNote: TextView
    private lateinit var filterContainer: LinearLayout
    private lateinit var listContainer: LinearLayout
    private lateinit var emptyView: View

    // A null key stands for the "all categories" chip.
    private val filterChips = mutableMapOf<LedgerStore.Category?, TextView>()
    /**
     * Null means no filter. The value is not written to savedInstanceState, so a newly created
     * fragment starts with all categories shown.
     */
    private var filterCategory: LedgerStore.Category? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_ledger, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sumGross = view.findViewById(R.id.tv_sum_gross)
        sumTax = view.findViewById(R.id.tv_sum_tax)
        sumNet = view.findViewById(R.id.tv_sum_net)
        sumNote = view.findViewById(R.id.tv_sum_note)
        filterContainer = view.findViewById(R.id.ll_filters)
        listContainer = view.findViewById(R.id.list_container)
        emptyView = view.findViewById(R.id.ll_empty)

        // Needs filterContainer bound first, which is why it comes after the findViewById calls.
        buildFilters()
        view.findViewById<TextView>(R.id.btn_add).setOnClickListener { openEditor(null) }
        view.findViewById<TextView>(R.id.btn_empty_add).setOnClickListener { openEditor(null) }
        // Both the lookup and the cast are null-tolerant, so a layout without this button, or a
        // host other than MainActivity, simply does nothing.
        view.findViewById<TextView>(R.id.btn_empty_go_quick)?.setOnClickListener {
            (activity as? MainActivity)?.switchToTab(R.id.tab_quick)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up entries changed while this fragment was not in the
        // foreground.
        refresh()
    }

    private fun buildFilters() {
        // Clearing both the views and the map keeps a repeated call from leaving duplicate chips
        // or stale map entries.
        filterContainer.removeAllViews()
        filterChips.clear()
        // The null option comes first, so the "all" chip is leftmost, followed by one chip per
        // enum constant in declaration order.
        val options = listOf<LedgerStore.Category?>(null) + LedgerStore.Category.values().toList()
        options.forEach { cat ->
            val label = if (cat == null)
                getString(R.string.ledger_filter_all)
            else
                getString(cat.titleRes)
            val chip = TextView(requireContext()).apply {
                text = label
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_chip_filter)
                setPadding(dp(14), 0, dp(14), 0)
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32))
                lp.marginEnd = dp(8)
                layoutParams = lp
                setOnClickListener {
                    // Each listener captures its own cat; tapping the already active chip still
                    // triggers a full refresh.
                    filterCategory = cat
                    syncFilterState()
                    refresh()
                }
            }
            filterChips[cat] = chip
            filterContainer.addView(chip)
        }
        // Applies the initial highlight; with filterCategory null, only the "all" chip is
        // selected.
        syncFilterState()
    }

    private fun syncFilterState() {
        filterChips.forEach { (cat, chip) ->
            val active = cat == filterCategory
            chip.isSelected = active
            chip.setTextColor(ContextCompat.getColor(requireContext(),
                if (active) R.color.chip_selected_text else R.color.chip_normal_text))
        }
    }

    internal fun refresh() {
        // refresh is also called from dialog callbacks, which can arrive after the view is gone;
        // the lateinit views would then belong to a dead hierarchy.
        if (view == null) return
        val all = LedgerStore.load()
        val visible = if (filterCategory != null) all.filter { it.category == filterCategory }
        else all
        // Totals are always computed over every entry, so changing the filter only changes the
        // list and never the summary.
        renderSummary(all)
        renderList(visible)
    }

    private fun renderSummary(all: List<LedgerStore.Entry>) {
        val months = CalcPrefs.monthsPaid
        val s = LedgerStore.summarize(all, months)
        sumGross.text = fmt(s.grossTotal)
        sumTax.text = fmt(s.taxTotal)
        sumNet.text = fmt(s.netTotal)
        // With no entries, only the fixed note is shown; otherwise a second line adds the summed
        // settlementIncluded amount.
        sumNote.text = if (all.isEmpty()) {
            getString(R.string.ledger_summary_note)
        } else {
            val included = "${getString(R.string.ledger_sum_included)} ${fmt(s.settlementIncluded)}"
            "${getString(R.string.ledger_summary_note)}\n$included"
        }
    }

    private fun renderList(entries: List<LedgerStore.Entry>) {
        listContainer.removeAllViews()
        val isEmpty = entries.isEmpty()
        // For an empty list, grouped is empty, so only the empty view appears and no headers or
        // cards are added.
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE

        val months = CalcPrefs.monthsPaid
        // groupBy keeps each month's entries in the order LedgerStore.load returned them.
        val grouped = entries.groupBy { monthKeyOf(it.timestamp) }
        // Keys are ordered by year descending, then month descending. For example, month 3 of year
        // Y comes before month 1 of Y, which comes before month 12 of Y-1.
        grouped.toSortedMap(compareByDescending<Pair<Int, Int>> { it.first }
            .thenByDescending { it.second })
            .forEach { (key, list) ->
                listContainer.addView(TextView(requireContext()).apply {
                    text = getString(R.string.ledger_month_header, key.first, key.second)
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                    setPadding(0, dp(12), 0, dp(6))
                })
                val card = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.bg_card)
                    val pad = resources.getDimensionPixelSize(R.dimen.card_padding)
                    setPadding(pad, pad, pad, pad)
                    val lp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    lp.bottomMargin = dp(8)
                    layoutParams = lp
                }
                list.forEachIndexed { i, e ->
                    if (i > 0) card.addView(divider())
                    card.addView(createItem(e, months))
                }
                listContainer.addView(card)
            }
    }

    private fun monthKeyOf(ts: Long): Pair<Int, Int> {
        val c = Calendar.getInstance().apply { timeInMillis = ts }
        // Calendar.MONTH is zero-based, hence the +1 to get 1..12. The default time zone is used,
        // so entries are grouped by the device's local month.
        return Pair(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
    }

    private fun createItem(entry: LedgerStore.Entry, months: Int): View {
        // listContainer is passed only to resolve layout params; attachToRoot is false because the
        // row is added to a card instead.
        val v = inflater.inflate(R.layout.view_ledger_item, listContainer, false)
        v.findViewById<ImageView>(R.id.iv_category).apply {
            setImageResource(entry.category.iconRes)
            setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_600))
        }
        v.findViewById<TextView>(R.id.tv_category).setText(entry.category.titleRes)
        v.findViewById<TextView>(R.id.tv_note).text =
            entry.note.ifBlank { getString(R.string.ledger_item_note_default) }
        v.findViewById<TextView>(R.id.tv_amount).text = fmt(entry.amount)

        val eval = LedgerStore.evaluate(entry, months)
        val tax = v.findViewById<TextView>(R.id.tv_tax_note)
        tax.text = buildString {
            append(getString(R.string.ledger_item_withheld, fmt(eval.withheldTax)))
            // A positive settlementIncluded shows the "included" text; zero or a negative value
            // shows the standalone text.
            if (eval.settlementIncluded > 0) {
                append(" · ")
                append(getString(R.string.ledger_item_included, fmt(eval.settlementIncluded)))
            } else {
                append(" · ")
                append(getString(R.string.ledger_item_standalone))
            }
        }

        v.findViewById<TextView>(R.id.btn_delete).setOnClickListener {
            confirmDelete(entry)
        }
        // Tapping the row edits the entry; the delete button has its own listener and opens the
        // confirmation instead.
        v.setOnClickListener { openEditor(entry) }
        return v
    }

    private fun divider(): View = View(requireContext()).apply {
        setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.divider))
        // The height is 1 raw pixel, while the margins are converted from dp.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1
        ).apply { topMargin = dp(10); bottomMargin = dp(10) }
    }

    private fun openEditor(existing: LedgerStore.Entry?) {
        showLedgerEntryDialog(requireContext(), existing) { entry ->
            if (existing == null) {
                LedgerStore.add(entry)
                Toast.makeText(requireContext(), R.string.ledger_saved, Toast.LENGTH_SHORT).show()
            } else {
                LedgerStore.update(entry)
                Toast.makeText(requireContext(), R.string.ledger_saved, Toast.LENGTH_SHORT).show()
            }
            // Runs after either branch so the list and totals reflect the change immediately.
            refresh()
        }
    }

    private fun confirmDelete(entry: LedgerStore.Entry) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.ledger_delete)
            .setMessage(R.string.ledger_delete_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                LedgerStore.remove(entry.id)
                Toast.makeText(requireContext(), R.string.ledger_deleted, Toast.LENGTH_SHORT).show()
                refresh()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Prefixes the yuan sign to Money.format's output and is used for every amount shown here.
     */
    private fun fmt(v: Double): String = "¥" + Money.format(v)
    /**
     * Truncates rather than rounds; at density 2.75, dp(14) is 38.5, which becomes 38 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
