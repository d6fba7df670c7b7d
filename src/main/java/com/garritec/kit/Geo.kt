/*
 * Plain geometry on the earth's surface for walking distances: great-circle metres and bearings,
 * angles kept in [0, 360), and points snapped onto a polyline. Short segments are projected onto a
 * local flat plane around the point, which is exact enough for a few hundred metres.
 */
package com.garritec.kit

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {

    data class At(val lat: Double, val lon: Double)

    /** The nearest point of a line: how far along the line it lies, and how far off it [p] was. */
    data class Snap(val along: Double, val off: Double)

    const val EARTH = 6371008.8

    private fun rad(d: Double) = d * PI / 180.0

    fun meters(a: At, b: At): Double {
        val h = sin(rad(b.lat - a.lat) / 2).let { it * it } +
            cos(rad(a.lat)) * cos(rad(b.lat)) * sin(rad(b.lon - a.lon) / 2).let { it * it }
        return 2 * EARTH * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Initial bearing from [a] to [b], clockwise from north, in [0, 360). */
    fun bearing(a: At, b: At): Double {
        val y = sin(rad(b.lon - a.lon)) * cos(rad(b.lat))
        val x = cos(rad(a.lat)) * sin(rad(b.lat)) - sin(rad(a.lat)) * cos(rad(b.lat)) * cos(rad(b.lon - a.lon))
        return norm(atan2(y, x) * 180.0 / PI)
    }

    fun norm(deg: Double): Double = ((deg % 360.0) + 360.0) % 360.0

    /** The signed shortest turn from [from] to [to], in (-180, 180], positive clockwise. */
    fun delta(from: Double, to: Double): Double {
        val d = norm(to - from)
        return if (d > 180.0) d - 360.0 else d
    }

    fun length(line: List<At>): Double = line.zipWithNext { a, b -> meters(a, b) }.sum()

    fun snap(p: At, line: List<At>): Snap {
        var best = Snap(0.0, meters(p, line.first()))
        var walked = 0.0
        // Each segment in metres east (x) and north (y) of p.
        val kx = rad(1.0) * EARTH * cos(rad(p.lat)); val ky = rad(1.0) * EARTH
        for ((a, b) in line.zipWithNext()) {
            val ax = (a.lon - p.lon) * kx; val ay = (a.lat - p.lat) * ky
            val dx = (b.lon - a.lon) * kx; val dy = (b.lat - a.lat) * ky
            val len2 = dx * dx + dy * dy
            val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
            val q = At(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
            val off = meters(p, q)
            if (off < best.off) best = Snap(walked + meters(a, q), off)
            walked += meters(a, b)
        }
        return best
    }

    /** Direction of the line at [along] metres from its start; past its end, that of its last segment. */
    fun heading(line: List<At>, along: Double): Double? {
        var walked = 0.0
        var last: Double? = null
        for ((a, b) in line.zipWithNext()) {
            val m = meters(a, b)
            if (m == 0.0) continue
            last = bearing(a, b)
            walked += m
            if (along < walked) break
        }
        return last
    }

    /** A distance as it is shown and spoken: whole metres, or kilometres to a tenth. */
    fun say(meters: Double): String =
        if (meters < 1000) "${meters.roundToInt()}m" else "${(meters / 100).roundToInt() / 10.0}km"
}
