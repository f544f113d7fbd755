/*
 * Carries a login token and the user's profile, and both are Parcelable. UserBean writes the token
 * and then delegates to UserInfo.writeToParcel. Its Creator reads the token and then calls
 * UserInfo.CREATOR on the same parcel, so the nested fields follow the token in one stream.
 */
package com.quaranex.max.entity.response

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson2.annotation.JSONField

// 用户登录信息
data class UserBean(
    val token: String,
    val user: UserInfo
) : Parcelable {
    /**
     * vipLevel, freeDuration, nickName and invitationCode are var, so they can be changed after
     * parsing; nickName is read from the JSON key userNickName.
     */
    data class UserInfo(
        val userId: Int,
        val groupId: Int,
        val userStatus: Int,
        val userName: String,
        val userPortrait: String,
        var vipLevel: String,
        var freeDuration: Int,
        @JSONField(name = "userNickName")
        var nickName: String,
        var invitationCode: String
    ) : Parcelable {
        class Creator : Parcelable.Creator<UserInfo> {
            /**
             * Reads fields in exactly the order writeToParcel writes them: three ints, three
             * strings, freeDuration as an int, then two strings. Reordering only one side would
             * assign values to the wrong fields.
             */
            override fun createFromParcel(source: Parcel): UserInfo = UserInfo(
                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readString()!!,
                source.readString()!!
            )

            override fun newArray(size: Int): Array<UserInfo?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UserInfo> = Creator()
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(userId)
            dest.writeInt(groupId)
            dest.writeInt(userStatus)
            dest.writeString(userName)
            dest.writeString(userPortrait)
            dest.writeString(vipLevel)
            dest.writeInt(freeDuration)
            dest.writeString(nickName)
            dest.writeString(invitationCode)
        }
    }

    class Creator : Parcelable.Creator<UserBean> {
        /**
         * The token must be read first because writeToParcel writes it before the UserInfo fields.
         */
        override fun createFromParcel(source: Parcel): UserBean =
            UserBean(source.readString()!!, UserInfo.CREATOR.createFromParcel(source))

        override fun newArray(size: Int): Array<UserBean?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserBean> = Creator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(token)
        user.writeToParcel(dest, flags)
    }
}
