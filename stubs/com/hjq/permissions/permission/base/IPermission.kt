// Replacement for XXPermissions (com.hjq.permissions, getActivity): one permission the app asks for.
package com.hjq.permissions.permission.base

import android.app.Activity
import android.content.Context

interface IPermission {
    fun getPermissionName(): String
    fun isGranted(context: Context): Boolean
    fun isDoNotAskAgain(activity: Activity): Boolean
}
