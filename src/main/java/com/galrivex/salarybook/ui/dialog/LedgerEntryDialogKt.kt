/*
 * A top-level helper, visible to Java under a fixed class name, that creates the entry dialog,
 * attaches the save callback and shows it in one call.
 */
@file:JvmName("LedgerEntryDialogKt")

package com.galrivex.salarybook.ui.dialog

import android.content.Context

import com.galrivex.salarybook.store.LedgerStore

/** 顶层便捷函数: 创建并显示记账条目弹窗 */
fun showLedgerEntryDialog(
    context: Context,
    existing: LedgerStore.Entry? = null,
    onSaved: (LedgerStore.Entry) -> Unit
) {
    LedgerEntryDialog(context, existing).apply {
        this.onSaved = onSaved
    }.show()
}
