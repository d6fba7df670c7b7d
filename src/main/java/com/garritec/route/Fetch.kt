/*
 * Turns a free-text destination into a walking route. go works on a background thread: it reads
 * the query as a "lat, lon" pair or else takes the search server's first hit, then asks the route
 * server for a pedestrian trip and parses it into Route steps. Every call snapshots the cancel
 * counter and checks it between stages and again on the main thread, so a cancel drops any earlier
 * call's result. Hud.Work begin and end bracket each call.
 */
package com.garritec.route

import android.os.Handler
import android.os.Looper
import com.garritec.kit.Geo
import com.garritec.kit.Hud
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// 자유어 목적지 → 도보 길. 검색 서버가 이름을 좌표로, 길 찾기 서버가 그 좌표까지의 도보 길을 준다.
class Fetch(private val setup: Setup.Conf) {

    /**
     * Callbacks run on the main thread through done, and each go call posts at most one of them.
     */
    interface Watcher {
        fun got(trip: Route.Trip)
        fun failed(reason: String)
    }

    private val ui = Handler(Looper.getMainLooper())

    // 취소는 그 전에 시작된 호출만 버린다.
    fun cancel() { cancels++ }
    /**
     * Volatile because worker threads read it while cancel changes it from the caller.
     */
    @Volatile private var cancels = 0

    fun go(from: Geo.At, query: String, w: Watcher) {
        // Snapshot of the counter. For example, if cancels is 3 here and cancel() makes it 4,
        // every later check fails and the call ends silently.
        val call = cancels
        thread(name = "glim-route") {
            Hud.Work.begin()
            try {
                // 목적지가 직접 좌표로 들어왔으면 지오코딩을 건너뛴다. 좌표가 아닌 자유어만 찾는다.
                val hit = coords(query) ?: find(query)
                if (call != cancels) return@thread
                if (hit == null) { done(call) { w.failed("\"" + query + "\" 를 찾지 못했습니다") }; return@thread }
                val trip = walk(from, hit.first, hit.second)
                if (call != cancels) return@thread
                if (trip != null && !trip.isEmpty) done(call) { w.got(trip) }
                else done(call) { w.failed("거기까지 걷는 길을 찾지 못했습니다") }
            } catch (e: Throwable) {
                // An error raised after a cancel is dropped too, so the watcher hears nothing.
                if (call == cancels) done(call) { w.failed(why(e)) }
            } finally {
                Hud.Work.end() // 정상·실패 모두
            }
        }
    }

    // 취소된 뒤에는 결과를 넘기지 않는다.
    private fun done(call: Int, task: () -> Unit): Boolean = ui.post { if (call == cancels) task() }

    // 좌표 자유어 → 그 자리를 그대로 도착점으로. 지리적으로 있을 수 없는 값이면 null.
    internal fun coords(s: String): Pair<Geo.At, String>? {
        // Accepts only plain signed decimals with optional spaces. " 37.5 , 127.0 " matches, but
        // exponents or degree signs fall through to find.
        val m = Regex("""^\s*([-+]?\d+(?:\.\d+)?)\s*,\s*([-+]?\d+(?:\.\d+)?)\s*$""").find(s) ?: return null
        val lat = m.groupValues[1].toDoubleOrNull() ?: return null
        val lon = m.groupValues[2].toDoubleOrNull() ?: return null
        // Swapped input such as "127.0, 37.5" gives lat 127, so it returns null and the text is
        // searched as a name instead.
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return null
        val label = m.groupValues[1] + ", " + m.groupValues[2]
        return Geo.At(lat, lon) to label
    }

    // 자유어 이름 → 첫 검색 결과의 좌표와 이름(이름이 비면 질의 그대로).
    private fun find(query: String): Pair<Geo.At, String>? {
        val base = setup.find.trimEnd('/')
        val q = URLEncoder.encode(query, "UTF-8")
        // Asks for a single result. A non-2xx reply gives null, which go reports as "not found".
        val r = get("$base?format=jsonv2&limit=1&accept-language=ko&q=$q") ?: return null
        val arr = JSONArray(r)
        if (arr.length() == 0) return null
        val o = arr.getJSONObject(0)
        val lat = o.optString("lat").toDoubleOrNull() ?: return null
        val lon = o.optString("lon").toDoubleOrNull() ?: return null
        // Keeps the text before the first comma of display_name and falls back to the query when
        // that text is blank.
        val label = o.optString("display_name").split(',').firstOrNull()?.trim().orEmpty().ifBlank { query }
        return Geo.At(lat, lon) to label
    }

