/*
 * Builds the archive screen: an account card, counts and a settlement figure, up to twelve recent
 * pay slips, time-grouped calculation history and a fixed menu. onViewCreated binds the lateinit
 * views and wires the clicks once. onResume re-reads every store and rebuilds the dynamic lists,
 * so data changed in screens launched from here is current on return. Each refresh method clears
 * its container before adding views, and returns early when no view exists. Login goes through an
 * activity-result launcher that refreshes only the account card, and the logout and clear dialogs
 * refresh just the parts their change affects.
 */
package com.galrivex.salarybook.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galrivex.salarybook.BuildConfig
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.store.ComparePresetStore
import com.galrivex.salarybook.store.HistoryRecord
import com.galrivex.salarybook.store.HistoryStore
import com.galrivex.salarybook.store.LedgerStore
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.tax.ComprehensiveIncomeCalculator
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SettlementInput
import com.galrivex.salarybook.tax.SlipCalculator
import com.galrivex.salarybook.tool.ToolRegistry
import com.galrivex.salarybook.ui.about.AboutActivity
import com.galrivex.salarybook.ui.aux.AuxToolsActivity
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import com.galrivex.salarybook.ui.calc.CalculatorActivity
import com.galrivex.salarybook.ui.login.LoginActivity
import com.galrivex.salarybook.ui.policy.PolicyActivity
import com.galrivex.salarybook.ui.prefs.CalcPrefsActivity
import com.galrivex.salarybook.ui.slip.SlipDetailActivity
import com.galrivex.salarybook.ui.widget.enableCardRipple
import com.galrivex.salarybook.util.UserPrefs
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 档案页：账户、统计、工资条、计算记录与菜单 */
class ArchiveFragment : Fragment() {

    private lateinit var accountCard: LinearLayout
    private lateinit var userInfo: TextView
    private lateinit var loginHint: TextView
    private lateinit var logoutButton: TextView
    private lateinit var statCalc: TextView
    /**
     * Filled by refreshStats with the number of saved pay slips from SlipStore, not with a ledger
     * count.
     */
    private lateinit var statLedger: TextView
    /**
     * Shows the settlement taxPayable from refreshStats, or a "none" string when there are no
     * slips and no ledger entries.
     */
    private lateinit var statRefund: TextView
    private lateinit var tvLastCompare: TextView

    /**
     * Holds time-group headers and history items, and is rebuilt from scratch by refreshRecords.
     */
    private lateinit var recordContainer: LinearLayout
    private lateinit var recordEmpty: TextView
    private lateinit var clearRecords: TextView

    private lateinit var menuContainer: LinearLayout
    private lateinit var slipListContainer: LinearLayout
    private lateinit var slipEmpty: TextView

    /**
     * Lazy because requireContext only works once the fragment is attached. The first access comes
     * from buildMenu in onViewCreated.
     */
    private val inflater: LayoutInflater by lazy { LayoutInflater.from(requireContext()) }

