package com.obnerex.community.marker

import android.app.Application
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Keeps at most one pending event builder per enum marker; setting an existing marker replaces its
 * builder.
 */
class MarkerManager<M : Enum<M>>(
    private val application: Application,
    private val userManager: UserManager
) {
    private val markers: MutableMap<M, InstrumentationEventBuilder> = mutableMapOf()

    /**
     * Read on each access, so it follows whichever user the user manager currently holds.
     */
    internal val analyticsManager: AnalyticsManager
        get() = userManager.user.analyticsManager.analyticsManager

    internal fun remove(marker: M) {
        markers.remove(marker)
    }

    internal operator fun contains(marker: M) = markers.containsKey(marker)

    internal operator fun set(marker: M, eventBuilder: InstrumentationEventBuilder) {
        markers[marker] = eventBuilder
    }

    internal operator fun get(marker: M): InstrumentationEventBuilder? {
        return markers[marker]
    }

    /**
     * Every new event is a user event in the Lightning performance schema; the caller stores it
     * with set.
     */
    internal fun createEvent(): InstrumentationEventBuilder =
        InstrumentationEventBuilder.getInstance(
            analyticsManager,
            application
        )
            .schemaType(InstrumentationEvent.SchemaType.LightningPerformance)
            .eventType(InstrumentationEvent.EventType.user)
}
