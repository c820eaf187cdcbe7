/*
 * Exercises the ledger tab of a freshly started main activity: the summary totals, the
 * month-grouped rows, the category filter chips, and the add, edit and delete dialogs. Entries are
 * written straight into LedgerStore before open shows the tab, or are saved from other tabs, so
 * these tests also cover the tab picking up data on show. Dialogs are reached through
 * ShadowDialog's latest dialog, and AppFlow.idle runs posted work after each click. The private
 * helpers find month headers and rows by view type under list_container, and at builds timestamps
 * at a fixed time of day.
 */
package com.galrivex.salarybook.ui.main

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.LedgerStore
import com.galrivex.salarybook.store.LedgerStore.Category
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The Ledger tab and its entry dialog, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class LedgerFragmentTest {

    private lateinit var main: MainActivity
    private lateinit var tab: Fragment

    /**
     * Only the activity is started here; each test seeds LedgerStore first and then calls open, so
     * the first render reads the seeded entries.
     */
    @Before
    fun setUp() {
        main = AppFlow.startMain()
    }

    @Test
    fun summaryMonthGroupsAndFilters() {
        // Seeds a wage, a labor and a bonus entry across two years, added out of date order.
        LedgerStore.add(LedgerStore.Entry("a", Category.WAGE, 10000.0, "三月工资", at(2024, 3, 15)))
        LedgerStore.add(LedgerStore.Entry("b", Category.LABOR, 1000.0, "", at(2024, 12, 1)))
        LedgerStore.add(LedgerStore.Entry("c", Category.BONUS, 36000.0, "年终奖", at(2023, 12, 20)))
        open()

        // Gross sums every entry: 10000 + 1000 + 36000 = 47000. Net is gross minus tax: 47000 −
        // 1410 = 45590.
        assertEquals("¥47,000.00", text(R.id.tv_sum_gross))
        assertEquals("¥1,410.00", text(R.id.tv_sum_tax))
        assertEquals("¥45,590.00", text(R.id.tv_sum_net))
        assertEquals("${main.getString(R.string.ledger_summary_note)}\n计入年度综合所得汇算： ¥120,200.00",
            text(R.id.tv_sum_note))
        assertEquals(View.GONE, view(R.id.ll_empty).visibility)
        // Month headers run newest first, whatever order the entries were added in.
        assertEquals(listOf("2024年12月", "2024年3月", "2023年12月"), headers())
        val labor = rows()[0]
        // Labor income of 1000 has 800 taken off, so 200 counts toward the yearly settlement and
        // is taxed 20%, giving 40. A blank note shows the placeholder text.
        assertEquals(listOf("劳务报酬", "未填写备注", "¥1,000.00", "预扣税 ¥40.00 · 计入汇算 ¥200.00"),
            listOf(R.id.tv_category, R.id.tv_note, R.id.tv_amount, R.id.tv_tax_note).map { rowText(labor, it) })
        assertEquals(R.drawable.ic_ledger_labor,
            shadowOf(labor.findViewById<ImageView>(R.id.iv_category).drawable).createdFromResId)
        // The bonus of 36000 spread over 12 months is 3000 a month, which falls in the 3% rate,
        // giving 1080. It is taxed on its own and left out of the settlement.
        assertEquals("预扣税 ¥1,080.00 · 单独计税，不计入汇算", rowText(rows()[2], R.id.tv_tax_note))

        val chips = kids(view(R.id.ll_filters)).map { it as TextView }
        // Seven chips: "全部" first, then six categories; "全部" starts selected.
        assertEquals(listOf("全部", "工资薪金", "劳务报酬", "稿酬", "股息红利", "年终奖", "经营所得"), chips.map { it.text.toString() })
        assertTrue(chips[0].isSelected)
        chips[2].performClick()
        AppFlow.idle()
        assertEquals(listOf("劳务报酬"), rows().map { rowText(it, R.id.tv_category) })
        assertEquals(listOf("2024年12月"), headers())
        assertTrue(chips[2].isSelected && !chips[0].isSelected)
        // Filtering narrows only the list; the summary still totals all entries.
        assertEquals("¥47,000.00", text(R.id.tv_sum_gross))
        // Picking the first chip again clears the filter and brings back all three rows.
        chips[0].performClick()
        AppFlow.idle()
        assertEquals(3, rows().size)
    }

    @Test
    fun emptyTabOffersAddAndQuickCalc() {
        open()
        assertEquals(View.VISIBLE, view(R.id.ll_empty).visibility)
        assertTrue(rows().isEmpty())
        assertEquals("¥0.00", text(R.id.tv_sum_gross))
        assertEquals(main.getString(R.string.ledger_summary_note), text(R.id.tv_sum_note))

        click(R.id.btn_empty_add)
        val d = dialog()
        assertEquals("记一笔收入", d.findViewById<TextView>(R.id.tv_title)!!.text.toString())
        d.findViewById<View>(R.id.btn_cancel)!!.performClick()
        assertFalse(d.isShowing)

        click(R.id.btn_empty_go_quick)
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is QuickCalcFragment)
        assertTrue(main.findViewById<View>(R.id.tab_quick).isSelected)
    }

    @Test
    fun addEntryRejectsZeroAndSaves() {
        open()
        click(R.id.btn_add)
        val d = dialog()
        val amount = d.findViewById<EditText>(R.id.et_amount)!!
        // A new entry starts with amount "0", and the cost field is hidden for the default
        // category.
        assertEquals("0", amount.text.toString())
        assertEquals(View.GONE, d.findViewById<View>(R.id.et_cost)!!.visibility)
        for (input in listOf("0", "")) {
            // The error is cleared before each try, so the assertion sees an error set by this
            // save and not one left over from the previous try.
            amount.error = null
            amount.setText(input)
            d.findViewById<View>(R.id.btn_save)!!.performClick()
            assertEquals(main.getString(R.string.ledger_field_amount), amount.error?.toString())
            assertTrue(d.isShowing)
        }
        assertTrue(LedgerStore.load().isEmpty())

        // The sixth category chip, business income, is the one that shows the cost field.
        kids(d.findViewById(R.id.ll_category)!!)[5].performClick() // 经营所得
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.et_cost)!!.visibility)
        amount.setText("50000")
        d.findViewById<EditText>(R.id.et_cost)!!.setText("10000")
        d.findViewById<EditText>(R.id.et_note)!!.setText(" 店铺 ")
        d.findViewById<View>(R.id.btn_save)!!.performClick()
        AppFlow.idle()

        assertFalse(d.isShowing)
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        val saved = LedgerStore.load().single()
        // The note is stored trimmed, and the cost is kept separately from the amount.
        assertEquals(listOf(Category.BUSINESS, 50000.0, 10000.0, "店铺"), listOf(saved.category, saved.amount, saved.cost, saved.note))
        assertEquals("预扣税 ¥2,500.00 · 单独计税，不计入汇算", rowText(rows().single(), R.id.tv_tax_note))
        assertEquals("¥50,000.00", text(R.id.tv_sum_gross))
        assertEquals(View.GONE, view(R.id.ll_empty).visibility)
    }

    @Test
    fun tapRowEditsThatEntryInPlace() {
        LedgerStore.add(LedgerStore.Entry("a", Category.WAGE, 10000.0, "三月工资", at(2024, 3, 15)))
        LedgerStore.add(LedgerStore.Entry("b", Category.LABOR, 1000.0, "", at(2024, 12, 1)))
        open()
        // Index 1 is the March wage row, because the December labor row sorts above it.
        rows()[1].performClick()
        AppFlow.idle()

        val d = dialog()
        assertEquals("编辑收入", d.findViewById<TextView>(R.id.tv_title)!!.text.toString())
        assertEquals("10000", d.findViewById<EditText>(R.id.et_amount)!!.text.toString())
        assertEquals("三月工资", d.findViewById<EditText>(R.id.et_note)!!.text.toString())
        val date = d.findViewById<TextView>(R.id.tv_date)!!
        assertEquals("2024-03-15", date.text.toString())
        date.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months are zero-based, so 4 means May.
            updateDate(2024, 4, 2)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        AppFlow.idle()
        assertEquals("2024-05-02", date.text.toString())
        d.findViewById<EditText>(R.id.et_amount)!!.setText("12000")
        d.findViewById<View>(R.id.btn_save)!!.performClick()
        AppFlow.idle()

        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // The edit keeps id "a" and the entry's position in the store rather than adding a new
        // entry.
        assertEquals(listOf("b", "a"), LedgerStore.load().map { it.id })
        // The picker changes the day only: the time of day (14:30:05) stays.
        assertEquals(LedgerStore.Entry("a", Category.WAGE, 12000.0, "三月工资", at(2024, 5, 2)), LedgerStore.load()[1])
        // After moving from March to May, the wage row appears under a May header and the March
        // header is gone.
        assertEquals(listOf("2024年12月", "2024年5月"), headers())
        assertEquals("¥12,000.00", rowText(rows()[1], R.id.tv_amount))
    }

    @Test
    fun deleteAsksFirst() {
        LedgerStore.add(LedgerStore.Entry("a", Category.DIVIDEND, 5000.0, "", at(2024, 3, 15)))
        open()
        // Cancelling first must leave the entry in place; only the second, confirming pass deletes
        // it, which the later assertions prove.
        for (button in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            rows().single().findViewById<View>(R.id.btn_delete).performClick()
            AppFlow.idle()
            dialog().getButton(button).performClick()
            AppFlow.idle()
        }
        assertTrue(LedgerStore.load().isEmpty())
        assertEquals("已删除", ShadowToast.getTextOfLatestToast())
        assertTrue(rows().isEmpty())
        assertEquals(View.VISIBLE, view(R.id.ll_empty).visibility)
    }

    @Test
    fun entriesSavedOnOtherTabsShowWhenTabIsShown() {
        open()
        // Uses the default inputs of the quick and bonus tabs; their saves add up to a gross of
        // 75000, one wage and one bonus entry.
        main.openTab(R.id.tab_quick).requireView().findViewById<View>(R.id.btn_save_ledger).performClick()
        main.openTab(R.id.tab_bonus).requireView().findViewById<View>(R.id.btn_save_bonus).performClick()
        open()
        assertEquals(setOf("工资薪金", "年终奖"), rows().map { rowText(it, R.id.tv_category) }.toSet())
        assertEquals("¥75,000.00", text(R.id.tv_sum_gross))
        assertEquals(View.GONE, view(R.id.ll_empty).visibility)
    }

    /**
     * Shows the ledger tab and keeps the fragment in tab, which view reads on every lookup.
     */
    private fun open() {
        tab = main.openTab(R.id.tab_ledger)
    }

    private fun view(id: Int): View = tab.requireView().findViewById(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun click(id: Int) {
        view(id).performClick()
        AppFlow.idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Lists a view's direct children in order; the view must be a ViewGroup.
     */
    private fun kids(v: View) = (v as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    /** Month headers are TextViews in list_container; each month's rows sit in a card after it. */
    private fun headers() = kids(view(R.id.list_container)).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * A row is any child of a month card that holds a tv_amount view, which skips other children
     * inside the card.
     */
    private fun rows() = kids(view(R.id.list_container)).filterIsInstance<LinearLayout>()
        .flatMap { kids(it) }.filter { it.findViewById<View>(R.id.tv_amount) != null }

    private fun rowText(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** 14:30:05 on the given day, local time. */
    private fun at(y: Int, m: Int, d: Int): Long =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, 14, 30, 5) }.timeInMillis
}
