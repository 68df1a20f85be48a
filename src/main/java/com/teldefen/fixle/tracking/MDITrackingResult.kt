/*
 * Holds one frame's tracking outcome: status, box in bitmap pixels, box centre, its offset from
 * the frame centre, and match confidence.
 */
package com.teldefen.fixle.tracking

import android.graphics.RectF

data class MDITrackingResult(
    val status     : MDITrackingStatus = MDITrackingStatus.IDLE,
    val rect       : RectF             = RectF(),
    val targetX    : Float             = 0f,
    val targetY    : Float             = 0f,
    val errorX     : Float             = 0f,
    val errorY     : Float             = 0f,
    val confidence : Float             = 0f
)
