package com.quaranex.max

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.lifecycle.ViewModelProvider
import com.quaranex.max.viewmodel.HomeViewModel
import java.io.File
import java.nio.ByteBuffer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, with Robolectric as the host: the stub server, then the
 * manifest's launcher activity with the real MainApplication, until MainActivity shows Home.
 * It prints the text on the screen and writes target/home.png where Robolectric's native
 * graphics work. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The native graphics runtime looks up its Java classes when first used: here, on this
        // thread, rather than on an image loader's thread, where the lookup fails.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup()
        compose.await { shadowOf(splash.get()).peekNextStartedActivity() != null }

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash.get()).nextStartedActivity)
            .setup().get()
        // The splash finished itself when it started MainActivity.
        splash.pause().stop().destroy()
        val home = ViewModelProvider(main)[HomeViewModel::class.java]
        compose.await { home.tabData.value.isNotEmpty() && home.homeData.replayCache.firstOrNull() != null }
        compose.waitForIdle()

        println("== ${main.javaClass.simpleName}: the text on the screen")
        // The main window first, then any dialog over it.
        for (root in compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()) {
            println(texts(root).joinToString("\n"))
        }
        println("== Banners (images): " + home.homeData.replayCache.first()!!.banner.joinToString { it.title })
        runCatching {
            val view = main.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screen image: target/home.png")
        }.onFailure { println("== No screen image: ${it.message}") }
        StubServer.stop()
    }

    /** The texts in view: pages and tabs out of view are clipped to nothing. */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().filter { !node.boundsInWindow.isEmpty }
            .map { it.text } + node.children.flatMap { texts(it) }
}
