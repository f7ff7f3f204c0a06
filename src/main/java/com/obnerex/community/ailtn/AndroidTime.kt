package com.obnerex.community.ailtn

import android.os.SystemClock
import javax.inject.Inject

/**
 * Wall-clock milliseconds since 1970, advanced by the monotonic [SystemClock.elapsedRealtime], so
 * a change of the device's clock does not bend the durations measured in one process. Under
 * Robolectric the time moves with its SystemClock (e.g. ShadowSystemClock.advanceBy).
 */
class AndroidTime @Inject constructor() {

    /**
     * Example: a boot at wall time 1,000,000 ms with 5,000 ms since boot gives 1,005,000.
     */
    fun timeIntervalSince1970(): Long = bootTimeMs + SystemClock.elapsedRealtime()

    private companion object {
        /** Wall time at boot, taken once per process. */
        val bootTimeMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }
}