    /**
     * Registered as a field initializer because an activity-result launcher must be registered
     * before the fragment reaches STARTED. Registering later, in a click handler, would throw.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK &&
            result.data?.getBooleanExtra(LoginActivity.EXTRA_LOGIN_SUCCESS, false) == true
        ) {
            // Runs only when the login screen returns RESULT_OK and also sets the success extra to
            // true. A plain back press or a missing extra leaves the card unchanged.
            refreshLoginState()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_archive, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        accountCard = view.findViewById(R.id.ll_account)
        userInfo = view.findViewById(R.id.tv_user_info)
        loginHint = view.findViewById(R.id.tv_login_hint)
        logoutButton = view.findViewById(R.id.btn_logout)
        statCalc = view.findViewById(R.id.tv_stat_calc)
        statLedger = view.findViewById(R.id.tv_stat_ledger)
        statRefund = view.findViewById(R.id.tv_stat_refund)
        tvLastCompare = view.findViewById(R.id.tv_last_compare)
        recordContainer = view.findViewById(R.id.record_container)
        recordEmpty = view.findViewById(R.id.tv_record_empty)
        clearRecords = view.findViewById(R.id.btn_clear_records)
        menuContainer = view.findViewById(R.id.menu_container)
        slipListContainer = view.findViewById(R.id.slip_list_container)
        slipEmpty = view.findViewById(R.id.tv_slip_empty)

        // The whole card is clickable. It opens the logout confirmation when logged in and the
        // login screen otherwise, so it acts the same as the logout button when a session exists.
        enableCardRipple(accountCard)
        accountCard.setOnClickListener {
            if (UserPrefs.isLoggedIn()) showLogoutConfirm() else goLogin()
        }
        logoutButton.setOnClickListener { showLogoutConfirm() }

        clearRecords.setOnClickListener { confirmClearRecords() }

        // The menu is static, so it is built once per view, unlike the lists refreshed in
        // onResume.
        buildMenu()

        view.findViewById<TextView>(R.id.btn_slip_hub).setOnClickListener {
            startActivity(FragmentHostActivity.slipIntent(requireContext()))
        }
        view.findViewById<TextView>(R.id.btn_compare_hub).setOnClickListener {
            startActivity(FragmentHostActivity.compareIntent(requireContext()))
        }

        // Shows the build's version name through a formatted string resource.
        view.findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.arc_version, BuildConfig.VERSION_NAME)
    }

    override fun onResume() {
        super.onResume()
        // The four refreshes are independent. Each reloads its own store, so their order doesn't
        // change what is shown.
        refreshLoginState()
        refreshStats()
        refreshSlipList()
        refreshRecords()
    }

    private fun refreshLoginState() {
        // Guards the lateinit views, because this is also reached from the login result and dialog
        // callbacks, which can fire when no view exists.
        view ?: return
        if (UserPrefs.isLoggedIn()) {
            // Shows the masked phone, prefixed with the nickname and a separator only when a
            // nickname is set.
            val phone = UserPrefs.maskPhone(UserPrefs.getUserPhone())
            val nickname = UserPrefs.getNickname()
            userInfo.text = if (nickname.isNotEmpty()) "$nickname · $phone" else phone
            loginHint.text = ""
            logoutButton.visibility = View.VISIBLE
        } else {
            userInfo.setText(R.string.arc_not_logged_in)
            loginHint.setText(R.string.arc_login_now)
            logoutButton.visibility = View.GONE
        }
    }

    private fun goLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun showLogoutConfirm() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.arc_logout_confirm_title)
            .setMessage(R.string.arc_logout_confirm_message)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                UserPrefs.clear()
                // Redraws only the account card after clearing the user prefs. History, slips and
                // stats are not touched by logout.
                refreshLoginState()
                Toast.makeText(requireContext(), R.string.arc_logout_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun refreshStats() {
        view ?: return
        // The calculation count is simply the size of the loaded history list.
        val history = HistoryStore.load()
        val slips = SlipStore.loadAll()
        statCalc.text = history.size.toString()
        statLedger.text = slips.size.toString()

        val ledger = LedgerStore.load()
        // Summarizes the ledger using the configured number of paid months. Its settlementIncluded
        // total becomes the annual income for the settlement.
        val summary = LedgerStore.summarize(ledger, CalcPrefs.monthsPaid)
        // Annual social insurance is the monthly preference times 12, e.g. 1,000 per month gives
        // 12,000 for the year.
        val settlement = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(
                salaryIncome = summary.settlementIncluded,
                socialInsuranceAnnual = CalcPrefs.socialInsuranceMonthly * 12.0
            )
        )
        // The computed figure is shown whenever slips or ledger entries exist, even if the ledger
        // itself is empty.
        statRefund.text = if (slips.isEmpty() && ledger.isEmpty()) {
            getString(R.string.arc_stat_refund_none)
        } else {
            "\u00a5" + Money.format(settlement.taxPayable)
        }

        val lastCompare = ComparePresetStore.lastSummary()
        // A blank summary, including one of only whitespace, shows the placeholder instead of the
        // formatted text.
        tvLastCompare.text = if (lastCompare.isBlank()) {
            getString(R.string.arc_last_compare_none)
        } else {
            getString(R.string.arc_last_compare, lastCompare)
        }
    }

    private fun refreshRecords() {
        view ?: return
        val records = HistoryStore.load()
        // The empty hint and the clear button are mutually exclusive: exactly one is visible.
        recordEmpty.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        clearRecords.visibility = if (records.isEmpty()) View.GONE else View.VISIBLE
        // Cleared before the empty check, so clearing history also removes the items drawn
        // earlier.
        recordContainer.removeAllViews()
        if (records.isEmpty()) return

        // Records are bucketed in load order. Within a group they keep that order, and the linked
        // map's own key order is ignored because headers follow GROUP_ORDER.
        val grouped = linkedMapOf<TimeGroup, MutableList<HistoryRecord>>()
        for (record in records) {
            grouped.getOrPut(groupOf(record.timestamp)) { mutableListOf() }.add(record)
        }
        // Iterating GROUP_ORDER fixes the header order as today, yesterday, week, earlier,
        // whatever order the records arrive in.
        for (group in GROUP_ORDER) {
            val list = grouped[group] ?: continue
            if (list.isEmpty()) continue
            val header = TextView(requireContext()).apply {
                setText(group.titleRes)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                // The header padding is given in dp and converted to pixels, e.g. 10 dp at density
                // 2.0 becomes 20 px.
                setPadding(0, dp(10), 0, dp(4))
            }
            recordContainer.addView(header)
            for (record in list) {
                recordContainer.addView(createHistoryItem(record))
            }
        }
    }

    private fun createHistoryItem(record: HistoryRecord): View {
        val item = inflater.inflate(R.layout.view_history_item, recordContainer, false)
        item.findViewById<TextView>(R.id.tv_title).text = record.title
        item.findViewById<TextView>(R.id.tv_summary).text = record.summary
        // Relative time is computed when the list is built, so it changes only on the next
        // refresh.
        item.findViewById<TextView>(R.id.tv_time).text = relativeTime(record.timestamp)
        item.findViewById<TextView>(R.id.btn_reuse).setOnClickListener {
            reuse(record)
        }
        return item
    }

    private fun reuse(record: HistoryRecord) {
        // Uses the nullable context so a tap after detachment does nothing instead of throwing.
        val ctx = context ?: return
        // Looks up the tool by the record's toolId. A record whose tool is no longer registered
        // gets a toast instead of a launch.
        val tool = ToolRegistry.find(record.toolId)
        if (tool == null) {
            Toast.makeText(ctx, R.string.calc_tool_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        // Only the tool id is passed to the calculator, not the record's title or summary.
        startActivity(CalculatorActivity.intent(ctx, tool.id))
    }

    private fun confirmClearRecords() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.arc_record_clear)
            .setMessage(R.string.arc_record_clear_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                HistoryStore.clear()
                // Stats are refreshed as well because the calculation count comes from the same
                // history store.
                refreshRecords()
                refreshStats()
                Toast.makeText(requireContext(), R.string.arc_record_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun refreshSlipList() {
        view ?: return
        // At most the first 12 slips, in the order loadAll returns them, become cards. The empty
        // hint still depends on the full list.
        val slips = SlipStore.loadAll()
        slipEmpty.visibility = if (slips.isEmpty()) View.VISIBLE else View.GONE
        slipListContainer.removeAllViews()
        for (slip in slips.take(12)) {
            // Each slip is run through SlipCalculator to get this month's tax and net take-home
            // for its card.
            val computed = SlipCalculator.compute(slip)
            val item = LayoutInflater.from(requireContext())
                .inflate(R.layout.view_arc_slip_card, slipListContainer, false)
            item.findViewById<TextView>(R.id.tv_title).text =
                getString(R.string.slip_year_month, slip.year, slip.month)
            item.findViewById<TextView>(R.id.tv_summary).text = getString(
                R.string.arc_slip_card,
                slip.year,
                slip.month,
                Money.format(slip.gross),
                Money.format(computed.taxThisMonth)
            )
            item.findViewById<TextView>(R.id.tv_net).text =
                "¥" + Money.format(computed.netTakeHome)
            enableCardRipple(item)
            // The card opens the slip detail screen, identified only by the slip's year and month.
            item.setOnClickListener {
                startActivity(
                    SlipDetailActivity.intent(requireContext(), slip.year, slip.month)
                )
            }
            slipListContainer.addView(item)
        }
    }

    private fun buildMenu() {
        val entries = listOf(
            MenuEntry(
                titleRes = R.string.arc_aux_tools_title,
                summaryRes = R.string.arc_aux_tools_desc
            ) { startActivity(Intent(requireContext(), AuxToolsActivity::class.java)) },
            MenuEntry(
                titleRes = R.string.arc_prefs_title,
                summaryRes = R.string.arc_prefs_desc
            ) { startActivity(Intent(requireContext(), CalcPrefsActivity::class.java)) },
            MenuEntry(
                titleRes = R.string.arc_policy_title,
                summaryRes = R.string.arc_policy_desc
            ) { startActivity(Intent(requireContext(), PolicyActivity::class.java)) },
            MenuEntry(
                titleRes = R.string.arc_about_title,
                summaryRes = R.string.arc_about_desc
            ) { startActivity(Intent(requireContext(), AboutActivity::class.java)) },
            MenuEntry(
                titleRes = R.string.arc_feedback_title,
                summaryRes = R.string.arc_feedback_desc
            ) { sendFeedbackMail() }
        )
        // Cleared first so that a repeated call cannot duplicate the entries.
        menuContainer.removeAllViews()
        entries.forEachIndexed { index, entry ->
            if (index > 0) menuContainer.addView(divider())
            menuContainer.addView(createMenuItem(entry))
        }
    }

    /** 跳转系统邮件客户端发送反馈（mailto） */
    private fun sendFeedbackMail() {
        val subject = getString(R.string.feedback_mail_subject, BuildConfig.VERSION_NAME)
        try {
            // The mailto URI has no recipient and carries only the subject, which Uri.encode
            // escapes so spaces and non-ASCII text survive.
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("mailto:?subject=${Uri.encode(subject)}"))
            )
        } catch (e: Exception) {
            // Covers the case where no app handles the mailto intent, which surfaces as an
            // exception from startActivity.
            Toast.makeText(requireContext(), R.string.feedback_no_mail_app, Toast.LENGTH_SHORT).show()
        }
    }

    private fun createMenuItem(entry: MenuEntry): View {
        val item = inflater.inflate(R.layout.view_mine_menu_item, menuContainer, false)
        item.findViewById<TextView>(R.id.tv_title).setText(entry.titleRes)
        item.findViewById<TextView>(R.id.tv_summary).setText(entry.summaryRes)
        enableCardRipple(item)
        // Each row runs the lambda stored in its MenuEntry, so adding a menu item needs only a new
        // entry in buildMenu.
        item.setOnClickListener { entry.onClick() }
        return item
    }

    private fun groupOf(timestamp: Long): TimeGroup {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { timeInMillis = timestamp }
        // The arguments are now and the record's time, so a future timestamp gives a negative
        // count and falls into EARLIER.
        val diffDays = daysBetween(now, target)
        return when {
            // Counts calendar days, not 24-hour spans: a record at 23:59 seen at 00:01 the next
            // day is YESTERDAY.
            diffDays == 0 -> TimeGroup.TODAY
            diffDays == 1 -> TimeGroup.YESTERDAY
            // Two to six calendar days back counts as this week, a rolling window rather than the
            // calendar week.
            diffDays in 2..6 -> TimeGroup.THIS_WEEK
            else -> TimeGroup.EARLIER
        }
    }

    /**
     * Works on clones because the Calendar setters mutate in place, and the caller's instances
     * must stay unchanged.
     */
    private fun daysBetween(later: Calendar, earlier: Calendar): Int {
        val a = later.clone() as Calendar
        val b = earlier.clone() as Calendar
        listOf(a, b).forEach {
            // Both times are truncated to local midnight, so only the calendar date matters.
            it.set(Calendar.HOUR_OF_DAY, 0)
            it.set(Calendar.MINUTE, 0)
            it.set(Calendar.SECOND, 0)
            it.set(Calendar.MILLISECOND, 0)
        }
        val millis = a.timeInMillis - b.timeInMillis
        // Rounding rather than truncating absorbs days that are 23 or 25 hours long. Midnight to
        // midnight across a 23-hour day is 0.958 days, which rounds to 1.
        return Math.round(millis / (24.0 * 60 * 60 * 1000)).toInt()
    }

    private fun relativeTime(timestamp: Long): String {
        // Measured in elapsed milliseconds, unlike the calendar-day grouping, e.g. a diff of
        // 150,000 ms shows as 2 minutes ago.
        val diff = System.currentTimeMillis() - timestamp
        val minute = 60_000L
        val hour = 60 * minute
        val day = 24 * hour
        return when {
            diff < minute -> getString(R.string.time_just_now)
            diff < hour -> getString(R.string.time_minutes_ago, (diff / minute).toInt())
            // Anything under 24 hours is shown in whole hours, truncated, e.g. 5 h 50 min shows as
            // 5.
            diff < day -> getString(R.string.time_hours_ago, (diff / hour).toInt())
            else -> SimpleDateFormat("M月d日", Locale.getDefault()).format(Date(timestamp))
        }
    }

    /**
     * Creates a plain view with the divider color, spanning the width.
     */
    private fun divider(): View {
        return View(requireContext()).apply {
            setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.divider))
            // The height of 1 is raw pixels, not dp, so the line stays one pixel thick at any
            // density.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1
            )
        }
    }

    /**
     * Truncates toward zero, so fractional pixel results are dropped.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Pairs two string resources with the action run when the row is tapped.
     */
    private class MenuEntry(
        val titleRes: Int,
        val summaryRes: Int,
        val onClick: () -> Unit
    )

    /**
     * Each group carries the string resource used for its header in the history list.
     */
    private enum class TimeGroup(val titleRes: Int) {
        TODAY(R.string.arc_group_today),
        YESTERDAY(R.string.arc_group_yesterday),
        THIS_WEEK(R.string.arc_group_week),
        EARLIER(R.string.arc_group_earlier)
    }

    companion object {
        /**
         * Sets the display order of history headers. A group missing here would never be shown,
         * even if records fall into it.
         */
        private val GROUP_ORDER = listOf(
            TimeGroup.TODAY,
            TimeGroup.YESTERDAY,
            TimeGroup.THIS_WEEK,
            TimeGroup.EARLIER
        )
    }
}
