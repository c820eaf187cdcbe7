/*
 * Shows one stored salary slip as a list of labelled amounts, with delete and edit actions. The
 * slip is chosen by the year and month in the launching intent. onCreate loads the slip from
 * SlipStore, runs SlipCalculator on it to get the tax and net pay, and inflates one row per amount
 * into the detail_lines container. Delete removes the stored slip and closes the screen. Edit
 * records the year and month in SlipFocusStore, opens the slip editor host and then closes.
 */
package com.galrivex.salarybook.ui.slip

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.SlipFocusStore
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SlipCalculator
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import com.galrivex.salarybook.util.SystemBars

class SlipDetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_YEAR = "year"
        private const val EXTRA_MONTH = "month"

        /**
         * This builds the launch intent with both extras, and onCreate needs both of them to find
         * the slip.
         */
        fun intent(context: Context, year: Int, month: Int): Intent =
            Intent(context, SlipDetailActivity::class.java)
                .putExtra(EXTRA_YEAR, year)
                .putExtra(EXTRA_MONTH, month)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_slip_detail)
        SystemBars.applySystemBarInsets(findViewById(android.R.id.content), top = true, horizontal = true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.slip_detail_title)

        // A missing extra reads as 0 and is passed to SlipStore.load as is.
        val year = intent.getIntExtra(EXTRA_YEAR, 0)
        val month = intent.getIntExtra(EXTRA_MONTH, 0)
        // If no slip is stored for that month, the activity finishes before any view is filled,
        // and return leaves onCreate at once.
        val slip = SlipStore.load(year, month) ?: run {
            finish()
            return
        }
        val result = SlipCalculator.compute(slip)

        findViewById<TextView>(R.id.tv_detail_title).text =
            getString(R.string.slip_year_month, year, month)

        val lines = findViewById<LinearLayout>(R.id.detail_lines)
        val inflater = LayoutInflater.from(this)
        // Rows appear in list order: the slip's own inputs first, then the computed tax and net
        // take-home. Each value is formatted by Money.format behind a yuan sign.
        listOf(
            R.string.slip_line_gross to slip.gross,
            R.string.slip_line_pension to slip.pensionPersonal,
            R.string.slip_line_medical to slip.medicalPersonal,
            R.string.slip_line_unemployment to slip.unemploymentPersonal,
            R.string.slip_line_housing to slip.housingFundPersonal,
            R.string.slip_line_special to slip.specialDeductionMonthly,
            R.string.slip_line_other to slip.otherDeductionMonthly,
            R.string.slip_line_bonus to slip.bonusAmount,
            R.string.slip_line_tax to result.taxThisMonth,
            R.string.slip_line_net to result.netTakeHome
        ).forEach { (labelRes, value) ->
            val row = inflater.inflate(R.layout.view_slip_line_row, lines, false)
            row.findViewById<TextView>(R.id.tv_label).setText(labelRes)
            row.findViewById<TextView>(R.id.tv_value).text =
                "¥${Money.format(value)}"
            row.isClickable = false
            lines.addView(row)
        }

        findViewById<TextView>(R.id.btn_delete).setOnClickListener {
            SlipStore.delete(year, month)
            Toast.makeText(this, R.string.slip_detail_deleted, Toast.LENGTH_SHORT).show()
            finish()
        }
        findViewById<TextView>(R.id.btn_edit).setOnClickListener {
            // slipIntent is given no year or month, so the month to edit is left in SlipFocusStore
            // before the host starts.
            SlipFocusStore.save(year, month)
            startActivity(
                FragmentHostActivity.slipIntent(this)
            )
            // Finishing takes this screen off the back stack, so its figures are not shown again
            // after editing without being reloaded.
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
