/*
 * Builds the shared skeleton for calculator screens. onCreate enables edge-to-edge drawing,
 * inflates the subclass layout, and pads the toolbar top and the scroll content bottom for the
 * system bars. It then makes a tap on the toolbar close the screen, fills the optional title and
 * subtitle, and finally hands over to onContentReady. Subclasses use bindFormField from there to
 * append input fields, and each field reports its changes through its own callback.
 */
package com.galrivex.salarybook.ui.calc

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tool.FieldSpec
import com.galrivex.salarybook.tool.FieldType
import com.galrivex.salarybook.tool.SelectOption
import com.galrivex.salarybook.ui.widget.FormFieldView
import com.galrivex.salarybook.util.SystemBars

/**
 * 计算器页骨架：子类提供布局，可选标题与副标题，并在内容就绪后填充表单。
 */
abstract class BaseCalcActivity : AppCompatActivity() {

    /**
     * The layout may omit toolbar, scroll_content, tv_title or tv_summary, because onCreate looks
     * each of them up with a null check.
     */
    protected abstract fun layoutRes(): Int

    /**
     * Returning null leaves whatever text the layout already gives tv_title and tv_summary.
     */
    protected open fun titleRes(): Int? = null
    protected open fun subtitleRes(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        // The content must be set before any findViewById call below, or every lookup would return
        // null.
        setContentView(layoutRes())
        findViewById<View>(R.id.toolbar)?.let { toolbar ->
            SystemBars.applySystemBarInsets(toolbar, top = true, asPadding = true)
        }
        findViewById<View>(R.id.scroll_content)?.let { scrollContent ->
            SystemBars.applySystemBarInsets(scrollContent, bottom = true, asPadding = true)
        }
        // The whole toolbar view is the click target, so a tap anywhere on it finishes the
        // activity.
        findViewById<View>(R.id.toolbar)?.setOnClickListener { finish() }
        titleRes()?.let { findViewById<TextView>(R.id.tv_title)?.setText(it) }
        subtitleRes()?.let { findViewById<TextView>(R.id.tv_summary)?.setText(it) }
        // Runs last, so subclasses see a fully inflated and titled layout when they build their
        // forms.
        onContentReady(savedInstanceState)
    }

    protected abstract fun onContentReady(savedInstanceState: Bundle?)

    /**
     * containerId must name a LinearLayout in the current layout. The default value becomes both
     * the spec default and the initial value shown.
     */
    protected fun bindFormField(
        containerId: Int,
        key: String,
        labelRes: Int,
        type: FieldType = FieldType.AMOUNT,
        hint: String = "",
        default: Double = 0.0,
        suffixRes: Int = R.string.unit_yuan,
        options: List<SelectOption> = emptyList(),
        onChanged: (Double) -> Unit,
    ): FormFieldView {
        val container = findViewById<LinearLayout>(containerId)
        val view = FormFieldView(this).apply {
            onValueChanged = onChanged
            bind(
                FieldSpec(
                    key = key,
                    labelRes = labelRes,
                    type = type,
                    hint = hint,
                    default = default,
                    options = options,
                    suffixRes = suffixRes,
                ),
                default,
            )
        }
        // Fields are appended after existing children, so the order of calls decides the on-screen
        // order. Each field fills the width and wraps its height.
        container.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return view
    }
}
