package com.teldefen.fixle.ui

import android.graphics.Rect
import android.view.MotionEvent
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

const val FW = 320
const val FH = 240

/** An RGBA frame as CameraX's analyser hands it: one plane, rows [pad] bytes longer than the image. */
class RgbaFrame(private val w: Int, private val h: Int, pad: Int = 0, argb: (Int, Int) -> Int) : ImageProxy {
    private val stride = w * 4 + pad
    private val bytes = ByteBuffer.allocateDirect(stride * h).apply {
        for (y in 0 until h) for (x in 0 until w) {
            val c = argb(x, y)
            position(y * stride + x * 4)
            put((c shr 16).toByte()); put((c shr 8).toByte()); put(c.toByte()); put((c ushr 24).toByte())
        }
    }
    var closed = false
    override fun close() { closed = true }
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = 1
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getImage() = null
    override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
    override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = 4
        override fun getBuffer(): ByteBuffer = bytes
    })
}

/** A grey scene with a 40 px textured target whose top left corner is at ([tx], [ty]), or none. */
fun scene(tx: Int?, ty: Int = 0): (Int, Int) -> Int = { x, y ->
    val inside = tx != null && x - tx in 0 until 40 && y - ty in 0 until 40
    val v = if (inside) 30 + ((x - tx!!) / 4 * 7919 + (y - ty) / 4 * 104729) % 197 else 128
    (0xFF shl 24) or (v shl 16) or (v shl 8) or v
}

/** A private field of the app's own objects, which the tests read as the screen would. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** Hands [frame] to the analyser of the camera manager that the activity made. */
fun MDIMainActivity.feed(frame: ImageProxy) {
    val cm = field("cameraManager")!!
    cm.javaClass.getDeclaredMethod("process", ImageProxy::class.java).apply { isAccessible = true }.invoke(cm, frame)
}

/** Drags on the overlay over the bitmap rectangle given in bitmap pixels of a [FW] x [FH] frame. */
fun MDIMainActivity.drag(l: Float, t: Float, r: Float, b: Float) {
    val o = binding.overlayView
    val sx = o.width / FW.toFloat(); val sy = o.height / FH.toFloat()
    fun ev(action: Int, x: Float, y: Float) = o.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * sx, y * sy, 0))
    ev(MotionEvent.ACTION_DOWN, l, t); ev(MotionEvent.ACTION_MOVE, r, b); ev(MotionEvent.ACTION_UP, r, b)
}
