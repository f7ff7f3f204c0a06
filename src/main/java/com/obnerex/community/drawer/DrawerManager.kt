/*
 * Registers one notification channel per Channel entry, then posts or cancels notifications on
 * those channels. On Android 8.0 and later, install has to run before notify, because a
 * notification whose channel id was never registered is not shown. notify sets the app color and
 * default priority, lets the caller's suspending block fill in the rest, and then posts under the
 * given id. cancel later takes that same id.
 */
package com.obnerex.community.drawer

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.shell.sitibv.myjiffylube.R

class DrawerManager(private val application: Application) {

    internal fun install() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = application.getSystemService(NotificationManager::class.java)
            enumValues<Channel>().forEach {
                // The constant's name doubles as the user-visible channel name.
                val channel = NotificationChannel(it.id, it.name, NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    suspend fun notify(id: Int, channel: Channel, block: suspend NotificationCompat.Builder.() -> Unit) {
        val color = application.resources.getColor(R.color.splashBackgroundPrimary, application.theme)
        val manager = NotificationManagerCompat.from(application)
        NotificationCompat.Builder(application, channel.id)
            .setColor(color)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .apply { block() }
            .also { builder ->
                manager.notify(id, builder.build())
            }
    }

    fun cancel(id: Int) {
        val manager = NotificationManagerCompat.from(application)
        manager.cancel(id)
    }

    enum class Channel(val id: String) {
        Push("Push")
    }
}
