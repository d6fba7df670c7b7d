/*
 * Converts a device heading and an aim angle into a relative angle, then smooths it and turns it
 * into Korean direction words or an arrow glyph. lock produces the relative angle that blend,
 * ahead, where and dial then take as input.
 */
package com.garritec.route

import com.garritec.kit.Geo
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object Arrow {

    /** 기기 방향에서 조준 방향까지의 각도 차이. 둘 중 하나라도 없으면 null. */
    fun lock(aim: Double?, heading: Double?): Double? =
        if (aim == null || heading == null) null else Geo.delta(heading, aim)

    /** 새 각도를 이전 각도에 섞는다 — 단위벡터로 섞어 360° 경계에서도 튀지 않게. */
    fun blend(prev: Double?, next: Double, ease: Double = EASE): Double {
        // With no earlier angle, the new reading is returned unsmoothed.
        if (prev == null) return next
        val a = prev * PI / 180.0
        val b = next * PI / 180.0
        // Example with prev 350, next 10 and ease 0.25: sx is about 0.985 and sy about -0.087, so
        // the result is about -5 (that is, 355) instead of the 265 a plain weighted average would
        // give.
        val sx = (1 - ease) * cos(a) + ease * cos(b)
        val sy = (1 - ease) * sin(a) + ease * sin(b)
        // atan2 returns a value in (-180, 180], so the result can be in a different range from the
        // inputs.
        return atan2(sy, sx) * 180.0 / PI
    }

    fun ahead(rel: Double?) = rel != null && abs(rel) <= AHEAD

    /**
     * 상대 각도를 한 줄 말로 바꾼다 — 정면, 왼/오른쪽 앞, 왼/오른쪽, 왼/오른쪽 뒤, 뒤.
     */
    fun where(rel: Double?): String {
        if (rel == null) return ""
        val off = abs(rel)
        // An angle of zero counts as the right side, but it always falls under 정면.
        val side = if (rel < 0) "왼" else "오른"
        return when {
            off <= AHEAD -> "정면"
            off <= 60 -> "${side}쪽 앞"
            off <= 120 -> "${side}쪽"
            off <= 160 -> "${side}쪽 뒤"
            else -> "뒤"
        }
    }

    /**
     * 상대 각도를 22.5° 간격 16구간으로 나눠 8방위(↑↗→↘↓↙←↖) 화살표 글리프로 돌려준다.
     */
    fun dial(rel: Double?): String {
        if (rel == null) return "·"
        // Example: for 30, (30 + 22.5) / 22.5 = 2.33, which truncates to sector 2 and gives ↗. %
        // 16 wraps values near 360 back to sector 0.
        val sector = ((Geo.norm(rel) + 22.5) / 22.5).toInt() % 16
        return DIAL[sector]
    }

    /**
     * Each glyph appears twice, so it covers two 22.5° sectors.
     */
    private val DIAL = listOf(
        "↑", "↑", "↗", "↗", "→", "→", "↘", "↘",
        "↓", "↓", "↙", "↙", "←", "←", "↖", "↖")

    /**
     * 머리 방향이 몸 방향에서 within 도를 넘게 벗어나 있는지.
     */
    fun peeking(head: Double?, body: Double?, within: Double = 50.0): Boolean =
        head != null && body != null && abs(Geo.delta(body, head)) > within

    /**
     * ahead and where share this value, so they agree on what counts as straight ahead.
     */
    const val AHEAD = 20.0
    const val EASE = 0.25
}
