// Stands in for ObjectBox's BoxStore and Box (its native library can't load on every machine here):
// each entity class is one JSON file under filesDir/objectbox/, so entities outlive a restart.
package io.objectbox

import android.content.Context
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File

class BoxStore(context: Context) {
    private val directory = File(context.filesDir, "objectbox")
    private val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private val boxes = HashMap<Class<*>, Box<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> boxFor(cls: Class<T>): Box<T> =
        synchronized(boxes) { boxes.getOrPut(cls) { Box(cls, File(directory, cls.name + ".json"), mapper) } as Box<T> }
}

/** Entities by id: a `long id` field of 0 gets the next id, another id replaces that entity. */
class Box<T> internal constructor(private val cls: Class<T>, private val file: File, private val mapper: ObjectMapper) {
    private val idField = cls.declaredFields.find { it.name == "id" && it.type == Long::class.javaPrimitiveType }
        ?.apply { isAccessible = true }

    @Synchronized
    fun put(entity: T): Long {
        val entities: LinkedHashMap<Long, JsonNode> = if (file.exists()) mapper.readValue(file) else LinkedHashMap()
        var id = idField?.getLong(entity) ?: 0L
        if (id == 0L) {
            // The next id is the largest stored id plus one, so ids are handed out again after
            // removeAll; ObjectBox never reuses ids.
            id = (entities.keys.maxOrNull() ?: 0L) + 1
            idField?.setLong(entity, id)
        }
        entities[id] = mapper.valueToTree(entity)
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        mapper.writeValue(temp, entities)
        check(temp.renameTo(file)) { "Could not write $file" }
        return id
    }

    @Synchronized
    fun getAll(): List<T> =
        if (file.exists()) mapper.readValue<LinkedHashMap<Long, JsonNode>>(file).values.map { mapper.treeToValue(it, cls) } else emptyList()

    @Synchronized
    fun removeAll() {
        file.delete()
    }

    @Synchronized
    fun count() = getAll().size.toLong()
}
