/*
 * Groups tools into three categories, each holding a string resource for its title.
 */
package com.galrivex.salarybook.tool

import com.galrivex.salarybook.R

enum class ToolCategory(val titleRes: Int) {
    TAX(R.string.category_tax),
    FINANCE(R.string.category_finance),
    DAILY(R.string.category_daily)
}
