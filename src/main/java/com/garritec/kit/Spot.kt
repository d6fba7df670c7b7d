/*
 * The wearer's position from Android's LocationManager. start hands the last saved fix first, then
 * each live fix from the GPS and network providers, saving it; a missing permission, or location
 * turned off, is reported as lost.
 */
package com.garritec.kit

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class Spot(private val ctx: Context) {
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val keep = ctx.getSharedPreferences("spot", Context.MODE_PRIVATE)
    private var last: Fix? = null
    private var lost: String? = null
    private var listener: LocationListener? = null

    fun start(onLost: (String) -> Unit, onFix: (Fix) -> Unit) {
        stop()
        keep.getString("fix", null)?.split(',')?.map { it.toDouble() }?.let { (lat, lon, acc, ms) ->
            Fix(Geo.At(lat, lon), acc, ms.toLong(), Fix.From.SAVED).also { last = it; onFix(it) }
        }
        val report = { why: String -> lost = why; onLost(why) }
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return report(NO_PERMISSION)
        val l = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                val from = if (loc.provider == LocationManager.GPS_PROVIDER) Fix.From.GPS else Fix.From.NETWORK
                val f = Fix(Geo.At(loc.latitude, loc.longitude), loc.accuracy.toDouble(), loc.time, from)
                last = f; lost = null
                keep.edit().putString("fix", "${loc.latitude},${loc.longitude},${f.acc},${f.ms}").apply()
                onFix(f)
            }
            override fun onProviderEnabled(provider: String) { if (lost == OFF) lost = null }
            override fun onProviderDisabled(provider: String) { if (!on()) report(OFF) }
        }
        listener = l
        for (p in PROVIDERS) if (p in lm.allProviders) lm.requestLocationUpdates(p, 1000L, 0f, l, Looper.getMainLooper())
        if (!on()) report(OFF)
    }

    fun stop() { listener?.let { lm.removeUpdates(it) }; listener = null }

    /** The latest fix, live or saved. */
    fun now(): Fix? = last

    /** Why there is no live fix; null while there is one. */
    fun why(): String? = lost ?: if (last == null || last?.from == Fix.From.SAVED) SEARCHING else null

    private fun on() = PROVIDERS.any { lm.isProviderEnabled(it) }

    companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        const val NO_PERMISSION = "위치 권한이 없습니다"
        const val OFF = "위치 기능이 꺼져 있습니다"
        const val SEARCHING = "위치를 찾는 중입니다"
    }
}
