package org.fourthline.cling.support.model

/** Stand-in for cling's AVTransport TransportState. */
enum class TransportState {
    STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, NO_MEDIA_PRESENT
}
