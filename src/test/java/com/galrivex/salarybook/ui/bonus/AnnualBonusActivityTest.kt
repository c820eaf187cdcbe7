/*
 * Opens the annual bonus screen from the quick-calc tab and reads its result and detail containers
 * as flat lists of text. It checks the figures shown for the default bonus when the screen opens.
 * It then types a new bonus and expects the results to redraw without any button press.
 */
package com.galrivex.salarybook.ui.bonus

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnualBonusActivityTest {

    @Test
    fun showsStandaloneTaxOfTheBonus() {
        val main = AppFlow.startMain()
        main.openTab(R.id.tab_quick).requireView().findViewById<View>(R.id.btn_bonus).performClick()
        AppFlow.idle()
        val page = AppFlow.follow<AnnualBonusActivity>(main)

        // The default bonus 60000 is computed as soon as the screen opens: 5000 a month → 10 %, 210.
        assertEquals(listOf("应纳税额", "¥5,790.00", "税后到手", "¥54,210.00", "月均额（奖金÷12）", "¥5,000.00",
            "适用税率", "10%", "速算扣除数", "¥210.00"), texts(page.findViewById(R.id.result_container)))
        // The tax is 60000 × 10 % − 210 = 5790, and the after-tax amount is 60000 − 5790 = 54210.
        assertTrue("¥60,000.00 ÷ 12 = ¥5,000.00，适用税率 10%；税额 = ¥60,000.00 × 10% − ¥210.00"
            in texts(page.findViewById(R.id.detail_container)))

        // 36000 / 12 = 3000 stays in the 3 % bracket.
        val bonusField = page.findViewById<ViewGroup>(R.id.form_container).getChildAt(0) as ViewGroup
        (0 until bonusField.childCount).map(bonusField::getChildAt).filterIsInstance<EditText>().single().setText("36000")
        // Odd indexes hold the values and even indexes the labels. Here 36000 × 3 % = 1080 and
        // 36000 − 1080 = 34920.
        assertEquals(listOf("¥1,080.00", "¥34,920.00", "¥3,000.00", "3%", "¥0.00"),
            texts(page.findViewById(R.id.result_container)).filterIndexed { i, _ -> i % 2 == 1 })
    }

    /**
     * This walks the views depth-first in child order. An EditText is also a TextView, so typed
     * text is included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
