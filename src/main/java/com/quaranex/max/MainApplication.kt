package com.quaranex.max

import android.app.Application
import com.quaranex.max.manager.CustomDownloadManager
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class MainApplication : Hilt_MainApplication() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        CustomDownloadManager.init(this)
    }

    companion object {
        lateinit var instance: MainApplication
    }
}
