/*
 * Builds the Korean display lines and spoken sentences for route steps, and decides when Guide
 * should speak. due reads a Guide.State and picks a message by stage and distance. It returns the
 * message with a copy of the state whose said entries record what was just spoken. Callers must
 * keep that returned state, or due will produce the same message again on the next call. line and
 * speech both take their turn words from verb.
 */
package com.garritec.route

import com.garritec.kit.Geo

/** Turns guide state into display lines and spoken sentences. */
object Say {

    /** Distances in metres at which a turn is announced, farthest first. */
    val GATES = listOf(300, 100, 30, 0)

    /**
     * Maps every Route.Turn to a single display symbol; the when has no else branch, so a new enum
     * value will not compile until it is mapped here.
     */
    fun glyph(t: Route.Turn) = when (t) {
        Route.Turn.DEPART -> "●"
        Route.Turn.STRAIGHT -> "↑"
        Route.Turn.SLIGHT_LEFT -> "↖"
        Route.Turn.LEFT -> "←"
        Route.Turn.SHARP_LEFT -> "↰"
        Route.Turn.SLIGHT_RIGHT -> "↗"
        Route.Turn.RIGHT -> "→"
        Route.Turn.SHARP_RIGHT -> "↱"
        Route.Turn.UTURN -> "↻"
        Route.Turn.ROUNDABOUT -> "◎"
        Route.Turn.CROSSING -> "⇥"
        Route.Turn.STAIRS -> "⇡"
        Route.Turn.ARRIVE -> "◆"
    }

    /**
     * Supplies the turn phrase that line and speech share, and that speech also uses for a closely
     * following turn.
     */
    fun verb(t: Route.Turn) = when (t) {
        Route.Turn.DEPART -> "출발"
        Route.Turn.STRAIGHT -> "직진"
        Route.Turn.SLIGHT_LEFT -> "왼쪽 비스듬히"
        Route.Turn.LEFT -> "좌회전"
        Route.Turn.SHARP_LEFT -> "크게 좌회전"
        Route.Turn.SLIGHT_RIGHT -> "오른쪽 비스듬히"
        Route.Turn.RIGHT -> "우회전"
        Route.Turn.SHARP_RIGHT -> "크게 우회전"
        Route.Turn.UTURN -> "되돌아가기"
        Route.Turn.ROUNDABOUT -> "회전 교차로"
        Route.Turn.CROSSING -> "건너기"
        Route.Turn.STAIRS -> "계단"
        Route.Turn.ARRIVE -> "도착"
    }

    /** One short line for the display. */
    fun line(step: Route.Step, meters: Double): String = when (step.turn) {
        Route.Turn.DEPART -> "출발"
        // Under 30 metres the distance is dropped and only the arrival word is shown.
        Route.Turn.ARRIVE -> if (meters < 30) "도착" else "${Geo.say(meters)} 앞 도착"
        // An exit number of zero or below means no exit is known, so only the roundabout itself is
        // named.
        Route.Turn.ROUNDABOUT -> if (step.exit > 0) "${Geo.say(meters)} 앞 ${step.exit}번째 출구"
        else "${Geo.say(meters)} 앞 회전 교차로"
        else -> if (meters < 15) verb(step.turn) else "${Geo.say(meters)} 앞 ${verb(step.turn)}"
    }

    /** A full sentence to be spoken aloud; mentions a closely following turn too. */
    fun speech(step: Route.Step, meters: Double, next: Route.Step? = null): String {
        // The leading space lets the street name sit between the distance and the verb without a
        // double space when the name is blank.
        val onto = if (step.name.isNotBlank()) " ${step.name}" else ""
        // A follow-up turn is chained only when this turn is under 60 metres away and the next
        // step is a real turn under 40 metres long.
        val soon = meters < 60 && next != null && Route.isTurn(next.turn) && next.meters < 40
        return when (step.turn) {
            Route.Turn.DEPART -> if (step.name.isNotBlank()) "${step.name} 방향으로 출발합니다"
            else "출발합니다"
            Route.Turn.STRAIGHT ->
                if (meters < 30) "계속 직진" else "${Geo.say(meters)} 직진"
            Route.Turn.ROUNDABOUT -> if (step.exit > 0)
                "${Geo.say(meters)} 앞 회전 교차로에서 ${step.exit}번째 출구"
            else
                "${Geo.say(meters)} 앞 회전 교차로"
            Route.Turn.ARRIVE -> if (meters < 30) "도착했습니다"
            else "${Geo.say(meters)} 앞에서 도착합니다"
            else -> if (meters < 15) "${verb(step.turn)}$onto"
            else "${Geo.say(meters)} 앞$onto ${verb(step.turn)}"
        } + (if (soon) ", 그다음 바로 ${verb(next!!.turn)}" else "")
    }

    /** What Guide says now, if anything. Owns "said": each line is spoken once. */
    data class Spoken(val text: String, val state: Guide.State)

    /**
     * Returns null when nothing new is due, so the caller can keep its current state unchanged.
     */
    fun due(trip: Route.Trip, st: Guide.State): Spoken? {
        // The off-route warning is keyed by step index, so it is spoken once per step. A new step
        // index can warn again.
        if (st.stage == Guide.Stage.OFF) {
            val tag = "off:${st.step}"
            if (tag in st.said) return null
            return Spoken("경로를 벗어났습니다", st.copy(said = st.said + tag))
        }
        if (st.stage == Guide.Stage.ARRIVED) {
            if ("end" in st.said) return null
            return Spoken("도착했습니다", st.copy(said = st.said + "end"))
        }
        // Any stage other than OFF, ARRIVED or GO stays silent.
        if (st.stage != Guide.Stage.GO) return null
        val step = Guide.stepOf(trip, st) ?: return null

        // Picks the smallest gate at or beyond the current distance. At 80 metres the gates 300
        // and 100 qualify, so the gate is 100. Beyond 300 metres no gate qualifies and nothing is
        // spoken.
        val gate = GATES.filter { it >= st.toTurn }.minOrNull()
        if (gate != null) {
            val tag = "${st.step}:$gate"
            if (tag in st.said) return null
            // Announcing the nearest gate also marks every farther one as said.
            val covers = GATES.filter { it >= gate }.map { "${st.step}:$it" }
            return Spoken(speech(step, st.toTurn, Guide.nextOf(trip, st)),
                st.copy(said = st.said + covers + tag))
        }
        return null
    }
}
