/*
 * Renders a generic calculator from a ToolSpec that it looks up by the id passed in the intent,
 * and finishes at once if no spec matches. buildForm creates one field view per spec field and
 * seeds currentParams with the defaults. applyInitialParams then overrides those values from saved
 * instance state or from a history record, and recompute runs the spec's calculator and renders
 * the rows it returns. Every field change writes into currentParams and recomputes. currentParams
 * is the single shared state: it goes into the instance bundle and is copied into saved history
 * records.
 */
package com.galrivex.salarybook.ui.calc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.HistoryRecord
import com.galrivex.salarybook.store.HistoryStore
import com.galrivex.salarybook.tax.FundWithdrawalScenario
import com.galrivex.salarybook.tax.SocialInsuranceCalculator
import com.galrivex.salarybook.tax.WorkerCategory
import com.galrivex.salarybook.tool.FieldSpec
import com.galrivex.salarybook.tool.FieldType
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.tool.SelectOption
import com.galrivex.salarybook.tool.ToolRegistry
import com.galrivex.salarybook.tool.ToolSpec
import com.galrivex.salarybook.tool.labelRes
import com.galrivex.salarybook.ui.widget.FormFieldView
import com.galrivex.salarybook.util.SystemBars

/**
 * 通用计算器页：按 ToolSpec 自动渲染表单，输入变化即时刷新结果。
 */
class CalculatorActivity : AppCompatActivity() {

    /**
     * Stays null until onCreate finds the tool, and every method returns early while it is null.
     */
    private var spec: ToolSpec? = null
    private lateinit var formContainer: LinearLayout
    private lateinit var resultContainer: LinearLayout

