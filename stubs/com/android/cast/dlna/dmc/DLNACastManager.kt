package com.android.cast.dlna.dmc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.android.cast.dlna.dmc.control.DeviceControl
import com.android.cast.dlna.dmc.control.OnDeviceControlListener
import com.android.cast.dlna.dmc.control.ServiceActionCallback
import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.model.meta.DeviceDetails
import org.fourthline.cling.model.types.DeviceType
import org.fourthline.cling.model.types.UDADeviceType
import org.fourthline.cling.support.model.PositionInfo
import org.fourthline.cling.support.model.TransportState

/**
 * Stand-in for DLNA-Cast's (devin1014, dmc) DLNACastManager over cling. There is no network search:
 * while the cast service is bound, a search finds one simulated media renderer. Connecting to it
 * reports onConnected; setAVTransportURI records the address and moves it to PLAYING; its position
 * runs with time from where it was sought; stop moves it to STOPPED. Events come on the main thread
 * and none comes after the device is disconnected.
 */
object DLNACastManager {
    val DEVICE_TYPE_MEDIA_RENDERER: DeviceType = UDADeviceType("MediaRenderer")

    private val handler = Handler(Looper.getMainLooper())
    private val renderer = Device<Any, Any, Any>(DEVICE_TYPE_MEDIA_RENDERER, DeviceDetails("模拟电视"))
    private val deviceListeners = mutableListOf<OnDeviceRegistryListener>()
    private val controls = mutableMapOf<Device<*, *, *>, SimulatedControl>()
    private var boundCount = 0

    var localServer: LocalServer? = null
        private set

    fun bindCastService(context: Context) {
        boundCount++
    }

    fun unbindCastService(context: Context) {
        boundCount = maxOf(0, boundCount - 1)
    }

    fun registerDeviceListener(listener: OnDeviceRegistryListener?) {
        if (listener != null && listener !in deviceListeners) deviceListeners.add(listener)
    }

    fun unregisterListener(listener: OnDeviceRegistryListener) {
        deviceListeners.remove(listener)
    }

    fun search(type: DeviceType? = null, maxSeconds: Int = 60) {
        if (boundCount == 0 || (type != null && type != renderer.type)) return
        handler.post { deviceListeners.toList().forEach { it.onDeviceAdded(renderer) } }
    }

    fun connectDevice(device: Device<*, *, *>, listener: OnDeviceControlListener): DeviceControl =
        controls.getOrPut(device) {
            SimulatedControl(device, listener).also { handler.post { if (!it.released) listener.onConnected(device) } }
        }

    fun disconnectDevice(device: Device<*, *, *>) {
        controls.remove(device)?.let {
            it.released = true
            it.listener.onDisconnected(device)
        }
    }

    fun startLocalHttpServer(port: Int = 8192, jetty: Boolean = true) {
        if (localServer == null) localServer = LocalServer(port)
    }

    private class SimulatedControl(val device: Device<*, *, *>, val listener: OnDeviceControlListener) : DeviceControl {
        var released = false
        private var uri: String? = null
        private var state = TransportState.NO_MEDIA_PRESENT
        private var basePosition = 0L
        private var startedAt = 0L

        private fun position() =
            if (state == TransportState.PLAYING) basePosition + SystemClock.uptimeMillis() - startedAt else basePosition

        private fun moveTo(newState: TransportState) {
            basePosition = if (newState == TransportState.STOPPED) 0 else position()
            startedAt = SystemClock.uptimeMillis()
            state = newState
            handler.post { if (!released) listener.onAvTransportStateChanged(newState) }
        }

        override fun setAVTransportURI(uri: String, title: String, callback: ServiceActionCallback<Unit>?) {
            this.uri = uri
            basePosition = 0
            moveTo(TransportState.PLAYING)
            handler.post { callback?.onSuccess(Unit) }
        }

        override fun seek(millSeconds: Long, callback: ServiceActionCallback<Unit>?) {
            basePosition = maxOf(0, millSeconds)
            startedAt = SystemClock.uptimeMillis()
            handler.post { callback?.onSuccess(Unit) }
        }

        override fun stop(callback: ServiceActionCallback<Unit>?) {
            moveTo(TransportState.STOPPED)
            handler.post { callback?.onSuccess(Unit) }
        }

        override fun getPositionInfo(callback: ServiceActionCallback<PositionInfo>?) {
            val info = PositionInfo(position() / 1000, uri)
            handler.post { callback?.onSuccess(info) }
        }
    }
}

/** Stand-in for DLNA-Cast's OnDeviceRegistryListener: devices a search finds or loses. */
interface OnDeviceRegistryListener {
    fun onDeviceAdded(device: Device<*, *, *>) {}
    fun onDeviceRemoved(device: Device<*, *, *>) {}
}

/** Stand-in for DLNA-Cast's local HTTP server: the base address it would offer local files under (nothing is served). */
class LocalServer(val port: Int) {
    val baseUrl: String get() = "http://127.0.0.1:$port"
}
