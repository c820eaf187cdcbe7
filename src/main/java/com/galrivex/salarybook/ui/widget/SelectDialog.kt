package com.galrivex.salarybook.ui.widget

import android.content.Context
import com.galrivex.salarybook.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** 单选列表弹窗：点选即回调并关闭。 */
object SelectDialog {
    fun show(
        context: Context,
        title: CharSequence,
        items: List<CharSequence>,
        selectedIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setSingleChoiceItems(items.toTypedArray(), selectedIndex) { dialog, which ->
                onSelected(which)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
