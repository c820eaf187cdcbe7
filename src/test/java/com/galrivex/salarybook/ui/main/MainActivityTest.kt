/*
 * Checks the main screen's tab bar: each of the six tabs shows its own fragment class, and only
 * the selected tab's label is tinted. The switching test visits every tab and ends back on the
 * quick tab, checking the tint after each switch with assertSelected. The second test keeps a
 * reference to the ledger view and saves from the quick tab while the ledger is hidden. It then
 * checks that showing the ledger again updates that same view from LedgerStore.
 */
package com.galrivex.salarybook.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.LedgerStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Main screen: six tabs, tinted when selected; a tab shown again shows current data. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun tabsSwitchFragmentsAndTint() {
        val main = AppFlow.startMain()
        // The quick-calc tab is the one shown at start and the one selected.
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is QuickCalcFragment)
        assertSelected(main, R.id.tab_quick)
        // The list ends on the quick tab again, so returning to an already created fragment is
        // checked too.
        listOf(
            R.id.tab_ledger to LedgerFragment::class, R.id.tab_bonus to BonusCompareFragment::class,
            R.id.tab_security to SecurityFragment::class, R.id.tab_tools to ToolsFragment::class,
            R.id.tab_archive to ArchiveFragment::class, R.id.tab_quick to QuickCalcFragment::class,
        ).forEach { (tab, cls) ->
            assertEquals(cls, main.openTab(tab)::class)
            assertSelected(main, tab)
        }
    }

    @Test
    fun entryAddedWhileLedgerHiddenShowsOnReturn() {
        val main = AppFlow.startMain()
        // This view reference is held across tab switches and read again after the switch back.
        val ledger = main.openTab(R.id.tab_ledger).requireView()
        assertEquals(View.VISIBLE, ledger.findViewById<View>(R.id.ll_empty).visibility)
        main.openTab(R.id.tab_quick).requireView().findViewById<View>(R.id.btn_save_ledger).performClick()
        AppFlow.idle()
        main.openTab(R.id.tab_ledger)
        assertEquals(1, LedgerStore.load().size)
        // The held view now shows the saved 15000 entry, so the ledger fragment refreshes its
        // existing view rather than leaving it stale.
        assertEquals(View.GONE, ledger.findViewById<View>(R.id.ll_empty).visibility)
        assertEquals("¥15,000.00", ledger.findViewById<TextView>(R.id.tv_sum_gross).text.toString())
    }

    /** The tab's label (second child) is tinted tab_selected only on [selected]. */
    private fun assertSelected(main: MainActivity, selected: Int) {
        // Reads each tab's label as its second child and compares the label color to tab_selected
        // or tab_unselected. The label text is passed as the failure message.
        for (id in listOf(R.id.tab_quick, R.id.tab_ledger, R.id.tab_bonus, R.id.tab_security, R.id.tab_tools, R.id.tab_archive)) {
            val label = main.findViewById<ViewGroup>(id).getChildAt(1) as TextView
            val color = main.getColor(if (id == selected) R.color.tab_selected else R.color.tab_unselected)
            assertEquals(label.text.toString(), color, label.currentTextColor)
        }
    }
}
