package com.quaranex.max.viewmodel

import androidx.lifecycle.ViewModel
import com.quaranex.max.data.local.dao.AnnouncementDao
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.data.remote.BaseResponse
import com.quaranex.max.entity.item.HomeScreenItem
import com.quaranex.max.entity.response.TabBean
import com.quaranex.max.ext.getThemeType
import com.quaranex.max.ext.withContextIO
import com.quaranex.max.ext.withScope
import com.quaranex.max.ui.dialog.ThemeItem
import com.quaranex.max.ui.theme.ThemeType
import com.quaranex.max.util.MkvUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The main pages' shared state, one per activity: the category tabs, the home page's banners and
 * recommended sections, the unread mark, the theme and the events between pages.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val apiService: ApiService,
    private val announcementDao: AnnouncementDao
) : ViewModel() {

    private val _tabData = MutableStateFlow<List<TabBean>>(emptyList())
    val tabData: StateFlow<List<TabBean>> = _tabData.asStateFlow()

    // Every load emits, a failed or unchanged one too, so a pull's spinner always stops; the last
    // value is replayed to a page composed later.
    private val _homeData = MutableSharedFlow<HomeScreenItem?>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val homeData: SharedFlow<HomeScreenItem?> = _homeData.asSharedFlow()

    private val _unread = MutableStateFlow(false)
    val unread: StateFlow<Boolean> = _unread.asStateFlow()

    private val _theme = MutableStateFlow(MkvUtils.globalTheme.getThemeType())
    val theme: StateFlow<ThemeType> = _theme.asStateFlow()

    private val _events = MutableSharedFlow<HomeEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<HomeEvent> = _events.asSharedFlow()

    init {
        getTabs()
        getRecommended()
    }

    fun getTabs(): Job = withScope {
        _tabData.value = withContextIO { apiService.getTabs() }.requireData()
    }

    /**
     * Loads the banners and the recommended sections together; a failure keeps what was shown.
     */
    fun getRecommended(): Job = withScope(onError = { _homeData.tryEmit(_homeData.replayCache.firstOrNull()) }) {
        val item = withContextIO {
            val banners = async { apiService.getBanners().requireData() }
            val recommended = async { apiService.getRecommended().requireData() }
            HomeScreenItem(banners.await(), recommended.await())
        }
        _homeData.emit(item)
    }

    /**
     * Unread when a feedback reply or a stored announcement has not been read.
     */
    fun unread(): Job = withScope {
        val reply = withContextIO { apiService.unread() }.takeIf { it.code == 200 }?.data == true
        _unread.value = reply || withContextIO { announcementDao.getUnreadAnnouncement() } > 0
    }

    fun setTheme(item: ThemeItem) {
        MkvUtils.globalTheme = item.type.id
        _theme.value = item.type
    }

    /** Moves the bottom bar to the favourites page, on its history tab. */
    fun toHistoryPage(): Job = withScope {
        _events.emit(HomeEvent.SelectEvent(0))
    }
}

/**
 * The answer's data; a code other than 200 or missing data throws with the server's message.
 */
fun <T> BaseResponse<T>.requireData(): T {
    check(code == 200) { "Request failed: $msg (code: $code)" }
    return checkNotNull(data) { "Response data is null" }
}
