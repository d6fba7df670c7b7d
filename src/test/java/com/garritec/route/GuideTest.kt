/*
 * Drives Guide.onFix over a three-step trip that runs due north: how backward snaps are held or
 * accepted, how off-route readings build up, arrival near the end, and poor fixes.
 */
package com.garritec.route

import com.garritec.kit.Geo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class GuideTest {
    private val a = Geo.At(37.0, 127.0); private val b = Geo.At(37.003, 127.0); private val c = Geo.At(37.005, 127.0)
    /** 334 m north, then 222 m on north, then the destination. */
    private val trip = Route.Trip(listOf(
        Route.Step(Route.Turn.DEPART, "북로", 334.0, b, listOf(a, b)),
        Route.Step(Route.Turn.LEFT, "동로", 222.0, c, listOf(b, c)),
        Route.Step(Route.Turn.ARRIVE, "", 0.0, c, listOf(c))), "끝", 556.0)
    /**
     * One metre in degrees of latitude, so along is in metres north of a.
     */
    private val metre = 1 / 111_195.0  // degrees of latitude

    private fun at(along: Double, east: Double = 0.0, acc: Double = 5.0) =
        Guide.Fix(Geo.At(37.0 + along * metre, 127.0 + east * metre / 0.7986), acc)

    @Test fun smallSnapBackIsHeldLargeOneReseatsAndTheStepNeverGoesBack() {
        // 400 m is past the 334 m first step, so the second step is current.
        var s = Guide.onFix(trip, Guide.State(), at(400.0))
        assertEquals(1, s.step)
        // A snap 40 m back is held at 400; one 150 m back is accepted, though the step stays at 1.
        s = Guide.onFix(trip, s, at(360.0))
        assertEquals(400.0, s.along, 0.5)
        s = Guide.onFix(trip, s, at(250.0))
        assertEquals(250.0, s.along, 0.5)
        assertEquals(1, s.step)
        assertEquals(Guide.Stage.GO, s.stage)
    }

    @Test fun threeOffReadsInARowMakeOffAndOneOnReadResets() {
        var s = Guide.onFix(trip, Guide.State(), at(100.0))
        repeat(2) { s = Guide.onFix(trip, s, at(100.0, east = 100.0)) }
        assertEquals(Guide.Stage.GO, s.stage)
        s = Guide.onFix(trip, s, at(100.0))
        assertEquals(0, s.streak)
        repeat(3) { s = Guide.onFix(trip, s, at(100.0, east = 100.0)) }
        assertEquals(Guide.Stage.OFF, s.stage)
    }

    @Test fun arrivalNearTheEndEvenOffTheLine() {
        // Even from OFF, a fix 18 m beside the end with zero accuracy counts as arrival.
        val s = Guide.onFix(trip, Guide.State(stage = Guide.Stage.OFF, streak = 5, step = 1, along = 300.0), at(556.0, east = 18.0, acc = 0.0))
        assertEquals(Guide.Stage.ARRIVED, s.stage)
    }

    @Test fun aPoorFixIsIgnoredOnceStarted() {
        val s = Guide.onFix(trip, Guide.State(), at(100.0, acc = 100.0))
        assertEquals(Guide.Stage.GO, s.stage)
        // Once under way, a fix of 100 m accuracy returns the very same state object.
        assertSame(s, Guide.onFix(trip, s, at(300.0, acc = 100.0)))
    }
}
