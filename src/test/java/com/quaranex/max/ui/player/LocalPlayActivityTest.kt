/*
 * Launches LocalPlayActivity for a file in filesDir, passing path and title extras. It waits
 * through PlayerTests until playback starts, then checks that the player reads that exact path
 * with the Exo2 player manager and shows the title. PlayerTests.tearDown runs after the test.
 */
package com.quaranex.max.ui.player

import android.content.Intent
import com.quaranex.max.MainApplication
import com.quaranex.max.ui.player.PlayerTests.await
import com.quaranex.max.ui.player.PlayerTests.manager
import com.quaranex.max.ui.player.PlayerTests.playing
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

@RunWith(RobolectricTestRunner::class)
class LocalPlayActivityTest {

    @After
    fun tearDown() = PlayerTests.tearDown()

    @Test
    fun playsADownloadedFileWithItsTitle() {
        // The file holds 1024 zero bytes, written before the activity is built.
        val file = File(MainApplication.instance.filesDir, "长安密卷 第1集.mp4").apply { writeBytes(ByteArray(1024)) }
        val intent = Intent(MainApplication.instance, LocalPlayActivity::class.java)
            .putExtra("path", file.path).putExtra("title", "长安密卷 第1集")
        // The activity controller is passed through PlayerTests.track before the player view is
        // read.
        val player = PlayerTests.track(Robolectric.buildActivity(LocalPlayActivity::class.java, intent).setup()).get().getGSYVideoPlayer()
        await("the file plays") { playing(player) }
        assertEquals(file.path, manager.player.dataSource)
        assertTrue(manager.player is Exo2PlayerManager)
        assertEquals("长安密卷 第1集", player.titleTextView.text)
    }
}
