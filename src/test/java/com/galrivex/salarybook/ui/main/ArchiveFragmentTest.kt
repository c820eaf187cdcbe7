/*
 * Drives the archive tab of a freshly started main activity through Robolectric and checks what it
 * shows and what it starts. The account test covers the whole login round trip: LoginActivity is
 * launched for a result, the test stores a login in UserPrefs, delivers the result, and then logs
 * out through a confirm dialog. The stats test seeds SlipStore, ComparePresetStore and
 * HistoryStore before the tab is opened, so the tab's first render already reads them. It then
 * checks the counters, the slip card, the day-grouped history list and clearing that list. The
 * menu test maps each row to the activity it starts, and checks the feedback mail intent both with
 * and without an app that can handle it.
 */
package com.galrivex.salarybook.ui.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.ComparePresetStore
import com.galrivex.salarybook.store.HistoryRecord
import com.galrivex.salarybook.store.HistoryStore
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.ui.about.AboutActivity
import com.galrivex.salarybook.ui.aux.AuxToolsActivity
import com.galrivex.salarybook.ui.calc.CalculatorActivity
import com.galrivex.salarybook.ui.login.LoginActivity
import com.galrivex.salarybook.ui.policy.PolicyActivity
import com.galrivex.salarybook.ui.prefs.CalcPrefsActivity
import com.galrivex.salarybook.ui.slip.SlipDetailActivity
import com.galrivex.salarybook.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArchiveFragmentTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own main
     * activity from AppFlow.startMain.
     */
    private val main = AppFlow.startMain()

    /**
     * Reads the text of a TextView found by id under this view, as a plain String.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Presses the positive button of the most recent AlertDialog, then idles AppFlow so that work
     * posted by the click has run before the next assertion.
     */
    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.idle()
    }

    @Test
    fun accountCardLogsInThroughLoginScreenAndLogsOut() {
        // With no login stored, the card shows the logged-out text and hides the logout button.
        val view = main.openTab(R.id.tab_archive).requireView()
        assertEquals("未登录", view.text(R.id.tv_user_info))
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_logout).visibility)

        view.findViewById<View>(R.id.ll_account).performClick()
        // The card starts LoginActivity for a result, so the intent is taken from the for-result
        // queue rather than the plain started-activity queue.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        // The login is stored before the result is delivered, so whatever the result handling
        // reads from UserPrefs is already there.
        UserPrefs.saveLogin("token", "13812345678", "小明")
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("extra_login_success", true))
        AppFlow.idle()
        // The phone number 13812345678 keeps its first three and last four digits, which gives
        // 138****5678.
        assertEquals("小明 · 138****5678", view.text(R.id.tv_user_info))
        assertEquals("", view.text(R.id.tv_login_hint))

        view.findViewById<View>(R.id.btn_logout).performClick()
        // The logout button alone does not log out; the state changes only after the dialog is
        // confirmed.
        confirmLatestDialog()
        assertFalse(UserPrefs.isLoggedIn())
        assertEquals("未登录", view.text(R.id.tv_user_info))
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statsSlipCardsAndHistory() {
        // Seeds one May 2025 slip with gross 20000, a compare summary, and two history records one
        // minute and three days old.
        SlipStore.save(SlipStore.MonthlySlip(2025, 5, gross = 20000.0))
        ComparePresetStore.saveLastSummary("到手多了 ¥100.00")
        val now = System.currentTimeMillis()
        HistoryStore.add(HistoryRecord("labor", "劳务报酬", "个税 ¥440.00", now - 60_000, mapOf("income" to 3000.0)))
        HistoryStore.add(HistoryRecord("gone", "旧工具", "—", now - 3 * 86_400_000L, emptyMap()))
        val view = main.openTab(R.id.tab_archive).requireView()

        // The calc count equals the two history records that were added.
        assertEquals("2", view.text(R.id.tv_stat_calc))
        assertEquals("1", view.text(R.id.tv_stat_ledger))
        assertEquals("¥0.00", view.text(R.id.tv_stat_refund))
        assertEquals("上次对比：到手多了 ¥100.00", view.text(R.id.tv_last_compare))

        val cards = view.findViewById<ViewGroup>(R.id.slip_list_container)
        assertEquals("2025年5月 · 税前 ¥20,000.00 · 个税 ¥996.00", cards.getChildAt(0).text(R.id.tv_summary))
        cards.getChildAt(0).performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(SlipDetailActivity::class.java.name, detail.component!!.className)

        // Headers by day, then the items: today, (record), this week, (record).
        val records = view.findViewById<ViewGroup>(R.id.record_container)
        // The history list alternates between day headers and records: a header at child 0, its
        // record at 1, the next header at 2 and its record at 3.
        assertEquals(listOf("今天", "近一周"), listOf(0, 2).map { (records.getChildAt(it) as TextView).text.toString() })
        assertEquals("1分钟前", records.getChildAt(1).text(R.id.tv_time))
        records.getChildAt(1).findViewById<View>(R.id.btn_reuse).performClick()
        val reuse = shadowOf(main).nextStartedActivity
        assertEquals(CalculatorActivity::class.java.name, reuse.component!!.className)
        assertEquals("labor", reuse.getStringExtra(CalculatorActivity.EXTRA_TOOL_ID))
        // The second record's tool id "gone" matches no calculator tool, so reuse shows the
        // not-found toast instead of starting an activity.
        records.getChildAt(3).findViewById<View>(R.id.btn_reuse).performClick()
        assertEquals(main.getString(R.string.calc_tool_not_found), ShadowToast.getTextOfLatestToast())

        // Clearing needs the dialog to be confirmed; afterwards the store, the list and the calc
        // counter are all empty, and the empty hint is visible.
        view.findViewById<View>(R.id.btn_clear_records).performClick()
        confirmLatestDialog()
        assertTrue(HistoryStore.load().isEmpty())
        assertEquals(0, records.childCount)
        assertEquals("0", view.text(R.id.tv_stat_calc))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_record_empty).visibility)
    }

    @Test
    fun menuRowsAndFeedbackMail() {
        val view = main.openTab(R.id.tab_archive).requireView()
        assertEquals("当前版本 1.0.1", view.text(R.id.tv_version))
        val menu = view.findViewById<ViewGroup>(R.id.menu_container)
        val targets = listOf(AuxToolsActivity::class.java, CalcPrefsActivity::class.java,
            PolicyActivity::class.java, AboutActivity::class.java)
        // Rows are clicked at even child indices 0, 2, 4 and 6, and each click must start the
        // paired activity class.
        targets.forEachIndexed { i, cls ->
            menu.getChildAt(i * 2).performClick()
            assertEquals(cls.name, shadowOf(main).nextStartedActivity.component!!.className)
        }

        // Child 8 is the feedback row. It sends an ACTION_VIEW mailto intent with only a subject,
        // and the subject carries the app version.
        menu.getChildAt(8).performClick()
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:?subject=" + android.net.Uri.encode("薪税账本意见反馈（版本 1.0.1）"), mail.dataString)

        // No mail app: the start fails and a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // Robolectric's checkActivities(true) makes the second start fail because no activity
        // resolves the mailto intent, and the fragment answers that with a toast.
        menu.getChildAt(8).performClick()
        assertEquals("未找到可用的邮件应用", ShadowToast.getTextOfLatestToast())
    }
}
