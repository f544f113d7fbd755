package com.quaranex.max.data.local.eneity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One watched or bookmarked video. flag holds 0x01 for the watch history and 0x10 for the
 * bookmarks; progress and times are in milliseconds.
 */
@Entity(tableName = "play_history", indices = [Index(value = ["vodId"], unique = true)])
data class PlayerHistory(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    var vodId: Int = 0,
    var typeId: Int = 0,
    var flag: Int = 0,
    var vodName: String? = null,
    var vodPic: String? = null,
    var episodeIndex: Int = 0,
    var episodeName: String? = null,
    var sourceCode: String? = null,
    var playProgress: Long = 0,
    var totalProgress: Long = 0,
    var createTime: Long = 0,
    var updateTime: Long = 0
)
