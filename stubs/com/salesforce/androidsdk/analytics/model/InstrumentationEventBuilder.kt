// Stands in for the Salesforce Mobile SDK's InstrumentationEventBuilder: collects an event's fields.
package com.salesforce.androidsdk.analytics.model

import android.content.Context
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.ErrorType
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.EventType
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.SchemaType
import java.util.UUID
import org.json.JSONObject

class InstrumentationEventBuilder private constructor(val analyticsManager: AnalyticsManager, val context: Context) {
    private var name: String? = null
    private var schemaType: SchemaType? = null
    private var eventType: EventType? = null
    private var errorType: ErrorType? = null
    private var sessionId: String? = null
    private var startTime = 0L
    private var endTime = 0L
    private val attributes = JSONObject()

    /** The "hint" attribute. */
    var hint: String?
        get() = attributes.optString("hint", null)
        set(value) {
            attributes.put("hint", value)
        }

    fun name(name: String) = apply { this.name = name }
    fun schemaType(type: SchemaType) = apply { schemaType = type }
    fun eventType(type: EventType) = apply { eventType = type }
    fun errorType(type: ErrorType) = apply { errorType = type }
    fun sessionId(id: String?) = apply { sessionId = id }

    /** Milliseconds since 1970. */
    fun startTime(ms: Long) = apply { startTime = ms }
    fun endTime(ms: Long) = apply { endTime = ms }

    /** Adds the keys of [json], replacing attributes of the same name. */
    fun attributes(json: JSONObject) = apply { json.keys().forEach { attributes.put(it, json.get(it)) } }

    /** The "message" attribute. */
    fun withMessage(message: () -> String) = apply { attributes.put("message", message()) }

    /** A new event with a new id; an unset start is now, an unset end the start. */
    fun buildEvent(): InstrumentationEvent {
        val start = if (startTime > 0) startTime else System.currentTimeMillis()
        return InstrumentationEvent(
            UUID.randomUUID().toString(), checkNotNull(name) { "An event needs a name" },
            if (attributes.length() > 0) JSONObject(attributes.toString()) else null,
            errorType, schemaType, eventType, sessionId, start, if (endTime > 0) endTime else start
        )
    }

    companion object {
        @JvmStatic
        fun getInstance(analyticsManager: AnalyticsManager, context: Context) =
            InstrumentationEventBuilder(analyticsManager, context)
    }
}
