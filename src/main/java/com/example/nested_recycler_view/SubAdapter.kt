/*
 * Fills the item rows under one heading, one row per subData entry, each showing the resource
 * headline, an icon and a time label. Read resources get a tick icon, while unread ones get a read
 * or play icon by type. The label is viewTime followed by Read or Watch. Row taps pass the
 * resource to the listener, while icon taps pass its touchPoint only when the resource is read.
 */
package com.example.nested_recycler_view

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.erasResources.MainHeadingData
import com.evnorio.axiaparticipant.patient.erasResources.onSubItemClickedListener
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

class SubAdapter(
    var context: WeakReference<Context>,
    private val subHeadingData:
    MainHeadingData,
    val onSubItemClickedListener: onSubItemClickedListener
) : RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount(): Int {
        return subHeadingData.subData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       val subItem  =  subHeadingData.subData[position]

        holder.tvSubType?.let {
            it.text = subItem.resource?.headline
        }
        // A null resource or a null isRead counts as unread and falls to the else branch.
        if (subItem.resource?.isRead == true){
           Picasso.get().load(R.drawable.icon_resources_tick).into(holder.typeImage)

           // "article" in any case gives "min Read"; every other type, or none, gives "min Watch".
           // For example, viewTime 5 gives "5 min Read".
           if (subItem.resource?.type?.equals("article",ignoreCase = true) == true){
               holder.read?.let{
                   it.text = "${subItem.resource?.viewTime} min Read"
               }
           } else{
               holder.read?.let{
                   it.text = "${subItem.resource?.viewTime} min Watch"
               }
           }
        }else{

           // For unread items the icon shows the type: read_icon for article and play_icon
           // otherwise.
           if (subItem.resource?.type?.equals("article",ignoreCase = true) == true){
               Picasso.get().load(R.drawable.read_icon).into(holder.typeImage)
               holder.read?.let{
                   it.text = "${subItem.resource?.viewTime} min Read"
               }
           } else{
               Picasso.get().load(R.drawable.play_icon).into(holder.typeImage)
               holder.read?.let{
                   it.text = "${subItem.resource?.viewTime} min Watch"
               }
           }

        }

            // Listeners are set again on every bind, so a recycled view reports the item it now
            // shows rather than an earlier one.
            holder.layoutNameContainer.setOnClickListener {
                onSubItemClickedListener.onSubItemClicked(subItem.resource)
            }
            holder.typeImage.setOnClickListener {
                // Taps on the icon of an unread item do nothing.
                if (subItem.resource?.isRead == true){
                    onSubItemClickedListener.onImageClicked(subItem.resource?.touchPoint)
                }

            }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context.get()).inflate(R.layout.eras_list_item_recycler, parent, false)
        return ViewHolder(view)
    }
}
