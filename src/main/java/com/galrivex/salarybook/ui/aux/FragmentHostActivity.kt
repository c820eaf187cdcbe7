/*
 * Shows exactly one top-level fragment, chosen by an intent extra. The companion builders each set
 * EXTRA_FRAGMENT and EXTRA_TITLE. onCreate puts the title in the action bar and, on first creation
 * only, turns the fragment key into a new fragment placed in fragment_host_container.
 * compareAfterSaveIntent also writes a month-pair preset to ComparePresetStore before returning
 * its intent. Up navigation simply finishes the activity.
 */
package com.galrivex.salarybook.ui.aux

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.ComparePresetStore
import com.galrivex.salarybook.ui.main.SecurityFragment
import com.galrivex.salarybook.ui.main.SlipCompareFragment
import com.galrivex.salarybook.ui.main.SlipFragment
import com.galrivex.salarybook.ui.main.SpecialPlanFragment
import com.galrivex.salarybook.util.SystemBars

/**
 * Generic full-screen host that renders one top-level Fragment.
 *
 * The host adds a back arrow and shows the title in the ActionBar; the
 * fragment to show is chosen by the EXTRA_FRAGMENT extra.
 *
 * Usage:
 *   startActivity(FragmentHostActivity.specialIntent(context))
 */
class FragmentHostActivity : AppCompatActivity() {

    companion object {
        /**
         * The extra keys are private, so a valid intent can only come from the builder functions
         * below.
         */
        private const val EXTRA_FRAGMENT = "extra_fragment"
        private const val EXTRA_TITLE = "extra_title"

        /**
         * Each key needs a matching branch in onCreate's when, or starting the host throws.
         */
        const val FRAG_SPECIAL = "special"
        const val FRAG_SLIP = "slip"
        const val FRAG_COMPARE = "compare"
        const val FRAG_SECURITY = "security"

        /**
         * The title is resolved from the caller's context when the intent is built and travels as
         * a plain string.
         */
        fun specialIntent(context: Context): Intent =
            Intent(context, FragmentHostActivity::class.java).apply {
                putExtra(EXTRA_FRAGMENT, FRAG_SPECIAL)
                putExtra(EXTRA_TITLE, context.getString(R.string.special_host_title))
            }

        fun slipIntent(context: Context): Intent =
            Intent(context, FragmentHostActivity::class.java).apply {
                putExtra(EXTRA_FRAGMENT, FRAG_SLIP)
                putExtra(EXTRA_TITLE, context.getString(R.string.slip_host_title))
            }

        fun compareIntent(context: Context): Intent =
            Intent(context, FragmentHostActivity::class.java).apply {
                putExtra(EXTRA_FRAGMENT, FRAG_COMPARE)
                putExtra(EXTRA_TITLE, context.getString(R.string.compare_host_title))
            }

        fun securityIntent(context: Context): Intent =
            Intent(context, FragmentHostActivity::class.java).apply {
                putExtra(EXTRA_FRAGMENT, FRAG_SECURITY)
                putExtra(EXTRA_TITLE, context.getString(R.string.aux_security_title))
            }

        /**
         * Builds the compare host intent and stores the
         * (yearA, monthA, yearB, monthB) preset in ComparePresetStore.
         * The caller is expected to startActivity on the returned intent.
         */
        fun compareAfterSaveIntent(
            context: Context,
            yearA: Int, monthA: Int,
            yearB: Int, monthB: Int
        ): Intent {
            val intent = compareIntent(context)
            // The preset is written when this method runs, before the caller starts the activity.
            // The store therefore already holds it by the time the returned intent is started.
            ComparePresetStore.savePreset(yearA, monthA, yearB, monthB)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_fragment_host)

        SystemBars.applySystemBarInsets(
            findViewById(R.id.fragment_host_container), top = true, horizontal = true)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing title extra leaves the action bar title empty instead of null.
        supportActionBar?.title = intent.getStringExtra(EXTRA_TITLE) ?: ""

        // On recreation the FragmentManager restores the existing fragment. Replacing it again
        // here would create a new instance and discard the restored state.
        if (savedInstanceState == null) {
            // A missing or unrecognised key reaches error(), which throws IllegalStateException
            // and aborts onCreate.
            val fragment = when (intent.getStringExtra(EXTRA_FRAGMENT)) {
                FRAG_SPECIAL -> SpecialPlanFragment()
                FRAG_SLIP -> SlipFragment()
                FRAG_SECURITY -> SecurityFragment()
                FRAG_COMPARE -> SlipCompareFragment()
                else -> error("Unknown fragment")
            }
            // replace clears anything already in the container, so only one hosted fragment is
            // ever present.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_host_container, fragment)
                .commit()
        }
    }

    /**
     * Finishes this activity and returns to the screen below it. Returning true marks the Up press
     * as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
