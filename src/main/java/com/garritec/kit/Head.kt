/*
 * Listens to the head's rotation through Android's SensorManager. Each sample of the chosen rotation
 * sensor is handed on as a yaw; the magnetic rotation vector also keeps the compass heading in north.
 */
package com.garritec.kit

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class Head(ctx: Context) {
    private val sensors = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var listener: SensorEventListener? = null

    /** The magnetic heading of the head, degrees from north; null until read. */
    var north: Double? = null; private set

    /** [absolute]: yaw from the magnetic rotation vector, else from the game rotation vector, relative and free of magnetic disturbance. */
    fun start(absolute: Boolean, onSample: (Pose.Look, Long) -> Unit) {
        stop()
        val type = if (absolute) Sensor.TYPE_ROTATION_VECTOR else Sensor.TYPE_GAME_ROTATION_VECTOR
        val l = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val yaw = yaw(e.values)
                if (e.sensor.type == Sensor.TYPE_ROTATION_VECTOR) north = yaw
                if (e.sensor.type == type) onSample(Pose.Look(yaw), e.timestamp / 1_000_000)
            }
            override fun onAccuracyChanged(s: Sensor, accuracy: Int) {}
        }
        listener = l
        for (t in setOf(type, Sensor.TYPE_ROTATION_VECTOR))
            sensors.getDefaultSensor(t)?.let { sensors.registerListener(l, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() { listener?.let { sensors.unregisterListener(it) }; listener = null }

    private fun yaw(v: FloatArray): Double {
        val m = FloatArray(9); val o = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(m, v)
        SensorManager.getOrientation(m, o)
        return Geo.norm(Math.toDegrees(o[0].toDouble()))
    }
}
