/*
 * Turns a comparison report into one flat, mixed list for a RecyclerView and renders each entry
 * with its own row style. submit rebuilds the list in a fixed order: a summary card, then the
 * attributed factors if there are any, then the difference rows with a section header in front of
 * each new section. getItemViewType, onCreateViewHolder and onBindViewHolder must agree on the
 * same five integer codes. The bind step casts each holder to the class that matches its entry.
 */
package com.galrivex.salarybook.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SlipCompareEngine
import com.galrivex.salarybook.ui.widget.enableCardRipple

/** 核对列表：汇总卡 + 归因卡 + 分组 + 差异行 */
class CompareListAdapter(
    private val onRowClick: (SlipCompareEngine.CompareRow) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The sealed hierarchy makes the when blocks in getItemViewType and onBindViewHolder
     * exhaustive, so a new subtype forces changes there. onCreateViewHolder still has an else
     * branch that falls back to the row layout.
     */
    sealed class Item {
        data class Hero(val report: SlipCompareEngine.CompareReport) : Item()
        data class FactorTitle(val text: String) : Item()
        data class Factor(val contribution: SlipCompareEngine.FactorContribution, val label: String) : Item()
        data class Section(val titleRes: Int) : Item()
        data class Row(val row: SlipCompareEngine.CompareRow) : Item()
    }

    /**
     * Only submit writes to this list, and it replaces it completely each time. Adapter positions
     * index straight into it.
     */
    private val items = mutableListOf<Item>()

    /**
     * A factor with no entry in factorLabels is shown with an empty label instead of failing. The
     * title and the factor entries are skipped entirely when report.factors is empty.
     */
    fun submit(report: SlipCompareEngine.CompareReport, factorLabels: Map<SlipCompareEngine.FactorKind, String>) {
        items.clear()
        items.add(Item.Hero(report))
        if (report.factors.isNotEmpty()) {
            items.add(Item.FactorTitle("税额差归因（启发式）"))
            report.factors.forEach { fc ->
                items.add(Item.Factor(fc, factorLabels[fc.kind].orEmpty()))
            }
        }
        // Starting from null means the first row always gets a header. A header is added only when
        // the section changes from the row before it. So rows ordered INCOME, INCOME, TAX, INCOME
        // produce the headers income, tax, income, and INCOME is shown twice.
        var lastSection: SlipCompareEngine.Section? = null
        report.rows.forEach { row ->
            if (row.kind.section != lastSection) {
                lastSection = row.kind.section
                items.add(Item.Section(when (row.kind.section) {
                    SlipCompareEngine.Section.INCOME -> R.string.compare_section_income
                    SlipCompareEngine.Section.DEDUCTION -> R.string.compare_section_deduction
                    SlipCompareEngine.Section.TAX -> R.string.compare_section_tax
                    SlipCompareEngine.Section.CONTEXT -> R.string.compare_section_context
                }))
            }
            items.add(Item.Row(row))
        }
        // The whole list has been replaced, so a full refresh is used and there is no diffing.
        notifyDataSetChanged()
    }

    /**
     * These codes must match the branches in onCreateViewHolder: 0 hero, 1 factor title, 2 factor,
     * 3 section, 4 row.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is Item.Hero -> 0
        is Item.FactorTitle -> 1
        is Item.Factor -> 2
        is Item.Section -> 3
        is Item.Row -> 4
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> HeroVH(inflater.inflate(R.layout.item_compare_hero, parent, false))
            // The factor title reuses the section layout, and both holders read tv_section.
            1 -> SimpleVH(inflater.inflate(R.layout.item_compare_section, parent, false))
            2 -> FactorVH(inflater.inflate(R.layout.item_compare_factor, parent, false))
            3 -> SectionVH(inflater.inflate(R.layout.item_compare_section, parent, false))
            else -> RowVH(inflater.inflate(R.layout.item_compare_row, parent, false))
        }
    }

    /**
     * Each cast depends on the view-type mapping above. A mismatch would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is Item.Hero -> (holder as HeroVH).bind(item.report)
            is Item.FactorTitle -> (holder as SimpleVH).bindText(item.text)
            is Item.Factor -> (holder as FactorVH).bind(item)
            is Item.Section -> (holder as SectionVH).bind(item.titleRes)
            is Item.Row -> (holder as RowVH).bind(item.row, onRowClick)
        }
    }

    override fun getItemCount() = items.size

    private class HeroVH(view: View) : RecyclerView.ViewHolder(view) {
        private val main = view.findViewById<TextView>(R.id.tv_compare_main)
        private val tax = view.findViewById<TextView>(R.id.tv_compare_tax_delta)
        private val sub = view.findViewById<TextView>(R.id.tv_compare_sub)
        private val barA = view.findViewById<View>(R.id.bar_net_a)
        private val barB = view.findViewById<View>(R.id.bar_net_b)

        fun bind(report: SlipCompareEngine.CompareReport) {
            val ctx = itemView.context
            main.text = ctx.getString(report.summaryMainRes, *report.summaryMainArgs)
            val td = report.taxDelta
            // Zero and positive deltas get an explicit plus. Negative deltas get no prefix here.
            val sign = if (td >= 0) "+" else ""
            tax.text = ctx.getString(R.string.compare_hero_tax, sign + Money.format(td))
            sub.text = report.summarySub

            val na = report.computedA.netTakeHome
            val nb = report.computedB.netTakeHome
            // The floor of 1.0 prevents division by zero when both nets are zero. For example,
            // nets of 6000 and 4000 give weights of 0.6 and 0.4.
            val total = (na + nb).coerceAtLeast(1.0)
            setWeight(barA, (na / total).toFloat())
            setWeight(barB, (nb / total).toFloat())
        }

        private fun setWeight(view: View, weight: Float) {
            // This assumes the bars sit directly inside a LinearLayout, because any other parent's
            // params would fail the cast.
            val lp = view.layoutParams as LinearLayout.LayoutParams
            // The minimum of 0.05 keeps a zero or very small share visible as a thin bar.
            lp.weight = weight.coerceAtLeast(0.05f)
            view.layoutParams = lp
        }
    }

    private class FactorVH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up on every bind here, unlike HeroVH and SectionVH, which look them up
         * once.
         */
        fun bind(item: Item.Factor) {
            itemView.findViewById<TextView>(R.id.tv_factor).text = item.label
            val impact = item.contribution.taxImpact
            // The sign goes before the currency symbol, and the magnitude is formatted separately.
            // For example, -120.5 becomes "-¥" followed by the formatting of 120.5.
            val text = if (impact >= 0) "+¥" + Money.format(impact) else "-¥" + Money.format(-impact)
            itemView.findViewById<TextView>(R.id.tv_impact).text = text
        }
    }

    private class SectionVH(view: View) : RecyclerView.ViewHolder(view) {
        private val tv = view.findViewById<TextView>(R.id.tv_section)
        fun bind(res: Int) { tv.setText(res) }
    }

    private class SimpleVH(view: View) : RecyclerView.ViewHolder(view) {
        private val tv = view.findViewById<TextView>(R.id.tv_section)
        fun bindText(text: String) { tv.text = text }
    }

    private class RowVH(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(row: SlipCompareEngine.CompareRow, onClick: (SlipCompareEngine.CompareRow) -> Unit) {
            itemView.findViewById<TextView>(R.id.tv_label).setText(row.kind.labelRes)
            itemView.findViewById<TextView>(R.id.tv_a).text = row.valueA
            itemView.findViewById<TextView>(R.id.tv_b).text = row.valueB
            val d = itemView.findViewById<TextView>(R.id.tv_diff)
            // Setting VISIBLE again in the else branch matters because a recycled view may have
            // been hidden for an earlier row without a diff.
            if (row.diffText == null) {
                d.visibility = View.GONE
            } else {
                d.visibility = View.VISIBLE
                d.text = row.diffText
            }
            itemView.enableCardRipple()
            // The listener is replaced on every bind, so a recycled view reports the row it
            // currently shows.
            itemView.setOnClickListener { onClick(row) }
        }
    }
}
