/*
 * Holds upgrade details and implements Parcelable by hand. writeToParcel writes the six fields in
 * declaration order, and Creator reads them back in that same order, so the two sides must change
 * together.
 */
package com.quaranex.max.entity.response

import android.os.Parcel
import android.os.Parcelable

// 升级信息
data class UpgradeBean(
    val appName: String,
    val downloadUrl: String,
    val externalLink: String,
    val upgradeMessage: String,
    val upgradeType: Int,
    val versionCode: String
) : Parcelable {
    class Creator : Parcelable.Creator<UpgradeBean> {
        /**
         * Each string is asserted non-null with !!, so a parcel carrying a null string here
         * throws.
         */
        override fun createFromParcel(source: Parcel): UpgradeBean = UpgradeBean(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readInt(),
            source.readString()!!
        )

        override fun newArray(size: Int): Array<UpgradeBean?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpgradeBean> = Creator()
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(appName)
        dest.writeString(downloadUrl)
        dest.writeString(externalLink)
        dest.writeString(upgradeMessage)
        dest.writeInt(upgradeType)
        dest.writeString(versionCode)
    }
}
