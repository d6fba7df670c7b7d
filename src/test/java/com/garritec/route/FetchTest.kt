/*
 * Runs Fetch against a Stub that the whole class shares: a place name searched then routed,
 * coordinates routed without the search, a cancelled call staying silent, and parse joining route
 * legs.
 */
package com.garritec.route

import android.os.Looper
import com.garritec.kit.Geo
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FetchTest {
    private fun conf(setup: String) = (Setup.parse(setup) as Setup.Result.Ok).conf

    /** Starts [fetch]; what it hands its watcher, a Trip or the reason it failed, goes to [out]. */
    private fun start(fetch: Fetch, query: String, out: MutableList<Any>) =
        fetch.go(Geo.At(37.5599, 126.9701), query, object : Fetch.Watcher {
            override fun got(trip: Route.Trip) { out += trip }
            override fun failed(reason: String) { out += reason }
        })

    /**
     * Starts one fetch and waits until its watcher has been called; the answer is either a Trip or
     * a failure reason.
     */
    private fun go(conf: Setup.Conf, query: String): Any {
        val out = ArrayList<Any>()
        start(Fetch(conf), query, out)
        Stub.await { out.isNotEmpty() }
        return out[0]
    }

    @Test fun aPlaceNameIsSearchedThenWalked() {
        val trip = go(conf(stub.setup), "도서관") as Route.Trip
        assertEquals("시립도서관", trip.dest)
        assertEquals(listOf(Route.Turn.DEPART, Route.Turn.RIGHT, Route.Turn.ARRIVE), trip.steps.map { it.turn })
        assertEquals(listOf("학교길", "강변로", ""), trip.steps.map { it.name })
        assertEquals(802.0, trip.meters, 1.0)
    }

    @Test fun coordinatesSkipTheSearch() {
        // find points at port 1, not at the stub, so a trip arriving shows the search was not
        // used; the destination keeps the sign but not the spacing.
        val trip = go(conf("GLIMR1 route=http://127.0.0.1:${stub.port}/route/ find=http://127.0.0.1:1/"), " 37.5636 , +126.9744 ")
        assertEquals("37.5636, +126.9744", (trip as Route.Trip).dest)
        // A latitude of 91 is out of range and gives no coordinates; a pair without a space is
        // still read.
        assertNull(Fetch(Setup.Conf()).coords("91.0, 127.0"))
        assertNotNull(Fetch(Setup.Conf()).coords("-33.86,151.2"))
    }

    @Test fun aCancelledCallStaysCancelledWhenAnotherStarts() {
        val fetch = Fetch(conf(stub.setup))
        val out = ArrayList<Any>()
        start(fetch, "도서관", out)
        // Waits until the first answer is queued on the main looper but not yet delivered, so
        // cancel acts on an answer already in hand.
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) // its answer waits on the main looper
        fetch.cancel()
        start(fetch, "우체국", out)
        Stub.await { out.isNotEmpty() }
        assertEquals(listOf("중앙우체국"), out.map { (it as Route.Trip).dest })
    }

    @Test fun parseJoinsTheLegs() {
        // Two one-maneuver legs from the same template, types 1 and 4, length 0.5 each; the
        // asserted 1000 m total shows the lengths are read as kilometres and summed.
        val leg = """{"shape":"_p~iF~ps|U_ulLnnqC","maneuvers":[{"type":%d,"length":0.5,"begin_shape_index":0,"end_shape_index":1,"street_names":["%s"]}]}"""
        val trip = Fetch(Setup.Conf()).parse("""{"trip":{"legs":[${leg.format(1, "가")},${leg.format(4, "나")}]}}""", "끝")!!
        assertEquals(listOf(Route.Turn.DEPART, Route.Turn.ARRIVE), trip.steps.map { it.turn })
        assertEquals(Geo.At(4.07, -12.095), trip.steps[1].at)
        assertEquals(1000.0, trip.meters, 1e-9)
        // No legs, no trip.
        assertNull(Fetch(Setup.Conf()).parse("""{"trip":{"legs":[]}}""", "끝"))
    }

    companion object {
        lateinit var stub: Stub
        @BeforeClass @JvmStatic fun serve() { stub = Stub() }
        @AfterClass @JvmStatic fun end() = stub.close()
    }
}
