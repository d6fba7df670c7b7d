/*
 * Checks Aim's offset rules: compass readings set and then nudge the offset, while walking counts
 * only good, long enough steps and then outranks the compass until it goes STALE.
 */
package com.garritec.kit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class AimTest {
    @Test fun compassSetsTheOffsetThenPullsItGently() {
        assertNull(Aim.heading(Aim.State(), 0.0))
        val s = Aim.compass(Aim.State(), 30.0, 100.0, 0)
        assertEquals(100.0, Aim.heading(s, 30.0)!!, 1e-9)
        assertEquals(Aim.Trust.COMPASS, Aim.trust(s, 0))
        // Offset 70 moves 5% of the way toward 90, to 71, so yaw 30 gives 101.
        assertEquals(101.0, Aim.heading(Aim.compass(s, 30.0, 120.0, 1), 30.0)!!, 1e-9)
    }

    @Test fun walkingSetsTheHeadingOutranksTheCompassAndGoesStale() {
        var s = Aim.walked(Aim.State(), Geo.At(37.0, 127.0), 5.0, 0.0, 0)
        val east = Geo.At(37.0, 127.0002)  // 18 m on
        s = Aim.walked(s, Geo.At(37.0, 127.00005), 5.0, 0.0, 1000)  // 4 m: too short a step
        s = Aim.walked(s, east, 50.0, 0.0, 2000)                    // too poor a fix
        assertNull(Aim.heading(s, 0.0))
        // The step is measured from the first fix, which the short step and the poor fix left in
        // place: bearing 90 minus yaw 10 sets the offset to 80.
        s = Aim.walked(s, east, 5.0, 10.0, 5000)
        assertEquals(90.0, Aim.heading(s, 10.0)!!, 0.1)
        assertEquals(Aim.Trust.WALK, Aim.trust(s, 5000))
        assertSame(s, Aim.compass(s, 10.0, 200.0, 6000))
        assertEquals(Aim.Trust.STALE, Aim.trust(s, 5001 + Aim.STALE_MS))
    }
}
