/*
 * Reaches the auxiliary tools screen from the archive tab. It checks the six titled rows, the
 * screen each one starts, and the first-month mortgage figure for a loan kept in CalcPrefs. The
 * CalcPrefs values are set before the flow starts, so the mortgage screen finds them when it is
 * built.
 */
package com.galrivex.salarybook.ui.aux

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.ui.calc.CalculatorActivity
import com.galrivex.salarybook.ui.main.ToolsFragmentTest.Companion.kids
import com.galrivex.salarybook.ui.mortgage.MortgageDetailActivity
import com.galrivex.salarybook.ui.settlement.SettlementActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuxToolsActivityTest {

    @Test
    fun rowsOpenTheirScreens() {
        CalcPrefs.loanAmount = 800000.0
        CalcPrefs.loanYears = 25
        val aux = open()
        // Only children that hold a tv_title count as rows, so any other children of aux_menu are
        // skipped.
        val rows = aux.findViewById<ViewGroup>(R.id.aux_menu).kids().filter { it.findViewById<View>(R.id.tv_title) != null }
        assertEquals(listOf("五险一金", "房贷明细", "个税税率表", "个税日历", "金额大写", "年度汇算"),
            rows.map { it.findViewById<TextView>(R.id.tv_title).text.toString() })
        // Each click is followed by reading its intent, so started lines up index for index with
        // rows.
        val started = rows.map { row ->
            row.performClick()
            shadowOf(aux).nextStartedActivity
        }
        assertEquals(FragmentHostActivity::class.java.name, started[0].component!!.className)
        // Rows 2 to 4 all start CalculatorActivity and differ only in the tool id extra.
        assertEquals(listOf("tax_rate_table", "tax_calendar", "amount_cn"),
            started.subList(2, 5).map { it.getStringExtra(CalculatorActivity.EXTRA_TOOL_ID) })
        assertEquals(SettlementActivity::class.java.name, started[5].component!!.className)

        // The mortgage row shows the loan CalcPrefs keeps, at the 5-year LPR of 3.5 %.
        rows[1].performClick()
        // The intent from the earlier click was already consumed, so the row is clicked again
        // before follow builds the screen.
        val detail = AppFlow.follow<MortgageDetailActivity>(aux)
        // 300 periods is 25 years × 12 months.
        assertEquals("贷款 25 年，共 300 期，首月月供 ¥4,004.99",
            detail.findViewById<TextView>(R.id.tv_summary).text.toString())
    }

    companion object {
        /** Archive tab → its menu's first row, the auxiliary tools. */
        fun open(): AuxToolsActivity {
            val archive = AppFlow.startMain().openTab(R.id.tab_archive)
            archive.requireView().findViewById<ViewGroup>(R.id.menu_container).getChildAt(0).performClick()
            // The fragment starts activities through its host activity, so the next intent is read
            // from there.
            return AppFlow.follow(archive.requireActivity())
        }
    }
}
