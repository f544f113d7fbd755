package com.quaranex.max.ui.player

import com.quaranex.max.entity.response.VideoDetailsBean

/**
 * The details request: loading, the details, or the error message.
 */
sealed interface VideoUiState {
    data object Loading : VideoUiState
    data class Success(val videoDetailsBean: VideoDetailsBean?) : VideoUiState
    data class Error(val message: String) : VideoUiState
}
