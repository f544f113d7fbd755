package com.quaranex.max.data.remote

import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.entity.request.CommentRequest
import com.quaranex.max.entity.request.DanmakuRequest
import com.quaranex.max.entity.request.VideoRequest
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.entity.response.BannerBean
import com.quaranex.max.entity.response.CommentsBean
import com.quaranex.max.entity.response.ConfigBean
import com.quaranex.max.entity.response.DanmakuBean
import com.quaranex.max.entity.response.GBookBean
import com.quaranex.max.entity.response.HotVideoBean
import com.quaranex.max.entity.response.PagingBean
import com.quaranex.max.entity.response.RecommendedBean
import com.quaranex.max.entity.response.TabBean
import com.quaranex.max.entity.response.UpgradeBean
import com.quaranex.max.entity.response.UserBean
import com.quaranex.max.entity.response.UserLevelBean
import com.quaranex.max.entity.response.VideoBean
import com.quaranex.max.entity.response.VideoDetailsBean
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * The app's server. Every answer comes in a [BaseResponse]; the logged-in user's token goes in the
 * Authorization header (NetworkModule).
 */
interface ApiService {

    // User and invitation

    @POST("api/user/login")
    suspend fun login(@Body body: Map<String, String>): BaseResponse<UserBean>

    @POST("api/user/register")
    suspend fun register(@Body body: Map<String, String>): BaseResponse<Any>

    @FormUrlEncoded
    @POST("api/user/password")
    suspend fun modifyPwd(@Field("password") password: String): BaseResponse<Any>

    @Multipart
    @POST("api/user/info")
    suspend fun modifyUserInfo(@Part vararg parts: MultipartBody.Part?): BaseResponse<UserBean.UserInfo>

    @GET("api/user/invitation")
    suspend fun countByInvitation(): BaseResponse<UserLevelBean>

    // App start

    @GET("api/app/upgrade")
    suspend fun getLatestUpgrade(): BaseResponse<UpgradeBean>

    @GET("api/app/config")
    suspend fun getGlobalConfig(): BaseResponse<ConfigBean>

    @GET("api/announcement/dialog")
    suspend fun getDialogAnnouncement(): BaseResponse<AnnouncementBean>

    // Home, categories, hot, live and search

    @GET("api/video/tabs")
    suspend fun getTabs(): BaseResponse<List<TabBean>>

    @GET("api/home/banners")
    suspend fun getBanners(): BaseResponse<List<BannerBean>>

    @GET("api/home/recommended")
    suspend fun getRecommended(): BaseResponse<List<RecommendedBean>>

    @GET("api/video/hot")
    suspend fun getHotVideos(@Query("typeId") typeId: Int): BaseResponse<List<HotVideoBean>>

    @GET("api/live/list")
    suspend fun getLiveVideos(): BaseResponse<PagingBean<VideoBean>>

    @GET("api/captcha")
    suspend fun getCaptcha(): BaseResponse<String>

    @POST("api/video/list")
    suspend fun getVideos(@Body request: VideoRequest): BaseResponse<PagingBean<VideoBean>>

    // Player

    @GET("api/video/detail")
    suspend fun getVideoDetails(@Query("id") id: Int): BaseResponse<VideoDetailsBean>

    @FormUrlEncoded
    @POST("api/video/hits")
    suspend fun addHist(@Field("vodId") vodId: Int): BaseResponse<Any>

    @GET("api/video/analysis")
    suspend fun analysisUrl(
        @Query("sourceCode") sourceCode: String,
        @Query("playerCode") playerCode: String
    ): BaseResponse<String>

    @GET("api/danmaku/list")
    suspend fun getDanmakuList(
        @Query("videoId") videoId: Int,
        @Query("episodeIndex") episodeIndex: Int
    ): BaseResponse<List<DanmakuBean>>

    @POST("api/danmaku/send")
    suspend fun sendDanmaku(@Body request: DanmakuRequest): BaseResponse<Any>

    // Play history

    @GET("api/history/list")
    suspend fun getHistoryList(): BaseResponse<List<PlayerHistory>>

    @POST("api/history/save")
    suspend fun saveHistory(@Body history: PlayerHistory): BaseResponse<Any>

    @FormUrlEncoded
    @POST("api/history/delete")
    suspend fun delHistory(@Field("vodId") vodId: Int): BaseResponse<Any>

    // Announcements and comments

    @GET("api/announcement/list")
    suspend fun getPublishedAnnouncements(): BaseResponse<List<AnnouncementBean>>

    @GET("api/announcement/detail")
    suspend fun getAnnouncementsDetails(@Query("id") id: String): BaseResponse<AnnouncementBean>

    @GET("api/comment/list")
    suspend fun getCommentsByAid(
        @Query("aid") aid: String,
        @Query("cid") cid: String?
    ): BaseResponse<List<CommentsBean>>

    @POST("api/comment/add")
    suspend fun addComment(@Body request: CommentRequest): BaseResponse<Any>

    // Feedback (guest book)

    @GET("api/gbook/list")
    suspend fun getListGBook(): BaseResponse<List<GBookBean>>

    @POST("api/gbook/add")
    suspend fun addGBook(@Body map: Map<String, String>): BaseResponse<Boolean>

    @GET("api/gbook/detail")
    suspend fun getGbookDetailById(@Query("id") id: Int): BaseResponse<GBookBean>

    @FormUrlEncoded
    @POST("api/gbook/read")
    suspend fun readGBook(@Field("id") id: Int): BaseResponse<Any>

    @GET("api/gbook/unread")
    suspend fun unread(): BaseResponse<Boolean>
}
