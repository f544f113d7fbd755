package org.fourthline.cling.support.model

/** Stand-in for cling's PositionInfo: how far (seconds) the renderer has played the track. */
class PositionInfo(val trackElapsedSeconds: Long, val trackURI: String?)
