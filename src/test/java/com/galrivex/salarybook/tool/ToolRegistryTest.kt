/*
 * Runs every tool in ToolRegistry with each field at its default and compares one chosen result
 * row with a string worked by hand. The first assertion ties the keys of expected to the
 * registry's ids, so adding or removing a tool fails the test until the map is updated. The tax
 * rate table is then run again with an empty parameter map to read its top bracket.
 */
package com.galrivex.salarybook.tool

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToolRegistryTest {

    /** Each tool on its field defaults: (row index, expected value), worked by hand. */
    private val expected = mapOf(
        "labor" to (0 to "¥1,600.00"),              // 10000 × 0.8 × 20 %
        "manuscript" to (0 to "¥560.00"),           // 5000 × 0.8 × 0.7 × 20 %
        "royalty" to (0 to "¥1,600.00"),            // 10000 × 0.8 × 20 %
        "incidental" to (0 to "¥2,000.00"),         // 10000 × 20 %
        "dividend" to (0 to "¥4,000.00"),           // 20000 × 20 %
        "business" to (0 to "¥29,500.00"),          // 200000 × 20 % − 10500
        "amount_cn" to (0 to "壹拾贰万叁仟肆佰伍拾陆元柒角捌分"),
        "retirement_age" to (0 to "2043 年 1 月"),  // man born 1980-01: 60 years + 36 months
        "retirement_pension" to (0 to "¥2,400.00"), // 8000 × 30 years × 1 %
        "social_insurance" to (0 to "¥3,375.00"),   // Beijing 15000 × (8 + 2 + 0.5 + 12) %
        "reverse_salary" to (2 to "¥766.67"),       // 0.9 S − 990 = 15000 → (0.1 × 117200 − 2520) / 12
        "tax_rate_table" to (2 to "¥36,000.00 至 ¥144,000.00，速算扣除数 ¥2,520.00"),
        "deposit" to (0 to "¥102,600.00"),          // 100000 × (1 + 2.6 %)
        "car_loan" to (0 to "¥2,930.21"),           // annuity of 100000 at 3.5 % / 12 over 36
        "fund_withdrawal" to (0 to "¥37,500.00"),   // Beijing rent 1500 × 25 months
        "tax_calendar" to (2 to "执行至 2027-12-31"),
    )

    @Test fun everyToolComputesItsRows() {
        val ctx = RuntimeEnvironment.getApplication()
        // The ids are compared as a set, so the order of the registry does not matter, but every
        // id must appear in expected.
        assertEquals(expected.keys, ToolRegistry.all().map { it.id }.toSet())
        ToolRegistry.all().forEach { spec ->
            val rows = spec.calculator(ctx, spec.fields.associate { it.key to it.default })
            val (index, value) = expected.getValue(spec.id)
            // spec.id is the assertion message, so a failure names the tool whose row differs. Row
            // values are compared as text through toString.
            assertEquals(spec.id, value, rows[index].value.toString())
        }
        // The annual table's top bracket (row 7) has no upper limit.
        val rates = ToolRegistry.find("tax_rate_table")!!.calculator(ctx, emptyMap())
        assertEquals("超过 ¥960,000.00，速算扣除数 ¥181,920.00", rates[7].value.toString())
    }
}
