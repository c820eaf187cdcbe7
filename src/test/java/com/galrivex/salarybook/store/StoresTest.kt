/*
 * Writes one value or record to each store object, reads it back, and checks that the result is
 * equal. MMKV is initialised with the test application first, and every store call below depends
 * on that order. The two one-shot stores, the compare preset and the slip focus, must return their
 * value once and then null on the next consume.
 */
package com.galrivex.salarybook.store

import com.galrivex.salarybook.tax.City
import com.galrivex.salarybook.tax.DeductionInput
import com.galrivex.salarybook.tax.RentTier
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    @Test fun storesWriteAndReadBack() {
        // This must run before any store call below, so that MMKV is set up when they read and
        // write.
        MMKV.initialize(RuntimeEnvironment.getApplication())

        CalcPrefs.monthlySalary = 23000.0
        CalcPrefs.city = City.SHENZHEN
        val deduction = DeductionInput(childCount = 2, rentEnabled = true, rentTier = RentTier.TIER_3)
        CalcPrefs.saveDeductionInput(deduction)
        assertEquals(23000.0, CalcPrefs.monthlySalary, 0.0)
        assertEquals(City.SHENZHEN, CalcPrefs.city)
        // The deduction input has to survive as a whole object, so a field that is dropped on save
        // fails the equality.
        assertEquals(deduction, CalcPrefs.loadDeductionInput())

        val entry = LedgerStore.Entry("e1", LedgerStore.Category.LABOR, 5000.0, "稿", 1L)
        LedgerStore.add(entry)
        assertEquals(listOf(entry), LedgerStore.load())

        val slip = SlipStore.MonthlySlip(2024, 3, gross = 12000.0, bonusAmount = 5000.0, bonusStandalone = false)
        SlipStore.save(slip)
        // Both sides have savedAt set to 0, so a time filled in on save cannot fail the
        // comparison.
        assertEquals(slip.copy(savedAt = 0L), SlipStore.load(2024, 3)?.copy(savedAt = 0L))

        val record = HistoryRecord("labor", "劳务", "¥1,600.00", 2L, mapOf("income" to 10000.0))
        HistoryStore.add(record)
        assertEquals(listOf(record), HistoryStore.load())

        val items = SpecialPlanStore.defaultItems().map { it.copy(enabled = true, startMonth = 4) }
        SpecialPlanStore.save(items)
        assertEquals(items, SpecialPlanStore.load())

        ComparePresetStore.savePreset(2024, 1, 2024, 2)
        ComparePresetStore.saveLastSummary("到手多了 ¥100.00")
        assertEquals(ComparePresetStore.Preset(2024, 1, 2024, 2), ComparePresetStore.consumePreset())
        // The first consume used up the preset, so a second call finds nothing, while lastSummary
        // stays readable below.
        assertNull(ComparePresetStore.consumePreset())
        assertEquals("到手多了 ¥100.00", ComparePresetStore.lastSummary())

        SlipFocusStore.save(2024, 5)
        assertEquals(2024 to 5, SlipFocusStore.consume())
        // The pair also comes back only once, which is the same read-and-clear rule as the preset.
        assertNull(SlipFocusStore.consume())
    }
}
