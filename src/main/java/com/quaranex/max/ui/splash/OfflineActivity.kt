/*
 * Hosts the download screen as a stand-alone activity in the app theme, drawn edge to edge, with
 * the screen's back action finishing the activity. The companion start builds an explicit intent
 * from whatever context it is given.
 */
package com.quaranex.max.ui.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.quaranex.max.ui.download.DownloadScreen
import com.quaranex.max.ui.theme.SeeVideoTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * 离线模式: the download page, opened from the splash when the server cannot be reached.
 */
@AndroidEntryPoint(ComponentActivity::class)
class OfflineActivity : Hilt_OfflineActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content is laid out behind the system bars.
        enableEdgeToEdge()
        setContent {
            SeeVideoTheme {
                DownloadScreen(onBackClick = { finish() })
            }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, OfflineActivity::class.java))
        }
    }
}
