// Stands in for Firebase's instance id: the push server can't be had, so a token is derived from
// the app and the sender and scope.
package com.google.firebase.iid

import com.google.firebase.FirebaseApp
import java.security.MessageDigest

class FirebaseInstanceId private constructor(private val app: FirebaseApp) {
    /** SHA-256 hex of the app's name and ids, the sender and the scope; null for a blank sender or scope. */
    fun getToken(authorizedEntity: String, scope: String): String? {
        failures.poll()?.let { throw it }
        if (authorizedEntity.isBlank() || scope.isBlank()) return null
        val input = listOf(app.name, app.options.applicationId, app.options.projectId, authorizedEntity, scope)
        return MessageDigest.getInstance("SHA-256").digest(input.joinToString("\n").toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * getInstance uses the latest initialised app, unlike Firebase, which uses the default app.
     */
    companion object {
        /** Set only by tests: each getToken call first throws the next of these, while any are left. */
        val failures = java.util.concurrent.ConcurrentLinkedQueue<Exception>()

        /** For the last initialised app; IllegalStateException when there is none. */
        @JvmStatic
        fun getInstance() = FirebaseInstanceId(FirebaseApp.current())
    }
}
