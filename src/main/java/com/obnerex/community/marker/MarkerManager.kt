/*
 * Records instrumentation events keyed by enum markers. MarkerManager keeps at most one pending
 * event builder per marker. start creates a started builder and stores it. end, endWarn and
 * endError look the builder up, stamp the end time and severity, and remove it from the map. The
 * mark functions build a zero-length event without touching the map. Each finished builder passes
 * through a shared finisher that runs on the IO dispatcher. It adds the current session id, builds
 * the event, stores it in the analytics event store and logs it. Ending a marker that was never
 * started yields End.NotStarted.
 */
package com.obnerex.community.marker

import android.app.Application
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.marker.StartMode.Always
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.ErrorType
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.ErrorType.error
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.ErrorType.info
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.ErrorType.warn
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MarkerManager<M : Enum<M>>(
    private val application: Application,
    private val userManager: UserManager
) {
    /**
     * set overwrites any builder already held for the same marker.
     */
    private val markers: MutableMap<M, InstrumentationEventBuilder> = mutableMapOf()

    /**
     * Read from userManager.user on every access, so each call uses whichever user is current
     * then.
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
     * Every event starts with the LightningPerformance schema and the user event type; callers add
     * the name, timings and severity.
     */
    internal fun createEvent(): InstrumentationEventBuilder =
        InstrumentationEventBuilder.getInstance(
            analyticsManager,
            application
        )
            .schemaType(InstrumentationEvent.SchemaType.LightningPerformance)
            .eventType(InstrumentationEvent.EventType.user)
}

suspend fun <M : Enum<M>> MarkerScope<M>.mark(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null
): End.Marker = markErrorType(marker, info, block)

suspend fun <M : Enum<M>> MarkerScope<M>.markWarn(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null
): End.Marker = markErrorType(marker, warn, block)

suspend fun <M : Enum<M>> MarkerScope<M>.markError(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null
): End.Marker = markErrorType(marker, error, block)

/**
 * The name, the same start and end instant, and the severity are set before block runs, so block
 * can override them.
 */
private suspend fun <M : Enum<M>> MarkerScope<M>.markErrorType(
    marker: M,
    errorType: ErrorType,
    block: (InstrumentationEventBuilder.() -> Unit)?
): End.Marker {
    val builder = markerManager.createEvent()
    builder.name(marker.getEventName())
    builder.startAndEndNow()
    builder.errorType(errorType)
    block?.invoke(builder)
    return end(builder)
}

fun <M : Enum<M>> MarkerScope<M>.start(
    marker: M,
    mode: StartMode = Always,
    block: (InstrumentationEventBuilder.() -> Unit)? = null
) {
    // Under any mode other than Always, a pending marker keeps its original builder and start
    // time. Always replaces it with a fresh one.
    if (!markerManager.contains(marker) || mode == Always) {
        markerManager.createEvent()
            .apply {
                name(marker.getEventName())
                startNow()
                block?.invoke(this)
            }
            .also { markerManager[marker] = it }
    }
}

suspend fun <M : Enum<M>> MarkerScope<M>.tryEnd(
    marker: M,
    block: InstrumentationEventBuilder.() -> Unit
): End {
    // With no pending builder, block is not run at all.
    val builder = markerManager[marker] ?: return End.NotStarted
    // block decides the severity: info if it returns, error if it throws. The exception is
    // swallowed.
    try {
        builder.errorType(info)
        builder.block()
    } catch (ignore: Throwable) {
        builder.errorType(error)
    }
    builder.endNow()
    return end(builder)
}

suspend fun <M : Enum<M>> MarkerScope<M>.end(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null
): End = endErrorType(marker, info, block)

suspend fun <M : Enum<M>> MarkerScope<M>.endWarn(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null
): End = endErrorType(marker, warn, block)

suspend fun <M : Enum<M>> MarkerScope<M>.endError(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null
): End = endErrorType(marker, error, block)

private suspend fun <M : Enum<M>> MarkerScope<M>.endErrorType(
    marker: M,
    errorType: ErrorType,
    block: (InstrumentationEventBuilder.() -> Unit)?
): End {
    // As in tryEnd, a marker with no pending builder returns NotStarted and block is skipped.
    val builder = markerManager[marker] ?: return End.NotStarted
    builder.endNow()
    // The severity is set before block so that block can still change it.
    builder.errorType(errorType)
    block?.invoke(builder)
    // Removed before finishing, so a repeated end returns NotStarted.
    markerManager.remove(marker)
    return end(builder)
}

/**
 * The session id is read when the event finishes, not when it starts.
 */
private suspend fun <M : Enum<M>> MarkerScope<M>.end(eventBuilder: InstrumentationEventBuilder): End.Marker =
    withContext(Dispatchers.IO) {
        eventBuilder
            .sessionId(CommunityLibraryInjector.component.sessionManager.currentSessionId)
            .buildEvent()
            .also {
                markerManager.analyticsManager.eventStoreManager.storeEvent(it)
                logEvent(it)
            }
            .let(End::Marker)
    }

private fun logEvent(event: InstrumentationEvent) {
    with(CommunityLibraryInjector.component.logger) {
        val eventDescription = with(event) {
            // attributes is rendered through Jackson as a map. For example, name Load with
            // {"count":3} is logged as Load{count=3}; missing or empty attributes log the name
            // alone.
            if (attributes != null && attributes.length() > 0) {
                val map: Map<Any, Any> = ObjectMapper().registerKotlinModule()
                    .readValue(
                        attributes.toString(),
                        object : TypeReference<Map<Any, Any>>() {}
                    )
                "$name$map"
            } else {
                "$name"
            }
        }
        // A null errorType is logged at warning level with the "????" prefix.
        when (event.errorType) {
            info -> i("OKAY $eventDescription")
            warn -> w("WARN $eventDescription")
            error -> e("FAIL $eventDescription")
            null -> w("???? $eventDescription")
        }
    }
}

/**
 * Scans the declaring enum class's public fields for the constant with this name. If that constant
 * carries Legacy, FEED_LOAD becomes "(Legacy) FEED_LOAD"; otherwise the plain name is used.
 */
private fun <T : Enum<T>> Enum<T>.getEventName() =
    declaringJavaClass.fields
        .find { it.isAnnotationPresent(Legacy::class.java) && it.isEnumConstant && it.name == name } // Is this a legacy marker?
        ?.let { "(Legacy) $name" } ?: name
