/*
 * Pairs a numeric Double value with the label shown for it, as listed in FieldSpec.options.
 */
package com.galrivex.salarybook.tool

data class SelectOption(val value: Double, val label: String)
