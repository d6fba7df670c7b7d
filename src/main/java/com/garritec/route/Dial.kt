/*
 * A custom View that draws a faint ring with an arrowhead that rotates around the centre. If turn
 * is set, it gives the exact rotation. If turn is null, plain picks one of four fixed rotations.
 * locked switches the arrow from an outline to a solid fill. Each property setter calls
 * invalidate, so onDraw runs again with the new state.
 */
package com.garritec.route

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class Dial @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(ctx, attrs, defStyle) {

    /**
     * Redraws only when the value actually changes.
     */
    var locked = false
        set(v) { if (field != v) { field = v; invalidate() } }
    /** 화살 회전 각도. null 이면 plain 방향으로 띄운다. */
    var turn: Double? = null
        set(v) { field = v; invalidate() }
    var plain: Route.Turn = Route.Turn.STRAIGHT
        set(v) { if (field != v) { field = v; invalidate() } }

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 7f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        color = GREEN
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = GREEN
    }
    private val faint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f; color = DIM
    }

    /**
     * Reused on every draw and reset before it is rebuilt.
     */
    private val path = Path()

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The 10 px margin keeps the ring inside the view. For example, a 200×100 view gives r =
        // 40.
        val r = minOf(width, height) / 2f - 10f
        // Skips drawing when the view is too small to hold the ring.
        if (r <= 0) return
        c.drawCircle(cx, cy, r, faint)

        // 화살은 위를 가리키게 그려 두고 회전시킨다.
        val deg = turn?.toFloat()
            ?: if (Route.isLeft(plain)) -90f else if (Route.isRight(plain)) 90f else
               if (plain == Route.Turn.UTURN) 180f else 0f

        // save and restore keep the rotation from affecting anything drawn after the arrow.
        c.save()
        c.rotate(deg, cx, cy)

        // With r = 40, the tip is 32.8 px above the centre, the barbs are 16.8 px to each side and
        // 9.2 px below it, and the notch sits just under the centre.
        val tip = r * 0.82f; val head = r * 0.42f; val neck = tip * 0.28f
        path.reset()
        path.moveTo(cx, cy - tip)
        path.lineTo(cx - head, cy + neck)
        path.lineTo(cx, cy + tip * 0.02f)
        path.lineTo(cx + head, cy + neck)
        path.close()
        // A locked arrow is drawn solid, and an unlocked one as an outline.
        c.drawPath(path, if (locked) fill else line)
        c.restore()
    }

    private companion object {
        val GREEN = Color.parseColor("#FF6EF7A0")
        val DIM = Color.parseColor("#FF1E4F34")
    }
}
