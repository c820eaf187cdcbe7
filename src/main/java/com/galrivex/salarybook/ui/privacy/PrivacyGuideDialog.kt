/*
 * Shows a consent dialog built from an inflated layout that cannot be cancelled by back press or
 * outside tap. Two text links open the privacy policy and user agreement in a web view. The agree
 * button's enabled state follows the checkbox. Agree and disagree each dismiss the dialog before
 * calling their callback. After the dialog is shown, a posted check caps the scroll area at a
 * share of screen height, but only when its content is taller than that.
 */
package com.galrivex.salarybook.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.galrivex.salarybook.R
import com.galrivex.salarybook.ui.webview.WebViewActivity

/** 开屏隐私引导：协议链接 + 同意/拒绝。 */
object PrivacyGuideDialog {

    /** 文案块最大高度上限（屏幕高度占比）。 */
    private const val MAX_HEIGHT_RATIO = 0.62f

    /**
     * Because the dialog is built non-cancelable, back press and outside taps do not close it;
     * each of the two buttons dismisses first and then runs its callback.
     */
    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit
    ) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://api.example/agreement/YOUR_AGREEMENT_ID/privacy",
                activity.getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://api.example/agreement/YOUR_AGREEMENT_ID/user",
                activity.getString(R.string.user_agreement_title)
            )
        }

        val checkbox = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<TextView>(R.id.btn_agree)
        // Only later checkbox changes toggle the button here, so the button's initial enabled
        // state comes from the layout.
        checkbox.setOnCheckedChangeListener { _, checked -> btnAgree.isEnabled = checked }

        val dialog = MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_TaxCalc_Dialog)
            .setView(view)
            .setCancelable(false)
            .create()

        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()

        // 显示后测量内容实际高度：未超上限时保持自适应，仅在超出时封顶（保留滚动）。
        val scroll = view.findViewById<ScrollView>(R.id.sv_content)
        // Posted so it runs after the shown dialog has been laid out and measuredHeight holds a
        // real value. Example: on a 2000 px tall screen maxPx is 1240, so 1500 px of content is
        // capped at 1240 while 900 px keeps its wrapping height.
        scroll.post {
            val maxPx = (activity.resources.displayMetrics.heightPixels * MAX_HEIGHT_RATIO).toInt()
            val content = scroll.getChildAt(0)
            // A missing child counts as height 0, so the scroll view is left uncapped.
            if ((content?.measuredHeight ?: 0) > maxPx) {
                val lp = scroll.layoutParams
                lp.height = maxPx
                scroll.layoutParams = lp
            }
        }
    }
}
