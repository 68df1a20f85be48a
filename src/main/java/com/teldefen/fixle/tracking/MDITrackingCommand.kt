package com.teldefen.fixle.tracking

// ================================================================
//  MDI FIXLE — VISUAL TRACKING MODULE
//  com.teldefen.fixle.tracking
//  MDITrackingManager      — NCC object tracking
//  MDITrackingCommand      — PAN/TILT translated commands
//  MDITrackingStatus       — IDLE / TRACKING / LOST
//  MDITrackingResult       — rect, error, confidence
// ================================================================

// ── Commande PAN/TILT retournée à chaque frame ─────────────────

data class MDITrackingCommand(
    val panValue:  Int = 0,
    val tiltValue: Int = 0
) {
    /** Valeur signée avec préfixe, chaîne vide si nulle */
    fun toPanString(): String =
        if (panValue  > 0) "PAN:+$panValue"  else if (panValue  < 0) "PAN:$panValue"  else ""

    /**
     * Positive values get an explicit plus sign and negative ones keep their own minus. For
     * example, 12 gives "TILT:+12", -12 gives "TILT:-12" and 0 gives an empty string.
     */
    fun toTiltString(): String =
        if (tiltValue > 0) "TILT:+$tiltValue" else if (tiltValue < 0) "TILT:$tiltValue" else ""
}
