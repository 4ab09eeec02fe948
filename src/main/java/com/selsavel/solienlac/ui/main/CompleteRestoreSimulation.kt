package com.selsavel.solienlac.ui.main

import kotlin.jvm.internal.Ref

private fun completeRestoreSimulation(onComplete: (Int) -> Unit, count: Ref.IntRef) {
    // Passes the counter's value at call time, not when the reference was captured.
    onComplete(count.element)
}
