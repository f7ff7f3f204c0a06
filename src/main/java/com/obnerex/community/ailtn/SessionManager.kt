package com.obnerex.community.ailtn

import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.stash.DefaultStash
import io.objectbox.BoxStore
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Session Manager caches, creates, and updates the current [Session].
 */
class SessionManager(
    boxStore: BoxStore,
    private val androidTime: AndroidTime,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {
    companion object {
        const val TIME_UNINITIALIZED_MS = 0L
    }

    /**
     * Default background threshold of 15 seconds; a pause shorter than this resumes the same
     * session.
     */
    private var minimumBackgroundTime = 15L
    private var minimumBackgroundTimeUnit = TimeUnit.SECONDS

    private val stash: DefaultStash<Session>

    init {
        val box = boxStore.boxFor(Session::class.java)
        // Used only when the stash has nothing stored yet; it starts unpaused because endTimeMs is
        // uninitialized.
        val freshSession = Session(
            sessionId = nextSessionId(),
            startTimeMs = now(),
            endTimeMs = TIME_UNINITIALIZED_MS
        )
        stash = DefaultStash(boxStore, box, freshSession)
    }

    internal val currentSessionId: String
        get() {
            return stash.getCached().sessionId
        }

    /**
     * Refresh the object in the in-memory stash with the latest from db.
     *
     * If minimumBackgroundTime has elapsed, marks [GlobalMarker.AppSession] and returns the completed [Session].
     */
    suspend fun update(): Session? {
        val pausedSession = stash.get()
        // An endTimeMs of TIME_UNINITIALIZED_MS means pause has not been called since the session
        // started.
        if (pausedSession.endTimeMs == TIME_UNINITIALIZED_MS) {
            // Session not paused
            return null
        }

        // Converted to milliseconds to compare with timestamps, e.g. 15 seconds becomes 15000 ms.
        if (now() - pausedSession.endTimeMs < TimeUnit.MILLISECONDS.convert(minimumBackgroundTime, minimumBackgroundTimeUnit)) {
            // minimum background time is not elapsed
            return null
        }

        // Copied before the stash update below mutates the stored object in place, so the returned
        // and marked values keep the old session.
        val completedSession = pausedSession.copy()

        // Mark completed session
        mark(GlobalMarker.AppSession) {
            startTime(completedSession.startTimeMs)
            endTime(completedSession.endTimeMs)
        }

        // Next, insert new session
        stash.update {
            // Reuses the cached object, replacing it with a fresh, unpaused session.
            it.apply {
                sessionId = nextSessionId()
                startTimeMs = now()
                endTimeMs = TIME_UNINITIALIZED_MS
            }
        }

        return completedSession
    }

    /**
     * Pauses the current active [Session]
     */
    suspend fun pause() {
        // Pausing again overwrites the end time, so the background interval is measured from the
        // latest pause.
        stash.update { it.apply { endTimeMs = now() } }
    }

    internal fun now(): Long = androidTime.timeIntervalSince1970()
    internal fun nextSessionId(): String = UUID.randomUUID().toString()

    internal fun setMinimumBackgroundTime(time: Long, unit: TimeUnit) {
        minimumBackgroundTime = time
        minimumBackgroundTimeUnit = unit
    }
}
