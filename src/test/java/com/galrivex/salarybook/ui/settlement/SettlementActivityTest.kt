/*
 * Drives the annual settlement screen, opened from the last entry of the auxiliary tools menu. The
 * test types all nine fields in order, then reads the result rows as a label-to-value map together
 * with the verdict line. Changing only the prepaid tax field shows the verdict moving from tax
 * owed, to even, to a refund.
 */
package com.galrivex.salarybook.ui.settlement

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.R
import com.galrivex.salarybook.ui.aux.AuxToolsActivityTest
import com.galrivex.salarybook.ui.main.ToolsFragmentTest.Companion.kids
import com.galrivex.salarybook.ui.main.ToolsFragmentTest.Companion.rows
import com.galrivex.salarybook.ui.main.ToolsFragmentTest.Companion.type
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettlementActivityTest {

    @Test
    fun labourCountsOnceAndTheVerdictFollowsThePrepaidTax() {
        val aux = AuxToolsActivityTest.open()
        aux.findViewById<ViewGroup>(R.id.aux_menu).kids().last().performClick()
        val screen = AppFlow.follow<SettlementActivity>(aux)
        assertEquals("年度汇算", screen.findViewById<TextView>(R.id.tv_title).text.toString())
        val fields = screen.findViewById<ViewGroup>(R.id.form_container).kids()
        assertEquals(9, fields.size)
        // salary, labour, manuscript, royalty, social, special, other, donation, prepaid
        listOf("120000", "10000", "0", "0", "0", "0", "0", "0", "0").forEachIndexed { i, v -> type(fields[i], v) }
        val verdict = screen.findViewById<TextView>(R.id.tv_verdict)
        // Calls rows again each time because the result rows are redrawn after every edit. toMap
        // keeps only the last value of any repeated label.
        val result = { rows(screen.findViewById(R.id.result_container)).toMap() }
        // 120000 + 10000 × 0.8 = 128000; − 60000 = 68000 at 10 % − 2520 = 4280
        assertEquals("¥128,000.00", result()["综合所得收入额"])
        assertEquals("¥68,000.00", result()["应纳税所得额"])
        assertEquals("预计需补税 ¥4,280.00", verdict.text.toString())
        // Prepaid tax equal to the 4,280 due means nothing is owed and nothing is refunded.
        type(fields[8], "4280")
        assertEquals("无需退税也无需补税", verdict.text.toString())
        type(fields[8], "5000")
        // Paying 5,000 against 4,280 due gives a 720 refund.
        assertEquals("预计可退税 ¥720.00", verdict.text.toString())
        assertEquals("¥720.00", result()["应退税额"])
    }
}
