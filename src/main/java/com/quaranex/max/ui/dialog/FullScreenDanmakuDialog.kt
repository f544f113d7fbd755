/*
 * Builds a bottom-anchored, full-width input window with a horizontal row of colour swatches and a
 * send button. The palette goes to an ItemAdapter that draws each swatch. On send, the dialog
 * reads the typed text and the adapter's selected entry, calls the registered callback, clears the
 * field and dismisses. The text only reaches anything if a listener was set through
 * setOnSendClickListener first; with none set, send still clears the field and closes.
 */
package com.quaranex.max.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quaranex.max.R
import com.quaranex.max.ui.adapter.ItemAdapter

/**
 * The danmaku input at the bottom of the player: a text, one of the colours, and send. Send hands
 * the trimmed text and the colour to the listener and closes; an empty text sends nothing.
 */
class FullScreenDanmakuDialog(context: Context) : Dialog(context) {

    /**
     * Swatches show in this order. The first entry is plain white, which is also the colour sent
     * when no selected item can be found.
     */
    private val colors = listOf(
        Color.WHITE, Color.parseColor("#FFEA394D"), Color.parseColor("#FFFF9800"), Color.parseColor("#FFFFEB3B"),
        Color.parseColor("#FF4CAF50"), Color.parseColor("#FF00BCD4"), Color.parseColor("#FF2196F3"), Color.parseColor("#FF9C27B0")
    )
    private val colorAdapter = object : ItemAdapter<Int>(R.layout.item_color, 0) {
        override fun bind(view: View, item: Int, chosen: Boolean) {
            // Each bind makes a new oval drawable. The chosen swatch gets a 4px ring in the same
            // colour string as the palette's second entry; the others get no ring.
            view.findViewById<View>(R.id.view_circle).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(item)
                if (chosen) setStroke(4, Color.parseColor("#FFEA394D"))
            }
        }
    }
    private var onSend: ((text: String, color: Int) -> Unit)? = null

    fun setOnSendClickListener(listener: (text: String, color: Int) -> Unit) {
        onSend = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, because the platform refuses window
        // features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_layout)
        window?.setBackgroundDrawableResource(R.drawable.bg_danmaku_dialog)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Asks for the soft keyboard to show when the window gains focus, so the text field can be
        // typed in at once.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        colorAdapter.submitList(colors)
        findViewById<RecyclerView>(R.id.rv_color).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = colorAdapter
        }
        val input = findViewById<EditText>(R.id.et_dm)
        findViewById<View>(R.id.btn_send_dm).setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            // If the adapter has no item at the selected position, getItem yields null and white
            // is sent instead.
            onSend?.invoke(text, colorAdapter.getItem(colorAdapter.selected) ?: Color.WHITE)
            input.setText("")
            dismiss()
        }
    }
}
