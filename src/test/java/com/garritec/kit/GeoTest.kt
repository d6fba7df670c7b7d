/*
 * Checks signed turns across north, snapping and direction on a line bent north then east, and how
 * distances are spoken.
 */
package com.garritec.kit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GeoTest {
    @Test fun deltaTakesTheShortWayAcrossNorth() {
        assertEquals(20.0, Geo.delta(350.0, 10.0), 1e-9)
        assertEquals(-20.0, Geo.delta(10.0, 350.0), 1e-9)
        // Exactly 180 stays positive, since delta subtracts 360 only above 180.
        assertEquals(180.0, Geo.delta(0.0, 180.0), 1e-9)
        assertEquals(350.0, Geo.norm(-10.0), 1e-9)
    }

    @Test fun snapAndHeadingOnABentLine() {
        val a = Geo.At(37.0, 127.0); val b = Geo.At(37.001, 127.0); val c = Geo.At(37.001, 127.001)
        val line = listOf(a, b, c)  // 111 m north, then 89 m east
        // The point lies 0.0005 degrees of latitude north of the east segment, over its middle, so
        // it snaps there.
        val s = Geo.snap(Geo.At(37.0015, 127.0005), line)
        assertEquals(Geo.meters(a, b) + Geo.meters(b, c) / 2, s.along, 0.5)
        assertEquals(55.6, s.off, 0.5)
        assertEquals(200.0, Geo.length(line), 1.0)
        assertEquals(0.0, Geo.heading(line, 50.0)!!, 0.1)
        assertEquals(90.0, Geo.heading(line, 150.0)!!, 0.1)
        // A line of one repeated point has only a zero-length segment, which heading skips.
        assertNull(Geo.heading(listOf(a, a), 0.0))
    }

    @Test fun distancesAsSaid() {
        assertEquals("80m", Geo.say(80.4))
        assertEquals("1.2km", Geo.say(1234.0))
    }
}
