/*
 * Generic RecyclerView adapter that hands view creation, binding and clicks to supplied lambdas;
 * update replaces the list and redraws every row.
 */
package com.lorrazo.player

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ListAdapter<T>(
    var items: List<T>,
    private val create: (ViewGroup) -> View,
    private val bind: (View, T, Int) -> Unit,
    private val click: (T, Int) -> Unit,
    private val longClick: ((T, Int) -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(create(parent)) {}
    override fun getItemCount() = items.size
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
        val o = items[pos]
        bind(h.itemView, o, pos)
        // The position is read when the click happens, so it can differ from the pos given at bind
        // time.
        h.itemView.setOnClickListener { click(o, h.bindingAdapterPosition) }
        // Returns true only when a long-click handler exists, so otherwise the event is left
        // unconsumed.
        h.itemView.setOnLongClickListener { longClick?.invoke(o, h.bindingAdapterPosition); longClick != null }
    }
    fun update(n: List<T>) { items = n; notifyDataSetChanged() }
}
