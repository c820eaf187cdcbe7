/*
 * Shows the seven special additional deductions as a form and keeps one DeductionInput in step
 * with it. onCreate loads that input from CalcPrefs, overlaid by any saved Bundle, inflates one
 * row per DeductionItem, then bindFromInput pushes the input into the controls and calls refresh.
 * Every later switch or value change goes through onControlChanged: collectFromControls rebuilds
 * the input from all controls, then refresh reruns DeductionCalculator and redraws subtotals,
 * enabled states and the totals list. The shared isBinding flag stops that loop while
 * bindFromInput writes controls. onSaveInstanceState and restoreInput carry the input across
 * recreation, and the sync button writes it to CalcPrefs and closes the page.
 */
package com.galrivex.salarybook.ui.deduction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.ContinuingEduType
import com.galrivex.salarybook.tax.DeductionCalculator
import com.galrivex.salarybook.tax.DeductionInput
import com.galrivex.salarybook.tax.DeductionItem
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.RentTier
import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.tool.FieldSpec
import com.galrivex.salarybook.tool.FieldType
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.tool.SelectOption
import com.galrivex.salarybook.ui.calc.ResultRenderer
import com.galrivex.salarybook.ui.widget.FormFieldView
import com.galrivex.salarybook.util.SystemBars

/**
 * 个人所得税专项附加扣除页。
 *
 * 七项扣除按顺序逐项展示，每项带开关、输入控件和政策说明弹窗入口；
 * 底部展示月合计、年合计和仅年度扣除的合计，以及各项每月扣除明细。
 *
 * 计算逻辑全部委托 [DeductionCalculator]。住房贷款利息与住房租金同时启用时
 * 显示互斥提示。「同步」按钮把当前输入写入 [CalcPrefs] 后关闭本页。
 */
class DeductionActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first refresh, which renders the totals rows into it through
     * ResultRenderer.
     */
    private lateinit var totalContainer: LinearLayout
    private lateinit var warningView: TextView
    /**
     * LinkedHashMap keeps insertion order, and buildItems inserts in DeductionItem.order, so
     * refresh walks rows in display order. A lookup returns null for an item with no row, and the
     * readers below then fall back to 0.0 or false.
     */
    private val itemViews = LinkedHashMap<DeductionItem, ItemViews>()

    /**
     * The page's only copy of the deduction state. It is replaced as a whole through copy, from
     * the controls, the Bundle or prefs.
     */
    private var input: DeductionInput = DeductionInput()
    /** 防程序化 bind 期间触发联动重算。 */
    private var isBinding = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before the layout is set so the inset listeners below apply to
        // the new content.
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_deduction)

        // 系统栏 inset 适配
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), true, false, true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), false, true, true)

        findViewById<TextView>(R.id.tv_title).setText(R.string.deduction_title)
        // Tapping the toolbar closes the page without writing prefs, so edits are kept only
        // through the sync button.
        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_sync).setOnClickListener { syncToPrefs() }
        // Both views must be found before bindFromInput, because its refresh call writes to them
        // at once.
        totalContainer = findViewById(R.id.total_container)
        warningView = findViewById(R.id.tv_warning)

        // 先读已保存的输入，重建时再叠加 onSaveInstanceState 中的状态。
        input = restoreInput(savedInstanceState)
        // buildItems must run before bindFromInput: binding looks rows up in itemViews, and with
        // no rows every let block is skipped and nothing is shown.
        buildItems()
        bindFromInput()
    }

    // ==================== 七项构建 ====================

    private fun buildItems() {
        val container = findViewById<LinearLayout>(R.id.items_container)
        // Clearing both the container and the map keeps buildItems repeatable without duplicate
        // rows.
        container.removeAllViews()
        itemViews.clear()
        // Rows follow each item's order value, not the enum's declaration order.
        val sortedItems = DeductionItem.entries.sortedBy { it.order }
        val inflater = LayoutInflater.from(this)
        for (item in sortedItems) {
            // Inflated with attachToRoot false so the row can be added below with its own layout
            // params and bottom margin.
            val wrapper = inflater.inflate(R.layout.view_deduction_item, container, false) as ViewGroup
            val views = ItemViews(
                item = item,
                root = wrapper,
                field = wrapper.findViewById(R.id.field_input),
                toggle = wrapper.findViewById(R.id.switch_enabled),
                subtotal = wrapper.findViewById(R.id.tv_item_subtotal),
                help = wrapper.findViewById(R.id.iv_help),
            )
            // Configured before it is stored, so the map only ever holds rows with labels,
            // controls and listeners in place.
            configureItem(views)
            itemViews[item] = views
            val wrapperParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = resources.getDimensionPixelSize(R.dimen.element_gap) }
            container.addView(wrapper, wrapperParams)
        }
    }

    /**
     * Sets the row's texts and help button, binds its input control to a FieldSpec with a starting
     * value of 0.0, then wires both the control and the switch to onControlChanged.
     */
    private fun configureItem(views: ItemViews) {
        val item = views.item
        views.root.findViewById<TextView>(R.id.tv_item_name).setText(nameOf(item))
        views.root.findViewById<TextView>(R.id.tv_item_standard).setText(standardOf(item))
        views.help.setColorFilter(getColor(R.color.brand_600))
        views.help.setOnClickListener { showPolicyDialog(item) }

        // 各项数值控件（按 DeductionItem 配 FieldSpec）
        when (item) {
            // Counts use an INT field; collectFromControls truncates the value with toInt.
            DeductionItem.INFANT_CARE ->
                views.field.bind(
                    FieldSpec(
                        KEY_INFANT, R.string.deduction_label_infant_count,
                        FieldType.INT, default = 0.0, suffixRes = R.string.unit_person,
                    ),
                    0.0,
                )
            DeductionItem.CHILD_EDUCATION ->
                views.field.bind(
                    FieldSpec(
                        KEY_CHILD, R.string.deduction_label_child_count,
                        FieldType.INT, default = 0.0, suffixRes = R.string.unit_person,
                    ),
                    0.0,
                )
            // The option values 0.0 and 1.0 are the encoding that collectFromControls and
            // bindFromInput map to ACADEMIC and CERTIFICATE.
            DeductionItem.CONTINUING_EDUCATION ->
                views.field.bind(
                    FieldSpec(
                        KEY_EDU, R.string.deduction_label_continuing, FieldType.SELECT,
                        options = listOf(
                            SelectOption(0.0, getString(R.string.deduction_option_edu_academic)),
                            SelectOption(1.0, getString(R.string.deduction_option_edu_certificate)),
                        ),
                    ),
                    0.0,
                )
            // An amount in yuan; it is only passed on when this item's switch is on.
            DeductionItem.SERIOUS_ILLNESS ->
                views.field.bind(
                    FieldSpec(
                        KEY_MEDICAL, R.string.deduction_label_medical,
                        FieldType.AMOUNT, default = 0.0, suffixRes = R.string.unit_yuan,
                    ),
                    0.0,
                )
            // collectFromControls never reads this field's value, only its switch; bindFromInput
            // writes the fixed monthly amount into it and applyEnabledLook keeps it disabled.
            DeductionItem.HOUSING_LOAN_INTEREST ->
                views.field.bind(
                    FieldSpec(
                        KEY_LOAN, R.string.deduction_label_loan,
                        FieldType.AMOUNT, default = 0.0, suffixRes = R.string.unit_yuan_per_month,
                    ),
                    0.0,
                )
            // Each option's value is its tier ordinal, so collectFromControls can turn the chosen
            // value back into a RentTier by index.
            DeductionItem.HOUSING_RENT ->
                views.field.bind(
                    FieldSpec(
                        KEY_RENT, R.string.deduction_label_rent, FieldType.SELECT,
                        options = RentTier.entries.map {
                            SelectOption(it.ordinal.toDouble(), rentTierLabel(it))
                        },
                    ),
                    0.0,
                )
            // Value 0.0 means sole child and 1.0 means shared support, as decoded in
            // collectFromControls.
            DeductionItem.ELDERLY_SUPPORT ->
                views.field.bind(
                    FieldSpec(
                        KEY_ELDERLY, R.string.deduction_label_elderly, FieldType.SELECT,
                        options = listOf(
                            SelectOption(0.0, getString(R.string.deduction_option_elderly_only)),
                            SelectOption(1.0, getString(R.string.deduction_option_elderly_share)),
                        ),
                    ),
                    0.0,
                )
        }

        // Listeners are attached only after the bind above, so that initial bind cannot reach
        // onControlChanged. Both route to one handler that rereads every control, not just the one
        // that changed.
        views.field.onValueChanged = { onControlChanged() }
        views.toggle.setOnCheckedChangeListener { _, _ -> onControlChanged() }
    }

    // ==================== 控件 → input 收集 ====================

    private fun onControlChanged() {
        // Set while bindFromInput writes controls, so programmatic changes do not rebuild input
        // from half-written controls.
        if (isBinding) return
        collectFromControls()
        refresh()
    }

    /**
     * Reads the raw control value; 0.0 when the item has no row or the field yields null.
     */
    private fun controlValue(item: DeductionItem): Double {
        return itemViews[item]?.field?.value() ?: 0.0
    }

    private fun controlEnabled(item: DeductionItem): Boolean {
        return itemViews[item]?.toggle?.isChecked ?: false
    }

    /**
     * 从控件收集 [DeductionInput]。
     *
     * 婴幼儿照护与子女教育直接取数量框的值；其余各项由开关决定是否启用，
     * 选择框的序号决定档次或类型。
     */
    private fun collectFromControls() {
        // Example: switch on with option 0 gives ACADEMIC, option 1 gives CERTIFICATE, switch off
        // gives null whatever the option.
        val eduType: ContinuingEduType? = if (controlEnabled(DeductionItem.CONTINUING_EDUCATION)) {
            if (controlValue(DeductionItem.CONTINUING_EDUCATION).toInt() == 0) {
                ContinuingEduType.ACADEMIC
            } else {
                ContinuingEduType.CERTIFICATE
            }
        } else {
            null
        }
        // Examples: ACADEMIC sets 12 months and CERTIFICATE or null sets 0; a rent value of 2.0
        // picks index 2 and an index past the end falls back to TIER_1; elderly option 0 gives
        // sole child with 0.0 shared, option 1 gives TaxTables.ELDERLY_SHARED_MAX. Fields not
        // named here keep their current values.
        input = input.copy(
            infantCount = controlValue(DeductionItem.INFANT_CARE).toInt(),
            childCount = controlValue(DeductionItem.CHILD_EDUCATION).toInt(),
            continuingEduType = eduType,
            continuingEduMonths = if (eduType == ContinuingEduType.ACADEMIC) CONTINUING_EDU_FULL_YEAR_MONTHS else 0,
            medicalSelfPaid =
                if (controlEnabled(DeductionItem.SERIOUS_ILLNESS)) controlValue(DeductionItem.SERIOUS_ILLNESS) else 0.0,
            housingLoanEnabled = controlEnabled(DeductionItem.HOUSING_LOAN_INTEREST),
            rentEnabled = controlEnabled(DeductionItem.HOUSING_RENT),
            rentTier = RentTier.entries.getOrElse(controlValue(DeductionItem.HOUSING_RENT).toInt()) { RentTier.TIER_1 },
            elderlyEnabled = controlEnabled(DeductionItem.ELDERLY_SUPPORT),
            elderlySoleChild = controlValue(DeductionItem.ELDERLY_SUPPORT).toInt() == 0,
            elderlySharedMonthly = if (controlValue(DeductionItem.ELDERLY_SUPPORT).toInt() == 0) 0.0 else TaxTables.ELDERLY_SHARED_MAX,
        )
    }

    /**
     * Writes input back into every row's control and switch under the isBinding guard, then
     * refreshes once.
     */
    private fun bindFromInput() {
        isBinding = true
        itemViews[DeductionItem.INFANT_CARE]?.let {
            it.field.setValueSilent(input.infantCount.toDouble())
            // The infant and child switches only mirror whether the count is above zero;
            // collectFromControls reads the counts alone.
            it.toggle.isChecked = input.infantCount > 0
        }
        itemViews[DeductionItem.CHILD_EDUCATION]?.let {
            it.field.setValueSilent(input.childCount.toDouble())
            it.toggle.isChecked = input.childCount > 0
        }
        itemViews[DeductionItem.CONTINUING_EDUCATION]?.let {
            // Both null and ACADEMIC show option 0; the switch is what tells them apart.
            val typeOrdinal = if (input.continuingEduType == ContinuingEduType.CERTIFICATE) 1.0 else 0.0
            it.field.setValueSilent(typeOrdinal)
            it.toggle.isChecked = input.continuingEduType != null
        }
        itemViews[DeductionItem.SERIOUS_ILLNESS]?.let {
            it.field.setValueSilent(input.medicalSelfPaid)
            it.toggle.isChecked = input.medicalSelfPaid > 0
        }
        itemViews[DeductionItem.HOUSING_LOAN_INTEREST]?.let {
            // The loan field is display only: the fixed monthly amount when enabled, 0.0 when not.
            it.field.setValueSilent(if (input.housingLoanEnabled) TaxTables.HOUSING_LOAN_MONTHLY else 0.0)
            it.toggle.isChecked = input.housingLoanEnabled
        }
        itemViews[DeductionItem.HOUSING_RENT]?.let {
            // The tier is written even while rent is off, so the last chosen tier shows again when
            // the switch is turned on.
            it.field.setValueSilent(input.rentTier.ordinal.toDouble())
            it.toggle.isChecked = input.rentEnabled
        }
        itemViews[DeductionItem.ELDERLY_SUPPORT]?.let {
            it.field.setValueSilent(if (input.elderlySoleChild) 0.0 else 1.0)
            it.toggle.isChecked = input.elderlyEnabled
        }
        // 按开关状态刷新各项输入控件的可用状态
        for (v in itemViews.values) applyEnabledLook(v)
        // Cleared before refresh so later user edits reach onControlChanged again.
        isBinding = false
        refresh()
    }

    /** 按开关状态启用或禁用该项的输入控件。 */
    private fun applyEnabledLook(views: ItemViews) {
        // 婴幼儿照护与子女教育的数量框始终可用；住房贷款利息的输入框始终禁用
        val alwaysEnabled = views.item == DeductionItem.INFANT_CARE || views.item == DeductionItem.CHILD_EDUCATION
        // When alwaysDisabled is true (the loan item), the field is always disabled. Infant and child
        // fields stay enabled whatever their switch. Every other field follows its switch.
        val alwaysDisabled = views.item == DeductionItem.HOUSING_LOAN_INTEREST
        // refresh calls this for every row, so flipping a switch enables or disables its field on
        // the same change.
        views.field.isInputEnabled = !alwaysDisabled && (views.toggle.isChecked || alwaysEnabled)
    }

    // ==================== 合计刷新 ====================

    private fun refresh() {
        // The calculator gets the whole input and returns per-item monthly amounts, the totals and
        // the mutual-exclusion flag.
        val result = DeductionCalculator.calculate(input)
        warningView.visibility = if (result.mutualExclusion) View.VISIBLE else View.GONE
        // The text is cleared when the flag is off, not only hidden.
        warningView.text = if (result.mutualExclusion) getString(R.string.deduction_mutual_exclusion) else ""
        itemViews.forEach { (item, views) ->
            val m = result.monthlyByItem[item] ?: 0.0
            // Example: serious illness with annualOnlyTotal 15000 shows the annual subtotal; any
            // item with a monthly amount of 1000 shows the monthly text; an item at 0 shows
            // nothing.
            views.subtotal.text = when {
                // 大病医疗只按年度扣除：展示年度小计
                item == DeductionItem.SERIOUS_ILLNESS && result.annualOnlyTotal > 0 ->
                    getString(R.string.deduction_subtotal_annual, fmt(result.annualOnlyTotal))
                m > 0 -> getString(R.string.deduction_subtotal_monthly, fmt(m))
                else -> ""
            }
            // Re-applied here so every refresh, including one started by a switch, updates field
            // enabled state.
            applyEnabledLook(views)
        }

        // 底部合计 + 仅年度扣除合计
        val rows = mutableListOf(
            ResultRow(getString(R.string.deduction_total_monthly), fmt(result.monthlyTotal), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.deduction_total_annual), fmt(result.annualTotal), RowStyle.POSITIVE),
            ResultRow(getString(R.string.deduction_total_annual_only), fmt(result.annualOnlyTotal)),
        )
        // 分项明细（除大病医疗外各自每月扣除）
        DeductionItem.entries.sortedBy { it.order }.forEach { item ->
            if (item == DeductionItem.SERIOUS_ILLNESS) return@forEach
            // Serious illness is left out and items at 0 are skipped; with only the loan on, one
            // detail row follows the three totals.
            val m = result.monthlyByItem[item] ?: 0.0
            if (m > 0) {
                rows += ResultRow(nameOf(item), getString(R.string.deduction_per_month, fmt(m)))
            }
        }
        // The note row is always added last, after any detail rows.
        rows += ResultRow(getString(R.string.deduction_note_label), getString(R.string.deduction_total_note), RowStyle.CAPTION)
        // ResultRenderer gets the full row list on every refresh.
        ResultRenderer.render(totalContainer, rows)
    }

    // ==================== 同步至工具 ====================

    /** 「同步」：把本页的扣除输入写入 [CalcPrefs]，提示后关闭本页。 */
    private fun syncToPrefs() {
        // 同步前屏蔽租房标准扣除（与贷款利息互斥），避免 PREF 出现互斥非法态。
        val synced = if (input.housingLoanEnabled && input.rentEnabled) {
            // Example: loan and rent both on saves rent as off; the in-memory input keeps both,
            // but the page closes right after.
            input.copy(rentEnabled = false)
        } else {
            input
        }
        // Written before the toast and finish, so the saved input is in prefs by the time the page
        // closes.
        CalcPrefs.saveDeductionInput(synced)
        Toast.makeText(this, R.string.deduction_synced, Toast.LENGTH_SHORT).show()
        finish()
    }

    // ==================== 配置变更保活 ====================

    private fun restoreInput(savedInstanceState: Bundle?): DeductionInput {
        // With no Bundle, on first launch, the saved prefs are used as they are.
        if (savedInstanceState == null) return CalcPrefs.loadDeductionInput()
        // 重建时以 Bundle 中的值覆盖已保存的输入，缺失的键沿用已保存的值。
        val base = CalcPrefs.loadDeductionInput()
        // Each getter takes the prefs value as its default, so a key missing from the Bundle keeps
        // the stored value.
        val infant = savedInstanceState.getInt(STATE_INFANT, base.infantCount)
        val child = savedInstanceState.getInt(STATE_CHILD, base.childCount)
        val eduTypeName = savedInstanceState.getString(STATE_EDU_TYPE)
        // A missing key falls back to base. A null name, which onSaveInstanceState writes when the
        // type is null (switch off), stays null; an unknown name is dropped by runCatching.
        val eduType = if (!savedInstanceState.containsKey(STATE_EDU_TYPE)) base.continuingEduType
            else eduTypeName?.let { runCatching { ContinuingEduType.valueOf(it) }.getOrNull() }
        // Months come from the raw saved name: only the string ACADEMIC gives 12; any other name,
        // a null name or a missing key gives 0.
        val eduMonths = if (savedInstanceState.getString(STATE_EDU_TYPE) == "ACADEMIC") CONTINUING_EDU_FULL_YEAR_MONTHS else 0
        val medical = savedInstanceState.getDouble(STATE_MEDICAL, base.medicalSelfPaid)
        val loan = savedInstanceState.getBoolean(STATE_LOAN, base.housingLoanEnabled)
        val rent = savedInstanceState.getBoolean(STATE_RENT, base.rentEnabled)
        // An ordinal outside RentTier's range falls back to TIER_1, as in collectFromControls.
        val rentTier = RentTier.entries.getOrElse(
            savedInstanceState.getInt(STATE_RENT_TIER, base.rentTier.ordinal),
        ) { RentTier.TIER_1 }
        val elderly = savedInstanceState.getBoolean(STATE_ELDERLY_ON, base.elderlyEnabled)
        // Fields not kept in the Bundle keep the values loaded from prefs.
        return base.copy(
            infantCount = infant,
            childCount = child,
            continuingEduType = eduType,
            continuingEduMonths = eduMonths,
            medicalSelfPaid = medical,
            housingLoanEnabled = loan,
            rentEnabled = rent,
            rentTier = rentTier,
            elderlyEnabled = elderly,
            elderlySoleChild = savedInstanceState.getBoolean(STATE_ELDERLY_SOLE, base.elderlySoleChild),
            elderlySharedMonthly = savedInstanceState.getDouble(STATE_ELDERLY_SHARED, base.elderlySharedMonthly),
        )
    }

    /**
     * These keys must match the ones restoreInput reads. continuingEduMonths is not written, and
     * restoreInput rebuilds it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The superclass state is saved first, then the page's keys are added next to it.
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_INFANT, input.infantCount)
        outState.putInt(STATE_CHILD, input.childCount)
        // A null name is stored when continuing education is off; restoreInput reads it back as
        // null, not as the prefs value.
        outState.putString(STATE_EDU_TYPE, input.continuingEduType?.name)
        outState.putDouble(STATE_MEDICAL, input.medicalSelfPaid)
        outState.putBoolean(STATE_LOAN, input.housingLoanEnabled)
        outState.putBoolean(STATE_RENT, input.rentEnabled)
        // Stored as an ordinal, so restoreInput depends on RentTier's entries keeping the same
        // order.
        outState.putInt(STATE_RENT_TIER, input.rentTier.ordinal)
        outState.putBoolean(STATE_ELDERLY_ON, input.elderlyEnabled)
        outState.putBoolean(STATE_ELDERLY_SOLE, input.elderlySoleChild)
        outState.putDouble(STATE_ELDERLY_SHARED, input.elderlySharedMonthly)
    }

    // ==================== 文案辅助 ====================

    private fun nameOf(item: DeductionItem) = getString(
        when (item) {
            // The when is exhaustive over DeductionItem, so adding an item will not compile until
            // it gets a name here and in standardOf and policyOf.
            DeductionItem.INFANT_CARE -> R.string.deduction_infant
            DeductionItem.CHILD_EDUCATION -> R.string.deduction_child
            DeductionItem.CONTINUING_EDUCATION -> R.string.deduction_continuing
            DeductionItem.SERIOUS_ILLNESS -> R.string.deduction_medical
            DeductionItem.HOUSING_LOAN_INTEREST -> R.string.deduction_loan
            DeductionItem.HOUSING_RENT -> R.string.deduction_rent
            DeductionItem.ELDERLY_SUPPORT -> R.string.deduction_elderly
        },
    )

    /**
     * Returns a string resource id, which configureItem passes to setText.
     */
    private fun standardOf(item: DeductionItem) = when (item) {
        DeductionItem.INFANT_CARE -> R.string.deduction_standard_infant
        DeductionItem.CHILD_EDUCATION -> R.string.deduction_standard_child
        DeductionItem.CONTINUING_EDUCATION -> R.string.deduction_standard_continuing
        DeductionItem.SERIOUS_ILLNESS -> R.string.deduction_standard_medical
        DeductionItem.HOUSING_LOAN_INTEREST -> R.string.deduction_standard_loan
        DeductionItem.HOUSING_RENT -> R.string.deduction_standard_rent
        DeductionItem.ELDERLY_SUPPORT -> R.string.deduction_standard_elderly
    }

    /**
     * Returns a string resource id, used as the policy dialog's message.
     */
    private fun policyOf(item: DeductionItem) = when (item) {
        DeductionItem.INFANT_CARE -> R.string.deduction_policy_infant
        DeductionItem.CHILD_EDUCATION -> R.string.deduction_policy_child
        DeductionItem.CONTINUING_EDUCATION -> R.string.deduction_policy_continuing
        DeductionItem.SERIOUS_ILLNESS -> R.string.deduction_policy_medical
        DeductionItem.HOUSING_LOAN_INTEREST -> R.string.deduction_policy_loan
        DeductionItem.HOUSING_RENT -> R.string.deduction_policy_rent
        DeductionItem.ELDERLY_SUPPORT -> R.string.deduction_policy_elderly
    }

    /**
     * The null button listener leaves the dialog to dismiss itself on confirm.
     */
    private fun showPolicyDialog(item: DeductionItem) {
        AlertDialog.Builder(this)
            .setTitle(nameOf(item))
            .setMessage(policyOf(item))
            .setPositiveButton(R.string.common_confirm, null)
            .show()
    }

    /**
     * Covers all three tiers, which are the options of the rent select field.
     */
    private fun rentTierLabel(tier: RentTier) = when (tier) {
        RentTier.TIER_1 -> getString(R.string.deduction_rent_tier_1_detail)
        RentTier.TIER_2 -> getString(R.string.deduction_rent_tier_2_detail)
        RentTier.TIER_3 -> getString(R.string.deduction_rent_tier_3_detail)
    }

    /**
     * Every amount on the page goes through this, prefixed with the yuan sign.
     */
    private fun fmt(amount: Double) = "¥${Money.format(amount)}"

    /** 每项的视图引用。 */
    private class ItemViews(
        val item: DeductionItem,
        val root: View,
        val field: FormFieldView,
        val toggle: SwitchCompat,
        val subtotal: TextView,
        val help: ImageView,
    )

    /**
     * KEY_* identify the form fields in their FieldSpec; STATE_* are the Bundle keys, and
     * onSaveInstanceState and restoreInput must use the same ones.
     */
    companion object {
        private const val KEY_INFANT = "k_infant"
        private const val KEY_CHILD = "k_child"
        private const val KEY_EDU = "k_edu"
        private const val KEY_MEDICAL = "k_medical"
        private const val KEY_LOAN = "k_loan"
        private const val KEY_RENT = "k_rent"
        private const val KEY_ELDERLY = "k_elderly"
        /**
         * Month count set for ACADEMIC in both collectFromControls and restoreInput.
         */
        private const val CONTINUING_EDU_FULL_YEAR_MONTHS = 12
        private const val STATE_INFANT = "s_infant"
        private const val STATE_CHILD = "s_child"
        private const val STATE_EDU_TYPE = "s_edu_type"
        private const val STATE_MEDICAL = "s_medical"
        private const val STATE_LOAN = "s_loan"
        private const val STATE_RENT = "s_rent"
        private const val STATE_RENT_TIER = "s_rent_tier"
        private const val STATE_ELDERLY_ON = "s_elderly_on"
        private const val STATE_ELDERLY_SOLE = "s_elderly_sole"
        private const val STATE_ELDERLY_SHARED = "s_elderly_shared"
    }
}
