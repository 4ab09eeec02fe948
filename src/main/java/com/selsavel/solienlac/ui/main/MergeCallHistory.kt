package com.selsavel.solienlac.ui.main

import com.selsavel.solienlac.data.CallHistory

internal suspend fun mergeCallHistory(
    local: List<CallHistory>,
    system: List<CallHistory>,
): List<CallHistory> {
    // Local entries come first, so a duplicate keeps the local call.
    val all = local + system
    val seen = hashSetOf<String>()
    val result = ArrayList<CallHistory>()
    for (call in all) {
        // Calls to the same number within the same 2-second bucket are treated as duplicates
        val window = call.timestamp / (2 * 1000L)
        // E.g. 4000 and 5999 ms share bucket 2; 6000 does not.
        val key = "${call.phone}_$window"
        if (seen.add(key)) {
            result.add(call)
        }
    }
    return result.sortedByDescending { it.timestamp }
}
