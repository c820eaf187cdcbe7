/*
 * Shows and edits one month's pay slip, with a year switcher and a row of twelve month chips. Each
 * selection loads the stored slip into the mutable `draft`, or starts a blank one. Every path then
 * overwrites the special deduction with the plan total and re-renders the whole screen from
 * `draft`. Row edits replace `draft` with a copy and re-render, but nothing is persisted until a
 * save button writes `draft` to `SlipStore`. Saving can also open a comparison with the latest
 * earlier saved month.
 */
package com.galrivex.salarybook.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.SlipFocusStore
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.store.SpecialPlanStore
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SlipCalculator
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import com.galrivex.salarybook.ui.slip.SlipLineBottomSheet
import com.galrivex.salarybook.ui.widget.enableCardRipple
import com.galrivex.salarybook.ui.widget.TaxGaugeView
import androidx.fragment.app.Fragment
import java.util.Calendar

/** 月度账本：12 个月可切换的工资条 */
class SlipFragment : Fragment() {

    private lateinit var monthChips: LinearLayout
    private lateinit var slipLines: LinearLayout
    private lateinit var tvYear: TextView
    private lateinit var tvSaved: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var tvHeroNet: TextView
    private lateinit var tvHeroTax: TextView
    private lateinit var tvContext: TextView
    private lateinit var gauge: TaxGaugeView
    private lateinit var cardHero: View

    /**
     * Together with `month`, this selects which slip `draft` holds. Both start at today's date and
     * change through the year arrows, month chips or a focus request.
     */
    private var year = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * `Calendar.MONTH` is zero-based, so March gives 2 and this stores 3. Slips use months 1..12.
     */
    private var month = Calendar.getInstance().get(Calendar.MONTH) + 1
    /**
     * `reloadDraft` in `onViewCreated` sets this first, so `onResume` and `render` can read it
     * afterwards.
     */
    private lateinit var draft: SlipStore.MonthlySlip

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_slip, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        monthChips = view.findViewById(R.id.month_chips)
        slipLines = view.findViewById(R.id.slip_lines)
        tvYear = view.findViewById(R.id.tv_year)
        tvSaved = view.findViewById(R.id.tv_saved_badge)
        tvEmpty = view.findViewById(R.id.tv_slip_empty)
        tvHeroNet = view.findViewById(R.id.tv_hero_net)
        tvHeroTax = view.findViewById(R.id.tv_hero_tax)
        tvContext = view.findViewById(R.id.tv_context)
        gauge = view.findViewById(R.id.gauge)
        cardHero = view.findViewById(R.id.card_hero)

