/*
 * Opens the special additional deduction page from the quick-calc tab and works its item switches,
 * fields and totals. The main activity is paused through reflection while the page is on top and
 * resumed afterwards, so the quick-calc tab reloads its deduction field as it would on return. The
 * tests cover syncing the monthly total into CalcPrefs, the loan–rent exclusion and the
 * yearly-only illness amount, and switch state kept across recreation. Items and totals are found
 * by child index and shared view ids, so the page's item order must match the helpers.
 */
package com.galrivex.salarybook.ui.deduction

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.ContinuingEduType
import com.galrivex.salarybook.tax.DeductionInput
import com.galrivex.salarybook.ui.main.MainActivity
import com.galrivex.salarybook.ui.widget.FormFieldView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ActivityReflector
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.reflector.Reflector.reflector

/** Items in page order: 0 infant, 1 child, 2 continuing education, 3 illness, 4 loan, 5 rent, 6 elderly. */
@RunWith(RobolectricTestRunner::class)
class DeductionActivityTest {

    /**
     * main and page are set inside each test before any helper reads them.
     */
    private lateinit var main: MainActivity
    private lateinit var page: Activity

    /** Launcher → quick-calc tab → btn_deduction; the main screen pauses while the page is on top. */
    private fun openFromQuickCalc(): View {
        main = AppFlow.startMain()
        val quick = main.openTab(R.id.tab_quick).requireView()
        quick.findViewById<View>(R.id.btn_deduction).performClick()
        AppFlow.idle()
        // follow builds the page separately and leaves main resumed. This pause makes the later
        // resume behave like a normal return.
        reflector(ActivityReflector::class.java, main).performPause()
        return quick
    }

    @Test
    fun syncedTotalReachesQuickCalc() {
        val quick = openFromQuickCalc()
        page = AppFlow.follow<DeductionActivity>(main)
        edit(1).setText("1")
        toggle(6).performClick()
        AppFlow.idle()
        // One child gives 2000 a month.
        assertEquals("每月扣除 ¥2,000.00", subtotal(1))
        // The elderly item shows 3000 with its other fields at their defaults.
        assertEquals("每月扣除 ¥3,000.00", subtotal(6))
        // The monthly total is 2000 + 3000 = 5000, the annual total is 5000 × 12 = 60000, and the
        // annual-only total is 0.
        assertEquals(listOf("¥5,000.00", "¥60,000.00", "¥0.00"), totals().take(3))

        page.findViewById<View>(R.id.btn_sync).performClick()
        assertEquals("专项附加扣除已同步", ShadowToast.getTextOfLatestToast())
        // Syncing also closes the page, so the page is finishing once the toast appears.
        assertTrue(page.isFinishing)
        assertEquals(5000.0, CalcPrefs.loadDeductionMonthlyTotal(), 0.0)

        // Back on the main screen, the quick-calc tab reads the new monthly total (third field).
        reflector(ActivityReflector::class.java, main).performResume(false, "back")
        AppFlow.idle()
        val special = (quick.findViewById<ViewGroup>(R.id.form_container).getChildAt(2) as ViewGroup)
        // The third field shows the synced total as 5000, with no decimals.
        assertEquals("5000", (0 until special.childCount).map(special::getChildAt).filterIsInstance<EditText>().single().text.toString())
    }

    @Test
    fun loanExcludesRentAndIllnessCountsOnlyYearly() {
        openFromQuickCalc()
        page = AppFlow.follow<DeductionActivity>(main)
        toggle(4).performClick()
        toggle(5).performClick()
        toggle(3).performClick()
        edit(3).setText("40000")
        AppFlow.idle()
        val warning = page.findViewById<TextView>(R.id.tv_warning)
        assertEquals(View.VISIBLE, warning.visibility)
        assertEquals(page.getString(R.string.deduction_mutual_exclusion), warning.text.toString())
        // The rent subtotal goes blank once the loan excludes it.
        assertEquals("", subtotal(5))
        // 40000 self-paid − 15000 → 25000, yearly only: monthly 1000 (loan), annual 12000 + 25000.
        assertEquals("年度扣除 ¥25,000.00（汇算时扣除）", subtotal(3))
        // The annual total is 1000 × 12 + 25000 = 37000.
        assertEquals(listOf("¥1,000.00", "¥37,000.00", "¥25,000.00"), totals().take(3))

        item(0).findViewById<View>(R.id.iv_help).performClick()
        AppFlow.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The help icon opens an AlertDialog whose message is the policy text for that item.
        assertEquals(page.getString(R.string.deduction_policy_infant),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()

        page.findViewById<View>(R.id.btn_sync).performClick()
        val saved = CalcPrefs.loadDeductionInput()
        // Rent is saved as off while the loan is on, even after its switch was clicked.
        assertEquals(listOf(true, false, 40000.0), listOf(saved.housingLoanEnabled, saved.rentEnabled, saved.medicalSelfPaid))
    }

    @Test
    fun recreationKeepsTheSwitches() {
        // This stored input is the state the page must load when it opens, with continuing
        // education on.
        CalcPrefs.saveDeductionInput(DeductionInput(continuingEduType = ContinuingEduType.CERTIFICATE, elderlySharedMonthly = 0.0))
        openFromQuickCalc()
        // The page is built from main's started intent instead of through follow, so the
        // controller is kept for recreate.
        val controller = Robolectric.buildActivity(DeductionActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        page = controller.get()
        assertTrue(toggle(2).isChecked)
        toggle(2).performClick()
        toggle(4).performClick()
        toggle(6).performClick()
        item(6).findViewById<FormFieldView>(R.id.field_input).setValue(1.0) // shared: 1500
        // recreate destroys the page and builds a new one, which then has to restore its own
        // state.
        page = controller.recreate().get()
        // Every item's switch shares one id: only the page's own state may restore them.
        assertEquals(listOf(false, true, true), listOf(toggle(2), toggle(4), toggle(6)).map { it.isChecked })
        // The total is 1000 for the loan + 1500 shared elderly = 2500, since continuing education
        // is now off.
        assertEquals("¥2,500.00", totals()[0])
    }

    private fun item(index: Int) = page.findViewById<ViewGroup>(R.id.items_container).getChildAt(index)

    private fun toggle(index: Int) = item(index).findViewById<SwitchCompat>(R.id.switch_enabled)

    private fun subtotal(index: Int) = item(index).findViewById<TextView>(R.id.tv_item_subtotal).text.toString()

    private fun edit(index: Int): EditText {
        // field_input holds exactly one EditText; single fails if there are none or more than one.
        val field = item(index).findViewById<ViewGroup>(R.id.field_input)
        return (0 until field.childCount).map(field::getChildAt).filterIsInstance<EditText>().single()
    }

    /** Values of the total rows: monthly, annual, annual-only, … */
    private fun totals(): List<String> {
        val rows = page.findViewById<ViewGroup>(R.id.total_container)
        // Only ViewGroup children count as total rows, and the second child of each row holds the
        // value.
        return (0 until rows.childCount).map(rows::getChildAt).filterIsInstance<ViewGroup>()
            .map { (it.getChildAt(1) as TextView).text.toString() }
    }
}
