package com.obnerex.community.activity

/**
 * What the community screen shows: the WebKit warning, the splash, or the web view.
 */
enum class SplashMode {
    /**
     * Once set, the splash never leaves this mode.
     */
    Webkit,
    Splash,
    Content
}
