package com.obnerex.community.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.notifications.NotificationMessage

/**
 * A tap on a push opens the community screen; a push with a URL opens there as a deep link.
 */
class MarketingCloudPushIntentProvider : NotificationManager.NotificationLaunchIntentProvider {

    override fun getNotificationPendingIntent(context: Context, message: NotificationMessage): PendingIntent? {
        // CLEAR_TOP reuses a running community screen and drops what is above it rather than
        // stacking a new one.
        val intent = Intent(context, CommunitiesWebviewActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A blank or missing URL leaves a plain launch with no action and no data.
        message.url?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        // FLAG_IMMUTABLE exists from API 23; before that no mutability flag is passed.
        val immutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // A request code per message keeps two pushes' intents apart.
        return PendingIntent.getActivity(context, message.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or immutable)
    }
}
