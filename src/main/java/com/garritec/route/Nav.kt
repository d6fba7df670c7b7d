/*
 * The app's start, on layout nav. Shared text brings the setup QR (saved) or a destination (routed
 * by Fetch from the live position). Every fix runs Guide and Say, shown on the lens and spoken; the
 * head's heading turns the Dial toward the aim; keys repeat the cue or step through the trip.
 */
package com.garritec.route

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.widget.TextView
import com.garritec.kit.Aim
import com.garritec.kit.Geo
import com.garritec.kit.Hud
import java.util.Locale

class Nav : Activity(), Where.Watcher, Fetch.Watcher {

    /**
     * Supplies fixes, head heading and trust; it is started with this activity as its watcher in
     * onResume and stopped in onPause.
     */
    private lateinit var where: Where
    private lateinit var tts: TextToSpeech
    private lateinit var dial: Dial
    private lateinit var dest: TextView
    private lateinit var far: TextView
    private lateinit var foot: TextView
    private lateinit var head: TextView
    private lateinit var street: TextView
    private lateinit var what: TextView
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the preferences are looked up on first use in onCreate, once the activity has its
     * context.
     */
    private val prefs by lazy { getSharedPreferences("setup", MODE_PRIVATE) }

    private var conf = Setup.Conf()
    private var fetch: Fetch? = null
    private var trip: Route.Trip? = null
    /**
     * Progress along trip: Guide advances it on each fix, and Say.due's state replaces it whenever
     * that returns a cue.
     */
    private var state = Guide.State()
    private var speaks = false
    private var cue: String? = null   // the last spoken cue, for TAP
    private var rel: Double? = null   // the smoothed arrow angle
    private var shown: Int? = null    // the step that NEXT/BACK show, until the next fix

