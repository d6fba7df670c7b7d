/*
 * The head sensor's yaw is relative: Aim keeps the offset that turns it into a heading from north.
 * Each compass reading pulls the offset a little toward the compass; a usable step of walking pulls
 * it hard toward the bearing of that step, and while that is fresh the compass is not heard. Pure:
 * each call takes a State and gives the next.
 */
package com.garritec.kit

object Aim {

    /** How good the heading is: none yet, set by the compass, set by walking, or not set for long. */
    enum class Trust { NONE, COMPASS, WALK, STALE }

    data class State(
        val offset: Double? = null,  // heading minus yaw; null until known
        val by: Trust = Trust.NONE,  // what last set the offset
        val ms: Long = 0,            // and when
        val from: Geo.At? = null,    // the kept fix that the next step is measured from
        val fromMs: Long = 0,
    )

    const val COMPASS_PULL = 0.05
    const val WALK_PULL = 0.5
    /** Fixes less accurate than this tell nothing of the walking direction. */
    const val GOOD_ACC = 20.0
    /** A step shorter than this is noise; one taken over longer than STEP_MS is no straight step. */
    const val STEP_METERS = 8.0
    const val STEP_MS = 20_000L
    const val STALE_MS = 120_000L

    fun compass(s: State, yaw: Double, north: Double, t: Long): State {
        if (s.by == Trust.WALK && t - s.ms < STALE_MS) return s
        return s.copy(offset = pull(s.offset, north - yaw, COMPASS_PULL), by = Trust.COMPASS, ms = t)
    }

    fun walked(s: State, at: Geo.At, acc: Double, yaw: Double, ms: Long): State {
        if (acc > GOOD_ACC) return s
        val from = s.from
        if (from == null || ms - s.fromMs > STEP_MS) return s.copy(from = at, fromMs = ms)
        if (Geo.meters(from, at) < STEP_METERS) return s
        val offset = pull(s.offset, Geo.bearing(from, at) - yaw, WALK_PULL)
        return s.copy(offset = offset, by = Trust.WALK, ms = ms, from = at, fromMs = ms)
    }

    /** The heading from north that [yaw] points to, or null while no offset is known. */
    fun heading(s: State, yaw: Double): Double? = s.offset?.let { Geo.norm(yaw + it) }

    fun trust(s: State, now: Long): Trust = when {
        s.offset == null -> Trust.NONE
        now - s.ms > STALE_MS -> Trust.STALE
        else -> s.by
    }

    private fun pull(offset: Double?, to: Double, k: Double): Double =
        if (offset == null) Geo.norm(to) else Geo.norm(offset + Geo.delta(offset, to) * k)
}
