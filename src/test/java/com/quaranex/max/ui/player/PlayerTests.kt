package com.quaranex.max.ui.player

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.common.ad.ad.AdConfig
import com.quaranex.max.MainApplication
import com.quaranex.max.StubServer
import com.quaranex.max.data.local.AppDatabase
import com.quaranex.max.di.DatabaseModule
import com.quaranex.max.di.NetworkModule
import com.quaranex.max.util.MkvUtils
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Opens the player screens against the stub server and runs the main looper for them. */
object PlayerTests {
    const val SOURCES = """{"sources": [
        {"sourceCode": "direct", "sourceName": "极速线路", "state": 1, "direct": 1, "download": 1, "parseClient": 0,
         "parseUrl": "", "kernel": "exo", "ua": "", "header": "", "parse": 0, "playerCode": "{base}media/{id}/{ep}.mp4"},
        {"sourceCode": "server", "sourceName": "解析线路", "state": 1, "direct": 0, "download": 1, "parseClient": 0,
         "parseUrl": "", "kernel": "ijk", "ua": "", "header": "", "parse": 1, "playerCode": "sv-6-{ep}"},
        {"sourceCode": "client", "sourceName": "备用线路", "state": 1, "direct": 0, "download": 0, "parseClient": 1,
         "parseUrl": "{base}api/parse/url?code=", "kernel": "exo", "ua": "Max", "header": "", "parse": 1, "playerCode": "cp-7-{ep}"}]}"""

    val api = NetworkModule.provideApiService(NetworkModule.provideOkHttpClient())
    val base = StubServer.base
    val manager: GSYVideoManager get() = GSYVideoManager.instance()
    lateinit var database: AppDatabase
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Starts the stub server and takes its config (ads on) as the splash screen does. The server
     * and client lines resolve to the files of videos 6 and 7, so each line plays its own address.
     */
    fun setUpServer() {
        StubServer.start()
        StubServer.admin("test/set", SOURCES)
        val config = runBlocking { api.getGlobalConfig() }.data!!
        MkvUtils.commonConfig = config
        runBlocking { AdConfig.initAdSdk(MainApplication.instance, config.adConfig!!.appid) }
        database = DatabaseModule.provideDatabase(MainApplication.instance)
    }

    /** Ends the activities a test opened (none keeps running into the next test). */
    fun tearDown() {
        opened.filterNot { it.get().isDestroyed }.forEach {
            runCatching { it.pause().stop() }
            it.destroy()
        }
        opened.clear()
        if (::database.isInitialized) database.close()
    }

    fun <T : Activity> track(controller: ActivityController<T>) = controller.also { opened += it }

    /** Opens [vodId] through PlayActivity.start and waits until its first video plays, */
    fun open(vodId: Int): ActivityController<PlayActivity> {
        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayActivity.start(launcher, vodId)
        val controller = track(Robolectric.buildActivity(PlayActivity::class.java, shadowOf(launcher).nextStartedActivity).setup())
        // and its danmaku are in, so that no request is left running when a test ends
        await("the first video plays") { playing(controller.get().player) && controller.get().viewModel.danmakuList.value.isNotEmpty() }
        return controller
    }

    fun playing(player: CSPlayer) = player.currentPlayer.currentState == GSYVideoView.CURRENT_STATE_PLAYING

    /** Runs [action] and waits until another video than before plays. */
    fun awaitNewVideo(player: CSPlayer, action: () -> Unit) {
        val old = manager.player
        action()
        await("a new video plays") { manager.player !== old && playing(player) }
    }

    val PlayActivity.viewModel: PlayerViewModel get() = ViewModelProvider(this)[PlayerViewModel::class.java]

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting until $what")
            Thread.sleep(20)
        }
    }

    fun <T : View> View.view(id: Int): T = findViewById<T>(id)!!

    /** Clicks the item at [position] of the list [id] in the dialog shown last. */
    fun clickInDialog(id: Int, position: Int): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 1600)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
        return dialog
    }
}
