package com.quaranex.max.ext

import android.content.Context

// The forms that take the context as their first argument.

fun toast(context: Context, msg: String?) = context.toast(msg)

fun openUrl(context: Context, url: String) = context.openUrl(url)

fun shareText(context: Context, text: String) = context.shareText(text)

fun getAppVersion(context: Context): String = context.getAppVersion()
