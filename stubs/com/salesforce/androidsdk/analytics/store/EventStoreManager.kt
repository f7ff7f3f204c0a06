// Stands in for the Salesforce Mobile SDK's EventStoreManager: each event is a JSON file in the
// directory until it is deleted, so events outlive a restart.
package com.salesforce.androidsdk.analytics.store

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import java.io.File
import org.json.JSONObject

class EventStoreManager(private val directory: File) {

    fun storeEvent(event: InstrumentationEvent) = synchronized(EventStoreManager::class.java) {
        directory.mkdirs()
        val temp = File(directory, "event.tmp")
        temp.writeText(event.toJson().toString())
        check(temp.renameTo(fileOf(event.eventId))) { "Could not store ${event.eventId}" }
    }

    /** Oldest start first; unreadable files are skipped. */
    fun fetchAllEvents(): List<InstrumentationEvent> = synchronized(EventStoreManager::class.java) {
        directory.listFiles { file -> file.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { InstrumentationEvent.fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedWith(compareBy({ it.startTime }, { it.endTime }))
    }

    fun deleteEvents(ids: Collection<String>) = synchronized(EventStoreManager::class.java) {
        ids.forEach { fileOf(it).delete() }
    }

    private fun fileOf(eventId: String) = File(directory, eventId.replace(Regex("\\W"), "_") + ".json")
}
