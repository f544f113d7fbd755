/*
 * Downloads an upgrade apk with PRDownloader into the "apk" folder of the app's external files and
 * reports through DownloadListener. The download id lives in the companion, so all instances share
 * it, and each new download cancels the previous one first.
 */
package com.quaranex.max.ui.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.quaranex.max.entity.response.UpgradeBean
import java.io.File

/**
 * 升级包下载：用 PRDownloader 下载到应用外部文件目录的 apk 文件夹，同一时间只下载一个
 */
class DownloadManager {

    fun download(
        url: String?, context: Context, fileName: String,
        progress: OnProgressListener, listener: DownloadListener
    ) {
        // Cancels whatever the shared id points to; before any download the id is 0.
        interrupt()
        // The folder is apkFile's parent; if it has none, an empty string is passed.
        downloadId = PRDownloader.download(url, apkFile(context, fileName).parent ?: "", fileName)
            .build()
            .setOnProgressListener(progress)
            .start(listener)
    }

    /**
     * 下载失败后重新下载
     */
    fun retry(
        url: String?, context: Context, fileName: String,
        progress: OnProgressListener, listener: DownloadListener
    ) = download(url, context, fileName, progress, listener)

    companion object {
        // Shared by every instance and by interrupt(), which cancels by this id.
        private var downloadId = 0

        /**
         * 中断正在进行的下载
         */
        fun interrupt() {
            PRDownloader.cancel(downloadId)
        }

        fun apkFile(context: Context, fileName: String) = File(context.getExternalFilesDir("apk"), fileName)
    }
}

/**
 * 升级包下载完成时把安装包路径交给 onUpgrade；失败时结束下载状态并显示重试
 */
class DownloadListener(
    private val context: Context,
    private val upgrade: UpgradeBean?,
    private val onUpgrade: (String) -> Unit,
    private val downloading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>
) : OnDownloadListener {

    override fun onDownloadComplete() {
        // The path is rebuilt as "<versionCode>.apk", which matches the file only when download
        // was given that same name.
        onUpgrade(DownloadManager.apkFile(context, "${upgrade?.versionCode}.apk").absolutePath)
    }

    override fun onError(error: Error?) {
        // Only the error path clears downloading; on success, what happens next is up to
        // onUpgrade.
        downloading.value = false
        failed.value = true
    }
}
