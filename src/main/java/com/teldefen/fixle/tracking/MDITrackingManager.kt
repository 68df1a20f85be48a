/*
 * Follows a selected patch across successive bitmaps by template matching, and turns its offset
 * from the frame centre into pan/tilt values. selectTarget must run first: it stores a downscaled
 * luma template and a full-resolution lastRect. Until then, or after reset, update reports IDLE.
 * Each update searches a window around lastRect and scores every offset with normalized
 * cross-correlation. On a good score it moves lastRect; below the confidence threshold it reports
 * LOST. computeCommand maps a TRACKING result's centre error to clamped integer commands.
 */
package com.teldefen.fixle.tracking

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MDITrackingManager {

    companion object {
        private const val TAG             = "MDITrackingManager"
        private const val MAX_TEMPLATE_DIM = 60
        private const val SEARCH_MARGIN   = 80     // px au-delà du rect précédent
        private const val CONFIDENCE_THRESH = 0.45f
        private const val COMMAND_GAIN    = 0.15f
        private const val MAX_CMD         = 60
        private const val SCALE_MIN       = 2
    }

    /**
     * Row-major luma of the downscaled template, templateW × templateH values; null means no
     * target is selected.
     */
    private var templatePixels: IntArray? = null
    private var templateW = 0
    private var templateH = 0

    var isTracking     : Boolean = false ; private set
    var lastConfidence : Float   = 0f    ; private set
    /**
     * Last matched box in full-bitmap coordinates; it centres the next search window and fixes the
     * size of every reported box.
     */
    private var lastRect : RectF = RectF()

    // ── Sélection ────────────────────────────────────────────────

    /**
     * Sélectionner la cible dans [bitmap] à partir du rectangle [sel].
     * Thread quelconque — pas de coroutine nécessaire.
     */
    fun selectTarget(bitmap: Bitmap, sel: RectF): Boolean {
        // Clamps the selection to the bitmap; a clamped box under 8 px on either side is refused
        // before any state changes.
        val l = max(0f, sel.left).toInt()
        val t = max(0f, sel.top).toInt()
        val r = min(bitmap.width.toFloat(),  sel.right).toInt()
        val b = min(bitmap.height.toFloat(), sel.bottom).toInt()
        val w = r - l; val h = b - t
        if (w < 8 || h < 8) {
            Log.w(TAG, "Zone trop petite")
            return false
        }
        val crop   = Bitmap.createBitmap(bitmap, l, t, w, h)
        // Uses the factor update later derives from lastRect's size, so template and search window
        // are compared at one scale; each template side stays at least 4 px.
        val scale  = calcScale(w, h)
        val tplW   = (w / scale).coerceAtLeast(4)
        val tplH   = (h / scale).coerceAtLeast(4)
        val scaled = Bitmap.createScaledBitmap(crop, tplW, tplH, false)
        crop.recycle()
        templatePixels = toLuma(scaled)
        templateW = tplW; templateH = tplH
        scaled.recycle()
        lastRect = RectF(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat())
        isTracking = true; lastConfidence = 1f
        return true
    }

    // ── Update ───────────────────────────────────────────────────

    suspend fun update(
        bitmap : Bitmap,
        fw     : Int,
        fh     : Int
    ): MDITrackingResult = withContext(Dispatchers.Default) {
        // Without a template, or with the tracking flag off, the result is IDLE with all other
        // fields at their defaults.
        val tpl = templatePixels ?: return@withContext MDITrackingResult(status = MDITrackingStatus.IDLE)
        if (!isTracking) return@withContext MDITrackingResult(status = MDITrackingStatus.IDLE)

        // Zone de recherche centrée sur dernière position + marge
        val sl = max(0, lastRect.left.toInt()   - SEARCH_MARGIN)
        val st = max(0, lastRect.top.toInt()    - SEARCH_MARGIN)
        val sr = min(bitmap.width,  lastRect.right.toInt()  + SEARCH_MARGIN)
        val sb = min(bitmap.height, lastRect.bottom.toInt() + SEARCH_MARGIN)
        val sw = sr - sl; val sh = sb - st

        // Taille template calculée depuis lastRect
        val tw = lastRect.width().toInt().coerceAtLeast(8)
        val th = lastRect.height().toInt().coerceAtLeast(8)
        // A clipped window narrower or shorter than the template leaves nothing to match, so the
        // target is reported LOST at its old position.
        if (sw < templateW || sh < templateH) return@withContext lost(fw, fh)

        val scale   = calcScale(tw, th)
        // The crop holds the bitmap's monitor, which only excludes other code that also
        // synchronizes on this bitmap.
        val crop    = synchronized(bitmap) { Bitmap.createBitmap(bitmap, sl, st, sw, sh) }
        // Raising the size to at least the template's keeps frameW - tW and frameH - tH
        // non-negative in the search.
        val scaledW = (sw / scale).coerceAtLeast(templateW)
        val scaledH = (sh / scale).coerceAtLeast(templateH)
        val scaled  = Bitmap.createScaledBitmap(crop, scaledW, scaledH, false)
        crop.recycle()

        val frameLuma = toLuma(scaled).also { scaled.recycle() }
        val result    = nccSearch(frameLuma, scaledW, scaledH, tpl, templateW, templateH)
        lastConfidence = result.score

        // A best score under 0.45 leaves lastRect unchanged, so the next frame searches around the
        // last good position.
        if (result.score < CONFIDENCE_THRESH) return@withContext lost(fw, fh)

        // Projeter en coordonnées plein écran
        val fullX = sl + result.x * scale
        val fullY = st + result.y * scale
        val nr    = RectF(fullX.toFloat(), fullY.toFloat(), (fullX + tw).toFloat(), (fullY + th).toFloat())
        lastRect  = nr

        // Error is the box centre minus the frame centre: with fw 1280 and centre x 700, errorX is
        // 60.
        MDITrackingResult(
            status     = MDITrackingStatus.TRACKING,
            rect       = nr,
            targetX    = nr.centerX(),
            targetY    = nr.centerY(),
            errorX     = nr.centerX() - fw / 2f,
            errorY     = nr.centerY() - fh / 2f,
            confidence = result.score
        )
    }

    // ── Commande PAN/TILT ────────────────────────────────────────

    fun computeCommand(r: MDITrackingResult): MDITrackingCommand {
        // Only TRACKING results yield movement; IDLE and LOST give zero on both axes.
        if (r.status != MDITrackingStatus.TRACKING) return MDITrackingCommand()
        // Error times 0.15 is truncated toward zero, then clamped to ±60: errorX 60 gives 9, 500
        // gives 60, and -5 gives 0.
        return MDITrackingCommand(
            panValue  = (r.errorX * COMMAND_GAIN).toInt().coerceIn(-MAX_CMD, MAX_CMD),
            tiltValue = (r.errorY * COMMAND_GAIN).toInt().coerceIn(-MAX_CMD, MAX_CMD)
        )
    }

    /**
     * Clears all tracking state, so update returns IDLE until selectTarget is called again.
     */
    fun reset() {
        templatePixels = null; templateW = 0; templateH = 0
        lastRect = RectF(); isTracking = false; lastConfidence = 0f
    }

    // ── NCC ──────────────────────────────────────────────────────

    private data class NccResult(val x: Int, val y: Int, val score: Float)

    private fun nccSearch(
        frame : IntArray, frameW: Int, frameH: Int,
        tpl   : IntArray, tW: Int, tH: Int
    ): NccResult {
        /**
         * A template whose standard deviation is under one grey level has nothing to correlate, so
         * it scores 0.
         */
        val tMean = tpl.map { it.toDouble() }.average()
        var tVar  = 0.0; for (v in tpl) { val d = v - tMean; tVar += d * d }
        if (sqrt(tVar / tpl.size) < 1.0) return NccResult(0, 0, 0f)

        val maxX = frameW - tW; val maxY = frameH - tH
        if (maxX < 0 || maxY < 0) return NccResult(0, 0, 0f)

        /**
         * Scans every offset exhaustively, at a cost of (maxX+1)(maxY+1)·tW·tH products. Strict >
         * keeps the first best offset in row-major order.
         */
        var best = -1.0; var bX = 0; var bY = 0
        for (y in 0..maxY) {
            for (x in 0..maxX) {
                var fS = 0.0
                // A first pass gives the window mean; a second pass accumulates the zero-mean
                // cross term and the window variance.
                for (ty in 0 until tH) for (tx in 0 until tW) fS += frame[(y + ty) * frameW + (x + tx)]
                val fM = fS / (tW * tH)
                var num = 0.0; var den = 0.0
                for (ty in 0 until tH) {
                    for (tx in 0 until tW) {
                        val ft = frame[(y + ty) * frameW + (x + tx)] - fM
                        num += (tpl[ty * tW + tx] - tMean) * ft
                        den += ft * ft
                    }
                }
                // Flat windows score 0 rather than dividing by zero. The final clamp turns
                // negative correlation into 0.
                val s = if (den * tVar > 0) num / sqrt(den * tVar) else 0.0
                if (s > best) { best = s; bX = x; bY = y }
            }
        }
        return NccResult(bX, bY, best.toFloat().coerceIn(0f, 1f))
    }

    // ── Helpers ──────────────────────────────────────────────────

    private fun toLuma(bitmap: Bitmap): IntArray {
        // Reads packed ARGB ints, ignores alpha, and weights RGB 0.299/0.587/0.114 into a
        // truncated 0–255 luma.
        val px = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return IntArray(px.size) { i ->
            val c = px[i]
            (((c shr 16) and 0xFF) * 0.299 +
                    ((c shr 8)  and 0xFF) * 0.587 +
                    (c and 0xFF) * 0.114).toInt()
        }
    }

    /**
     * Thresholds are 120 and 240 px on the longer side, and the result is raised to at least 2:
     * 100 gives 2, 150 gives 2, and 300 gives 4.
     */
    private fun calcScale(w: Int, h: Int): Int {
        val maxDim = max(w, h)
        return when { maxDim > MAX_TEMPLATE_DIM * 4 -> 4; maxDim > MAX_TEMPLATE_DIM * 2 -> 2; else -> 1 }
            .coerceAtLeast(SCALE_MIN)
    }

    /**
     * Reports the last known box and its centre error, with the latest confidence; after a failed
     * match, that is the match's low score.
     */
    private fun lost(imgW: Int, imgH: Int) = MDITrackingResult(
        status     = MDITrackingStatus.LOST,
        rect       = lastRect,
        targetX    = lastRect.centerX(),
        targetY    = lastRect.centerY(),
        errorX     = lastRect.centerX() - imgW / 2f,
        errorY     = lastRect.centerY() - imgH / 2f,
        confidence = lastConfidence
    )
}
