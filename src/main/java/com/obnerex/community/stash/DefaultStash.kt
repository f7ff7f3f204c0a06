package com.obnerex.community.stash

import io.objectbox.Box
import io.objectbox.BoxStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps one value of [T] in [box] with an in-memory copy; [fresh] stands in until a value is
 * stored. Reads and writes of the box run on the IO dispatcher, one at a time per [boxStore].
 */
class DefaultStash<T : Any>(
    private val boxStore: BoxStore,
    private val box: Box<T>,
    private val fresh: T
) {
    /**
     * Volatile so getCached on any thread sees the last load or update.
     */
    @Volatile
    private var cached: T? = null

    /**
     * The value last read or stored, without touching the box.
     */
    fun getCached(): T = cached ?: fresh

    /**
     * The stored value, or [fresh] when none is stored; refreshes the cached copy.
     */
    suspend fun get(): T = withContext(Dispatchers.IO) {
        // The lock is the store, so every stash on one store takes turns, not just this one.
        synchronized(boxStore) { load() }
    }

    /**
     * Stores the block's result in place of the current value, so one entity is kept.
     */
    suspend fun update(block: (T) -> T) {
        withContext(Dispatchers.IO) {
            synchronized(boxStore) {
                // The block runs inside the lock on the IO thread, so it should stay short.
                val value = block(load())
                // Clearing first keeps a single entity, and load's lastOrNull then has only one to
                // pick.
                box.removeAll()
                box.put(value)
                cached = value
            }
        }
    }

    /**
     * An empty box falls back to the cached copy, then to fresh, and the result becomes the new
     * cache.
     */
    private fun load(): T = (box.getAll().lastOrNull() ?: cached ?: fresh).also { cached = it }
}
