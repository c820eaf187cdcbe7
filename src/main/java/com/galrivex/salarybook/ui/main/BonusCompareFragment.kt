/*
 * Compares taxing an annual bonus on its own against merging it into comprehensive income, and
 * updates the result live as the user edits. Inputs live in the values map, which is filled from
 * saved state or from CalcPrefs defaults. Every field change runs refresh, which calls
 * ComprehensiveIncomeCalculator and then renders both cards, the hero delta, the tax bars and the
 * detail rows. A second panel reloads bonus entries from LedgerStore and totals both methods
 * across them, using the current form's other, social and special values. onViewCreated restores
 * the expand flags and inputs before it builds the form, so restored values take precedence over
 * defaults.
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
import androidx.fragment.app.Fragment

import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.store.LedgerStore
import com.galrivex.salarybook.tax.BonusInput
import com.galrivex.salarybook.tax.BonusResult
import com.galrivex.salarybook.tax.ComprehensiveIncomeCalculator
import com.galrivex.salarybook.tax.MergeChoice
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SettlementInput
import com.galrivex.salarybook.tool.FieldSpec
import com.galrivex.salarybook.tool.FieldType
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.ui.calc.ResultRenderer
import com.galrivex.salarybook.ui.widget.FormFieldView

import kotlin.math.abs

// 单独计税 vs 并入综合所得：两张对比卡 + 税额条 + HUD 增减额 + 胜者高亮
class BonusCompareFragment : Fragment() {

    /**
     * Field views keyed by their spec key, such as KEY_AMOUNT. buildForm clears and refills this
     * map each time it runs.
     */
    private val fields = LinkedHashMap<String, FormFieldView>()
    /**
     * The source of truth for all inputs. Unlike the field views, it survives a form rebuild and
     * goes into the instance state. Insertion order is kept but nothing here depends on it.
     */
    private val values = LinkedHashMap<String, Double>()

    private lateinit var formContainer: LinearLayout
    private lateinit var extraForm: LinearLayout
    private lateinit var panelParams: View
    private lateinit var btnToggleParams: TextView
    private lateinit var panelDuel: View
    private lateinit var standaloneCard: LinearLayout
    private lateinit var mergedCard: LinearLayout
    private lateinit var standaloneRows: LinearLayout
    private lateinit var mergedRows: LinearLayout
    private lateinit var tvDelta: TextView
    private lateinit var tvWinner: TextView
    private lateinit var barStandalone: View
    private lateinit var barMerged: View
    private lateinit var detailContainer: LinearLayout
    private lateinit var multiContainer: LinearLayout
    private lateinit var panelDetail: View
    private lateinit var panelMulti: View
    private lateinit var tvExpandDetail: TextView
    private lateinit var tvExpandMulti: TextView
    private lateinit var tvDockSummary: TextView
    private lateinit var vsBadge: View

    /**
     * The three expand flags are written to and read from the instance state, so open panels stay
     * open across recreation.
     */
    private var paramsExpanded = false
    private var detailExpanded = false
    private var multiExpanded = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_bonus_compare, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        formContainer = view.findViewById(R.id.form_container)
        extraForm = view.findViewById(R.id.panel_bonus_params)
        // The toggled parameter panel is the same view as extraForm, so hiding it hides the other,
        // social and special input fields.
        panelParams = extraForm
        btnToggleParams = view.findViewById(R.id.btn_toggle_params)
        panelDuel = view.findViewById(R.id.panel_duel)
        standaloneCard = view.findViewById(R.id.card_standalone)
        mergedCard = view.findViewById(R.id.card_merged)
        standaloneRows = view.findViewById(R.id.ll_standalone_rows)
        mergedRows = view.findViewById(R.id.ll_merged_rows)
        tvDelta = view.findViewById(R.id.tv_delta_amount)
        tvWinner = view.findViewById(R.id.tv_winner_label)
        // The tax bars sit inside an included layout, so both bars are looked up within that root.
        val bar = view.findViewById<View>(R.id.include_tax_bar)
        barStandalone = bar.findViewById(R.id.bar_standalone)
        barMerged = bar.findViewById(R.id.bar_merged)
        detailContainer = view.findViewById(R.id.detail_container)
        multiContainer = view.findViewById(R.id.multi_container)
        panelDetail = view.findViewById(R.id.panel_detail)
        panelMulti = view.findViewById(R.id.panel_multi)
        tvExpandDetail = view.findViewById(R.id.tv_expand_detail)
        tvExpandMulti = view.findViewById(R.id.tv_expand_multi)
        tvDockSummary = view.findViewById(R.id.tv_dock_summary)
        vsBadge = view.findViewById(R.id.vs_badge)
        // The flags are restored before syncParamPanel and the visibility assignments below, which
        // read them.
        if (savedInstanceState != null) {
            paramsExpanded = savedInstanceState.getBoolean(KEY_PARAMS_OPEN, false)
            detailExpanded = savedInstanceState.getBoolean(KEY_DETAIL_OPEN, false)
            multiExpanded = savedInstanceState.getBoolean(KEY_MULTI_OPEN, false)
        }
        // Values are copied back key by key before buildForm runs, so defaultFor returns the
        // restored number instead of recomputing it from CalcPrefs.
        savedInstanceState?.getBundle(KEY_VALUES)?.let { bundle ->
            for (key in bundle.keySet()) values[key] = bundle.getDouble(key)
        }
        syncParamPanel()
        btnToggleParams.setOnClickListener {
            paramsExpanded = !paramsExpanded
            syncParamPanel()
        }
        tvExpandDetail.setOnClickListener {
            detailExpanded = !detailExpanded
            panelDetail.visibility = if (detailExpanded) View.VISIBLE else View.GONE
            tvExpandDetail.setText(if (detailExpanded) R.string.bonus_expand_detail_collapse else R.string.bonus_expand_detail)
        }
        tvExpandMulti.setOnClickListener {
            multiExpanded = !multiExpanded
            panelMulti.visibility = if (multiExpanded) View.VISIBLE else View.GONE
            tvExpandMulti.setText(if (multiExpanded) R.string.bonus_expand_multi_collapse else R.string.bonus_expand_multi)
            // Opening the panel reloads the ledger list right away; closing it leaves the old rows
            // in place but hidden.
            if (multiExpanded) refreshMulti()
        }
        buildForm()
        view.findViewById<TextView>(R.id.btn_save_bonus).setOnClickListener { saveToLedger() }
        view.findViewById<TextView>(R.id.btn_go_ledger).setOnClickListener {
            (activity as? MainActivity)?.switchToTab(R.id.tab_ledger)
        }
        // Applies the restored open or closed state to both panels before the first refresh.
        panelDetail.visibility = if (detailExpanded) View.VISIBLE else View.GONE
        panelMulti.visibility = if (multiExpanded) View.VISIBLE else View.GONE
        // Runs once with the initial values, so the cards or the waiting summary show without any
        // user edit.
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val bundle = Bundle()
        // Only doubles are stored, one per field key, nested under KEY_VALUES.
        for ((key, value) in values) bundle.putDouble(key, value)
        outState.putBundle(KEY_VALUES, bundle)
        outState.putBoolean(KEY_PARAMS_OPEN, paramsExpanded)
        outState.putBoolean(KEY_DETAIL_OPEN, detailExpanded)
        outState.putBoolean(KEY_MULTI_OPEN, multiExpanded)
    }

    override fun onResume() {
        super.onResume()
        // Reloads LedgerStore on each return to this screen, so the list shows the store's current
        // entries.
        if (multiExpanded) refreshMulti()
    }

    private fun syncParamPanel() {
        panelParams.visibility = if (paramsExpanded) View.VISIBLE else View.GONE
        btnToggleParams.setText(
            if (paramsExpanded) R.string.bonus_toggle_params_hide
            else R.string.bonus_toggle_params_show,
        )
    }

    private fun buildForm() {
        // Clears both containers and the map first, so calling this again does not duplicate
        // fields.
        formContainer.removeAllViews()
        extraForm.removeAllViews()
        fields.clear()
        // Only the bonus amount goes in the always-visible form; the other three fields go in the
        // collapsible panel.
        addField(formContainer, FieldSpec(KEY_AMOUNT, R.string.bonus_field_amount, FieldType.AMOUNT))
        listOf(
            FieldSpec(KEY_OTHER, R.string.bonus_field_other, FieldType.AMOUNT),
            FieldSpec(KEY_SOCIAL, R.string.bonus_field_social, FieldType.AMOUNT),
            FieldSpec(KEY_SPECIAL, R.string.bonus_field_special, FieldType.AMOUNT),
        ).forEach { addField(extraForm, it) }
    }

    private fun addField(container: LinearLayout, spec: FieldSpec) {
        val field = FormFieldView(requireContext())
        field.bind(spec, defaultFor(spec.key))
        // Each value change writes into values and reruns the whole comparison.
        field.onValueChanged = { values[spec.key] = it; refresh() }
        fields[spec.key] = field
        container.addView(field)
    }

    private fun defaultFor(key: String): Double {
        // An existing value, whether restored or already set, always takes precedence over a
        // computed default.
        values[key]?.let { return it }
        val d = when (key) {
            KEY_AMOUNT -> 60000.0
            // Monthly figures from CalcPrefs are annualised; for example, a monthly salary of
            // 10000 gives 120000.
            KEY_OTHER -> CalcPrefs.monthlySalary * 12
            KEY_SOCIAL -> CalcPrefs.socialInsuranceMonthly * 12
            KEY_SPECIAL -> CalcPrefs.loadDeductionMonthlyTotal() * 12
            else -> 0.0
        }
        // The default is written back, so refresh and refreshMulti see the same number the field
        // displays.
        values[key] = d
        return d
    }

    private fun refresh() {
        // An open multi panel follows the other, social and special inputs.
        if (multiExpanded) refreshMulti()
        val amount = value(KEY_AMOUNT)
        val other = value(KEY_OTHER)
        val social = value(KEY_SOCIAL)
        val special = value(KEY_SPECIAL)
        // A zero or negative bonus hides the duel panel, both cards and the badge. It then shows
        // the waiting text and returns before any tax is computed.
        val hasInput = amount > 0
        panelDuel.visibility = if (hasInput) View.VISIBLE else View.GONE
        standaloneCard.visibility = if (hasInput) View.VISIBLE else View.GONE
        mergedCard.visibility = if (hasInput) View.VISIBLE else View.GONE
        vsBadge.visibility = if (hasInput) View.VISIBLE else View.GONE
        if (!hasInput) {
            tvDockSummary.text = getString(R.string.bonus_dock_wait)
            return
        }
        val result = ComprehensiveIncomeCalculator.compareAnnualBonus(
            BonusInput(amount, other, social, special),
        )

        ResultRenderer.render(
            standaloneRows,
            listOf(
                ResultRow(getString(R.string.bonus_row_tax), fmt(result.standaloneTax), RowStyle.HIGHLIGHT),
                ResultRow(getString(R.string.bonus_row_net), fmt(result.standaloneNet)),
                ResultRow(getString(R.string.bonus_row_rate), Money.formatPercent(result.standaloneBracket.rate)),
                ResultRow(getString(R.string.bonus_row_quick), fmt(result.standaloneBracket.quickDeduction)),
            ),
        )

        // Runs the annual settlement twice, once with the bonus added to other income and once
        // without. The middle arguments are zero in both calls, so only the bonus differs between
        // them.
        val mergedTaxAnnual = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(other + amount, 0.0, 0.0, 0.0, social, special),
        ).taxPayable
        val baseTaxAnnual = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(other, 0.0, 0.0, 0.0, social, special),
        ).taxPayable
        ResultRenderer.render(
            mergedRows,
            listOf(
                ResultRow(getString(R.string.bonus_row_delta), fmt(result.mergedTax), RowStyle.HIGHLIGHT),
                ResultRow(getString(R.string.bonus_row_net), fmt(result.mergedNet)),
                ResultRow(getString(R.string.bonus_row_annual_tax), fmt(mergedTaxAnnual)),
                ResultRow(getString(R.string.bonus_row_tax), fmt(baseTaxAnnual)),
            ),
        )

        // The size of the gap decides the tie case once it is rounded, and the sign of the raw
        // difference picks the wording. For example, a mergedMinusStandalone of -1200 gives a diff
        // of 1200 and the "save" text.
        val diff = Money.round(abs(result.mergedMinusStandalone))
        val deltaText = when {
            diff <= 0.0 -> getString(R.string.bonus_hero_same)
            result.mergedMinusStandalone > 0.0 -> getString(R.string.bonus_hero_delta_extra, fmt(diff))
            else -> getString(R.string.bonus_hero_delta_save, fmt(diff))
        }
        animateHero(deltaText)
        // The winner label comes from the calculator's recommended choice, not from comparing the
        // two taxes here.
        val winnerRaw = when (result.recommended) {
            MergeChoice.STANDALONE -> getString(R.string.bonus_hero_winner_standalone)
            MergeChoice.MERGED -> getString(R.string.bonus_hero_winner_merged)
        }
        tvWinner.text = winnerRaw
        // The dock shows only the tie text when the rounded gap is zero; otherwise it shows the
        // delta text and the winner label together.
        tvDockSummary.text = if (diff <= 0.0) getString(R.string.bonus_hero_same) else "$deltaText · $winnerRaw"

        applyWinnerStyle(result.recommended)
        updateTaxBars(result.standaloneTax, result.mergedTax)
        renderDetail(amount, result, mergedTaxAnnual, baseTaxAnnual)
    }

    private fun animateHero(text: String) {
        // Fades to 0.2 over 60 ms and swaps the text only in the end action, then fades back to
        // full over 160 ms.
        tvDelta.animate().alpha(0.2f).setDuration(60).withEndAction {
            tvDelta.text = text
            tvDelta.animate().alpha(1f).setDuration(160).start()
        }.start()
    }

    private fun updateTaxBars(standaloneTax: Double, mergedTax: Double) {
        // The floor of 1.0 avoids dividing by zero when both taxes are zero; in that case both
        // bars get the minimum weight.
        val max = maxOf(standaloneTax, mergedTax).coerceAtLeast(1.0)
        // Weights are fractions of the larger tax with a minimum of 0.08, so a zero tax still
        // shows a sliver. For example, 3480 against 5000 gives weights of 0.696 and 1.0.
        val standaloneW = (standaloneTax / max).toFloat().coerceIn(0.08f, 1f)
        val mergedW = (mergedTax / max).toFloat().coerceIn(0.08f, 1f)
        (barStandalone.layoutParams as LinearLayout.LayoutParams).weight = standaloneW
        // Assigning the same params object back makes the view register the changed weight.
        barStandalone.layoutParams = barStandalone.layoutParams
        (barMerged.layoutParams as LinearLayout.LayoutParams).weight = mergedW
        barMerged.layoutParams = barMerged.layoutParams
        barStandalone.parent?.requestLayout()
    }

    private fun applyWinnerStyle(recommended: MergeChoice) {
        // The recommended card gets the selected background and full opacity; the other card is
        // dimmed to 0.72.
        val winnerBg = R.drawable.bg_card_selected
        val loserBg = R.drawable.bg_card
        val standaloneWin = recommended == MergeChoice.STANDALONE
        standaloneCard.setBackgroundResource(if (standaloneWin) winnerBg else loserBg)
        mergedCard.setBackgroundResource(if (standaloneWin) loserBg else winnerBg)
        standaloneCard.alpha = if (standaloneWin) 1f else 0.72f
        mergedCard.alpha = if (standaloneWin) 0.72f else 1f
        // The winner is raised 4 dp by an animated negative translationY over 140 ms, and its
        // elevation is set to 2 dp at once. The loser returns to 0 for both.
        val lift = dp(4).toFloat()
        standaloneCard.animate()
            .translationY(if (standaloneWin) -lift else 0f)
            .setDuration(140).start()
        mergedCard.animate()
            .translationY(if (standaloneWin) 0f else -lift)
            .setDuration(140).start()
        standaloneCard.translationZ = if (standaloneWin) dp(2).toFloat() else 0f
        mergedCard.translationZ = if (standaloneWin) 0f else dp(2).toFloat()
    }

    private fun renderDetail(
        bonus: Double,
        r: BonusResult,
        mergedTaxAnnual: Double,
        baseTaxAnnual: Double,
    ) {
        // The bonus divided by 12, rounded; for example, 60000 gives 5000.
        val monthBase = Money.round(bonus / 12)
        // The detail rows spell out both calculations. The standalone formula is built from the
        // bracket rate, the quick deduction and the standalone tax. The merged formula shows the
        // two settlement taxes computed in refresh next to the calculator's mergedTax.
        ResultRenderer.render(
            detailContainer,
            listOf(
                ResultRow(getString(R.string.bonus_detail_amount), fmt(bonus)),
                ResultRow(getString(R.string.bonus_detail_base), fmt(monthBase)),
                ResultRow(
                    getString(R.string.bonus_detail_standalone_formula),
                    "${fmt(bonus)} × ${Money.formatPercent(r.standaloneBracket.rate)} − " +
                        "${fmt(r.standaloneBracket.quickDeduction)} = ${fmt(r.standaloneTax)}",
                    RowStyle.CAPTION,
                ),
                ResultRow(
                    getString(R.string.bonus_detail_merged_formula),
                    "${fmt(mergedTaxAnnual)} − ${fmt(baseTaxAnnual)} = ${fmt(r.mergedTax)}",
                    RowStyle.CAPTION,
                ),
                ResultRow(
                    getString(R.string.bonus_detail_diff),
                    fmt(r.mergedMinusStandalone),
                    RowStyle.CAPTION,
                ),
                ResultRow(
                    getString(R.string.bonus_detail_policy),
                    getString(R.string.bonus_detail_policy_text),
                    RowStyle.CAPTION,
                ),
            ),
        )
    }

    /**
     * Runs from onResume, refresh, saveToLedger and the expand toggle. It returns early when there
     * is no view, because it touches the views bound in onViewCreated.
     */
    private fun refreshMulti() {
        if (view == null) return
        multiContainer.removeAllViews()
        // Only ledger entries in the BONUS category are used; when there are none, a single
        // caption replaces the list.
        val bonuses = LedgerStore.load().filter { it.category == LedgerStore.Category.BONUS }
        if (bonuses.isEmpty()) {
            multiContainer.addView(TextView(requireContext()).apply {
                setText(R.string.bonus_multi_empty)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            })
            return
        }
        // Every entry is compared against the current form's other, social and special values, not
        // against values stored with the entry.
        val other = value(KEY_OTHER)
        val social = value(KEY_SOCIAL)
        val special = value(KEY_SPECIAL)
        var sumStandalone = 0.0
        var sumMerged = 0.0
        for (entry in bonuses) {
            val r = ComprehensiveIncomeCalculator.compareAnnualBonus(
                BonusInput(entry.amount, other, social, special),
            )
            sumStandalone += r.standaloneTax
            sumMerged += r.mergedTax
            // One row per entry; a blank note falls back to the bonus category label.
            multiContainer.addView(TextView(requireContext()).apply {
                text = getString(
                    R.string.bonus_multi_item,
                    entry.note.ifBlank { getString(R.string.ledger_cat_bonus) },
                    fmt(r.standaloneTax),
                    fmt(r.mergedTax),
                )
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                setPadding(0, dp(4), 0, dp(4))
            })
        }
        // Both sums are rounded before they are compared, so the tie check below uses rounded
        // totals.
        sumStandalone = Money.round(sumStandalone)
        sumMerged = Money.round(sumMerged)
        val diff = Money.round(abs(sumMerged - sumStandalone))
        multiContainer.addView(TextView(requireContext()).apply {
            text = getString(R.string.bonus_multi_count, bonuses.size)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            setPadding(0, dp(8), 0, 0)
        })
        multiContainer.addView(TextView(requireContext()).apply {
            text = getString(R.string.bonus_multi_total_standalone) + " " + fmt(sumStandalone)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            setPadding(0, dp(6), 0, 0)
        })
        multiContainer.addView(TextView(requireContext()).apply {
            text = getString(R.string.bonus_multi_total_merged) + " " + fmt(sumMerged)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            setPadding(0, dp(2), 0, 0)
        })
        multiContainer.addView(TextView(requireContext()).apply {
            // The smaller total is recommended along with the gap. For example, totals of 4000
            // standalone and 4500 merged recommend standalone with 500.
            text = when {
                diff <= 0.0 -> getString(R.string.bonus_multi_recommend_same)
                sumStandalone < sumMerged ->
                    getString(R.string.bonus_multi_recommend_standalone, fmt(diff))
                else -> getString(R.string.bonus_multi_recommend_merged, fmt(diff))
            }
            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.result_highlight))
            setPadding(0, dp(6), 0, 0)
        })
    }

    private fun saveToLedger() {
        val amount = value(KEY_AMOUNT)
        // A zero or negative amount shows a toast and adds nothing to the ledger.
        if (amount <= 0) {
            Toast.makeText(requireContext(), R.string.quick_gauge_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The id is "bonus-" plus the current time in milliseconds. The note is the tab title, and
        // the category is BONUS, so refreshMulti picks the entry up.
        LedgerStore.add(
            LedgerStore.Entry(
                "bonus-${System.currentTimeMillis()}",
                LedgerStore.Category.BONUS,
                amount,
                getString(R.string.bonus_tab_title),
                System.currentTimeMillis(),
            ),
        )
        Toast.makeText(requireContext(), R.string.bonus_saved, Toast.LENGTH_SHORT).show()
        // Updates an open ledger panel so the new entry appears without reopening it.
        if (multiExpanded) refreshMulti()
    }

    /**
     * A missing key reads as zero.
     */
    private fun value(key: String) = values[key] ?: 0.0
    /**
     * Prefixes the yen sign to Money.format's output.
     */
    private fun fmt(value: Double) = "\u00a5" + Money.format(value)
    /**
     * Converts dp to pixels and truncates the result; for example, at a density of 2.75, dp(4)
     * gives 11.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        // These keys name both the form fields and the entries inside the saved values bundle.
        private const val KEY_AMOUNT = "b_amount"
        private const val KEY_OTHER = "b_other"
        private const val KEY_SOCIAL = "b_social"
        private const val KEY_SPECIAL = "b_special"
        // These keys are used only in the instance state bundle.
        private const val KEY_VALUES = "bonus_values"
        private const val KEY_PARAMS_OPEN = "bonus_params_open"
        private const val KEY_DETAIL_OPEN = "bonus_detail_open"
        private const val KEY_MULTI_OPEN = "bonus_multi_open"
    }
}
