/*
 * Holds video search filters and paging, with page 1 of 40 entries by default, and makes them
 * Parcelable. writeToParcel and Creator.createFromParcel must match exactly: six nullable strings
 * in declaration order, then a presence flag with an optional typeId, then pageNum and pageSize.
 * Reading relies only on order, so changing one side alone misaligns every later value.
 */
package com.quaranex.max.entity.request

import android.os.Parcel
import android.os.Parcelable

data class VideoRequest (
    var keyword: String? = null,
    var area: String? = null,
    var classify: String? = null,
    var year: String? = null,
    var sortBy: String? = null,
    var captcha: String? = null,
    var typeId: Int? = null,
    var pageNum: Int = 1,
    var pageSize: Int = 40
):Parcelable{
    companion object{
        @JvmField val CREATOR: Parcelable.Creator<VideoRequest> = Creator()
    }

    class Creator : Parcelable.Creator<VideoRequest> {
        override fun createFromParcel(parcel: Parcel): VideoRequest {
            return VideoRequest(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                // a leading 0 marks a null typeId, otherwise the value follows
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<VideoRequest?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(keyword)
        parcel.writeString(area)
        parcel.writeString(classify)
        parcel.writeString(year)
        parcel.writeString(sortBy)
        parcel.writeString(captcha)
        // The local copy lets the mutable property smart-cast to Int for writeInt.
        val typeId = typeId
        if (typeId == null) {
            parcel.writeInt(0)
        } else {
            // The flag 1 comes first, then the value; for example, typeId 3 writes 1 and then 3.
            parcel.writeInt(1)
            parcel.writeInt(typeId)
        }
        parcel.writeInt(pageNum)
        parcel.writeInt(pageSize)
    }
}
