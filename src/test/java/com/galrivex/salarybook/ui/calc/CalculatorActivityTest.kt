/*
 * Drives CalculatorActivity for the deposit tool, reached by searching the tools tab. It edits
 * fields, switches the compound select through its dialog, and saves to history. It then reopens
 * the tool to see the saved values put back into the form and the result. A second test passes an
 * unknown tool id and expects a toast and an immediate finish. Result rows and typing go through
 * helpers shared from ToolsFragmentTest.
 */
package com.galrivex.salarybook.ui.calc

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.AppFlow.openTab
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.HistoryStore
import com.galrivex.salarybook.ui.main.ToolsFragmentTest.Companion.kids
import com.galrivex.salarybook.ui.main.ToolsFragmentTest.Companion.rows
import com.galrivex.salarybook.ui.main.ToolsFragmentTest.Companion.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {

    @Test
    fun editSaveAndReopenWithTheSavedValues() {
        val tools = AppFlow.startMain().openTab(R.id.tab_tools)
        // open is a lambda so that the same search and tap can run twice. The first LinearLayout
        // in list_container is the first matching tool row.
        val open = {
            tools.requireView().findViewById<EditText>(R.id.et_search).setText("deposit")
            tools.requireView().findViewById<ViewGroup>(R.id.list_container).kids()
                .filterIsInstance<LinearLayout>().first().getChildAt(0).performClick()
            AppFlow.follow<CalculatorActivity>(tools.requireActivity())
        }
        val calc = open()
        assertEquals("存款利息", calc.findViewById<TextView>(R.id.tv_title).text.toString())
        val fields = calc.findViewById<ViewGroup>(R.id.form_container).kids()
        // The four fields are principal, rate, months and the compound select, the same keys later
        // found in the saved params.
        assertEquals(4, fields.size)
        assertEquals("¥102,600.00", total(calc))                      // 100000 × (1 + 2.6 %)
        type(fields[0], "200000")
        // Typing the principal recalculates at once: 200000 × (1 + 2.6 %) = 205200.
        assertEquals("¥205,200.00", total(calc))
        // The compound field is a select: its options come through SelectDialog.
        val selector = (fields[3] as ViewGroup).getChildAt(1) as TextView    // label, selector, box, suffix
        selector.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("单利", "复利"), (0 until dialog.listView.count).map { dialog.listView.adapter.getItem(it).toString() })
        // Position 1 is 复利, the second option listed above.
        dialog.listView.performItemClick(null, 1, 1)
        AppFlow.idle()
        assertEquals("复利", selector.text.toString())
        assertEquals("¥205,262.42", total(calc))                      // 200000 × (1 + 2.6 % / 12)^12

        calc.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(calc.getString(R.string.calc_saved_to_history), ShadowToast.getTextOfLatestToast())
        val saved = HistoryStore.load().single()
        assertEquals("deposit", saved.toolId)
        assertEquals("¥205,262.42", saved.summary)
        // The select is saved as 1.0, the position that was picked, and every other value is saved
        // as a Double.
        assertEquals(mapOf("principal" to 200000.0, "deposit_rate" to 2.6, "deposit_months" to 12.0, "compound" to 1.0), saved.params)
        // The activity is finished so that the reopened screen is a new instance that has to load
        // the saved values.
        calc.finish()

        val again = open()
        val refilled = again.findViewById<ViewGroup>(R.id.form_container).kids()
        // The restored principal shows as 200000 with no decimal part.
        assertEquals("200000", (refilled[0] as ViewGroup).kids().filterIsInstance<EditText>().single().text.toString())
        assertEquals("¥205,262.42", total(again))
    }

    @Test
    fun unknownToolToastsAndCloses() {
        val intent = CalculatorActivity.intent(RuntimeEnvironment.getApplication(), "no_such_tool")
        val calc = Robolectric.buildActivity(CalculatorActivity::class.java, intent).setup().get()
        // The activity is already finishing right after setup, so an unknown id ends it during
        // creation.
        assertTrue(calc.isFinishing)
        assertEquals(calc.getString(R.string.calc_tool_not_found), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The first result row holds the total amount, which this helper returns as text.
     */
    private fun total(calc: CalculatorActivity) = rows(calc.findViewById(R.id.result_container))[0].second
}
