/*
 * Turns each location fix into a new guidance state for a walking route, with no side effects.
 * onFix snaps the fix onto the trip's line, holds or advances the distance along it, counts
 * consecutive off-route reads, picks the current step by summing step path lengths, and then
 * chooses the stage. aimOf supplies the direction of travel. The caller must pass each returned
 * State back in as the next call's state, because the held position, the step floor and the
 * off-route streak all carry over through it.
 */
package com.garritec.route

import com.garritec.kit.Geo

/**
 * The cue engine — the heart of Glim.
 *
 * It is a plain reducer: (trip, state, fix) → state. No threads, no clocks, no
 * Android.
 *
 * The decisions it makes, and the numbers behind them:
 *
 *  • **Snap, don't trust.** Each fix is snapped to the nearest point on the
 *    route line. A snap up to 60 m behind the current position doesn't move
 *    it back; a larger jump back re-seats it.
 *
 *  • **Off is earned, not observed.** A fix counts as off route when it lands
 *    more than [OFF_METERS] plus its accuracy from the line; only
 *    [OFF_STREAK] such reads in a row turn the stage to OFF.
 *
 *  • **Turn and end are two different numbers:** [State.toTurn] runs to the
 *    end of the current step, [State.toEnd] to the end of the line.
 *
 *  • **Aim comes from the route's own geometry,** not from the GPS course.
 */
object Guide {

    /** Once guidance has started, fixes with an accuracy worse than this are ignored. */
    const val BAD_FIX = 80.0
    /** Width of the corridor around the line, added to the fix's accuracy, before a read counts as off route. */
    const val OFF_METERS = 25.0

    /**
     * Where the walker is, as far as the app is concerned.
     */
    data class State(
        val stage: Stage = Stage.WAITING,
        val step: Int = 0,
        val toTurn: Double = 0.0,
        val toEnd: Double = 0.0,
        val aim: Double? = null,
        val off: Double = 0.0,
        val streak: Int = 0,
        val along: Double = 0.0,     // how far along the route line
        val said: Set<String> = emptySet(),
    )

    enum class Stage { WAITING, GO, OFF, ARRIVED }

    /** Consecutive off-route fixes before the stage turns to OFF. */
    const val OFF_STREAK = 3
    /** Closer than this to the destination counts as arrived. */
    const val ARRIVE_METERS = 20.0

    /**
     * One fix in, one state out. Pure.
     */
    fun onFix(trip: Route.Trip, now: State, fix: Fix): State {
        // An empty trip drops back to WAITING and keeps every other field of the prior state.
        if (trip.isEmpty) return now.copy(stage = Stage.WAITING)
        // A poor-accuracy read is ignored once guidance has started.
        if (fix.acc > BAD_FIX && now.stage != Stage.WAITING) return now

        val line = trip.line
        val lineLength = Geo.length(line)
        val snap = Geo.snap(fix.at, line)
        // A snap up to 60 m behind the current position is treated as GPS
        // noise and the position is held; a snap ahead, or one further back,
        // re-seats the position on the line.
        val backtracking = now.along - snap.along
        // Example with along at 500: a snap at 470 gives backtracking 30, so 500 is held; a snap
        // at 420 gives 80, which re-seats to 420; a snap at 520 gives -20, which advances to 520.
        // While WAITING, the snap is always taken.
        val progress = if (now.stage != Stage.WAITING &&
            backtracking >= 0 && backtracking <= 60) now.along else snap.along
        val toEnd = Math.max(0.0, lineLength - progress)

        // The corridor widens with poor accuracy; with an accuracy of 10 m, only a snap more than
        // 35 m off the line counts as off route.
        val offRoute = snap.off > OFF_METERS + fix.acc
        // Any on-route read resets the count to zero, so only an unbroken run of off-route reads
        // can reach OFF_STREAK.
        val streak = if (offRoute) now.streak + 1 else 0

        // Which step are we on? The first whose far corner we haven't reached —
        // measured along the line. Once guidance has started, the step never
        // goes back.
        var stepIndex = trip.steps.lastIndex
        var edge = 0.0
        // edge is the cumulative length up to the end of each step. With steps of 100 m and 50 m
        // and progress 120, step 0 ends at 100, which is not past 120, so step 1 is chosen.
        // Progress beyond the total length lands on the last step.
        for ((index, step) in trip.steps.withIndex()) {
            edge += Geo.length(step.path)
            if (progress < edge || index == trip.steps.lastIndex) {
                stepIndex = index
                break
            }
        }
        // Once guidance has started, the previous step acts as a floor, so snapping back never
        // returns to an earlier step.
        stepIndex = if (now.stage != Stage.WAITING) Math.max(stepIndex, now.step) else stepIndex

        var stepStart = 0.0
        // The start is recomputed because the floor may have chosen a different step than the loop
        // did.
        for (i in 0 until stepIndex) stepStart += Geo.length(trip.steps[i].path)
        val toTurn = Math.max(0.0, stepStart + Geo.length(trip.steps[stepIndex].path) - progress)

        val aim = aimOf(trip, stepIndex, progress, fix.at)

        // ARRIVED is tested first, so a fix within 20 m of the last step's point counts as arrived
        // even while off route or on an off streak.
        val stage = when {
            // Arrived when the real fix is near the destination, or when the
            // walker is on route and near the end of the line.
            Geo.meters(fix.at, trip.steps.last().at) <= ARRIVE_METERS || (!offRoute && toEnd <= ARRIVE_METERS) -> Stage.ARRIVED
            streak >= OFF_STREAK -> Stage.OFF
            else -> Stage.GO
        }
        // off and streak are stored so the next call can extend the run. said is carried over
        // unchanged.
        return now.copy(stage = stage, step = stepIndex, toTurn = toTurn, toEnd = toEnd, aim = aim, off = snap.off, streak = streak, along = progress)
    }

    /**
     * Direction of travel, taken from the polyline. Inside 40 meters of the
     * corner we use the direction of the next segment past it: that is which
     * way the walker is about to walk, not how the last few meters arrived.
     */
    internal fun aimOf(trip: Route.Trip, step: Int, progress: Double, me: Geo.At): Double? {
        // A step index outside the list gives no aim.
        val cue = trip.steps.getOrNull(step) ?: return null
        if (Geo.meters(me, cue.at) < 40) {
            // This falls through to the along-route heading when there is no next step or its
            // heading is null.
            val wrap = trip.steps.getOrNull(step + 1)?.path?.let { Geo.heading(it, 0.0) }
            if (wrap != null) return wrap
        }
        // Along the route; bearing to the next turn only while it's missing.
        return Geo.heading(trip.line, progress) ?: Geo.bearing(me, cue.at)
    }

    /**
     * A location fix reduced to what the engine needs. [heading] is the GPS's
     * own direction of travel; [aimOf] does not use it.
     */
    data class Fix(
        val at: Geo.At,
        val acc: Double = 0.0,
        val heading: Double? = null,
        val ms: Long = 0,
    )

    /**
     * Both return null when the index is out of range. nextOf always returns null on the last
     * step.
     */
    fun stepOf(trip: Route.Trip, st: State): Route.Step? = trip.steps.getOrNull(st.step)
    fun nextOf(trip: Route.Trip, st: State): Route.Step? = trip.steps.getOrNull(st.step + 1)
}
