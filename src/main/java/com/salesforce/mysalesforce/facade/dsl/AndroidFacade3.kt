package com.salesforce.mysalesforce.facade.dsl

import android.content.Context
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.MarketingCloud
import java.net.URL

/**
 * The app's own configuration, read from an asset it ships (assets/facade.json).
 * [buildType] is "Publisher" (one fixed community) or "Playground" (the user picks a community).
 * [marketingCloud] is an optional feature: null when the asset has none. [biometricLock] turns the
 * lock on return on. The system property community.facade names another asset to run with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AndroidFacade3(
    val buildType: String,
    val communityUrl: URL,
    val feedback: Feedback,
    val marketingCloud: MarketingCloud? = null,
    val biometricLock: Boolean = false
) {

    /**
     * Unknown keys are ignored here too, so the asset may carry fields this class doesn't read
     * without failing the load.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Feedback(val uploadUrl: URL, val mailTo: String)

    companion object {
        /**
         * Used only when the community.facade system property is unset; the default argument reads
         * the property on every load call.
         */
        const val ASSET_NAME = "facade.json"

        /**
         * Reads the configuration from [assetName]; a missing or malformed asset throws, since the
         * app cannot run without one.
         */
        fun load(context: Context, assetName: String = System.getProperty("community.facade", ASSET_NAME)): AndroidFacade3 =
            context.assets.open(assetName).use { jacksonObjectMapper().readValue(it) }
    }
}
