/*
 * A single test walks the payslip editor from end to end. It opens the editor from the Archive
 * tab, steps back one year, picks March, and is refused a save while nothing is filled in. It then
 * fills the gross and bonus lines through a bottom sheet, saves, and finally edits April and uses
 * save-and-compare to reach the compare screen. The local edit helper opens a line's sheet by row
 * index, types a value, can switch the bonus segment, and confirms, idling after the opening click
 * and after confirming.
 */
package com.galrivex.salarybook.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SlipFragmentTest {

    @Test
    fun editSaveAndCompareWithPreviousSavedMonth() {
        val main = AppFlow.startMain()
        main.openTab(R.id.tab_archive).requireView().findViewById<View>(R.id.btn_slip_hub).performClick()
        val host = AppFlow.follow<FragmentHostActivity>(main)
        AppFlow.idle()
        val view = host.supportFragmentManager.findFragmentById(R.id.fragment_host_container)!!.requireView()
        // The expected year is taken from the clock as last year, to match the single
        // btn_year_prev tap below.
        val year = Calendar.getInstance().get(Calendar.YEAR) - 1
        val chips = view.findViewById<ViewGroup>(R.id.month_chips)
        val lines = view.findViewById<ViewGroup>(R.id.slip_lines)
        fun edit(row: Int, value: String, merged: Boolean = false) {
            lines.getChildAt(row).performClick()  // 0 = income header, 1 = gross, 2 = bonus
            AppFlow.idle()
            val sheet = host.supportFragmentManager.findFragmentByTag("slip_line")!!.requireView()
            sheet.findViewById<EditText>(R.id.et_value).setText(value)
            if (merged) sheet.findViewById<ViewGroup>(R.id.seg_bonus).getChildAt(1).performClick()
            sheet.findViewById<View>(R.id.btn_confirm).performClick()
            AppFlow.idle()
        }

        view.findViewById<View>(R.id.btn_year_prev).performClick()
        // Chips start at January, so child 2 is March; this matches load(year, 3).
        chips.getChildAt(2).performClick()
        assertEquals("${year}年", view.findViewById<TextView>(R.id.tv_year).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_slip_empty).visibility)
        // Saving with no gross shows a toast and stores nothing for that month.
        view.findViewById<View>(R.id.btn_save_slip).performClick()
        assertEquals("请先填写税前工资", ShadowToast.getTextOfLatestToast())
        assertNull(SlipStore.load(year, 3))

        // March: 20000 × 3 − 15000 = 45000 → 10 % − 2520 = 1980, 660 a month.
        edit(1, "20000")
        // Net here is gross minus only the tax, since no other deductions are filled: 20,000 − 660
        // = 19,340.
        assertEquals("¥19,340.00", view.findViewById<TextView>(R.id.tv_hero_net).text.toString())
        assertEquals("本月预扣个税 ¥660.00", view.findViewById<TextView>(R.id.tv_hero_tax).text.toString())
        // Segment child 1 is the merged option, so the saved slip has bonusStandalone false.
        edit(2, "30000", merged = true)
        view.findViewById<View>(R.id.btn_save_slip).performClick()
        val saved = SlipStore.load(year, 3)!!
        assertEquals(20000.0 to 30000.0, saved.gross to saved.bonusAmount)
        assertEquals(false, saved.bonusStandalone)
        // A saved month's chip gains a trailing dot, and the saved badge becomes visible.
        assertTrue((chips.getChildAt(2) as TextView).text.endsWith("·"))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_saved_badge).visibility)

        // Child 3 is April, the month after the saved March.
        chips.getChildAt(3).performClick()
        edit(1, "21000")
        view.findViewById<View>(R.id.btn_save_compare).performClick()
        val compare = AppFlow.follow<FragmentHostActivity>(host)
        AppFlow.idle()
        // Save-and-compare opens the compare screen with the earlier saved month as A and the
        // month just saved as B.
        assertEquals("${year}年3月", compare.findViewById<TextView>(R.id.tv_selected_a).text.toString())
        assertEquals("${year}年4月", compare.findViewById<TextView>(R.id.tv_selected_b).text.toString())
    }
}
