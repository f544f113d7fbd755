// Replacement for XXPermissions (com.hjq.permissions, getActivity): answers whether permissions are
// granted from the activity's real state, through the Android API.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import com.hjq.permissions.permission.base.IPermission

class XXPermissions private constructor(private val activity: Activity) {
    private val permissions = mutableListOf<IPermission>()

    fun permission(permission: IPermission) = apply { permissions += permission }

    /** Answers at once with the permissions granted and those denied. */
    fun request(callback: OnPermissionCallback) {
        val (granted, denied) = permissions.partition { it.isGranted(activity) }
        callback.onResult(granted, denied)
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = XXPermissions(activity)

        @JvmStatic
        fun isGrantedPermission(context: Context, permission: IPermission) = permission.isGranted(context)

        /** Whether asking again cannot grant any of [permissions]. */
        @JvmStatic
        fun isDoNotAskAgainPermissions(activity: Activity, permissions: List<IPermission>) =
            permissions.any { it.isDoNotAskAgain(activity) }
    }
}

fun interface OnPermissionCallback {
    fun onResult(grantedList: List<IPermission>, deniedList: List<IPermission>)
}
