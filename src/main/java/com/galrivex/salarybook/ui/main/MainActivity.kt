/*
 * Hosts six bottom-navigation tabs, each a fragment that lives in one shared container and is
 * switched by hiding and showing rather than replacing. onCreate sets up insets and binds each tab
 * view's click to switchTab. On first launch it shows the tab named in the intent; after
 * recreation it restores the saved tab id and only refreshes the highlight. currentTabId is shared
 * by switchTab, onSaveInstanceState and updateNavSelection. Optional year and month extras are
 * handed to SlipFocusStore.
 */
package com.galrivex.salarybook.ui.main

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.SlipFocusStore
import com.galrivex.salarybook.ui.widget.BottomNavTabView
import com.galrivex.salarybook.util.SystemBars

class MainActivity : AppCompatActivity() {

    /**
     * The id serves as both the BottomNavTabView's view id and the key switchTab receives. The tag
     * lets the FragmentManager find the fragment again, and the factory runs only on a tab's first
     * visit.
     */
    private data class Tab(
        val id: Int,
        val tag: String,
        val iconRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment
    )

    /**
     * Updated on every switch and written to saved state so recreation keeps the same tab.
     */
    private var currentTabId: Int = R.id.tab_quick

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)

        // 内容容器处理顶部 inset，底导航处理底部 inset
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.fragment_container), top = true, asPadding = true)
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.bottom_nav_bar), bottom = true, asPadding = true)

        TABS.forEach { tab ->
            val tabView = findViewById<BottomNavTabView>(tab.id)
            tabView.bind(tab.iconRes, getString(tab.labelRes))
            tabView.setOnClickListener {
                switchTab(tab.id)
            }
        }

        // Read on every creation but only used when there is no saved state, so after a rotation
        // the saved tab wins over the intent.
        val requestedTab = intent.getIntExtra(EXTRA_TAB_ID, R.id.tab_quick)
        if (savedInstanceState == null) {
            switchTab(requestedTab)
        } else {
            // The FragmentManager restores the fragments with their hidden or shown state, so only
            // the nav highlight needs restoring here.
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_quick)
            updateNavSelection(currentTabId)
        }

        // 传入了有效年月时，记录需要聚焦的工资条月份
        val focusYear = intent.getIntExtra(EXTRA_SLIP_YEAR, 0)
        val focusMonth = intent.getIntExtra(EXTRA_SLIP_MONTH, 0)
        // A missing extra reads as 0, so year 0 or month 0 is skipped, and so is month 13.
        if (focusYear > 0 && focusMonth in 1..12) {
            SlipFocusStore.save(focusYear, focusMonth)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    /**
     * Public entry point for callers outside the activity; it behaves exactly like a tab click.
     */
    fun switchToTab(tabId: Int) {
        switchTab(tabId)
    }

    private fun switchTab(tabId: Int) {
        // An id that matches no Tab makes tagFor return null, so the call does nothing.
        val targetTag = tagFor(tabId) ?: return
        val targetFragment = supportFragmentManager.findFragmentByTag(targetTag)
        // Re-tapping the visible current tab is a no-op; an existing but hidden fragment still
        // goes through the transaction.
        if (targetFragment?.isVisible == true && currentTabId == tabId) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        // Hide every other existing tab fragment, not only the current one, so exactly one stays
        // visible. Hidden tabs drop to STARTED, so a tab shown again runs onResume and refreshes.
        ALL_TAGS.forEach { tag ->
            supportFragmentManager.findFragmentByTag(tag)?.let { f ->
                if (f !== targetFragment) transaction.hide(f).setMaxLifecycle(f, Lifecycle.State.STARTED)
            }
        }
        // The first visit builds the fragment from its factory; later visits reuse the same
        // instance, so its state survives switching.
        if (targetFragment == null) {
            transaction.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            transaction.show(targetFragment).setMaxLifecycle(targetFragment, Lifecycle.State.RESUMED)
        }
        // commit is asynchronous, so currentTabId and the highlight update before the fragments
        // actually change.
        transaction.commit()
        currentTabId = tabId
        updateNavSelection(tabId)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        TABS.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).isSelected = (tab.id == selectedTabId)
        }
    }

    private fun createFragment(tabId: Int): Fragment {
        // The error is unreachable from switchTab, because tagFor has already rejected unknown
        // ids.
        return TABS.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = TABS.firstOrNull { it.id == tabId }?.tag

    companion object {
        const val EXTRA_TAB_ID = "extra_tab_id"
        const val EXTRA_SLIP_YEAR = "extra_slip_year"
        const val EXTRA_SLIP_MONTH = "extra_slip_month"
        private const val KEY_TAB_ID = "key_tab_id"

        private val TABS = listOf(
            Tab(
                R.id.tab_quick,
                "tag_quick",
                R.drawable.ic_tab_quick,
                R.string.tab_quick
            ) { QuickCalcFragment() },
            Tab(
                R.id.tab_ledger,
                "tag_ledger",
                R.drawable.ic_tab_ledger,
                R.string.tab_ledger
            ) { LedgerFragment() },
            Tab(
                R.id.tab_bonus,
                "tag_bonus",
                R.drawable.ic_tab_bonus,
                R.string.tab_bonus
            ) { BonusCompareFragment() },
            Tab(
                R.id.tab_security,
                "tag_security",
                R.drawable.ic_tab_shield,
                R.string.tab_security
            ) { SecurityFragment() },
            Tab(
                R.id.tab_tools,
                "tag_tools",
                R.drawable.ic_tab_tools,
                R.string.tab_tools
            ) { ToolsFragment() },
            Tab(
                R.id.tab_archive,
                "tag_archive",
                R.drawable.ic_tab_archive,
                R.string.tab_archive
            ) { ArchiveFragment() }
        )

        /**
         * Derived from TABS, so a newly added Tab is automatically hidden by switchTab's loop.
         */
        private val ALL_TAGS = TABS.map { it.tag }
    }
}
