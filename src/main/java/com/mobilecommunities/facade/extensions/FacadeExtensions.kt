package com.mobilecommunities.facade.extensions

import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.net.URL

/**
 * How the app finds its community: Publisher apps open the facade's community, Playground apps
 * let the user pick one first.
 */
sealed class BuildTypeX {
    /**
     * The subtypes are objects, so a when over BuildTypeX needs no else branch.
     */
    object Playground : BuildTypeX()
    object Publisher : BuildTypeX()
}

/**
 * An unknown build type in the facade is a packaging error, so it throws instead of guessing.
 */
val AndroidFacade3.buildTypeX: BuildTypeX
    get() = when (buildType) {
        "Playground" -> BuildTypeX.Playground
        "Publisher" -> BuildTypeX.Publisher
        else -> throw IllegalStateException("Unknown build type in the facade: $buildType")
    }

/**
 * The community's login page: https://host/s/ gives https://host/s/login/. Query and fragment
 * are dropped.
 */
val URL.toLogin: URL
    get() = URL(protocol, host, port, path.trimEnd('/') + "/login/")
