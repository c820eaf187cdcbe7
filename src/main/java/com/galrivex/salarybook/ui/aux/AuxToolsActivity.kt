/*
 * Shows a menu of tool shortcuts. Each Entry pairs a title and a description string resource with
 * a lambda that starts another screen. onCreate sets up edge-to-edge drawing and the layout, then
 * inflates one view_mine_menu_item row per entry into aux_menu, separated by thin dividers. The
 * list order decides the row order on screen.
 */
package com.galrivex.salarybook.ui.aux

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.MortgageInput
import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.ui.calc.CalculatorActivity
import com.galrivex.salarybook.ui.mortgage.MortgageDetailActivity
import com.galrivex.salarybook.ui.settlement.SettlementActivity
import com.galrivex.salarybook.ui.widget.enableCardRipple
import com.galrivex.salarybook.util.SystemBars

/**
 * 辅助工具. Reuses the Mine-tab style menu cards (view_mine_menu_item).
 */
class AuxToolsActivity : AppCompatActivity() {

    /**
     * action runs only when its row is tapped, so anything it reads is read at tap time.
     */
    private data class Entry(val title: Int, val desc: Int, val action: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_aux_tools)
        SystemBars.applySystemBarInsets(findViewById(R.id.aux_menu), top = true, horizontal = true)
        supportActionBar?.title = getString(R.string.aux_tools_title)

        val menu = findViewById<LinearLayout>(R.id.aux_menu)

        val items = listOf(
            Entry(R.string.aux_security_title, R.string.aux_security_desc) {
                startActivity(FragmentHostActivity.securityIntent(this))
            },
            Entry(R.string.aux_mortgage_title, R.string.aux_mortgage_desc) {
                // CalcPrefs values are read on each tap, so the latest saved loan amount and years
                // are used. The rate is always TaxTables.LPR_5Y.
                val input = MortgageInput(CalcPrefs.loanAmount, TaxTables.LPR_5Y, CalcPrefs.loanYears)
                startActivity(MortgageDetailActivity.intent(this, input, equalPayment = true))
            },
            Entry(R.string.aux_rate_title, R.string.aux_rate_desc) {
                // This entry and the next two differ only in the string key passed to
                // CalculatorActivity.intent.
                startActivity(CalculatorActivity.intent(this, "tax_rate_table"))
            },
            Entry(R.string.aux_calendar_title, R.string.aux_calendar_desc) {
                startActivity(CalculatorActivity.intent(this, "tax_calendar"))
            },
            Entry(R.string.aux_amount_title, R.string.aux_amount_desc) {
                startActivity(CalculatorActivity.intent(this, "amount_cn"))
            },
            Entry(R.string.settlement_title, R.string.settlement_page_intro) {
                startActivity(Intent(this, SettlementActivity::class.java))
            }
        )

        val inflater = LayoutInflater.from(this)
        /**
         * A divider is added before every row except the first, so four entries give three
         * dividers and none at the edges.
         */
        items.forEachIndexed { index, entry ->
            // 0.5dp 细实心分割线，单灰色
            if (index > 0) {
                menu.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (0.5f * resources.displayMetrics.density).toInt()
                    )
                    setBackgroundColor(getColor(R.color.divider))
                })
            }
            // Passing menu as parent with attachToRoot false lets the XML layout params resolve
            // against the LinearLayout. The row is added by hand only after its text and listener
            // are set.
            val row = inflater.inflate(R.layout.view_mine_menu_item, menu, false)
            row.findViewById<TextView>(R.id.tv_title).setText(entry.title)
            row.findViewById<TextView>(R.id.tv_summary).setText(entry.desc)
            enableCardRipple(row)
            row.setOnClickListener { entry.action() }
            menu.addView(row)
        }
    }
}
