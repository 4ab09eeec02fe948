package com.selsavel.solienlac.ui.qr

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

// Shuts down the camera analysis executor when the scanner preview leaves composition.
class CameraExecutorDisposable(private val cameraExecutor: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        // shutdown() refuses new tasks but lets queued analysis finish, without blocking here.
        cameraExecutor.shutdown()
    }
}
