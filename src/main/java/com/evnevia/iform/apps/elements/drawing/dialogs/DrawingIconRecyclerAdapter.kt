/*
 * Shows ChooserItem drawables as RecyclerView rows and passes taps on to a
 * ChooserSelectionListener. Callers push a full list through updateData. Each bound row tints
 * internal icon items with their colour and reports the tapped item with its position.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evnevia.iform.apps.elements.R

class DrawingIconRecyclerAdapter (private val transparentBackground: Boolean, private val listener: ChooserSelectionListener): RecyclerView.Adapter<DrawingIconRecyclerAdapter.IconViewHolder>() {

        private val items = mutableListOf<ChooserItem>()
    override fun getItemCount(): Int = items.size

    /**
     * Replaces the whole list and redraws every row; an empty list clears the view.
     */
    fun updateData (items: List<ChooserItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder
        = IconViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.icon_item, parent, false))

    inner class IconViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.iv_icon_item)

        fun bindData (iconItem: ChooserItem) {

            // Only internal IconItems are tinted, using SRC_ATOP so the icon keeps its shape and
            // alpha but takes the item's colour. Other items show their drawable unchanged.
            if (iconItem is ChooserItem.IconItem) {
                if (iconItem.isInternal) {
                    iconItem.drawable.colorFilter = PorterDuffColorFilter(iconItem.color, PorterDuff.Mode.SRC_ATOP)
                }
            }

            imageView.setImageDrawable(iconItem.drawable)
            // adapterPosition is read when the click happens, so it reflects the row's current
            // position.
            imageView.setOnClickListener { listener.onItemSelected(iconItem, adapterPosition) }

            if (transparentBackground) {
                imageView.background = null
            }
        }
    }
}
