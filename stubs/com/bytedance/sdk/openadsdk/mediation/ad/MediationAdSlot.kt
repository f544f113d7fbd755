// Stand-in for the Pangle (CSJ) ad SDK's mediation slot settings: the stand-in has no mediation,
// so the settings are taken and not used.
package com.bytedance.sdk.openadsdk.mediation.ad

class MediationAdSlot private constructor() {
    class Builder {
        fun setBidNotify(bidNotify: Boolean) = this
        fun setExtraObject(key: String, value: Any?) = this
        fun setMuted(muted: Boolean) = this
        fun build() = MediationAdSlot()
    }
}
