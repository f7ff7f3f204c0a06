package com.obnerex.community

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import com.obnerex.community.activity.CommunitiesWebviewActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's runner, not a test: Robolectric plays the host. It creates the Application
 * from the manifest, starts the launcher activity, lets the splash settle, prints what the screen
 * shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The host has no browser that serves custom tabs.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        // Unbinding then does not call onServiceDisconnected on the connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // The manifest must declare a launcher activity for this package, or this throws.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start, postCreate, resume and visible.
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, launch).setup().get()
        val web = activity.lazyCommunityWebView.get()
        // The page is asked for once the start's background work is done; then the splash settles.
        val end = System.currentTimeMillis() + 10_000
        // idle() runs what is queued on the main looper, and the sleep gives background threads
        // time. It gives up after 10 s, even with no page requested.
        while (web.url == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Moves the looper clock 2 s ahead, so delayed splash steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val root = activity.window.decorView
        println("Application: ${app.javaClass.name}")
        println("Screen: ${activity.javaClass.name}")
        printTexts(root)
        println("Web view asked to load: ${shadowOf(web).lastLoadedUrl}")

        // The decor view must be laid out by now; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must exist.
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window picture: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Invisible and gone views are skipped with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("Shows: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
