package com.galrivex.salarybook.tax

import java.util.Locale

/**
 * Money rounding & plain-language formatters shared across the tax module.
 * 舍入到分 (round half to even).
 */
object Money {
    /** Round to 2 decimal places (分), ties to even. */
    fun round(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0

    /** Convert yuan to 万 (ten-thousands) for plain-language display. 万元换算. */
    fun toWan(yuan: Double): Double = round(yuan / 10000.0)

    /**
     * Format a yuan amount as a plain-language string with thousands separators.
     * 千分位, 2-decimal option.
     */
    fun format(value: Double, withDecimals: Boolean = true): String {
        val rounded = round(value)
        val neg = rounded < 0
        val abs = kotlin.math.abs(rounded)
        // Digits are grouped from the right, so 1234567 becomes 1,234,567.
        val whole = abs.toLong().toString()
            .reversed().chunked(3).joinToString(",").reversed()
        val body = if (withDecimals) {
            // The +0.5 absorbs binary error, so 0.28999… still gives 29 cents.
            val frac = ((abs - abs.toLong()) * 100 + 0.5).toInt() % 100
            // Zero-pads single digits, so 5 cents prints as .05.
            val fs = if (frac < 10) "0$frac" else "$frac"
            "$whole.$fs"
        } else whole
        return if (neg) "-$body" else body
    }

    /**
     * Format a fractional rate as a percentage, e.g. 0.25 -> "25%".
     * 税率通俗显示.
     */
    fun formatPercent(rate: Double): String {
        // For example, 0.035 becomes 3.5 and prints as 3.5%.
        return formatPlain(round(rate * 100.0)) + "%"
    }

    /**
     * Plain number without currency symbol.
     * Strips trailing zeros so `1200.00` -> `1200`, `2115.5` -> `2115.5`.
     */
    fun formatPlain(value: Double, maxDecimals: Int = 2): String {
        if (value.isNaN() || value.isInfinite()) return "0"
        val rounded = round(value)
        // With zero or fewer decimals, the rounded value is truncated toward zero.
        if (maxDecimals <= 0) return rounded.toLong().toString()
        // Up to maxDecimals 位, then strip insignificant trailing zeros / dot.
        val raw = String.format(Locale.US, "%.${maxDecimals}f", rounded)
        // Turns 1200.00 into 1200, and a rounded negative zero ("-0") into 0.
        return raw.trimEnd('0').trimEnd('.').let { if (it == "-0") "0" else it }
    }
}
