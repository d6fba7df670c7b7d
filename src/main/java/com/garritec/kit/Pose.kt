package com.garritec.kit

/** Which way the head points. */
object Pose {
    /** [yaw] in degrees, clockwise; relative to wherever the head sensor started unless it is absolute. */
    data class Look(val yaw: Double)
}
