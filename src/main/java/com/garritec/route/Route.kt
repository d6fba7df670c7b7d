package com.garritec.route

import com.garritec.kit.Geo

/** Route model and helpers: steps, trips, polyline decoding and turn mapping. */
object Route {

    enum class Turn {
        DEPART, STRAIGHT, SLIGHT_LEFT, LEFT, SHARP_LEFT,
        SLIGHT_RIGHT, RIGHT, SHARP_RIGHT, UTURN, ROUNDABOUT, CROSSING, STAIRS, ARRIVE
    }

    data class Step(
        val turn: Turn,          // the maneuver to take AT this point
        val name: String,        // street name
        val meters: Double,      // distance of this step
        val at: Geo.At,          // where this maneuver happens
        val path: List<Geo.At> = emptyList(), // geometry of this step
        val exit: Int = 0,       // roundabout exit to take, 0 if none
    )

    data class Trip(
        val steps: List<Step>,
        val dest: String,
        val meters: Double,      // total, along the route
        val seconds: Int = 0,    // estimated time
    ) {
        /** The line to draw: each step's own geometry, in order, without repeated consecutive points. */
        val line: List<Geo.At> by lazy {
            // Consecutive duplicates are dropped only against the last point added, so when one
            // step's path ends where the next begins, the shared point appears once; a point that
            // repeats later, non-consecutively, is kept.
            val out = ArrayList<Geo.At>()
            for (s in steps) {
                for (p in s.path) {
                    if (out.isNotEmpty() && out.last() == p) continue
                    out.add(p)
                }
            }
            out
        }

        /**
         * Reading this computes the lazy line on first use. A trip counts as empty when it has no
         * steps or its deduplicated line has fewer than two points, for example when all paths are
         * empty or a lone step's path is [A, A].
         */
        val isEmpty: Boolean get() = steps.isEmpty() || line.size < 2
    }

    /** Decode a Google-encoded polyline (precision 5 by default). A truncated string yields the points decoded so far. */
    fun decode(s: String, factor: Double = 1e5): List<Geo.At> {
        val out = ArrayList<Geo.At>()
        // lat and lng hold running integer sums, because each encoded pair is a delta from the
        // previous point.
        var idx = 0; var lat = 0; var lng = 0
        while (idx < s.length) {
            var shift = 0; var result = 0
            var b: Int
            // Each character minus 63 gives six bits: the low five are data, least significant
            // chunk first, and 0x20 means another chunk follows. If the string ends inside a pair,
            // the half-read point is discarded.
            do { if (idx >= s.length) return out; b = s[idx++].code - 63; result = result or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
            // The low bit carries the sign: an odd result is inverted, so 3 becomes -2 and 4
            // becomes 2.
            lat += if (result and 1 != 0) (result shr 1).inv() else result shr 1
            shift = 0; result = 0
            do { if (idx >= s.length) return out; b = s[idx++].code - 63; result = result or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
            lng += if (result and 1 != 0) (result shr 1).inv() else result shr 1
            // For example, a running lat of 3850000 with the default factor gives 38.5.
            out.add(Geo.At(lat / factor, lng / factor))
        }
        return out
    }

    /** Maneuver type/modifier → Turn. */
    fun turnOf(type: String?, modifier: String?): Turn {
        // Null and blank inputs become empty, and matching ignores case. Type is tested before
        // modifier, so a roundabout with modifier "left" still yields ROUNDABOUT. Unmatched input
        // falls through to STRAIGHT.
        val t = (type ?: "").lowercase().trim()
        val m = (modifier ?: "").lowercase().trim()
        return when {
            t == "depart" -> Turn.DEPART
            t == "arrive" -> Turn.ARRIVE
            t.contains("roundabout") || t.contains("rotary") -> Turn.ROUNDABOUT
            m == "uturn" -> Turn.UTURN
            m == "sharp left" -> Turn.SHARP_LEFT
            m == "sharp right" -> Turn.SHARP_RIGHT
            m == "slight left" -> Turn.SLIGHT_LEFT
            m == "slight right" -> Turn.SLIGHT_RIGHT
            m == "left" -> Turn.LEFT
            m == "right" -> Turn.RIGHT
            m == "straight" -> Turn.STRAIGHT
            else -> Turn.STRAIGHT
        }
    }

    /** Numeric maneuver code → Turn. */
    fun turnOfCode(code: Int): Turn = when (code) {
        // Any code not listed maps to STRAIGHT. Neither mapper ever produces CROSSING.
        1, 2, 3 -> Turn.DEPART
        4, 5, 6 -> Turn.ARRIVE
        7, 8, 17, 22 -> Turn.STRAIGHT
        9, 18, 24 -> Turn.SLIGHT_RIGHT
        10, 19, 25 -> Turn.RIGHT
        11 -> Turn.SHARP_RIGHT
        12, 13 -> Turn.UTURN
        14 -> Turn.SHARP_LEFT
        15, 20, 21 -> Turn.LEFT
        16, 23 -> Turn.SLIGHT_LEFT
        26, 27 -> Turn.ROUNDABOUT
        36, 37 -> Turn.STAIRS
        else -> Turn.STRAIGHT
    }

    fun isLeft(t: Turn) = t == Turn.LEFT || t == Turn.SLIGHT_LEFT || t == Turn.SHARP_LEFT
    fun isRight(t: Turn) = t == Turn.RIGHT || t == Turn.SLIGHT_RIGHT || t == Turn.SHARP_RIGHT
    /**
     * DEPART, ARRIVE, STRAIGHT, CROSSING and STAIRS are not turns.
     */
    fun isTurn(t: Turn) = isLeft(t) || isRight(t) || t == Turn.UTURN || t == Turn.ROUNDABOUT

    /** Gives every step a path of at least two points: a step without its own geometry gets a
     *  segment from the previous step's place (or [from]) to its own place. Existing geometry is kept. */
    fun fill(steps: List<Step>, from: Geo.At): List<Step> {
        // prev advances to every step's maneuver point, even when the step's geometry is kept. A
        // synthesized segment therefore starts at the previous maneuver, not at the end of that
        // step's path. A path with a single point is also replaced.
        var prev = from
        return steps.map { s ->
            val p = if (s.path.size >= 2) s.path else listOf(prev, s.at)
            prev = s.at
            s.copy(path = p)
        }
    }
}
