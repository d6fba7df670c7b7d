/*
 * Drives Nav end to end in Robolectric: setup text saved or refused, routing from a live fix, cues
 * shown and spoken along the route, the Dial following the head, keys browsing the trip, and the
 * status line. Location and rotation come from Robolectric's shadows, fixes from simulated GPS
 * locations, and routes from a Stub server that the class shares. Each fix idles the main looper
 * so that its callbacks have run before the asserts.
 */
package com.garritec.route

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.widget.TextView
import com.garritec.kit.Hud
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** What the app does, from its start: the launcher activity Nav in Robolectric. */
@RunWith(RobolectricTestRunner::class)
class NavTest {
    private val app = RuntimeEnvironment.getApplication()
    private val places = shadowOf(app.getSystemService(LocationManager::class.java))
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * Fix and sensor time: each fix takes the current value and moves it 10 s on.
     */
    private var ms = System.currentTimeMillis()

    /**
     * Grants location permission so that no test stops at the permission check, and adds both
     * rotation vector sensors.
     */
    @Before fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
    }

    private fun start() = Robolectric.buildActivity(Nav::class.java).setup()
    private fun ActivityController<Nav>.send(text: String) =
        newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
    private fun ActivityController<Nav>.text(id: Int) = get().findViewById<TextView>(id).text.toString()
    private fun fix(lat: Double, lon: Double) = places.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = ms; elapsedRealtimeNanos = ms * 1_000_000; ms += 10_000
    }).also { shadowOf(Looper.getMainLooper()).idle() }
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** Setup kept from an earlier start, a live fix near the map's south-west corner, the library asked for. */
    private fun routed(): ActivityController<Nav> {
        // The first activity only saves the setup and is destroyed; the second must read it back
        // from preferences.
        start().apply { send(stub.setup) }.pause().stop().destroy()
        val c = start()
        // Speech init is reported by hand, so the activity treats speech as available and the
        // spoken text can be checked.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        fix(37.5599, 126.9701)
        c.send("시립도서관")
        // Routing answers later, so this waits for got's line on the lens.
        Stub.await { c.text(R.id.what).startsWith("시립도서관 까지") }
        return c
    }

    @Test fun setupTextIsSavedOrRefused() {
        val c = start()
        c.send("GLIMR1 route=ftp://example/route")
        assertEquals("주소는 http:// 나 https:// 로 시작해야 합니다", c.text(R.id.what))
        c.send(stub.setup)
        assertEquals("길 안내 설정: 127.0.0.1:${stub.port}", c.text(R.id.what))
    }

    @Test fun destinationNeedsALiveFix() {
        val c = start()
        c.send("시립도서관")
        assertEquals("아직 위치를 모릅니다", c.text(R.id.what))
    }

    @Test fun unknownPlaceShowsItsReason() {
        val c = start()
        c.send(stub.setup)
        fix(37.5599, 126.9701)
        c.send("없는곳")
        Stub.await { c.text(R.id.what) == "\"없는곳\" 를 찾지 못했습니다" }
    }

    @Test fun fixesAlongTheRouteAreShownAndSpoken() {
        val c = routed()
        fix(37.5618, 126.9700)
        assertEquals("출발", c.text(R.id.what))
        assertEquals("학교길", c.text(R.id.street))
        assertEquals("학교길 방향으로 출발합니다", tts().lastSpokenText)
        fix(37.5636, 126.9711)
        assertTrue(c.text(R.id.what).endsWith("m 앞 우회전"))
        assertEquals("시립도서관 · ${c.text(R.id.far)}", c.text(R.id.dest))
        assertTrue(tts().lastSpokenText.endsWith("m 앞 강변로 우회전"))
        // It takes three fixes in a row beside the route before the wearer is called off it, as in
        // GuideTest.
        repeat(3) { fix(37.5618, 126.9722) }
        assertEquals("경로를 벗어났습니다", c.text(R.id.what))
        assertEquals("경로를 벗어났습니다", tts().lastSpokenText)
        fix(37.5636, 126.9744)
        assertEquals("도착했습니다", c.text(R.id.what))
        assertEquals("도착했습니다", tts().lastSpokenText)
    }

    /** The head turned to [heading]; its game rotation reads 30 degrees less. */
    private fun look(heading: Double) {
        // Each yaw goes in as a rotation-vector quaternion about the vertical axis; the game
        // sensor reads 30 degrees less, as a relative yaw would.
        for ((type, yaw) in listOf(Sensor.TYPE_ROTATION_VECTOR to heading, Sensor.TYPE_GAME_ROTATION_VECTOR to heading - 30)) {
            val half = -yaw * PI / 360
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat()))
                .setTimestamp(ms).build())
        }
    }

    @Test fun headTurnsTheDial() {
        val c = routed()
        ms += 60_000  // long after the last fix: no walking step, so the compass sets the heading
        fix(37.5610, 126.9700)  // on 학교길, which runs north
        val dial = c.get().findViewById<Dial>(R.id.dial)
        look(90.0)
        // The street runs north and the head points east, so the aim lies 90 degrees to the left.
        assertEquals(-90.0, dial.turn!!, 0.5)
        assertEquals("왼쪽", c.text(R.id.head))
        assertFalse(dial.locked)
        // Headings alternating between 4 and 6 degrees let the smoothed angle settle near straight
        // ahead until the Dial locks.
        repeat(12) { look(if (it % 2 == 0) 4.0 else 6.0) }
        assertTrue(dial.locked)
        assertEquals("정면", c.text(R.id.head))
    }

    @Test fun keysRepeatTheCueAndStepThroughTheTrip() {
        val c = routed()
        fix(37.5618, 126.9700)
        val a = c.get()
        val dial = a.findViewById<Dial>(R.id.dial)
        fun press(code: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        tts().clearLastSpokenText()
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("학교길 방향으로 출발합니다", tts().lastSpokenText)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(c.text(R.id.what).startsWith("→ "))
        assertEquals(Route.Turn.RIGHT, dial.plain)
        // The third press stays on the last step, ARRIVE, because step clamps the index.
        press(KeyEvent.KEYCODE_DPAD_RIGHT); press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("◆ 도착", c.text(R.id.what))
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("강변로", c.text(R.id.street))
        // A new fix ends browsing, and the lens shows the live step again.
        fix(37.5620, 126.9700)
        assertEquals("출발", c.text(R.id.what))
        // An unmapped key is left to the superclass, which does not consume it here.
        assertFalse(press(KeyEvent.KEYCODE_A))
    }

    @Test fun statusLineTellsPositionHeadingAndWork() {
        val c = start()
        fix(37.5599, 126.9701)
        // Seconds are normalised because the fix's age depends on elapsed time.
        assertEquals("위성 ±5m, 0초 전 · 방향 모름", c.text(R.id.foot).replace(Regex("\\d+초"), "0초"))
        Hud.Work.begin()
        // One second lets the tick redraw the status while the work is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Hud.Work is a process-wide counter; ending here keeps later tests from seeing it busy.
        Hud.Work.end()
        assertTrue(c.text(R.id.foot).endsWith(" · 길 찾는 중"))
        places.setLocationEnabled(false)
        // Pausing and resuming restarts the position watcher, which now finds location turned off.
        c.pause().resume()
        assertTrue(c.text(R.id.foot).startsWith("위치 기능이 꺼져 있습니다"))
    }

    companion object {
        lateinit var stub: Stub
        @BeforeClass @JvmStatic fun serve() { stub = Stub() }
        @AfterClass @JvmStatic fun end() = stub.close()
    }
}
