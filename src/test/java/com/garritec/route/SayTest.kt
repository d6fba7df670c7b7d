/*
 * Drives Say.due through a short two-step trip, feeding back the state each spoken cue returns so
 * that repeats can be checked, and checks the phrasing built by Say.speech.
 */
package com.garritec.route

import com.garritec.kit.Geo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SayTest {
    private val here = Geo.At(37.0, 127.0)
    private val left = Route.Step(Route.Turn.LEFT, "동로", 200.0, here)
    private val trip = Route.Trip(listOf(left, Route.Step(Route.Turn.RIGHT, "", 30.0, here)), "끝", 230.0)
    private val go = Guide.State(stage = Guide.Stage.GO)

    @Test fun theNearestGateIsSpokenOnceAndCoversTheFartherOnes() {
        val first = Say.due(trip, go.copy(toTurn = 80.0))!!
        assertEquals("80m 앞 동로 좌회전", first.text)
        // Fed back the returned state, a nearer distance within the same gate, or a farther one,
        // stays silent; only crossing a closer gate at 20 m speaks again.
        assertNull(Say.due(trip, first.state.copy(toTurn = 70.0)))
        assertNull(Say.due(trip, first.state.copy(toTurn = 250.0)))
        assertNotNull(Say.due(trip, first.state.copy(toTurn = 20.0)))
        // From a fresh state, 301 m is outside every gate, so nothing is due.
        assertNull(Say.due(trip, go.copy(toTurn = 301.0)))
    }

    @Test fun offRouteOncePerStepAndArrivalOnce() {
        val off = Say.due(trip, go.copy(stage = Guide.Stage.OFF))!!
        assertEquals("경로를 벗어났습니다", off.text)
        assertNull(Say.due(trip, off.state))
        // Moving to another step re-arms the off-route warning.
        assertEquals("경로를 벗어났습니다", Say.due(trip, off.state.copy(step = 1))!!.text)
        val end = Say.due(trip, go.copy(stage = Guide.Stage.ARRIVED))!!
        assertEquals("도착했습니다", end.text)
        assertNull(Say.due(trip, end.state))
    }

    @Test fun speechChainsACloseNextTurn() {
        assertEquals("50m 앞 동로 좌회전, 그다음 바로 우회전", Say.speech(left, 50.0, trip.steps[1]))
        assertEquals("70m 앞 동로 좌회전", Say.speech(left, 70.0, trip.steps[1]))
    }
}
