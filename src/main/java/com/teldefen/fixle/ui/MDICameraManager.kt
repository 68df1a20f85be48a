/*
 * Runs the back camera through CameraX with an on-screen preview and an analysis stream, turning
 * each analysis frame into an RGBA bitmap for onFrameReady. startCamera binds both use cases once
 * the provider future resolves on the main thread. Frames are then analysed on one background
 * thread, converted by toSafeBitmap, handed to the callback and closed. release unbinds the camera
 * and stops that thread.
 */
package com.teldefen.fixle.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors

class MDICameraManager(
    private val context    : Context,
    private val lifecycleOwner: LifecycleOwner,
) {
    private var provider : ProcessCameraProvider? = null
    /**
     * Single worker thread, so onFrameReady runs off the main thread and receives frames one at a
     * time, in order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** ビットマップ + 実際の幅/高さを渡す */
    var onFrameReady: ((Bitmap, Int, Int) -> Unit)? = null

    companion object {
        private const val TAG = "MDICameraManager"
        private val RES = Size(320, 240)
    }

    fun startCamera(preview: PreviewView) {
        val f = ProcessCameraProvider.getInstance(context)
        f.addListener({
            try {
                provider = f.get()
                val pv = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                val ia = ImageAnalysis.Builder()
                    .setTargetResolution(RES)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                    .also { it.setAnalyzer(executor) { img -> process(img) } }
                // Unbinding first lets a repeated startCamera replace earlier use cases instead of
                // binding them twice.
                provider?.unbindAll()
                provider?.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, pv, ia)
            } catch (e: Exception) { Log.e(TAG, e.message ?: "") }
        }, ContextCompat.getMainExecutor(context))
    }

    fun release() { provider?.unbindAll(); executor.shutdown() }

    /**
     * The finally block closes every frame, including those whose conversion returns null or
     * throws, because CameraX delivers no further analysis frames until the current one is closed.
     */
    private fun process(img: ImageProxy) {
        try {
            val bmp = img.toSafeBitmap() ?: return
            onFrameReady?.invoke(bmp, bmp.width, bmp.height)
        } catch (e: Exception) { Log.e(TAG, e.message ?: "") } finally { img.close() }
    }
}

/**
 * Buffer rows are rowStride bytes, which can exceed width × pixelStride, so the bitmap is widened
 * until each bitmap row consumes exactly one buffer row, then cropped back to width. Example:
 * width 320, pixelStride 4, rowStride 1344 gives rowPad 64 bytes and bmpW 336, and the crop
 * returns 320.
 */
fun ImageProxy.toSafeBitmap(): Bitmap? = try {
    val plane   = planes[0]
    val buffer  = plane.buffer; buffer.rewind()
    val pxStride = plane.pixelStride
    val rowPad  = plane.rowStride - width * pxStride
    val bmpW    = width + if (rowPad > 0) rowPad / pxStride else 0
    val bmp     = Bitmap.createBitmap(bmpW, height, Bitmap.Config.ARGB_8888)
    bmp.copyPixelsFromBuffer(buffer)

    if (rowPad > 0) {
        val cropped = Bitmap.createBitmap(bmp, 0, 0, width, height)
        bmp.recycle()
        cropped
    } else bmp
} catch (e: Exception) { Log.e("MDICameraManager", e.message ?: ""); null }
