/*
 * Builds the tools tab, which has three parts. A search box filters the tool registry into
 * category sections made of two-cell grid rows, and a fixed row of quick chips opens three tools
 * directly. A collapsible mortgage panel recomputes a loan summary whenever a form field or the
 * repayment segment changes. Views are looked up once in onViewCreated, and from then on listeners
 * drive the screen: text changes call render, while field edits and segment taps call
 * refreshMortgage. mortgageValues is the state shared by the form, the calculation and
 * onSaveInstanceState, so the field values, the keyword and the panel's open flag survive
 * recreation.
 */
package com.galrivex.salarybook.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.MortgageCalculator
import com.galrivex.salarybook.tax.MortgageInput
import com.galrivex.salarybook.tax.RepaymentMethod
import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.tool.FieldSpec
import com.galrivex.salarybook.tool.FieldType
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.tool.ToolCategory
import com.galrivex.salarybook.tool.ToolRegistry
import com.galrivex.salarybook.tool.ToolSpec
import com.galrivex.salarybook.ui.calc.CalculatorActivity
import com.galrivex.salarybook.ui.calc.ResultRenderer
import com.galrivex.salarybook.ui.mortgage.MortgageDetailActivity
import com.galrivex.salarybook.ui.widget.FormFieldView
import com.galrivex.salarybook.ui.widget.SegmentedView
import com.galrivex.salarybook.ui.widget.SimpleTextWatcher
import com.galrivex.salarybook.ui.widget.enableCardRipple

class ToolsFragment : Fragment() {

    /**
     * Lazy, so requireContext is only called on first use, when the builders run from
     * onViewCreated while the fragment is attached.
     */
    private val inflater: LayoutInflater by lazy { LayoutInflater.from(requireContext()) }

    private lateinit var searchInput: EditText
    private lateinit var clearButton: TextView
    private lateinit var quickContainer: LinearLayout
    private lateinit var listContainer: LinearLayout
    private lateinit var emptyView: TextView
    private lateinit var mortgageSegment: SegmentedView
    private lateinit var mortgageForm: LinearLayout
    private lateinit var mortgageResult: LinearLayout
    private lateinit var panelMortgage: View
    private lateinit var btnToggleMortgage: TextView
    private lateinit var tvMortgageTeaser: TextView

    /**
     * Maps each KEY_* field key to its form view, in the order the specs were added;
     * buildMortgageForm clears it and refills it.
     */
    private val mortgageFields = LinkedHashMap<String, FormFieldView>()
    /**
     * Current value of every mortgage field, keyed like mortgageFields. It is filled from saved
     * state before the form is built, so restored values take precedence over defaults, and it is
     * exactly what onSaveInstanceState writes out.
     */
    private val mortgageValues = LinkedHashMap<String, Double>()
    /**
     * Whether the mortgage panel is open; the toggle button flips it, and syncMortgagePanel
     * applies it to the views.
     */
    private var mortgageExpanded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tools, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchInput = view.findViewById(R.id.et_search)
        clearButton = view.findViewById(R.id.btn_clear)
        quickContainer = view.findViewById(R.id.ll_quick)
        listContainer = view.findViewById(R.id.list_container)
        emptyView = view.findViewById(R.id.tv_empty)
        mortgageSegment = view.findViewById(R.id.segment_mortgage)
        mortgageForm = view.findViewById(R.id.mortgage_form)
        mortgageResult = view.findViewById(R.id.mortgage_result)
        panelMortgage = view.findViewById(R.id.panel_mortgage)
        btnToggleMortgage = view.findViewById(R.id.btn_toggle_mortgage)
        tvMortgageTeaser = view.findViewById(R.id.tv_mortgage_teaser)

        // A missing bundle or a missing key both give false, so a fresh fragment starts with the
        // panel collapsed.
        mortgageExpanded = savedInstanceState?.getBoolean(KEY_MORTGAGE_OPEN, false) == true
        // Copies every saved double back by its key. This has to happen before buildMortgageForm,
        // which binds each field to an existing map entry in preference to its default.
        savedInstanceState?.getBundle(KEY_MORTGAGE_VALUES)?.let { b ->
            b.keySet().forEach { mortgageValues[it] = b.getDouble(it) }
        }
        syncMortgagePanel()

        btnToggleMortgage.setOnClickListener {
            mortgageExpanded = !mortgageExpanded
            syncMortgagePanel()
        }

        // The form is built before the segment is wired, so mortgageValues already holds an entry
        // for every key when refreshMortgage can first be triggered.
        buildQuickChips()
        buildMortgageForm()
        // Index 0 is equal payment and index 1 is equal principal, matching the check on selected
        // in refreshMortgage; any selection change recomputes the result.
        mortgageSegment.setItems(
            listOf(getString(R.string.tools_mortgage_seg_equal), getString(R.string.tools_mortgage_seg_principal)),
            0
        ) { refreshMortgage() }
        refreshMortgage()

