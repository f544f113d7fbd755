/*
 * Writes response and request beans into a Parcel and reads them back through their CREATOR,
 * checking that each copy equals the original. ConfigBean is tried with each nested config present
 * and absent. VideoRequest is tried with and without a typeId.
 */
package com.quaranex.max.entity

import android.os.Parcel
import android.os.Parcelable
import com.quaranex.max.entity.request.VideoRequest
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.entity.response.ConfigBean
import com.quaranex.max.entity.response.UpgradeBean
import com.quaranex.max.entity.response.UserBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelRoundTripTest {

    /**
     * Writing leaves the position at the end, so it is reset to 0 before reading. The parcel is
     * recycled even when reading throws.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    /**
     * Nested configs shared by the ConfigBean cases below.
     */
    private val adConfig = ConfigBean.AdConfig("app", null, 30, "inter", "player", "splash", 1, 0)
    private val dmConfig = ConfigBean.DanmakuConfig("https://dm/?url=", "asc", 1)
    private val commonConfig = ConfigBean.CommonConfig("https://site", "share me", null, 1, 0)

    @Test
    fun configBeanKeepsEachNestedConfigPresentOrAbsent() {
        val full = ConfigBean(adConfig, dmConfig, commonConfig)
        assertEquals(full, roundTrip(full, ConfigBean.CREATOR))
        // Each case leaves one nested config null, and the last leaves all three null, so each
        // null must be written and read back in its own place.
        for (partial in listOf(
            ConfigBean(null, dmConfig, commonConfig),
            ConfigBean(adConfig, null, commonConfig),
            ConfigBean(adConfig, dmConfig, null),
            ConfigBean(null, null, null)
        )) {
            assertEquals(partial, roundTrip(partial, ConfigBean.CREATOR))
        }
    }

    @Test
    fun userAnnouncementAndUpgradeSurvive() {
        val user = UserBean("token", UserBean.UserInfo(7, 1, 0, "tom", "/a.png", "2", 3600, "Tom", "ABC123"))
        assertEquals(user, roundTrip(user, UserBean.CREATOR))
        val announcement = AnnouncementBean(1, 2, 3, "<p>hi</p>", 1700000000000, 4, 1, 5, 1, "title", 1700000001000, 9, 0)
        assertEquals(announcement, roundTrip(announcement, AnnouncementBean.CREATOR))
        val upgrade = UpgradeBean("Max", "http://x/app.apk", "http://x", "notes", 2, "1.2.0")
        assertEquals(upgrade, roundTrip(upgrade, UpgradeBean.CREATOR))
    }

    @Test
    fun videoRequestKeepsNullAndSetTypeId() {
        // typeId is not given here, so its default value goes through the parcel; the next request
        // sets it to 5.
        val none = VideoRequest(keyword = "cat", captcha = "1234", pageNum = 3)
        assertEquals(none, roundTrip(none, VideoRequest.CREATOR))
        val typed = VideoRequest(area = "CN", classify = "action", year = "2024", sortBy = "hits", typeId = 5, pageSize = 20)
        assertEquals(typed, roundTrip(typed, VideoRequest.CREATOR))
    }
}