    private fun walk(from: Geo.At, to: Geo.At, name: String): Route.Trip? {
        // Start and end points with pedestrian costing and kilometre units. The whole JSON is
        // URL-encoded into the json parameter of a GET.
        val body = JSONObject()
            .put("locations", JSONArray()
                .put(JSONObject().put("lat", from.lat).put("lon", from.lon))
                .put(JSONObject().put("lat", to.lat).put("lon", to.lon)))
            .put("costing", "pedestrian")
            .put("directions_options", JSONObject().put("units", "kilometers").put("language", ""))
        val base = setup.route.trimEnd('/')
        val r = get("$base?json=" + URLEncoder.encode(body.toString(), "UTF-8")) ?: return null
        return parse(r, name)
    }

    internal fun parse(body: String, destName: String): Route.Trip? {
        val trip = JSONObject(body).optJSONObject("trip") ?: return null
        val legs = trip.optJSONArray("legs") ?: return null
        if (legs.length() == 0) return null
        val steps = ArrayList<Route.Step>()
        var walked = 0.0
        for (i in 0 until legs.length()) {
            val leg = legs.getJSONObject(i)
            // Maneuver shape indices point into this decoded polyline, which uses 1e6 precision.
            val shape = Route.decode(leg.optString("shape"), 1e6)
            val mans = leg.optJSONArray("maneuvers") ?: continue
            for (m in 0 until mans.length()) {
                val mn = mans.getJSONObject(m)
                val type = Route.turnOfCode(mn.optInt("type", 0))
                // The server gives kilometres, so 0.25 becomes 250 m.
                val lenM = mn.optDouble("length", 0.0) * 1000.0
                // Indices are clamped to the shape, and b is never below a. With shape size 5,
                // begin 3 and end 9, b becomes 4 and pts holds points 3 to 4. With an empty shape,
                // pts is empty and the step point falls back to 0,0.
                val a = mn.optInt("begin_shape_index", 0).coerceIn(0, (shape.size - 1).coerceAtLeast(0))
                val b = mn.optInt("end_shape_index", a).coerceIn(a, (shape.size - 1).coerceAtLeast(0))
                val pts = if (shape.isEmpty()) emptyList() else shape.subList(a, (b + 1).coerceAtMost(shape.size)).toList()
                val names = mn.optJSONArray("street_names")
                val roadName = if (names != null && names.length() > 0) names.optString(0) else ""
                steps += Route.Step(type, roadName, lenM, pts.lastOrNull() ?: shape.lastOrNull() ?: Geo.At(0.0, 0.0), pts, mn.optInt("roundabout_exit_count", 0))
                walked += lenM
            }
        }
        // No maneuvers at all yields null, which go reports as no walkable path.
        if (steps.isEmpty()) return null
        val sum = trip.optJSONObject("summary")
        // Prefers the summary length in km. Without a summary, the summed maneuver metres are
        // used.
        val meters = if (sum != null) sum.optDouble("length", walked / 1000.0) * 1000.0 else walked
        val secs = sum?.optDouble("time", 0.0)?.toInt() ?: 0
        return Route.Trip(steps, destName, meters, secs)
    }

    private fun get(url: String): String? {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000; readTimeout = 20000
                setRequestProperty("User-Agent", "")
                setRequestProperty("Accept", "application/json")
            }
            if (c.responseCode !in 200..299) null
            else c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            // IOExceptions, timeouts included, reach go's catch, and why turns them into a
            // message. Other exceptions give null.
            if (e is IOException) throw e else null // 망·이름·시간 초과는 why 가 말한다
        } finally {
            try { c?.disconnect() } catch (e: Exception) {}
        }
    }

    /**
     * Timeouts get their own message, and anything else not listed gets the general one.
     */
    private fun why(e: Throwable): String =
        when (e) {
            is UnknownHostException -> ""
            is SocketTimeoutException -> "길 찾기 서버가 답하지 않습니다"
            else -> "길을 받지 못했습니다"
        }
}
