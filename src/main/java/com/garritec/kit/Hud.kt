package com.garritec.kit

import java.util.concurrent.atomic.AtomicInteger

/** What the heads-up screen shows besides the route. */
object Hud {
    /** Background work under way: each begin is matched by an end, from any thread. */
    object Work {
        private val count = AtomicInteger()
        fun begin() { count.incrementAndGet() }
        fun end() { count.decrementAndGet() }
        val busy: Boolean get() = count.get() > 0
    }
}
