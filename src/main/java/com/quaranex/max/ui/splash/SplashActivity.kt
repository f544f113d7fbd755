/*
 * Shows a loading screen while the view model fetches URLs, then opens MainActivity or shows an
 * offline dialog. The view model's state drives two consumers. The Compose tree shows status text
 * and shows the dialog on Error. A lifecycle coroutine waits for Complete, then either loads a
 * splash ad or waits a second before moving on. The dialog's buttons either retry loading in place
 * or hand off to OfflineActivity.
 */
package com.quaranex.max.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import com.common.ad.ad.AdConfig
import com.quaranex.max.MainActivity
import com.quaranex.max.R
import com.quaranex.max.ext.getThemeType
import com.quaranex.max.ext.isEmulator
import com.quaranex.max.ext.isEnableSplashAd
import com.quaranex.max.ext.isProxy
import com.quaranex.max.ui.splash.SplashViewModel.State
import com.quaranex.max.ui.theme.SeeVideoTheme
import com.quaranex.max.util.MkvUtils
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 启动页
 */
@AndroidEntryPoint(ComponentActivity::class)
class SplashActivity : Hilt_SplashActivity() {

    /**
     * viewModels() keeps this instance across configuration changes, but onCreate runs again on
     * recreation, so loopUrls is called again each time.
     */
    private val viewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loading starts before any UI is set up. The dialog's refresh button calls the same
        // method again.
        viewModel.loopUrls()
        enableEdgeToEdge()
        setContent {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // collectAsState recomposes this Box whenever the view model emits a new state.
                val state by viewModel.state.collectAsState()

                // The when is exhaustive over three cases. Loading and Complete are matched by
                // equality, while Error is matched by type, so it may carry data.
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

                // The dialog stays in the composition only while state is Error. Any later
                // non-Error state removes it on the next recomposition.
                if (state is State.Error) {
                    OfflineDialog(
                        { viewModel.loopUrls() },
                        {
                            // The splash is finished after starting OfflineActivity, so Back from
                            // there does not return here.
                            OfflineActivity.start(this@SplashActivity)
                            finish()
                        }
                    )
                }
            }
        }

        // Once loading completes, show the splash ad (or wait briefly), then open the main screen
        lifecycleScope.launch {
            // Loading and Error emissions are ignored. Only a Complete emission starts the
            // transition. The collector lives in lifecycleScope, so it is cancelled once the
            // activity is destroyed.
            viewModel.state.collect { state ->
                if (state !is State.Complete) return@collect

                val configBean = MkvUtils.commonConfig
                val adConfig = configBean?.adConfig

                if (isEnableSplashAd()) {
                    // An empty string is passed when the common config, its ad config or the
                    // splash entry is null.
                    AdConfig.loadSplashAd(this@SplashActivity, adConfig?.splash ?: "")
                } else {
                    // delay suspends the coroutine without blocking the main thread. It keeps the
                    // splash visible for 1000 ms before navigating.
                    delay(1000)
                }

                // finish() right after starting MainActivity removes the splash from the back
                // stack.
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }
        }

        // This check runs after loading and both state consumers are already set up. When it
        // matches, finish() closes the activity, and its destruction cancels the lifecycleScope
        // collector.
        if (isEmulator(this) || isProxy()) {
            finish()
        }
    }

}

private const val TAG = "SplashActivity"

@Composable
private fun OfflineDialog(
    onRefreshClick: () -> Unit = {},
    onConfirmClick: () -> Unit = {}
) {
    // The dialog is wrapped in the app theme read from the stored global theme setting.
    SeeVideoTheme(themeType = MkvUtils.globalTheme.getThemeType()) {
        // The empty dismiss callback means Back and outside taps do nothing. The user must choose
        // one of the two buttons.
        Dialog(
            onDismissRequest = {}
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorResource(id = R.color.white))
                    .padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = "网络错误", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = stringResource(id = R.string.offline_tip),
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .padding(horizontal = 10.dp),
                    fontSize = 13.sp
                )
                Row(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both buttons take weight(1f), so they split the row width equally after the
                    // 10 dp gap. Zero content padding leaves the label room on narrow dialogs.
                    Button(
                        onClick = { onRefreshClick.invoke() },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFEEF0F4),
                            contentColor = Color(0xFF0F121E)
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(text = "立即刷新")
                    }
                    // The confirm button sets only the container color from resources and leaves
                    // the content color at the theme default.
                    Button(
                        onClick = { onConfirmClick.invoke() },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(id = R.color.first_color),
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(text = "确定")
                    }
                }
            }
        }
    }
}
