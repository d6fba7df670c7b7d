package com.garritec.kit

/** One position fix: where, how accurate (metres), when (ms), and from which source. */
data class Fix(val at: Geo.At, val acc: Double, val ms: Long, val from: From) {

    enum class From(val word: String) { GPS("위성"), NETWORK("기지국"), SAVED("저장된 위치") }

    /** A short line telling the fix, such as "위성 ±8m, 3초 전"; null once it is older than [OLD_MS]. */
    fun say(now: Long): String? {
        val age = (now - ms).coerceAtLeast(0) / 1000
        if (age * 1000 > OLD_MS) return null
        return "${from.word} ±${Geo.say(acc)}, ${age}초 전"
    }

    companion object {
        const val OLD_MS = 120_000L
    }
}