    /**
     * Kept in the same order as spec.fields, so applyInitialParams can match a view to its field
     * by index.
     */
    private val fieldViews = mutableListOf<FormFieldView>()
    /**
     * Keyed by field.key and kept in field order. If two fields share a key, the last written
     * value wins.
     */
    private val currentParams = linkedMapOf<String, Double>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_calculator)

        // A missing extra and an unknown id are handled the same way: a toast, then finish and
        // return before the lateinit containers are assigned.
        val toolId = intent.getStringExtra(EXTRA_TOOL_ID)
        val found = toolId?.let { ToolRegistry.find(it) }
        if (found == null) {
            Toast.makeText(this, R.string.calc_tool_not_found, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        spec = found

        // Unlike the base class, these lookups are not null-checked, so this layout must contain
        // both views.
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, asPadding = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, asPadding = true)

        findViewById<TextView>(R.id.tv_title).text = getString(found.titleRes)
        findViewById<TextView>(R.id.tv_summary).text = getString(found.summaryRes)
        formContainer = findViewById(R.id.form_container)
        resultContainer = findViewById(R.id.result_container)

        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_save).setOnClickListener { saveToHistory() }

        // The order matters: buildForm seeds the defaults, restoring then overrides them, and
        // recompute renders once with the final values.
        buildForm()
        applyInitialParams(savedInstanceState)
        recompute()
    }

    private fun buildForm() {
        val toolSpec = spec ?: return
        fieldViews.clear()
        formContainer.removeAllViews()
        // With no fields the form card is hidden and currentParams stays empty, so the calculator
        // receives an empty map.
        if (toolSpec.fields.isEmpty()) {
            findViewById<View>(R.id.form_card).visibility = View.GONE
            return
        }
        toolSpec.fields.forEach { field ->
            val localized = resolveFieldSpec(field)
            val view = FormFieldView(this)
            // Every change is written under the field's key and triggers a full recompute.
            view.onValueChanged = { value ->
                currentParams[field.key] = value
                recompute()
            }
            view.bind(localized, field.default)
            // Seeded so the calculator sees every key even before the user edits anything.
            currentParams[field.key] = field.default
            fieldViews.add(view)
            formContainer.addView(view, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    private fun resolveFieldSpec(field: FieldSpec): FieldSpec {
        // Non-select fields and selects without options are returned as they are.
        if (field.type != FieldType.SELECT || field.options.isEmpty()) return field
        // For known keys the option labels are rebuilt from string resources. Each value is an
        // enum ordinal or a list index: for example, compound maps 0.0 to simple and 1.0 to
        // compound, and city uses the index into PROFILES.
        val localizedOptions = when (field.key) {
            "fund_scenario" -> FundWithdrawalScenario.values().map { scenario ->
                SelectOption(scenario.ordinal.toDouble(), getString(scenario.labelRes()))
            }
            "compound" -> listOf(
                SelectOption(0.0, getString(R.string.res_deposit_simple)),
                SelectOption(1.0, getString(R.string.res_deposit_compound)),
            )
            "city" -> SocialInsuranceCalculator.PROFILES.mapIndexed { index, profile ->
                SelectOption(index.toDouble(), getString(profile.city.labelRes()))
            }
            "category" -> WorkerCategory.values().map { cat ->
                SelectOption(cat.ordinal.toDouble(), getString(cat.labelRes()))
            }
            else -> field.options
        }
        // The else branch returns the same list instance, so the reference check returns the
        // original spec untouched. Any rebuilt list yields a copy instead.
        return if (localizedOptions === field.options) field else field.copy(options = localizedOptions)
    }

    /** 恢复表单参数：优先取保存的实例状态，否则取历史中第一条同工具记录 */
    private fun applyInitialParams(savedInstanceState: Bundle?) {
        // Saved state takes priority. Only keys actually present in the bundle are applied, and
        // history is not consulted at all.
        if (savedInstanceState != null) {
            spec?.fields?.forEachIndexed { index, field ->
                val key = field.key
                if (savedInstanceState.containsKey(key)) {
                    fieldViews.getOrNull(index)?.setValue(savedInstanceState.getDouble(key))
                }
            }
            return
        }
        // With no matching record the defaults from buildForm stay in place.
        val record = spec?.id?.let { id ->
            HistoryStore.load().firstOrNull { it.toolId == id }
        } ?: return
        spec?.fields?.forEachIndexed { index, field ->
            val saved = record.params[field.key] ?: return@forEachIndexed
            fieldViews.getOrNull(index)?.setValue(saved)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Each entry is stored under its field key, which is exactly what applyInitialParams reads
        // back.
        currentParams.forEach { (key, value) -> outState.putDouble(key, value) }
    }

    private fun recompute() {
        val toolSpec = spec ?: return
        val rows = try {
            // The calculator receives a copy, so it cannot mutate currentParams.
            toolSpec.calculator(this, LinkedHashMap(currentParams))
        } catch (e: Exception) {
            // Any exception becomes a single caption row that shows the exception message, or a
            // generic error text when there is no message.
            listOf(ResultRow(getString(R.string.res_prompt), e.message ?: getString(R.string.calc_error), RowStyle.CAPTION))
        }
        ResultRenderer.render(resultContainer, rows)
    }

    private fun saveToHistory() {
        val toolSpec = spec ?: return
        // The summary is the text of the second child in the first result row. When no row yields
        // text, the tool's summary string is used instead.
        val summary = resultContainerTexts().firstOrNull() ?: getString(toolSpec.summaryRes)
        HistoryStore.add(
            HistoryRecord(
                toolId = toolSpec.id,
                title = getString(toolSpec.titleRes),
                summary = summary,
                timestamp = System.currentTimeMillis(),
                params = LinkedHashMap(currentParams),
            ),
        )
        Toast.makeText(this, R.string.calc_saved_to_history, Toast.LENGTH_SHORT).show()
    }

    /** 收集结果卡中每一行第二个子视图的文本 */
    private fun resultContainerTexts(): List<String> =
        resultContainer.children()
            .filterIsInstance<LinearLayout>()
            .mapNotNull { (it.getChildAt(1) as? TextView)?.text?.toString() }
            .toList()

    /**
     * Exposes a layout's children as a lazy sequence in index order.
     */
    private fun LinearLayout.children(): Sequence<View> =
        (0 until childCount).asSequence().map { getChildAt(it) }

    companion object {
        const val EXTRA_TOOL_ID = "extra_tool_id"

        /**
         * Builds the launch intent carrying the tool id that onCreate reads back with
         * EXTRA_TOOL_ID.
         */
        fun intent(context: Context, toolId: String): Intent =
            Intent(context, CalculatorActivity::class.java).putExtra(EXTRA_TOOL_ID, toolId)
    }
}
