// Stands in for Firebase's app and options: the push server can't be had, so an app only keeps its
// options under its name.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    companion object {
        private val apps = LinkedHashMap<String, FirebaseApp>()

        /** A later call with the same name replaces that app. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun initializeApp(context: Context, options: FirebaseOptions, name: String) = synchronized(apps) {
            // A name already in use replaces that app here, unlike Firebase, which throws.
            FirebaseApp(name, options).also { apps.remove(name); apps[name] = it }
        }

        internal fun current() = synchronized(apps) { apps.values.lastOrNull() }
            ?: throw IllegalStateException("No FirebaseApp is initialized")
    }
}

class FirebaseOptions private constructor(val applicationId: String, val apiKey: String, val projectId: String?) {
    class Builder {
        private var applicationId = ""
        private var apiKey = ""
        private var projectId: String? = null

        fun setApplicationId(id: String) = apply { applicationId = id }
        fun setApiKey(key: String) = apply { apiKey = key }
        fun setProjectId(id: String?) = apply { projectId = id }

        fun build(): FirebaseOptions {
            require(applicationId.isNotBlank()) { "ApplicationId must be set" }
            return FirebaseOptions(applicationId, apiKey, projectId)
        }
    }
}
