/*
 * Parses a setup QR text into the routing and place-search endpoints, with defaults for fields
 * that are missing or blank. parse checks the prefix, splits the rest into key=value pairs with
 * fields, and then checks the URL scheme of both results.
 */
package com.garritec.route

/** The route-provider setup QR:
 *
 *  GLIMR1 route=<routing URL> find=<place-search URL>
 *
 *  Missing or blank fields fall back to the default public endpoints. */
object Setup {
    const val ROUTE = "https://valhalla1.openstreetmap.de/route"
    const val FIND = "https://nominatim.openstreetmap.org/search"
    const val PREFIX = "GLIMR1"

    data class Conf(
        val route: String = ROUTE,
        val find: String = FIND
    ) {
        /**
         * True only when both endpoints equal the built-in defaults.
         */
        val isDefault get() = route == ROUTE && find == FIND
        /** Host part of the routing URL. */
        fun host(): String = route.substringAfter("://").substringBefore('/')
    }

    sealed interface Result {
        data class Ok(val conf: Conf) : Result
        data class Bad(val reason: String) : Result
    }

    /**
     * Null, empty or whitespace-only input returns Bad instead of defaults.
     */
    fun parse(raw: String?): Result {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return Result.Bad("빈 QR 입니다")
        if (!text.startsWith(PREFIX)) return Result.Bad("길 안내 설정 QR 이 아닙니다")
        val fields = fields(text.removePrefix(PREFIX).trim())
        // A blank value such as "find=" falls back to the default, the same as a missing key.
        val route = fields["route"]?.trim()?.takeIf { it.isNotBlank() } ?: ROUTE
        val find = fields["find"]?.trim()?.takeIf { it.isNotBlank() } ?: FIND
        // The defaults also pass this check, so only supplied values can fail it.
        for (url in listOf(route, find)) {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                return Result.Bad("주소는 http:// 나 https:// 로 시작해야 합니다")
        }
        return Result.Ok(Conf(route, find))
    }

    /** key=value, whitespace between, quoting when a value needs spaces. */
    internal fun fields(s: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var i = 0
        while (i < s.length) {
            // Skips the whitespace that separates pairs.
            while (i < s.length && s[i].isWhitespace()) i++
            val eq = s.indexOf('=', i)
            // With no further '=' left, any trailing text is ignored.
            if (eq < 0) break
            val key = s.substring(i, eq).trim()
            i = eq + 1
            val value = if (i < s.length && s[i] == '"') {
                val end = s.indexOf('"', i + 1)
                // An unclosed quote ends parsing, which drops this pair and everything after it.
                if (end < 0) break
                s.substring(i + 1, end).also { i = end + 1 }
            } else {
                val start = i
                // An unquoted value runs to the next whitespace, so a="x y" keeps the space but
                // a=x y yields only x.
                while (i < s.length && !s[i].isWhitespace()) i++
                s.substring(start, i)
            }
            // A pair with an empty key is dropped. A repeated key keeps its last value.
            if (key.isNotEmpty()) out[key] = value
        }
        return out
    }
}