        // On each edit the clear button is shown only for non-empty text, and the list is
        // re-rendered with the trimmed keyword, so " tax " filters the same as "tax".
        searchInput.addTextChangedListener(SimpleTextWatcher { text ->
            clearButton.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
            render(text.trim())
        })
        // Setting empty text fires the watcher above, which hides this button and re-renders the
        // full list.
        clearButton.setOnClickListener { searchInput.setText("") }

        view.findViewById<View>(R.id.btn_mortgage_detail).setOnClickListener {
            val input = MortgageInput(
                loanAmount = mortgageValues[KEY_LOAN] ?: 0.0,
                annualRate = mortgageValues[KEY_RATE] ?: TaxTables.LPR_5Y,
                years = (mortgageValues[KEY_YEARS] ?: 30.0).toInt().coerceIn(1, 30)
            )
            startActivity(MortgageDetailActivity.intent(requireContext(), input, mortgageSegment.selected == 0))
        }

        // The first render uses the saved keyword, or an empty string that lists every tool.
        render(savedInstanceState?.getString(KEY_KEYWORD).orEmpty())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The editable text can be null, and orEmpty turns that into an empty string so a string
        // is always saved.
        outState.putString(KEY_KEYWORD, searchInput.text?.toString().orEmpty())
        outState.putBoolean(KEY_MORTGAGE_OPEN, mortgageExpanded)
        // Field values go into their own nested bundle under their field keys, so onViewCreated
        // can restore them by iterating the bundle's keySet.
        val bundle = Bundle()
        mortgageValues.forEach { (k, v) -> bundle.putDouble(k, v) }
        outState.putBundle(KEY_MORTGAGE_VALUES, bundle)
    }

    /**
     * Keeps the panel's visibility and the button label consistent with mortgageExpanded; call it
     * after every change to that flag.
     */
    private fun syncMortgagePanel() {
        panelMortgage.visibility = if (mortgageExpanded) View.VISIBLE else View.GONE
        btnToggleMortgage.setText(
            if (mortgageExpanded) R.string.tools_mortgage_collapse else R.string.tools_mortgage_expand
        )
    }

    /**
     * Clears the container and the field map first, so a repeated call replaces the rows instead
     * of adding duplicates. For each spec it takes the restored value or a default and writes it
     * back, which guarantees every key has an entry. Each field is wired so that an edit stores
     * the new value and then recomputes the result.
     */
    private fun buildMortgageForm() {
        mortgageForm.removeAllViews()
        mortgageFields.clear()
        val specs = listOf(
            FieldSpec(KEY_LOAN, R.string.tools_mortgage_field_amount, FieldType.AMOUNT),
            FieldSpec(KEY_PRICE, R.string.tools_mortgage_field_price, FieldType.AMOUNT),
            FieldSpec(KEY_AREA, R.string.tools_mortgage_field_area, FieldType.AMOUNT, suffixRes = R.string.unit_square_meter),
            FieldSpec(KEY_DOWNPAY, R.string.tools_mortgage_field_downpay, FieldType.PERCENT, suffixRes = R.string.unit_percent),
            FieldSpec(KEY_RATE, R.string.tools_mortgage_field_rate, FieldType.PERCENT, suffixRes = R.string.unit_percent),
            FieldSpec(KEY_YEARS, R.string.tools_mortgage_field_years, FieldType.INT, suffixRes = R.string.unit_year)
        )
        specs.forEach { spec ->
            val initial = mortgageValues[spec.key] ?: defaultMortgageValue(spec.key)
            mortgageValues[spec.key] = initial
            val field = FormFieldView(requireContext()).apply {
                bind(spec, initial)
                onValueChanged = { value ->
                    mortgageValues[spec.key] = value
                    // Price, area or down payment set the loan, which stays editable on its own.
                    if (spec.key == KEY_PRICE || spec.key == KEY_AREA || spec.key == KEY_DOWNPAY) {
                        val loan = MortgageCalculator.loanFromHousePrice(
                            mortgageValues[KEY_PRICE] ?: 0.0, mortgageValues[KEY_AREA] ?: 0.0, mortgageValues[KEY_DOWNPAY] ?: 0.0
                        )
                        mortgageValues[KEY_LOAN] = loan
                        mortgageFields[KEY_LOAN]?.setValueSilent(loan)
                    }
                    refreshMortgage()
                }
            }
            mortgageFields[spec.key] = field
            mortgageForm.addView(field)
        }
    }

    /**
     * Starting value for a field with no restored entry. Most defaults come from CalcPrefs, where
     * years is stored as an Int and widened here. The rate is fixed at 3.5, and any other key
     * gives 0.0.
     */
    private fun defaultMortgageValue(key: String): Double = when (key) {
        KEY_LOAN -> CalcPrefs.loanAmount
        KEY_PRICE -> CalcPrefs.housePrice
        KEY_AREA -> CalcPrefs.houseArea
        KEY_DOWNPAY -> CalcPrefs.downPaymentRatio
        KEY_RATE -> TaxTables.LPR_5Y
        KEY_YEARS -> CalcPrefs.loanYears.toDouble()
        else -> 0.0
    }

    /**
     * Reads the loan amount, rate and term from mortgageValues, falling back to 0, 3.5 and 30 when
     * an entry is missing. The term is truncated and then clamped, so 12.9 becomes 12, 0 becomes 1
     * and 40 becomes 30.
     */
    private fun refreshMortgage() {
        val principal = mortgageValues[KEY_LOAN] ?: 0.0
        val annualRate = mortgageValues[KEY_RATE] ?: TaxTables.LPR_5Y
        val years = (mortgageValues[KEY_YEARS] ?: 30.0).toInt().coerceIn(1, 30)
        val method = if (mortgageSegment.selected == 0) RepaymentMethod.EQUAL_PAYMENT else RepaymentMethod.EQUAL_PRINCIPAL
        // A non-positive amount or rate clears the result rows, shows the empty teaser and returns
        // early, which skips both the calculation and the CalcPrefs writes below.
        if (principal <= 0.0 || annualRate <= 0.0) {
            ResultRenderer.render(mortgageResult, emptyList())
            tvMortgageTeaser.setText(R.string.tools_mortgage_teaser_empty)
            return
        }
        val r = MortgageCalculator.calculateLoan(principal, annualRate, years, method)
        // The teaser in the collapsed header shows the monthly payment formatted with fmt.
        tvMortgageTeaser.text = getString(R.string.tools_mortgage_teaser, fmt(r.monthlyPayment))
        // The ratio is total interest over principal. For example, 600000 of interest on a 1000000
        // loan gives 0.6, which is then passed to formatPercent.
        val interestRatio = if (principal > 0) r.totalInterest / principal else 0.0
        val rows = mutableListOf<ResultRow>()
        rows += ResultRow(getString(R.string.tools_mortgage_row_monthly), fmt(r.monthlyPayment), RowStyle.HIGHLIGHT)
        rows += ResultRow(getString(R.string.tools_mortgage_row_interest), fmt(r.totalInterest))
        rows += ResultRow(getString(R.string.tools_mortgage_row_ratio), Money.formatPercent(interestRatio))
        rows += ResultRow(getString(R.string.tools_mortgage_row_total), fmt(r.totalPayment))
        // A caption row at the end shows the default-rate note, formatted with 3.5.
        rows += ResultRow(
            getString(R.string.res_prompt),
            getString(R.string.tools_mortgage_rate_default, TaxTables.LPR_5Y),
            RowStyle.CAPTION
        )
        ResultRenderer.render(mortgageResult, rows)
        // Runs only after a successful calculation. It saves the amount, the clamped term and the
        // house fields so they become the defaults next time; the rate is not saved.
        CalcPrefs.loanAmount = principal
        CalcPrefs.loanYears = years
        CalcPrefs.housePrice = mortgageValues[KEY_PRICE] ?: 0.0
        CalcPrefs.houseArea = mortgageValues[KEY_AREA] ?: 0.0
        CalcPrefs.downPaymentRatio = mortgageValues[KEY_DOWNPAY] ?: 0.0
    }

    /**
     * Each pair maps a registry id to a chip label, and ids that ToolRegistry.find does not return
     * are skipped. Chips have zero width and weight 1, so the row is shared equally, and every
     * chip after the first gets an 8dp start margin.
     */
    private fun buildQuickChips() {
        quickContainer.removeAllViews()
        val quick = listOf(
            "tax_rate_table" to R.string.tools_quick_rate,
            "tax_calendar" to R.string.tools_quick_calendar,
            "amount_cn" to R.string.tools_quick_amount
        )
        quick.forEachIndexed { index, (id, labelRes) ->
            val tool = ToolRegistry.find(id) ?: return@forEachIndexed
            val item = inflater.inflate(R.layout.view_tool_grid_item, quickContainer, false)
            val lp = LinearLayout.LayoutParams(
                0,
                resources.getDimensionPixelSize(R.dimen.grid_item_height),
                1f
            )
            if (index > 0) lp.marginStart = dp(8)
            item.layoutParams = lp
            item.findViewById<TextView>(R.id.tv_tool_name).setText(labelRes)
            item.enableCardRipple()
            item.setOnClickListener { startActivity(CalculatorActivity.intent(requireContext(), tool.id)) }
            quickContainer.addView(item)
        }
    }

    /**
     * Returns when the fragment has no view, because the containers it touches belong to that
     * view. Sections follow ToolCategory declaration order and skip categories with no matching
     * tools. Each section is a header, then rows of two tools, then a spacer of element_gap; for
     * example, five tools make three rows, and the last row has one cell plus a filler.
     */
    private fun render(keyword: String) {
        if (view == null) return
        listContainer.removeAllViews()
        val filtered = filter(keyword)
        emptyView.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        ToolCategory.values().forEach { category ->
            val tools = filtered.filter { it.category == category }
            if (tools.isEmpty()) return@forEach
            listContainer.addView(sectionHeader(category.titleRes))
            tools.chunked(2).forEach { rowTools ->
                listContainer.addView(createGridRow(rowTools))
            }
            listContainer.addView(View(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.element_gap)
                )
            })
        }
    }

    /**
     * An empty keyword returns the whole registry. Otherwise a tool matches when its title,
     * summary, id or keywords text contains the keyword, ignoring case.
     */
    private fun filter(keyword: String): List<ToolSpec> {
        if (keyword.isEmpty()) return ToolRegistry.all()
        return ToolRegistry.all().filter { tool ->
            getString(tool.titleRes).contains(keyword, ignoreCase = true) ||
                getString(tool.summaryRes).contains(keyword, ignoreCase = true) ||
                tool.id.contains(keyword, ignoreCase = true) ||
                tool.keywords.contains(keyword, ignoreCase = true)
        }
    }

    /**
     * The top padding of element_gap separates each section from the one above it; the bottom
     * padding of 6dp sits over the first grid row.
     */
    private fun sectionHeader(titleRes: Int): View = TextView(requireContext()).apply {
        setText(titleRes)
        setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
        setPadding(0, resources.getDimensionPixelSize(R.dimen.element_gap), 0, dp(6))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    private fun rowDivider(): View = View(requireContext()).apply {
        setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.divider))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
            val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
            marginStart = resources.getDimensionPixelSize(R.dimen.grid_icon_size) + gap
            topMargin = gap
            bottomMargin = gap
        }
    }

    /**
     * Lays the given tools out side by side as zero-width, weight-1 cells, so each one takes an
     * equal share of the row; the 8dp bottom margin spaces consecutive rows.
     */
    private fun createGridRow(tools: List<ToolSpec>): View {
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(8) }
        }
        tools.forEachIndexed { index, tool ->
            val item = inflater.inflate(R.layout.view_tool_grid_item, row, false)
            item.layoutParams = LinearLayout.LayoutParams(
                0,
                resources.getDimensionPixelSize(R.dimen.grid_item_height),
                1f
            ).apply {
                if (index > 0) marginStart = dp(8)
            }
            item.findViewById<TextView>(R.id.tv_tool_name).setText(tool.titleRes)
            item.enableCardRipple()
            item.setOnClickListener {
                startActivity(CalculatorActivity.intent(requireContext(), tool.id))
            }
            row.addView(item)
        }
        // A lone cell gets an empty filler so it keeps half the row width
        if (tools.size == 1) {
            row.addView(View(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = dp(8) }
            })
        }
        return row
    }

    private fun createRow(tool: ToolSpec): View {
        val item = inflater.inflate(R.layout.view_tool_list_item, listContainer, false)
        item.findViewById<ImageView>(R.id.iv_icon).setImageResource(tool.iconRes)
        item.findViewById<TextView>(R.id.tv_title).setText(tool.titleRes)
        item.findViewById<TextView>(R.id.tv_summary).setText(tool.summaryRes)
        item.setOnClickListener {
            startActivity(CalculatorActivity.intent(requireContext(), tool.id))
        }
        return item
    }

    /**
     * Prefixes the yuan sign to Money.format's output for every amount shown in the mortgage
     * panel.
     */
    private fun fmt(v: Double) = "¥" + Money.format(v)

    /**
     * Converts dp to pixels and truncates toward zero; for example, 8dp at density 2.75 gives 22
     * pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The first three constants are saved-state bundle keys. The m_ keys name the mortgage fields
     * and are also the keys inside the nested values bundle, so renaming them makes previously
     * saved values unreadable.
     */
    companion object {
        private const val KEY_KEYWORD = "tools_keyword"
        private const val KEY_MORTGAGE_OPEN = "tools_mortgage_open"
        private const val KEY_MORTGAGE_VALUES = "tools_mortgage_values"
        private const val KEY_LOAN = "m_loan"
        private const val KEY_DOWNPAY = "m_downpay"
        private const val KEY_PRICE = "m_price"
        private const val KEY_AREA = "m_area"
        private const val KEY_YEARS = "m_years"
        private const val KEY_RATE = "m_rate"
    }
}
