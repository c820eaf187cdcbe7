/*
 * Tests the quick-calc tab in its three modes (monthly withholding, annual and reverse), checking
 * the result rows against figures worked by hand. Saving goes to LedgerStore and SlipStore. The
 * slip save is refused outside withholding mode, and the ledger save is refused for a zero amount.
 * The link buttons open the basis dialog, DeductionActivity and AnnualBonusActivity. setUp opens
 * the tab before each test; type fills the current mode's form fields and waits out the
 * conclusion's fade, and rows flattens the result rows into label and value pairs.
 */
package com.galrivex.salarybook.ui.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.LedgerStore
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import com.galrivex.salarybook.ui.bonus.AnnualBonusActivity
import com.galrivex.salarybook.ui.deduction.DeductionActivity
import com.galrivex.salarybook.ui.widget.TaxGaugeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** Quick-calc tab: three modes, figures worked by hand, saving to ledger and slip, links. */
@RunWith(RobolectricTestRunner::class)
class QuickCalcFragmentTest {

    private lateinit var main: MainActivity
    private lateinit var quick: Fragment
    private lateinit var view: View

    /**
     * Opens the quick tab on a fresh main activity and keeps its fragment and root view for the
     * helpers.
     */
    @Before
    fun setUp() {
        main = AppFlow.startMain()
        quick = main.openTab(R.id.tab_quick)
        view = quick.requireView()
    }

    @Test
    fun withholdingFiguresSaveToLedgerAndSlip() {
        // Month 1: 15000 − 5000 = 10000 taxable × 3% = 300.
        type(15000, 0, 0, 1)
        assertEquals(listOf("本月预扣个税", "¥300.00", "本月税后到手", "¥14,700.00", "累计预扣个税", "¥300.00",
            "每月扣除合计", "¥5,000.00"), rows())
        assertEquals("¥14,700.00", text(R.id.tv_conclusion_value))
        // The gauge shows tax over gross: 300 / 15000 = 0.02.
        assertEquals(0.02, view.findViewById<TaxGaugeView>(R.id.gauge).rate, 1e-9)

        click(R.id.btn_save_ledger)
        val entry = LedgerStore.load().single()
        assertEquals(15000.0, entry.amount, 0.0)
        assertEquals("快速测算 · 税后 ¥14,700.00", entry.note)
        // After a save, the ledger button's own label changes to the saved text.
        assertEquals("已存入账本", text(R.id.btn_save_ledger))

        click(R.id.btn_save_slip)
        val now = Calendar.getInstance()
        // The slip is filed under the current year and month; Calendar months are zero-based,
        // hence the + 1.
        assertEquals(15000.0, SlipStore.load(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)!!.gross, 0.0)
        assertEquals(quick.getString(R.string.quick_save_slip_done), ShadowToast.getTextOfLatestToast())
        // Hands the activity to AppFlow.follow with FragmentHostActivity as the type argument.
        AppFlow.follow<FragmentHostActivity>(main)
    }

    @Test
    fun modeCardsRebuildFormAndRecompute() {
        click(R.id.card_mode_annual)
        // 180000 − 60000 = 120000 taxable × 10% − 2520 = 9480.
        type(180000, 0, 0, 0)
        assertEquals(listOf("全年应纳税额", "¥9,480.00", "全年税后收入", "¥170,520.00", "全年应纳税所得额", "¥120,000.00",
            "适用税率", "10%", "速算扣除数", "¥2,520.00"), rows())
        assertEquals("全年税后收入", text(R.id.tv_conclusion_label))
        // Social insurance 12000 lowers the tax to 8280 and is paid out of the income too.
        type(180000, 12000, 0, 0)
        // Social insurance of 12000 lowers the taxable amount to 180000 − 60000 − 12000 = 108000,
        // so the tax is 10800 − 2520 = 8280. After tax: 180000 − 12000 − 8280 = 159720.
        assertEquals("¥159,720.00", rows()[3])
        click(R.id.btn_save_slip)
        assertEquals(quick.getString(R.string.quick_save_slip_mode), ShadowToast.getTextOfLatestToast())
        // In annual mode the slip save shows a toast and stores nothing.
        assertTrue(SlipStore.loadAll().isEmpty())

        click(R.id.card_mode_reverse)
        // gross − 3% × (gross − 5000) = 10000 → gross = 9850 / 0.97.
        type(10000, 0, 0, 1)
        assertEquals("所需税前月薪", rows()[0])
        // Solving gross − 0.03 × (gross − 5000) = 10000 gives gross = 9850 / 0.97 ≈ 10154.64,
        // parsed back from the formatted value within 0.01.
        assertEquals(9850 / 0.97, rows()[1].removePrefix("¥").replace(",", "").toDouble(), 0.01)
        // In reverse mode the conclusion shows the target take-home pay that was typed in.
        assertEquals("¥10,000.00", text(R.id.tv_conclusion_value))
    }

    @Test
    fun zeroAmountBasisAndLinks() {
        // With amount 0, the ledger save is refused with the gauge's empty text and nothing is
        // stored.
        type(0, 0, 0, 1)
        click(R.id.btn_save_ledger)
        assertEquals(quick.getString(R.string.quick_gauge_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(LedgerStore.load().isEmpty())

        click(R.id.btn_basis)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(quick.getString(R.string.quick_basis_text), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        click(R.id.btn_deduction)
        assertEquals(DeductionActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        click(R.id.btn_bonus)
        assertEquals(AnnualBonusActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // Exactly two activities were started, so the basis button and the refused save started
        // none.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /** Fills the current mode's four fields in order; the conclusion fades in over ~220 ms. */
    private fun type(vararg values: Int) {
        // Fills field rows by index, each row holding exactly one EditText. It fills as many rows
        // as values are given.
        val form = view.findViewById<LinearLayout>(R.id.form_container)
        values.forEachIndexed { i, v ->
            val row = form.getChildAt(i) as ViewGroup
            (0 until row.childCount).map(row::getChildAt).filterIsInstance<EditText>().single().setText(v.toString())
        }
        // Waiting 300 ms outlasts the roughly 220 ms fade, so the conclusion text is final when it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Result rows as label, value, label, value … */
    private fun rows(): List<String> {
        // Only LinearLayout children count as rows, and every child of a row must be a TextView.
        val box = view.findViewById<LinearLayout>(R.id.result_container)
        return (0 until box.childCount).map(box::getChildAt).filterIsInstance<LinearLayout>()
            .flatMap { r -> (0 until r.childCount).map { (r.getChildAt(it) as TextView).text.toString() } }
    }

    private fun click(id: Int) {
        view.findViewById<View>(id).performClick()
        AppFlow.idle()
    }

    private fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
}
