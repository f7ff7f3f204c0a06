package com.obnerex.community.marker

import com.obnerex.community.ailtn.AndroidTime
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import org.json.JSONObject

/**
 * Markers read the same clock as the sessions, so their times can be compared.
 */
private val clock = AndroidTime()

/**
 * Pairs with endNow; both read one shared clock, so getDuration compares like with like.
 */
internal fun InstrumentationEventBuilder.startNow() {
    startTime(clock.timeIntervalSince1970())
}

internal fun InstrumentationEventBuilder.endNow() {
    endTime(clock.timeIntervalSince1970())
}

/**
 * A one-shot event: start and end share the same instant.
 */
internal fun InstrumentationEventBuilder.startAndEndNow() {
    // Read once, so start and end are exactly equal and the duration is 0.
    val now = clock.timeIntervalSince1970()
    startTime(now)
    endTime(now)
}

/**
 * Adds the coldStart and connected attributes.
 */
fun InstrumentationEventBuilder.setColdStart(isColdStart: Boolean, isConnected: Boolean) {
    // Both keys are always written, false values included.
    attributes(JSONObject().put("coldStart", isColdStart).put("connected", isConnected))
}

/**
 * Milliseconds from the event's start to its end.
 */
fun InstrumentationEvent.getDuration(): Long = endTime - startTime
