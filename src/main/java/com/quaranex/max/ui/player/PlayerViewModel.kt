/*
 * Holds the player screen's state for one video and exposes it as StateFlows: details, chosen
 * source and episode, the resolved play URL, danmaku, credits, history row and favourite flag.
 * getVideoDetails loads the details and restores source and episode from the local history row. It
 * then picks the player kernel and calls analysisUrl, which resolves the URL and afterwards loads
 * danmaku for the current episode. setPlayerSource and setEpisodesIndex change those flows and run
 * analysisUrl again, and each new run cancels the previous one. History and favourite share one
 * stored row per video: bit 0x01 marks recorded playback and bit 0x10 marks a favourite.
 */
package com.quaranex.max.ui.player

import android.graphics.Color
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bytedance.danmaku.render.engine.render.draw.text.TextData
import com.jeffmony.downloader.listener.IDownloadInfosCallback
import com.jeffmony.downloader.model.VideoTaskItem
import com.quaranex.max.MainApplication
import com.quaranex.max.data.local.dao.CreditsDao
import com.quaranex.max.data.local.dao.PlayerHistoryDao
import com.quaranex.max.data.local.eneity.Credits
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.entity.request.DanmakuRequest
import com.quaranex.max.entity.response.DanmukuResponse
import com.quaranex.max.entity.response.VideoDetailsBean
import com.quaranex.max.ext.toHexRGB
import com.quaranex.max.ext.toast
import com.quaranex.max.ext.withContextIO
import com.quaranex.max.ext.withScope
import com.quaranex.max.manager.CustomDownloadManager
import com.quaranex.max.manager.DownloadManager
import com.quaranex.max.ui.dialog.DanmakuData
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.util.RequestUtils
import com.shuyu.gsyvideoplayer.cache.CacheFactory
import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import tv.danmaku.ijk.media.exo2.ExoPlayerCacheManager

