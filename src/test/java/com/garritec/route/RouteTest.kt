/*
 * Checks Route's pure helpers: polyline decoding into Geo.At points, when a Trip counts as empty,
 * and how turnOf picks a Turn.
 */
package com.garritec.route

import com.garritec.kit.Geo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteTest {
    @Test fun decodeAKnownAndATruncatedPolyline() {
        val line = "_p~iF~ps|U_ulLnnqC_mqNvxq`@"
        assertEquals(listOf(Geo.At(38.5, -120.2), Geo.At(40.7, -120.95), Geo.At(43.252, -126.453)), Route.decode(line))
        // Cut to 13 characters, the line must still decode, yielding only the first point.
        assertEquals(listOf(Geo.At(38.5, -120.2)), Route.decode(line.substring(0, 13)))
    }

    @Test fun aTripIsEmptyWithoutStepsOrALine() {
        val a = Geo.At(37.0, 127.0)
        assertTrue(Route.Trip(emptyList(), "끝", 0.0).isEmpty)
        // A step whose line only repeats one point still leaves the trip empty; a second distinct
        // point, below, makes it non-empty.
        assertTrue(Route.Trip(listOf(Route.Step(Route.Turn.ARRIVE, "", 0.0, a, listOf(a, a))), "끝", 0.0).isEmpty)
        assertFalse(Route.Trip(listOf(Route.Step(Route.Turn.ARRIVE, "", 0.0, a, listOf(a, Geo.At(37.1, 127.0)))), "끝", 0.0).isEmpty)
    }

    @Test fun turnOfTakesTheTypeBeforeTheModifier() {
        assertEquals(Route.Turn.ROUNDABOUT, Route.turnOf("Roundabout", "left"))
        assertEquals(Route.Turn.SHARP_LEFT, Route.turnOf("turn", " Sharp Left "))
        assertEquals(Route.Turn.STRAIGHT, Route.turnOf(null, null))
    }
}
