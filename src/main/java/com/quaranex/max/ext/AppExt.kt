package com.quaranex.max.ext

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.telephony.TelephonyManager
import android.view.TouchDelegate
import android.view.View
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.quaranex.max.ui.theme.ThemeType
import com.quaranex.max.util.MkvUtils
import kotlin.math.sign

/** Compares dotted versions part by part: "1.10.0" is newer than "1.9". */
infix fun String.compareToVersion(other: String): Int {
    val left = split('.')
    val right = other.split('.')
    for (i in 0 until maxOf(left.size, right.size)) {
        val diff = (left.getOrNull(i)?.trim()?.toIntOrNull() ?: 0) -
            (right.getOrNull(i)?.trim()?.toIntOrNull() ?: 0)
        if (diff != 0) return diff.sign
    }
    return 0
}

/** The theme with this id, LIGHT for an unknown one. */
fun Int.getThemeType(): ThemeType = ThemeType.entries.firstOrNull { it.id == this } ?: ThemeType.LIGHT

/** True on the Android emulator and the common emulator images. */
fun isEmulator(context: Context): Boolean {
    val operator = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName
    return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
        Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
        Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion") ||
        Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") ||
        Build.PRODUCT.contains("sdk") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
        operator.equals("Android", ignoreCase = true)
}

/** True when a HTTP proxy is set for the system. */
fun isProxy(): Boolean {
    val host = System.getProperty("http.proxyHost")
    val port = System.getProperty("http.proxyPort")?.toIntOrNull() ?: -1
    return !host.isNullOrEmpty() && port != -1
}

/** The stored config names an ad app and a splash ad. */
fun isEnableSplashAd(): Boolean =
    MkvUtils.commonConfig?.adConfig?.let { it.appid.isNotEmpty() && it.splash.isNotEmpty() } == true

/** The stored config names an ad app and a player (reward) ad. */
fun isEnablePlayerAd(): Boolean =
    MkvUtils.commonConfig?.adConfig?.let { it.appid.isNotEmpty() && it.player.isNotEmpty() } == true

/** True once the epoch time in ms has passed. */
fun isExpired(time: Long): Boolean = System.currentTimeMillis() > time

/** Widens the view's touch area by extraDp on each side. */
fun View.expandTouchView(extraDp: Int = 12) {
    val parentView = parent as? View ?: return
    parentView.post {
        val extra = (extraDp * resources.displayMetrics.density).toInt()
        val rect = Rect()
        getHitRect(rect)
        rect.inset(-extra, -extra)
        parentView.touchDelegate = TouchDelegate(rect, this)
    }
}

/** "#RRGGBB", without alpha. */
fun Color.toHexRGB(): String = String.format("#%06X", toArgb() and 0xFFFFFF)
