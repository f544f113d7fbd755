/*
 * Immutable data holders for one video's details, nested three levels deep: a video holds a list
 * of player sources, and each source holds its own list of episodes.
 */
package com.quaranex.max.entity.response

/**
 * name: VideoDetailsBean
 * description: 视频详情页
 */
data class VideoDetailsBean(
    val actor: String,
    val area: String,
    val classify: String,
    val content: String,
    val director: String,
    val duration: String,
    val id: Int,
    val language: String,
    val name: String,
    val playerSource: List<PlayerSource>,
    val pubDate: String,
    val remarks: String,
    val score: Double,
    val typeId: Int,
    val videoPic: String,
    val year: String
) {
    /**
     * Generated equals and copy compare every field, including the whole episodes list.
     */
    data class PlayerSource(
        val state: Int,
        val parse: Int,
        val direct: Int,
        val download: Int,
        val parseClient: Int,
        val parseUrl: String,
        val kernel: String,
        val ua: String,
        val header: String,
        val sourceName: String,
        val sourceCode: String,
        val episodes: List<Episode>
    ) {
        /**
         * Carries no link back to its source, so the enclosing PlayerSource must be kept alongside
         * it.
         */
        data class Episode(
            val episodeName: String,
            val playerCode: String
        )
    }
}
