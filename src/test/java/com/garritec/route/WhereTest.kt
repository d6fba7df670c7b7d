/*
 * Runs Where under Robolectric against a shadow LocationManager: simulated GPS fixes reach the
 * Watcher as Guide.Fix values, and permission is granted or denied through the shadow application.
 * The first test traces when a heading is derived from movement; the second checks what a fresh
 * Where reports once permission is gone.
 */
package com.garritec.route

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.garritec.kit.Spot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhereTest {
    private val app = RuntimeEnvironment.getApplication()
    private val places = shadowOf(app.getSystemService(LocationManager::class.java))
    private val start = System.currentTimeMillis()
    private val moved = ArrayList<Guide.Fix>()
    private val lost = ArrayList<String>()
    private val watcher = object : Where.Watcher {
        override fun moved(fix: Guide.Fix) { moved += fix }
        override fun looked(heading: Double) {}
        override fun lost(reason: String) { lost += reason }
    }

    /**
     * Idling the main looper after each fix delivers the listener callbacks before the caller
     * asserts; time and elapsedRealtimeNanos share one millisecond offset from start.
     */
    private fun fix(lat: Double, lon: Double, after: Long) = places.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = start + after; elapsedRealtimeNanos = (start + after) * 1_000_000
    }).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun bodyHeadingOnlyFromAWalkingStep() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Where(app).start(watcher)
        fix(37.0, 127.0, 0)
        // A single fix gives nothing to take a direction from.
        assertNull(moved.last().heading)
        fix(37.00009, 127.0, 8_000)     // 10 m north in 8 s
        assertEquals(0.0, moved.last().heading!!, 0.5)
        fix(37.00009, 127.00004, 28_000) // 3.5 m east after 20 s
        // The short, slow sideways move leaves the northward heading in place.
        assertEquals(0.0, moved.last().heading!!, 0.5)
    }

    @Test fun aSavedFixIsNotHandedOnAndALostPositionIsTold() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Where(app).apply { start(watcher); fix(37.0, 127.0, 0); stop() }
        // Clearing keeps only the second instance's callbacks in view.
        moved.clear()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val w = Where(app)
        w.start(watcher)
        assertEquals(emptyList<Guide.Fix>(), moved)
        assertNull(w.last())
        assertEquals(listOf(Spot.NO_PERMISSION), lost)
        assertEquals(Spot.NO_PERMISSION, w.say())
    }
}
