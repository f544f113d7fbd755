/*
 * Holds announcement and comment state for a messages screen, syncing announcements from
 * ApiService into AnnouncementDao and exposing them as StateFlows. getPublishedAnnouncements
 * reconciles the server list with the database by id, then publishes the stored table.
 * getAnnouncementsDetails parses or fetches one announcement, marks it read and records its id in
 * aid, which addComment later uses to reload comments. Comment lists are shared flows keyed by id
 * and optional cid, and getCommentsFlow must create a key's flow before getComments emits to it.
 */
package com.quaranex.max.ui.msg

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson2.JSON
import com.quaranex.max.data.local.dao.AnnouncementDao
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.entity.request.CommentRequest
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.entity.response.CommentsBean
import com.quaranex.max.ext.withContextIO
import com.quaranex.max.ext.withScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow

@HiltViewModel
class MsgViewModel @Inject constructor(
    private val apiService: ApiService,
    private val announcementDao: AnnouncementDao
) :
    ViewModel() {

    /**
     * Keys are "id" or "id:cid". Entries are created lazily by getCommentsFlow and are not removed
     * anywhere here.
     */
    private val commentsFlowMap = mutableMapOf<String, MutableSharedFlow<List<CommentsBean>>>()

    // 公告列表
    private val _announcementList = MutableStateFlow<List<AnnouncementBean>>(emptyList())
    val announcementList = _announcementList.asStateFlow()

    // 当前公告
    private val _announcement = MutableStateFlow<AnnouncementBean?>(null)
    val announcement = _announcement.asStateFlow()

    //未读公告
    fun announcementUnread() = flow {
        val unreadAnnouncement = withContextIO {
            announcementDao.getUnreadAnnouncement()
        }
        // Emits true only when the DAO value is above zero; 0 gives false.
        emit(unreadAnnouncement > 0)
    }

    //获取公告
    fun getPublishedAnnouncements() = withScope {
        val data = withContextIO {
            val response = withContext(Dispatchers.IO) {
                apiService.getPublishedAnnouncements()
            }
            // A non-200 code or null data throws here, before any database write, so the local
            // table is left unchanged.
            check(response.code == 200) { "Request failed: ${response.msg} (code: ${response.code})" }
            checkNotNull(response.data) { "Response data is null" }


            val newData = response.data
            val newIds = newData.map { it.id }
            val dbList = announcementDao.getAllAnnouncement()
            val dbIds = dbList.map { it.id }

            //比较新增
            val missIds = newIds.minus(dbIds)
            val addList = newData.filter { missIds.contains(it.id) }
            addList.forEach { bean ->
                announcementDao.insertAnnouncement(bean)
            }

            val updateList = findUpdatedAnnouncements(dbList, newData)
            updateList.forEach { bean ->
                announcementDao.updateAnnouncement(bean)
            }

            //比较删除
            val removeIds = dbIds.minus(newIds)
            val removeList = dbList.filter { removeIds.contains(it.id) }
            announcementDao.deleteAnnouncement(removeList)

            // Re-reads the table after all writes, so the emitted list matches what is actually
            // stored.
            announcementDao.getAllAnnouncement()
        }
        _announcementList.emit(data)
    }

    /**
     * 比较两个公告列表，找出需要更新的数据（根据 updatedAt 判断）。
     * 这是一个纯计算逻辑，不涉及磁盘 I/O。
     */
    fun findUpdatedAnnouncements(
        oldList: List<AnnouncementBean>,
        newList: List<AnnouncementBean>
    ): List<AnnouncementBean> {
        // 为了快速查找，将本地数据转换为一个以 ID 为 key 的 Map
        val localDataMap = oldList.associateBy { it.id }

        // Server items with no local match are excluded because the insert step handles them, so
        // no bean is both inserted and updated.
        return newList.filter { serverBean ->
            // 在本地数据中找到对应的项
            val localBean = localDataMap[serverBean.id]

            // 本地存在该项且更新时间不一样时才需要更新
            localBean != null && localBean.updatedAt != serverBean.updatedAt
        }
    }

    //全部已读
    fun readAll() = withScope {
        withContextIO {
            announcementDao.updateAllReadState()
            val data = announcementDao.getAllAnnouncement()
            _announcementList.emit(data)
        }
    }

    //获取公告详情
    fun getAnnouncementsDetails(json: String) = withScope {
        // The argument is either URL-encoded JSON of a full bean or a value that is passed
        // unchanged to the details request.
        val decodedJson = Uri.decode(json)
        // runCatching turns a parse failure into null, so input that is not JSON falls through to
        // the network request.
        val data =
            runCatching { JSON.parseObject(decodedJson, AnnouncementBean::class.java) }
                .getOrNull() ?: let {
                val response = withContext(Dispatchers.IO) {
                    apiService.getAnnouncementsDetails(decodedJson!!)
                }
                check(response.code == 200) { "Request failed: ${response.msg} (code: ${response.code})" }
                checkNotNull(response.data) { "Response data is null" }
                response.data
            }

        // Marking the item read and re-emitting the list keeps unread state in the list consistent
        // with the opened announcement.
        withContextIO {
            announcementDao.updateReadState(data.id)
            val list = announcementDao.getAllAnnouncement()
            _announcementList.emit(list)
        }
        _announcement.emit(data)
        // Stored as a string so addComment can reload the comment lists for this announcement.
        aid = data.id.toString()
    }

    fun getCommentsFlow(id: String, cid: String? = null): SharedFlow<List<CommentsBean>> {
        // Example: id "5" with cid null or "" gives "5"; with cid "12" it gives "5:12".
        // getComments builds the same key.
        val key = id + (if (cid.isNullOrEmpty()) "" else ":$cid")
        return commentsFlowMap[key] ?: let {
            val newFlow = MutableSharedFlow<List<CommentsBean>>()
            commentsFlowMap[key] = newFlow
            newFlow
        }
    }

    //获取评论
    fun getComments(id: String, cid: String? = null) = withScope {
        val key = id + (if (cid.isNullOrEmpty()) "" else ":$cid")
        Log.w("TAG", "getComments: $key")
        val data = withContext(Dispatchers.IO) {
            apiService.getCommentsByAid(id, cid)
        }.let {
            check(it.code == 200) { "Request failed: ${it.msg} (code: ${it.code})" }
            checkNotNull(it.data) { "Response data is null" }
            it.data
        }
        // Throws if getCommentsFlow was not called first for this key. A MutableSharedFlow with no
        // replay does not keep a value emitted while nothing is collecting.
        commentsFlowMap[key]!!.emit(data)
    }

    /**
     * Set by getAnnouncementsDetails and stays "" until then.
     */
    private var aid = ""
    /**
     * Reply target set through updateReply; addComment reads its cid, replyId and replyUser.
     */
    private val _replyState = MutableStateFlow(ReplyState())
    val replyState  = _replyState.asStateFlow()
    fun updateReply(reply: ReplyState) {
        _replyState.value = reply
    }

    //添加评论
    fun addComment(context: String) = withScope {
        // Falls back to 0 when no announcement is loaded.
        val aid = announcement.value?.id ?: 0
        val cid = replyState.value.cid
        val replyId = replyState.value.replyId
        val replyUser = replyState.value.replyUser
        val commentRequest = CommentRequest(
            aid = aid,
            cid = cid,
            context = context,
            replyUid = replyId,
            replyUser = replyUser,
        )
        withContext(Dispatchers.IO) {
            apiService.addComment(commentRequest)
        }.let { response ->
            check(response.code == 200) { "Request failed: ${response.msg} (code: ${response.code})" }
            checkNotNull(response.data) { "Response data is null" }
        }
        // Reloads the thread the comment belongs to. The key comes from the aid field stored by
        // getAnnouncementsDetails, not from the local aid above.
        getComments(this@MsgViewModel.aid, commentRequest.cid.toString())
        // A reply also changes its parent's childCount in the top-level list.
        if (commentRequest.cid != 0) getComments(this@MsgViewModel.aid, "0")
    }
}
