/*
 * Pins blend across north and the exact angles where Arrow's words and glyphs change, including
 * what null gives.
 */
package com.garritec.route

import org.junit.Assert.assertEquals
import org.junit.Test

class ArrowTest {
    @Test fun blendAcrossNorth() {
        assertEquals(-5.0, Arrow.blend(350.0, 10.0), 0.1)
        // With no earlier angle, blend returns the new one unchanged.
        assertEquals(10.0, Arrow.blend(null, 10.0), 0.0)
    }

    @Test fun wordsAndGlyphsAtTheirSectorEdges() {
        assertEquals(listOf("정면", "오른쪽 앞", "왼쪽 앞", "왼쪽", "오른쪽", "오른쪽 뒤", "뒤", ""),
            listOf(20.0, 20.1, -60.0, -60.1, 120.0, 160.0, 160.1, null).map { Arrow.where(it) })
        assertEquals(listOf("↑", "↗", "↑", "↖", "↗", "↖", "·"),
            listOf(22.49, 22.5, -22.5, -22.51, 30.0, -30.0, null).map { Arrow.dial(it) })
    }
}
