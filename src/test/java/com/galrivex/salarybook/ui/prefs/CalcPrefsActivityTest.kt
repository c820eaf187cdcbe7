/*
 * Tests the calculation preferences screen, found in the Archive menu by the entry whose first
 * text equals arc_prefs_title, so the menu order does not matter. Each field edit is written to
 * CalcPrefs at once and the result rows are drawn again. Choosing a city replaces the fund rate
 * with that city's rate. Reset asks for confirmation, restores the defaults, shows a toast and
 * finishes, and typed values survive recreation. Helpers address fields by their child index in
 * form_container.
 */
package com.galrivex.salarybook.ui.prefs

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.City
import com.galrivex.salarybook.ui.deduction.DeductionActivity
import com.galrivex.salarybook.ui.main.SecurityFragmentTest.Companion.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Calculation preferences, from the Archive tab's menu. */
@RunWith(RobolectricTestRunner::class)
class CalcPrefsActivityTest {

    private lateinit var activity: CalcPrefsActivity

    @Before
    fun setUp() {
        val archive = AppFlow.startMain().openTab(R.id.tab_archive)
        val menu = archive.requireView().findViewById<LinearLayout>(R.id.menu_container)
        (0 until menu.childCount).map(menu::getChildAt)
            .single { texts(it).firstOrNull() == archive.getString(R.string.arc_prefs_title) }.performClick()
        activity = AppFlow.follow(archive.requireActivity())
    }

    @Test
    fun editsAreSavedAtOnce() {
        // Field 3 shows the fund rate as a percentage.
        assertEquals("12", field(3).text.toString())
        field(0).setText("20000")
        assertEquals(20000.0, CalcPrefs.monthlySalary, 0.0)
        // Personal social insurance of 4,500 is 22.5 % of the 20,000 salary.
        assertEquals(listOf("城市社保基数范围", "¥6,821.00 ~ 35,283.00", "公积金个人比例", "12%", "个人社保（月）", "¥4,500.00"),
            results().take(6))

        (form().getChildAt(2) as ViewGroup).getChildAt(1).performClick() // city selector → 上海
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        // Lets the city choice take effect before CalcPrefs and the form are read.
        AppFlow.idle()
        assertEquals(City.SHANGHAI, CalcPrefs.city)
        // The city choice overwrites the saved rate with Shanghai's 7 % and changes the base range
        // shown.
        assertEquals(0.07, CalcPrefs.housingFundRate, 1e-9)
        assertEquals("7", field(3).text.toString())
        assertEquals("¥7,310.00 ~ 36,953.00", results()[1])

        field(3).setText("10")
        field(1).setText("3000")
        assertEquals(0.10, CalcPrefs.housingFundRate, 1e-9)
        assertEquals(3000.0, CalcPrefs.socialInsuranceMonthly, 0.0)
        // A typed social amount replaces the computed one, and the source row then says the manual
        // amount is used.
        assertEquals(listOf("10%", "个人社保（月）", "¥3,000.00", "社保来源", "使用手动填写的金额"), results().subList(3, 8))
    }

    @Test
    fun deductionOpensAndResetAsksThenCloses() {
        activity.findViewById<View>(R.id.btn_deduction).performClick()
        AppFlow.follow<DeductionActivity>(activity)

        // Changed directly in CalcPrefs so the reset has a value other than the default to undo.
        CalcPrefs.monthlySalary = 20000.0
        activity.findViewById<View>(R.id.btn_reset).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.idle()
        // Reset puts the salary back to 15,000.
        assertEquals(15000.0, CalcPrefs.monthlySalary, 0.0)
        assertEquals(activity.getString(R.string.prefs_reset_done), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun typedValuesSurviveRecreation() {
        field(0).setText("20000")
        field(1).setText("3000")
        // Rebuilds the activity with the same intent and recreates it; both typed fields must come
        // back with their text.
        activity = Robolectric.buildActivity(CalcPrefsActivity::class.java, activity.intent).setup().recreate().get()
        assertEquals("20000" to "3000", field(0).text.toString() to field(1).text.toString())
    }

    private fun form() = activity.findViewById<LinearLayout>(R.id.form_container)

    private fun field(i: Int) = (form().getChildAt(i) as ViewGroup)
        .let { f -> (0 until f.childCount).map(f::getChildAt).filterIsInstance<EditText>().single() }

    private fun results() = texts(activity.findViewById(R.id.result_container))
}