        // Switching the year keeps the selected month and discards unsaved edits to the current
        // draft.
        view.findViewById<View>(R.id.btn_year_prev).setOnClickListener {
            year--
            reloadDraft()
        }
        view.findViewById<View>(R.id.btn_year_next).setOnClickListener {
            year++
            reloadDraft()
        }
        // 保存 + 保存并去对比
        view.findViewById<View>(R.id.btn_save_slip).setOnClickListener { saveSlip(goCompare = false) }
        view.findViewById<View>(R.id.btn_save_compare).setOnClickListener { saveSlip(goCompare = true) }
        reloadDraft()
    }

    override fun onResume() {
        super.onResume()
        // A non-null pair holds the year (first) and month (second) to jump to.
        val focus = SlipFocusStore.consume()
        if (focus != null) {
            year = focus.first
            month = focus.second
            reloadDraft()
        } else {
            // Without a focus request, unsaved edits are kept. Only the special deduction is
            // refreshed, since the plan may have changed while the screen was away.
            applySpecialFromPlan()
            render()
        }
    }

    private fun reloadDraft() {
        // An unsaved month has no stored slip, so a blank slip for that year and month is used.
        draft = SlipStore.load(year, month) ?: SlipStore.MonthlySlip(year, month)
        applySpecialFromPlan()
        buildMonthChips()
        render()
    }

    private fun applySpecialFromPlan() {
        // The special deduction always comes from the plan total, even for a loaded slip. A saved
        // slip therefore shows the current plan value, not the one it was saved with.
        draft = draft.copy(specialDeductionMonthly = SpecialPlanStore.totalMonthly())
    }

    private fun buildMonthChips() {
        monthChips.removeAllViews()
        val savedMonths = SlipStore.savedMonths()
        val pad = dp(8)
        // This checks the store, not `draft`, so the badge shows only after a real save.
        val hasSavedThisMonth = SlipStore.load(year, month) != null
        for (m in 1..12) {
            val chip = TextView(requireContext())
            val label = getString(R.string.slip_month_label, m)
            // Chips for months with a stored slip get a trailing "·" marker.
            chip.text = if ((year to m) in savedMonths) "$label·" else label
            chip.setPadding(pad, pad / 2, pad, pad / 2)
            chip.setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            chip.background = ContextCompat.getDrawable(
                requireContext(),
                if (m == month) R.drawable.bg_chip_filter else R.drawable.bg_chip
            )
            chip.setOnClickListener {
                month = m
                reloadDraft()
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = pad / 2
            monthChips.addView(chip, lp)
        }
        tvYear.text = getString(R.string.slip_year_label, year)
        tvSaved.visibility = if (hasSavedThisMonth) View.VISIBLE else View.GONE
        if (hasSavedThisMonth) tvSaved.setText(R.string.slip_saved_badge)
    }

    private fun render() {
        // Chips are rebuilt on every render, so the saved marker and badge update right after a
        // save.
        buildMonthChips()
        // Tax is computed only for a positive gross. Otherwise `computed` stays null, the hero
        // card hides, and the TAX and NET rows show 0.
        val computed = if (draft.gross > 0) SlipCalculator.compute(draft) else null
        val empty = draft.gross <= 0
        tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        cardHero.visibility = if (!empty) View.VISIBLE else View.GONE

        if (computed != null) {
            tvHeroNet.text = fmt(computed.netTakeHome)
            tvHeroTax.text = getString(R.string.slip_hero_tax, Money.format(computed.taxThisMonth))
            // Effective rate for the gauge is tax over gross. For example, 300 tax on 10000 gross
            // gives 0.03.
            val rate = if (draft.gross > 0) computed.taxThisMonth / draft.gross else 0.0
            gauge.setRate(rate)
            tvContext.text = getString(
                R.string.slip_context_line,
                month,
                Money.formatPercent(computed.salary.bracket.rate),
            )
        }

        slipLines.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // A header is added whenever the section changes while walking `Line` in declaration
        // order. This relies on each section's lines being adjacent in the enum: GROSS and BONUS
        // share one INCOME header.
        var lastSection: Section? = null
        Line.values().forEach { line ->
            if (line.section != lastSection) {
                lastSection = line.section
                val header = TextView(requireContext()).apply {
                    setText(line.section.titleRes)
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                    setPadding(dp(16), dp(12), dp(16), dp(4))
                }
                slipLines.addView(header)
            }
            // Rows are inflated fresh on each render, so colours and listeners from earlier
            // renders never carry over.
            val row = inflater.inflate(R.layout.view_slip_line_row, slipLines, false)
            bindRow(row, line, computed)
            slipLines.addView(row)
        }
    }

    private fun bindRow(row: View, line: Line, computed: SlipCalculator.Computed?) {
        val label = row.findViewById<TextView>(R.id.tv_label)
        val hint = row.findViewById<TextView>(R.id.tv_hint)
        val value = row.findViewById<TextView>(R.id.tv_value)
        label.setText(line.labelRes)
        // Only lines with a `hintRes` show the hint view; currently that is SPECIAL alone.
        line.hintRes?.let {
            hint.visibility = View.VISIBLE
            hint.setText(it)
        } ?: run { hint.visibility = View.GONE }

        // Input lines read straight from `draft`. TAX and NET come from the computation and fall
        // back to 0 when there is none.
        val v = when (line) {
            Line.GROSS -> draft.gross
            Line.PENSION -> draft.pensionPersonal
            Line.MEDICAL -> draft.medicalPersonal
            Line.UNEMPLOYMENT -> draft.unemploymentPersonal
            Line.HOUSING -> draft.housingFundPersonal
            Line.SPECIAL -> draft.specialDeductionMonthly
            Line.OTHER -> draft.otherDeductionMonthly
            Line.BONUS -> draft.bonusAmount
            Line.TAX -> computed?.taxThisMonth ?: 0.0
            Line.NET -> computed?.netTakeHome ?: 0.0
        }
        value.text = fmt(v)
        // The brand colour for net pay is applied only when a result exists.
        if (line == Line.NET && computed != null) {
            value.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_600))
        }

        // Editable lines open the editor. SPECIAL is read-only but still clickable, to explain
        // where it is edited. TAX and NET do not react to taps.
        if (line.editable) {
            row.enableCardRipple()
            row.setOnClickListener { openEdit(line) }
        } else if (line == Line.SPECIAL) {
            row.enableCardRipple()
            row.setOnClickListener {
                Toast.makeText(requireContext(), R.string.slip_special_edit_tip, Toast.LENGTH_SHORT).show()
            }
        } else {
            row.isClickable = false
        }
    }

    private fun openEdit(line: Line) {
        // The starting value mirrors the mapping in `bindRow`. The `else` branch covers
        // non-editable lines, which never reach `openEdit`.
        val initial = when (line) {
            Line.GROSS -> draft.gross
            Line.PENSION -> draft.pensionPersonal
            Line.MEDICAL -> draft.medicalPersonal
            Line.UNEMPLOYMENT -> draft.unemploymentPersonal
            Line.HOUSING -> draft.housingFundPersonal
            Line.OTHER -> draft.otherDeductionMonthly
            Line.BONUS -> draft.bonusAmount
            else -> 0.0
        }
        // Passes the label, the starting value, a flag marking the bonus line, and the current
        // bonus mode. The callback returns the new value and bonus mode.
        SlipLineBottomSheet.show(
            this,
            line.labelRes,
            initial,
            line == Line.BONUS,
            draft.bonusStandalone,
        ) { value, bonusStandalone ->
            draft = when (line) {
                Line.GROSS -> draft.copy(gross = value)
                Line.PENSION -> draft.copy(pensionPersonal = value)
                Line.MEDICAL -> draft.copy(medicalPersonal = value)
                Line.UNEMPLOYMENT -> draft.copy(unemploymentPersonal = value)
                Line.HOUSING -> draft.copy(housingFundPersonal = value)
                Line.OTHER -> draft.copy(otherDeductionMonthly = value)
                // Only the bonus line stores the returned `bonusStandalone`; other lines ignore
                // it.
                Line.BONUS -> draft.copy(bonusAmount = value, bonusStandalone = bonusStandalone)
                else -> draft
            }
            // The edit changes only `draft` and the screen. The store stays unchanged until a
            // save.
            render()
        }
    }

    private fun saveSlip(goCompare: Boolean) {
        // A slip without a positive gross is rejected before anything is written.
        if (draft.gross <= 0) {
            Toast.makeText(requireContext(), R.string.slip_empty_gross, Toast.LENGTH_SHORT).show()
            return
        }
        SlipStore.save(draft)
        Toast.makeText(requireContext(), R.string.slip_save_done, Toast.LENGTH_SHORT).show()
        if (goCompare) {
            // 当前月之前最近的一个已保存月份
            val earlier = SlipStore.loadAll()
                .filter { it.year < draft.year || (it.year == draft.year && it.month < draft.month) }
                .maxWithOrNull(compareBy<SlipStore.MonthlySlip> { it.year }.thenBy { it.month })
            val intent = if (earlier != null) {
                FragmentHostActivity.compareAfterSaveIntent(
                    requireContext(),
                    earlier.year,
                    earlier.month,
                    draft.year,
                    draft.month,
                )
            } else {
                // With no earlier saved month, the general compare screen opens without a preset
                // pair.
                FragmentHostActivity.compareIntent(requireContext())
            }
            startActivity(intent)
        }
        // Re-rendering after the save shows the new saved marker and badge.
        render()
    }

    /**
     * Prefixes the yuan sign to `Money.format` output.
     */
    private fun fmt(v: Double) = "¥" + Money.format(v)

    /**
     * Converts dp to pixels and truncates the result. For example, 8 dp at density 2.0 gives 16
     * px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Declaration order here does not set display order; `Line` order decides which section
     * appears first.
     */
    private enum class Section(val titleRes: Int) {
        INCOME(R.string.slip_section_income),
        SOCIAL(R.string.slip_section_social),
        DEDUCT(R.string.slip_section_deduct),
        RESULT(R.string.slip_section_result),
    }

    /**
     * Declaration order is the display order of rows. `editable` decides whether a row opens the
     * editor.
     */
    private enum class Line(
        val labelRes: Int,
        val editable: Boolean,
        val section: Section,
        val hintRes: Int? = null,
    ) {
        GROSS(R.string.slip_line_gross, true, Section.INCOME),
        BONUS(R.string.slip_line_bonus, true, Section.INCOME),
        PENSION(R.string.slip_line_pension, true, Section.SOCIAL),
        MEDICAL(R.string.slip_line_medical, true, Section.SOCIAL),
        UNEMPLOYMENT(R.string.slip_line_unemployment, true, Section.SOCIAL),
        HOUSING(R.string.slip_line_housing, true, Section.SOCIAL),
        /**
         * The special deduction is not editable here, because `applySpecialFromPlan` overwrites it
         * from the plan on each load or resume.
         */
        SPECIAL(
            R.string.slip_line_special,
            false,
            Section.DEDUCT,
            R.string.slip_line_special_hint,
        ),
        OTHER(R.string.slip_line_other, true, Section.DEDUCT),
        TAX(R.string.slip_line_tax, false, Section.RESULT),
        NET(R.string.slip_line_net, false, Section.RESULT),
    }
}
