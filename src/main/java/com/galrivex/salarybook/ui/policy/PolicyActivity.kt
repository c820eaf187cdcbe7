/*
 * Builds a static information page of titled cards inside the activity_info_page layout.
 * onContentReady sets the summary text, then calls addPolicy once per topic in a fixed order,
 * ending with the disclaimer card. addPolicy appends a spacer and a card to the shared
 * content_container, so the on-screen order matches the call order. Rate figures come from
 * TaxTables constants turned into text by plain.
 */
package com.galrivex.salarybook.ui.policy

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.ui.calc.BaseCalcActivity

/** 税务与公积金知识工具。 */
class PolicyActivity : BaseCalcActivity() {

    override fun layoutRes(): Int = R.layout.activity_info_page
    override fun titleRes(): Int? = R.string.policy_title

    override fun onContentReady(savedInstanceState: Bundle?) {
        val container = findViewById<LinearLayout>(R.id.content_container)
        findViewById<TextView>(R.id.tv_summary).setText(R.string.policy_intro)

        // Each call appends one card, so moving a call reorders the page; the disclaimer stays
        // last only because it is the final call.
        addPolicy(
            container,
            getString(R.string.policy_item_bonus),
            getString(R.string.policy_item_bonus_desc),
        )
        // 利率数值（%）
        addPolicy(
            container,
            getString(R.string.policy_item_lpr, plain(TaxTables.LPR_5Y)),
            getString(
                R.string.policy_item_lpr_desc,
                plain(TaxTables.HOUSING_FUND_RATE_FIRST),
                plain(TaxTables.HOUSING_FUND_RATE_SECOND),
            ),
        )
        addPolicy(
            container,
            getString(R.string.policy_item_deduction),
            getString(R.string.policy_item_deduction_desc),
        )
        addPolicy(
            container,
            getString(R.string.policy_item_retirement),
            getString(R.string.policy_item_retirement_desc),
        )
        addPolicy(
            container,
            getString(R.string.res_disclaimer),
            getString(R.string.common_disclaimer),
        )
    }

    private fun addPolicy(container: LinearLayout, title: String, desc: String) {
        // A spacer of element_gap height is inserted only when the container already holds a
        // child, so cards are separated with no leading gap above the first one.
        if (container.childCount > 0) {
            container.addView(
                Space(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        resources.getDimensionPixelSize(R.dimen.element_gap),
                    )
                },
            )
        }
        // Inside the apply blocks below, this refers to the new view, so the activity is captured
        // here to construct the child TextViews.
        val ctx = this
        container.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                val p = resources.getDimensionPixelSize(R.dimen.card_padding)
                setPadding(p, p, p, p)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                addView(
                    TextView(ctx).apply {
                        text = title
                        setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
                    },
                )
                addView(
                    TextView(ctx).apply {
                        text = desc
                        setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                        // Half of element_gap by integer division; for example, a 9 px gap gives a
                        // 4 px top margin between title and description.
                        val gap = resources.getDimensionPixelSize(R.dimen.element_gap) /
                            2
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { topMargin = gap }
                    },
                )
            },
        )
    }

    /**
     * Uses Double.toString, so 4.0 becomes "4.0" and 3.5 becomes "3.5"; this text fills the
     * placeholders of the rate strings.
     */
    private fun plain(value: Double): String = value.toString()
}
