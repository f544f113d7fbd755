/*
 * Runs the splash-screen startup sequence and reports its progress through a StateFlow of Loading,
 * Complete or Error. When several base URLs are configured, loopUrls sends HEAD probes to all of
 * them in parallel and sets the fastest one as the global Retrofit domain. It then calls
 * loadingConfig, which fetches upgrade info, global config, VIP data and the announcement in that
 * order. Each result is stored in MkvUtils. Failures in loadingConfig go to the onError handler
 * passed to withScope, which sets the Error state.
 */
package com.quaranex.max.ui.splash

import android.util.Log
import androidx.lifecycle.ViewModel
import com.common.ad.ad.AdConfig
import com.quaranex.max.MainApplication
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.di.NetworkModule
import com.quaranex.max.ext.compareToVersion
import com.quaranex.max.ext.getAppVersion
import com.quaranex.max.ext.withScope
import com.quaranex.max.manager.enqueueHistorySync
import com.quaranex.max.util.MkvUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

@HiltViewModel
class SplashViewModel @Inject constructor(
    private val apiService: ApiService,
) : ViewModel() {

    sealed interface State {
        object Loading : State
        object Complete : State
        data class Error(val e: Throwable) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state = _state.asStateFlow()

    /**
     * A non-200 response or missing data clears both the saved upgrade and the flag.
     */
    suspend fun getLatestUpgrade() {
        val appContext = MainApplication.instance
        val latestUpgrade = withContext(Dispatchers.IO) {
            apiService.getLatestUpgrade()
        }.takeIf { it.code == 200 }?.data
        if (latestUpgrade == null) {
            MkvUtils.upgrade = null
            MkvUtils.upgradeFlag = false
            return
        }
        val latestVersion = latestUpgrade.versionCode
        val appVersion = appContext.getAppVersion()
        val newerThanApp = latestVersion compareToVersion appVersion > 0
        // With nothing saved, savedVersion equals latestVersion, so newerThanSaved is false and
        // the flag depends only on being newer than the installed app.
        val savedVersion = MkvUtils.upgrade?.versionCode ?: latestVersion
        val newerThanSaved = latestVersion compareToVersion savedVersion > 0
        if (!newerThanApp && !newerThanSaved) {
            MkvUtils.upgradeFlag = false
        } else {
            MkvUtils.upgradeFlag = true
            MkvUtils.upgrade = latestUpgrade
        }
    }

    fun loadingConfig() = withScope(onError = {
        Log.e(TAG, "loadingConfig: ", it)
        _state.value = State.Error(it)
    }) {
        _state.emit(State.Loading)
        // Upgrade failures are swallowed here so they never stop the config load.
        runCatching {
            getLatestUpgrade()
        }
        val configBean = withContext(Dispatchers.IO) {
            apiService.getGlobalConfig()
        }.takeIf { it.code == 200 }?.data
        // The ad SDK is started only when the config has a non-empty appid.
        configBean?.adConfig?.appid
            ?.takeIf { it.isNotEmpty() }
            ?.run {
                AdConfig.initAdSdk(context = MainApplication.instance, appId = configBean.adConfig.appid)
            }
        // This is stored even when null, so a failed request clears any earlier config.
        MkvUtils.commonConfig = configBean
        loadVipInfo()
        withContext(Dispatchers.IO) {
            apiService.getDialogAnnouncement()
        }.takeIf { it.code == 200 }?.data
            .run {
                MkvUtils.announcement = this
            }
        _state.emit(State.Complete)
    }

    private suspend fun loadVipInfo() {
        // Nothing happens for a logged-out user, including the history sync.
        MkvUtils.userInfo?: return
        enqueueHistorySync(MainApplication.instance)
        val userLevel = withContext(Dispatchers.IO) {
            apiService.countByInvitation()
        }.takeIf { it.code == 200 }?.data
        if (userLevel != null) {
            MkvUtils.userInfo?.run {
                user.vipLevel = userLevel.vipLevel
                user.freeDuration = userLevel.duration
                // The modified object is assigned back so the MkvUtils setter receives the updated
                // VIP level and duration.
                MkvUtils.userInfo = this
            }
        }
    }

    // Picks the fastest reachable base URL (up to three rounds) before loading the config
    fun loopUrls() = withScope {
        // With zero or one URL there is nothing to compare, so no probes are sent.
        if (NetworkModule.urls.size <= 1) {
            loadingConfig()
            return@withScope
        }
        var loop = 3
        // Post-decrement makes this run three times, with loop at 3, 2 and 1.
        while (loop-- > 0) {
            val urls = NetworkModule.urls
            // Probes run in parallel and failed ones drop out as null. If none succeed, it waits
            // 50 ms and tries the next round. After three empty rounds, the config loads with the
            // current domain.
            urls.map { async(Dispatchers.IO) { measure(it) } }
                .awaitAll()
                .filterNotNull()
                .minByOrNull { it.time }
                ?.let {
                    RetrofitUrlManager.getInstance().setGlobalDomain(it.url)
                    loadingConfig()
                    return@withScope
                }
            delay(50)
        }
        loadingConfig()
    }

    /**
     * The probe client is separate from the one used by apiService, with 8-second limits on each
     * phase.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.HEADERS })
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .connectTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns the elapsed milliseconds for a successful response. It returns null for a non-2xx
     * status or any thrown error.
     */
    private fun measure(url: String) = try {
        val start = System.currentTimeMillis()
        okHttpClient.newCall(Request.Builder().url(url).head().build())
            .execute()
            .use { response ->
                if (response.isSuccessful) Result(url, System.currentTimeMillis() - start) else null
            }
    } catch (e: Throwable) {
        Log.e(TAG, "measure: ", e)
        null
    }

    private data class Result(val url: String, val time: Long)

    companion object {
        private const val TAG = "SplashViewModel"
    }
}
