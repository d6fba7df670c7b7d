/*
 * Merges head-sensor yaw samples and position fixes into callbacks for a single watcher. Each head
 * sample stores the yaw, corrects the aim from the compass when it has a reading, and may report a
 * heading. Each live fix may update the body heading from the step since a kept reference fix,
 * feeds the aim with the latest yaw, and is then passed on. Calling start first calls stop, so
 * there is only ever one watcher, and stop also drops the reference fix and the last reported heading.
 */
package com.garritec.route

import android.content.Context
import com.garritec.kit.Aim
import com.garritec.kit.Fix
import com.garritec.kit.Geo
import com.garritec.kit.Head
import com.garritec.kit.Pose
import com.garritec.kit.Spot
import kotlin.math.abs

/** Where tracks the position and which way the head points. A watcher gets every non-saved fix, plus a
 *  heading whenever the aim has turned by at least a degree. */
class Where(ctx: Context) {
  interface Watcher {
    fun moved(fix: Guide.Fix)   // a new position, with the body heading if known
    fun looked(heading: Double) // the aimed heading, reported on changes of at least a degree
    fun lost(reason: String)
  }

  private val spot = Spot(ctx)
  private val head = Head(ctx)
  private var watcher: Watcher? = null

  // Latest gyro yaw and the aim estimate, corrected from the compass and from movement.
  private var yaw = 0.0
  private var aim = Aim.State()

  private var prev: Fix? = null
  var bodyHeading: Double? = null; private set // bearing of movement faster than 0.7 m/s
  /**
   * A negative value means nothing has been reported yet, so the next heading is always sent.
   */
  private var lastHeading = -1.0

  val trust: Aim.Trust get() = Aim.trust(aim, System.currentTimeMillis())

  /** The current fix told fresh on reading; falls back to the reason from the spot when there is no live
   *  fix or it has nothing to say. */
  fun say(): String? = spot.now()?.takeIf { it.from != Fix.From.SAVED }
    ?.say(System.currentTimeMillis()) ?: spot.why()

  fun start(w: Watcher) {
    stop(); watcher = w
    head.start(false, onSample = { look: Pose.Look, _: Long ->
      yaw = look.yaw
      val t = System.currentTimeMillis()
      head.north?.let { aim = Aim.compass(aim, yaw, it, t) }  // correct with the compass heading
      Aim.heading(aim, yaw)?.let { d ->
        // Report only the first heading and then steps of at least a degree, so a still head stays quiet.
        if (lastHeading < 0.0 || abs(Geo.delta(lastHeading, d)) >= 1.0) {
          lastHeading = d
          watcher?.looked(d)
        }
      }
    })
    spot.start(onLost = { watcher?.lost(it) }) { f ->
      if (f.from == Fix.From.SAVED) return@start
      val c = prev
      // Fixes that are no newer than the reference are skipped, which keeps the elapsed time below
      // positive.
      if (c != null && f.ms > c.ms) {
        val m = Geo.meters(c.at, f.at)
        // The elapsed time is in seconds. For example, 10 m after 8 s is 1.25 m/s, which sets the
        // body heading. A 3 m step after 20 s sets no heading but still replaces the reference.
        val s = (f.ms - c.ms) / 1e3
        // A body heading only from actual movement: a usable step at walking speed, not too stale.
        if (m >= 4 && m / s > 0.7 && s < 15) bodyHeading = Geo.bearing(c.at, f.at)
        // Keep the older reference while the step is both too short and too fresh.
        if (m >= 4 || s >= 15) prev = f
      } else if (c == null) {
        prev = f
      }
      // Before any head sample arrives, the yaw passed here is still 0.0.
      aim = Aim.walked(aim, f.at, f.acc, yaw, f.ms)
      watcher?.moved(Guide.Fix(f.at, f.acc, bodyHeading, f.ms))
    }
  }

  fun stop() { spot.stop(); head.stop(); watcher = null; prev = null; lastHeading = -1.0 }

  /**
   * Saved fixes are ignored, so null means there is no live fix.
   */
  fun last(): Geo.At? = spot.now()?.takeIf { it.from != Fix.From.SAVED }?.at
}
