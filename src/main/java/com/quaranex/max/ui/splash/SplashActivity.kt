package com.quaranex.max.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.common.ad.ad.AdConfig
import com.quaranex.max.MainActivity
import com.quaranex.max.ext.isEmulator
import com.quaranex.max.ext.isEnableSplashAd
import com.quaranex.max.ext.isProxy
import com.quaranex.max.ui.splash.SplashViewModel.State
import com.quaranex.max.util.MkvUtils
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 启动页
 */
@AndroidEntryPoint
class SplashActivity : ComponentActivity() {

    private val viewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.loopUrls()
        enableEdgeToEdge()
        setContent {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                val state by viewModel.state.collectAsState()

                Text(
                    text = when (state) {
                        State.Loading -> "加载中..."
                        State.Complete -> "加载成功"
                        is State.Error -> "加载失败"
                    },
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp),
                    color = Color.White
                )

                // Retrying calls loopUrls again. Going offline opens OfflineActivity and closes
                // this screen.
                if (state is State.Error) {
                    OfflineDialog(
                        { viewModel.loopUrls() },
                        {
                            OfflineActivity.start(this@SplashActivity)
                            finish()
                        }
                    )
                }
            }
        }

        // Once loading completes, show the splash ad (or wait briefly), then open the main screen
        lifecycleScope.launch {
            // Loading and Error states are ignored. Only Complete moves on to the main screen.
            viewModel.state.collect { state ->
                if (state !is State.Complete) return@collect

                val configBean = MkvUtils.getCommonConfig()
                val adConfig = configBean?.adConfig

                if (isEnableSplashAd()) {
                    // An empty string is passed when the config, its adConfig or the splash value
                    // is null.
                    AdConfig.loadSplashAd(this@SplashActivity, adConfig?.splash ?: "")
                } else {
                    // With no splash ad, the splash stays visible for one second before switching.
                    delay(1000)
                }

                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                // Finishing keeps Back from returning to the splash.
                finish()
            }
        }

        // Runs after loading has started and the collector is launched. Finishing here closes the
        // screen, and lifecycleScope then cancels the collector, so the main screen is never
        // opened.
        if (isEmulator(this) || isProxy()) {
            finish()
        }
    }

}
