/*
 * Three analysis outcomes: loading, success carrying a URL, or error.
 */
package com.quaranex.max.ui.player

sealed interface AnalysisState {
    data object Loading : AnalysisState
    data class Success(val url: String) : AnalysisState
    data object Error : AnalysisState
}
