/*
 * Builds an about page: layoutRes and titleRes hand the layout and title to BaseCalcActivity, and
 * onContentReady fills the summary and appends a version caption, a contact card, a spacer and an
 * agreement card to content_container. Cards come from card(); the agreement rows come from
 * agreementRow. Vertical spacing is derived from the element_gap dimension, either whole in gap()
 * or halved in halfGap(). A tap on the contact card opens a mail app through a mailto intent. A
 * tap on an agreement row opens WebViewActivity with that row's URL and title.
 */
package com.galrivex.salarybook.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.galrivex.salarybook.BuildConfig
import com.galrivex.salarybook.R
import com.galrivex.salarybook.ui.calc.BaseCalcActivity
import com.galrivex.salarybook.ui.webview.WebViewActivity
import com.galrivex.salarybook.ui.widget.enableCardRipple

class AboutActivity : BaseCalcActivity() {
    override fun layoutRes(): Int = R.layout.activity_info_page
    override fun titleRes(): Int? = R.string.about_title

    override fun onContentReady(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_summary).apply {
            text = getString(R.string.about_content)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
        }
        // Views show in the order they are added here, so reordering these addView calls reorders
        // the page.
        val container = findViewById<LinearLayout>(R.id.content_container)
        // 版本号
        container.addView(TextView(this).apply {
            // The arc_version string is formatted with the version name from the generated build
            // configuration.
            text = getString(R.string.arc_version, BuildConfig.VERSION_NAME)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
        })
        // 联系邮箱 tile (clickable → mailto)
        container.addView(contactCard())
        // 间隔
        container.addView(gap())
        // 隐私协议 / 用户协议 tile group
        container.addView(agreementCard())
    }

    /**
     * The ripple and click listener are set on the whole card, not on the text views, so a tap
     * anywhere on the card opens the mail app.
     */
    private fun contactCard(): LinearLayout {
        val tile = card()
        tile.addView(TextView(this).apply {
            text = getString(R.string.about_contact_title)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
        })
        tile.addView(TextView(this).apply {
            text = getString(R.string.about_contact_email_label, "")
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
            // The top margin of halfGap separates the label from the title above it.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = halfGap() }
        })
        enableCardRipple(tile)
        tile.setOnClickListener { openEmailApp() }
        return tile
    }

    /**
     * Builds a card holding a title and two rows, each row opening its own URL in WebViewActivity.
     */
    private fun agreementCard(): LinearLayout {
        val tile = card()
        tile.addView(TextView(this).apply {
            text = getString(R.string.about_agreement_title)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
        })
        tile.addView(agreementRow(R.string.privacy_policy_title,
            "https://api.agreements.example/agreement/YOUR_APP_ID/privacy"))
        tile.addView(agreementRow(R.string.user_agreement_title,
            "https://api.agreements.example/agreement/YOUR_APP_ID/user"))
        return tile
    }

    /**
     * titleRes is used twice: as the row text and as the page title handed to WebViewActivity. The
     * row's height never drops below btn_height_secondary, however short the text.
     */
    private fun agreementRow(titleRes: Int, url: String): View {
        val hp = halfGap()
        return TextView(this).apply {
            text = getString(titleRes)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            gravity = Gravity.CENTER_VERTICAL
            minHeight = resources.getDimensionPixelSize(R.dimen.btn_height_secondary)
            setBackgroundResource(R.drawable.bg_btn_text)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = hp }
            // this@AboutActivity is needed because inside apply, this is the TextView, which is
            // not a Context.
            setOnClickListener { WebViewActivity.start(this@AboutActivity, url, getString(titleRes)) }
        }
    }

    /**
     * Cards are full width with wrapped height and equal card_padding on all four sides. They use
     * LinearLayout.LayoutParams because content_container is a LinearLayout.
     */
    private fun card(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_card)
        val p = resources.getDimensionPixelSize(R.dimen.card_padding)
        setPadding(p, p, p, p)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * An empty view whose only job is to take up element_gap of height between the two cards.
     */
    private fun gap(): View = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.element_gap)
        )
    }

    /**
     * Integer division truncates, so an element_gap of 15 px gives a margin of 7 px.
     */
    private fun halfGap(): Int = resources.getDimensionPixelSize(R.dimen.element_gap) / 2

    private fun openEmailApp() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("mailto:")
        )
        // If no app handles the mailto intent, startActivity throws ActivityNotFoundException. The
        // catch swallows it, so the tap does nothing and no message is shown.
        try { startActivity(intent) } catch (_: Exception) { }
    }
}
