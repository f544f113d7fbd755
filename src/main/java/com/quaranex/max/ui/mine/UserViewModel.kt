/*
 * Keeps the current user's account state and runs the account requests: login, registration,
 * password change and profile edit. Each request function hands a suspend block to withScope,
 * calls ApiService on the IO dispatcher and treats any response code other than 200, or missing
 * data, as an IllegalStateException. Successful results are written to MkvUtils.userInfo and then
 * emitted through the userInfo flow, so the stored value and the flow stay in step.
 */
package com.quaranex.max.ui.mine

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.ext.bitmapToTempFile
import com.quaranex.max.ext.deviceId
import com.quaranex.max.ext.withScope
import com.quaranex.max.util.MkvUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

@HiltViewModel
class UserViewModel @Inject constructor(
    val apiService: ApiService
):ViewModel() {
    /**
     * The flow starts as Success with whatever user MkvUtils.userInfo already holds, which may be
     * null, so screens can show a saved session before any request runs.
     */
    private val _userInfo: MutableStateFlow<NetState> = MutableStateFlow(NetState.Success(
        MkvUtils.userInfo))
    val userInfo: StateFlow<NetState> = _userInfo.asStateFlow()

     /**
      * Re-reads MkvUtils.userInfo, for use after the stored value has changed outside this view
      * model.
      */
     fun updateUserInfo(){
        _userInfo.value = NetState.Success(MkvUtils.userInfo)
     }
    fun login(username:String, password:String): Job = withScope(
        onError = {
            viewModelScope.launch {
                // On a login failure, observers first get the Error and then, 50 ms later,
                // Success(null), so the state ends as "no user" rather than staying on the error.
                _userInfo.emit(NetState.Error(it))
                delay(50)
                _userInfo.emit(NetState.Success(null))
            }
            },
        block = {
            _userInfo.emit(NetState.Loading(true))

        val body =   mapOf("userName" to username,"userPwd" to password)
            val response = withContext(Dispatchers.IO) { apiService.login(body) }
            if (response.code != 200) {
                throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
            }
            val data = response.data ?: throw IllegalStateException("Response data is null")
            MkvUtils.userInfo = data
            _userInfo.emit( NetState.Success(data))

        }
    )
    /**
     * No onError is given and the flow is not touched, so a password change never changes the user
     * state shown on screen.
     */
    fun modifyPwd(password:String): Job =
        withScope(
            block = {
                val response = withContext(Dispatchers.IO) { apiService.modifyPwd(password) }
                if (response.code != 200) {
                    throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
                }
                if (response.data == null) {
                    throw IllegalStateException("Response data is null")
                }
            }

        )
    fun modifyUserInfo(nickname:String,userImage:Bitmap?=null): Job =withScope(
        onError = {
            _userInfo.value = NetState.Error(it)
        },
        block = {
            val response =
                withContext(Dispatchers.IO) {
                    // A random UUID with its hyphens removed gives 32 hex characters, plus ".jpg",
                    // as both the temp file name and the multipart filename.
                    val name = UUID.randomUUID().toString().replace("-","")+".jpg"
                    val file = userImage?.bitmapToTempFile(name)
                    val filePart = file?.let { file ->
                        val requestFile =
                            file.asRequestBody("image/jpeg".toMediaType())
                        MultipartBody.Part.createFormData("file", name, requestFile)
                    }
                    val reqNickname = MultipartBody.Part.createFormData("nickName", nickname)
                    // With no image, filePart is null, and the array then holds the nickname part
                    // and a null element.
                    val req = arrayOf(reqNickname, filePart)
                    // The temp image is removed once the upload call returns or throws, so it is
                    // not left in storage.
                    try {
                        apiService.modifyUserInfo(*req)
                    } finally {
                        file?.delete()
                    }
                }

            if (response.code != 200) {
                throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
            }
            val data = response.data ?: throw IllegalStateException("Response data is null")
            val userInfo = MkvUtils.userInfo?.copy(user = data)
            MkvUtils.userInfo = userInfo
            _userInfo.emit( NetState.Success(MkvUtils.userInfo))
        }
    )


    /**
     * Unlike login, a failure here only sets the Error state, with no later reset to
     * Success(null). On success, login is started as its own separate Job with the same
     * credentials, and that call sets the state.
     */
    fun register(username: String, password: String,nikeName: String,invitationCode:String): Job = withScope(
        onError = {
            _userInfo.value = NetState.Error(it)
        },
        block = {
            val body = mapOf(
                "userName" to username,
                "userPwd" to password,
                "userNickName" to nikeName,
                "deviceId" to deviceId,
                "invitationCode" to invitationCode
            )
            val response = withContext(Dispatchers.IO) { apiService.register(body) }
            // 检查响应码和数据
            if (response.code != 200) {
                throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
            }
            response.data ?: throw IllegalStateException("Response data is null")
            // 注册成功后自动登录
            login(username,password)
        }

    )
}
