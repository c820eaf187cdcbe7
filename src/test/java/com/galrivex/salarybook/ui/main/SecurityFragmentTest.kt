/*
 * Robolectric tests that drive the Security tab of the main screen through its views and compare
 * the shown text with expected calculation results. setUp opens the main activity on this tab and
 * keeps its root view in a shared field that every helper reads. The helpers find a form field by
 * its child index in a form layout, then take the single EditText inside it. Typing and clicking
 * both call AppFlow.idle() afterwards, so pending work settles before any assertion reads the
 * screen. The companion's texts flattens a view tree into strings and is also imported by other
 * test classes.
 */
package com.galrivex.salarybook.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.City
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Security tab: social insurance, fund withdrawal and retirement modes. */
@RunWith(RobolectricTestRunner::class)
class SecurityFragmentTest {

    /**
     * Set in setUp and set again by a test that changes preferences first, because the view built
     * in setUp reflects the preferences as they were when it was built.
     */
    private lateinit var root: View

    @Before
    fun setUp() {
        root = AppFlow.startMain().openTab(R.id.tab_security).requireView()
    }

    @Test
    fun socialInsuranceForBeijing() {
        // Field 1 shows the housing fund rate as a percentage, so a 12 % default reads "12".
        assertEquals("12", fieldText(R.id.social_form, 1))
        // With the 15,000 base, the employer side comes to 5,775, which is 38.5 % of 15,000.
        // Pension alone is 1,200 personal and 2,400 employer, or 8 % and 16 % of 15,000.
        assertEquals("个人每月缴纳 ¥3,375.00 ｜ 单位每月缴纳 ¥5,775.00", text(R.id.tv_social_summary))
        click(R.id.btn_expand_social)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.panel_social_breakdown).visibility)
        val table = texts(root.findViewById(R.id.social_table))
        assertTrue(table.containsAll(listOf("养老保险", "个人 ¥1,200.00 ｜ 单位 ¥2,400.00", "¥15,000.00", "¥5,775.00，约为月薪的 38.5%")))

        // A 5000 base in field 0 makes the screen show the base-clamp warning text and makes that
        // warning visible.
        type(R.id.social_form, 0, "5000")
        assertEquals(root.context.getString(R.string.sec_social_base_clamp), text(R.id.tv_social_warning))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tv_social_warning).visibility)
    }

    @Test
    fun cityTapFollowsTheCityRateUntilTheUserTypesOne() {
        // Preferences are written before the tab is rebuilt on the next line, so the rebuilt form
        // starts from this saved 12 % rate.
        CalcPrefs.housingFundRate = 0.12 // saved on the preferences page
        root = AppFlow.startMain().openTab(R.id.tab_security).requireView()
        // A chip tap stores the city in CalcPrefs and replaces the rate with that city's rate: 7
        // for Shanghai, then 12 for Hangzhou.
        chip(City.SHANGHAI).performClick()
        assertEquals(City.SHANGHAI, CalcPrefs.city)
        assertEquals("7", fieldText(R.id.social_form, 1))
        chip(City.HANGZHOU).performClick()
        assertEquals("12", fieldText(R.id.social_form, 1))
        // Once the user types a rate, later chip taps leave it alone, so Beijing keeps 10 instead
        // of its own rate.
        type(R.id.social_form, 1, "10")
        chip(City.BEIJING).performClick()
        assertEquals("10", fieldText(R.id.social_form, 1))
        // Dropping the rate from 12 % to 10 % removes 2 % of 15,000, which is 300, from each side:
        // 3,375 becomes 3,075 and 5,775 becomes 5,475.
        assertEquals("个人每月缴纳 ¥3,075.00 ｜ 单位每月缴纳 ¥5,475.00", text(R.id.tv_social_summary))
    }

    @Test
    fun fundWithdrawal() {
        // The fund mode card shows the fund panel and hides the social panel.
        click(R.id.card_mode_fund)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.panel_fund).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.panel_social).visibility)
        assertEquals(listOf("可提取总额", "¥37,500.00", "每月可提取额度", "¥1,500.00", "所在城市", "北京"),
            texts(root.findViewById(R.id.fund_result)))
        (root.findViewById<LinearLayout>(R.id.fund_form).getChildAt(2) as ViewGroup).getChildAt(1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2) // 离职提取
        // Lets the dialog's selection take effect before the result rows are read.
        AppFlow.idle()
        // With this withdrawal type the middle row changes from a monthly limit to a lump sum, and
        // the total rises from 37,500 to 50,000.
        assertEquals(listOf("可提取总额", "¥50,000.00", "一次性提取", "¥50,000.00", "所在城市", "北京"),
            texts(root.findViewById(R.id.fund_result)))
    }

    @Test
    fun retirement() {
        click(R.id.card_mode_retire)
        // For birth year 1980 the expected retirement moves from January 2040 to January 2043, a
        // 36-month delay. The yearly pension is the monthly 4,500 × 12 = 54,000.
        type(R.id.retire_form, 0, "1980")
        val rows = texts(root.findViewById(R.id.retire_result))
        assertEquals(listOf("预计退休时间", "2043年1月", "原法定退休时间", "2040年1月", "延迟时长", "36 个月",
            "基础养老金（月）", "¥4,500.00", "基础养老金（年）", "¥54,000.00", "距退休还有"), rows.take(11))
        // The remaining time depends on today's date, so only its unit suffix is checked.
        assertTrue(rows[11].endsWith(" 个月"))
    }

    /**
     * City chips are tagged with their City value, so they can be found by tag instead of by
     * position.
     */
    private fun chip(city: City) = root.findViewById<LinearLayout>(R.id.ll_cities).findViewWithTag<View>(city)

    /**
     * Form child i must hold exactly one EditText, otherwise single() throws and the test fails.
     */
    private fun field(form: Int, i: Int) = (root.findViewById<LinearLayout>(form).getChildAt(i) as ViewGroup)
        .let { f -> (0 until f.childCount).map(f::getChildAt).filterIsInstance<EditText>().single() }

    private fun fieldText(form: Int, i: Int) = field(form, i).text.toString()

    private fun type(form: Int, i: Int, s: String) { field(form, i).setText(s); AppFlow.idle() }

    private fun click(id: Int) { root.findViewById<View>(id).performClick(); AppFlow.idle() }

    private fun text(id: Int) = root.findViewById<TextView>(id).text.toString()

    companion object {
        /** Texts of every TextView under [v], in layout order. */
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
