/*
 * Saves a May 2025 slip, opens it from the first card in the Archive list, and checks its detail
 * rows. It then follows Edit into the payslip editor and finally deletes the slip from a second
 * detail screen. openDetail clicks the same card view each time and follows the activity started
 * from the main screen.
 */
package com.galrivex.salarybook.ui.slip

import android.view.View
import android.view.ViewGroup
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

@RunWith(RobolectricTestRunner::class)
class SlipDetailActivityTest {

    @Test
    fun showsRowsEditsInPayslipScreenAndDeletes() {
        SlipStore.save(SlipStore.MonthlySlip(2025, 5, gross = 20000.0, pensionPersonal = 1600.0))
        val main = AppFlow.startMain()
        val card = main.openTab(R.id.tab_archive).requireView()
            .findViewById<ViewGroup>(R.id.slip_list_container).getChildAt(0)
        fun openDetail(): SlipDetailActivity = card.performClick().let { AppFlow.follow(main) }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

        // 100000 − 25000 − 8000 = 67000 → 10 % − 2520 = 4180, 836 a month; 20000 − 1600 − 836 = 17564.
        val detail = openDetail()
        val lines = detail.findViewById<ViewGroup>(R.id.detail_lines)
        assertEquals("2025年5月", detail.window.decorView.text(R.id.tv_detail_title))
        // Row 0 is gross and row 9 is net.
        assertEquals("应发工资" to "¥20,000.00", lines.getChildAt(0).let { it.text(R.id.tv_label) to it.text(R.id.tv_value) })
        // Net is gross minus the 1,600 pension and the 836 monthly tax.
        assertEquals("实发工资" to "¥17,564.00", lines.getChildAt(9).let { it.text(R.id.tv_label) to it.text(R.id.tv_value) })

        detail.findViewById<View>(R.id.btn_edit).performClick()
        // Edit finishes the detail screen and opens the payslip editor on the slip's year, which
        // shows the same net.
        assertTrue(detail.isFinishing)
        val slip = AppFlow.follow<FragmentHostActivity>(detail).window.decorView
        AppFlow.idle()
        assertEquals("2025年", slip.text(R.id.tv_year))
        assertEquals("¥17,564.00", slip.text(R.id.tv_hero_net))

        val again = openDetail()
        // Delete removes the stored slip, shows a toast and finishes the screen.
        again.findViewById<View>(R.id.btn_delete).performClick()
        assertNull(SlipStore.load(2025, 5))
        assertEquals("工资条已删除", ShadowToast.getTextOfLatestToast())
        assertTrue(again.isFinishing)
    }
}
