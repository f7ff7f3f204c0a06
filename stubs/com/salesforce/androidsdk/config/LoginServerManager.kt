// Stands in for the Salesforce Mobile SDK's LoginServerManager: the selected login server, kept in
// preferences.
package com.salesforce.androidsdk.config

import android.content.Context
import java.net.URL

class LoginServerManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("sf_login_servers", Context.MODE_PRIVATE)

    data class LoginServer(val name: String, val url: String)

    /** The last custom server added, or else the origin of the boot config's start page. */
    val selectedLoginServer: LoginServer
        get() {
            val name = prefs.getString("name", null)
            val url = prefs.getString("url", null)
            if (name != null && url != null) return LoginServer(name, url)
            val start = URL(BootConfig.getBootConfig(context).startPage)
            return LoginServer("Community", URL(start.protocol, start.host, start.port, "").toString())
        }

    /** Adds an http(s) server and selects it. */
    fun addCustomLoginServer(name: String, url: String) {
        require(URL(url).protocol.startsWith("http")) { url }
        prefs.edit().putString("name", name).putString("url", url).commit()
    }
}
