package com.android.cast.dlna.dmc.control

import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.support.lastchange.EventedValue
import org.fourthline.cling.support.model.PositionInfo
import org.fourthline.cling.support.model.TransportState

/** Stand-in for DLNA-Cast's (devin1014, dmc) DeviceControl: the AVTransport actions on a renderer. */
interface DeviceControl {
    fun setAVTransportURI(uri: String, title: String, callback: ServiceActionCallback<Unit>? = null)
    fun seek(millSeconds: Long, callback: ServiceActionCallback<Unit>? = null)
    fun stop(callback: ServiceActionCallback<Unit>? = null)
    fun getPositionInfo(callback: ServiceActionCallback<PositionInfo>?)
}

/** Stand-in for DLNA-Cast's ServiceActionCallback: the answer to one action. */
interface ServiceActionCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(msg: String)
}

/** Stand-in for DLNA-Cast's OnDeviceControlListener: what a connected renderer reports. */
interface OnDeviceControlListener {
    fun onConnected(device: Device<*, *, *>) {}
    fun onDisconnected(device: Device<*, *, *>) {}
    fun onEventChanged(value: EventedValue<*>) {}
    fun onAvTransportStateChanged(state: TransportState) {}
    fun onRendererVolumeChanged(volume: Int) {}
    fun onRendererVolumeMuteChanged(mute: Boolean) {}
}
