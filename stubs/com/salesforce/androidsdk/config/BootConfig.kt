// Stands in for the Salesforce Mobile SDK's BootConfig, read from the app's assets/www/bootconfig.json.
package com.salesforce.androidsdk.config

import android.content.Context
import org.json.JSONObject

class BootConfig(val startPage: String, val errorPage: String, val unauthenticatedStartPage: String) {
    companion object {
        @JvmStatic
        fun getBootConfig(context: Context): BootConfig {
            val json = JSONObject(context.assets.open("www/bootconfig.json").bufferedReader().use { it.readText() })
            return BootConfig(json.getString("startPage"), json.getString("errorPage"), json.getString("unauthenticatedStartPage"))
        }
    }
}
