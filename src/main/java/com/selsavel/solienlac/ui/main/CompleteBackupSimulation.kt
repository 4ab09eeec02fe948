/*
 * Invokes the completion callback immediately and synchronously; no backup work happens here.
 */
package com.selsavel.solienlac.ui.main

private fun completeBackupSimulation(onComplete: () -> Unit) {
    onComplete()
}
