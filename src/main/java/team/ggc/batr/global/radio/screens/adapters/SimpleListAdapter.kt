/*
 * Feeds a draggable RecyclerView of radio stations, using the advrecyclerview drag-and-drop
 * interfaces. Each row is drawn with theme colours and an image loaded through Glide. The row of
 * the station currently held by Player.FM gets a shadow background, and the icon height follows
 * the minimized-icons setting. When a dragged item moves, the change is written to Data.source,
 * but only while the adapter shows as many radios as Data.source holds. Every row is redrawn when
 * a drag starts and when it ends, and swap replaces the shown list in place.
 */
package team.ggc.batr.global.radio.screens.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.Data
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.data.models.Radio
import team.ggc.batr.global.radio.helpers.toDP
import team.ggc.batr.global.radio.player.Player

class SimpleListAdapter(
        private var radios: MutableList<Radio>,
        private val itemClick: (Radio) -> Unit
        ): RecyclerView.Adapter<SimpleListAdapter.ViewHolder>(), DraggableItemAdapter<SimpleListAdapter.ViewHolder> {

    init {
        // Stable IDs let a row keep its identity while it moves during a drag; getItemId supplies
        // them from each radio's id.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_radio, parent, false)
        return ViewHolder(view, itemClick)
    }

    override fun getItemCount() = radios.size

    override fun getItemId(position: Int): Long {
        // Two radios with the same id would get the same stable ID.
        return radios[position].id.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindRadio(radios[position])
    }

    class ViewHolder(view: View, private val itemClick: (Radio) -> Unit) : AbstractDraggableItemViewHolder(view){
        fun bindRadio(radio : Radio){
            // The plain background colour is set on every bind before the shadow drawable is
            // applied, so a recycled view that once showed the playing station goes back to plain.
            if (Store.service.isDarkThemeActivated()){
                itemView.setBackgroundColor(App.ctx.resources.getColor(R.color.colorGradient1))
                itemView.findViewById<TextView>(R.id.radio_name).setTextColor(App.ctx.resources.getColor(R.color.white_color))
                if (Player.FM.radio.id == radio.id){
                    itemView.background = ContextCompat.getDrawable(App.ctx, R.drawable.background_with_shadow_dark_theme)
                }
            } else{
                itemView.setBackgroundColor(App.ctx.resources.getColor(R.color.white_color))
                itemView.findViewById<TextView>(R.id.radio_name).setTextColor(App.ctx.resources.getColor(R.color.colorGradient1))
                if (Player.FM.radio.id == radio.id){
                    itemView.background = ContextCompat.getDrawable(App.ctx, R.drawable.background_with_shadow)
                }
            }
            // toDP is applied to 100 when icons are minimized and to 120 otherwise; requestLayout
            // makes the changed height take effect.
            itemView.findViewById<ImageView>(R.id.radio_image).layoutParams.height = if (Store.service.isIconsMinimized()) 100f.toDP() else 120f.toDP()
            itemView.findViewById<ImageView>(R.id.radio_image).requestLayout()
            Glide.with(App.ctx).load(radio.imageUrl).into(itemView.findViewById<ImageView>(R.id.radio_image))
            itemView.findViewById<TextView>(R.id.radio_name).text = radio.name
            itemView.setOnClickListener {
                itemClick(radio)
            }
        }
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        // Reorder the stored radios only when the adapter shows the full list
        if (radios.size == Data.source.radios.size){
            // Only Data.source is reordered here; the adapter's own radios list is not changed by
            // this call.
            Data.source.MoveRadioFromPosition(fromPosition, toPosition)
        }
    }

    override fun onItemDragStarted(position: Int) {
        // Redraws every row, so theme and highlight backgrounds are rebound for the drag.
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    fun swap(_radios: List<Radio>) {
        radios.clear()
        radios.addAll(_radios)
        notifyDataSetChanged()
    }

    /**
     * Any row may be dropped at any position and any drag may start, and no draggable range limit
     * is returned.
     */
    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return true
    }

    override fun onCheckCanStartDrag(holder: ViewHolder, position: Int, x: Int, y: Int): Boolean {
        return true
    }

    override fun onGetItemDraggableRange(holder: ViewHolder, position: Int): ItemDraggableRange? {
        return null
    }
}
