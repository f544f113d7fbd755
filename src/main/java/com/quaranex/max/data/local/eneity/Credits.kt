package com.quaranex.max.data.local.eneity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A video's opening and closing credits to skip, in seconds, and whether skipping is on.
 */
@Entity(tableName = "credits")
data class Credits(
    @PrimaryKey
    var vodId: Int = 0,
    var isOpen: Boolean = false,
    var openingTime: Long = 0,
    var closingTime: Long = 0
)
