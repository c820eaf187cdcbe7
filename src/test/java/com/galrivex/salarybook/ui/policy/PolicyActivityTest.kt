/*
 * Opens the policy screen from the fifth entry of the Archive menu and checks the text of the LPR
 * card. The container holds the cards with spacers between them, so the second card, the LPR one,
 * sits at child index 2.
 */
package com.galrivex.salarybook.ui.policy

import android.view.ViewGroup
import android.widget.TextView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyActivityTest {

    @Test
    fun policyCardsShowRatesAsPublished() {
        val main = AppFlow.startMain()
        main.openTab(R.id.tab_archive).requireView().findViewById<ViewGroup>(R.id.menu_container).getChildAt(4).performClick()
        val policy = AppFlow.follow<PolicyActivity>(main)
        val cards = policy.findViewById<ViewGroup>(R.id.content_container)
        // Cards with spacers between them: bonus, LPR, deductions, retirement, disclaimer.
        assertEquals(9, cards.childCount)
        val lpr = cards.getChildAt(2) as ViewGroup
        assertEquals("5 年期以上 LPR：3.5%", (lpr.getChildAt(0) as TextView).text.toString())
        assertEquals("商业房贷利率在 LPR 基础上加减点确定；5 年以上公积金贷款利率首套 2.85%、二套 3.325%。",
            (lpr.getChildAt(1) as TextView).text.toString())
    }
}
