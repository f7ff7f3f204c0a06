package com.salesforce.mysalesforce.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.net.URL

/**
 * The facade's optional push feature: the Firebase project that delivers the messages and the
 * Marketing Cloud push app that sends them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketingCloud(val firebase: Firebase, val pushApp: PushApp) {

    /**
     * All four fields are non-null and have no defaults, so a firebase block missing any of them
     * fails the load.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Firebase(
        val serverToken: String,
        val applicationId: String,
        val apiKey: String,
        val projectId: String
    )

    /**
     * Same rule: every field is required.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class PushApp(
        val appId: String,
        val accessToken: String,
        val serverUrl: URL,
        val mid: String
    )
}
