/*
 * Passes the given count straight to the completion callback, synchronously.
 */
package com.selsavel.solienlac.ui.main

private fun completeRestoreSimulation(onComplete: (Int) -> Unit, count: Int) {
    onComplete(count)
}
