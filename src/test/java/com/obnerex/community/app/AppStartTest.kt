/*
 * Checks that Robolectric runs the app's CommunitiesApplication and that the community screen
 * started from the launcher intent loads the start page.
 */
package com.obnerex.community.app

import com.obnerex.community.startCommunityScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsCommunityScreenWithStartPage() {
        assertTrue(RuntimeEnvironment.getApplication() is CommunitiesApplication)
        val activity = startCommunityScreen().get()
        val webView = activity.lazyCommunityWebView.get()
        // The start page the launcher intent leads to, as the shadow's last loaded URL.
        assertEquals("https://community.example.com/s/", shadowOf(webView).lastLoadedUrl)
    }
}