    /**
     * Reposts itself every second while resumed, so the age in the status line keeps counting
     * between fixes.
     */
    private val tick = object : Runnable {
        override fun run() { status(); ui.postDelayed(this, 1000) }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        setContentView(R.layout.nav)
        dial = findViewById(R.id.dial); dest = findViewById(R.id.dest); far = findViewById(R.id.far)
        foot = findViewById(R.id.foot); head = findViewById(R.id.head); street = findViewById(R.id.street)
        what = findViewById(R.id.what)
        conf = Setup.Conf(prefs.getString("route", null) ?: Setup.ROUTE, prefs.getString("find", null) ?: Setup.FIND)
        where = Where(this)
        // Speech comes up asynchronously; until it reports success, speaks stays false and speak
        // only keeps the cue for TAP.
        tts = TextToSpeech(this) { ok ->
            speaks = ok == TextToSpeech.SUCCESS
            if (speaks) tts.language = Locale.KOREAN
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        take(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    override fun onResume() {
        super.onResume()
        where.start(this)
        ui.post(tick)
    }

    override fun onPause() {
        where.stop()
        ui.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        fetch?.cancel()
        tts.shutdown()
        super.onDestroy()
    }

    /** Shared text: the setup QR, or a destination. */
    private fun take(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim() ?: return
        // Text with the setup prefix is parsed as settings; anything else is taken as a
        // destination.
        if (text.startsWith(Setup.PREFIX)) when (val r = Setup.parse(text)) {
            is Setup.Result.Ok -> {
                conf = r.conf
                prefs.edit().putString("route", conf.route).putString("find", conf.find).apply()
                show("길 안내 설정: ${conf.host()}", R.color.lens)
            }
            is Setup.Result.Bad -> show(r.reason, R.color.lens_hot)
        } else {
            // A destination needs a known position to route from; with none, take tells the wearer
            // and stops.
            val from = where.last() ?: return show("아직 위치를 모릅니다", R.color.lens_hot)
            // Cancelling first keeps an earlier, slower answer from replacing the trip for the
            // newest destination.
            fetch?.cancel()
            fetch = Fetch(conf).also { it.go(from, text, this) }
            show("\"$text\" 가는 길을 찾습니다", R.color.lens_dim)
        }
        status()
    }

    override fun got(trip: Route.Trip) {
        this.trip = trip
        // A fresh Guide.State, so progress from the previous trip does not carry over.
        state = Guide.State()
        shown = null
        show("${trip.dest} 까지 ${Geo.say(trip.meters)}", R.color.lens)
        status()
    }

    override fun failed(reason: String) {
        show(reason, R.color.lens_hot)
        status()
    }

    override fun moved(fix: Guide.Fix) {
        status()
        val t = trip ?: return
        state = Guide.onFix(t, state, fix)
        // Say.due runs on the state Guide just produced; when it returns a cue, its state replaces
        // Guide's before the step is looked up.
        Say.due(t, state)?.let { state = it.state; speak(it.text) }
        // Any fix ends NEXT/BACK browsing, so the lens returns to the live step.
        shown = null
        val step = Guide.stepOf(t, state) ?: return
        when (state.stage) {
            // Off the route, far shows how far off the wearer is; on arrival it is cleared;
            // otherwise it shows the distance to the next turn.
            Guide.Stage.OFF -> { show("경로를 벗어났습니다", R.color.lens_hot); far.text = Geo.say(state.off) }
            Guide.Stage.ARRIVED -> { show("도착했습니다", R.color.lens); far.text = "" }
            else -> { show(Say.line(step, state.toTurn), R.color.lens); far.text = Geo.say(state.toTurn) }
        }
        street.text = step.name
        dest.text = "${t.dest} · ${Geo.say(state.toEnd)}"
        dial.plain = step.turn
    }

    override fun looked(heading: Double) {
        // While a browsed step is shown, the Dial keeps that step's plain turn and shows no arrow.
        if (shown != null) return
        val r = Arrow.lock(state.aim, heading)
        // A null from lock clears the smoothed angle; otherwise blend joins the new angle with the
        // last one across north, as blend(350, 10) gives -5.
        rel = r?.let { Arrow.blend(rel, it) }
        dial.turn = rel
        dial.locked = Arrow.ahead(rel)
        head.text = Arrow.where(rel)
    }

    override fun lost(reason: String) {
        // This stays until the next status call, at most a second later while resumed, rewrites
        // the line in the dim colour.
        foot.text = reason
        foot.setTextColor(getColor(R.color.lens_hot))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val t = trip
        // NEXT and BACK are consumed even without a trip; only unmapped keys fall through to the
        // superclass.
        when (Keys.meaning(event)) {
            Keys.Act.TAP -> cue?.let { speak(it) }
            Keys.Act.NEXT -> if (t != null) step(t, 1)
            Keys.Act.BACK -> if (t != null) step(t, -1)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    /** Shows the step [by] away from the one shown, with its own turn on the Dial. */
    private fun step(t: Route.Trip, by: Int) {
        // Counts from the browsed step, or from the live one when not browsing, and stays within
        // the steps: with three steps, NEXT from step 2 stays at 2.
        val i = ((shown ?: state.step) + by).coerceIn(0, t.steps.lastIndex)
        val s = t.steps[i]
        shown = i
        show("${Say.glyph(s.turn)} ${Say.line(s, s.meters)}", R.color.lens)
        far.text = Geo.say(s.meters)
        street.text = s.name
        // No arrow while browsing; looked leaves the Dial alone until a fix clears shown.
        dial.turn = null
        dial.locked = false
        dial.plain = s.turn
    }

    private fun speak(text: String) {
        cue = text
        if (speaks) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cue")
    }

    private fun show(text: String, color: Int) {
        what.text = text
        what.setTextColor(getColor(color))
    }

    /** The status line: the position, how good the heading is, and whether work is under way. */
    private fun status() {
        val trust = when (where.trust) {
            Aim.Trust.NONE -> "방향 모름"
            Aim.Trust.COMPASS -> "나침반 방향"
            Aim.Trust.WALK -> "걸음 방향"
            Aim.Trust.STALE -> "방향 오래됨"
        }
        foot.text = listOfNotNull(where.say(), trust, if (Hud.Work.busy) "길 찾는 중" else null).joinToString(" · ")
        foot.setTextColor(getColor(R.color.lens_dim))
    }
}
