/*
 * Checks the bonus comparison tab, which sets the tax on a bonus taxed on its own against the tax
 * it adds when merged into the year's comprehensive income. Each test calls open to start the main
 * activity and show the tab, then reads the rows, the delta text, the card alphas and the bar
 * weights. Every click or edit goes through settle, because the result text is swapped only after
 * a fade. The first test also saves bonuses to LedgerStore and checks that the open multi-bonus
 * panel follows both new saves and new other income. The second test shows the merged way winning,
 * and shows that a zero bonus hides the comparison and blocks saving.
 */
package com.galrivex.salarybook.ui.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Bonus tab: bonus 60000, other income 15000 × 12 (pref default), no social or special deductions. */
@RunWith(RobolectricTestRunner::class)
class BonusCompareFragmentTest {

    private lateinit var main: MainActivity
    private lateinit var root: View

    /**
     * Sets main and root, which every helper below reads, so each test must call it first.
     */
    private fun open() {
        main = AppFlow.startMain()
        root = main.openTab(R.id.tab_bonus).requireView()
        settle()
    }

    @Test
    fun comparesBothWaysAndSavesTheBonus() {
        open()
        // Standalone: 60000 / 12 = 5000 → 10 %, quick deduction 210 → 5790.
        assertEquals(listOf("应纳税额", "¥5,790.00", "奖金到手", "¥54,210.00", "适用税率", "10%", "速算扣除数", "¥210.00"),
            texts(R.id.ll_standalone_rows))
        // Merged: (180000 − 60000) → 9480 a year, with the bonus 19080; the bonus adds 9600.
        assertEquals("¥9,600.00", texts(R.id.ll_merged_rows)[1])
        // The delta is merged minus standalone: 9600 − 5790 = 3810 more tax when merged.
        assertEquals("并入综合所得多缴 ¥3,810.00", text(R.id.tv_delta_amount))
        assertEquals("推荐：单独计税", text(R.id.tv_winner_label))
        // The recommended card stays fully opaque and the other card is dimmed to 0.72.
        assertEquals(1f, root.findViewById<View>(R.id.card_standalone).alpha)
        assertEquals(0.72f, root.findViewById<View>(R.id.card_merged).alpha)
        // The larger tax gets bar weight 1 and the smaller one is scaled to it: 5790 / 9600 ≈
        // 0.603.
        assertEquals(5790f / 9600f, weight(R.id.bar_standalone), 1e-4f)
        assertEquals(1f, weight(R.id.bar_merged))

        click(R.id.tv_expand_detail)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.panel_detail).visibility)
        // The detail panel shows the merged extra as the tax with the bonus minus the tax without
        // it.
        assertTrue("¥19,080.00 − ¥9,480.00 = ¥9,600.00" in texts(R.id.detail_container))

        click(R.id.btn_save_bonus)
        assertEquals("已存入账本", ShadowToast.getTextOfLatestToast())
        val entry = LedgerStore.load().single()
        // Saving stores one BONUS ledger entry for the bonus amount as entered, 60000.
        assertEquals(LedgerStore.Category.BONUS to 60000.0, entry.category to entry.amount)

        click(R.id.tv_expand_multi)
        assertEquals(listOf("年终奖：单独计税 ¥5,790.00 ／ 并入 ¥9,600.00", "共 1 笔奖金", "单独计税合计 ¥5,790.00",
            "并入综合所得合计 ¥9,600.00", "建议单独计税，合计少缴 ¥3,810.00"), texts(R.id.multi_container))
        // The open panel follows a new saved bonus and new other income (0: merging costs nothing).
        click(R.id.btn_save_bonus)
        // With the panel still open, a second save raises the bonus count to two without the panel
        // being reopened.
        assertEquals("共 2 笔奖金", texts(R.id.multi_container)[2])
        edit(R.id.panel_bonus_params).setText("0")
        settle()
        // With other income at 0, standalone costs 2 × 5790 = 11580 while merging each bonus costs
        // 0, so merging saves the full 11580.
        assertEquals("建议并入综合所得，合计少缴 ¥11,580.00", texts(R.id.multi_container).last())

        click(R.id.btn_go_ledger)
        // The ledger button switches to the ledger tab, so LedgerFragment becomes the only visible
        // fragment.
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is LedgerFragment)
    }

    @Test
    fun mergedWinsWithoutOtherIncomeAndNoAmountWaits() {
        open()
        click(R.id.btn_toggle_params)
        assertEquals("收起收入与扣除参数", text(R.id.btn_toggle_params))
        edit(R.id.panel_bonus_params).setText("0")
        settle()
        // With no other income, the 60000 bonus merged against the 60000 yearly allowance leaves 0
        // taxable, so merging saves all 5790.
        assertEquals("并入综合所得少缴 ¥5,790.00", text(R.id.tv_delta_amount))
        assertEquals("推荐：并入综合所得", text(R.id.tv_winner_label))
        assertEquals(0.72f, root.findViewById<View>(R.id.card_standalone).alpha)
        assertEquals(1f, root.findViewById<View>(R.id.card_merged).alpha)
        // The merged bar has zero tax yet keeps a weight of 0.08 instead of 0.
        assertEquals(0.08f, weight(R.id.bar_merged))

        // A bonus of 0 hides the duel panel straight away, with no settle in between.
        edit(R.id.form_container).setText("0")
        assertEquals(View.GONE, root.findViewById<View>(R.id.panel_duel).visibility)
        assertEquals("输入年终奖金额后显示对比结果", text(R.id.tv_dock_summary))
        click(R.id.btn_save_bonus)
        assertEquals("请先输入大于 0 的金额", ShadowToast.getTextOfLatestToast())
        assertTrue(LedgerStore.load().isEmpty())
    }

    /** The hero text is swapped at the end of a short fade. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun click(id: Int) {
        root.findViewById<View>(id).performClick()
        settle()
    }

    private fun text(id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun weight(id: Int) = (root.findViewById<View>(id).layoutParams as LinearLayout.LayoutParams).weight

    /** The input of the first form field in [containerId]. */
    private fun edit(containerId: Int): EditText {
        // Takes the first child of the container as a field row and requires exactly one EditText
        // among its direct children.
        val field = root.findViewById<ViewGroup>(containerId).getChildAt(0) as ViewGroup
        return (0 until field.childCount).map(field::getChildAt).filterIsInstance<EditText>().single()
    }

    private fun texts(id: Int) = texts(root.findViewById<View>(id))

    /**
     * Walks the tree depth first and collects each TextView's text in child order, so buttons and
     * inputs are included because they are TextViews too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
