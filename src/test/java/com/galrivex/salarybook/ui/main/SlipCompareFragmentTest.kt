/*
 * Tests the payslip comparison screen, reached from the Archive tab's compare button inside
 * FragmentHostActivity. JUnit builds a new class instance for each test, so each test starts its
 * own main activity through the main property. Each test saves slips to SlipStore before calling
 * openCompare, so the screen finds them when it opens. The tall screen qualifier matters because a
 * RecyclerView only has child views for rows it has laid out, and the test searches those children
 * for the gross row.
 */
package com.galrivex.salarybook.ui.main

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SlipCompareFragmentTest {

    private val main = AppFlow.startMain()

    private fun openCompare(): FragmentHostActivity {
        main.openTab(R.id.tab_archive).requireView().findViewById<View>(R.id.btn_compare_hub).performClick()
        // Returns the activity that the button started, after idling so its fragment has drawn.
        return AppFlow.follow<FragmentHostActivity>(main).also { AppFlow.idle() }
    }

    private fun FragmentHostActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun fewerThanTwoSlipsOffersThePayslipScreen() {
        // A single saved slip is below the two months a comparison needs, so the empty state shows
        // instead of the picker.
        SlipStore.save(SlipStore.MonthlySlip(2025, 5, gross = 20000.0))
        val host = openCompare()
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.include_empty).visibility)
        assertEquals(View.GONE, host.findViewById<View>(R.id.panel_picker).visibility)
        host.findViewById<View>(R.id.btn_go_slip).performClick()
        // The empty state's button starts a host activity whose extra selects the payslip
        // fragment.
        assertEquals(FragmentHostActivity.FRAG_SLIP, shadowOf(host).nextStartedActivity.getStringExtra("extra_fragment"))
    }

    @Test
    fun pickSwapAdjacentRowDetailAndCopy() {
        SlipStore.save(SlipStore.MonthlySlip(2025, 4, gross = 18000.0))
        SlipStore.save(SlipStore.MonthlySlip(2025, 5, gross = 20000.0))
        SlipStore.save(SlipStore.MonthlySlip(2025, 6, gross = 22000.0))
        val host = openCompare()
        // With three slips, the default pair is the two newest months, May as A and June as B.
        assertEquals("2025年5月" to "2025年6月", host.text(R.id.tv_selected_a) to host.text(R.id.tv_selected_b))

        val chips = host.findViewById<ViewGroup>(R.id.month_chip_row)  // newest first: 6, 5, 4
        // Child 2 is April. The first tap sets A and the hint then asks for B.
        chips.getChildAt(2).performClick()
        assertEquals("下一次点选设为 B 月", host.text(R.id.tv_slot_hint))
        // Picking the same month for B shows a toast but still displays the equal pair. The report
        // stays hidden and copy puts nothing on the clipboard.
        chips.getChildAt(2).performClick()
        assertEquals("A 月与 B 月不能相同，请再选 B 月", ShadowToast.getTextOfLatestToast())
        // The equal pair shows, with no report and nothing to copy.
        assertEquals("2025年4月" to "2025年4月", host.text(R.id.tv_selected_a) to host.text(R.id.tv_selected_b))
        assertEquals(View.GONE, host.findViewById<View>(R.id.rv_compare).visibility)
        host.findViewById<View>(R.id.btn_copy).performClick()
        assertFalse((host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).hasPrimaryClip())
        // Child 0 is June, which fills B.
        chips.getChildAt(0).performClick()
        assertEquals("2025年4月" to "2025年6月", host.text(R.id.tv_selected_a) to host.text(R.id.tv_selected_b))
        host.findViewById<View>(R.id.btn_swap).performClick()
        assertEquals("2025年6月" to "2025年4月", host.text(R.id.tv_selected_a) to host.text(R.id.tv_selected_b))
        // After the swap, A is June and B is April; adjacent then sets the pair to May and June.
        host.findViewById<View>(R.id.btn_adjacent).performClick()
        assertEquals("2025年5月" to "2025年6月", host.text(R.id.tv_selected_a) to host.text(R.id.tv_selected_b))
        AppFlow.idle()

        // May: 75000 taxable → 4980 / 5 = 996, net 19004; June: 102000 → 7680 / 6 = 1280, net 20720.
        // Gross alone (22000 in May) moves May's tax to 1196: +200.
        val rv = host.findViewById<RecyclerView>(R.id.rv_compare)
        // The net gain is 20,720 − 19,004 = 1,716, and the tax change is 1,280 − 996 = 284.
        val summary = host.getString(R.string.compare_summary_net_up, "1,716.00")
        assertEquals(summary, rv.getChildAt(0).findViewById<TextView>(R.id.tv_compare_main).text.toString())
        assertEquals("个税变化 +284.00 元", rv.getChildAt(0).findViewById<TextView>(R.id.tv_compare_tax_delta).text.toString())
        // Only detail rows have a tv_label. Other children return null from findViewById, and the
        // safe call skips them.
        val grossRow = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_label)?.text == "应发工资" }
        grossRow.performClick()
        AppFlow.idle()
        val sheet = host.supportFragmentManager.findFragmentByTag("compare_row")!!.requireView()
        assertEquals("A 月：¥20,000.00", sheet.findViewById<TextView>(R.id.tv_a).text.toString())
        // The difference is 22,000 − 20,000 = 2,000, signed because it is B − A.
        assertEquals("差额（B − A）：+¥2,000.00", sheet.findViewById<TextView>(R.id.tv_diff).text.toString())

        host.findViewById<View>(R.id.btn_copy).performClick()
        val clip = (host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text differs from the screen: the tax line has no sign, and the gross line
        // carries the 200 of tax that the gross change alone causes, not the 2,000 gross
        // difference.
        assertEquals("$summary\n个税变化 284.00 元\n应发工资变化 +¥200.00", clip.getItemAt(0).text.toString())

        // The archive tab shows the kept summary when it is shown again.
        main.openTab(R.id.tab_quick)
        val archive = main.openTab(R.id.tab_archive).requireView()
        assertEquals("上次对比：$summary", archive.findViewById<TextView>(R.id.tv_last_compare).text.toString())
    }
}
