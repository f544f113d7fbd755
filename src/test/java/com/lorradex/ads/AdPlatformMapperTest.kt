/*
 * Pins down AdPlatformMapper's mappings between ad network names, numeric source ids and ad type
 * labels, run under Robolectric. Names go through normalizeSourceName before getSourceId; unknown
 * names keep their case and map to a custom id, and the detail label depends on the numeric pair
 * and, for one pair, on the AdConfig given.
 */
package com.lorradex.ads

import com.lorradex.config.AdConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdPlatformMapperTest {

    @Test
    fun normalisedNameTurnsIntoItsIdAndBack() {
        // A known name is lower-cased, and its id maps back to the same normalised name.
        val name = AdPlatformMapper.normalizeSourceName("Pangle")
        assertEquals("pangle", name)
        assertEquals(1, AdPlatformMapper.getSourceId(name))
        assertEquals("pangle", AdPlatformMapper.getSourceName(AdPlatformMapper.getSourceId(name)))
        assertEquals(3, AdPlatformMapper.getSourceId(AdPlatformMapper.normalizeSourceName("GDT")))
    }

    @Test
    fun unknownSourceKeepsItsNameAndMapsToCustom() {
        // An unknown name comes back unchanged and maps to -1, which reads back as "custom"; an
        // empty name maps to 0 and back to an empty string.
        assertEquals("MyNet", AdPlatformMapper.normalizeSourceName("MyNet"))
        assertEquals(-1, AdPlatformMapper.getSourceId("MyNet"))
        assertEquals("custom", AdPlatformMapper.getSourceName(-1))
        assertEquals(0, AdPlatformMapper.getSourceId(""))
        assertEquals("", AdPlatformMapper.getSourceName(0))
    }

    @Test
    fun adTypeDetailIsNullForUnlistedCases() {
        // Pairs the mapper does not list give null rather than a default label.
        assertNull(AdPlatformMapper.getAdTypeDetail(10, 3))
        assertNull(AdPlatformMapper.getAdTypeDetail(6, 0))
        assertEquals("Interstitial", AdPlatformMapper.getAdTypeDetail(10, 1))
        assertEquals("RewardVideo", AdPlatformMapper.getAdTypeDetail(7, 0))
    }

    @Test
    fun adTypeDetailWithConfigFollowsSourceAndRender() {
        // For the same pair the label changes with the config, and a null config gives the same
        // label as the first config.
        assertEquals("Native-自渲染", AdPlatformMapper.getAdTypeDetailWithConfig(5, 4, AdConfig("baidu", 1)))
        assertEquals("Native-模板渲染", AdPlatformMapper.getAdTypeDetailWithConfig(5, 4, AdConfig("gdt", 3)))
        assertEquals("Native-自渲染", AdPlatformMapper.getAdTypeDetailWithConfig(5, 4, null))
        assertNull(AdPlatformMapper.getAdTypeDetailWithConfig(10, 0, null))
    }
}
