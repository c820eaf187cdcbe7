/*
 * Describes one calculator input field. Unless overridden, a field is an enabled amount in yuan
 * that defaults to 0.0 and has no options.
 */
package com.galrivex.salarybook.tool

import com.galrivex.salarybook.R

data class FieldSpec(
    val key: String,
    val labelRes: Int,
    val type: FieldType = FieldType.AMOUNT,
    val hint: String = "",
    val default: Double = 0.0,
    val options: List<SelectOption> = emptyList(),
    val suffixRes: Int = R.string.unit_yuan,
    val enabled: Boolean = true
)
