/*
 * Holds one announcement parsed from JSON by fastjson2, stores it as a row of the Room table
 * "announcement" keyed by id, and lets Android components pass it as a Parcelable. The Parcel
 * constructor and writeToParcel work as a pair: both handle the same thirteen values in the same
 * order, so if one changes without the other, every later field is read into the wrong slot.
 */
package com.quaranex.max.entity.response

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.alibaba.fastjson2.annotation.JSONField

/**
 * unread defaults to 1 when a bean is built without it and is left out when the bean is written to
 * JSON; as a constructor property it still counts in equals and hashCode.
 */
@Entity(tableName = "announcement")
data class AnnouncementBean(
    @PrimaryKey
    @JSONField(name = "id")
    val id: Int,
    @JSONField(name = "authorId")
    val authorId: Int,
    @JSONField(name = "commentCount")
    val commentCount: Int,
    @JSONField(name = "content")
    val content: String,
    @JSONField(name = "createdAt")
    val createdAt: Long,
    @JSONField(name = "likeCount")
    val likeCount: Int,
    @JSONField(name = "isTop")
    val isTop: Int,
    @JSONField(name = "sort")
    val sort: Int,
    @JSONField(name = "state")
    val state: Int,
    @JSONField(name = "title")
    val title: String,
    @JSONField(name = "updatedAt")
    val updatedAt: Long,
    @JSONField(name = "viewCount")
    val viewCount: Int,
    @JSONField(serialize = false)
    var unread: Int = 1,
) :
    Parcelable {
    /**
     * Reads the values in exactly the order writeToParcel writes them; the !! on each string
     * throws NullPointerException if a null string was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(id)
            writeInt(authorId)
            writeInt(commentCount)
            writeString(content)
            writeLong(createdAt)
            writeInt(likeCount)
            writeInt(isTop)
            writeInt(sort)
            writeInt(state)
            writeString(title)
            writeLong(updatedAt)
            writeInt(viewCount)
            // unread is written last, matching the final readInt in the Parcel constructor.
            writeInt(unread)
        }
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework can find it when rebuilding beans from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AnnouncementBean> {
        override fun createFromParcel(parcel: Parcel): AnnouncementBean {
            return with(parcel) {
                AnnouncementBean(parcel)
            }
        }

        /**
         * Returns an array of the requested size filled with nulls, for the framework to fill.
         */
        override fun newArray(size: Int): Array<AnnouncementBean?> {
            return arrayOfNulls(size)
        }
    }
}
