package com.obnerex.community.marker

/**
 * How start treats a marker that is already running: [Always] restarts it, [IfNotStarted] keeps
 * its start time.
 */
enum class StartMode {
    /**
     * Restarting moves the start time to now.
     */
    Always,
    /**
     * A second start leaves the first start time in place.
     */
    IfNotStarted
}
