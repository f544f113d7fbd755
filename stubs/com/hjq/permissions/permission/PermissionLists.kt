// Replacement for XXPermissions (com.hjq.permissions, getActivity): the permissions the app asks
// for, each checked through the Android API.
package com.hjq.permissions.permission

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import com.hjq.permissions.permission.base.IPermission

object PermissionLists {
    @JvmStatic
    fun getPictureInPicturePermission(): IPermission = PictureInPicturePermission
}

/**
 * Picture-in-picture: the activity's manifest entry must declare
 * `android:supportsPictureInPicture="true"`, and the user must not have turned it off for the app.
 */
private object PictureInPicturePermission : IPermission {
    /** ActivityInfo's flag for `android:supportsPictureInPicture` (not in the public SDK). */
    private const val FLAG_SUPPORTS_PICTURE_IN_PICTURE = 0x400000

    override fun getPermissionName() = AppOpsManager.OPSTR_PICTURE_IN_PICTURE

    @Suppress("DEPRECATION") // unsafeCheckOpNoThrow needs API 29, the app runs from 26
    override fun isGranted(context: Context) = isDeclared(context) && context.getSystemService(AppOpsManager::class.java)
        ?.checkOpNoThrow(getPermissionName(), Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED

    /** Asking cannot help an activity whose manifest entry does not support it. */
    override fun isDoNotAskAgain(activity: Activity) = !isDeclared(activity)

    private fun isDeclared(context: Context): Boolean {
        val pm = context.packageManager
        val activities = if (context is Activity) listOf(pm.getActivityInfo(context.componentName, 0))
        else pm.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities.orEmpty().toList()
        return activities.any { it.flags and FLAG_SUPPORTS_PICTURE_IN_PICTURE != 0 }
    }
}
