package com.quaranex.max.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quaranex.max.R

/**
 * A list of [T] in one item layout, with one item marked as chosen and a click listener
 * `(adapter, view, position)`; a click marks the item before the listener runs.
 */
abstract class ItemAdapter<T>(private val layoutId: Int, selected: Int = -1) :
    RecyclerView.Adapter<ItemAdapter.Holder>() {

    /** The position of the chosen item. */
    var selected: Int = selected
        protected set

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var items: List<T> = emptyList()
    private var onItemClick: ((ItemAdapter<T>, View, Int) -> Unit)? = null

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(list: List<T>?) {
        items = list.orEmpty()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): T? = items.getOrNull(position)

    fun setOnItemClickListener(listener: (adapter: ItemAdapter<T>, view: View, position: Int) -> Unit) {
        onItemClick = listener
    }

    /** Marks the item at [position] as chosen. */
    open fun select(position: Int) {
        val old = selected
        selected = position
        if (old in items.indices) notifyItemChanged(old)
        if (position in items.indices) notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        bind(holder.itemView, items[position], position == selected)
        holder.itemView.setOnClickListener { view ->
            val at = holder.bindingAdapterPosition
            if (at == RecyclerView.NO_POSITION) return@setOnClickListener
            select(at)
            onItemClick?.invoke(this, view, at)
        }
    }

    protected abstract fun bind(view: View, item: T, chosen: Boolean)

    /** Shows [text] in [textId], in the accent colour on the chosen item's background when chosen. */
    protected fun bindText(view: View, textId: Int, text: String, chosen: Boolean) {
        view.setBackgroundResource(if (chosen) R.drawable.shape_red_item else R.drawable.shape_episode_item)
        view.findViewById<TextView>(textId).apply {
            this.text = text
            setTextColor(ContextCompat.getColor(context, if (chosen) R.color.first_color else R.color.white))
        }
    }
}
