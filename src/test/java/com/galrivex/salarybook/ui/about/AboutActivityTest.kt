/*
 * Opens the about screen the way a user does, through the archive tab's menu, and checks its rows.
 * These are the version text, a contact row that starts a mailto view intent, and two agreement
 * rows that start WebViewActivity with their titles. Every lookup goes by child index, so
 * reordering the menu or the content container breaks the test.
 */
package com.galrivex.salarybook.ui.about

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.ui.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun agreementRowsOpenWebPagesAndContactOpensMail() {
        val main = AppFlow.startMain()
        // Child 6 of the archive menu is the row that starts AboutActivity.
        main.openTab(R.id.tab_archive).requireView().findViewById<ViewGroup>(R.id.menu_container).getChildAt(6).performClick()
        val about = AppFlow.follow<AboutActivity>(main)
        val content = about.findViewById<ViewGroup>(R.id.content_container)  // version, contact, gap, agreements
        assertEquals("当前版本 1.0.1", (content.getChildAt(0) as TextView).text.toString())

        content.getChildAt(1).performClick()
        // nextStartedActivity takes the intent off the queue, so each click is read right after it
        // is made.
        val mail = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "mailto:", mail.action to mail.dataString)

        val agreements = content.getChildAt(3) as ViewGroup
        // Row 0 of the agreements group is not clicked; only rows 1 and 2 are checked.
        listOf(1 to "隐私政策", 2 to "用户协议").forEach { (row, title) ->
            agreements.getChildAt(row).performClick()
            val page = shadowOf(about).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            assertEquals(title, page.getStringExtra("extra_title"))
        }
    }
}
