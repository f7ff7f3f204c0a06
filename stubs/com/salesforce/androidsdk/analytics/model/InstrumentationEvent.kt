// Stands in for the Salesforce Mobile SDK's InstrumentationEvent: one recorded analytics event.
package com.salesforce.androidsdk.analytics.model

import org.json.JSONObject

@Suppress("EnumEntryName")
class InstrumentationEvent(
    val eventId: String,
    val name: String,
    val attributes: JSONObject?,
    val errorType: ErrorType?,
    val schemaType: SchemaType?,
    val eventType: EventType?,
    val sessionId: String?,
    val startTime: Long,
    val endTime: Long
) {
    enum class ErrorType { info, warn, error }
    /**
     * Only LightningPerformance here, unlike the SDK, whose SchemaType also has
     * LightningInteraction, LightningPageView and LightningError; fromJson reads those names as
     * null.
     */
    enum class SchemaType { LightningPerformance }
    enum class EventType { user }

    fun toJson(): JSONObject = JSONObject().put("eventId", eventId).put("name", name)
        .put("attributes", attributes).put("errorType", errorType?.name).put("schemaType", schemaType?.name)
        .put("eventType", eventType?.name).put("sessionId", sessionId)
        .put("startTime", startTime).put("endTime", endTime)

    companion object {
        /** Reads what [toJson] wrote. */
        @JvmStatic
        fun fromJson(json: JSONObject) = InstrumentationEvent(
            json.getString("eventId"), json.getString("name"), json.optJSONObject("attributes"),
            ErrorType.values().find { it.name == json.optString("errorType") },
            SchemaType.values().find { it.name == json.optString("schemaType") },
            EventType.values().find { it.name == json.optString("eventType") },
            json.optString("sessionId", null), json.optLong("startTime"), json.optLong("endTime")
        )
    }
}