@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val apiService: ApiService,
    private val creditsDao: CreditsDao,
    private val historyDao: PlayerHistoryDao
) : ViewModel() {

    companion object {
        private const val TAG = "VideoViewModel"
    }

    @Inject
    lateinit var requestUtils: RequestUtils

    // 页面状态
    private val _netState = MutableStateFlow<NetState>(NetState.Loading(false))
    /**
     * Only download drives this flow: Loading(true) while the URL is resolved and the task is
     * queued, and Loading(false) once that finishes or fails.
     */
    val netState: StateFlow<NetState> = _netState.asStateFlow()

    //视频数据
    private val _detailsState = MutableStateFlow<VideoUiState>(VideoUiState.Loading)
    val detailsState: StateFlow<VideoUiState> = _detailsState
    /**
     * Set only after a successful details response. Other methods read it without waiting, so
     * before then they return early or fall back, for example to id 0 or an empty name.
     */
    private var detailsBean: VideoDetailsBean? = null

    // 真实播放地址
    private val _analysis = MutableStateFlow<AnalysisState>(AnalysisState.Loading)
    val analysis: StateFlow<AnalysisState> = _analysis

    // 播放源
    private val _playerSource = MutableStateFlow<VideoDetailsBean.PlayerSource?>(null)
    val playerSource: StateFlow<VideoDetailsBean.PlayerSource?> = _playerSource.asStateFlow()

    // 剧集索引
    private val _episodesIndex = MutableStateFlow(0)
    /**
     * Restored from history or set by setEpisodesIndex. getVideoUrl, both danmaku lookups and
     * history writes all index the current source's episodes with this value.
     */
    val episodesIndex: StateFlow<Int> = _episodesIndex

    // 弹幕列表
    private val _danmakuList = MutableStateFlow<List<TextData>>(emptyList())
    val danmakuList: StateFlow<List<TextData>> = _danmakuList

    // 视频元数据
    private val _credits = MutableStateFlow<Credits?>(null)
    val credits: StateFlow<Credits?> = _credits

    // 历史记录
    private val _history = MutableStateFlow<PlayerHistory?>(null)
    val history: StateFlow<PlayerHistory?> = _history

    //我的收藏
    private val _isFavorite = MutableStateFlow<Boolean>(false)
    val isFavorite: StateFlow<Boolean> = _isFavorite

    /**
     * Credits are loaded in their own coroutine, so they do not wait for the details request.
     */
    fun getVideoDetails(id: Int) = viewModelScope.launch {
        //视频元数据
        getCredits(id)

        // 请求影片详情
        try {
            _detailsState.value = VideoUiState.Loading

            // A non-200 code or null data throws, and the catch below turns the message into an
            // Error state.
            val response = withContext(Dispatchers.IO) { apiService.getVideoDetails(id) }
            if (response.code != 200) {
                throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
            }
            detailsBean = response.data ?: throw IllegalStateException("Response data is null")
            detailsBean!!.let { bean ->
                addHist(bean.id)
                val history = historyDao.getHistoryByVodId(bean.id)
                if (history != null) { //存在历史记录
                    // If the saved source code no longer matches any source, the first source is
                    // used. An empty source list makes first() throw, which also ends in Error.
                    _playerSource.value = bean.playerSource.firstOrNull { it.sourceCode == history.sourceCode } ?: detailsBean?.playerSource?.first()
                    _episodesIndex.value = history.episodeIndex
                    _history.value = history
                } else {
                    _playerSource.value = detailsBean?.playerSource?.first()
                }
                // Details are published before the URL is resolved, so the UI can show them while
                // analysis is still Loading.
                _detailsState.value = VideoUiState.Success(detailsBean)

                // The kernel is chosen before resolution starts, so the matching player manager is
                // set by the time a URL arrives.
                playerSource.value?.let {
                    setPlayerKernel(it.kernel)
                    //开始解析
                    analysisUrl()
                }
            }

        } catch (e: Throwable) {
            Log.e(TAG, "getVideoDetails: ", e)
            _detailsState.value = VideoUiState.Error(e.message ?: "Unknown error")
        }
    }

    //添加历史
    fun addHist(vodId: Int) {
        viewModelScope.launch {
            try {
                apiService.addHist(vodId)
            } catch (e: Throwable) {
                Log.e(TAG, "addHist: ", e)
            }
        }
    }

    //弹幕列表
    fun getDanmaku() = withScope {
        // Each async is awaited at once, so the configured-source lookup finishes before the
        // server lookup starts.
        val danmaku = async { parsDanmaku() }.await()
        val autoDanmaku = async { getDanmakuList() }.await()
        val result = danmaku + autoDanmaku
        // Both lists are merged and ordered by time. For example, a server item at 3000 ms comes
        // before a parsed item at 5000 ms.
        _danmakuList.value = result.sortedBy { it.showAtTime }
    }

    //解析弹幕
    private suspend fun parsDanmaku(): List<TextData> {
        // Only a source named in the danmaku config's sort list can supply parsed danmaku. With
        // none, or no episode at the current index, nothing is parsed.
        val source = findDanmakuSource() ?: return emptyList()
        val danmakuUrl = source.episodes.getOrNull(episodesIndex.value)?.playerCode ?: return emptyList()
        val url = MkvUtils.commonConfig?.dmConfig?.parse + danmakuUrl
        // Any request or parse failure becomes null and ends as an empty list.
        val danmakuResponse = runCatching {
            requestUtils.get<DanmukuResponse>(url, emptyMap())
        }.getOrNull()

        return danmakuResponse?.danmuku?.let { danmuku ->
            buildList {
                danmuku.forEach { arr ->
                    try {
                        val danmaku = TextData().apply {
                            // Each entry is an array. Index 0 holds seconds as an Int, so 12
                            // becomes 12000 ms, and any other type gives 0. Index 2 is a colour
                            // string that falls back to white. Index 4 is the text, and a failed
                            // cast or short array throws and drops just that entry.
                            this.showAtTime = runCatching { (arr[0] as Int) * 1000L }.getOrDefault(0L)

                            this.textColor = runCatching { Color.parseColor(arr[2] as String) }.getOrDefault(Color.WHITE)

                            this.text = arr[4] as String

                            // scrolling danmaku layer
                            this.layerType = 1001
                        }
                        add(danmaku)
                    } catch (e: Throwable) {
                        // skip malformed entries
                    }

                }
            }
        } ?: emptyList()
    }

    //服务器后台的自动弹幕
    suspend fun getDanmakuList(): List<TextData> {
        val danmaku = try {
            val response = withContext(Dispatchers.IO) {
                // Before details load, the video id sent is 0.
                apiService.getDanmakuList(detailsBean?.id ?: 0, episodesIndex.value)
            }
            // A non-200 code or any exception yields null, which produces an empty list.
            if (response.code == 200) response.data else null
        } catch (e: Throwable) {
            null
        }
        return buildList {
            danmaku?.forEach { bean ->
                val item = TextData().apply {
                    // videoTime is used as is, with no conversion, unlike the
                    // seconds-to-milliseconds step for parsed entries.
                    this.showAtTime = bean.videoTime
                    this.text = bean.content
                    this.textColor = runCatching { Color.parseColor(bean.color) }.getOrDefault(Color.WHITE)
                    // scrolling danmaku layer
                    this.layerType = 1001
                }
                add(item)
            }
        }
    }

    //视频元数据
    fun getCredits(id: Int) = viewModelScope.launch {
        val credits = creditsDao.getCreditsBy(id)
        _credits.value = credits
        Log.w(TAG, "getCredits: $credits")
    }

    //更新视频元数据
    fun updateCredits(credits: Credits) = viewModelScope.launch {
        creditsDao.insertOrReplace(credits)
    }

    /**
     * Holds the most recent resolution so that the next call can cancel it.
     */
    private var analysisJob: Job? = null

    //播放地址
    fun analysisUrl() = viewModelScope.launch {
        try {
            // Loading is set first so observers drop the previous URL before the new one resolves.
            _analysis.value = AnalysisState.Loading
            val url = getVideoUrl()
            // Danmaku is requested only after a URL resolves, so a failed resolution leaves the
            // previous danmaku list in place.
            _analysis.value = AnalysisState.Success(url)

            //弹幕
            getDanmaku()
        } catch (e: Throwable) {
            // A resolution replaced by a newer one leaves the state to that one.
            if (e is CancellationException) throw e
            // The error state carries no message; the cause is only logged.
            _analysis.value = AnalysisState.Error
            Log.e(TAG, "getVideoDetails: ", e)
        }
    }.also {
        // Only the latest episode or source resolves; an earlier one still running is cancelled.
        analysisJob?.cancel()
        // viewModelScope runs on the main dispatcher in immediate mode, so the new body may
        // already have started when the old job is cancelled here.
        analysisJob = it
    }

    //下载
    fun download(index: Int) = withScope({
        // On failure the message is toasted and the blocking loader is cleared.
        toast(MainApplication.instance, it.message)
        _netState.value = NetState.Loading(false)
    }) {
        val source = playerSource.value
        // get throws for an index outside the list, which lands in the failure handler above.
        val bean = source?.episodes?.get(index)

        //文件名
        val name = "${detailsBean?.name ?: ""} ${source?.sourceName} ${bean?.episodeName}"

        // Duplicates are found by title alone, built as "name source episode". A null source or
        // episode becomes the text "null" inside the template.
        if (existDownload(name)) {
            toast(MainApplication.instance, "已存在下载")
            return@withScope
        }

        _netState.value = NetState.Loading(true)
        // Resolves the URL of the requested episode, which may differ from the one playing.
        val url = getVideoUrl(index)
        val item = VideoTaskItem(url, detailsBean?.videoPic ?: "", name, playerSource.value?.sourceName ?: "")
        val result = awaitDownload(item)

        toast(MainApplication.instance, if (result) "正在下载" else "下载失败")
        _netState.value = NetState.Loading(false)
    }

    /**
     * Suspends until DownloadManager reports success or failure for this URL. The listener is
     * registered before the download starts, so an early report is not lost.
     */
    private suspend fun awaitDownload(item: VideoTaskItem) = suspendCoroutine<Boolean> { cb ->
        DownloadManager.addListener(item.url) { success: Boolean ->
            cb.resume(success)
        }
        CustomDownloadManager.startDownload(item)
    }

    /**
     * Asks for the current download list once. The callback unregisters itself on first delivery,
     * and the isActive check stops a cancelled caller from being resumed.
     */
    private suspend fun existDownload(title: String) = suspendCancellableCoroutine<Boolean> { cb ->
        val callback = object : IDownloadInfosCallback {
            override fun onDownloadInfos(items: List<VideoTaskItem>?) {
                CustomDownloadManager.removeDownloadInfosCallback(this)
                if (cb.isActive) cb.resume(items?.any { it.title == title } == true)
            }
        }

        // If the caller is cancelled first, the callback is removed so it is not left registered.
        cb.invokeOnCancellation { CustomDownloadManager.removeDownloadInfosCallback(callback) }

        CustomDownloadManager.fetchDownloadItems(callback)
    }

    //请求播放地址
    private suspend fun getVideoUrl(index: Int? = null): String {
        // With no source selected the URL is empty, and analysisUrl publishes that as Success.
        val source = playerSource.value ?: return ""
        val episodeIndex = index ?: episodesIndex.value
        // An index outside the episode list throws here, and each caller's error handling catches
        // it.
        val episode = source.episodes[episodeIndex]

        // The direct flag wins over parseClient. Direct sources play playerCode as is, parseClient
        // 1 parses on the device, and any other value asks the server.
        if (source.direct == 1) {  //直连
            return episode.playerCode
        } else if (source.parseClient != 1) {  //服务器解析
            val response = withContext(Dispatchers.IO) { apiService.analysisUrl(source.sourceCode, episode.playerCode) }
            if (response.code != 200) {
                throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
            }

            return response.data ?: throw IllegalStateException("Response data is null")
        } else {
            //客户端解析
            val url = source.parseUrl + episode.playerCode
            val header = mutableMapOf<String, String>()
            // The user-agent header is sent only when the source defines one.
            if (source.ua.isNotEmpty()) header["user-agent"] = source.ua
            // Expects a JSON object with a string "url" field. A missing or non-string field
            // throws.
            val result = requestUtils.get<Map<String, Any?>>(url, header)
            return result["url"] as? String ?: throw IllegalStateException("解析失败")
        }
    }

    //设置播放序号
    fun setEpisodesIndex(index: Int) {
        // The index is stored even with no source, but resolution runs only once a source is
        // selected.
        viewModelScope.launch {
            _episodesIndex.value = index
            playerSource.value?.let {
                //开始解析
                analysisUrl()
            }
        }
    }

    //设置播放源
    fun setPlayerSource(source: VideoDetailsBean.PlayerSource) {
        viewModelScope.launch {
            // The kernel is switched before the new source is published, and resolution then
            // starts for the current episode index.
            setPlayerKernel(source.kernel)
            _playerSource.value = source

            //开始解析
            analysisUrl()
        }
    }

    //设置内核
    private fun setPlayerKernel(kernel: String?) {
        // PlayerFactory and CacheFactory are process-wide settings. Any value other than "exo",
        // including null, selects Ijk with the proxy cache.
        if (kernel == "exo") {
            PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
            CacheFactory.setCacheManager(ExoPlayerCacheManager::class.java)
        } else {
            PlayerFactory.setPlayManager(IjkPlayerManager::class.java)
            CacheFactory.setCacheManager(ProxyCacheManager::class.java)
        }
    }

    //发送弹幕
    fun sendDanmaku(data: DanmakuData) = withScope {
        // Sends the video id as a string, the position, the current episode, the text and the
        // colour as hex RGB. Before details load, the id becomes "null".
        val request = DanmakuRequest(
            detailsBean?.id.toString(), data.position, episodesIndex.value, data.danmaku, data.color?.toHexRGB()
        )
        apiService.sendDanmaku(request)
    }

    //查找弹幕播放源
    private fun findDanmakuSource(): VideoDetailsBean.PlayerSource? {
        // The config holds source codes separated by commas. For "a,b", the first source in
        // detailsBean order whose code is a or b wins, not the first code listed.
        val sort = MkvUtils.commonConfig?.dmConfig?.sort ?: return null
        val sorts = sort.split(",")

        return detailsBean?.playerSource?.firstOrNull { sorts.contains(it.sourceCode) }
    }

    //是否收藏
    fun getFavoriteState(vodId: Int) = withScope {
        val flag = withContextIO { historyDao.getHistoryByVodId(vodId)?.flag ?: 0 }

        // A flag of 0x11 gives true, while 0x01 or a missing row gives false.
        _isFavorite.value = flag and 0x10 == 0x10
    }

    fun updateHistory(playerHistory: PlayerHistory) = withScope {
        val bean = detailsBean ?: return@withScope

        var newHistory = withContextIO { historyDao.getHistoryByVodId(bean.id) }

        if (newHistory != null) {
            // Updating a copy keeps the stored row's id, flags and video fields; only progress,
            // total and update time come from the argument.
            newHistory = newHistory.copy()
            newHistory.playProgress = playerHistory.playProgress
            newHistory.totalProgress = playerHistory.totalProgress
            newHistory.updateTime = playerHistory.updateTime

        } else {
            // With no stored row, the passed object itself becomes the row and gets the video's
            // fields.
            newHistory = playerHistory
            playerHistory.vodId = bean.id
            playerHistory.typeId = bean.typeId
            playerHistory.vodName = bean.name
            playerHistory.vodPic = bean.videoPic
        }

        newHistory.episodeIndex = episodesIndex.value
        val episode = playerSource.value?.episodes?.get(newHistory.episodeIndex)
        newHistory.episodeName = episode?.episodeName ?: ""
        newHistory.sourceCode = playerSource.value?.sourceCode ?: ""

        //有播放进度记录，才算历史
        newHistory.flag = newHistory.flag or 0x01

        withContextIO { historyDao.insertHistory(newHistory) }
    }

    fun favorite() = withScope {
        val bean = detailsBean ?: return@withScope

        val history = withContextIO { historyDao.getHistoryByVodId(bean.id) }
        if (history == null) { //没有历史记录，需要创建
            // A new row carries only the favourite bit, without 0x01, so it counts as a favourite
            // but not as watched history.
            val item = PlayerHistory().apply {
                this.vodId = bean.id
                this.typeId = bean.typeId
                this.vodName = bean.name
                this.flag = 0x10
                this.vodPic = bean.videoPic
            }
            item.episodeIndex = episodesIndex.value
            val episode = playerSource.value?.episodes?.get(item.episodeIndex)
            item.episodeName = episode?.episodeName ?: ""
            item.sourceCode = playerSource.value?.sourceCode ?: ""
            item.updateTime = System.currentTimeMillis()

            withContextIO { historyDao.insertHistory(item) }

            //收藏
            _isFavorite.value = true
        } else { //取消/加入收藏
            var flag = history.flag
            // Toggles bit 0x10. For example, 0x11 becomes 0x01 and the row stays, while 0x10
            // becomes 0.
            flag = if (0x10 == flag and 0x10) { //取消收藏
                flag xor 0x10
            } else { //加入收藏
                flag or 0x10
            }

            // When neither bit remains, the row serves no purpose and is deleted.
            if (flag == 0) { //没有记录了，删除历史记录
                withContextIO { historyDao.deleteHistoryById(history.id) }
            } else {  //保持历史记录
                history.flag = flag
                history.updateTime = System.currentTimeMillis()

                withContextIO { historyDao.updateHistory(history) }
            }

            // Published from the computed flag, so the UI matches what was written or deleted.
            _isFavorite.value = flag and 0x10 == 0x10
        }
    }
}
