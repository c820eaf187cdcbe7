/*
 * Tests the special-deduction plan screen, which the Security tab's button opens in
 * FragmentHostActivity. setUp keeps the host activity and the plan's root view, and the helpers
 * address plan rows by their index in special_items. Checkbox taps and button clicks idle
 * afterwards so totals and deltas are redrawn before they are read. One test covers totals,
 * mutually exclusive rows, saving, and edits made while a field has focus. The other applies the
 * plan to a saved slip through SpecialApplyBottomSheet.
 */
package com.galrivex.salarybook.ui.main

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.store.SpecialPlanStore
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import com.galrivex.salarybook.ui.main.SecurityFragmentTest.Companion.texts
import com.galrivex.salarybook.ui.special.SpecialApplyBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Special-deduction plan, opened from the Security tab. */
@RunWith(RobolectricTestRunner::class)
class SpecialPlanFragmentTest {

    private lateinit var host: FragmentHostActivity
    private lateinit var root: View

    @Before
    fun setUp() {
        val security = AppFlow.startMain().openTab(R.id.tab_security)
        security.requireView().findViewById<View>(R.id.btn_open_special).performClick()
        // The plan is started from the main activity that hosts the Security tab, so that activity
        // is the one followed.
        host = AppFlow.follow(security.requireActivity())
        root = host.supportFragmentManager.findFragmentById(R.id.fragment_host_container)!!.requireView()
    }

    @Test
    fun planItemsTotalsAndSave() {
        check(0) // 子女教育 2000
        // A checked row shows the tax it saves, here 200, a tenth of the 2,000 deduction. An
        // unchecked row shows what it would save if turned on.
        assertEquals("当月预扣个税少缴 ¥200.00", delta(0))
        assertEquals("启用后当月预扣个税可少缴 ¥40.00", delta(1))
        row(0).findViewById<View>(R.id.tv_expand).performClick()
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.panel_fields).visibility)
        // The bar value is a whole percentage: 1.33 % becomes 1.
        assertEquals(1, row(0).findViewById<ProgressBar>(R.id.pb_tax_impact).progress) // 200 of 15000
        check(2) // 住房贷款利息 1000 blocks the rent row
        val rent = row(3)
        // A blocked row is dimmed to 0.45 alpha, its checkbox is disabled, and its delta text is
        // replaced by the mutual-exclusion message.
        assertEquals(0.45f, rent.alpha)
        assertFalse(rent.findViewById<CheckBox>(R.id.cb_enabled).isEnabled)
        assertEquals(host.getString(R.string.special_item_disabled_mutual), delta(3))
        // The rows add up to 2,000 + 1,000 = 3,000 a month, and 3,000 × 12 = 36,000 a year.
        assertEquals("每月扣除合计 ¥3,000.00", text(R.id.tv_special_total))
        assertEquals("全年合计 ¥36,000.00", text(R.id.tv_special_annual))

        click(R.id.btn_save_special)
        assertEquals(host.getString(R.string.special_save_done), ShadowToast.getTextOfLatestToast())
        // Saving writes the plan to SpecialPlanStore, whose monthly total matches the on-screen
        // 3,000.
        assertEquals(3000.0, SpecialPlanStore.totalMonthly(), 0.0)

        // Unchecking a row while its start month is being typed keeps both edits.
        row(0).findViewById<EditText>(R.id.et_start_month).apply { requestFocus(); setText("6") }
        // Unchecking row 0 leaves only the 1,000 row, while the start month typed into the focused
        // field stays in place.
        check(0)
        assertEquals("每月扣除合计 ¥1,000.00", text(R.id.tv_special_total))
        assertEquals("6", row(0).findViewById<EditText>(R.id.et_start_month).text.toString())
        // Tapping a checkbox while an amount is being typed keeps the amount (no crash).
        row(0).findViewById<EditText>(R.id.et_amount).apply { requestFocus(); setText("2500") }
        check(0)
        // Checking row 0 again with 2,500 typed gives 2,500 + 1,000 = 3,500.
        assertEquals("每月扣除合计 ¥3,500.00", text(R.id.tv_special_total))
    }

    @Test
    fun applyToSavedSlip() {
        check(0)
        click(R.id.btn_apply_slip)
        // With no saved slip the button only shows a toast and opens no sheet.
        assertEquals(host.getString(R.string.special_apply_no_slip), ShadowToast.getTextOfLatestToast())
        assertNull(host.supportFragmentManager.findFragmentByTag("special_apply"))

        SlipStore.save(SlipStore.MonthlySlip(2025, 3, gross = 15000.0))
        click(R.id.btn_apply_slip)
        val sheet = host.supportFragmentManager.findFragmentByTag("special_apply") as SpecialApplyBottomSheet
        val slipRow = sheet.requireView().findViewById<LinearLayout>(R.id.apply_list).getChildAt(0)
        // The sheet lists the saved slip with its gross and its current special deduction of 0.
        assertEquals(listOf("2025年3月", "税前 ¥15,000.00 ｜ 现专项扣除 ¥0.00"), texts(slipRow).take(2))
        slipRow.performClick()
        AppFlow.idle()
        // Tapping the slip writes the plan's monthly total into it. Only row 0 is checked in this
        // test, so that total is 2,000.
        assertEquals(2000.0, SlipStore.load(2025, 3)!!.specialDeductionMonthly, 0.0)
    }

    private fun row(i: Int) = root.findViewById<LinearLayout>(R.id.special_items).getChildAt(i)

    private fun delta(i: Int) = row(i).findViewById<TextView>(R.id.tv_tax_delta).text.toString()

    private fun check(i: Int) { row(i).findViewById<CheckBox>(R.id.cb_enabled).performClick(); AppFlow.idle() }

    private fun click(id: Int) { root.findViewById<View>(id).performClick(); AppFlow.idle() }

    private fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
}
