/*
 * A DialogFragment that hosts a Compose list of DLNA media renderers. The search runs between
 * onStart and onStop: onStart registers this fragment as the registry listener and starts a
 * search, and onStop unregisters it. Registry callbacks add devices to, or remove them from, a
 * snapshot state list, which makes CastDevices redraw. A tap passes the device to the block set
 * with setOnDeviceRequest, and every dismissal calls the block set with setOnDismissRequest.
 */
package com.quaranex.max.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import com.android.cast.dlna.dmc.DLNACastManager
import com.android.cast.dlna.dmc.OnDeviceRegistryListener
import com.quaranex.max.R
import com.quaranex.max.ui.theme.SeeVideoTheme
import org.fourthline.cling.model.meta.Device

/**
 * The cast device picker: while shown it searches for media renderers and lists them by name; a tap
 * reports the device. Closing it, in any way, reports the dismissal.
 */
class CastDialogFragment : DialogFragment(), OnDeviceRegistryListener {

    /**
     * A snapshot state list, so adding or removing a device redraws the Compose list with no
     * further notify call.
     */
    private val devices = mutableStateListOf<Device<*, *, *>>()
    /**
     * Plain fields that are not saved with the fragment; after the fragment is recreated they stay
     * null until set again.
     */
    private var onDismissRequest: (() -> Unit)? = null
    private var onDeviceRequest: ((Device<*, *, *>) -> Unit)? = null

    fun setOnDismissRequest(block: () -> Unit) {
        onDismissRequest = block
    }

    fun setOnDeviceRequest(block: (Device<*, *, *>) -> Unit) {
        onDeviceRequest = block
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_compose, container, false).apply {
            findViewById<ComposeView>(R.id.compose_view).setContent {
                SeeVideoTheme {
                    // The lambda reads onDeviceRequest when tapped, so a block set after the
                    // content is made still applies.
                    CastDevices(devices) { onDeviceRequest?.invoke(it) }
                }
            }
        }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart, when the dialog window exists, to stretch it to full width.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Registered before search, so devices found by this search reach onDeviceAdded.
        DLNACastManager.registerDeviceListener(this)
        DLNACastManager.search(DLNACastManager.DEVICE_TYPE_MEDIA_RENDERER)
    }

    override fun onStop() {
        // Stops device updates while the dialog is not visible; onStart registers again and
        // searches anew.
        DLNACastManager.unregisterListener(this)
        super.onStop()
    }

    override fun onDeviceAdded(device: Device<*, *, *>) {
        // The same device can be reported more than once, so it is added only once.
        if (device !in devices) devices.add(device)
    }

    override fun onDeviceRemoved(device: Device<*, *, *>) {
        devices.remove(device)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every way of closing, whether by back, an outside tap or dismiss(), after the
        // fragment's own handling.
        onDismissRequest?.invoke()
    }

    /** Closes the picker if it shows; does nothing otherwise. */
    override fun dismiss() {
        // Calls on a fragment that is not attached are skipped.
        if (isAdded) super.dismiss()
    }
}

@Composable
private fun CastDevices(devices: List<Device<*, *, *>>, onDevice: (Device<*, *, *>) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp)
    ) {
        Text(text = "选择投屏设备", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The spinner and search text show only while no device has been found.
        if (devices.isEmpty()) {
            Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(text = "正在搜索设备...", modifier = Modifier.padding(start = 8.dp), fontSize = 14.sp)
            }
        }
        // Each row shows the device's friendly name and fills the width, so the whole row is
        // tappable.
        devices.forEach { device ->
            Text(
                text = device.details.friendlyName,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onDevice(device) }
                    .padding(vertical = 12.dp),
                fontSize = 14.sp
            )
        }
    }
}
