package org.fourthline.cling.model.types

/** Stand-in for cling's DeviceType (UPnP "urn:schemas-upnp-org:device:<type>:1"). */
open class DeviceType(val type: String) {
    override fun equals(other: Any?) = other is DeviceType && other.type == type
    override fun hashCode() = type.hashCode()
}

/** Stand-in for cling's UDADeviceType. */
class UDADeviceType(type: String) : DeviceType(type)
