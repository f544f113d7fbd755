package com.quaranex.max.ui.mine

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Starts from the free duration and counts down one second per second while free time remains
internal suspend fun runDurationTimer(
    isOnly: Boolean,
    freeDuration: State<Long>,
    duration: MutableLongState
) {
    duration.longValue = freeDuration.value
    // With isOnly true the value is set once and never counts down.
    while(!isOnly && duration.longValue > 0) {
        delay(1000)
        // Milliseconds: 60000 becomes 59000 after one tick.
        duration.longValue -= 1000
    }
}
