package com.quaranex.max.ui.msg

import androidx.compose.runtime.MutableState
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.entity.response.CommentsBean
import com.quaranex.max.entity.response.GBookBean
import kotlinx.coroutines.flow.onSubscription

/**
 * 拉取公告并与本地同步，完成后返回
 */
suspend fun announcementLoad(model: MsgViewModel) {
    model.getPublishedAnnouncements().join()
}

/**
 * cid 下的评论，默认是一级评论（cid 为 "0"，与 addComment 发表后刷新的是同一个 key）。先订阅再请求，
 * SharedFlow 没有 replay，订阅前发出的列表会丢失
 */
suspend fun loadComments(
    model: MsgViewModel,
    bean: AnnouncementBean,
    comments: MutableState<List<CommentsBean>>,
    cid: String = "0"
) {
    val aid = bean.id.toString()
    model.getCommentsFlow(aid, cid)
        .onSubscription { model.getComments(aid, cid) }
        .collect { comments.value = it }
}

/**
 * 把留言详情的网络状态交给加载标识和数据回调
 */
fun collectNetState(state: NetState, onLoading: (Boolean) -> Unit, onSuccess: (GBookBean) -> Unit) {
    when (state) {
        is NetState.Loading -> onLoading(state.isShow)
        is NetState.Success<*> -> {
            onLoading(false)
            (state.data as? GBookBean)?.let(onSuccess)
        }
        is NetState.Error -> onLoading(false)
    }
}
