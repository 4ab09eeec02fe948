// Stand-in camera under Robolectric (@Config(shadows = [CameraStub::class])): its camera shadow, previewing `picture` as NV21 frames.
package com.selsavel.solienlac.stubs

import android.os.Handler
import android.os.Looper
import com.google.zxing.common.BitMatrix
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
@Implements(android.hardware.Camera::class)
class CameraStub : ShadowCamera() {
    private var oneShotArmed = false

    @Implementation
    override fun setOneShotPreviewCallback(cb: android.hardware.Camera.PreviewCallback?) {
        super.setOneShotPreviewCallback(cb)
        oneShotArmed = cb != null
        nextFrame()
    }

    @Implementation
    override fun startPreview() {
        super.startPreview()
        nextFrame()
    }

    // Like a real preview: the next frame comes from the main looper, to a one-shot callback only once.
    private fun nextFrame() = Handler(Looper.getMainLooper()).post {
        if (isPreviewing && !isReleased && oneShotArmed) {
            oneShotArmed = false
            invokePreviewCallback(frameOf(picture))
        }
    }

    private fun frameOf(picture: BitMatrix?): ByteArray {
        val size = getParameters().previewSize
        val w = size.width
        val h = size.height
        // Y plane white, chroma neutral; the picture's dark modules drawn black in the middle.
        val frame = ByteArray(w * h * 3 / 2) { if (it < w * h) -1 else -128 }
        if (picture != null) {
            val left = (w - picture.width) / 2
            val top = (h - picture.height) / 2
            for (y in 0 until picture.height) for (x in 0 until picture.width) {
                if (picture[x, y]) frame[(top + y) * w + left + x] = 0
            }
        }
        return frame
    }

    companion object {
        /** What is before the camera (a QR code from zxing's QRCodeWriter); null: an empty white view. */
        @JvmStatic
        var picture: BitMatrix? = null
    }
}
