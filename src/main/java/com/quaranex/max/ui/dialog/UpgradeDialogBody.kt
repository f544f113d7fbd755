/*
 * Renders the update prompt as a fixed-size card whose lower part switches on two remembered
 * flags. Idle shows the upgrade and link buttons, downloading shows a progress bar, and failed
 * shows a retry button. The companion helpers start downloads in the composition's coroutine scope
 * and write the same flag objects. Progress arrives through a remembered OnProgressListener, and
 * completion through a DownloadListener built with those flags. Leaving composition interrupts the
 * download.
 */
package com.quaranex.max.ui.dialog

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.downloader.OnProgressListener
import com.quaranex.max.entity.response.UpgradeBean
import com.quaranex.max.util.MkvUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 升级弹框内容：下载进度、升级按钮、重试按钮与关闭按钮
 */
class UpgradeDialogBody(
    private val onUpgrade: (String) -> Unit,
    private val onDismissRequest: () -> Unit,
    private val onOpenUrl: (String) -> Unit,
){
    @Composable
    fun Content() {
        val context = LocalContext.current

        val upgrade = remember { MkvUtils.upgrade }

        // A fraction from 0 to 1: 512 of 2048 bytes gives 0.25.
        val progress = remember { mutableFloatStateOf(0F) }
        fun setProgress(fraction: Float) {
            progress.floatValue = fraction
        }

        val downloading: MutableState<Boolean> = remember {
            mutableStateOf(false)
        }

        // These helpers read the states during composition, so a change to either flag recomposes
        // the branch choice below.
        fun isDownloading()= downloading.value

        val failed: MutableState<Boolean> = remember {
            mutableStateOf(false)
        }

        fun isFailed()= failed.value

        val scope = rememberCoroutineScope()
        // Remembered so that download and retry hand the same listener instance to
        // DownloadManager.
        val listener: OnProgressListener = remember {
            OnProgressListener { downloadProgress ->
                // 更新进度条
                setProgress(downloadProgress.currentBytes.toFloat() / downloadProgress.totalBytes)
            }
        }

        // Built once with the same downloading and failed state objects this composable reads, so
        // any change it makes to them shows up in the branches below.
        val downloadListener = remember {
            // 下载完成，关闭弹框并安装
            DownloadListener(
                context, upgrade, onUpgrade, downloading, failed
            )
        }
        // 退出时，中断下载
        DisposableEffect(Unit) {
            // DisposableEffect(Unit) registers once; interrupt runs when this content leaves
            // composition.
            onDispose {
                DownloadManager.interrupt()
            }
        }

        // The outer column holds the card and then the close button, unless upgradeType is 2. A
        // null upgrade compares unequal to 2, so the button shows.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            Column(
                modifier = Modifier
                    .width(295.dp)
                    .height(360.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {

                HeaderBg()

                Column(
                    modifier = Modifier.padding(horizontal = 26.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {

                    Title(upgrade)

                    UpgradeContent(upgrade)


                    // 下载中
                    if (isDownloading()) {
                        // Builds the path from the app's external apk directory and the version
                        // code, matching the file name the helpers download to: versionCode 12
                        // gives 12.apk. progress is read at tap time, not when the lambda is
                        // created, so the check sees the latest fraction; a tap below 1 does
                        // nothing.
                        val onInstall: () -> Unit = remember(context,onUpgrade) {
                            {
                                // 安装包路径
                                val apkPath =
                                    File(context.getExternalFilesDir("apk")?.path, "${upgrade?.versionCode}.apk").absolutePath

                                // 下载完成，关闭弹框并安装（下载中点击不安装）
                                if (progress.floatValue == 1f) onUpgrade(apkPath)

                            }
                        }
                        Progress(progress.floatValue, onInstall)
                    }

                    // Idle state: shown only when no download is marked as running and no failure
                    // is flagged.
                    if(!isDownloading() && !isFailed()) {
                        val onDownLoad: () -> Unit = remember(scope,context,listener){
                            {
                                launchDownload(scope, upgrade, context, listener, downloadListener, downloading)
                            }
                        }

                        val onOpen: () -> Unit = remember(onOpenUrl){
                            {
                                // Hands the update's external link to the caller instead of
                                // downloading inside the app.
                                onOpenUrl(upgrade?.externalLink!!)
                            }
                        }
                        // 升级按钮
                        UpgradeBtn(
                            onDownLoad,
                            onOpen
                        )
                    }

                    // This check is separate from the downloading flag, so if both are true the
                    // progress bar and the retry button show together.
                    if(isFailed()) {
                        Column(
                            modifier = Modifier.padding(top = 16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            val onRetry: () -> Unit = remember(scope,context,listener){
                                {
                                    retryDownload(scope, upgrade, context, listener, downloadListener, downloading, failed)
                                }
                            }
                            // 重试按钮
                            SubmitBtn("重试", onRetry)
                        }
                    }
                }
            }

            //不是强制更新
            if (upgrade?.upgradeType != 2) {

                //  关闭按钮
                CloseBtn(onDismissRequest)

            }
        }
    }

    /**
     * Plain functions outside composition: they take the remembered states as parameters and write
     * them from the launched coroutine.
     */
    companion object {
        /**
         * 开始下载
         */
        private fun launchDownload(
            scope: CoroutineScope, upgrade: UpgradeBean?, context: Context,
            listener: OnProgressListener, downloadListener: DownloadListener,
            downloading: MutableState<Boolean>,
        ) {
            // downloading is set only after the download call returns inside the coroutine; that
            // switch hides the upgrade button and shows the progress bar.
            scope.launch {
                // 开始下载
                DownloadManager().download(
                    upgrade?.downloadUrl,
                    context, "${upgrade?.versionCode}.apk",
                    listener, downloadListener
                )

                // 下载中
                downloading.value = true
            }

        }


        private fun retryDownload(
            scope: CoroutineScope,
            upgrade: UpgradeBean?,
            context: Context,
            listener: OnProgressListener,
            downloadListener: DownloadListener,
            downloading: MutableState<Boolean>,
            failed: MutableState<Boolean>,
        ) {
            // 开始重试
            scope.launch {
                // Uses the same URL and file name as the first attempt, so the install path built
                // in onInstall still matches.
                DownloadManager().retry(
                    upgrade?.downloadUrl,
                    context, "${upgrade?.versionCode}.apk",
                    listener, downloadListener
                )

                // 下载中
                downloading.value = true
                // Clearing failed hides the retry button; with downloading set to true, the
                // progress bar takes its place.
                failed.value = false
            }
        }
    }

}
