/*
 * Tests the Tools tab: searching the tool grid, starting CalculatorActivity from grid cells and
 * quick entries, and the mortgage panel, which writes its inputs to CalcPrefs and opens
 * MortgageDetailActivity. cells() flattens the grid's row layouts into tool cells, which it
 * recognises by having a tv_tool_name. The companion helpers kids, rows and type are shared with
 * other test classes. rows reads each drawn result row as a label and value pair.
 */
package com.galrivex.salarybook.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.MortgageInput
import com.galrivex.salarybook.ui.calc.CalculatorActivity
import com.galrivex.salarybook.ui.mortgage.MortgageDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsFragmentTest {

    private lateinit var tools: Fragment

    @Before
    fun open() {
        tools = AppFlow.startMain().openTab(R.id.tab_tools)
    }

    @Test
    fun searchFiltersAndToolsOpenTheCalculator() {
        val search = view<EditText>(R.id.et_search)
        // With an empty query the grid shows 16 tools.
        assertEquals(16, cells().size)
        search.setText("版权")                       // a keyword of the royalty tool
        assertEquals(listOf("特许权使用费个税"), cells().map { it.text() })
        // Ids match as well as names and keywords, and the query is trimmed first.
        search.setText(" car_loan ")                 // an id, trimmed
        assertEquals(listOf("车贷计算"), cells().map { it.text() })
        // When nothing matches, the empty view shows and no cells are left. Clear empties the
        // query and hides both the empty view and the clear button.
        search.setText("无此工具")
        assertEquals(View.VISIBLE, view<View>(R.id.tv_empty).visibility)
        assertEquals(0, cells().size)
        view<View>(R.id.btn_clear).performClick()
        assertEquals("", search.text.toString())
        assertEquals(View.GONE, view<View>(R.id.tv_empty).visibility)
        assertEquals(View.GONE, view<View>(R.id.btn_clear).visibility)

        // A cell tap starts CalculatorActivity with that tool's id as an extra.
        cells().first { it.text() == "存款利息" }.performClick()
        assertEquals("deposit", opened().intent.getStringExtra(CalculatorActivity.EXTRA_TOOL_ID))
        view<LinearLayout>(R.id.ll_quick).getChildAt(2).performClick()
        val amount = opened()
        assertEquals("amount_cn", amount.intent.getStringExtra(CalculatorActivity.EXTRA_TOOL_ID))
        // The amount tool opens with a preset amount already worked out, and its first result row
        // carries the spelled-out value.
        assertEquals("壹拾贰万叁仟肆佰伍拾陆元柒角捌分", rows(amount.findViewById(R.id.result_container))[0].second)
    }

    @Test
    fun mortgagePanelComputesAndOpensTheDetail() {
        // Shown as soon as the tab opens: CalcPrefs' 1,000,000 over 30 years at 3.5 %, equal payment.
        val teaser = view<TextView>(R.id.tv_mortgage_teaser)
        assertEquals("首月月供约 ¥4,490.45", teaser.text.toString())
        view<View>(R.id.btn_toggle_mortgage).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.panel_mortgage).visibility)
        // The panel's first row shows the same first payment as the teaser.
        assertEquals("¥4,490.45", rows(view(R.id.mortgage_result))[0].second)

        val form = view<LinearLayout>(R.id.mortgage_form)
        type(form.getChildAt(1), "2000000")                                    // house price, 30 % down
        // The down payment is taken off automatically: 2,000,000 × 0.7 = 1,400,000 is written back
        // into field 0.
        assertEquals("1400000", (form.getChildAt(0) as ViewGroup).kids().filterIsInstance<EditText>().single().text.toString())
        assertEquals(1_400_000.0 to 2_000_000.0, CalcPrefs.loanAmount to CalcPrefs.housePrice)
        type(form.getChildAt(0), "500000")
        // Field 5 sets the term. With a 500,000 loan over 20 years the first equal payment is
        // 2,899.80.
        type(form.getChildAt(5), "20")
        assertEquals("首月月供约 ¥2,899.80", teaser.text.toString())
        assertEquals(500000.0, CalcPrefs.loanAmount, 0.0)
        assertEquals(20, CalcPrefs.loanYears)
        view<ViewGroup>(R.id.segment_mortgage).getChildAt(1).performClick()     // equal principal
        val panel = rows(view(R.id.mortgage_result))
        assertEquals("¥3,541.66", panel[0].second)      // 2083.33 (500000 / 240) + 1458.33 (500000 × 3.5 % / 12)

        // The detail screen shows the loan and term from the panel, and its total interest matches
        // the panel's second row.
        view<View>(R.id.btn_mortgage_detail).performClick()
        val detail = AppFlow.follow<MortgageDetailActivity>(tools.requireActivity())
        assertEquals("贷款 20 年，共 240 期，首月月供 ¥3,541.66",
            detail.findViewById<TextView>(R.id.tv_summary).text.toString())
        val summary = rows(detail.findViewById(R.id.result_container))
        assertEquals("¥500,000.00", summary[0].second)
        assertEquals(panel[1].second, summary[2].second)                         // same total interest
        val schedule = rows(detail.findViewById(R.id.schedule_container))
        // The schedule draws 12 rows of the 240 periods, and the first one repeats the 3,541.66
        // first payment.
        assertEquals(12, schedule.size)
        assertEquals("1" to "¥3,541.66", schedule[0])

        // A fund loan covering the whole amount is priced at the fund rate (2.85 %), and the
        // chosen first payment month is shown.
        val fundInput = MortgageInput(500000.0, 3.5, 20, fundAmount = 500000.0, firstPaymentYear = 2030, firstPaymentMonth = 3)
        // The activity is built directly from an explicit input, so this case does not depend on
        // CalcPrefs.
        val fund = Robolectric.buildActivity(MortgageDetailActivity::class.java,
            MortgageDetailActivity.intent(detail, fundInput, true)).setup().get()
        val fundRows = rows(fund.findViewById(R.id.result_container))
        // At the 2.85 % fund rate, 500,000 over 20 years gives 2,735.59 a month.
        assertEquals("¥2,735.59" to "2030 年 3 月", fundRows[1].second to fundRows[4].second)
    }

    private fun <T : View> view(id: Int): T = tools.requireView().findViewById(id)

    private fun cells(): List<View> = view<ViewGroup>(R.id.list_container).kids()
        .filterIsInstance<LinearLayout>().flatMap { it.kids() }
        .filter { it.findViewById<View>(R.id.tv_tool_name) != null }

    private fun View.text() = findViewById<TextView>(R.id.tv_tool_name).text.toString()

    private fun opened(): CalculatorActivity = AppFlow.follow(tools.requireActivity())

    companion object {
        fun ViewGroup.kids(): List<View> = (0 until childCount).map { getChildAt(it) }

        /** Label and value of each row a renderer drew (dividers skipped). */
        fun rows(container: ViewGroup): List<Pair<String, String>> = container.kids()
            .filterIsInstance<LinearLayout>()
            .map { r -> r.kids().filterIsInstance<TextView>().map { it.text.toString() }.let { it[0] to it[1] } }

        /** Types into a FormFieldView's text box. */
        fun type(field: View, text: String) =
            (field as ViewGroup).kids().filterIsInstance<EditText>().single().setText(text)
    }
}
