package com.quaranex.max.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.quaranex.max.R

/**
 * A small "加载中..." dialog over a View screen (the player); it stays until dismissed.
 */
class LoadingDialog(context: Context) : Dialog(context, R.style.loading_dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
        setCancelable(false)
    }
}
