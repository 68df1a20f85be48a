/*
 * Draws a tracking HUD over the camera preview and turns touch drags into selection rectangles.
 * Touch handling builds a live selection in view coordinates and reports it through
 * onSelectionComplete when the finger lifts. Tracking results arrive through updateTracking in
 * bitmap coordinates and are scaled to the view using the size from setBitmapSize. onDraw layers
 * the centre crosshair, then the selection, then the target box, which is green while tracking and
 * red for any other non-idle status.
 */
package com.teldefen.fixle.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.teldefen.fixle.tracking.MDITrackingResult
import com.teldefen.fixle.tracking.MDITrackingStatus
import kotlin.math.max
import kotlin.math.min

/**
 * HUD over the camera preview: the crosshair, the selection being dragged and the tracked target.
 */
class MDITrackingOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Receives the drag rectangle in view pixels, not bitmap pixels, and only when both sides
     * exceed 20 pixels.
     */
    var onSelectionComplete: ((RectF) -> Unit)? = null

    private var result    : MDITrackingResult? = null
    private var selRect   : RectF? = null
    private var selecting = false

    // bitmap実座標を保持して描画スケール変換
    private var bitmapW = 320f
    private var bitmapH = 240f

    /**
     * Clamping to 1 keeps the divisions in `bitmapToView` from dividing by zero.
     */
    fun setBitmapSize(w: Int, h: Int) { bitmapW = w.toFloat().coerceAtLeast(1f); bitmapH = h.toFloat().coerceAtLeast(1f) }

    /**
     * The result is stored either way; during a drag, the redraws triggered by touch events pick
     * it up. postInvalidate allows this to be called from a non-UI thread.
     */
    fun updateTracking(r: MDITrackingResult) { result = r; if (!selecting) postInvalidate() }
    fun clearOverlay() { selRect = null; result = null; selecting = false; postInvalidate() }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Starting a drag clears the previous result, so the old target box disappears
                // while selecting.
                selecting = true; selRect = RectF(e.x, e.y, e.x, e.y); result = null
                drag.set(e.x, e.y)
                invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                selRect = normalized(drag.x, drag.y, e.x, e.y); invalidate(); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // selRectをnullにする前に最終矩形を求める
                val finalRect = normalized(drag.x, drag.y, e.x, e.y)
                selecting = false; selRect = null
                // Taps and thin drags of 20 pixels or less in either direction are discarded.
                // ACTION_CANCEL is treated the same as ACTION_UP, so a cancelled gesture can still
                // report a selection.
                if (finalRect.width() > 20f && finalRect.height() > 20f)
                    onSelectionComplete?.invoke(finalRect)
                invalidate(); return true
            }
        }
        return super.onTouchEvent(e)
    }
    /**
     * Anchor corner of the current drag, set on ACTION_DOWN; the opposite corner follows the
     * finger.
     */
    private val drag = PointF()

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        cross(c, width / 2f, height / 2f)

        selRect?.let { c.drawRect(it, pSelFill); c.drawRect(it, pSelStroke) }

        val r = result ?: return
        if (r.status == MDITrackingStatus.IDLE || r.rect.isEmpty) return

        // 座標変換（ビットマップ実座標 → ビュー座標）
        val vr = bitmapToView(r.rect)
        val ok = r.status == MDITrackingStatus.TRACKING
        val p  = if (ok) pGreen else pRed
        c.drawRect(vr, if (ok) pFillGreen else pFillRed)
        c.drawRect(vr, p)
        pCorner.color = p.color
        // Corner mark length is a quarter of the shorter side, clamped to 8–30 px: a 200×80 box
        // gives 20 and a 400×300 box gives 30.
        corners(c, vr, (min(vr.width(), vr.height()) * 0.25f).coerceIn(8f, 30f))
        pDot.color = p.color; c.drawCircle(vr.centerX(), vr.centerY(), 5f, pDot)
    }

    // ビットマップ座標をビュー座標へ拡大縮小
    private fun bitmapToView(r: RectF): RectF {
        // Example: a 1080×810 view over a 320×240 bitmap gives sx = sy = 3.375, so a left edge at
        // 100 maps to 337.5. When the aspect ratios differ, x and y are scaled independently and
        // the box stretches.
        val sx = width.toFloat().coerceAtLeast(1f) / bitmapW
        val sy = height.toFloat().coerceAtLeast(1f) / bitmapH
        return RectF(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy)
    }

    private fun cross(c: Canvas, cx: Float, cy: Float) {
        // Arms run from 12 to 40 px out, leaving the centre open, and the 14 px circle crosses
        // their inner ends.
        val l = 40f; val g = 12f; val px = pCross
        c.drawLine(cx - l, cy, cx - g, cy, px); c.drawLine(cx + g, cy, cx + l, cy, px)
        c.drawLine(cx, cy - l, cx, cy - g, px); c.drawLine(cx, cy + g, cx, cy + l, px)
        c.drawCircle(cx, cy, 14f, px)
    }
    private fun corners(c: Canvas, r: RectF, l: Float) {
        val p = pCorner
        c.drawLine(r.left, r.top, r.left + l, r.top, p); c.drawLine(r.left, r.top, r.left, r.top + l, p)
        c.drawLine(r.right - l, r.top, r.right, r.top, p); c.drawLine(r.right, r.top, r.right, r.top + l, p)
        c.drawLine(r.left, r.bottom - l, r.left, r.bottom, p); c.drawLine(r.left, r.bottom, r.left + l, r.bottom, p)
        c.drawLine(r.right, r.bottom - l, r.right, r.bottom, p); c.drawLine(r.right - l, r.bottom, r.right, r.bottom, p)
    }
    /**
     * Orders the corners so the rectangle stays valid whichever direction the finger moves from
     * the anchor.
     */
    private fun normalized(x1: Float, y1: Float, x2: Float, y2: Float) =
        RectF(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2))

    private val pSelStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f
        pathEffect = DashPathEffect(floatArrayOf(12f, 6f), 0f)
    }
    /**
     * The leading byte of these colour strings is alpha, which keeps the fills translucent over
     * the preview.
     */
    private val pSelFill  = Paint().apply { color = Color.parseColor("#2200FF41"); style = Paint.Style.FILL }
    private val pGreen    = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#00FF41"); style = Paint.Style.STROKE; strokeWidth = 3f }
    private val pRed      = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF0040"); style = Paint.Style.STROKE; strokeWidth = 3f }
    private val pFillGreen= Paint().apply { color = Color.parseColor("#1A00FF41"); style = Paint.Style.FILL }
    private val pFillRed  = Paint().apply { color = Color.parseColor("#1AFF0040"); style = Paint.Style.FILL }
    private val pCross    = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#99FFFFFF"); style = Paint.Style.STROKE; strokeWidth = 1.5f }
    private val pCorner   = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 5f; strokeCap = Paint.Cap.SQUARE }
    private val pDot      = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
}
