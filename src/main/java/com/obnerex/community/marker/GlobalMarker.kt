package com.obnerex.community.marker

/**
 * Every app-wide marker; the constant's name is the event name (see [Legacy]).
 */
enum class GlobalMarker {
    /**
     * Renaming a constant renames its events, since the event name is taken from it.
     */
    ColdStart,
    NativeLoad,
    WebAppLoaded,
    WebAppBootstrapDone,
    IsCommunitySelected,
    DeepLink,
    CommunityWebViewLoadingUrl,
    CommunityOverrideUrlLoading,
    AppSession,
    CustomTabsOpenedInExternalApp,
    CustomTabsTabShown,
    PlaygroundUrlEntered,
    NativeDownloadsPromptedLogin,
    MarketingCloudFirebaseTokenReceived,
    MarketingCloudInitialized
}
