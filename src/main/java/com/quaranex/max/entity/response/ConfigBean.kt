/*
 * Holds the ad, danmaku and general settings as three optional nested sections, and lets them pass
 * through Android Parcels. Each section writes its fields in a fixed order and its Parcel
 * constructor reads them back in that same order. The outer bean puts an int flag before every
 * section, 0 when it is absent and 1 when present, then hands the parcel to that section's own
 * writeToParcel. fastjson2 maps the snake_case JSON keys named in @JSONField onto the camelCase
 * fields.
 */
package com.quaranex.max.entity.response

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson2.annotation.JSONField

data class ConfigBean(
    val adConfig: AdConfig?,
    val dmConfig: DanmakuConfig?,
    val commonConfig: CommonConfig?
) : Parcelable {
    data class AdConfig(
        val appid: String,
        val copywriting: String?,
        val duration: Int,
        val interstitial: String,
        val player: String,
        val splash: String,
        @JSONField(name = "home_page_enable")
        val homePageEnable: Int,
        @JSONField(name = "search_page_enable")
        val searchPageEnable: Int
    ) : Parcelable {
        /**
         * Reads in exactly writeToParcel's order: appid, copywriting, duration, interstitial,
         * player, splash, then the two flags. Changing the order on only one side shifts every
         * later value, and each !! throws if a null string comes back for a non-null field.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(appid)
            parcel.writeString(copywriting)
            parcel.writeInt(duration)
            parcel.writeString(interstitial)
            parcel.writeString(player)
            parcel.writeString(splash)
            parcel.writeInt(homePageEnable)
            parcel.writeInt(searchPageEnable)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR gives the class a static field of that name, which Android
         * looks up when it rebuilds the object from a parcel.
         */
        companion object CREATOR : Parcelable.Creator<AdConfig> {
            override fun createFromParcel(parcel: Parcel): AdConfig {
                return AdConfig(parcel)
            }

            /**
             * Returns a typed array filled with nulls, so a size of 3 gives three empty slots.
             */
            override fun newArray(size: Int): Array<AdConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class DanmakuConfig(
        val parse: String,
        val sort: String,
        val direct: Int
    ) : Parcelable {
        /**
         * Reads parse, sort, then direct, matching the write order below.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(parse)
            parcel.writeString(sort)
            parcel.writeInt(direct)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<DanmakuConfig> {
            override fun createFromParcel(parcel: Parcel): DanmakuConfig {
                return DanmakuConfig(parcel)
            }

            override fun newArray(size: Int): Array<DanmakuConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class CommonConfig(
        val website: String,
        val share: String,
        @JSONField(name = "user_level_rules")
        val userLevelRules: String?,
        @JSONField(name = "search_verify")
        val searchVerify: Int,
        @JSONField(name = "live_page")
        val livePage: Int,
    ) : Parcelable {
        /**
         * userLevelRules is the only string read without !!, which matches its nullable type.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(website)
            parcel.writeString(share)
            parcel.writeString(userLevelRules)
            parcel.writeInt(searchVerify)
            parcel.writeInt(livePage)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<CommonConfig> {
            override fun createFromParcel(parcel: Parcel): CommonConfig {
                return CommonConfig(parcel)
            }

            override fun newArray(size: Int): Array<CommonConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Arguments are evaluated left to right, so each flag is read before its section. A flag of 0
     * gives null and reads no fields, and any other value parses the section.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else AdConfig(parcel),
        if (parcel.readInt() == 0) null else DanmakuConfig(parcel),
        if (parcel.readInt() == 0) null else CommonConfig(parcel)
    ) {
    }

    /**
     * flags is passed unchanged to each section. For example, if only commonConfig is present, the
     * parcel holds 0, 0, 1 and then the common fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (adConfig == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            adConfig.writeToParcel(parcel, flags)
        }
        if (dmConfig == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            dmConfig.writeToParcel(parcel, flags)
        }

        if (commonConfig == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            commonConfig.writeToParcel(parcel, flags)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ConfigBean> {
        override fun createFromParcel(parcel: Parcel): ConfigBean {
            return ConfigBean(parcel)
        }

        override fun newArray(size: Int): Array<ConfigBean?> {
            return arrayOfNulls(size)
        }
    }
}
