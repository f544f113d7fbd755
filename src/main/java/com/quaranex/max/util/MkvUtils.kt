package com.quaranex.max.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.alibaba.fastjson2.JSON
import com.quaranex.max.MainApplication
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.entity.response.ConfigBean
import com.quaranex.max.entity.response.UpgradeBean
import com.quaranex.max.entity.response.UserBean

/**
 * The app's key-value store, kept in SharedPreferences so values survive a restart. Beans are
 * stored as their Parcel bytes; a null value removes the key.
 */
object MkvUtils {

    // Looked up each time: the application (and under Robolectric each test's) owns the file.
    private val prefs: SharedPreferences
        get() = MainApplication.instance.getSharedPreferences("mkv", Context.MODE_PRIVATE)

    private fun putParcelable(key: String, value: Parcelable?) {
        if (value == null) {
            prefs.edit().remove(key).apply()
            return
        }
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            prefs.edit().putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply()
        } finally {
            parcel.recycle()
        }
    }

    private fun <T> getParcelable(key: String, creator: Parcelable.Creator<T>): T? {
        val bytes = prefs.getString(key, null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return null
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    var userInfo: UserBean?
        get() = getParcelable("userInfo", UserBean.CREATOR)
        set(value) = putParcelable("userInfo", value)

    var commonConfig: ConfigBean?
        get() = getParcelable("commonConfig", ConfigBean.CREATOR)
        set(value) = putParcelable("commonConfig", value)

    var upgrade: UpgradeBean?
        get() = getParcelable("upgrade", UpgradeBean.CREATOR)
        set(value) = putParcelable("upgrade", value)

    /** Set when a newer version than the installed one is known. */
    var upgradeFlag: Boolean
        get() = prefs.getBoolean("upgradeFlag", false)
        set(value) = prefs.edit().putBoolean("upgradeFlag", value).apply()

    /** The announcement shown in a dialog on start. */
    var announcement: AnnouncementBean?
        get() = getParcelable("announcement", AnnouncementBean.CREATOR)
        set(value) = putParcelable("announcement", value)

    /** A ThemeType id. */
    var globalTheme: Int
        get() = prefs.getInt("globalTheme", 0)
        set(value) = prefs.edit().putInt("globalTheme", value).apply()

    /** Search keywords, newest first; kept as a JSON array so the order survives. */
    var searchHistory: Set<String>
        get() = prefs.getString("searchHistory", null)
            ?.let { JSON.parseArray(it, String::class.java).toCollection(LinkedHashSet()) }
            ?: emptySet()
        set(value) = prefs.edit().putString("searchHistory", JSON.toJSONString(value.toList())).apply()

    var danmakuConfig: DanmakuSetting
        get() = DanmakuSetting().apply {
            isOpen = prefs.getBoolean("danmakuOpen", isOpen)
            textSize = prefs.getFloat("danmakuTextSize", textSize)
            textArgb = prefs.getInt("danmakuTextArgb", textArgb)
            textLineCount = prefs.getInt("danmakuLineCount", textLineCount)
        }
        set(value) = prefs.edit()
            .putBoolean("danmakuOpen", value.isOpen)
            .putFloat("danmakuTextSize", value.textSize)
            .putInt("danmakuTextArgb", value.textArgb)
            .putInt("danmakuLineCount", value.textLineCount)
            .apply()

    /** Epoch ms until which ads are off. */
    var freeDuration: Long
        get() = prefs.getLong("freeDuration", 0L)
        set(value) = prefs.edit().putLong("freeDuration", value).apply()
}
