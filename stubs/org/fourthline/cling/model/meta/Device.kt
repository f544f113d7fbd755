package org.fourthline.cling.model.meta

import org.fourthline.cling.model.types.DeviceType

/** Stand-in for cling's (org.fourthline.cling 2.1) UPnP Device: its type and its details. */
open class Device<DI, D, S>(val type: DeviceType, val details: DeviceDetails)

/** Stand-in for cling's DeviceDetails: the name a device shows. */
class DeviceDetails(val friendlyName: String)
