package com.quaranex.max.viewmodel

/**
 * Events the activity's HomeViewModel sends to the main pages.
 */
sealed class HomeEvent {
    /** Opens the favourites page on a tab: 0 history, 1 bookmarks, -1 keeps the current tab. */
    data class SelectEvent(val type: Int) : HomeEvent()
}
