/*
 * The result of finishing a marker: either it was never started, or it carries the built event.
 */
package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent

sealed class End {
    object NotStarted : End()
    data class Marker(internal val event: InstrumentationEvent) : End()
}
